/*
 * String pair whose getKey turns a null key into an empty string, while getValue may return null.
 */
package jp.co.taltaza.parkksbapp;

import android.util.Pair;

public class KeyValuePair extends Pair<String, String> {

    public KeyValuePair( String key, String value ) {
        super( key, value );
    }

    public String getKey() {
        return this.first != null ? this.first : "";
    }

    public String getValue() {
        return this.second;
    }

}
