/*
 * Formats a Date as an ISO 8601 timestamp in the default time zone with a colon-separated offset.
 * A zero offset becomes Z, and a value such as +0900 from the Z pattern is split into +09:00.
 */
package app.media3;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateFormatUtil {
    public static String formatIso8601(Date date) {
        DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.US);
        DateFormat offsetFormatter = new SimpleDateFormat("Z",Locale.US);

        String dateTime = dateFormatter.format(date);
        String tmpOffset = offsetFormatter.format(date);
        String offset = "+0000".equals(tmpOffset) ? "Z" : tmpOffset.substring(0, 3) + ":" + tmpOffset.substring(3, tmpOffset.length());
        return dateTime + offset;
    }
}
