/*
 * Defines the abstract camera controller that concrete implementations extend, along with the
 * listener and callback interfaces they report through. It keeps the shared construction state:
 * context, callback, facing, lens mode and handler. Static helpers query the system CameraManager
 * for external cameras, connection types and output sizes, pick preview and video sizes from
 * offered arrays, convert frame durations to frames per second and re-encode JPEG bytes. Queries
 * that need Camera2 go to Camera2Control only when CodecSupport.isCamera2Supported(facing) holds;
 * otherwise empty lists or UNKNOWN come back. EV step and range come from
 * CameraCapabilityDataCollector data keyed first by this facing and then by this lens mode.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.util.Pair;
import android.util.Range;
import android.util.Size;

import app.util.CodecSupport;

import appconfig.EvCompensation;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.draratro.promobile.zero.common.data.classes.CameraCapabilityData;
import jp.co.draratro.promobile.zero.common.data.classes.CameraCapabilityDataCollector;
import jp.co.draratro.promobile.zero.common.data.classes.CameraParam;
import jp.co.draratro.promobile.zero.common.data.classes.EvCorrection;

import logging.Logger2;
import logging.LoggerFactory;

public abstract class CameraControl {
    /**
     * Held in the focusListener field after setFocusListener; this class stores it but never calls
     * it.
     */
    public interface FocusListener {
        void onFocusResult(boolean z);
    }

    /**
     * Passed to takePhoto; the finished JPEG arrives as a byte array through onJpegReady.
     */
    public interface PhotoCallback {
        void onJpegReady(byte[] bArr);

        void onShutter();
    }

    /**
     * Held in the frameListener field after setFrameListener; this class stores it but never calls
     * it.
     */
    public interface FrameListener {
        void onFrameAvailable(EvCompensation evCompensation);
    }

    public abstract String getCameraId();

    public abstract EvCorrection getEvCorrection();

    public abstract List<Float> getFocusDistances();

    public abstract List<CameraParam.WhiteBalanceMode> getSupportedWhiteBalanceModes();

    public abstract float getZoomRatio();

    public abstract boolean isAutoExposureLocked();

    public abstract boolean isAutoWhiteBalance();

    public abstract boolean isFlashOn();

    public abstract boolean isPaused();

    public abstract boolean isRecording();

    public abstract boolean isSceneSupported();

    public abstract boolean isSupportedSize(Size size);

    public abstract boolean isZoomSupported();

    public abstract void setEvCompensation(int i);

    public abstract void configureOutput(int i, int i2, Size size);

    public abstract void release();

    public abstract void setAeLock(boolean z);

    public abstract void setAutoFocusEnabled(boolean z);

    public abstract void setDisplayTexture(SurfaceTexture surfaceTexture);

    public abstract void setFocusDistance(float f);

    public abstract void setPreviewTexture(SurfaceTexture surfaceTexture);

    public abstract void setSceneMode(CameraParam.SceneMode sceneMode);

    public abstract void setVideoMode(boolean z);

    public abstract void setVideoStabilization(boolean z);

    public abstract void setWhiteBalance(CameraParam.WhiteBalanceMode whiteBalanceMode);

    public abstract void startAutoFocus(int i, int i2, int i3, int i4, FocusCallback focusCallback);

    public abstract void startPreview();

    public abstract void takePhoto(PhotoCallback photoCallback, int i, int i2, int i3);

    public interface FocusCallback {
        void onCaptureEnd();

        void onCaptureStart();
    }

    /**
     * Only stores its arguments. The capturing and locked flags start false, and the picture,
     * preview and video size fields stay null until a subclass sets them.
     */
    public CameraControl(Context context, CameraControlCallback cameraControlCallback, int facing, CameraParam.LensMode lensMode, Handler handler) {
        this.context = context;
        this.callback = cameraControlCallback;
        this.facing = facing;
        this.lensMode = lensMode;
        this.handler = handler;
    }

    /**
     * Walks the full id list instead of reading characteristics for cameraId directly, so
     * characteristics are read only for listed ids and an unlisted id yields false. A
     * CameraAccessException is logged and also yields false.
     */
    public static boolean isExternalCameraId(Context context, String cameraId) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String listedId : cameraManager.getCameraIdList()) {
                if (listedId.equals(cameraId) && cameraManager.getCameraCharacteristics(listedId).get(CameraCharacteristics.LENS_FACING).intValue() == CameraMetadata.LENS_FACING_EXTERNAL) {
                    return true;
                }
            }
            return false;
        } catch (CameraAccessException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Stops at the first camera whose lens faces LENS_FACING_EXTERNAL. A CameraAccessException is
     * logged and reported as false, the same answer as having no external camera.
     */
    public static boolean hasExternalCamera(Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                if (cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING).intValue() == CameraMetadata.LENS_FACING_EXTERNAL) {
                    return true;
                }
            }
            return false;
        } catch (CameraAccessException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Checks the connection type of each external id. When Camera2 is not supported for external
     * facing, getConnectionType answers UNKNOWN for every id, so this returns false; having no
     * external ids also gives false.
     */
    public static boolean hasUvcCamera(Context context) {
        for (String cameraId : listExternalCameraIds(context)) {
            if (getConnectionType(context, cameraId, CameraMetadata.LENS_FACING_EXTERNAL) == CameraParam.EXTERNAL_CONNECTION_TYPE.UVC) {
                return true;
            }
        }
        return false;
    }

    /**
     * Availability events are delivered on the given handler; unregisterCameraCallback needs the
     * same callback object to stop them.
     */
    public static void registerCameraCallback(Context context, CameraManager.AvailabilityCallback availabilityCallback, Handler handler) {
        logger.info("CameraManager registerAvailabilityCallback");
        ((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).registerAvailabilityCallback(availabilityCallback, handler);
    }

    /**
     * Takes the width by height region from the top-left corner, applies the matrix and re-encodes
     * at the given JPEG quality. width and height must fit within the decoded image.
     */
    protected static byte[] transformJpeg(byte[] jpeg, int width, int height, int quality, Matrix matrix) {
        // The full image is decoded first, and both bitmaps are recycled only after compress has
        // written the output bytes.
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        Bitmap transformed = Bitmap.createBitmap(decoded, 0, 0, width, height, matrix, true);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        transformed.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
        decoded.recycle();
        transformed.recycle();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Only an exact 1280x720 entry matches; otherwise fallbackSize is returned unchanged, even
     * when it is null.
     */
    private static Size choose1280x720Size(Size[] sizes, Size fallbackSize) {
        logger.info("set1280x720PreviewSize");
        for (Size candidate : sizes) {
            if (candidate.getWidth() == 1280 && candidate.getHeight() == 720) {
                return candidate;
            }
        }
        return fallbackSize;
    }

    private static Size choose1920x1080Size(Size[] sizes, Size fallbackSize) {
        logger.info("set1920x1080PreviewSize");
        for (Size candidate : sizes) {
            if (candidate.getWidth() == 1920 && candidate.getHeight() == 1080) {
                return candidate;
            }
        }
        return fallbackSize;
    }

    /**
     * Returns 0x0 for a null array. When settingSize is 1920 or 960 wide, 1920x1080 is chosen,
     * otherwise 1280x720. The fallback size is used when the exact size is not offered.
     */
    protected static Size choosePreviewSize(Size[] sizes, Size fallbackSize, Size settingSize) {
        if (sizes == null) {
            return new Size(0, 0);
        }
        // Only the width is compared: a settingSize of 960x540 selects 1920x1080, while 3840x2160
        // or 1280x720 select 1280x720.
        if (!(settingSize.getWidth() == 1920 || settingSize.getWidth() == 960)) {
            return choose1280x720Size(sizes, fallbackSize);
        }
        return choose1920x1080Size(sizes, fallbackSize);
    }

    /**
     * Treats frameDuration as nanoseconds (1e9 per second) and rounds frames per second to two
     * decimals. For 33366700, 1e9/33366700 = 29.97000..., which times 100 rounds to 2997, giving
     * 29.97. A zero duration yields 0.0 instead of dividing by zero.
     */
    public static Float durationToFps(double frameDuration) {
        return Float.valueOf((float) Math.round((frameDuration != 0.0d ? 1.0E9d / frameDuration : 0.0d) * 100.0d) / 100.0f);
    }

    public static void unregisterCameraCallback(Context context, CameraManager.AvailabilityCallback availabilityCallback) {
        logger.info("CameraManager unregisterAvailabilityCallback");
        ((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).unregisterAvailabilityCallback(availabilityCallback);
    }

    /**
     * Picks the smallest size at least minWidth by minHeight with the aspect ratio of ratioSize.
     * Otherwise it picks the first size with that ratio, and then sizes[0]. The ratio test uses
     * integer division: for ratioSize 1920x1080, 1280x720 passes (720*1920/1080 = 1280) but
     * 1440x1080 does not. ratioSize must have a nonzero height and sizes must not be empty.
     */
    protected static Size chooseSizeWithRatio(Size[] sizes, int minWidth, int minHeight, Size ratioSize) {
        if (sizes == null) {
            return new Size(0, 0);
        }
        List<Size> candidates = new ArrayList<>();
        int width = ratioSize.getWidth();
        int height = ratioSize.getHeight();
        for (Size candidate : sizes) {
            if (candidate.getWidth() == (candidate.getHeight() * width) / height && candidate.getWidth() >= minWidth && candidate.getHeight() >= minHeight) {
                candidates.add(candidate);
            }
        }
        if (!candidates.isEmpty()) {
            // Compares by pixel area in long arithmetic, so width times height cannot overflow
            // int. For a minimum of 1280x720 at ratio 16:9 with offers 1920x1080 and 1280x720,
            // 1280x720 wins because its area is smaller.
            return Collections.min(candidates, new Comparator<Size>() {
                @Override
                public int compare(Size size1, Size size2) {
                    return Long.signum((long) size1.getWidth() * size1.getHeight() - (long) size2.getWidth() * size2.getHeight());
                }
            });
        }
        // This second pass ignores the minimum size and returns the first ratio match in array
        // order, not the largest one.
        for (Size candidate : sizes) {
            if (candidate.getWidth() == (candidate.getHeight() * width) / height) {
                logger.warn("Couldn't find any suitable preview size. The preview size may be smaller than actual TextureView. The size is " + candidate.getWidth() + "x" + candidate.getHeight());
                return candidate;
            }
        }
        logger.error("Couldn't find any suitable preview size or ratio.");
        return sizes[0];
    }

    /**
     * Returns the first size in array order that is 16:9 by the integer test and at most 1080
     * high, so the array order decides which size wins. 1920x1080 passes (1080*16/9 = 1920) and so
     * does 1280x720, but 854x480 fails because 480*16/9 = 853. Without a match the last element is
     * returned, so a non-null array must not be empty.
     */
    protected static Size chooseVideoSize(Size[] sizes) {
        if (sizes == null) {
            return new Size(0, 0);
        }
        for (Size size : sizes) {
            if (size.getWidth() == (size.getHeight() * 16) / 9 && size.getHeight() <= 1080) {
                return size;
            }
        }
        logger.error("Couldn't find any suitable video size");
        return sizes[sizes.length - 1];
    }

    /**
     * Scales the whole decoded image to exactly width by height with filtering, without keeping
     * the aspect ratio, then re-encodes it at the given JPEG quality. Both bitmaps are recycled
     * after compressing.
     */
    protected static byte[] scaleJpeg(byte[] jpeg, int width, int height, int quality) {
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
        decoded.recycle();
        scaled.recycle();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Camera2Control supplies both lists when Camera2 is supported for facing. Otherwise the pair
     * holds two new empty lists, so callers get lists rather than null in that case.
     */
    public static Pair<List<Float>, List<Float>> getFloatCapabilities(Context context, String cameraId, boolean isPhoto, int facing) {
        if (CodecSupport.isCamera2Supported(facing)) {
            return Camera2Control.getSupportedFrameRates(context, cameraId, isPhoto);
        }
        return new Pair<>(new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Looks up the lens-mode map for this facing, then this lens mode within it; the result is
     * null when either is missing. A missing map is logged as an error except for external facing,
     * where null comes back without logging.
     */
    private CameraCapabilityData getCapabilityData() {
        Map<CameraParam.LensMode, CameraCapabilityData> cameraCapability = CameraCapabilityDataCollector.getCameraCapability(this.facing);
        if (cameraCapability != null) {
            return cameraCapability.get(this.lensMode);
        }
        if (this.facing == CameraMetadata.LENS_FACING_EXTERNAL) {
            return null;
        }
        logger.error("cameraCapabilityDataMap null");
        return null;
    }

    /**
     * Returns ids in CameraManager order. If a CameraAccessException interrupts the scan, the ids
     * collected up to that point are returned, possibly none.
     */
    public static List<String> listExternalCameraIds(Context context) {
        List<String> externalIds = new LinkedList<>();
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                if (cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING).intValue() == CameraMetadata.LENS_FACING_EXTERNAL) {
                    externalIds.add(cameraId);
                }
            }
        } catch (CameraAccessException e) {
            logger.error(e.getMessage(), e);
        }
        return externalIds;
    }

    /**
     * facing only decides whether Camera2 is supported; the connection type itself is read for
     * cameraId.
     */
    public static CameraParam.EXTERNAL_CONNECTION_TYPE getConnectionType(Context context, String cameraId, int facing) {
        return !CodecSupport.isCamera2Supported(facing) ? CameraParam.EXTERNAL_CONNECTION_TYPE.UNKNOWN : Camera2Control.getExternalConnectionType(context, cameraId);
    }

    /**
     * The first element is the widest preset that the SurfaceTexture outputs offer exactly; the
     * second is the largest offered size by width, then height. For example, offers of 4000x3000,
     * 4000x2250, 1920x1080 and 1280x720 give 1920x1080 and 4000x3000. Both stay 0x0 when the
     * stream configuration map is null or a CameraAccessException occurs.
     */
    public static Pair<Size, Size> getTargetSizes(Context context, String cameraId) {
        Size presetSize = new Size(0, 0);
        Size largestSize = new Size(0, 0);
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            StreamConfigurationMap streamConfigurationMap = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (streamConfigurationMap != null) {
                List<Size> outputSizes = Arrays.asList(streamConfigurationMap.getOutputSizes(SurfaceTexture.class));
                for (Size preset : presetSizes) {
                    // Preset widths are all distinct, so picking the largest width makes the
                    // result independent of preset order.
                    if (outputSizes.contains(preset) && preset.getWidth() > presetSize.getWidth()) {
                        presetSize = preset;
                    }
                }
                for (Size outputSize : outputSizes) {
                    // Equal widths fall back to comparing height, so 4000x3000 beats 4000x2250.
                    if (outputSize.getWidth() > largestSize.getWidth()
                            || outputSize.getWidth() == largestSize.getWidth() && outputSize.getHeight() > largestSize.getHeight()) {
                        largestSize = outputSize;
                    }
                }
            }
        } catch (CameraAccessException e) {
            logger.error(e.getMessage(), e);
        }
        return new Pair<>(presetSize, largestSize);
    }

    /**
     * Supplied at construction and kept in the callback field; this class never calls it itself.
     */
    public abstract static class CameraControlCallback {
        protected abstract void onOpened();

        protected abstract void onError(String str);

        protected abstract void onStateChanged(int i);

        protected abstract void onFileSaved(String str, int i);

        protected abstract boolean checkFile(String str);

        protected abstract void onClosed();

        protected abstract void onRecordingChanged(boolean z);

        protected abstract void onFocusChanged(boolean z);

        protected abstract void onReleased();
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public void setFocusListener(FocusListener focusListener) {
        this.focusListener = focusListener;
    }

    /**
     * Returns 0.0 and logs an error when getCapabilityData yields null.
     */
    protected float getEvStep() {
        CameraCapabilityData capabilityData = getCapabilityData();
        if (capabilityData != null) {
            return capabilityData.getEvCorrection().getCompensationStep();
        }
        logger.error("cameraCapabilityData null");
        return 0.0f;
    }

    /**
     * Falls back to the single-value range [0, 0] when capability data is missing, so that case
     * still gives a non-null range.
     */
    public Range<Integer> getEvRange() {
        Integer zero = 0;
        Range<Integer> emptyRange = Range.create(zero, zero);
        CameraCapabilityData capabilityData = getCapabilityData();
        if (capabilityData != null) {
            return capabilityData.getEvCorrection().getCompensationRange();
        }
        logger.error("cameraCapabilityData null");
        return emptyRange;
    }

    /**
     * Passes LENS_FACING_EXTERNAL regardless of this controller's own facing, so the Camera2
     * support check is made for external facing.
     */
    public CameraParam.EXTERNAL_CONNECTION_TYPE getExternalConnectionType() {
        return getConnectionType(this.context, getCameraId(), CameraMetadata.LENS_FACING_EXTERNAL);
    }

    /**
     * Returns the shared flag object itself rather than its value, so callers can read and change
     * the lock state this controller sees.
     */
    public AtomicBoolean getLocked() {
        return this.locked;
    }

    public CameraParam.LensMode getLensMode() {
        return this.lensMode;
    }

    /**
     * Recomputes from CameraManager on every call and returns the preset pick of getTargetSizes,
     * not the previewSize field. It yields 0x0 when no size could be read.
     */
    public Size getPreviewSize() {
        return getTargetSizes(this.context, getCameraId()).first;
    }

    /**
     * Returns the videoSize field, which is null until a subclass assigns it.
     */
    public Size getVideoSize() {
        return this.videoSize;
    }

    private static final Logger2 logger = LoggerFactory.getLogger(CameraControl.class);
    /**
     * All five sizes are 16:9 with distinct widths, from 3840x2160 down to 640x360; getTargetSizes
     * keeps the widest one a camera offers.
     */
    private static final List<Size> presetSizes = Arrays.asList(new Size[]{new Size(3840, 2160), new Size(1920, 1080), new Size(1280, 720), new Size(960, 540), new Size(640, 360)});
    protected AtomicBoolean capturing = new AtomicBoolean(false);
    protected CameraControlCallback callback;
    protected final Context context;
    protected final int facing;
    protected FocusListener focusListener;
    protected final Handler handler;
    protected FrameListener frameListener;
    protected final CameraParam.LensMode lensMode;
    protected AtomicBoolean locked = new AtomicBoolean(false);
    protected Size pictureSize;
    protected Size previewSize;
    protected Size videoSize;
}
