/*
 * Declares callbacks a camera view raises for size and surface changes, release, frame rate
 * updates, mode switches and touch-focus points.
 */
package app.camera.listener;

import android.graphics.Point;

public interface CameraViewListener {
    void onSizeChanged(int width, int height);

    void onRelease();

    void onSurfaceCreated2();

    void onFpsUpdated(float fps);

    void onModeChanged(int modePos);

    void onTouchFocus(Point point);

    void onSurfaceChanged2();
}
