/*
 * Holds the camera mode chosen for recording as an int, where 0 is the default, along with whether
 * a mode has been picked since the last stop. The constructor loads the stored mode only when the
 * SUPPORTED_RECORDING_MODE flag is set, and that flag defaults to true. onStop clears the
 * selection flag and writes the mode back under CAMERA_MODE, so a mode set with selectCameraMode
 * is there for the next construction.
 */
package app.camera3;

import android.content.Context;

import app.recorder.base.AbstractRecordingListener;

import appconfig.GlobalDataStore;

import jp.co.draratro.promobile.zero.common.data.classes.Key;

import logging.Logger2;
import logging.LoggerFactory;

public class CameraModeController extends AbstractRecordingListener {
    private final static Logger2 log = LoggerFactory.getLogger(CameraModeController.class);
    // 0 is the default camera mode
    private int cameraMode = 0;
    private boolean modeSelected = false;
    private Context context;

    public CameraModeController(Context context) {

        if ((boolean) GlobalDataStore.getGlobalData(Key.SUPPORTED_RECORDING_MODE, true)) {
            loadCameraMode();
        } else {
            cameraMode = 0;
        }
        this.context = context;
    }

    private void loadCameraMode() {
        cameraMode = (Integer) GlobalDataStore.getGlobalData(Key.CAMERA_MODE, 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        modeSelected = false;
        saveCameraMode();
    }

    public void clearSelection() {
        modeSelected = false;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public boolean isModeSelected() {
        return modeSelected;
    }

    public boolean isDefaultMode() {
        return getCameraMode() == 0;
    }

    public void resetSelection() {
        modeSelected = false;
    }

    public void saveCameraMode() {
        log.info("saveCameraModeSelect = " + getCameraMode());
        GlobalDataStore.putGlobalData(Key.CAMERA_MODE, getCameraMode());
    }

    /**
     * Sets the mode in memory only; it reaches GlobalDataStore through saveCameraMode, which
     * onStop calls.
     */
    public void selectCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
        this.modeSelected = true;
    }
}
