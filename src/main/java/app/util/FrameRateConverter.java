package app.util;

import jp.co.draratro.promobile.streamingsdk.StmtConstants.FrameRate;

public final class FrameRateConverter {

    private FrameRateConverter() {
    }

    /**
     * The SDK constant for an exact rate such as 29.97f, or null for any other value.
     */
    public static FrameRate toSdkFrameRate(float fps) {
        return FrameRate.fpsToEnum(fps);
    }
}
