/*
 * Declares the callbacks through which camera setting changes, such as exposure, focus panel mode,
 * zoom, white balance, lens and flash, reach an implementation.
 */
package app.camera.listener;

import jp.co.draratro.promobile.zero.common.data.classes.CameraParam;
import jp.co.draratro.promobile.zero.fragment.camera.view.CameraControlViewController;

public interface CameraControlListener {
    void onReset();
    void setExposure(int level);
    void setFocusListener(CameraControlViewController.ControlPanelMode mode);
    void setGridVisible(boolean visible);
    void setZoom(float zoom);
    void setWhiteBalance(CameraParam.WhiteBalanceMode type);
    void setLensMode(CameraParam.LensMode mode);
    void setFlashEnabled(boolean enable);
}
