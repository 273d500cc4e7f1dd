/*
 * Parses a decimal int and returns fallback when the string is not a valid int, so "12a",
 * "3000000000" or null all give the fallback.
 */
package mylib;

public class NumberUtils {
    public static int parseIntSafely(String value, int fallback){
        int result;
        try {
            result = Integer.parseInt(value);
        }catch(NumberFormatException e){
            result = fallback;
        }
        return result;
    }
}
