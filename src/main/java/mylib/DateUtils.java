/*
 * Converts between Date and String using a caller-given SimpleDateFormat pattern in the Japanese
 * locale.
 */
package mylib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日付クラス
 */
public class DateUtils {

	// 文字型を日付型に変換
	public static Date stringToDate(String dateTimeString, String format) {
		// A new formatter is made on each call, because SimpleDateFormat instances are not
		// thread-safe and none is shared here.
		SimpleDateFormat f = new SimpleDateFormat(format, Locale.JAPAN);
        Date date = null;
        try {
            date = f.parse(dateTimeString);
        }
        catch (ParseException e) { }
		// This is null when the text does not match the pattern, for example an empty string.
		return date;
	}
	
	// 日付型を文字型に変換
	public static String dateToString(Date date, String format) {
		SimpleDateFormat f = new SimpleDateFormat(format, Locale.JAPAN);
		return f.format(date);
	}
}
