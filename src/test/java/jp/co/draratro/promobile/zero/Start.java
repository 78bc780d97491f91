package jp.co.draratro.promobile.zero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.promobile.zero.activity.EulaActivity;
import jp.co.draratro.promobile.zero.activity.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start on its host here, Robolectric: the manifest's Application starts, the launcher
 * activity is launched, the main looper idles, and the screen that shows is printed. Taps given in
 * {@code -Dtaps="Text one,Text two,#view_id"} are made in order on the views showing those texts
 * (or, with {@code #}, on the view with that id), each followed by the screen that then shows. The device has a back and a front camera; the app's
 * permission request is answered as {@code -Dpermissions=grant} (the default) or {@code deny} says.
 * Run it with the README's start command.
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
        View view = text.startsWith("#")
                ? decor.findViewById(activity.getResources().getIdentifier(text.substring(1), "id", activity.getPackageName()))
                : findByText(decor, text);
        if (view == null || !view.isShown()) {
            throw new AssertionError("\"" + text + "\" is not on the screen");
        }
        view.performClick();
        runClock(1000);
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

    /** Launches the launcher activity as the system does and returns the activity that shows. */
    static Activity launch() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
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
        return settle(controller.get());
    }

    /**
     * Ends the app's activities as the system does when the user leaves the app and it is closed:
     * each is paused, stopped and destroyed, the newest first.
     */
    static void closeApp() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = started.remove(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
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

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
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
