package jp.co.taltaza.parkksbapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "jp.co.taltaza.parkksbapp";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.0.3";
  public static final int VERSION_CODE = 26;
}
