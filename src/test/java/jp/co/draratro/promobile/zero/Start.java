package jp.co.draratro.promobile.zero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import app.util.AppConfig;

import jp.co.draratro.promobile.zero.activity.EulaActivity;
import jp.co.draratro.promobile.zero.activity.PermissionActivity;
import jp.co.draratro.promobile.zero.common.data.classes.LoginMode;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import stubs.control.ControlServer;
import stubs.event.EventServer;
import stubs.kvs.KvsServer;
import stubs.switcher.SwitcherServer;

/**
 * The app's start on its host here, Robolectric: the manifest's Application starts, the launcher
 * activity is launched, the main looper idles, and the screen that shows is printed. The steps given
 * in {@code -Dtaps="Text one,Text two,#view_id,#field_id=text,#view_id:x,y,!back"} are made in order
 * as a finger and the device's keys make them (see tap), each followed by the screen that then shows
 * once the app's background work has answered. {@code -Dconfig=file} copies the user's config.json
 * onto the device, and {@code -Dservers} starts the stand-in servers of stubs/, first. The device,
 * a phone with a 411 x 914 dp screen (robolectric.properties), has a back and a front camera (on
 * camera2, at FULL and LEGACY level), whose stills fill image readers and whose previews give
 * frames to a preview callback, and each camera
 * screen gets its preview surface as a device's GL thread gives it; the app's permission request is
 * answered as {@code -Dpermissions=grant} (the default) or {@code deny} says. The device has an AVC
 * decoder, HEVC, AVC and AAC encoders that the camera's frames reach, a microphone that records
 * silence in real time, free storage, a media player
 * that knows a movie's duration, a media scanner that calls back and a media store; its views
 * with a texture get their surface when drawn, and its WebViews load pages. Run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** How the user answers the app's permission request. */
    static boolean grantPermissions = !"deny".equals(System.getProperty("permissions", "grant"));

    /** The activities started so far, the newest last. */
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Test
    public void start() throws Exception {
        String config = System.getProperty("config");
        if (config != null) {
            // The user's config.json, copied onto the device where the app reads it (AppConfig).
            Files.copy(Paths.get(config), deviceConfig().toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            AppConfig.getInstance().init(RuntimeEnvironment.getApplication());
        }
        if (System.getProperty("servers") != null) {
            startServers();
        }
        Activity activity = launch();
        print(activity);
        String taps = System.getProperty("taps", "");
        for (String given : taps.isEmpty() ? new String[0] : taps.split("(?<![:>][0-9.]{1,9}),")) {
            String text = given.trim();
            String step = text.startsWith("!") ? "press" : text.contains("=") ? "type"
                    : text.contains(":") && text.startsWith("#") ? "touch" : "tap";
            boolean disabled = !step.equals("press") && disabled(find(activity, text));
            System.out.println("> " + step + " \"" + text + "\"" + (disabled ? " (disabled: nothing happens)" : ""));
            activity = awaitTheApp(tap(activity, text));
            print(activity);
        }
        pullAppFiles(new File("target/device"));
    }

    /**
     * Copies what the app stored in its external files dir (clips, saved logs, config.json) into the
     * folder, as a user copies it off the device, since the host's storage goes when the run ends.
     */
    private static void pullAppFiles(File folder) throws IOException {
        Path from = RuntimeEnvironment.getApplication().getExternalFilesDir(null).toPath();
        if (folder.exists()) {
            try (java.util.stream.Stream<Path> old = Files.walk(folder.toPath())) {
                old.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        try (java.util.stream.Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Files.copy(path, folder.toPath().resolve(from.relativize(path).toString()));
            }
        }
        System.out.println("the app's files on the device copied into " + folder);
    }

    /**
     * Lets the app's background work answer as it would while the user looks: the main looper runs
     * with real time until the screen has stayed the same for two seconds with no spinner showing
     * that the app is at work (ten at the most), and the
     * system's connectivity broadcast reaches a network monitor that starts listening meanwhile.
     */
    private static Activity awaitTheApp(Activity activity) {
        String shown = screen(activity);
        long end = System.currentTimeMillis() + 10000;
        for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 2000
                && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (!announced.containsAll(networkMonitors())) {
                announced.addAll(networkMonitors());
                sendConnectivityBroadcast();
            }
            activity = settle(activity);
            String now = screen(activity);
            if (!now.equals(shown) || now.contains("[busy]")) {
                shown = now;
                quiet = System.currentTimeMillis();
            }
        }
        return activity;
    }

    /** The network monitors that the start has told of the network. */
    private static final java.util.Set<android.content.BroadcastReceiver> announced = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /**
     * Does what a user does for the step: taps the view showing the text, or with {@code #name}
     * the first shown view with that id (a button with no text and no id is named by the tag that
     * the app finds it by), {@code #name@n} the n-th shown one, or the n-th tab of a tab bar; a
     * view out of sight is scrolled into sight first, and the tap is a finger's touch at its centre,
     * delivered through the window, so that what lies there takes it (an overlay over the view, a
     * disabled view that does nothing). {@code #name:x,y} touches the view at that point, in
     * fractions of its width and height, and {@code #name:x,y>x,y} drags from one point to the
     * other. {@code #name=text} types the text into the field with that id, or the field inside the
     * view with it, in place of what it showed. {@code !back} is the device's Back button, and
     * {@code !launch} taps the app's icon once the app has closed. The clock then runs as a
     * device's would, and the activity that then shows is returned.
     */
    static Activity tap(Activity activity, String text) {
        if (text.startsWith("!")) {
            return key(activity, text);
        }
        View decor = activity.getWindow().getDecorView();
        View view = find(activity, text);
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        if (text.startsWith("#") && text.contains("=")) {
            EditText field = view instanceof EditText ? (EditText) view : findField(view);
            if (field == null) {
                throw new AssertionError("\"" + text + "\" is no field");
            }
            // The finger first touches the field, which then takes the keys, unless something over it took the touch.
            if (touch(field, new String[] {"0.5,0.5"}) != field) {
                System.out.println("   (something over the field took the touch: nothing is typed)");
                return settle(activity);
            }
            field.setText(text.substring(text.indexOf('=') + 1));
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        }
        String[] points = text.startsWith("#") && text.contains(":") ? text.substring(text.indexOf(':') + 1).split(">")
                : new String[] {"0.5,0.5"};
        touch(view, points);
        runClock(1000);
        drawTextures(decor);
        return settle(activity);
    }

    /**
     * The view that the step names and a user sees: by its text, or with {@code #} by its id or
     * tag, the {@code @n}-th shown one (a tab bar's n-th tab).
     */
    static View find(Activity activity, String text) {
        View decor = activity.getWindow().getDecorView();
        View view = null;
        if (!text.startsWith("#")) {
            view = findByText(decor, text);
        } else {
            String[] name = text.substring(1).split("[=:]", 2)[0].split("@");
            int n = name.length > 1 ? Integer.parseInt(name[1]) : 0;
            List<View> shown = new ArrayList<>();
            findShown(decor, activity.getResources().getIdentifier(name[0], "id", activity.getPackageName()), name[0], shown);
            if (!shown.isEmpty() && shown.get(0) instanceof TabLayout && name.length > 1) {
                // "#tab_layout@1": the second tab, whose icon the user taps.
                TabLayout.Tab tab = ((TabLayout) shown.get(0)).getTabAt(n);
                view = tab == null ? null : tab.view;
            } else {
                view = n < shown.size() ? shown.get(n) : null;
            }
        }
        if (view == null || !view.isShown()) {
            throw new AssertionError("\"" + text + "\" is not on the screen");
        }
        return view;
    }

    /** The shown views with the id (none: with the name as their tag), in the order they are drawn in. */
    private static void findShown(View view, int id, String name, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        if (id != 0 ? view.getId() == id : name.equals(view.getTag())) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            findShown(((ViewGroup) view).getChildAt(i), id, name, found);
        }
    }

    /** Whether a touch on the view does nothing, as it, or the clickable view around it, is disabled. */
    static boolean disabled(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return !view.isEnabled();
    }

    /**
     * A finger on the view's window: it goes down at the first point (fractions of the view's width
     * and height), moves to each next point over a few frames, and lifts at the last. Returns the
     * view that took the touch as it went down.
     */
    private static View touch(View view, String[] points) {
        View window = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float[][] xy = new float[points.length][];
        for (int i = 0; i < points.length; i++) {
            String[] fractions = points[i].split(",");
            xy[i] = new float[] {at[0] + Float.parseFloat(fractions[0].trim()) * view.getWidth(),
                    at[1] + Float.parseFloat(fractions[1].trim()) * view.getHeight()};
        }
        long down = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, xy[0][0], xy[0][1], 0));
        View took = window;
        // Each view group keeps the child that took the touch until the finger lifts.
        for (Object target; took instanceof ViewGroup && (target = ReflectionHelpers.getField(took, "mFirstTouchTarget")) != null; ) {
            took = ReflectionHelpers.getField(target, "child");
        }
        for (int i = 1; i < xy.length; i++) {
            for (int step = 1; step <= 10; step++) {
                runClock(16);
                window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                        android.view.MotionEvent.ACTION_MOVE, xy[i - 1][0] + (xy[i][0] - xy[i - 1][0]) * step / 10,
                        xy[i - 1][1] + (xy[i][1] - xy[i - 1][1]) * step / 10, 0));
            }
        }
        float[] last = xy[xy.length - 1];
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, last[0], last[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
        return took;
    }

    /**
     * The device's keys: {@code !back}, the Back button, pressed and let go on the window; {@code
     * !launch}, the app's icon, which starts the launcher activity again once the app has closed.
     */
    private static Activity key(Activity activity, String key) {
        if ("!back".equals(key)) {
            View window = activity.getWindow().getDecorView();
            window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
            runClock(1000);
            return settle(activity);
        }
        if (!"!launch".equals(key)) {
            throw new AssertionError("\"" + key + "\" is no key of the device");
        }
        if (started.stream().anyMatch(controller -> !controller.get().isFinishing())) {
            throw new AssertionError("the app is still open");
        }
        closeApp();
        return launchTheApp();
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

    /** The device's log buffer, while this run keeps one. */
    private static java.io.PrintStream logBuffer;
    /** A log line's time, as {@code logcat -v time} gives it. */
    private static final java.time.format.DateTimeFormatter LOG_TIME = java.time.format.DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS");

    /**
     * Starts the device's log buffer as the app starts: from then on, each line logged through
     * android.util.Log goes, after its time as {@code logcat -v time} gives it, into the file that
     * the LOGCAT_BUFFER environment variable names (set in the pom), which the device's logcat
     * (stubs/bin/logcat) prints.
     */
    public static void keepLog() {
        ShadowLog.setTimeSupplier(() -> java.time.LocalDateTime.now().format(LOG_TIME));
        String buffer = System.getenv("LOGCAT_BUFFER");
        if (buffer != null) {
            if (logBuffer != null) {
                logBuffer.close();
            }
            try {
                logBuffer = new java.io.PrintStream(new java.io.FileOutputStream(buffer), true, StandardCharsets.UTF_8);
            } catch (java.io.FileNotFoundException e) {
                throw new java.io.UncheckedIOException(e);
            }
            ShadowLog.stream = logBuffer;
        }
    }

    /** Launches the launcher activity as the system does and returns the activity that shows. */
    static Activity launch() {
        // 2 GB free on the app's storage, where the clip folder is.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 1_000_000, 500_000, 500_000);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera2Device();
        addAvcDecoder();
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, Microphone::new));
        ShadowContentResolver.registerProviderInternal("media", new MediaStore());
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            long duration = mp4DurationMs(ReflectionHelpers.getField(source, "dataSource"));
            return duration < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) duration, 0);
        });
        return launchTheApp();
    }

    /** Starts the launcher activity, as tapping the app's icon does, and returns the activity that shows. */
    private static Activity launchTheApp() {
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
     * Lets the system answer what the activity asked of it: the permission dialog is answered, an
     * intent for another app (the browser, the system's settings) is printed as what opens, and a
     * started activity of the app is started.
     */
    static Activity settle(Activity activity) {
        android.content.Intent intent = Shadows.shadowOf(activity).peekNextStartedActivity();
        if (intent != null && intent.getComponent() == null) {
            Shadows.shadowOf(activity).getNextStartedActivity();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                answerPermissions(activity, grantPermissions);
            } else {
                String action = String.valueOf(intent.getAction());
                System.out.println("opens in another app: " + action.substring(action.lastIndexOf('.') + 1)
                        + (intent.getData() != null ? " " + intent.getData() : ""));
            }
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
        long end = System.currentTimeMillis() + 10000;
        while (networkMonitors().isEmpty()) {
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
        sendConnectivityBroadcast();
    }

    /** The app's receivers that listen for the system's connectivity broadcast. */
    private static List<android.content.BroadcastReceiver> networkMonitors() {
        List<android.content.BroadcastReceiver> monitors = new ArrayList<>();
        for (var receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                monitors.add(receiver.broadcastReceiver);
            }
        }
        return monitors;
    }

    private static void sendConnectivityBroadcast() {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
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

    /**
     * The device's encoders, as it has them from the start: HEVC and AVC video (surface input) and
     * AAC audio. The host has no coders of its own. A video encoder's output is its input (the
     * camera's frames come to it coded, see Encoder), and the AVC encoder's output format holds the
     * SPS and PPS of the camera's picture at the configured size (csd-0, csd-1), as a device's
     * gives them. The AAC encoder gives an AAC-LC frame of silence for each buffer of PCM (1024
     * samples), and its output format holds the AudioSpecificConfig (csd-0): LC, 48 kHz, stereo, as
     * the app configures it. The Application's start adds them, before the app lists the encoders.
     */
    public static void addEncoders() {
        addEncoder("c2.host.hevc.encoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080));
        addEncoder("c2.host.avc.encoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080));
        addEncoder("c2.host.aac.encoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2));
    }

    /** AAC-LC's silent frame for a channel pair: two channels with no bands, then the end. */
    private static final byte[] AAC_SILENCE = {0x20, 0, 0, 0, 0, 0, 0x0e};
    /** The AudioSpecificConfig of AAC-LC at 48 kHz, stereo. */
    private static final byte[] AAC_CONFIG = {0x11, (byte) 0x90};

    private static void addEncoder(String name, MediaFormat format) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        boolean video = mime.startsWith("video/");
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setIsEncoder(true);
        if (video) {
            capabilities.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name).setIsEncoder(true).setCapabilities(capabilities.build()).build());
        // Large enough for the app's 4096-byte PCM buffers and the camera's coded frames (40 kB at 1920x1080).
        int size = video ? 256 * 1024 : 8192;
        ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(size, size, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                if (video) {
                    out.put(in);
                } else if (in.hasRemaining()) {
                    out.put(AAC_SILENCE);
                }
            }

            @Override
            public void onConfigured(MediaFormat output, Surface surface, MediaCrypto crypto, int flags) {
                if (mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    byte[][] picture = Encoder.picture(output.getInteger(MediaFormat.KEY_WIDTH), output.getInteger(MediaFormat.KEY_HEIGHT));
                    output.setByteBuffer("csd-0", ByteBuffer.wrap(picture[0]));
                    output.setByteBuffer("csd-1", ByteBuffer.wrap(picture[1]));
                } else if (!video) {
                    output.setByteBuffer("csd-0", ByteBuffer.wrap(AAC_CONFIG));
                }
            }
        }));
    }

    /**
     * The host's camera-to-encoder path: on a device the preview renderer draws each camera frame
     * into a video encoder's input surface, and the encoder emits its codec config, then a coded
     * frame for each. Robolectric has no input surface, so while a video encoder configured for
     * surface input runs, a thread queues the camera's picture as H.264 (a plain grey picture at the
     * configured size, coded once per size by jcodec's encoder): its codec config (SPS and PPS), then
     * the picture as a key frame every 33 ms, stamped with the monotonic clock that the audio
     * timestamps use. The host has no HEVC coder: an HEVC encoder gets the same. Registered in
     * robolectric.properties.
     */
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        /** The camera's picture coded at each size. */
        private static final Map<String, byte[][]> pictures = new ConcurrentHashMap<>();
        @RealObject private MediaCodec codec;
        /** The camera's picture at this encoder's size, while it takes surface input. */
        private byte[][] picture;
        private volatile Thread camera;
        /** True for an audio encoder, which marks each of its frames a sync frame, as a device's does. */
        private boolean audioEncoder;
        /** The bytes that the camera's frames have put into this encoder. */
        private final java.util.concurrent.atomic.AtomicLong fed = new java.util.concurrent.atomic.AtomicLong();

        /** The bytes that the camera's frames have put into the codec. */
        static long bytesFed(MediaCodec codec) {
            return ((Encoder) org.robolectric.shadow.api.Shadow.extract(codec)).fed.get();
        }

        /** The camera's picture at the size, coded: its SPS, PPS and IDR slice, each after a start code. */
        static byte[][] picture(int width, int height) {
            return pictures.computeIfAbsent(width + "x" + height, size -> {
                org.jcodec.codecs.h264.H264Encoder encoder = org.jcodec.codecs.h264.H264Encoder.createH264Encoder();
                org.jcodec.common.model.Picture grey = org.jcodec.common.model.Picture.create(width, height,
                        org.jcodec.common.model.ColorSpace.YUV420J);
                ByteBuffer coded = encoder.encodeIDRFrame(grey, ByteBuffer.allocate(encoder.estimateBufferSize(grey)));
                return org.jcodec.codecs.h264.H264Utils.splitFrame(coded).stream()
                        .map(unit -> ByteBuffer.allocate(4 + unit.remaining()).putInt(1).put(unit).array()).toArray(byte[][]::new);
            });
        }

        @Implementation(minSdk = 27)
        @Override
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                Object descramblerBinder, int flags) {
            super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
            List<String> names = java.util.Arrays.asList(keys);
            int color = names.indexOf(MediaFormat.KEY_COLOR_FORMAT);
            boolean surfaceInput = (flags & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0 && color >= 0
                    && Integer.valueOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface).equals(values[color]);
            picture = surfaceInput ? picture((Integer) values[names.indexOf(MediaFormat.KEY_WIDTH)],
                    (Integer) values[names.indexOf(MediaFormat.KEY_HEIGHT)]) : null;
            int mime = names.indexOf(MediaFormat.KEY_MIME);
            audioEncoder = (flags & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0 && mime >= 0
                    && String.valueOf(values[mime]).startsWith("audio/");
        }

        /** The output takes the input's flags; an AAC frame decodes on its own, so it is a sync frame. */
        @Implementation
        @Override
        protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
            super.native_queueInputBuffer(index, offset, size, presentationTimeUs,
                    audioEncoder && size > 0 ? flags | MediaCodec.BUFFER_FLAG_KEY_FRAME : flags);
        }

        @Implementation
        @Override
        protected void native_start() {
            super.native_start();
            if (picture != null) {
                camera = new Thread(this::feed, "camera frames");
                camera.setDaemon(true);
                camera.start();
            }
        }

        @Implementation
        protected void native_stop() {
            camera = null;
        }

        @Implementation
        protected void native_release() {
            camera = null;
        }

        private void feed() {
            byte[] config = ByteBuffer.allocate(picture[0].length + picture[1].length).put(picture[0]).put(picture[1]).array();
            boolean configured = false;
            while (camera == Thread.currentThread()) {
                try {
                    int index = codec.dequeueInputBuffer(10_000);
                    if (index >= 0) {
                        byte[] frame = configured ? picture[2] : config;
                        codec.getInputBuffer(index).put(frame);
                        codec.queueInputBuffer(index, 0, frame.length, System.nanoTime() / 1000,
                                configured ? MediaCodec.BUFFER_FLAG_KEY_FRAME : MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                        fed.addAndGet(frame.length);
                        configured = true;
                    }
                } catch (IllegalStateException e) {
                    // stopped or released meanwhile
                }
                try {
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** The password of the stand-in servers' key store. */
    static final char[] KEY_PASSWORD = "changeit".toCharArray();
    /** The port of an event's control server, which the app uses with the event's address. */
    static final int EVENT_CONTROL_PORT = 11500;
    /** The port of the start's station control server, which the user types on the connection page. */
    static final int STATION_CONTROL_PORT = 11501;
    private static KeyStore serverKey;

    /**
     * The stand-in servers' key, with a certificate for 127.0.0.1 made once by the JDK's keytool.
     * The certificate is installed in the device's system CA store, as a station's operator has it
     * installed (a portal's CA is there already), and in the trust store of the app's HTTPS and
     * WebSocket clients (the JVM's here), as a device trusts the services' certificates.
     */
    static synchronized KeyStore serverKey() throws Exception {
        if (serverKey != null) {
            return serverKey;
        }
        Path dir = Files.createTempDirectory("servers");
        Path keys = dir.resolve("server.p12");
        Path trustFile = dir.resolve("trust.p12");
        for (Path path : new Path[] {dir, keys, trustFile}) {
            path.toFile().deleteOnExit();
        }
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.toString(),
                "-storepass", new String(KEY_PASSWORD), "-keypass", new String(KEY_PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            key.load(in, KEY_PASSWORD);
        }
        SystemCaStore.INSTALLED.put("station", key.getCertificate("server"));
        if (Security.getProvider("SystemCaStore") == null) {
            Security.addProvider(new Provider("SystemCaStore", "1.0", "Android's system CA store") {
                {
                    put("KeyStore.AndroidCAStore", SystemCaStore.class.getName());
                }
            });
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("services", key.getCertificate("server"));
        try (OutputStream out = Files.newOutputStream(trustFile)) {
            trust.store(out, KEY_PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(KEY_PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        serverKey = key;
        return key;
    }

    /** The stand-in servers' TLS, with the key of serverKey(). */
    static SSLContext serverTls() throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(serverKey(), KEY_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Android's system CA store ("AndroidCAStore"), where the app finds the CA certificates for a
     * station server; the host here has none, so this one holds the certificates installed in it.
     */
    public static final class SystemCaStore extends KeyStoreSpi {
        static final Map<String, Certificate> INSTALLED = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());

        @Override
        public java.security.Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return INSTALLED.get(alias);
        }

        @Override
        public java.util.Date engineGetCreationDate(String alias) {
            return INSTALLED.containsKey(alias) ? new java.util.Date(0) : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, java.security.Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        @Override
        public java.util.Enumeration<String> engineAliases() {
            return java.util.Collections.enumeration(INSTALLED.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return INSTALLED.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return INSTALLED.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return INSTALLED.containsKey(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Certificate> entry : INSTALLED.entrySet()) {
                if (entry.getValue().equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /**
     * The event service stand-in over HTTPS with two events, "Morning show" running and "Rehearsal"
     * stopped, and config.json in the external files dir naming it as the app reads it (added to the
     * user's config.json, where -Dconfig gave one).
     */
    static EventServer startEventService(SSLContext tls) throws Exception {
        EventServer server = new EventServer("access-0", "refresh-0");
        server.start(0, tls);
        server.putEvent("ev-1", "Morning show", "Running", "127.0.0.1:1", null, null);
        server.putEvent("ev-2", "Rehearsal", "Stopped", "127.0.0.1:1", null, null);
        File config = deviceConfig();
        org.json.JSONObject json = new org.json.JSONObject(config.exists()
                ? new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8) : "{}");
        if (json.optJSONObject("Event") == null) {
            json.put("Event", new org.json.JSONObject());
        }
        json.getJSONObject("Event").put("EventManagerAPIURL", server.getApiUrl());
        Files.write(config.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // The app reads config.json when it starts, and it started before this could write it.
        AppConfig.getInstance().init(RuntimeEnvironment.getApplication());
        return server;
    }

    /** config.json in the app's external files dir, where a user copies it onto the device. */
    static File deviceConfig() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "config.json");
    }

    /**
     * The cloud video signaling stand-in for the events' return video, which takes the event
     * service's access token; the AWS SDK finds its endpoints through a regions file.
     */
    static KvsServer startSignaling(SSLContext tls, EventServer events) throws Exception {
        KvsServer kvs = new KvsServer("ap-northeast-1", "program-1", events::getAccessToken);
        kvs.start(tls);
        File regions = File.createTempFile("regions", ".xml");
        regions.deleteOnExit();
        kvs.writeRegionsFile(regions);
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.getPath());
        return kvs;
    }

    /**
     * An FTP server on 127.0.0.1 with user "cam" (password "pw") writing into root, through the
     * file system given (null: the disk's).
     */
    static FtpServer startFtp(File root, FileSystemFactory files) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        if (files != null) {
            factory.setFileSystem(files);
        }
        BaseUser user = new BaseUser();
        user.setName("cam");
        user.setPassword("pw");
        user.setHomeDirectory(root.getPath());
        user.setAuthorities(java.util.Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    static int ftpPort(FtpServer ftp) {
        return ((DefaultFtpServer) ftp).getListener("default").getPort();
    }

    /**
     * The stand-in servers of stubs/ on 127.0.0.1, for -Dservers, each printing where it is: a
     * station's control server over TLS, which gives a device that logs in the FTP server and a
     * thumbnail session, as a server's operator would, prints each thumbnail that it receives, and
     * sends the app's own streams to the media server; the FTP server, into target/ftp; the media
     * server, a UDP socket that prints what it receives; the event service with a running and a
     * stopped event, and for the running one its control server (at the port the app uses),
     * switcher and cloud signaling.
     */
    static void startServers() throws Exception {
        SSLContext tls = serverTls();
        File ftpRoot = new File("target/ftp");
        ftpRoot.mkdirs();
        FtpServer ftp = startFtp(ftpRoot.getAbsoluteFile(), null);
        System.out.println("FTP server: 127.0.0.1:" + ftpPort(ftp) + ", user cam, password pw, into " + ftpRoot);
        java.net.DatagramSocket media = new java.net.DatagramSocket(0, java.net.InetAddress.getLoopbackAddress());
        System.out.println("media server: UDP 127.0.0.1:" + media.getLocalPort());
        daemon("media server", () -> {
            long received = 0;
            for (long printed = 0; ; ) {
                java.net.DatagramPacket packet = new java.net.DatagramPacket(new byte[65536], 65536);
                media.receive(packet);
                received += packet.getLength();
                if (System.currentTimeMillis() - printed >= 1000) {
                    System.out.println("media server: " + received + " bytes received");
                    printed = System.currentTimeMillis();
                }
            }
        });
        ControlServer station = new ControlServer("operator", "secret");
        int port = station.startTls(STATION_CONTROL_PORT, serverKey(), KEY_PASSWORD);
        station.setStreamDestination("127.0.0.1", media.getLocalPort());
        System.out.println("control server (Station server): host 127.0.0.1, port " + port + ", user operator, password secret");
        daemon("operator", () -> {
            int printed = 0;
            for (ControlServer.Session seen = null; ; ) {
                ControlServer.Session device = station.awaitDevice(1000);
                if (device != null && device != seen) {
                    seen = device;
                    device.sendFtpSetting("FTP server", "127.0.0.1", ftpPort(ftp), "cam", "pw", true, "upload", false);
                    device.startThumbnail(320, 180, 1000);
                    System.out.println("control server: device linked; FTP server and thumbnail session given");
                    printed = 0;
                }
                for (List<byte[]> thumbnails = seen == null ? List.of() : seen.getThumbnails(); printed < thumbnails.size(); printed++) {
                    byte[] jpeg = thumbnails.get(printed);
                    java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
                    System.out.println("control server: thumbnail " + (image == null ? "(no JPEG)"
                            : image.getWidth() + "x" + image.getHeight()) + ", " + jpeg.length + " bytes");
                }
                Thread.sleep(1000);
            }
        });
        EventServer events = startEventService(tls);
        new ControlServer(LoginMode.SONY_ID.getAuthUsername(), events::getAccessToken)
                .startTls(EVENT_CONTROL_PORT, serverKey(), KEY_PASSWORD);
        SwitcherServer switcher = new SwitcherServer(events::getAccessToken);
        switcher.start(0, tls);
        switcher.setTally(java.util.Arrays.asList("cam1"), java.util.Arrays.asList("cam2"));
        switcher.setLevels(-3, -40);
        KvsServer kvs = startSignaling(tls, events);
        events.putEvent("ev-1", "Morning show", "Running", "127.0.0.1", kvs.getHostAndPort(), switcher.getHostAndPort());
        System.out.println("event service: " + events.getApiUrl() + " (any sign-in), events \"Morning show\" (running,"
                + " control server 127.0.0.1:" + EVENT_CONTROL_PORT + ", switcher " + switcher.getHostAndPort()
                + ", signaling " + kvs.getHostAndPort() + ") and \"Rehearsal\" (stopped)");
    }

    private interface Work {
        void run() throws Exception;
    }

    private static void daemon(String name, Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Exception e) {
                System.out.println(name + ": " + e);
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** The movie's duration in ms as its MP4 header (moov/mvhd) holds it, or -1 for no MP4. */
    static long mp4DurationMs(String path) {
        try {
            ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path)));
            for (int box = 0, end = file.limit(); box + 8 <= end; ) {
                // A size of 1: the box's 64-bit size follows its type (a large mdat).
                long size = file.getInt(box) == 1 ? file.getLong(box + 8) : file.getInt(box);
                int type = file.getInt(box + 4);
                if (type == 0x6d6f6f76) {  // moov: look inside
                    end = (int) (box + size);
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
     * The system's media store, the {@code media} authority: a delete by selection answers with the
     * rows it removed, none for the clip folder, as the media store does not index app-specific
     * storage (Robolectric's own throws when no row matches).
     */
    public static class MediaStore extends ContentProvider {
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * The device's MP4 muxer (Robolectric's writes the samples back to back, with no MP4 boxes):
     * jcodec's MP4 muxer writes each recording as an MP4 with the tracks that the app adds, H.264
     * video (an avc1 track with the SPS and PPS of the format's csd-0 and csd-1) and AAC audio (an
     * mp4a track with the format's AudioSpecificConfig, csd-0), and its header (moov) at stop. As
     * in a device's muxer, a sample lasts until the next one of its track, and the last one as long
     * as the one before it; each track's time runs from its first sample. Registered in
     * robolectric.properties.
     */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        private static final Map<Long, Movie> movies = new ConcurrentHashMap<>();
        @RealObject private MediaMuxer muxer;

        static {
            // jcodec warns that it makes no mp4a config from ADTS headers (the format's is there); it
            // logs only what is above its level.
            org.jcodec.common.logging.Logger.setLevel(org.jcodec.common.logging.LogLevel.WARN);
        }

        @Override
        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            super.__constructor__(path, format);
            movies.put(ReflectionHelpers.getField(muxer, "mNativeObject"), new Movie(path));
        }

        @Implementation
        protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
            Map<String, Object> format = new java.util.HashMap<>();
            for (int i = 0; i < keys.length; i++) {
                format.put(keys[i], values[i]);
            }
            movies.get(handle).addTrack(format);
            return ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
        }

        @Implementation
        protected static void nativeWriteSampleData(long handle, int track, ByteBuffer data, int offset,
                int size, long timeUs, int flags) {
            byte[] sample = new byte[size];
            data.duplicate().position(offset).get(sample);
            movies.get(handle).write(track, sample, timeUs, (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
        }

        @Implementation
        protected static void nativeStop(long handle) {
            ShadowMediaMuxer.nativeStop(handle);
            movies.remove(handle).finish();
        }

        /** One recording as jcodec writes it. */
        private static final class Movie {
            private final org.jcodec.common.io.FileChannelWrapper file;
            private final org.jcodec.containers.mp4.muxer.MP4Muxer mp4;
            private final List<Track> tracks = new ArrayList<>();

            /** A track, with its sample held until the next one's time gives its duration. */
            private static final class Track {
                org.jcodec.common.MuxerTrack out;
                /** The SPS and PPS that go before the first sample of a video track, where jcodec reads them. */
                byte[] config;
                long start = -1;
                long duration;
                org.jcodec.common.model.Packet held;
            }

            Movie(String path) throws IOException {
                file = org.jcodec.common.io.NIOUtils.writableChannel(new File(path));
                mp4 = org.jcodec.containers.mp4.muxer.MP4Muxer.createMP4MuxerToChannel(file);
            }

            void addTrack(Map<String, Object> format) {
                Track track = new Track();
                if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(format.get(MediaFormat.KEY_MIME))) {
                    track.out = mp4.addVideoTrack(org.jcodec.common.Codec.H264, org.jcodec.common.VideoCodecMeta.createSimpleVideoCodecMeta(
                            new org.jcodec.common.model.Size((Integer) format.get(MediaFormat.KEY_WIDTH), (Integer) format.get(MediaFormat.KEY_HEIGHT)),
                            org.jcodec.common.model.ColorSpace.YUV420));
                    ByteBuffer sps = (ByteBuffer) format.get("csd-0");
                    ByteBuffer pps = (ByteBuffer) format.get("csd-1");
                    track.config = ByteBuffer.allocate(sps.remaining() + pps.remaining()).put(sps.duplicate()).put(pps.duplicate()).array();
                } else {
                    org.jcodec.containers.mp4.muxer.CodecMP4MuxerTrack audio = mp4.addCompressedAudioTrack(org.jcodec.common.Codec.AAC,
                            new org.jcodec.common.AudioFormat((Integer) format.get(MediaFormat.KEY_SAMPLE_RATE), 16,
                                    (Integer) format.get(MediaFormat.KEY_CHANNEL_COUNT), true, false));
                    audio.getEntries().get(0).add(org.jcodec.codecs.mpeg4.mp4.EsdsBox.createEsdsBox(
                            ((ByteBuffer) format.get("csd-0")).duplicate(), 0x40, 0, 0, 0, audio.getTrackId()));
                    track.out = audio;
                }
                tracks.add(track);
            }

            void write(int index, byte[] sample, long timeUs, boolean key) {
                Track track = tracks.get(index);
                if (track.start < 0) {
                    track.start = timeUs;
                    if (track.config != null) {
                        sample = ByteBuffer.allocate(track.config.length + sample.length).put(track.config).put(sample).array();
                    }
                }
                long time = timeUs - track.start;
                if (track.held != null) {
                    track.duration = time - track.held.getPts();
                    add(track);
                }
                track.held = org.jcodec.common.model.Packet.createPacket(ByteBuffer.wrap(sample), time, 1_000_000, 0, 0,
                        key || track.config == null ? org.jcodec.common.model.Packet.FrameType.KEY
                                : org.jcodec.common.model.Packet.FrameType.INTER, null);
            }

            /** Gives jcodec the track's held sample, lasting the track's duration. */
            private static void add(Track track) {
                track.held.setDuration(track.duration);
                try {
                    track.out.addFrame(track.held);
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }

            void finish() {
                tracks.stream().filter(track -> track.held != null).forEach(Movie::add);
                try (org.jcodec.common.io.FileChannelWrapper closing = file) {
                    mp4.finish();
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }
        }
    }

    /**
     * The device's cameras as android.hardware.Camera opens them: while one previews, it gives a
     * preview callback a frame every 33 ms, NV21 of a plain grey picture at the preview size, on
     * the looper of the thread that opened it (the main looper if that has none), as a device's
     * camera delivers its events. Registered in robolectric.properties.
     */
    @Implements(Camera.class)
    public static class LegacyCamera extends ShadowCamera {
        private Handler events;
        /** This preview's run, while it previews. */
        private volatile Object preview;

        @Implementation
        protected static Camera open() {
            return open(0);
        }

        @Implementation
        protected static Camera open(int id) {
            Camera camera = ShadowCamera.open(id);
            ((LegacyCamera) org.robolectric.shadow.api.Shadow.extract(camera)).events =
                    new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
            return camera;
        }

        @Implementation
        @Override
        protected void startPreview() {
            super.startPreview();
            Camera.Size size = getParameters().getPreviewSize();
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            java.util.Arrays.fill(frame, (byte) 128);
            Object run = new Object();
            preview = run;
            java.util.concurrent.atomic.AtomicBoolean queued = new java.util.concurrent.atomic.AtomicBoolean();
            daemon("camera preview", () -> {
                // Until the preview stops, or the looper's thread has ended with the app.
                while (preview == run && events.getLooper().getThread().isAlive()) {
                    // A frame that the looper has not taken yet is dropped, as a device drops frames.
                    if (!queued.getAndSet(true)) {
                        events.post(() -> {
                            queued.set(false);
                            if (preview == run) {
                                invokePreviewCallback(frame);
                            }
                        });
                    }
                    Thread.sleep(33);
                }
            });
        }

        @Implementation
        @Override
        protected void stopPreview() {
            preview = null;
            super.stopPreview();
        }

        @Implementation
        @Override
        protected void release() {
            preview = null;
            super.release();
        }
    }

    /** The microphone's recordings, one for each AudioRecord that has read. */
    private static final Map<AudioRecord, Microphone> microphones = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /**
     * The device's microphone as an AudioRecord reads it: silence, recorded in real time from the
     * record's first read at its sample rate, channel count and sample size. A blocking read returns
     * once what it asks for has been recorded (with what there is, if its thread is interrupted);
     * a non-blocking one returns what has been recorded since the last read, in whole frames.
     */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final long started = System.nanoTime();
        private final int frameBytes;
        private final long sampleRate;
        private long taken;

        Microphone(AudioRecord record) {
            frameBytes = record.getChannelCount() * AudioFormat.getBytesPerSample(record.getAudioFormat());
            sampleRate = record.getSampleRate();
        }

        @Override
        public synchronized int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
            int size = Math.min(buffer.remaining(), sizeInBytes) / frameBytes * frameBytes;
            // The time left until the frames that the read asks for have all been recorded.
            long wait = ((taken + size) / frameBytes * 1_000_000_000L + sampleRate - 1) / sampleRate - (System.nanoTime() - started);
            if (isBlocking && wait > 0) {
                try {
                    java.util.concurrent.TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            long recorded = (System.nanoTime() - started) * sampleRate / 1_000_000_000L * frameBytes;
            size = (int) Math.min(size, recorded - taken);
            taken += size;
            buffer.put(new byte[size]);
            return size;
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
     * focus state, as a device reports it (a focus trigger scans, then locks; a cancel ends it),
     * and an image reader that the request targets gets the captured image (see StillImage).
     */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class DeviceCaptureSession extends ShadowCameraCaptureSessionImpl {
        /** The request the device repeats for the preview, while its session is open. */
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
            for (Surface target : request.getTargets()) {
                if (target.getClass().getEnclosingClass() == ShadowImageReader.class) {
                    // An image reader's surface: the capture is a frame posted to it, and its listener hears of it.
                    target.unlockCanvasAndPost(target.lockCanvas(null));
                }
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

        @Implementation
        @Override
        protected void close() {
            repeating = null;
            super.close();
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

    /**
     * An image that a camera put into an ImageReader (Robolectric's has no planes): a JPEG reader's
     * image is a JPEG of a plain grey picture of the reader's size (made once per size by
     * javax.imageio), in its one plane. Registered in robolectric.properties.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class StillImage extends ShadowImageReader.ShadowSurfaceImage {
        private static final Map<String, ByteBuffer> jpegs = new ConcurrentHashMap<>();

        @Implementation
        protected android.media.Image.Plane[] getPlanes() {
            if (getFormat() != android.graphics.ImageFormat.JPEG) {
                return new android.media.Image.Plane[0];
            }
            ByteBuffer jpeg = jpegs.computeIfAbsent(getWidth() + "x" + getHeight(), size -> {
                java.awt.image.BufferedImage grey = new java.awt.image.BufferedImage(getWidth(), getHeight(),
                        java.awt.image.BufferedImage.TYPE_3BYTE_BGR);
                java.util.Arrays.fill(((java.awt.image.DataBufferByte) grey.getRaster().getDataBuffer()).getData(), (byte) 128);
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                try {
                    javax.imageio.ImageIO.write(grey, "jpg", out);
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
                return ByteBuffer.wrap(out.toByteArray());
            }).asReadOnlyBuffer();
            return new android.media.Image.Plane[] {new android.media.Image.Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return jpeg; }
            }};
        }
    }

    /**
     * The host's browser engine behind a WebView, where Robolectric's loads nothing: on the
     * browser's thread an http(s) page is requested, and each redirect goes to the app's
     * WebViewClient, which may take it (shouldOverrideUrlLoading); a page that loads is started and
     * finished. A page of the app's assets runs its scripts in Rhino, with the objects that the app
     * gave the view (their @JavascriptInterface methods) under their names. The client hears of
     * each step on the main thread, as on a device. Registered in robolectric.properties.
     */
    @Implements(WebView.class)
    public static class Browser extends ShadowWebView {
        private static final String ASSETS = "file:///android_asset/";
        @RealObject private WebView view;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            daemon("browser", () -> load(url));
        }

        private void load(String url) throws Exception {
            for (int redirects = 0; redirects < 10; redirects++) {
                if (!url.startsWith(ASSETS)) {
                    java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                    connection.setInstanceFollowRedirects(false);
                    int status = connection.getResponseCode();
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (status / 100 == 3 && location != null) {
                        String next = java.net.URI.create(url).resolve(location).toString();
                        if (onMain(() -> getWebViewClient().shouldOverrideUrlLoading(view, redirect(next))) || !next.startsWith("http")) {
                            return;
                        }
                        url = next;
                        continue;
                    }
                }
                String page = url;
                onMainRun(() -> getWebViewClient().onPageStarted(view, page, null));
                if (url.startsWith(ASSETS)) {
                    try (InputStream in = view.getContext().getAssets().open(url.substring(ASSETS.length()))) {
                        runScripts(new String(in.readAllBytes(), StandardCharsets.UTF_8), url);
                    }
                }
                onMainRun(() -> getWebViewClient().onPageFinished(view, page));
                return;
            }
        }

        /** Runs the page's inline scripts with the app's objects given to the view. */
        private void runScripts(String html, String url) {
            org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
            try {
                org.mozilla.javascript.Scriptable scope = js.initStandardObjects();
                Map<String, Object> objects = ReflectionHelpers.getField(this, "javascriptInterfaces");
                for (Map.Entry<String, Object> object : objects.entrySet()) {
                    org.mozilla.javascript.NativeObject bridge = new org.mozilla.javascript.NativeObject();
                    for (java.lang.reflect.Method method : object.getValue().getClass().getMethods()) {
                        if (method.isAnnotationPresent(JavascriptInterface.class)) {
                            method.setAccessible(true);
                            bridge.put(method.getName(), bridge, new org.mozilla.javascript.BaseFunction() {
                                @Override
                                public Object call(org.mozilla.javascript.Context context, org.mozilla.javascript.Scriptable scope,
                                        org.mozilla.javascript.Scriptable thisObject, Object[] args) {
                                    Object[] values = new Object[method.getParameterCount()];
                                    for (int i = 0; i < values.length && i < args.length; i++) {
                                        values[i] = org.mozilla.javascript.Context.jsToJava(args[i], method.getParameterTypes()[i]);
                                    }
                                    try {
                                        return method.invoke(object.getValue(), values);
                                    } catch (ReflectiveOperationException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            });
                        }
                    }
                    scope.put(object.getKey(), scope, bridge);
                }
                java.util.regex.Matcher script = java.util.regex.Pattern.compile("<script>(.*?)</script>",
                        java.util.regex.Pattern.DOTALL).matcher(html);
                while (script.find()) {
                    js.evaluateString(scope, script.group(1), url, 1, null);
                }
            } finally {
                org.mozilla.javascript.Context.exit();
            }
        }

        /** Runs the call on the main thread, as the app's WebViewClient is called, and gives its answer. */
        private static <T> T onMain(java.util.concurrent.Callable<T> call) throws Exception {
            java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(call);
            new Handler(Looper.getMainLooper()).post(task);
            return task.get();
        }

        private static void onMainRun(Runnable call) throws Exception {
            onMain(() -> {
                call.run();
                return null;
            });
        }

        private static WebResourceRequest redirect(String url) {
            return new WebResourceRequest() {
                @Override public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
                @Override public boolean isForMainFrame() { return true; }
                @Override public boolean isRedirect() { return true; }
                @Override public boolean hasGesture() { return false; }
                @Override public String getMethod() { return "GET"; }
                @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
            };
        }
    }

    static void print(Activity activity) {
        System.out.print(screen(activity));
    }

    /**
     * What the screen shows: the activity, its fragments and the visible texts, buttons, fields,
     * meters and coloured marks.
     */
    private static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (closed)" : "") + "\n");
        if (activity.isFinishing()) {
            return out.toString();
        }
        if (activity instanceof FragmentActivity) {
            List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                out.append("   fragment ").append(fragment.getClass().getSimpleName()).append('\n');
            }
        }
        View decor = activity.getWindow().getDecorView();
        printViews(decor, decor, out);
        return out.toString();
    }

    private static void printViews(View decor, View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TabLayout) {
            TabLayout tabs = (TabLayout) view;
            for (int i = 0; i < tabs.getTabCount(); i++) {
                out.append("   [tab] #").append(view.getResources().getResourceEntryName(view.getId())).append("@").append(i)
                        .append(tabs.getSelectedTabPosition() == i ? " (selected)" : "").append('\n');
            }
            return;
        }
        boolean button = view instanceof Button || view instanceof CompoundButton || view.isClickable();
        if (view instanceof EditText) {
            // A field, by the id that a user types into ("#id=text"): its own, or that of the
            // nearest view around it that the id finds.
            View named = view;
            while ((named.getId() == View.NO_ID || decor.findViewById(named.getId()) != named)
                    && named.getParent() instanceof View) {
                named = (View) named.getParent();
            }
            out.append("   [field] ").append(named.getId() == View.NO_ID ? "" : "#"
                    + view.getResources().getResourceEntryName(named.getId()) + " ")
                    .append('"').append(((EditText) view).getText()).append("\"\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("   ").append(button ? (view.isEnabled() ? "[button] " : "[disabled] ") : "")
                    .append(((TextView) view).getText()).append('\n');
        } else if (view.getId() == R.id.preview_gl_view && DeviceCaptureSession.repeating != null) {
            // The camera's picture: how far it is zoomed (its crop of the sensor), and where it focuses.
            CaptureRequest request = DeviceCaptureSession.repeating;
            Rect crop = request.get(CaptureRequest.SCALER_CROP_REGION);
            android.hardware.camera2.params.MeteringRectangle[] focus = request.get(CaptureRequest.CONTROL_AF_REGIONS);
            out.append(String.format(java.util.Locale.ROOT, "   [preview] zoom %.1fx", crop == null ? 1f : 4032f / crop.width()))
                    .append(focus == null || focus.length == 0 || focus[0].getMeteringWeight() == 0 ? ""
                            : ", focus on (" + focus[0].getRect().centerX() + "," + focus[0].getRect().centerY() + ") of the sensor")
                    .append('\n');
        } else if (view instanceof android.widget.ProgressBar && ((android.widget.ProgressBar) view).isIndeterminate()) {
            // A spinner: the app is at work, and what shows it takes the user's touches meanwhile.
            out.append("   [busy]\n");
        } else if (view instanceof android.widget.ProgressBar && view.getId() != View.NO_ID) {
            // A meter, such as an audio level.
            out.append("   [meter] #").append(view.getResources().getResourceEntryName(view.getId())).append(' ')
                    .append(((android.widget.ProgressBar) view).getProgress()).append('/')
                    .append(((android.widget.ProgressBar) view).getMax()).append('\n');
        } else if (!button && !(view instanceof ViewGroup) && view.getId() != View.NO_ID
                && view.getBackground() instanceof android.graphics.drawable.ColorDrawable) {
            // A plain coloured mark, such as a tally line.
            out.append("   [colour ").append(String.format("#%06X", ((android.graphics.drawable.ColorDrawable) view.getBackground())
                    .getColor() & 0xFFFFFF)).append("] #").append(view.getResources().getResourceEntryName(view.getId())).append('\n');
        } else if (button && !(view instanceof ViewGroup) && (view.getId() != View.NO_ID || view.getTag() instanceof String)) {
            // A button with no text, by its id, or by the tag that the app finds it by.
            out.append("   ").append(view.isEnabled() ? "[button] #" : "[disabled] #").append(view.getId() != View.NO_ID
                    ? view.getResources().getResourceEntryName(view.getId()) : view.getTag()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(decor, group.getChildAt(i), out);
            }
        }
    }

    /** The first visible field in the view. */
    private static EditText findField(View view) {
        if (view instanceof EditText && view.isShown()) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText field = findField(((ViewGroup) view).getChildAt(i));
            if (field != null) {
                return field;
            }
        }
        return null;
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
