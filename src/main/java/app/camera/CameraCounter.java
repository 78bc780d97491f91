/*
 * Counts usable cameras for a facing. With Camera2 support, the count is the length of the
 * filtered id array from CameraIds.getSortedCameraIds, or 0 after an access failure; otherwise it
 * is 0 or 1, depending on CameraFinder.
 */
package app.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;

import app.util.CodecSupport;

import logging.Logger2;
import logging.LoggerFactory;

public class CameraCounter {
    private CameraCounter() {
    }

    public static int countCameras(Context context, int i) {
        if (CodecSupport.isCamera2Supported(i)) {
            try {
                return CameraIds.getSortedCameraIds(context, i).length;
            } catch (CameraAccessException e) {
                logger.error(e.getMessage(), (Throwable) e);
                return 0;
            }
        }
        return CameraFinder.findCameraId(i) != -1 ? 1 : 0;
    }

    private static final Logger2 logger = LoggerFactory.getLogger(CameraCounter.class);
}
