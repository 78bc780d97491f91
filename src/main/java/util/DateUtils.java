/*
 * Formats the current time or a given date with a caller-supplied pattern, using English month and
 * day names, and tests a string for null or empty.
 */
package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {

    public static String formatNow(String style) {
        SimpleDateFormat now = new SimpleDateFormat(style, Locale.ENGLISH);
        return now.format(new Date());
    }

    public static String format2(String style, Date date) {
        return new SimpleDateFormat(style, Locale.ENGLISH).format(date);
    }

    public static boolean isNullOrEmpty(String text) {
        return null == text || text.isEmpty();
    }
}
