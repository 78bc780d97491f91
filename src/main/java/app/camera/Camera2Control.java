/*
 * Drives one camera2 device for preview, still JPEG capture, focus, exposure, white balance, zoom,
 * stabilization and torch, and offers static queries that derive frame rates and focal lengths
 * from device characteristics. The constructor resolves a camera id and caches its
 * characteristics. startPreview opens the device under cameraLock, deviceCallback stores it and
 * works out which camera supplies the flash, and setPreviewTexture then builds a session whose
 * SessionCallback starts the repeating request. Most setters write into the shared requestBuilder
 * under sessionLock and resend it through updatePreview, while one-shot AF triggers and stills go
 * through captureOnce. takePhoto copies those settings into a snapshot request whose JPEG comes
 * back through imageListener, is rotated by its EXIF orientation and scaled, and is handed to the
 * stored callback; setVideoMode closes the session, image reader and device.
 */
package app.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraDevice.StateCallback;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraManager.TorchCallback;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureRequest.Builder;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageReader.OnImageAvailableListener;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseIntArray;
import android.view.Surface;

import androidx.annotation.RequiresApi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.util.DisplayUtils;
import app.util.FloatUtils;
import app.util.GsonUtils;
import app.util.PermissionChecker;
import app.util.PermissionChecker.Permission;

import appconfig.EvCompensation;
import appconfig.GlobalDataStore;

import logging.Logger2;
import logging.LoggerFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.draratro.promobile.zero.common.data.classes.CameraParam;
import jp.co.draratro.promobile.zero.common.data.classes.EvCorrection;
import jp.co.draratro.promobile.zero.common.data.classes.Key;

/**
 * CanmeraControlの実装
 */
@SuppressWarnings("RedundantSuppression")
class Camera2Control extends CameraControl {
    private static final Logger2 logger = LoggerFactory.getLogger(Camera2Control.class);
    /** Conversion from screen rotation to JPEG orientation. */
    public static final SparseIntArray orientationMap = new SparseIntArray();
    /**
     * Null when the constructor's lookup found no id or threw; startPreview then reports state 1
     * and opens nothing.
     */
    private final @Nullable String cameraId;
    /**
     * Read once in the constructor and never refreshed; null when that read failed. Most queries
     * dereference it directly, so they rely on a successful construction.
     */
    @Nullable
    private final CameraCharacteristics characteristics;
    /**
     * Set only in deviceCallback.onOpened and cleared in closeCameraExec2; setPreviewTexture and
     * createPreviewSession return early while it is null.
     */
    @Nullable
    private CameraDevice cameraDevice;
    /**
     * Guards requestBuilder and captureSession together, so a setting change and its updatePreview
     * see the same pair; SessionCallback and closeCameraExec2 take it when they replace or clear
     * them.
     */
    private @NotNull Object sessionLock = new Object();
    /**
     * The live preview request. Setters change it and resend it through updatePreview, and
     * takePhoto copies its controls into the snapshot request, so it holds the current settings.
     */
    @Nullable
    private Builder requestBuilder;
    /**
     * Set in SessionCallback.onConfigured; until then setters only store values in requestBuilder,
     * and the first updatePreview in onConfigured sends them.
     */
    @Nullable
    private CameraCaptureSession captureSession;
    /**
     * One permit, held from openCameraInternal until deviceCallback reports an open or a failure,
     * and for the whole of closeCameraExec2, so a close waits for a pending open to settle.
     */
    private final @NotNull Semaphore cameraLock = new Semaphore(1);
    /**
     * JPEG reader sized to pictureSize. Each createPreviewSession recreates it under imageLock,
     * and imageListener compares readers by identity to ignore images from a replaced one.
     */
    @Nullable
    private ImageReader imageReader;
    /**
     * Serializes replacing, closing and reading from imageReader.
     */
    private @NotNull Object imageLock = new Object();
    /**
     * Receiver of the next JPEG; set in takePhoto and cleared after processing or when
     * createPreviewSession replaces the reader.
     */
    @Nullable
    private PhotoCallback stillCallback;
    /**
     * captureX, captureY and captureZ are stored by takePhoto and passed unchanged to
     * CameraControl.scaleJpeg when the image arrives.
     */
    private int captureX;
    private int captureY;
    private int captureZ;
    /**
     * True from startAutoFocus until notifyFocusResult runs with a stored callback;
     * captureCallback ignores AF states while it is false.
     */
    private final @NotNull AtomicBoolean afTriggerPending = new AtomicBoolean(false);
    /**
     * Listener of the pending AF attempt; notifyFocusResult reports to it once and then drops it.
     */
    @Nullable
    private FocusCallback focusCallback;
    /**
     * null means not yet resolved, an empty string means no flash camera was found, and any other
     * value is the id that setVideoStabilization drives.
     */
    @Nullable
    private String activeCameraId; // flashを持つCameraのID
    /**
     * Sensor region used for metering coordinates: the full active array after openCameraInternal,
     * then the centered crop from setFocusDistance. computeMeteringRect dereferences it, so it
     * must be set first.
     */
    @Nullable
    private Rect cropRegion;
    /**
     * While true, captureOnce and updatePreview send nothing; onConfigured raises it only around
     * its onRecordingChanged call.
     */
    private boolean sessionInvalid = false;
    /**
     * Set by setPreviewTexture; onConfigured passes it to onRecordingChanged, then clears it and
     * reports onFocusChanged(true) instead of onReleased.
     */
    private boolean stillPending = false;

    static {
        // Display rotations map to 90, 0, 270 and 180, so each quarter turn of the display lowers
        // the value by 90 modulo 360. takePhoto adds the sensor orientation and 270 to this value.
        orientationMap.append(Surface.ROTATION_0, 90);
        orientationMap.append(Surface.ROTATION_90, 0);
        orientationMap.append(Surface.ROTATION_180, 270);
        orientationMap.append(Surface.ROTATION_270, 180);
    }

    /**
     * Sends a single request with captureCallback on handler, used for AF triggers and stills.
     * Failures are logged and dropped, so callers get no signal when nothing was sent.
     */
    private void captureOnce(@NotNull Builder requestBuilder, @NotNull CameraCaptureSession captureSession) {

        if (sessionInvalid) {
            logger.info("capture. Skip capture. invalid capture session");
            return;
        }

        try {
            captureSession.capture(requestBuilder.build(), captureCallback, handler);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Linear scan of the device's scene modes, where a missing list means unsupported.
     * setSceneMode relies on it, so a mode the device does not list is ignored there.
     */
    private boolean isSceneModeSupported(int sceneMode) {
        @Nullable
        int[] availableSceneModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
        if (availableSceneModes == null) {
            return false;
        }
        for (int i = 0; i < availableSceneModes.length; i++) {
            if (availableSceneModes[i] == sceneMode) {
                logger.info("checkWhetherSceneModeIsEnabled Supported.");
                return true;
            }
        }
        logger.info("checkWhetherSceneModeIsEnabled Not Support.");
        return false;
    }


    /**
     * Static, so shared by all instances: registering in one instance unregisters whatever
     * callback any instance stored last.
     */
    @Nullable
    private static CameraManager.TorchCallback torchCallback;

    /**
     * Field initializers run after the super constructor, so context here is already the value
     * passed to super.
     */
    @NotNull
    private final CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

    /**
     * Resolves the camera id through findCameraId and caches its characteristics. A missing camera
     * does not make construction throw; the fields are left null instead.
     */
    Camera2Control(@NotNull Context context,
                   @NotNull CameraControl.CameraControlCallback callback,
                   int facing,
                   @NotNull CameraParam.LensMode lensMode,
                   @Nullable List<String> camera_id_list,
                   @Nullable Handler handler) {
        super(context, callback, facing, lensMode, handler);
        String cameraID = null;
        CameraCharacteristics characteristics = null;
        try {
            cameraID = findCameraId(this.context, facing, lensMode, camera_id_list);
            characteristics = cameraManager.getCameraCharacteristics(cameraID);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            this.cameraId = cameraID;
            this.characteristics = characteristics;
            logger.info("Camera2Control(). cameraID[" + cameraID + "]");
        }
    }

    /**
     * Closes the session, then the image reader, then the device, under cameraLock and the
     * matching object locks. acquire blocks without a timeout, so a close issued during an open
     * waits until onOpened or an error callback returns the permit.
     */
    private void closeCameraExec2() {
        logger.info("closeCameraExec()");
        boolean locked = false;
        try {
            logger.info("lock acquire");
            cameraLock.acquire();
            locked = true;

            synchronized (sessionLock) {
                if (requestBuilder != null) {
                    requestBuilder = null;
                }
                if (captureSession != null) {
                    captureSession.close();
                    captureSession = null;
                }
            }
            synchronized (imageLock) {
                if (imageReader != null) {
                    // The listener is detached before close so that no image callback reaches a
                    // closed reader.
                    imageReader.setOnImageAvailableListener(null, null);
                    imageReader.close();
                    imageReader = null;
                }
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            // locked records whether acquire succeeded, so an interrupt while waiting does not
            // release a permit that was never taken.
            if (locked) {
                logger.info("lock relase");
                cameraLock.release();
            }
        }
    }

    /**
     * Only OFF and HDR have a camera2 equivalent; any other value gives -1, which setSceneMode
     * treats as a no-op.
     */
    private int convertSceneMode(CameraParam.SceneMode param) {
        final int mode;
        if (param == CameraParam.SceneMode.OFF) {
            mode = CaptureRequest.CONTROL_SCENE_MODE_DISABLED;
        } else if (param == CameraParam.SceneMode.HDR) {
            mode = CaptureRequest.CONTROL_SCENE_MODE_HDR;
        } else {
            mode = -1;
        }
        logger.info("convertCameraParamSceneModeFromTo param=" + param + ",mode=" + sceneModeName(mode));
        return mode;
    }

    /**
     * Returns "ON" only for the ON constant; isOisSupported compares against that string.
     */
    private String formatOisMode(int mode) {
        String result = "";
        switch (mode) {
            case CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_OFF:
                result = "OFF";
                break;
            case CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON:
                result = "ON";
                break;
            default:
                result = "unknown";
                logger.info("unknown:" + mode);
        }
        return result;
    }

    /**
     * Name of a camera2 scene mode for logging; values outside the listed constants give
     * "unknown".
     */
    private String sceneModeName(int state) {
        String result = "";
        switch (state) {
            case CaptureRequest.CONTROL_SCENE_MODE_DISABLED:
                result = "DISABLED";
                break;
            case CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY:
                result = "FACE PRIORITY";
                break;
            case CaptureRequest.CONTROL_SCENE_MODE_ACTION:
                result = "ACTION";
                break;
            case CaptureRequest.CONTROL_SCENE_MODE_PORTRAIT:
                result = "PORTRAIT";
                break;
            case CaptureRequest.CONTROL_SCENE_MODE_LANDSCAPE:
                result = "LANDSCAPE";
                break;
            case CaptureRequest.CONTROL_SCENE_MODE_NIGHT:
                result = "NIGHT";
                break;
            case CaptureRequest.CONTROL_SCENE_MODE_NIGHT_PORTRAIT:
                result = "NIGHT PORTRAIT";
                break;
            case CaptureRequest.CONTROL_SCENE_MODE_THEATRE:
                result = "THEATRE";
                break;
            case CaptureRequest.CONTROL_SCENE_MODE_BEACH:
                result = "BEACH";
                break;
            case CaptureRequest.CONTROL_SCENE_MODE_SNOW:
                result = "SNOW";
                break;
            case CaptureRequest.CONTROL_SCENE_MODE_SUNSET:
                result = "SUNSET";
                break;
            case CaptureRequest.CONTROL_SCENE_MODE_STEADYPHOTO:
                result = "STEADY PHOTO";
                break;
            case CaptureRequest.CONTROL_SCENE_MODE_FIREWORKS:
                result = "FIREWORKS";
                break;
            case CaptureRequest.CONTROL_SCENE_MODE_SPORTS:
                result = "SPORTS";
                break;
            case CaptureRequest.CONTROL_SCENE_MODE_PARTY:
                result = "PARTY";
                break;
            case CaptureRequest.CONTROL_SCENE_MODE_CANDLELIGHT:
                result = "CANDLELIGHT";
                break;
            case CaptureRequest.CONTROL_SCENE_MODE_BARCODE:
                result = "BARCODE";
                break;
            case CaptureRequest.CONTROL_SCENE_MODE_HDR:
                result = "HDR";
                break;
            default:
                result = "unknown";
                logger.info("unknown:" + state);
                break;
        }
        return result;
    }

    /**
     * Returns "ON" only for the video stabilization ON constant; isEisSupported compares against
     * that string.
     */
    private String formatEisMode(int mode) {
        String result = "";
        switch (mode) {
            case CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF:
                result = "OFF";
                break;
            case CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON:
                result = "ON";
                break;
            default:
                result = "unknown";
                logger.info("unknown:" + mode);
        }
        return result;
    }

    /**
     * Builds one OutputConfiguration per surface and hands the session callbacks to
     * sessionCallback through a HandlerExecutor, so they run on handler. The built request also
     * serves as the session parameters. Creation is asynchronous and ends in
     * SessionCallback.onConfigured or onConfigureFailed.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    private void createSession(@NotNull List<Surface> outputs, @NotNull Builder outputBuilder) throws CameraAccessException {
        ArrayList<OutputConfiguration> outConfigs = new ArrayList<>();
        for (Surface surface : outputs) {
            outConfigs.add(new OutputConfiguration(surface));
        }

        SessionConfiguration sessionConfig = new SessionConfiguration(
                SessionConfiguration.SESSION_REGULAR,
                outConfigs,
                new HandlerExecutor(handler),
                sessionCallback);

        sessionConfig.setSessionParameters(outputBuilder.build());

        // Creates new session
        try {
            cameraDevice.createCaptureSession(sessionConfig);
        } catch (CameraAccessException e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Adapts handler to the Executor that SessionConfiguration expects by posting each task. With
     * a null handler, execute does nothing, so no session callback runs.
     */
    public class HandlerExecutor implements Executor {
        private final Handler handler;

        public HandlerExecutor(@Nullable Handler handler) {
            this.handler = handler;
        }

        @Override
        public void execute(Runnable runCmd) {
            if (this.handler != null) {
                this.handler.post(runCmd);
            }
        }
    }
    
    /**
     * Returns the 35 mm-equivalent focal length: the first listed focal length times the
     * full-frame diagonal over the diagonal of the sensor's active area. The physical size is
     * scaled by active over pixel array so only the used area counts. Example: a 6.4 x 4.8 mm
     * sensor whose arrays match has an 8.0 mm diagonal, and a 4.0 mm lens gives 4.0 x 43.27 / 8.0,
     * about 21.6. Any missing key gives 0.
     */
    static double calculateEquivalentFocalLength(CameraCharacteristics characteristics) {
        double result = 0.0;
        Size pixelArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
        Rect activeSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        SizeF physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        if (pixelArraySize == null || activeSize == null || physicalSize == null) {
            logger.info("SENSOR_INFO... null");
            return 0;
        }
        float cameraWidth = physicalSize.getWidth()  * activeSize.width  () / pixelArraySize.getWidth() ;
        float cameraHeight= physicalSize.getHeight() * activeSize.height() / pixelArraySize.getHeight();
        double cameraSize = Math.sqrt((cameraWidth * cameraWidth) + (cameraHeight * cameraHeight));
        // Diagonal of a 36 x 24 mm frame, about 43.27 mm.
        final double baseDiagonal = Math.sqrt(36 * 36 + 24 * 24);
        float[] availableFocalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (availableFocalLengths == null || availableFocalLengths.length < 1) {
            logger.info("LENS_INFO_AVAILABLE_FOCAL_LENGTHS null or empty");
            return 0;
        }
        // Only the first focal length is used, even when the lens lists several.
        float focalLength = availableFocalLengths[0];
        result = (focalLength * baseDiagonal / cameraSize);

        return result;
    }

    /**
     * Returns (supported, unsupported) frame rates for the sizes this class would pick, then swaps
     * in the device's real rate wherever getRealFrameRate returns a positive, different value.
     * Photo mode passes the screen width and height in swapped order to the size choice. A failed
     * lookup or a missing stream table leaves both lists empty.
     */
    public static Pair<List<Float>, List<Float>> getSupportedFrameRates(@NotNull Context context, @NotNull String cameraId, boolean isPhoto) {
        Pair<List<Float>, List<Float>> result = new Pair<>(new LinkedList<Float>(), new LinkedList<Float>()); // first:supported second:not-supported
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        StreamConfigurationMap configMap = null;
        try {
            CameraCharacteristics cc = cameraManager.getCameraCharacteristics(cameraId);
            configMap = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        } catch (Exception e) {
            logger.warn("getFrameRateList:" + e.toString());
            return result;
        }

        if (null != configMap) {
            Point previewScreenSize = DisplayUtils.getRealScreenSize(context);
            Size photoSize = (Size) CameraControl.getTargetSizes(context, cameraId).first;
            if (isPhoto == false) {
                result = buildFrameRates(previewScreenSize.x, previewScreenSize.y, photoSize, configMap);
            } else {
                result = buildFrameRates(previewScreenSize.y, previewScreenSize.x, photoSize, configMap);
            }
        }

        // getRealFrameRate answers only for exactly 30 and 60. Other rates get -1, and the 0 it
        // returns on a failed read is skipped too, so those entries keep their value. Example: a
        // 30.0 entry is replaced by the value snapped between 30 and 29.97 when that differs from
        // 30.0.
        List<Float> normalList = result.first;
        for (int i = 0; i < normalList.size(); i++) {
            Float originalValue = normalList.get(i);
            Float newValue = originalValue;
            if (0.0f < (newValue = getRealFrameRate(context, cameraId, originalValue)) && !originalValue.equals(newValue)) {
                normalList.set(i, newValue);
            }
        }

        // Same substitution for the unsupported list, so both lists hold the same kind of value.
        List<Float> unsupportedList = result.second;
        for (int i = 0; i < unsupportedList.size(); i++) {
            Float originalValue = unsupportedList.get(i);
            Float newValue = originalValue;
            if (0.0f < (newValue = getRealFrameRate(context, cameraId, originalValue)) && !originalValue.equals(newValue)) {
                unsupportedList.set(i, newValue);
            }
        }

        return result;
    }

    // カメラデバイスのCharacteristicsを返す。
    @Nullable
    private static CameraCharacteristics getCharacteristics(@NotNull Context context, @NotNull String cameraId) {
        // Stays null when the lookup throws; callers turn that into UNKNOWN or -1.
        CameraCharacteristics cc = null;
        try {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            cc = cameraManager.getCameraCharacteristics(cameraId);
        } catch (Exception e) {
            logger.warn("getCameraCharacteristics: " + e.getMessage());
        }
        return cc;
    }

    /**
     * Reads a vendor-specific characteristics key, first checking that the device lists it by
     * name. 0 gives UVC and 1 gives HDMI; any other value, a missing key or a failed read leaves
     * UNKNOWN.
     */
    public static CameraParam.EXTERNAL_CONNECTION_TYPE getExternalConnectionType(@NotNull Context context, @NotNull String cameraId) {
        CameraCharacteristics cc = getCharacteristics(context, cameraId);
        if (cc == null) {
            return CameraParam.EXTERNAL_CONNECTION_TYPE.UNKNOWN;
        }

        CameraParam.EXTERNAL_CONNECTION_TYPE type = CameraParam.EXTERNAL_CONNECTION_TYPE.UNKNOWN;
        for (CameraCharacteristics.Key<?> key : cc.getKeys()) {
            if (!key.getName().equals("com.sonymobile.external.connectionType")) {
                continue;
            }

            try {
                // 0: UVC, 1: HDMI
                int connectionType = cc.get(new CameraCharacteristics.Key<>("com.sonymobile.external.connectionType", int.class));
                if (connectionType == 0) {
                    type = CameraParam.EXTERNAL_CONNECTION_TYPE.UVC;
                } else if (connectionType == 1) {
                    type = CameraParam.EXTERNAL_CONNECTION_TYPE.HDMI;
                }
            } catch (Exception e) {
                logger.warn("getExternalConnectionType: " + e.getMessage());
            }
            // Only the first key with that name is examined.
            break;
        }

        return type;
    }

    /**
     * Returns the rate the device really delivers for a nominal 30 or 60. It returns -1 when the
     * characteristics are missing, the rate is not exactly 30.0 or 60.0, or the vendor key is
     * absent, and 0 when reading the key throws. A positive value goes through
     * FloatUtils.snapToNearest with 30 and 29.97, or with 60 and 59.94.
     */
    public static float getRealFrameRate(@NotNull Context context, @NotNull String cameraId, float frameRate) {
        CameraCharacteristics cc = getCharacteristics(context, cameraId);
        float realFrameRate = -1.0f;
        if (cc == null) {
            return -1.0f;
        }

        String keyName;
        // Exact float comparison: 29.97 or 59.94 select no key and so return -1.
        if (frameRate == 30.0f) {
            keyName = "com.sonymobile.external.realSupportedFrameRateFor30fps";
        } else if (frameRate == 60.0f) {
            keyName = "com.sonymobile.external.realSupportedFrameRateFor60fps";
        } else {
            keyName = "";
        }

        if (!keyName.isEmpty()) {
            boolean found = false;
            for (CameraCharacteristics.Key<?> key : cc.getKeys()) {
                if (key.getName().equals(keyName)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return realFrameRate;
            }

            try {
                realFrameRate = cc.get(new CameraCharacteristics.Key<>(keyName, float.class));
                logger.info("getExternalRealSupportedFrameRate: frameRate=" + realFrameRate);
            } catch (Exception e) {
                logger.warn("getExternalRealSupportedFrameRate: " + e.getMessage());
                realFrameRate = 0.0f;
            }

            // Zero or negative readings skip snapping and are returned as read.
            if (realFrameRate > 0.0f) {
                if (frameRate == 30.0f) {
                    return FloatUtils.snapToNearest(realFrameRate, 30.0f, 29.97f);
                }
                if (frameRate == 60.0f) {
                    realFrameRate = FloatUtils.snapToNearest(realFrameRate, 60.0f, 59.94f);
                }
            }
        }

        return realFrameRate;
    }

    /**
     * Checks the rate against the list stored under SUPPORTED_FRAME_RATE_RANGE. indexOf uses
     * Float.equals, so 29.97 and 30.0 are distinct, and with the empty default list every rate
     * counts as unsupported.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private static boolean isFrameRateSupported(float frameRate) {
        List<Float> supported = GsonUtils.cast(GlobalDataStore.getGlobalData(Key.SUPPORTED_FRAME_RATE_RANGE, new ArrayList<>()));

        boolean result = supported.indexOf(frameRate) >= 0;
        if (!result) {
            logger.warn("unsupported frame rate: " + frameRate);
        }

        return result;
    }

    /**
     * Scans the device's video stabilization modes; a null list means unsupported.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean isEisSupported() {
        boolean ret = false;
        @Nullable
        int[] availableEisModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        if (availableEisModes != null) {
            for (int i = 0; i < availableEisModes.length; i++) {
                String name = formatEisMode(availableEisModes[i]);
                logger.info("Video Stabilization Mode = " + name);
                if (name.equals("ON")) {
                    //　EISが１つでもサポートされていれば有効となる
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Scans the lens's optical stabilization modes; a null list means unsupported.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean isOisSupported() {
        boolean ret = false;
        @Nullable
        int[] availableOisModes = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        if (availableOisModes != null) {
            for (int i = 0; i < availableOisModes.length; i++) {
                String name = formatOisMode(availableOisModes[i]);
                logger.info("Lens Info Available Optical Stabilization = " + name);
                if (name.equals("ON")) {
                    //　OISが１つでもサポートされていれば有効となる
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Makes the same three size choices as configureOutput (recording size, window-ratio preview
     * size, reduced preview size) and converts each size's minimum frame duration to fps.
     * isFrameRateSupported sorts each rate into one of the two lists, and the index checks keep
     * any rate from appearing twice, either in one list or in both.
     */
    private static Pair<List<Float>, List<Float>> buildFrameRates(int previewWidth, int previewHeight,  @NotNull Size photoSize, @NotNull StreamConfigurationMap configMap) {
        // first: supported; second: not supported
        List<Float> result1 = new ArrayList<>();
        List<Float> result2 = new ArrayList<>();

        Size selectedVideoSize = CameraControl.chooseVideoSize(configMap.getOutputSizes(MediaRecorder.class));

        Size initialPreviewSize = CameraControl.chooseSizeWithRatio(
                configMap.getOutputSizes(SurfaceTexture.class),
                previewWidth, previewHeight,
                selectedVideoSize);

        Size optimalPreviewSize = CameraControl.choosePreviewSize(
                configMap.getOutputSizes(SurfaceTexture.class),
                initialPreviewSize, photoSize);

        // The recording rate comes from the MediaRecorder stream table, and the two preview rates
        // from the SurfaceTexture table.
        Float fps = CameraControl.durationToFps(configMap.getOutputMinFrameDuration(MediaRecorder.class, selectedVideoSize));
        if (isFrameRateSupported(fps)) {
            result1.add(fps);
        } else {
            result2.add(fps);
        }

        // Example: if the recording size gave a supported 30 and this size also gives 30, the
        // first test fails on the duplicate and the second fails because 30 is supported, so
        // nothing is added.
        fps = CameraControl.durationToFps(configMap.getOutputMinFrameDuration(SurfaceTexture.class, initialPreviewSize));
        if (result1.indexOf(fps) < 0 && isFrameRateSupported(fps)) {
            result1.add(fps);
        } else if (result2.indexOf(fps) < 0 && !isFrameRateSupported(fps)) {
            result2.add(fps);
        }

        fps = CameraControl.durationToFps(configMap.getOutputMinFrameDuration(SurfaceTexture.class, optimalPreviewSize));
        if (result1.indexOf(fps) < 0 && isFrameRateSupported(fps)) {
            result1.add(fps);
        } else if (result2.indexOf(fps) < 0 && !isFrameRateSupported(fps)) {
            result2.add(fps);
        }

        return new Pair<>(result1, result2);
    }

    /**
     * Extracts the EXIF orientation of a JPEG as 0, 90, 180 or 270 degrees. It walks the marker
     * segments to the APP1 EXIF segment, checks the TIFF header, and scans IFD0 for the
     * orientation tag. Null input, bad lengths, an unknown byte order, other orientation values or
     * a missing tag all give 0.
     */
    private int readJpegOrientation(@Nullable byte[] jpeg) {
        if (jpeg == null) {
            return 0;
        }
        int offset = 0;
        int length = 0;
        int sectionLength = 0;

        // ISO/IEC 10918-1:1993(E)
        while (offset + 3 < jpeg.length && (jpeg[offset++] & 0xFF) == 0xFF) { // M*[X'FF']
            // The loop test consumes one 0xFF and ensures that the marker byte and the two length
            // bytes after it lie inside the array; any other byte ends the walk.
            int marker = jpeg[offset] & 0xFF;

            // Check if the marker is a padding.
            if (marker == 0xFF) {
                // A repeated 0xFF is fill: offset already points at it, so the next loop test
                // consumes it as the marker prefix.
                continue;
            }
            // Steps past the marker byte to the length field.
            offset++;

            // Check if the marker is SOI or TEM.
            if (marker == 0xD8 || marker == 0x01) {
                // Standalone markers carry no length, so the next marker follows immediately.
                continue;
            }
            // Check if the marker is EOI or SOS.
            if (marker == 0xD9 || marker == 0xDA) {
                // No EXIF segment can follow the end of the image or the start of the scan. length
                // is 0 here, so no IFD parsing happens.
                break;
            }

            // Get the length and check if it is reasonable.
            length = readIntBytes(jpeg, offset, 2, false);
            // The length is big-endian, counts its own two bytes, and must end inside the array.
            // Example: length 0x0010 at offset 4 ends the segment at 20.
            if (length < 2) {
                logger.error("getOrientation Invalid length");
                return 0;
            }
            sectionLength = offset + length;
            if (sectionLength > jpeg.length) {
                logger.error("getOrientation Invalid length");
                return 0;
            }

            // Break if the marker is EXIF in APP1.
            if (marker == 0xE1 && length >= 8
                    && readIntBytes(jpeg, offset + 2, 4, false) == 0x45786966
                    && readIntBytes(jpeg, offset + 6, 2, false) == 0) {
                // Skips the 2 length bytes and the 6 identifier bytes, so offset sits on the TIFF
                // header and length counts the segment bytes left from there.
                offset += 8;
                length -= 8;
                break;
            }

            // Skip other markers.
            offset = sectionLength;
            // Resetting length means that after the loop only the EXIF break can leave it above 8.
            length = 0;
        }

        // JEITA CP-3451C Section 4.5.4 Specifications of Tags in IFD0
        int orientation = 0;
        // A segment too short for the 8-byte TIFF header skips parsing. The first four bytes must
        // be one of the two TIFF byte-order headers; the first marks little-endian, which then
        // applies to every later read.
        if (length > 8) {
            int tag = readIntBytes(jpeg, offset, 4, false);
            if (tag != 0x49492A00 && tag != 0x4D4D002A) {
                logger.error("getOrientation Invalid byte order");
                return 0;
            }
            boolean littleEndian = (tag == 0x49492A00);

            // The IFD0 offset is relative to the TIFF header. Adding 2 also skips the entry count,
            // and values below 10 would point into the 8-byte header. Example: offset 8 gives
            // count 10, so the entry count is read at header+8 and the first entry starts at
            // header+10.
            int count = readIntBytes(jpeg, offset + 4, 4, littleEndian) + 2;
            if (count < 10 || count > length) {
                logger.error("getOrientation Invalid offset");
                return 0;
            }
            offset += count;
            length -= count;

            // Reads the entry count just behind the new offset, then walks 12-byte entries while
            // each still fits in the segment.
            count = readIntBytes(jpeg, offset - 2, 2, littleEndian);
            while (count-- > 0 && length >= 12) {
                tag = readIntBytes(jpeg, offset, 2, littleEndian);
                if (tag == 0x0112) { // We only recognize orientation.
                    // A short value sits 8 bytes into its entry. 1, 3, 6 and 8 map to 0, 180, 90
                    // and 270 degrees; any other value gives 0.
                    int orientationVal = readIntBytes(jpeg, offset + 8, 2, littleEndian);
                    switch (orientationVal) {
                        case 1:
                            orientation = 0;
                            break;
                        case 3:
                            orientation = 180;
                            break;
                        case 6:
                            orientation = 90;
                            break;
                        case 8:
                            orientation = 270;
                            break;
                        default:
                            logger.debug("getOrientation Unsupported orientation");
                            return 0;
                    }
                    return orientation;
                }
                offset += 12;
                length -= 12;
            }
        }

        logger.debug("getOrientation Orientation not found");
        return 0;
    }

    /**
     * Combines length bytes into an int, first byte read as most significant. Big-endian walks
     * forward from offset; little-endian starts at the last byte and walks back, so both yield the
     * numeric value. Example: bytes 12 34 read as 0x1234 big-endian and 0x3412 little-endian.
     * Callers keep the range inside the array.
     */
    private int readIntBytes(@NotNull byte[] jpeg, int offset, int length, boolean littleEndian) {
        int ret = 0;
        int pos, delta;

        if (littleEndian) {
            pos = offset + length - 1;
            delta = -1;
        } else {
            pos = offset;
            delta = 1;
        }

        while ((length-- > 0)) {
            ret = (ret << 8) | (jpeg[pos] & 0xFF);
            pos += delta;
        }

        return ret;
    }

    /**
     * Picks the AE target range whose upper bound equals the configured rate cast to int,
     * preferring the highest lower bound and stopping at a fixed range. Example: target 30 with
     * [15,30], [30,30] and [24,60] picks [30,30]. With no match, no range list or an exception,
     * the template default is returned. do/while(false) lets break skip to the end.
     */
    private Range<Integer> chooseFpsRange(@NotNull Range<Integer> settingFPSRange) {
        logger.info("getSettingFpsRange default min="
                + settingFPSRange.getLower()
                + ",max=" + settingFPSRange.getUpper());
        // Falls back to 30 when no TARGET_FRAME_RATE is stored.
        final float fps = GlobalDataStore.getGlobalData(Key.TARGET_FRAME_RATE, 30.0f);
        float configFPS = fps;
        Range<Integer> bestFPSRange = null;

        do {
            try {
                CameraCharacteristics cc = cameraManager.getCameraCharacteristics(cameraId);

                @Nullable
                Range<Integer>[] fpsRanges = cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

                if (fpsRanges == null) {
                    logger.info("fpsRanges null");
                    break;
                }

                // Exactly 59.94 and 29.97 are matched as 60 and 30. Other fractional rates are
                // truncated by the int cast below, so 25.5 looks for an upper bound of 25.
                if (configFPS == 59.94f) {
                    logger.debug("fps[59.94] behaves as [60]");
                    configFPS = 60.0f;
                } else if (configFPS == 29.97f) {
                    logger.debug("fps[29.97] behaves as [30]");
                    configFPS = 30.0f;
                }

                for (Range<Integer> fpsRange : fpsRanges) {
                    logger.info("fpsRange min="
                            + fpsRange.getLower()
                            + ",max=" + fpsRange.getUpper());
                    if (fpsRange.getUpper() == (int) configFPS) {
                        if (bestFPSRange == null) {
                            bestFPSRange = fpsRange;
                        } else {
                            int currMaxLower = bestFPSRange.getLower();
                            int reqMaxLower = fpsRange.getLower();
                            if (reqMaxLower > currMaxLower) {
                                bestFPSRange = fpsRange;
                            }
                        }

                        if (fpsRange.getLower() == (int) configFPS) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        } while (false);

        if (bestFPSRange != null) {
            settingFPSRange = bestFPSRange;
            logger.info("bestFPSRange OK!" + " min="
                    + settingFPSRange.getLower()
                    + ",max=" + settingFPSRange.getUpper());
        }

        return settingFPSRange;
    }

    /**
     * Converts a touch point in preview pixels into an area of 100 x 100 preview pixels in sensor
     * coordinates. The preview's aspect ratio is fitted, centered, inside cropRegion, and scale
     * maps preview pixels onto that fit. Example: crop 4000 x 3000 at the origin, preview 1920 x
     * 1080, touch (960, 540): the fit is (0, 375, 4000, 2625), scale is about 2.083, and the
     * result is (1895, 1395, 2103, 1603).
     */
    private @NotNull Rect computeMeteringRect(int previewWidth, int previewHeight, int touchAreaX, int touchAreaY) {
        Rect r1 = new Rect();
        // Cross-multiplies in long so that large sizes cannot overflow. True when the preview is
        // at least as wide, for its height, as the crop, so the crop's height is trimmed.
        if ((long) previewWidth * cropRegion.height() >= (long) cropRegion.width() * previewHeight) {
            int adjustHeight = (cropRegion.width() * previewHeight) / previewWidth;
            r1.set(cropRegion.left, cropRegion.top + (cropRegion.height() - adjustHeight) / 2,
                    cropRegion.right, cropRegion.bottom - (cropRegion.height() - adjustHeight) / 2);
        } else {
            int adjustWidth = (cropRegion.height() * previewWidth) / previewHeight;
            r1.set(cropRegion.left + (cropRegion.width() - adjustWidth) / 2, cropRegion.top,
                    cropRegion.right - (cropRegion.width() - adjustWidth) / 2,
                    cropRegion.bottom);
        }

        float scale = (float) r1.width() / previewWidth;
        int touchAreaH = 50;
        int touchAreaW = 50;
        int x = (int) (scale * (touchAreaX - touchAreaW)) + r1.left;
        int y = (int) (scale * (touchAreaY - touchAreaH)) + r1.top;
        // Only the left and top edges are clamped; the right and bottom edges are not limited
        // here.
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        int width = (int) (scale * touchAreaW * 2);
        int height = (int) (scale * touchAreaH * 2);
        return new Rect(x, y, x + width, y + height);
    }


    /**
     * True when getEvRange reports different lower and upper bounds.
     */
    @Override
    public boolean isZoomSupported() {
        Range<Integer> evRange = getEvRange();
        return !evRange.getLower().equals(evRange.getUpper());
    }

    /**
     * True once activeCameraId holds an id, meaning a flash camera was found.
     */
    @Override
    public boolean isSceneSupported() {
        return (activeCameraId != null
                    && !activeCameraId.isEmpty());
    }

    /**
     * Returns true unconditionally.
     */
    @Override
    public boolean isAutoWhiteBalance() {
        logger.info("isPreviewSizeDynamicChangeEnable true");
        return true;
    }

    /**
     * True when the device offers optical stabilization, or else video stabilization.
     */
    @Override
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isFlashOn() {
        if (isOisSupported()) {
            logger.info("Optical Stabilization is Supported.");
            return true;
        }
        if (isEisSupported()) {
            logger.info("Video Stabilization is Supported.");
            return true;
        }
        return false;
    }

    /**
     * Number of capture results captureCallback waits for ACTIVE_SCAN before it judges the AF
     * state anyway.
     */
    private static final int FOCUS_TIMEOUT = 50;

    /**
     * True when the device accepts at least one AF metering region.
     */
    @Override
    public boolean isRecording() {
        boolean result = false;
        Integer maxAFNum = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        if (maxAFNum != null && maxAFNum >= 1) {
            result = true;
        }

        return result;
    }

    /**
     * True when more than one of the five mapped white balance modes is available.
     */
    @Override
    public boolean isPaused() {
        return getSupportedWhiteBalanceModes().size() > 1;
    }


    /**
     * Tracks one AF attempt started by startAutoFocus. focusReached is set once ACTIVE_SCAN is
     * seen or after more than FOCUS_TIMEOUT results. From that result on, the state decides the
     * report: ACTIVE_SCAN keeps waiting, NOT_FOCUSED_LOCKED reports false, and every other state
     * reports true.
     * focusReached and loop are fields of this callback, so their values carry over between
     * attempts.
     */
    private CaptureCallback captureCallback = new CaptureCallback() {
        boolean focusReached = false;
        int loop = 0;

        @Override
        public void onCaptureCompleted(@NotNull CameraCaptureSession session, @NotNull CaptureRequest request, @NotNull TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);

            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);

            // AF states are ignored unless startAutoFocus left an attempt pending. updatePreview
            // also registers this callback for the repeating request, so every preview frame
            // counts towards the timeout.
            if (afState != null && afTriggerPending.get()) {

                if (afTriggerPending.get()) {
                    // Example: with no ACTIVE_SCAN, loop reaches 51 on the 52nd pending result,
                    // the test passes, loop restarts at 1, and the state of that same result is
                    // judged.
                    if (afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN || loop > FOCUS_TIMEOUT) {
                        focusReached = true;
                        loop = 0;
                    }
                    loop++;
                }

                if (focusReached) {
                    switch (afState) {
                        case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                            notifyFocusResult(true);
                            focusReached = false;
                            break;
                        case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                            notifyFocusResult(false);
                            focusReached = false;
                            break;
                        case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                            break;
                        default:
                            notifyFocusResult(true);
                            focusReached = false;
                            break;
                    }
                }
            }
        }
    };


    /**
     * Opens the camera asynchronously. With no id or characteristics it reports state 1; without a
     * handler it opens on the calling thread, otherwise on the handler.
     */
    @Override
    public void startPreview() {

        if (cameraId == null || characteristics == null) {
            logger.error("parameter is null");
            if (callback != null) {
                callback.onStateChanged(1);
            }
            return;
        }

        if (handler == null) {
            openCameraInternal();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    openCameraOnHandler();
                }
            });
        }
    }

    /**
     * cameraLock stays held after openCamera and is released in deviceCallback.onOpened. Here it
     * is released only on a missing permission or a thrown exception other than an interrupt of
     * tryAcquire. A tryAcquire timeout is logged, and the open is abandoned.
     */
    private void openCameraInternal() {
        try {
            logger.info("lock tryAcquire");
            // Waits at most 2.5 s for a previous open or close; on timeout the open is abandoned
            // and nothing is reported to the callback.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                logger.error("Time out waiting to lock camera opening.");
                return;
            }
            // Resetting to the full active array drops any earlier zoom crop from metering; an
            // empty Rect is used when the key is missing.
            cropRegion = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (cropRegion == null) {
                cropRegion = new Rect();
            }
            List<Permission> permission = Arrays.asList(Permission.CAMERA);
            permission = Collections.unmodifiableList(permission);
            // A missing CAMERA permission returns the permit here, since no device callback will
            // follow.
            if (!PermissionChecker.hasPermissions(context, permission)) {
                logger.error("not CAMERA Permission!");
                logger.info("lock release");
                cameraLock.release();
                return;
            }
            logger.info("openCameraExec(). cameraID[" + cameraId + "]");
            // Continues in deviceCallback on handler with the permit still held; onOpened returns
            // it, and so do onError and onDisconnected while no device is stored.
            cameraManager.openCamera(cameraId, this.deviceCallback, handler);
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            logger.info("lock release");
            cameraLock.release();
        }
    }

    /**
     * Runs on the handler thread, posted by startPreview.
     */
    private void openCameraOnHandler() {
        openCameraInternal();
    }

    /**
     * Needs an open device and a pictureSize from configureOutput. stillPending makes the
     * resulting onConfigured report onRecordingChanged(true) and onFocusChanged(true).
     */
    @Override
    public void setPreviewTexture(SurfaceTexture surface) {

        if (cameraDevice == null || pictureSize == null || surface == null ||sessionCallback==null) {
            return;
        }

        stillPending = true;

        this.setDisplayTexture(surface);
    }

    /**
     * true selects continuous-video AF and cancels any trigger; false selects AUTO and starts one
     * AF scan. The mode goes into the repeating request before the one-shot trigger, and the
     * trigger is reset to IDLE afterwards so the next updatePreview does not send it again.
     */
    @Override
    public void setAutoFocusEnabled(boolean mode) {
        logger.info("setAFMode mode="+mode);

        synchronized (sessionLock) {
            if (requestBuilder == null || captureSession == null) {
                return;
            }
            int afMode = mode ? CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO : CameraMetadata.CONTROL_AF_MODE_AUTO;
            int afTrigger = mode ? CameraMetadata.CONTROL_AF_TRIGGER_CANCEL : CameraMetadata.CONTROL_AF_TRIGGER_START;
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
            updatePreview(requestBuilder, captureSession);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, afTrigger);
            captureOnce(requestBuilder, captureSession);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        }
    }

    /**
     * AUTO and any unmapped mode fall through to AWB AUTO. Without a session the value waits in
     * requestBuilder until onConfigured sends it.
     */
    @Override
    public void setWhiteBalance(CameraParam.WhiteBalanceMode mode) {
        logger.info("setWhiteBalanceModePreset mode="+mode);

        synchronized (sessionLock) {
            if (requestBuilder == null) {
                return;
            }

            switch (mode) {
                case CLOUDY_DAYLIGHT:
                    requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT);
                    break;
                case DAYLIGHT:
                    requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT);
                    break;
                case FLUORESCENT:
                    requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT);
                    break;
                case INCANDESCENT:
                    requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT);
                    break;
                default:
                    requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
                    break;

            }

            if (captureSession != null) {
                updatePreview(requestBuilder, captureSession);
            }

        }
    }

    /**
     * evStep counts device compensation steps and is not checked against the range here.
     * frameListener receives the new step together with its EV.
     */
    @Override
    public void setEvCompensation(int evStep) {
        logger.info("setEVCompensation step="+evStep);

        synchronized (sessionLock) {
            if (requestBuilder == null) {
                return;
            }

            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evStep);

            if (captureSession != null) {
                updatePreview(requestBuilder, captureSession);
            }

            if (frameListener != null) {
                EvCompensation compensation = getEvCompensation(requestBuilder);
                frameListener.onFrameAvailable(compensation);
            }
        }
    }

    /**
     * EV is the step count times getEvStep. Example: step -2 with a step size of 0.5 gives -1.0.
     */
    private EvCompensation getEvCompensation(Builder request) {
        EvCompensation ev = new EvCompensation();
        int step = request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        float evStep = step * getEvStep();
        logger.info("getEVCompensation step="+step+" ,ev="+evStep);
        ev.setEv(evStep);
        ev.setStep(step);
        return ev;
    }

    /**
     * Posts createPreviewSession to handler, so handler must be non-null here.
     */
    @Override
    public void setDisplayTexture(@NotNull SurfaceTexture surface) {
        handler.post(()->createPreviewSession(surface));
    }

    /**
     * Chooses three sizes from the stream table: previewSize from the MediaRecorder sizes,
     * videoSize from the SurfaceTexture sizes matching the window ratio for that size, and
     * pictureSize reduced from videoSize towards photoSize. createPreviewSession uses pictureSize
     * for both the preview buffer and the JPEG reader, so this must run before setPreviewTexture.
     */
    @Override
    public void configureOutput(int windowWidth, int windowHeight, Size photoSize) {
        logger.info("setVideoAndPreviewSize width=" + windowWidth
                + " ,height=" + windowHeight
                + " ,settingSize=" + photoSize);

        StreamConfigurationMap configMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (null == configMap) {
            return;
        }

        previewSize = CameraControl.chooseVideoSize(configMap.getOutputSizes(MediaRecorder.class));
        logger.info("setVideoAndPreviewSize VideoSize width=" + previewSize.getWidth()
                + " ,height=" + previewSize.getHeight());

        videoSize = CameraControl.chooseSizeWithRatio(
                configMap.getOutputSizes(SurfaceTexture.class),
                windowWidth, windowHeight,
                previewSize);

        logger.info("setVideoAndPreviewSize PreviewSize width=" + videoSize.getWidth()
                + " ,height=" + videoSize.getHeight());

        pictureSize = CameraControl.choosePreviewSize(
                configMap.getOutputSizes(SurfaceTexture.class),
                videoSize,
                photoSize);

        logger.info("setVideoAndPreviewSize ReducePreviewSize width=" + pictureSize.getWidth()
                + " ,height=" + pictureSize.getHeight());
    }

    /**
     * Starts one tap-to-focus attempt: it cancels any running scan, sets one metering area around
     * the touch point, resends the repeating request, fires START once and resets the trigger to
     * IDLE. The outcome comes later through captureCallback and notifyFocusResult. With no session
     * or listener it returns and nothing is reported.
     */
    @Override
    public void startAutoFocus(int previewWidth, int previewHeight, int afAreaCenterX, int afAreaCenterY, @Nullable FocusCallback listener) {
        synchronized (sessionLock) {
            if (requestBuilder == null || captureSession == null || listener == null) {
                return;
            }

            focusCallback = listener;
            afTriggerPending.set(true);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            captureOnce(requestBuilder, captureSession);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            Rect rect = computeMeteringRect(previewWidth, previewHeight, afAreaCenterX, afAreaCenterY);
            // A middle weight on the camera2 scale of 0 to 1000.
            int weight = 500;
            MeteringRectangle afArea = new MeteringRectangle(rect, weight);
            MeteringRectangle[] afAreas = {afArea};
            requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, afAreas);
            updatePreview(requestBuilder, captureSession);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            captureOnce(requestBuilder, captureSession);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        }
    }

    /**
     * true calls onCaptureStart and false calls onCaptureEnd. afTriggerPending is cleared only
     * when a callback is stored, and each attempt reports at most once.
     */
    private void notifyFocusResult(boolean result) {
        if (focusCallback != null) {
            if (result) {
                focusCallback.onCaptureStart();
            } else {
                focusCallback.onCaptureEnd();
            }
            focusCallback = null;
            afTriggerPending.set(false);
        }
    }


    private void closeCameraOnHandler() {
        closeCameraExec2();
    }

    /**
     * The callback is stored once the checks pass. Every early exit calls onShutter instead of
     * delivering a JPEG. A null cameraDevice throws inside the try and also ends in onShutter.
     */
    @Override
    public void takePhoto(@Nullable PhotoCallback cb, int x, int y, int z) {

        synchronized (sessionLock) {
            if (cb == null) {
                logger.warn("captureStillImage callback null");
                return;
            }

            // capturing, shared with the superclass, blocks a second shot until imageListener has
            // handled the first.
            if (requestBuilder == null || captureSession == null || capturing.get() || imageReader == null || imageReader.getSurface() == null || handler == null) {
                logger.warn("captureStillImage etc null");
                cb.onShutter();
                return;
            }

            // Still picture
            Builder captureBuilder;
            try {
                // A fresh request for each shot, so the still targets only the JPEG reader and not
                // the preview surface.
                captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_VIDEO_SNAPSHOT);
            } catch (Exception e) {
                logger.warn("captureStillImage: " + e.getMessage(), e);
                cb.onShutter();
                return;
            }

            // Get image information
            stillCallback = cb;
            // From here until the image is processed, capturing stays true and the stored
            // coordinates belong to this shot.
            capturing.set(true);
            captureX = x;
            captureY = y;
            captureZ = z;

            // Image listener
            imageReader.setOnImageAvailableListener(imageListener, handler);

            // Set capture request
            captureBuilder.addTarget(imageReader.getSurface());

            // Copies the exposure, focus, white balance, scene, flash, crop and stabilization
            // controls from the preview request, so the still uses the current preview settings.
            captureBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                    requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
            captureBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, requestBuilder.get(CaptureRequest.CONTROL_AE_REGIONS));
            captureBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, requestBuilder.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, requestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            captureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, requestBuilder.get(CaptureRequest.CONTROL_AF_TRIGGER));
            captureBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, requestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS));
            captureBuilder.set(CaptureRequest.CONTROL_AWB_MODE, requestBuilder.get(CaptureRequest.CONTROL_AWB_MODE));
            captureBuilder.set(CaptureRequest.CONTROL_MODE, requestBuilder.get(CaptureRequest.CONTROL_MODE));
            captureBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, requestBuilder.get(CaptureRequest.CONTROL_SCENE_MODE));
            captureBuilder.set(CaptureRequest.FLASH_MODE, requestBuilder.get(CaptureRequest.FLASH_MODE));
            captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, requestBuilder.get(CaptureRequest.SCALER_CROP_REGION));
            captureBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, requestBuilder.get(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE));
            captureBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, requestBuilder.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE));

            // JPEG orientation is the mapped display rotation plus sensor orientation plus 270,
            // plus 180 for a front camera, modulo 360. Example: ROTATION_0 (90) with a 90-degree
            // back sensor gives (90 + 90 + 270) % 360 = 90. A key missing from the map reads as 0.
            int deviceOrientation = DisplayUtils.getRotation(context);
            // フロントカメラの場合は180度を加算する。
            int frontCameraAdditionalAngle = (facing == CameraCharacteristics.LENS_FACING_FRONT) ? 180 : 0;
            Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            int jpegOrientation = 0;
            // Without a sensor orientation the JPEG is requested at 0.
            if (sensorOrientation != null) {
                // Calculate desired JPEG orientation relative to camera orientation to make
                // the image upright relative to the device orientation
                jpegOrientation = (orientationMap.get(deviceOrientation) + sensorOrientation + 270 + frontCameraAdditionalAngle) % 360;
            }
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);

            // Capture
            captureOnce(captureBuilder, captureSession);
            // The request was already built inside captureOnce, so removing the target changes
            // only this local builder.
            captureBuilder.removeTarget(imageReader.getSurface());
        }
    }

    /**
     * Handles the JPEG of a takePhoto request. onImageAvailable detaches itself and defers the
     * work to handler, so takePhoto registers it again for each shot.
     */
    private OnImageAvailableListener imageListener = new OnImageAvailableListener() {
        private void processImage(@NotNull ImageReader reader) {
            synchronized (imageLock) {
                // Images from a reader that createPreviewSession has since replaced are not read,
                // but the pending callback and the capturing flag are still cleared below.
                if (reader == imageReader) {
                    Image image = reader.acquireLatestImage();
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] jpeg = new byte[buffer.remaining()];
                    buffer.get(jpeg);
                    // External cameras skip rotation. For the others the EXIF orientation drives a
                    // rotation matrix, and the JPEG is re-encoded at quality 100 only when that
                    // angle is non-zero.
                    if (facing != CameraMetadata.LENS_FACING_EXTERNAL) {
                        Matrix matrix = new Matrix();
                        int orientation = readJpegOrientation(jpeg);
                        matrix.postRotate(orientation);
                        if (orientation != 0) {
                            // Automatic transformation
                            int quality = 100;
                            jpeg = CameraControl.transformJpeg(jpeg, image.getWidth(), image.getHeight(), quality, matrix);
                        }
                    }

                    // Scaling uses the coordinates that takePhoto stored for this shot.
                    jpeg = CameraControl.scaleJpeg(jpeg, captureX, captureY, captureZ);
                    if (stillCallback != null) {
                        stillCallback.onJpegReady(jpeg);
                    }

                    image.close();
                }
                // Cleared whether or not an image was delivered, which lets takePhoto start a new
                // shot.
                stillCallback = null;
                capturing.set(false);
            }
        }

        @Override
        public void onImageAvailable(@NotNull ImageReader reader) {

            imageReader.setOnImageAvailableListener(null, null);
            handler.post(() -> processImage(reader));
        }
    };

    /**
     * Only logs the device's scene modes and the request's current scene mode; nothing is released
     * or changed.
     */
    @Override
    public void release() {
        synchronized (sessionLock) {
            int[] availableSceneModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
            if (availableSceneModes != null) {
                for (int i = 0; i < availableSceneModes.length; i++) {
                    String name = sceneModeName(availableSceneModes[i]);
                    logger.info("checkSceneMode Control Scene Available Mode = " + name);
                }
            }
            if (requestBuilder != null) {
                int def = requestBuilder.get(CaptureRequest.CONTROL_SCENE_MODE);
                String name = sceneModeName(def);
                logger.info("checkSceneMode Control Scene default Mode = " + name);
            }
        }
    }

    /**
     * Applies a centered digital zoom whose crop is the active array's width and height divided by
     * zoom. Example: 4000 x 3000 at zoom 2 gives (1000, 750, 3000, 2250). The rect is measured
     * from 0, not from the array's left and top, and a zoom below 1 gives negative margins.
     * cropRegion is updated too, so later metering uses the zoomed area.
     */
    @Override
    public void setFocusDistance(float zoom) {

        synchronized (sessionLock) {
            if (requestBuilder == null) {
                return;
            }

            Rect reqCropRegion = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            if (reqCropRegion == null) {
                return;
            }

            int activeArrayWidth = reqCropRegion.width();
            int activeArrayHeight = reqCropRegion.height();

            int newWidth = (int) (activeArrayWidth / zoom);
            int newHeight = (int) (activeArrayHeight / zoom);

            int newLeftMargin = (activeArrayWidth - newWidth) / 2;
            int newTopMargin = (activeArrayHeight - newHeight) / 2;

            int newRightMargin = (activeArrayWidth + newWidth) / 2;
            int newBottomMargin = (activeArrayHeight + newHeight) / 2;

            cropRegion = new Rect(newLeftMargin, newTopMargin,
                    newRightMargin,
                    newBottomMargin);
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);

            if (captureSession != null) {
                updatePreview(requestBuilder, captureSession);
            }
        }
    }

    /**
     * Closes the camera. The capture, session and image callbacks are dropped first, so requests
     * sent later carry no capture callback, takePhoto registers no image listener, and no new
     * preview session can be built. A torch on another camera is switched off. sync closes on the
     * calling thread; otherwise handler is used when present.
     */
    @Override
    public void setVideoMode(boolean sync) {
        logger.info("closeCamera(). [{}] cameraID[{}]", sync ? "SYNC" : "ASYNC", cameraId);

        captureCallback = null;
        sessionCallback = null;
        imageListener = null;

        unregisterTorchCallback();

        if (activeCameraId != null && !activeCameraId.equals(cameraId)) {
            setVideoStabilization(false);
        }

        if (sync) {
            closeCameraExec2();
        } else {
            if (handler == null) {
                closeCameraExec2();
            } else {
                handler.post(() -> closeCameraOnHandler());
            }
        }
    }

    /**
     * Switches the AF mode between continuous video and AUTO on the repeating request without
     * firing a trigger, and leaves the trigger at IDLE for later sends.
     */
    @Override
    public void setAeLock(boolean b) {

        logger.info("setAFModePre mode="+b);
        synchronized (sessionLock) {
            if (requestBuilder == null || captureSession == null) {
                return;
            }
            int afMode = b ? CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO : CameraCharacteristics.CONTROL_AF_MODE_AUTO;
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
            updatePreview(requestBuilder, captureSession);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        }
    }


    /**
     * For external cameras, takes the first requested id when the sorted list contains it, else
     * the first sorted id with a warning. For other facings, indexes the sorted list by the lens
     * mode's distance from LENS1, so a mode numbered one above LENS1 picks the second id. An index
     * past the end or an empty list gives null.
     */
    private static String findCameraId(@NotNull Context context, int facing, @NotNull CameraParam.LensMode lensMode, @Nullable List<String> cameraID_list) throws CameraAccessException {
        String cameraID = null;

        String[] cameraIdList = CameraIds.getSortedCameraIds(context, facing);

        if (cameraIdList.length > 0) {
            if (facing == CameraMetadata.LENS_FACING_EXTERNAL) {

                if (cameraID_list != null && !cameraID_list.isEmpty()) {
                    String id = cameraID_list.get(0);
                    for (int i = 0; i < cameraIdList.length; i++) {
                        if (id.equals(cameraIdList[i])) {
                            cameraID = id;
                            break;
                        }
                    }
                }
                if (cameraID == null) {
                    cameraID = cameraIdList[0];
                    logger.warn("CameraID[{}] is not exists in ExternalCameraIdList", cameraID);
                }

            } else {
                int idIndex = lensMode.getNumber() - CameraParam.LensMode.LENS1.getNumber();
                if (idIndex < cameraIdList.length) {
                    cameraID = cameraIdList[idIndex];
                }
            }
        }

        return cameraID;
    }

    /**
     * Returns this camera when it has a flash unit, otherwise the first other id of the same
     * facing with a flash, in CameraIds.getCameraIds order. Gives null when there is none, or when
     * an access error stops the scan before a match.
     */
    private @Nullable String findFlashCameraId() {
        String id = null;
        Boolean capture = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (capture != null && capture) {
            return cameraId;
        }

        try {
            // The loop's cameraId and characteristics shadow the fields; this.cameraId is the
            // camera in use.
            for (String cameraId : CameraIds.getCameraIds(context, facing)) {
                if (cameraId.equals(this.cameraId)) {
                    continue;
                }

                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (cameraFacing != null && cameraFacing == facing) {
                    Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if (flashAvailable != null && flashAvailable) {
                        id = cameraId;
                        break;
                    }
                }
            }
        } catch (CameraAccessException e) {
            logger.error(e.getMessage(), e);
        }

        return id;
    }

    /**
     * Accepts only OFF and HDR, and only when the device lists the matching scene mode, OFF
     * included. Without a session the mode waits in requestBuilder.
     */
    @Override
    public void setSceneMode(CameraParam.SceneMode Param) {
        logger.info("setSceneMode mode="+Param);

        synchronized (sessionLock) {
            int mode = convertSceneMode(Param);
            if (mode == -1) {
                logger.warn("not param");
                return;
            }

            if (isSceneModeSupported(mode)
                    && requestBuilder != null) {
                logger.info("setSceneMode OK." + sceneModeName(mode));
                requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, mode);

                if (captureSession != null) {
                    updatePreview(requestBuilder, captureSession);
                }
            }
        }
    }

    /**
     * Drives the flash as a torch, and does nothing while activeCameraId is unresolved or empty.
     * For this camera it sets FLASH_MODE on the repeating request and needs a session. For another
     * camera it uses the CameraManager torch, switching it off before switching it on.
     */
    @Override
    public void setVideoStabilization(boolean flash) {
        synchronized (sessionLock) {
            if (activeCameraId == null || activeCameraId.isEmpty()) {
                return;
            }

            if (activeCameraId.equals(this.cameraId)) {
                if (requestBuilder == null || captureSession == null) {
                    return;
                }

                int VideoStabilization = flash ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF;
                requestBuilder.set(CaptureRequest.FLASH_MODE, VideoStabilization);
                updatePreview(requestBuilder, captureSession);
            } else {
                logger.info("setFlash by another camera id="+activeCameraId);

                try {
                    if (flash) {
                        cameraManager.setTorchMode(activeCameraId, false);
                    }
                    cameraManager.setTorchMode(activeCameraId, flash);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Reports whether photoSize would change the reduced preview size: it repeats
     * configureOutput's last choice and compares widths only. With no pictureSize it returns
     * false, and with no stream table it returns true.
     */
    @Override
    public boolean isSupportedSize(Size settingSize) {
        if (pictureSize == null) {
            return false;
        }

        logger.info("confirmIfRequiredPreviewSizeChange settingSize=" + settingSize);

        StreamConfigurationMap configMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (null == configMap) {
            return true;
        }

        Size tempReducePreviewSize = CameraControl.choosePreviewSize(
                configMap.getOutputSizes(SurfaceTexture.class),
                videoSize, settingSize);

        logger.info("confirmIfRequiredPreviewSizeChange tempReducePreviewSize width=" + tempReducePreviewSize.getWidth()
                + " ,height=" + tempReducePreviewSize.getHeight());

        logger.info("confirmIfRequiredPreviewSizeChange ReducePreviewSize width=" + pictureSize.getWidth()
                + " ,height=" + pictureSize.getHeight());

        return (tempReducePreviewSize.getWidth() != pictureSize.getWidth());
    }

    @Override
    public @Nullable String getCameraId() {
        return cameraId;
    }

    /**
     * Packs the AE compensation step and range, leaving 0 for each missing key. Example: a step of
     * 1/3 and a range of -6 to 6 give 0.333, -6 and 6.
     */
    @Override
    public @NotNull EvCorrection getEvCorrection() {
        EvCorrection evCorrect = new EvCorrection();


        float compensationStep = 0f;
        Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        if (step != null) {
            compensationStep = (float) step.floatValue();
        }
        logger.info("CONTROL_AE_COMPENSATION_STEP Step=" + compensationStep);


        int compensationRangeMin = 0;
        int compensationRangeMax = 0;
        Range CompensationRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (CompensationRange != null) {
            Integer min = (Integer) CompensationRange.getLower();
            compensationRangeMin = min;
        }

        if (CompensationRange != null) {
            Integer max = (Integer) CompensationRange.getUpper();
            compensationRangeMax = max;
        }
        logger.info("CONTROL_AE_COMPENSATION_RANGE Min="
                + compensationRangeMin);
        logger.info("CONTROL_AE_COMPENSATION_RANGE Max="
                + compensationRangeMax);

        evCorrect.setCompensationStep(compensationStep);
        evCorrect.setCompensationRangeMin(compensationRangeMin);
        evCorrect.setCompensationRangeMax(compensationRangeMax);

        return evCorrect;
    }

    /**
     * Lists 30.0 and 25.0 whenever an AE target range has exactly that upper bound, each at most
     * once and in the order first seen. Missing ranges or an exception give an empty list.
     */
    @NotNull
    @Override
    public List<Float> getFocusDistances() {
        List<Float> result = new ArrayList<Float>();

        do {
            try {
                CameraCharacteristics cc = cameraManager.getCameraCharacteristics(cameraId);
                @Nullable
                Range<Integer>[] fpsRanges = cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

                if (fpsRanges == null) {
                    logger.info("fpsRanges null");
                    break;
                }

                for (Range<Integer> fpsRange : fpsRanges) {
                    logger.info("fpsRange min="
                            + fpsRange.getLower()
                            + ",max=" + fpsRange.getUpper());
                    Integer maxRange = fpsRange.getUpper();
                    if (maxRange == 30 && !result.contains(30.0f)) {
                        result.add(30.0f);
                    } else if (maxRange == 25 && !result.contains(25.0f)) {
                        result.add(25.0f);
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        } while (false);

        return result;
    }


    /**
     * Returns the maximum digital zoom, or -1 when there is no active array or the maximum is
     * missing or not above 1.
     */
    @Override
    public float getZoomRatio() {
        Rect activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (activeArray == null) {
            return -1.0f;
        }


        float maxDigitalZoom = 1.0f;
        Float DigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (DigitalZoom == null
                || DigitalZoom <= 1.0f) {
            return -1.0f;
        }
        maxDigitalZoom = (float) DigitalZoom;

        return maxDigitalZoom;
    }

    /**
     * Maps the device's AWB modes to the five supported values in device order; other modes are
     * skipped.
     */
    @Override
    public @NotNull List<CameraParam.WhiteBalanceMode> getSupportedWhiteBalanceModes() {
        List<CameraParam.WhiteBalanceMode> result = new ArrayList<>();

        int[] AvailableAwbModes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);

        if (AvailableAwbModes != null) {
            for (int i = 0; i < AvailableAwbModes.length; i++) {
                int mode = AvailableAwbModes[i];
                switch (mode) {
                    case CameraCharacteristics.CONTROL_AWB_MODE_INCANDESCENT:
                        result.add(CameraParam.WhiteBalanceMode.INCANDESCENT);
                        break;
                    case CameraCharacteristics.CONTROL_AWB_MODE_FLUORESCENT:
                        result.add(CameraParam.WhiteBalanceMode.FLUORESCENT);
                        break;
                    case CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT:
                        result.add(CameraParam.WhiteBalanceMode.DAYLIGHT);
                        break;
                    case CameraCharacteristics.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT:
                        result.add(CameraParam.WhiteBalanceMode.CLOUDY_DAYLIGHT);
                        break;
                    case CameraCharacteristics.CONTROL_AWB_MODE_AUTO:
                        result.add(CameraParam.WhiteBalanceMode.AUTO);
                        break;
                }
            }
        }

        return result;
    }

    /**
     * True when a minimum focus distance is reported and is non-zero; camera2 reports 0 for a
     * fixed-focus lens.
     */
    @Override
    public boolean isAutoExposureLocked() {
        Float minimumFocus = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        return minimumFocus != null && !minimumFocus.equals(0.0f);
    }

    /**
     * Chooses OIS when available and EIS only when OIS is not; set false turns both off. Only the
     * builder changes, so a later updatePreview or onConfigured sends the result.
     */
    private void setStabilization(boolean set, Builder builder) {
        logger.info("setStabilization set="+set);

        int mode_ois = CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF;
        int mode_eis = CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF;
        if (set) {
            // OISがサポートされている場合はOISをONにする。
            if (isOisSupported()) {
                mode_ois = CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON;
            } else if (isEisSupported()) {
                // OISは非サポートの場合は、EISをサポートしていればセット。
                mode_eis = CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON;
            }
        }

        logger.info("setStabilization OIS="
                + (mode_ois == CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON ? "ON" : "OFF")
                + ", EIS="
                + (mode_eis == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON ? "ON" : "OFF"));

        builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, mode_ois);
        builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, mode_eis);
    }

    /**
     * Builds the preview request and session for surface. The order matters: the buffer size
     * follows pictureSize, a new requestBuilder targets the preview surface, the JPEG reader is
     * replaced, the fps range is chosen, and then the session is requested. Exceptions are logged
     * and leave captureSession unchanged.
     */
    private void createPreviewSession(SurfaceTexture surface) {

        if (cameraDevice == null || pictureSize == null || surface == null ||sessionCallback==null) {
            return;
        }

        try {
            synchronized (sessionLock) {
                surface.setDefaultBufferSize(pictureSize.getWidth(), pictureSize.getHeight());

                // Set up Surface for the camera preview
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_VIDEO_SNAPSHOT);
                List<Surface> list = new ArrayList<>();
                Surface previewSurface = new Surface(surface);
                list.add(previewSurface);
                requestBuilder.addTarget(previewSurface);

                // Set up Surface for still capture
                synchronized (imageLock) {
                    // Closing the old reader also abandons any shot in progress, so its callback
                    // is dropped and capturing is cleared.
                    if (imageReader != null) {
                        imageReader.setOnImageAvailableListener(null, null);
                        imageReader.close();
                        stillCallback = null;
                        capturing.set(false);
                    }
                    // JPEG reader of the same size as the preview buffer, holding at most two
                    // images.
                    imageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 2);
                }
                list.add(imageReader.getSurface());

                Range<Integer> fpsRange = chooseFpsRange(requestBuilder.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
                requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);

                logger.info("createCaptureSession(config)");
                createSession(list, requestBuilder);
                cameraDevice.setCameraAudioRestriction(CameraDevice.AUDIO_RESTRICTION_VIBRATION_SOUND);

                // Stabilization is set after the session request but on the same builder, so the
                // first updatePreview in onConfigured includes it.
                setStabilization(GlobalDataStore.getBoolean(Key.IMAGE_STABILIZATION, true), requestBuilder);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Replaces the session's repeating request with the builder as built now, so later builder
     * changes need another call. Skipped while sessionInvalid is set; failures are logged.
     */
    private void updatePreview(Builder builder, CameraCaptureSession session) {

        if (sessionInvalid) {
            logger.info("updatePreview. Skip setRepeatingRequest. invalid capture session");
            return;
        }

        try {
            session.setRepeatingRequest(builder.build(), captureCallback, handler);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Completes createSession. A failed configuration reports state 2. A configured session gets
     * CONTROL_MODE AUTO, is stored, starts the repeating request, and reports onFocusChanged(true)
     * after setPreviewTexture or onReleased otherwise.
     */
    private class SessionCallback extends CameraCaptureSession.StateCallback {
        @Override
        public void onConfigureFailed(@NotNull CameraCaptureSession cameraCaptureSession) {
            callback.onStateChanged(2);
        }

        @Override
        public void onConfigured(@NotNull CameraCaptureSession cameraCaptureSession) {

            synchronized (sessionLock) {
                if (requestBuilder != null) {
                    requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                }
            }

            // While onRecordingChanged runs, sessionInvalid makes captureOnce and updatePreview
            // send nothing, since captureSession may still be the previous one.
            sessionInvalid = true;
            callback.onRecordingChanged(stillPending);

            synchronized (sessionLock) {
                captureSession = cameraCaptureSession;
            }

            sessionInvalid = false;

            synchronized (sessionLock) {
                if (requestBuilder != null && captureSession != null) {
                    updatePreview(requestBuilder, captureSession);
                }
            }

            if (stillPending) {
                stillPending = false;
                callback.onFocusChanged(true);
            } else {
                callback.onReleased();
            }
        }
    }

    /**
     * Nullable because setVideoMode clears it, after which setPreviewTexture and
     * createPreviewSession return early.
     */
    @Nullable
    private CameraCaptureSession.StateCallback sessionCallback = new SessionCallback();

    /**
     * onOpened stores the device and releases the cameraLock taken in openCameraInternal. onClosed
     * reports onClosed and clears deviceCallback.
     */
    @Nullable
    private StateCallback deviceCallback = new StateCallback() {
        @Override
        public void onClosed(@NotNull CameraDevice camera) {
            super.onClosed(camera);
            logger.info("CameraDevice#onClosed. [" + camera.getId() + "]");
            CameraControlCallback callback = Camera2Control.this.callback;
            if (callback != null) {
                callback.onClosed();
            }

            deviceCallback = null;
        }

        @Override
        public void onDisconnected(@NotNull CameraDevice camera) {
            logger.error("CameraDevice#onDisconnected. [" + camera.getId() + "]");
            // No stored device means the failure came before onOpened, while the permit from
            // openCameraInternal is still held.
            if (cameraDevice == null) {
                logger.info("lock release");
                cameraLock.release();
            }
            CameraControlCallback callback = Camera2Control.this.callback;
            if (callback != null) {
                String cameraId = camera.getId();
                // checkFile decides whether onFileSaved with 4 follows onError.
                boolean isExternalCamera = callback.checkFile(cameraId);
                logger.error("CameraDevice#onDisconnected. [" + camera.getId() + "] isExternalCamera[" + isExternalCamera + "]");
                callback.onError(cameraId);
                if (!isExternalCamera) {
                    callback.onFileSaved(cameraId, 4);
                }
            }
        }

        @Override
        public void onError(@NotNull CameraDevice camera, int error) {
            logger.error("CameraDevice#onError. [" + camera.getId() + "]" + ", Error[" + error + "]");
            if (cameraDevice == null) {
                logger.info("lock release");
                cameraLock.release();
            }
            CameraControlCallback callback = Camera2Control.this.callback;
            if (callback != null) {
                // Reported with code 1 whatever the camera2 error value is.
                callback.onFileSaved(camera.getId(), 1);
            }
        }

        @Override
        public void onOpened(@NotNull CameraDevice camera) {
            logger.info("CameraDevice#onOpened. [" + camera.getId() + "]");
            cameraDevice = camera;
            logger.info("lock release");
            cameraLock.release();

            // No flash gives "" and this camera gives its own id. Another camera leaves
            // activeCameraId null until the torch callback resolves it, so onOpened is reported
            // here only when the result is already known.
            String flash_id = findFlashCameraId();

            if (flash_id == null) {
                activeCameraId = "";
            } else if (flash_id.equals(cameraId)) {
                activeCameraId = flash_id;
            } else {
                registerTorchCallback();
            }

            if (Camera2Control.this.callback != null
                    && (activeCameraId != null)) {
                callback.onOpened();
            }

        }
    };

    /**
     * Resolves a null activeCameraId from torch events. An available torch on the flash camera
     * sets its id, and an unavailable one sets "". Both report onOpened. Once resolved, torch
     * changes for that id are forwarded to focusListener.
     */
    private void registerTorchCallback() {

        // torchCallback is static, so this also drops a callback registered by another instance.
        unregisterTorchCallback();

        torchCallback = new TorchCallback() {
            @Override
            public void onTorchModeChanged(@NotNull String id, boolean enabled) {
                logger.info(new StringBuilder().append("onTorchModeChanged:").append(id).append(", enabled: ").append(enabled).toString());
                // Only an event from the flash camera resolves the id; events for other ids are
                // ignored until then.
                if (activeCameraId == null) {
                    String flash_id = findFlashCameraId();
                    if (flash_id != null
                            && flash_id.equals(id)) {
                        activeCameraId = flash_id;
                        if (callback != null) {
                            callback.onOpened();
                        }
                    }
                }

                // Torch changes of the resolved flash camera are forwarded; an empty id matches no
                // camera.
                if (focusListener != null
                        && activeCameraId != null
                        && activeCameraId.equals(id)) {
                    focusListener.onFocusResult(enabled);
                }
            }

            @Override
            public void onTorchModeUnavailable(@NotNull String id) {
                logger.info("onTorchModeUnavailable:" + id);
                if (activeCameraId == null) {
                    String flash_id = findFlashCameraId();
                    if (flash_id != null
                            && flash_id.equals(id)) {
                        activeCameraId = "";
                        if (callback != null) {
                            callback.onOpened();
                        }
                    }
                }
            }
        };
        logger.info("registerTorchCallback");
        cameraManager.registerTorchCallback(torchCallback, handler);
    }

    /**
     * The field is cleared, so a second call does nothing.
     */
    private void unregisterTorchCallback() {

        if (torchCallback != null) {
            cameraManager.unregisterTorchCallback(torchCallback);
            torchCallback = null;
        }
    }

}
