/*
 * Immutable timestamped latitude and longitude point; Lombok generates the constructor taking all
 * three final fields in declaration order, plus value equality and toString.
 */
package jp.co.draratro.promobile.streamingsdk;

import java.util.Date;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import app.media3.DateFormatUtil;

@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
public class StmtLocation {
    @Getter
    private final long timeMilliSeconds;
    @Getter
    private final double latitude;
    @Getter
    private final double longitude;

    /**
     * Treats the stored value as epoch milliseconds, wraps it in a Date and leaves the ISO 8601
     * text to DateFormatUtil.
     */
    public String getTimeTextISO8601() {
        return DateFormatUtil.formatIso8601(new Date(getTimeMilliSeconds()));
    }

}
