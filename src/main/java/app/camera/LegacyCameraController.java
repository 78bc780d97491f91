/*
 * Drives a device camera through the legacy android.hardware.Camera API behind the CameraControl
 * interface, turning each setting call into a read-modify-write of Camera.Parameters. Calls depend
 * on order: startPreview opens the camera, configureOutput derives the three sizes from the
 * supported lists, and setDisplayTexture then applies those sizes, picks a focus mode and
 * frame-rate range, orients the display and starts streaming. Parameter reads go through
 * getCameraParameters, which returns null instead of throwing when the camera is not open; many
 * callers then report state 1 and return a neutral value. takePhoto grabs one preview frame,
 * encodes it to JPEG on the handler thread and hands it back, while the capturing flag blocks
 * overlapping requests. setVideoMode stops and releases the camera and drops the callback.
 */
package app.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Handler;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import appconfig.EvCompensation;
import appconfig.GlobalDataStore;
import jp.co.draratro.promobile.zero.common.data.classes.CameraParam.LensMode;
import jp.co.draratro.promobile.zero.common.data.classes.CameraParam.SceneMode;
import jp.co.draratro.promobile.zero.common.data.classes.CameraParam.WhiteBalanceMode;
import jp.co.draratro.promobile.zero.common.data.classes.EvCorrection;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import logging.Logger2;
import logging.LoggerFactory;

class LegacyCameraController extends CameraControl {
    private static final Logger2 LOG = LoggerFactory.getLogger(LegacyCameraController.class);

    /**
     * Index from CameraFinder for the requested facing; startPreview will not open anything while
     * it is -1.
     */
    private final int cameraId;
    /**
     * Null until startPreview opens it and again after setVideoMode releases it.
     */
    private Camera camera;
    private boolean previewing = false;

    /**
     * Holds the photo callback from takePhoto until encodeFrame delivers the JPEG; setVideoMode
     * clears it so a pending frame is not delivered.
     */
    private PhotoCallback previewCallback;
    /**
     * Coordinate space the legacy driver uses for focus areas, -1000..1000 on both axes, whatever
     * the preview resolution.
     */
    private static final Rect FOCUS_AREA_BOUNDS = new Rect(-1000, -1000, 1000, 1000);

    /**
     * Maps Surface.ROTATION_* constants to degrees so takePhoto can feed the display rotation into
     * computeDisplayOrientation.
     */
    public static final SparseIntArray ORIENTATION_DEGREES = new SparseIntArray();

    static {

        ORIENTATION_DEGREES.append(Surface.ROTATION_0, 0);
        ORIENTATION_DEGREES.append(Surface.ROTATION_90, 90);
        ORIENTATION_DEGREES.append(Surface.ROTATION_180, 180);
        ORIENTATION_DEGREES.append(Surface.ROTATION_270, 270);

    }

    LegacyCameraController(Context context, CameraControlCallback cb,
                           int facingIndex, Handler handler) {
        super(context, cb, facingIndex, LensMode.LENS1, handler);
        cameraId = CameraFinder.findCameraId(facingIndex);
    }

    @Override
    public boolean isZoomSupported() {
        Range<Integer> range = getEvRange();
        return !range.getLower().equals(range.getUpper());
    }

    @Override
    public boolean isSceneSupported() {
        final Camera.Parameters params = getCameraParameters();
        if (params == null) {
            LOG.error("CameraParameters null");
            callback.onStateChanged(1);
            return false;
        }
        // Reports whether the flash supports torch mode, which setVideoStabilization switches on;
        // a device without a flash gives a null list and so false.
        final List<String> flashModes = params.getSupportedFlashModes();
        return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Override
    public boolean isAutoWhiteBalance() {
        LOG.debug("isPreviewSizeDynamicChangeEnable false");
        return false;
    }

    @Override
    public boolean isFlashOn() {
        return false;
    }

    @Override
    public boolean isRecording() {
        final Camera.Parameters params = getCameraParameters();
        if (params == null) {
            LOG.error("CameraParameters null");
            callback.onStateChanged(1);
            return false;
        }
        // A zero maximum means the driver accepts no focus areas, so startAutoFocus's touch areas
        // would have no effect.
        return params.getMaxNumFocusAreas() != 0;
    }

    @Override
    public boolean isPaused() {
        // True only when more than one of the mapped white-balance presets is available, so there
        // is a real choice to offer.
        return getSupportedWhiteBalanceModes().size() > 1;
    }

    @Override
    public void startPreview() {
        // Opens only when no camera is held and an id was found; a second call, or no matching
        // camera, reports state 3 instead of reopening.
        if (camera == null && cameraId != -1) {
            try {
                LOG.info("open camera index: " + cameraId);
                camera = Camera.open(cameraId);
            } catch (Exception e) {
                LOG.exception(e.getMessage(), e);
                // Open failure leaves camera null, so later parameter reads return null and report
                // state 1 too.
                callback.onStateChanged(1);
                return;
            }
            if (callback != null) {
                callback.onOpened();
            }
        } else {
            if (callback != null) {
                callback.onStateChanged(3);
            }
        }
    }

    @Override
    public void setPreviewTexture(SurfaceTexture surfaceTexture) {
        LOG.debug("reconfigurePreview");
        if (callback != null) {
            // Does not touch the camera; the texture is applied later by setDisplayTexture.
            callback.onFocusChanged(false);
        }
    }

    @Override
    public void setAutoFocusEnabled(boolean enable) {
        final Camera.Parameters params = getCameraParameters();
        if (params == null) {
            LOG.error("CameraParameters null");
            callback.onStateChanged(1);
            return;
        }
        // Stops any running focus scan before the mode changes so it does not finish under the new
        // settings.
        camera.cancelAutoFocus();
        if (enable) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else {
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                // Auto mode is applied first so the single autoFocus pass runs under it; without a
                // focus callback the result is not reported.
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(params);
                camera.autoFocus(null);
            } else {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            }
        }
        // Applies whichever mode was chosen; in the auto branch this writes the same parameters a
        // second time.
        camera.setParameters(params);
    }

    @Override
    public void setAeLock(boolean lock) {
    }

    @Override
    public void setEvCompensation(int value) {
        LOG.debug("setEVCompensation step=" + value);
        final Camera.Parameters params = getCameraParameters();
        if (params == null) {
            LOG.error("CameraParameters null");
            callback.onStateChanged(1);
            return;
        }
        // The value is a compensation step index, not an EV amount; getEvCorrection supplies the
        // allowed step range.
        params.setExposureCompensation(value);
        camera.setParameters(params);
        if (frameListener != null) {
            // Rereads the parameters so the listener gets the step the camera now reports,
            // together with its EV value.
            frameListener.onFrameAvailable(getEvCompensation());
        }
    }

    @Override
    public void setVideoStabilization(boolean enabled) {
        final Camera.Parameters params = getCameraParameters();
        if (params == null) {
            LOG.error("CameraParameters null");
            callback.onStateChanged(1);
            return;
        }
        // Turns the flash torch on or off; the capability check is isSceneSupported.
        params.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
    }

    @Override
    public void setSceneMode(SceneMode mode) {
        LOG.debug("setSceneMode mode=" + mode);
        // Only OFF and HDR map to a driver scene mode; any other mode gives an empty string and
        // leaves the camera unchanged.
        String sceneMode = toCameraSceneMode(mode);
        if (sceneMode.isEmpty()) {
            LOG.warn("not param");
            return;
        }
        // Unsupported scene modes are skipped silently rather than passed to the driver.
        if (this.isSceneModeSupported(sceneMode)) {
            final Camera.Parameters params = getCameraParameters();
            if (params == null) {
                LOG.error("CameraParameters null");
                callback.onStateChanged(1);
                return;
            }
            LOG.debug("setSceneMode OK." + sceneMode);
            params.setSceneMode(sceneMode);
            camera.setParameters(params);
        }
    }

    @Override
    public void configureOutput(final int pvWidth, final int pvHeight, Size settingSize) {
        LOG.debug("setVideoAndPreviewSize width=" + pvWidth + " ,height=" + pvHeight
                + " ,settingSize=" + settingSize);
        final Camera.Parameters params = getCameraParameters();
        if (params == null) {
            LOG.error("CameraParameters null");
            callback.onStateChanged(1);
            return;
        }

        // video size
        final List<Camera.Size> pictureSizeList = params.getSupportedPictureSizes();
        final Size[] pictureSizes = new Size[pictureSizeList.size()];
        for (int i = 0; i < pictureSizeList.size(); i++) {
            pictureSizes[i] = new Size(pictureSizeList.get(i).width, pictureSizeList.get(i).height);
        }

        final List<Camera.Size> previewSizeList = params.getSupportedPreviewSizes();
        final Size[] previewSizes = new Size[previewSizeList.size()];
        for (int i = 0; i < previewSizeList.size(); i++) {
            previewSizes[i] = new Size(previewSizeList.get(i).width, previewSizeList.get(i).height);
        }

        // previewSize is chosen from the picture sizes and later becomes the camera's picture size
        // in startPreviewWithTexture.
        this.previewSize = CameraControl.chooseVideoSize(pictureSizes);
        LOG.debug("setVideoAndPreviewSize VideoSize width=" + previewSize.getWidth()
                + " ,height=" + previewSize.getHeight());

        // preview size
        this.videoSize = CameraControl.chooseSizeWithRatio(
                previewSizes, pvWidth, pvHeight, previewSize);
        LOG.debug("setVideoAndPreviewSize PreviewSize width=" + videoSize.getWidth()
                + " ,height=" + videoSize.getHeight());

        // reduced preview size
        this.pictureSize = CameraControl.choosePreviewSize(previewSizes, videoSize, settingSize);
        LOG.debug("setVideoAndPreviewSize ReducePreviewSize width=" + pictureSize.getWidth()
                + " ,height=" + pictureSize.getHeight());
    }

    @Override
    public void setWhiteBalance(WhiteBalanceMode mode) {
        LOG.debug("setWhiteBalanceModePreset mode=" + mode);
        final Camera.Parameters params = getCameraParameters();
        if (params == null) {
            LOG.error("CameraParameters null");
            callback.onStateChanged(1);
            return;
        }
        // Enum presets map one to one onto driver constants; any other mode falls back to auto.
        switch (mode) {
            case AUTO:
                params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                break;
            case INCANDESCENT:
                params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
                break;
            case FLUORESCENT:
                params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                break;
            case DAYLIGHT:
                params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                break;
            case CLOUDY_DAYLIGHT:
                params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
                break;
            default:
                params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                break;
        }
        camera.setParameters(params);
    }

    @Override
    public void setDisplayTexture(SurfaceTexture surfaceTexture) {
        // onReleased fires only after the preview really started; a missing parameter set returns
        // false and suppresses it.
        if (startPreviewWithTexture(surfaceTexture) && callback != null) {
            callback.onReleased();
        }
    }

    @Override
    public void startAutoFocus(int pvwidth, int pvHeight, int touchX, int touchY, FocusCallback cb) {
        final Camera.Parameters params = getCameraParameters();
        if (params == null) {
            LOG.error("CameraParameters null");
            if (callback != null) {
                callback.onStateChanged(1);
            }
            return;
        }
        // Cancels an unfinished scan so the new area is used and the old adapter gets no late
        // result.
        camera.cancelAutoFocus();
        params.setFocusAreas(buildFocusAreas(pvwidth, pvHeight, touchX, touchY));
        camera.setParameters(params);
        // A fresh adapter per request means each tap reports at most one focus result.
        camera.autoFocus(new AutoFocusAdapter(cb));
    }

    @Override
    public void takePhoto(final PhotoCallback photoCallback, final int width, final int height, final int orientation) {
        if (photoCallback != null) {
            // A request with no camera, or while a frame is still being encoded, is answered with
            // onShutter only and produces no JPEG.
            if (camera == null || capturing.get()) {
                photoCallback.onShutter();
                return;
            }
            previewCallback = photoCallback;
            capturing.set(true);
            // The preview callback fires on the next frame; it removes itself at once so exactly
            // one frame is captured.
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    LegacyCameraController.this.camera.setPreviewCallback(null);
                    // Copied so the encoding on the handler thread has its own array, separate
                    // from the buffer passed to the callback.
                    final byte[] input = Arrays.copyOf(data, data.length);
                    final Matrix matrix = new Matrix();
                    // Assumes context is an Activity; the current display rotation decides how
                    // much the frame must be turned.
                    final int rotation = ((Activity) context).getWindowManager().getDefaultDisplay()
                            .getRotation();
                    final int rotate = computeDisplayOrientation(ORIENTATION_DEGREES.get(rotation));
                    matrix.postRotate(rotate);
                    // JPEG work is posted to the handler so the camera callback returns quickly.
                    handler.post(() -> encodeFrame(input, rotate, matrix, width, height, orientation));
                }

                private void encodeFrame(byte[] input, int rotate, Matrix matrix,
                                         final int width, final int height,
                                         final int orientation) {
                    // The frame is NV21 at pictureSize, the preview size set by
                    // startPreviewWithTexture, so the buffer length matches width × height × 3 /
                    // 2.
                    final YuvImage image = new YuvImage(input,
                            ImageFormat.NV21,
                            pictureSize.getWidth(),
                            pictureSize.getHeight(), null);
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    image.compressToJpeg(new Rect(0, 0, pictureSize.getWidth(), pictureSize.getHeight()), 100, out);
                    byte[] array = out.toByteArray();
                    // A rotation of 0 skips the extra decode-and-re-encode step.
                    if (rotate != 0) {
                        array = transformJpeg(array, pictureSize.getWidth(), pictureSize.getHeight(), 100, matrix);
                    }
                    // Scales the final JPEG to the caller's requested width, height and
                    // orientation.
                    array = scaleJpeg(array, width, height, orientation);
                    // feedback
                    if (previewCallback != null) {
                        previewCallback.onJpegReady(array);
                    }
                    // Clearing the callback and the flag here lets the next takePhoto start.
                    previewCallback = null;
                    capturing.set(false);
                }
            });

        }
    }

    @Override
    public void release() {
        final Camera.Parameters params = getCameraParameters();
        if (params == null) {
            LOG.error("CameraParameters null");
            return;
        }
        List<String> sceneModeList = params.getSupportedSceneModes();
        if (sceneModeList == null) {
            LOG.debug("checkSceneMode scene mode setting is not supported.");
            return;
        }
        for (int index = 0; index < sceneModeList.size(); index++) {
            String sceneMode = sceneModeList.get(index);
            LOG.debug("checkSceneMode Control Scene Available Mode = " + sceneMode);
        }
        String schMode = params.getSceneMode();
        LOG.debug("checkSceneMode Control Scene default Mode = " + schMode);
    }

    @Override
    public void setFocusDistance(float index) {
        final Camera.Parameters params = getCameraParameters();
        if (params == null) {
            LOG.error("CameraParameters null");
            callback.onStateChanged(1);
            return;
        }
        // The condition reduces to zoom supported with at least three zoom ratios; otherwise the
        // call has no effect.
        if (params.isZoomSupported() && (!params.isZoomSupported() || params.getZoomRatios().size() >= 3)) {
            // The float is truncated to a zoom index, e.g. 3.7 becomes step 3, within
            // 0..getZoomRatio().
            final int step = (int) index;
            LOG.info("isSmoothZoomSupported: " + params.isSmoothZoomSupported());
            try {
                if (params.isSmoothZoomSupported()) {
                    // Stopping first lets a new target interrupt a smooth zoom that is still
                    // running.
                    camera.stopSmoothZoom();
                    camera.startSmoothZoom(step);
                } else {
                    params.setZoom(step);
                    camera.setParameters(params);
                }
            } catch (Exception e) {
                // Driver errors such as an out-of-range index are only logged; the zoom stays
                // where it was.
                LOG.exception(e.getMessage(), e);
            }
        }
    }

    @Override
    public void setVideoMode(boolean videoMode) {
        // Drops a pending photo callback so a frame already being encoded is not delivered.
        if (previewCallback != null) {
            previewCallback = null;
        }
        if (camera != null) {
            // Order matters: the frame callback is detached and the preview stopped before
            // release, and camera is nulled so later calls see it closed.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            if (callback != null) {
                callback.onClosed();
                // After onClosed the callback reference is dropped, so no further state events go
                // out from this controller.
                callback = null;
            }
        }
        previewing = false;
    }

    @Override
    public boolean isSupportedSize(Size settingSize) {
        LOG.debug("confirmIfRequiredPreviewSizeChange settingSize=" + settingSize);
        final Camera.Parameters params = getCameraParameters();
        if (params == null) {
            LOG.warn("confirmIfRequiredPreviewSizeChange params null");
            return false;
        }
        final List<Camera.Size> previewSizeList = params.getSupportedPreviewSizes();
        final Size[] previewSizes = new Size[previewSizeList.size()];
        for (int i = 0; i < previewSizeList.size(); i++) {
            previewSizes[i] = new Size(previewSizeList.get(i).width, previewSizeList.get(i).height);
        }

        // reduced preview size
        final Size tempReducePreviewSize = CameraControl.choosePreviewSize(previewSizes,
                videoSize, settingSize);
        LOG.debug("confirmIfRequiredPreviewSizeChange tempReducePreviewSize width=" + tempReducePreviewSize.getWidth()
                + " ,height=" + tempReducePreviewSize.getHeight());
        LOG.debug("confirmIfRequiredPreviewSizeChange ReducePreviewSize width=" + pictureSize.getWidth()
                + " ,height=" + pictureSize.getHeight());

        // Only widths are compared: current 640x360 against a candidate 1280x720 gives true,
        // meaning the preview must be reconfigured.
        return tempReducePreviewSize.getWidth() != pictureSize.getWidth();
    }

    @Override
    public String getCameraId() {
        return String.valueOf(cameraId);
    }

    /**
     * Exact string match against the driver's list; a driver with no scene-mode support gives
     * false.
     */
    private boolean isSceneModeSupported(String schMode) {
        Camera.Parameters params = getCameraParameters();
        if (params == null) {
            LOG.error("CameraParameters null");
            return false;
        }
        List<String> sceneModeList = params.getSupportedSceneModes();
        if (sceneModeList == null) {
            LOG.debug("checkWhetherSceneModeIsEnabled scene mode setting is not supported.");
            return false;
        }
        for (int index = 0; index < sceneModeList.size(); index++) {
            if (sceneModeList.get(index).equals(schMode)) {
                LOG.debug("checkWhetherSceneModeIsEnabled Supported.");
                return true;
            }
        }
        LOG.debug("checkWhetherSceneModeIsEnabled Not Support.");
        return false;
    }

    /**
     * Returns an empty string for every mode except OFF (auto) and HDR, and setSceneMode treats
     * that as "do nothing".
     */
    private String toCameraSceneMode(SceneMode mode) {
        String toMode = "";
        if (mode == SceneMode.OFF) {
            toMode = Camera.Parameters.SCENE_MODE_AUTO;
        } else if (mode == SceneMode.HDR) {
            toMode = Camera.Parameters.SCENE_MODE_HDR;
        }
        LOG.debug("convertCameraParamSceneModeFromTo param=" + mode + ",mode=" + toMode);
        return toMode;
    }

    public EvCompensation getEvCompensation() {
        final Camera.Parameters params = getCameraParameters();
        if (params == null) {
            LOG.error("CameraParameters null");
            callback.onStateChanged(1);
            // A camera that is not open yields an EvCompensation left at its defaults.
            return new EvCompensation();
        }
        final int step = params.getExposureCompensation();
        // The step index is turned into EV by the inherited step size; if getEvStep() gives 0.5,
        // step 2 becomes 1.0 EV.
        final float value = (float) step * getEvStep();
        LOG.debug("getEVCompensation step=" + step + " ,ev=" + value);
        EvCompensation evCompensation = new EvCompensation();
        evCompensation.setEv(value);
        evCompensation.setStep(step);
        return evCompensation;
    }

    /**
     * When camera is null the resulting NullPointerException is caught like any driver error, so
     * callers see null for "not open" and for failures alike.
     */
    private Camera.Parameters getCameraParameters() {
        Camera.Parameters params = null;
        try {
            params = camera.getParameters();
        } catch (Exception e) {
            LOG.exception(e.getMessage(), e);
        }
        return params;
    }

    @Override
    public EvCorrection getEvCorrection() {
        final Camera.Parameters params = getCameraParameters();
        if (params == null) {
            LOG.error("CameraParameters null");
            callback.onStateChanged(1);
            return new EvCorrection();
        }
        EvCorrection info = new EvCorrection();
        // Gives the step size and the min and max step indices that setEvCompensation accepts.
        info.setCompensationStep(params.getExposureCompensationStep());
        info.setCompensationRangeMin(params.getMinExposureCompensation());
        info.setCompensationRangeMax(params.getMaxExposureCompensation());
        return info;
    }

    @Override
    public List<Float> getFocusDistances() {
        List<Float> outList = new ArrayList<>();
        final Camera.Parameters params = getCameraParameters();
        if (params == null) {
            LOG.error("CameraParameters null");
            callback.onStateChanged(1);
            return outList;
        }
        // Collects 30 and 25 from the upper ends of the supported fps ranges (in fps × 1000), each
        // once; ranges [15000,30000], [30000,30000] and [25000,25000] give [30.0, 25.0].
        for (int[] targetFps : params.getSupportedPreviewFpsRange()) {
            if (targetFps[1] == 30 * 1000) {
                if (!outList.contains(30.0f)) {
                    outList.add(30.0f);
                }
            } else if (targetFps[1] == 25 * 1000) {
                if (!outList.contains(25.0f)) {
                    outList.add(25.0f);
                }
            }
        }
        return outList;
    }

    @Override
    public float getZoomRatio() {
        final Camera.Parameters params = getCameraParameters();
        if (params == null) {
            LOG.error("CameraParameters null");
            callback.onStateChanged(1);
            return -1.0f;
        }
        // Same three-ratio condition as setFocusDistance, so the value returned is the highest
        // index that method will accept.
        if (params.isZoomSupported() && (!params.isZoomSupported() || params.getZoomRatios().size() >= 3)) {
            // getMaxZoom is an index into the zoom ratios, not a magnification factor.
            return params.getMaxZoom();
        }
        return -1.0f;
    }

    @Override
    public List<WhiteBalanceMode> getSupportedWhiteBalanceModes() {
        final Camera.Parameters params = getCameraParameters();
        if (params == null) {
            LOG.error("CameraParameters null");
            callback.onStateChanged(1);
            return new ArrayList<>();
        }
        List<WhiteBalanceMode> list = new ArrayList<>();
        LOG.debug("AutoWhiteBalanceLockSupported=" + params.isAutoWhiteBalanceLockSupported());
        List<String> whiteBalanceList = params.getSupportedWhiteBalance();
        if (whiteBalanceList == null) {
            LOG.debug("CameraWhiteBalance list = null.");
            return list;
        }
        // Driver modes with no matching enum value, such as twilight or shade, are left out of the
        // list.
        for (int index = 0; index < whiteBalanceList.size(); index++) {
            String mode = whiteBalanceList.get(index);
            LOG.debug("CameraWhiteBalance Mode = " + mode);
            if (mode.equals(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                list.add(WhiteBalanceMode.AUTO);
            } else if (mode.equals(Camera.Parameters.WHITE_BALANCE_INCANDESCENT)) {
                list.add(WhiteBalanceMode.INCANDESCENT);
            } else if (mode.equals(Camera.Parameters.WHITE_BALANCE_FLUORESCENT)) {
                list.add(WhiteBalanceMode.FLUORESCENT);
            } else if (mode.equals(Camera.Parameters.WHITE_BALANCE_DAYLIGHT)) {
                list.add(WhiteBalanceMode.DAYLIGHT);
            } else if (mode.equals(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT)) {
                list.add(WhiteBalanceMode.CLOUDY_DAYLIGHT);
            }
        }
        return list;
    }

    @Override
    public boolean isAutoExposureLocked() {
        final Camera.Parameters params = getCameraParameters();
        if (params == null) {
            LOG.error("CameraParameters null");
            callback.onStateChanged(1);
            return false;
        }
        // Reports whether continuous-video focus is supported, the mode startPreviewWithTexture
        // prefers.
        return params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    private int[] chooseFpsRange() {
        final Camera.Parameters params = getCameraParameters();
        if (params == null) {
            LOG.error("CameraParameters null");
            callback.onStateChanged(1);
            // With no parameters the result is {0, 0}.
            return new int[2];
        }
        boolean isTargetFps = false;
        // The target rate comes from global settings and defaults to 30 fps; ranges are in fps ×
        // 1000, so 30 becomes 30000.
        float tf = (float) GlobalDataStore.getGlobalData(Key.TARGET_FRAME_RATE, 30.0f);
        int[] settingFps = new int[2];
        for (int[] targetFps : params.getSupportedPreviewFpsRange()) {
            String text = targetFps[0] + " ," + targetFps[1];
            LOG.debug("SupportedPreviewFpsRange=" + text);
            // Among ranges whose maximum equals the target, the one with the highest minimum wins;
            // a fixed range such as [30000, 30000] ends the scan early.
            if (targetFps[1] == (int) (tf * 1000)) {
                isTargetFps = true;
                settingFps[1] = targetFps[1];
                if (targetFps[0] > settingFps[0]) {
                    settingFps[0] = targetFps[0];
                }
                if (settingFps[0] == (int) (tf * 1000)) {
                    break;
                }
            }
        }
        if (isTargetFps) {
            LOG.debug("Target fps OK");
        } else {
            LOG.warn("Target fps NG");
            // No range reached the target, so the camera's current preview range is kept rather
            // than forcing an unsupported one.
            params.getPreviewFpsRange(settingFps);
        }
        LOG.debug("getSettingFps=" + settingFps[0] + " ," + settingFps[1]);
        return settingFps;
    }

    private static class AutoFocusAdapter implements Camera.AutoFocusCallback {
        private final FocusCallback callback;
        /**
         * The driver may call back more than once; only the first result reaches the
         * FocusCallback.
         */
        private boolean focusDone = false;

        AutoFocusAdapter(FocusCallback cb) {
            callback = cb;
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (focusDone)
                return;
            // A successful focus reports onCaptureStart, a failed one onCaptureEnd.
            if (success)
                callback.onCaptureStart();
            else
                callback.onCaptureEnd();
            focusDone = true;
        }
    }

    private List<Camera.Area> buildFocusAreas(int width, int height, int touchX, int touchY) {
        LOG.debug("getFocusAreas" + " width=" + width + ",height=" + height + ",x=" + touchX + ",y=" + touchY);
        // ratioX converts preview pixels into driver units: a 1000-pixel-wide view gives 2000 /
        // 1000 = 2.
        final float ratioX = (float) FOCUS_AREA_BOUNDS.width() / width;
        final float ratioY = (float) FOCUS_AREA_BOUNDS.height() / height;
        // With that ratio a tap at x = 500 lands at -1000 + 500 × 2 = 0, the centre of the driver
        // space.
        final float focusCenterX = FOCUS_AREA_BOUNDS.left + (touchX * ratioX);
        final float focusCenterY = FOCUS_AREA_BOUNDS.top + (touchY * ratioY);

        final Range<Integer> focusLimit = Range.create(FOCUS_AREA_BOUNDS.top, FOCUS_AREA_BOUNDS.bottom);
        // The box spans 100 preview pixels around the tap, here 0 ± 100, and each edge is clamped
        // to -1000..1000 so taps near the border stay valid.
        final Integer focusLeft = focusLimit.clamp((int) (focusCenterX - ((ratioX * 100) / 2)));
        final Integer focusRight = focusLimit.clamp((int) (focusCenterX + ((ratioX * 100) / 2)));
        final Integer focusTop = focusLimit.clamp((int) (focusCenterY - ((ratioY * 100) / 2)));
        final Integer focusBottom = focusLimit.clamp((int) (focusCenterY + ((ratioY * 100) / 2)));
        LOG.debug("getFocusAreas focusLeft=" + focusLeft + " ,focusRight=" + focusRight
                + " ,focusTop=" + focusTop + " ,focusBottom=" + focusBottom);
        final Rect rect = new Rect(focusLeft, focusTop, focusRight, focusBottom);
        List<Camera.Area> focusAreaList = new ArrayList<>();
        // A single area with weight 500, in the middle of the driver's 1..1000 range.
        focusAreaList.add(new Camera.Area(rect, 500));
        return focusAreaList;
    }

    /**
     * Combines the sensor mounting angle with the display rotation; a back sensor at 90° with the
     * display at 90° gives (90 − 90 + 360) % 360 = 0.
     */
    private int computeDisplayOrientation(int degrees) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            // compensate the mirror
            result = (360 - result) % 360;
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Requires startPreview to have opened the camera and configureOutput to have set previewSize
     * and pictureSize.
     */
    private boolean startPreviewWithTexture(SurfaceTexture surfaceTexture) {
        final Camera.Parameters params = getCameraParameters();
        if (params == null) {
            LOG.error("CameraParameters null");
            callback.onStateChanged(1);
            return false;
        }
        // previewSize becomes the still picture size and pictureSize the streamed preview size,
        // matching the decode in takePhoto.
        params.setPictureSize(previewSize.getWidth(), previewSize.getHeight());
        params.setPreviewSize(pictureSize.getWidth(), pictureSize.getHeight());
        // Prefers continuous-video focus, then auto; if neither is supported the driver's current
        // mode is left alone.
        if (params.getSupportedFocusModes()
                .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (params.getSupportedFocusModes()
                .contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // Must be set before setParameters below so the chosen range goes out in the same update.
        final int[] fpsRange = chooseFpsRange();
        params.setPreviewFpsRange(fpsRange[0], fpsRange[1]);

        LOG.info(String.format(Locale.ENGLISH, "previewSize(%d, %d)",
                pictureSize.getWidth(), pictureSize.getHeight()));

        camera.setParameters(params);
        final int rotation = computeDisplayOrientation(0);
        // A front camera needing no display rotation sets the inherited locked flag.
        if (rotation == 0 && facing == CameraCharacteristics.LENS_FACING_FRONT) {
            locked.set(true);
        }
        camera.setDisplayOrientation(rotation);

        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (Exception e) {
            LOG.exception(e.getMessage(), e);
        }

        // Notifies listeners with false just before streaming begins.
        callback.onRecordingChanged(false);

        camera.startPreview();
        previewing = true;

        return true;
    }
}
