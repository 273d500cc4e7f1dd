#!/usr/bin/env bash
# Does what Maven can't do for an Android app: puts the AARs' classes on the class path (target/classes), runs
# Debian's aapt over the app's and the libraries' res/ to make every R class and the resource apk, writes the
# test_config.properties through which Robolectric finds them, and makes the key store of the API stand-in.
# Called by the exec plugin in generate-sources; argument 1 is the key store's password.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Nothing to do while the resource apk is newer than every input.
if [ -f "$T/resources.ap_" ] && [ -f "$T/classes/jp/co/taltaza/parkksbapp/R.class" ] &&
   [ -z "$(find src/main/res src/main/AndroidManifest.xml "$T/aar" build/prepare.sh stubs/hosts -newer "$T/resources.ap_" -print -quit)" ]; then
  exit 0
fi
rm -rf "$T/aar-x" "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/aar-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res_args=(-S src/main/res)
packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$T/aar-res/$name"
    # aapt (v1) reads neither aapt2's <id/> nor android:lStar, which framework-res (API 29) lacks.
    find "$T/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    # These layouts need ConstraintLayout, which is not among the libraries.
    rm -f "$T/aar-res/$name"/layout*/material_clock* "$T/aar-res/$name"/layout*/material_radial* \
          "$T/aar-res/$name"/layout*/material_timepicker* "$T/aar-res/$name"/layout*/material_textinput_timepicker*
    res_args+=(-S "$T/aar-res/$name")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.cardview.R is a file of the app's own (src/main/java/androidx/cardview/R.java).
    [ "$package" != "androidx.cardview" ] && packages+=("$package")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${res_args[@]}" --auto-add-overlay --extra-packages "$extra" -F "$T/resources.ap_"
# The R classes are compiled here, once per resource change, rather than with every build of the app.
find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/r-sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=jp.co.taltaza.parkksbapp
PROPS

# The API stand-in's key, for the host names in stubs/hosts; the app's JVM trusts the same store.
if [ ! -f "$T/standin.p12" ]; then
  san=$(awk '!/^#/ && NF >= 2 {printf "%sdns:%s", (n++ ? "," : ""), $2}' stubs/hosts)
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=ap.station.example" \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$T/standin.p12" -storepass "$1" -keypass "$1" >/dev/null
fi
