/*
 * Creates the CameraControl for a facing: Camera2Control when
 * CodecSupport.isCamera2Supported(facing) is true, otherwise LegacyCameraController.
 */
package app.camera;

import android.content.Context;
import android.os.Handler;

import app.util.CodecSupport;

import java.util.List;

import jp.co.draratro.promobile.zero.common.data.classes.CameraParam;

import logging.Logger2;
import logging.LoggerFactory;

public final class CameraControlFactory {
    /**
     * lensMode and list reach only Camera2Control. The legacy controller is built from context,
     * callback, facing and handler alone, so its behavior does not depend on them.
     */
    public static CameraControl createControl(Context context, CameraControl.CameraControlCallback callback, int facing,
            CameraParam.LensMode lensMode, List<String> list, Handler handler) {
        CameraControl control;
        if (CodecSupport.isCamera2Supported(facing)) {
            logger.debug("create Camera2Control facing[" + facing + "]");
            control = new Camera2Control(context, callback, facing, lensMode, list, handler);
        } else {
            logger.debug("create LegacyCameraControl facing[" + facing + "]");
            control = new LegacyCameraController(context, callback, facing, handler);
        }
        return control;
    }

    private CameraControlFactory() {
    }

    private static final Logger2 logger = LoggerFactory.getLogger(CameraControlFactory.class);
}
