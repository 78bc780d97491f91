package app.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import jp.co.draratro.promobile.streamingsdk.StmtConstants.FrameRate;

/**
 * Frame rates as the app shows and writes them: "29.97p", "30p", "59.94p".
 */
public final class FrameRates {

    private FrameRates() {
    }

    /**
     * The label of one of the SDK's rates, or fallback for any other value.
     */
    public static String formatFrameRateOr(float fps, String fallback) {
        FrameRate frameRate = FrameRate.fpsToEnum(fps);
        return frameRate != null ? frameRate.getText() : fallback;
    }

    /**
     * The rate with at most two decimals and a "p", for example 23.98f gives "23.98p" and 30f gives
     * "30p".
     */
    public static String formatFrameRate(float fps) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(fps) + "p";
    }

    /**
     * Parses a label such as "59.94p" back to 59.94f.
     */
    public static float parseFrameRate(String text) {
        return Float.parseFloat(text.replaceAll("[^0-9.]", ""));
    }

    public static float toFrameRate(String text) {
        return parseFrameRate(text);
    }

    /**
     * The 50, 59.94 and 60 rates: above 30 frames per second.
     */
    public static boolean isHighFrameRate(float fps) {
        return fps > 30.1f;
    }

    /**
     * The whole time code rate behind a frame rate: 29.97 and 59.94 give "30", 25 and 50 give
     * "25", 23.98 gives "24".
     */
    public static String toBaseFrameRate(float fps) {
        return String.valueOf(Math.round(isHighFrameRate(fps) ? fps / 2 : fps));
    }
}
