package app.util;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    private static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * One of the Surface.ROTATION_* constants.
     */
    public static int getRotation(Context context) {
        return getDisplay(context).getRotation();
    }

    /**
     * The size available to the app, without the system bars.
     */
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        getDisplay(context).getSize(size);
        return size;
    }

    /**
     * The whole screen, system bars included.
     */
    public static Point getRealScreenSize(Context context) {
        Point size = new Point();
        getDisplay(context).getRealSize(size);
        return size;
    }
}
