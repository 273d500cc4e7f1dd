/*
 * Lists three genders, each with a code string and a display label. They are turned into
 * KeyValuePair lists for selection or looked up one at a time by code.
 */
package mylib;

import java.util.ArrayList;
import java.util.List;

import jp.co.taltaza.parkksbapp.KeyValuePair;

/**
 * 性別
 */
public enum GenderType {
    MAN("1", "男性"),
    WOMAN("2", "女性"),
    OTHER("3", "その他");

    /**
     * The code string, for example "1" for MAN, is used as the key in every KeyValuePair built
     * here.
     */
    private final String type;
    private final String name;

    GenderType(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public static List<KeyValuePair> getList() {
        return getList(true);
    }

    public static List<KeyValuePair> getList(boolean hasKara) {
        List<KeyValuePair> list = new ArrayList<>();
        // With hasKara true, the list starts with an empty pair, so getList() returns four entries
        // and getList(false) returns three.
        if (hasKara) list.add(new KeyValuePair("", ""));
        for (GenderType genderType : GenderType.values()) {
            KeyValuePair pair = new KeyValuePair(genderType.getType(), genderType.getName());
            list.add(pair);
        }
        return list;
    }

    public static KeyValuePair getKeyValuePair(String type) {
        for (GenderType genderType : GenderType.values()) {
            // Calling equals on the constant's code means a null type matches nothing instead of
            // throwing.
            if (genderType.getType().equals(type)) {
                KeyValuePair pair = new KeyValuePair(genderType.getType(), genderType.getName());
                return pair;
            }
        }
        // Null is returned for any code outside "1" to "3", including the empty key of the blank
        // list entry.
        return null;
    }
}
