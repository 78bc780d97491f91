package app.camera;

import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;

public class CameraFinder {

    /**
     * Finds the legacy camera index matching a camera2 lens facing value.
     *
     * @param facing camera direction
     * @return camera index, or -1 if none matches
     */
    public static int findCameraId(int facing) {
        int number = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < number; i++) {
            Camera.getCameraInfo(i, info);
            // Camera2 BACK (1) maps to the legacy back camera and FRONT (0) to the legacy front
            // camera; any other value, such as external (2), returns -1. The lowest matching index
            // wins.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && facing == CameraCharacteristics.LENS_FACING_BACK
                    || info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                return i;
            }
        }
        return -1;
    }

}
