/*
 * Tells whether a string is null or holds only whitespace, so "  " counts as empty.
 */
package mylib;

public class StringUtils {

    /**
     * 文字列が空かどうかを判定する
     *
     * @param str
     * @return true：空、false：空じゃない
     */
    public static boolean isEmptyTrm(String str) {
        if (str == null || str.trim().length() == 0) {
            return true;
        } else {
            return false;
        }
    }
}
