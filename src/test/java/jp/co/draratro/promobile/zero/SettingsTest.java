package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.login.LoginConfig;
import app.util.AppConfig;

import appconfig.GlobalDataStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.promobile.zero.activity.CameraActivity;
import jp.co.draratro.promobile.zero.activity.HomeActivity;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.LoginSettingData;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings tab of the home screen. The top menu follows the destination, a page stores
 * its setting under the key the app reads and shows it again, also when the screen is left for the
 * camera, "Help" opens the help page in the browser, and "Save log" zips the logs.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Without this, a value that one test stores, such as the auto upload flag, would still be
     * there for the next test.
     */
    @Before
    public void freshInstall() {
        // The test methods share one process, and the data store keeps its values in memory.
        GlobalDataStore.clearMemory();
    }

    @Test
    public void menuFollowsTheDestinationAndAPageStoresItsSetting() {
        // With the portal destination and no config.json asking for it, the menu has neither the
        // event-only Return entry nor the Save log entry.
        Activity home = openSettings("Portal server");
        assertShown(home, true, "Connection", "Streaming", "Recording", "File transfer", "Camera", "Audio",
                "Help", "About");
        assertShown(home, false, "Return", "Save log");
        tapRow(home, "Help");
        // tapRow does not call Start.settle, so the browser intent stays queued, and
        // getNextStartedActivity removes it here.
        android.content.Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals("help opens in the browser", "android.intent.action.VIEW https://localhost/help",
                help.getAction() + " " + help.getData());

        tapRow(home, "File transfer");
        tapRow(home, "Upload clips automatically");
        assertTrue("auto upload stored", GlobalDataStore.getBoolean(Key.FILE_AUTO_UPLOAD, false));
        // Leaving the page and opening it again makes the check box show what is stored, not the
        // state the tap left on the view.
        back(home);
        tapRow(home, "File transfer");
        assertTrue("auto upload shown", checkBoxOf(home, "Upload clips automatically").isChecked());
        back(home);

        // The connection page changes the destination; back on the top menu, the entries follow.
        tapRow(home, "Connection");
        tapRow(home, "Portal server");
        // The destination choice is clicked directly rather than through tapRow, and the looper is
        // idled so that what the click posted runs before Back leaves the page.
        Start.findByText(home.getWindow().getDecorView(), "Event service").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        back(home);
        // Choosing "Event service" stores M2_LIVE, and the menu entries then change to Return,
        // Connection, Camera and Audio.
        assertEquals(ConnectParam.Destination.M2_LIVE, LoginConfig.getConnectDestination());
        assertShown(home, true, "Return", "Connection", "Camera", "Audio");
        assertShown(home, false, "Streaming", "Recording", "File transfer");
    }

    @Test
    public void leavingForTheCameraStoresWhatWasTyped() {
        Activity home = openSettings("Station server");
        tapRow(home, "Connection");
        TextView host = home.findViewById(R.id.connection_host).findViewById(R.id.login_edittext_value);
        // The text is set with focus but no confirm key is pressed, so the value read below can
        // only have been stored on leaving for the camera.
        host.requestFocus();
        host.setText("camera-host.example");

        // Start.tap settles the activity, so the CameraActivity that the home screen asked for is
        // started and returned.
        Activity camera = Start.tap(home, "#header_moveto_camera_button");
        assertTrue(camera.toString(), camera instanceof CameraActivity);
        LoginSettingData stored = (LoginSettingData) GlobalDataStore.getGlobalData(Key.LOGIN_SETTING_DATA_RX, null);
        assertEquals("camera-host.example", stored.getHostName());
    }

    @Test
    public void aSettingReadWithItsDefaultStaysUnstored() {
        // Choosing the station destination makes getDefaultSettings return the Rx defaults. The
        // next assertions check that reading those defaults wrote nothing under
        // LOGIN_SETTING_DATA_RX.
        GlobalDataStore.putGlobalData(Key.LOGIN_CONNECT_TO, ConnectParam.Destination.RX_STATION);
        assertEquals(AppConfig.getInstance().getInitialLoginSettingDataRx().getHostName(),
                LoginConfig.getDefaultSettings().getHostName());
        assertFalse("nothing stored", GlobalDataStore.hasData(Key.LOGIN_SETTING_DATA_RX));
        assertNull(GlobalDataStore.getGlobalData(Key.LOGIN_SETTING_DATA_RX, null));
    }

    @Test
    public void saveLogZipsTheLogsIntoTheAppFolder() throws Exception {
        // The log button shows when config.json in the app's folder asks for it; the app reads it
        // as it starts, which the test makes it do again after writing the file.
        Context context = RuntimeEnvironment.getApplication();
        File folder = context.getExternalFilesDir(null);
        Files.write(new File(folder, "config.json").toPath(),
                "{\"Log\":{\"GetButtonDisplay\":true}}".getBytes(StandardCharsets.UTF_8));
        // init reads config.json again, so GetButtonDisplay takes effect before the home screen is
        // built.
        AppConfig.getInstance().init(context);
        Activity home = openSettings("Portal server");

        tapRow(home, "Save log");
        View message = null;
        // Polls at most 100 times with a 50 ms sleep, about 5 s in all, and idles the main looper
        // each round so that posted work can show the message.
        for (int i = 0; i < 100 && message == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            message = findByTextStart(home.getWindow().getDecorView(), "Log saved to ");
        }
        assertNotNull("no saved-log message", message);

        // Matches names such as eight digits, an underscore, six digits, then "_log.zip". Exactly
        // one such file must exist, and the message must name its absolute path.
        File[] zips = folder.listFiles((dir, name) -> name.matches("\\d{8}_\\d{6}_log\\.zip"));
        assertEquals(1, zips.length);
        assertEquals("Log saved to " + zips[0].getAbsolutePath(),
                ((TextView) message).getText().toString());
        List<String> entries = new ArrayList<>();
        String logcat = null;
        try (ZipFile zip = new ZipFile(zips[0])) {
            for (FileHeader header : zip.getFileHeaders()) {
                entries.add(header.getFileName());
            }
            // A missing logcat entry leaves logcat null, and the assertNotNull below reports the
            // entry list.
            FileHeader logcatEntry = zip.getFileHeader("app/XDCAM_pocket_logcat.log");
            if (logcatEntry != null) {
                try (java.io.InputStream in = zip.getInputStream(logcatEntry)) {
                    logcat = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        assertTrue(entries.toString(), entries.contains("app/app.log"));
        // The device's logcat, with the line that the app logged through android.util.Log as it started.
        assertNotNull(entries.toString(), logcat);
        // The line format is the one Start.keepLog gives each log line: month-day and time to the
        // millisecond, then priority, tag and message.
        assertTrue("the app's line in the logcat", java.util.regex.Pattern.compile(
                "\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} I/ZeroApp: app is started\\.").matcher(logcat).find());
        // The working folder in internal storage must be gone once the zip is written.
        assertFalse("logWork left", new File(context.getFilesDir(), "logWork").exists());
    }

    /** Starts the app, chooses the destination and goes from the camera to the home screen. */
    private static Activity openSettings(String destination) {
        Activity activity = CameraTest.openCameraScreenOnTheStartsDevice(destination);
        // settle then starts the HomeActivity that the camera screen asked for, and the checks
        // below confirm that the settings flipper is there.
        activity.findViewById(R.id.move_to_home_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity = Start.settle(activity);
        assertTrue(activity.toString(), activity instanceof HomeActivity);
        assertNotNull(activity.findViewById(R.id.settings_menu_view_flipper));
        return activity;
    }

    /** Taps the settings row with this title, as a finger on the row does. */
    private static void tapRow(Activity activity, String title) {
        View row = Start.findByText(activity.getWindow().getDecorView(), title);
        assertNotNull("\"" + title + "\" is not on the screen", row);
        // The title's TextView is usually not clickable itself, so the climb stops at the row that
        // takes the click.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // 400 ms of clock, run in 16 ms frames, lets the page change animate to its end.
        Start.runClock(400);
    }

    private static void back(Activity activity) {
        ((AppCompatActivity) activity).getOnBackPressedDispatcher().onBackPressed();
        Start.runClock(400);
    }

    private static CheckBox checkBoxOf(Activity activity, String title) {
        View row = Start.findByText(activity.getWindow().getDecorView(), title);
        // The check box is a sibling of the title, found through the row that holds both.
        return ((View) row.getParent()).findViewById(R.id.settings_menu_row_check_box);
    }

    private static void assertShown(Activity activity, boolean shown, String... titles) {
        for (String title : titles) {
            View view = Start.findByText(activity.getWindow().getDecorView(), title);
            // findByText skips views that are not shown, so a hidden row counts as absent.
            assertEquals("\"" + title + "\" shown", shown, view != null);
        }
    }

    /**
     * Like Start.findByText but matching a prefix. It searches depth first in child order, skips
     * hidden subtrees and returns the first match.
     */
    private static View findByTextStart(View view, String start) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView
                && ((TextView) view).getText().toString().startsWith(start)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByTextStart(((ViewGroup) view).getChildAt(i), start);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
