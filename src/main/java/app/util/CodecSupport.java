package app.util;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import appconfig.GlobalDataStore;

import jp.co.draratro.promobile.zero.common.data.classes.EncoderCharacteristicData;
import jp.co.draratro.promobile.zero.common.data.classes.Key;

/**
 * What the device offers: the video encoders (listed once by init), the camera API per facing
 * (1 = back, 0 = front, 2 = external, the camera2 LENS_FACING values) and the screen class.
 */
public final class CodecSupport {

    private static Context appContext;
    private static boolean h265Supported;
    private static boolean rearCamera2;
    private static boolean frontCamera2;

    private CodecSupport() {
    }

    /**
     * Lists the encoders and probes the cameras. Runs at application start.
     */
    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        h265Supported = false;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (MediaFormat.MIMETYPE_VIDEO_HEVC.equalsIgnoreCase(type)) {
                    h265Supported = true;
                }
            }
        }
        initCapability(context);
    }

    public static void initialize(Context context) {
        initCapability(context);
    }

    /**
     * A facing counts as camera2 when its first camera reports a hardware level above LEGACY.
     * Without a camera service, or on an access error, both facings count as legacy.
     */
    public static synchronized void initCapability(Context context) {
        rearCamera2 = false;
        frontCamera2 = false;
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            return;
        }
        try {
            boolean rearFound = false;
            boolean frontFound = false;
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                boolean camera2 = level != null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK && !rearFound) {
                    rearFound = true;
                    rearCamera2 = camera2;
                } else if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT && !frontFound) {
                    frontFound = true;
                    frontCamera2 = camera2;
                }
            }
        } catch (Exception e) {
            rearCamera2 = false;
            frontCamera2 = false;
        }
    }

    /**
     * An external camera is camera2: only camera2 lists it (at the EXTERNAL hardware level), and it
     * comes and goes while the app runs, so no flag is kept for it.
     */
    public static synchronized boolean isCamera2(int facing) {
        return facing == CameraCharacteristics.LENS_FACING_BACK ? rearCamera2
                : facing == CameraCharacteristics.LENS_FACING_EXTERNAL || frontCamera2;
    }

    public static boolean isCamera2Supported(int facing) {
        return isCamera2(facing);
    }

    /**
     * The flag stored with a camera's capabilities, compared with isCamera2 when they are read
     * back.
     */
    public static boolean camera2Flag(int facing) {
        return isCamera2(facing);
    }

    public static synchronized boolean isH265Supported() {
        return h265Supported;
    }

    /**
     * Frame skipping (and the "LowEncoder" settings) is used when the encoder detection found an
     * encoder that does not keep its bitrate when the frame rate drops.
     */
    public static boolean isFrameSkipEnabled() {
        EncoderCharacteristicData data = (EncoderCharacteristicData) GlobalDataStore.getGlobalData(
                Key.ENCODER_CHARACTERISTIC_DATA, new EncoderCharacteristicData());
        return data.isLowH264() || data.isLowH265();
    }

    public static synchronized boolean isTablet() {
        return appContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * True from Android 11 (API 30), where windows are laid out edge to edge
     * (setDecorFitsSystemWindows) and the usable screen can be smaller than the real one.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Below Android 11 dialogs keep the older button row: both buttons side by side at the end.
     */
    public static boolean useLegacyLayout() {
        return !isSupported();
    }
}
