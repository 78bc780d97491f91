package jp.co.draratro.promobile.zero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.draratro.promobile.zero.activity.EulaActivity;
import jp.co.draratro.promobile.zero.activity.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start on its host here, Robolectric: the manifest's Application starts, the launcher
 * activity is launched, the main looper idles, and the screen that shows is printed. Taps given in
 * {@code -Dtaps="Text one,Text two,#view_id"} are made in order on the views showing those texts
 * (or, with {@code #}, on the view with that id), each followed by the screen that then shows. The
 * device has a back and a front camera (on camera2, at FULL and LEGACY level), and each camera
 * screen gets its preview surface as a device's GL thread gives it; the app's permission request is
 * answered as {@code -Dpermissions=grant} (the default) or {@code deny} says. The device has an AVC
 * decoder, a media player that knows a movie's duration, and a media scanner that calls back; its
 * views with a texture get their surface when drawn. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** How the user answers the app's permission request. */
    static boolean grantPermissions = !"deny".equals(System.getProperty("permissions", "grant"));

    /** The activities started so far, the newest last. */
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Test
    public void start() {
        Activity activity = launch();
        print(activity);
        String taps = System.getProperty("taps", "");
        for (String text : taps.isEmpty() ? new String[0] : taps.split(",")) {
            System.out.println("> tap \"" + text.trim() + "\"");
            activity = tap(activity, text.trim());
            print(activity);
        }
    }

    /**
     * Taps the view showing the text, or with {@code #name} the view with that id, lets the clock
     * run as a device's would, and returns the activity that then shows.
     */
    static Activity tap(Activity activity, String text) {
        View decor = activity.getWindow().getDecorView();
        String[] idAndTab = text.split("@");
        View view = text.startsWith("#")
                ? decor.findViewById(activity.getResources().getIdentifier(idAndTab[0].substring(1), "id", activity.getPackageName()))
                : findByText(decor, text);
        if (view instanceof TabLayout && text.startsWith("#") && idAndTab.length > 1) {
            // "#tab_layout@1": the second tab, whose icon the user taps.
            view = ((TabLayout) view).getTabAt(Integer.parseInt(idAndTab[1])).view;
        }
        if (view == null || !view.isShown()) {
            throw new AssertionError("\"" + text + "\" is not on the screen");
        }
        // A finger on a text that takes no taps taps the row holding it.
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (!view.isClickable() && view.getParent() instanceof AdapterView) {
            // A list's row: the list's item click.
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        runClock(1000);
        drawTextures(decor);
        return settle(activity);
    }

    /**
     * Lets the host's clock run for the time given, frame by frame, so that animations end and what
     * waits on them or on a delay happens, as on a device.
     */
    static void runClock(long millis) {
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
    }

    /**
     * The host's renderer: Robolectric draws no window, so a TextureView never makes its
     * SurfaceTexture. This does what the view's first hardware draw does: it makes the texture and
     * tells the view's listener that it is available.
     */
    static void drawTextures(View view) {
        if (view instanceof TextureView && view.isShown() && !((TextureView) view).isAvailable()
                && ((TextureView) view).getSurfaceTextureListener() != null) {
            SurfaceTexture texture = new SurfaceTexture(false);
            ((TextureView) view).setSurfaceTexture(texture);
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
            runClock(1000);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawTextures(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Launches the launcher activity as the system does and returns the activity that shows. */
    static Activity launch() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera2Device();
        addAvcDecoder();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            long duration = mp4DurationMs(ReflectionHelpers.getField(source, "dataSource"));
            return duration < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) duration, 0);
        });
        ActivityController<EulaActivity> controller = Robolectric.buildActivity(EulaActivity.class).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return settle(controller.get());
    }

    /** Starts the activity that the current one asked for, as the system would. */
    static Activity startNext(Activity activity) {
        android.content.Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                shadowOf(intent).getIntentClass().asSubclass(Activity.class), intent).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        createPreviewSurface(controller.get());
        if (activity.isFinishing()) {
            // The activity finished itself as it started the next one: the system ends it.
            started.stream().filter(previous -> previous.get() == activity).forEach(Start::end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return settle(controller.get());
    }

    /**
     * Ends the app's activities as the system does when the user leaves the app and it is closed:
     * each is paused, stopped and destroyed, the newest first.
     */
    static void closeApp() {
        for (int i = started.size() - 1; i >= 0; i--) {
            end(started.remove(i));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pauses, stops and destroys the activity, unless it has ended already. */
    private static void end(ActivityController<? extends Activity> controller) {
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * The host's GL thread: Robolectric has no EGL, so a camera screen's preview GLSurfaceView never
     * gets its surface. This does what the view's renderer does once GL is up (onSurfaceCreated): it
     * makes the camera's SurfaceTexture and tells the renderer's callback that the surface exists.
     */
    private static void createPreviewSurface(Activity activity) {
        View view = activity.findViewById(R.id.preview_gl_view);
        Object renderer = view == null ? null : ReflectionHelpers.getField(view, "renderer");
        if (renderer != null && ReflectionHelpers.getField(renderer, "callback") != null) {
            ReflectionHelpers.setField(renderer, "surfaceTexture", new SurfaceTexture(0));
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(renderer, "callback"), "onSurfaceCreated2");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets the system answer what the activity asked of it: the permission dialog (an intent with
     * no component) is answered, and a started activity of the app is started.
     */
    static Activity settle(Activity activity) {
        android.content.Intent intent = Shadows.shadowOf(activity).peekNextStartedActivity();
        if (intent != null && intent.getComponent() == null) {
            Shadows.shadowOf(activity).getNextStartedActivity();
            answerPermissions(activity, grantPermissions);
            intent = Shadows.shadowOf(activity).peekNextStartedActivity();
        } else if (intent == null && activity instanceof PermissionActivity && grantPermissions) {
            // Permissions granted before: the capability probe runs without asking.
            awaitNextActivity(activity);
            intent = Shadows.shadowOf(activity).peekNextStartedActivity();
        }
        return intent != null && intent.getComponent() != null ? startNext(activity) : activity;
    }

    /** Answers the activity's open permission request as the user would, and lets the app go on. */
    static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            Shadows.shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        awaitNextActivity(activity);
    }

    /** The capability probe and the encoder check finish on other threads and post back. */
    private static void awaitNextActivity(Activity activity) {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 100 && Shadows.shadowOf(activity).peekNextStartedActivity() == null; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * The system's connectivity broadcast: the app's network monitor waits for one once it listens
     * (on a device the sticky broadcast comes then; Robolectric sends none).
     */
    static void announceNetwork() {
        android.app.Application application = org.robolectric.RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(application).getRegisteredReceivers().stream().noneMatch(receiver ->
                receiver.intentFilter.hasAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("network monitor not listening");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowLooper.idleMainLooper();
        }
        application.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The device's AVC decoder, added to the codec list that the app's start has read. It hands
     * each sample on as its output frame, which a device would show on the output surface.
     */
    private static void addAvcDecoder() {
        MediaCodecInfo[] present = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
        ShadowMediaCodecList.reset();
        for (MediaCodecInfo info : present) {
            ShadowMediaCodecList.addCodec(info);
        }
        int[] profiles = {MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
                MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh};
        MediaCodecInfo.CodecProfileLevel[] levels = new MediaCodecInfo.CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            levels[i] = new MediaCodecInfo.CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.host.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setProfileLevels(levels)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build()).build());
        ShadowMediaCodec.addDecoder("c2.host.avc.decoder",
                new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
    }

    /** The movie's duration in ms as its MP4 header (moov/mvhd) holds it, or -1 for no MP4. */
    static long mp4DurationMs(String path) {
        try {
            ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path)));
            for (int box = 0, end = file.limit(); box + 8 <= end; ) {
                int size = file.getInt(box);
                int type = file.getInt(box + 4);
                if (type == 0x6d6f6f76) {  // moov: look inside
                    end = box + size;
                    box += 8;
                } else if (type == 0x6d766864) {  // mvhd
                    boolean wide = file.get(box + 8) == 1;
                    long timescale = file.getInt(box + (wide ? 28 : 20)) & 0xffffffffL;
                    long duration = wide ? file.getLong(box + 32) : file.getInt(box + 24) & 0xffffffffL;
                    return duration * 1000 / timescale;
                } else if (size < 8) {
                    return -1;
                } else {
                    box += size;
                }
            }
        } catch (IOException | RuntimeException e) {
            // no MP4 here
        }
        return -1;
    }

    /**
     * The system's media scanner: the clip folder is app-specific storage, which the media store
     * does not index, so each scan calls back on the scanner's thread with no content URI.
     */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            if (callback != null) {
                new Thread(() -> {
                    for (String path : paths) {
                        callback.onScanCompleted(path, null);
                    }
                }, "media scanner").start();
            }
        }
    }

    /**
     * The host's muxer (Robolectric's writes the samples as they come, with no MP4 header): it
     * also notes the span of the samples' times, which the host's media player then gives as the
     * movie's duration, as a device's player reads it from the MP4 that its muxer writes.
     */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        private static final Map<Long, String> paths = new ConcurrentHashMap<>();
        private static final Map<Long, long[]> spans = new ConcurrentHashMap<>();
        @RealObject private MediaMuxer muxer;

        @Override
        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            super.__constructor__(path, format);
            paths.put(ReflectionHelpers.getField(muxer, "mNativeObject"), path);
        }

        @Implementation
        protected static void nativeWriteSampleData(long handle, int track, ByteBuffer data, int offset,
                int size, long timeUs, int flags) {
            ShadowMediaMuxer.nativeWriteSampleData(handle, track, data, offset, size, timeUs, flags);
            spans.merge(handle, new long[] {timeUs, timeUs},
                    (a, b) -> new long[] {Math.min(a[0], b[0]), Math.max(a[1], b[1])});
        }

        @Implementation
        protected static void nativeStop(long handle) {
            ShadowMediaMuxer.nativeStop(handle);
            long[] span = spans.remove(handle);
            String path = paths.remove(handle);
            if (span != null && path != null) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                        new ShadowMediaPlayer.MediaInfo((int) ((span[1] - span[0]) / 1000), 0));
            }
        }
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * The same two cameras on the device's camera2 side, unless the test listed its own: the back
     * one at FULL level with what such a camera reports (capabilities, output sizes, frame rate,
     * exposure, white balance, zoom and focus ranges, flash), the front one at LEGACY level.
     */
    private static void addCamera2Device() {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        try {
            if (manager.getCameraIdList().length > 0) {
                return;
            }
        } catch (CameraAccessException e) {
            throw new AssertionError(e);
        }
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = shadowOf(back);
        c.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        c.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE});
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamConfigurations(
                new Size(3840, 2160), new Size(1920, 1080), new Size(1280, 720), new Size(640, 480)));
        c.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(4032, 3024));
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4032, 3024));
        c.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(5.6f, 4.2f));
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        c.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.3f});
        c.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        c.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, new int[] {
                CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_OFF, CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON});
        c.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[] {
                CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_OFF, CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON});
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {
                new Range<>(15, 30), new Range<>(30, 30), new Range<>(60, 60)});
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        c.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {
                CameraCharacteristics.CONTROL_AWB_MODE_AUTO, CameraCharacteristics.CONTROL_AWB_MODE_INCANDESCENT,
                CameraCharacteristics.CONTROL_AWB_MODE_FLUORESCENT, CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT,
                CameraCharacteristics.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT});
        c.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[] {
                CameraCharacteristics.CONTROL_SCENE_MODE_DISABLED, CameraCharacteristics.CONTROL_SCENE_MODE_HDR});
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        c.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        c.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(manager).addCamera("0", back);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        shadowOf(manager).addCamera("1", front);
    }

    /**
     * Private (implementation-defined), YUV and JPEG (blob) outputs at each size, at 30 frames a
     * second; the formats are the HAL's.
     */
    private static StreamConfigurationMap streamConfigurations(Size... sizes) {
        int[] formats = {0x22, 0x23, 0x21};
        StreamConfiguration[] configurations = new StreamConfiguration[sizes.length * formats.length];
        StreamConfigurationDuration[] durations = new StreamConfigurationDuration[configurations.length];
        for (int i = 0; i < configurations.length; i++) {
            Size size = sizes[i / formats.length];
            int format = formats[i % formats.length];
            configurations[i] = new StreamConfiguration(format, size.getWidth(), size.getHeight(), false);
            durations[i] = new StreamConfigurationDuration(format, size.getWidth(), size.getHeight(), 33333333L);
        }
        return new StreamConfigurationMap(configurations, durations, new StreamConfigurationDuration[0],
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false);
    }

    /**
     * The camera2 device as a device opens it: capture requests start from the template values a
     * device gives, and it takes the audio restriction. Registered in robolectric.properties.
     */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class DeviceCamera extends ShadowCameraDeviceImpl {
        @RealObject private CameraDeviceImpl device;

        @Implementation
        @Override
        protected CaptureRequest.Builder createCaptureRequest(int template) {
            CaptureRequest.Builder builder = super.createCaptureRequest(template);
            CameraCharacteristics characteristics = ReflectionHelpers.getField(device, "mCharacteristics");
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(30, 30));
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            builder.set(CaptureRequest.SCALER_CROP_REGION, characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));
            return builder;
        }

        @Implementation
        protected void setCameraAudioRestriction(int mode) {
            checkIfCameraClosedOrInError();
        }
    }

    /**
     * The camera2 capture session: each request submitted is captured and reported with its auto
     * focus state, as a device reports it (a focus trigger scans, then locks; a cancel ends it).
     */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class DeviceCaptureSession extends ShadowCameraCaptureSessionImpl {
        /** The request the device repeats for the preview. */
        static volatile CaptureRequest repeating;
        @RealObject private CameraCaptureSessionImpl session;
        private int afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
            if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
                report(request, callback, handler, CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN);
                afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
            } else if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) {
                afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
            }
            report(request, callback, handler, afState);
            return 1;
        }

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            repeating = request;
            return capture(request, callback, handler);
        }

        private void report(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler, int state) {
            if (callback != null) {
                TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                        .set(CaptureResult.CONTROL_AF_STATE, state).build();
                (handler != null ? handler : new Handler(Looper.myLooper()))
                        .post(() -> callback.onCaptureCompleted(session, request, result));
            }
        }
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                System.out.println("   fragment " + fragment.getClass().getSimpleName());
            }
        }
        printViews(activity.getWindow().getDecorView());
    }

    private static void printViews(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TabLayout) {
            TabLayout tabs = (TabLayout) view;
            for (int i = 0; i < tabs.getTabCount(); i++) {
                System.out.println("   [tab] #" + view.getResources().getResourceEntryName(view.getId()) + "@" + i
                        + (tabs.getSelectedTabPosition() == i ? " (selected)" : ""));
            }
            return;
        }
        boolean button = view instanceof Button || view instanceof CompoundButton || view.isClickable();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + (button ? (view.isEnabled() ? "[button] " : "[disabled] ") : "")
                    + ((TextView) view).getText());
        } else if (button && view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            System.out.println("   " + (view.isEnabled() ? "[button] #" : "[disabled] #")
                    + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i));
            }
        }
    }

    static View findByText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
