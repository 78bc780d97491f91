package app.util;

import android.content.Context;
import android.media.MediaScannerConnection;

public final class MediaScanHelper {

    private MediaScanHelper() {
    }

    /**
     * Has the media scanner index the file, so it shows to other apps and over USB.
     */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
