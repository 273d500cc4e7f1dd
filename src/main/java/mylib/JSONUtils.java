/*
 * Null-aware JSONObject lookups that return null, or the given fallback, when a key is missing or
 * holds JSON null, instead of the empty string or zero that optString and optInt give.
 */
package mylib;

import org.json.JSONObject;

public class JSONUtils {
    public static String optString(JSONObject json, String key){
        return json.isNull(key) ? null : json.optString(key);
    }

    public static String optString(JSONObject json, String key, String fallback){
        return json.isNull(key) ? fallback : json.optString(key, fallback);
    }

    public static Integer optInt(JSONObject json, String key){
        return json.isNull(key) ? null : json.optInt(key);
    }

    public static boolean isEmptyTrm(JSONObject json, String key){
        return StringUtils.isEmptyTrm(optString(json, key));
    }
}
