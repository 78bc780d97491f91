/*
 * Delegates to DateUtils to format the current date with a fixed year-month-day pattern.
 */
package app.util;

import util.DateUtils;

public final class DateFormats {

    private DateFormats() {
    }

    /**
     * Today's date as "yyyyMMdd".
     */
    public static String formatToday() {
        return DateUtils.formatNow("yyyyMMdd");
    }
}
