package app.cameraview;

import android.graphics.SurfaceTexture;
import android.util.Size;

import app.camera3.CameraModel;

import java.nio.ByteBuffer;

/**
 * Receives CameraModel events for the camera screen: open and close, preview start and resize,
 * flash, exposure and focus results, external camera changes and thumbnail captures. It also
 * answers the few questions the model asks the screen.
 */
public interface CameraViewListener {
    void onCameraOpened();
    void onCameraClosed();
    void onPreviewSizeChanged(int width, int height);
    void onPreviewStarted(int facing, boolean framerateUp, CameraModel.SwitchType switchType);
    void onPreviewStateChanged(int facing, boolean framerateUp);
    void onCameraDisconnected();
    void onCameraError();
    void onFlashChanged(boolean isOn);
    void onEvChanged(String displayEv);
    void onCaptureStateChanged(int result);
    void onCameraSwitchingTimeout(int facing);
    void onAutoFocusModeChanged(boolean isAuto);
    void notifyExternalCameraConnected();
    void notifyCameraBlocked();
    void notifyActiveCameraChanged();
    void onThumbnailCaptured(ByteBuffer jpegData);
    void onThumbnailFailed();
    boolean isRecording();
    boolean isStreaming();
    boolean isLandscape();
    SurfaceTexture getSurfaceTexture();
    Size getStreamingSize();
}
