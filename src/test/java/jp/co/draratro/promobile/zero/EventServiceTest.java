package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import appconfig.GlobalDataStore;

import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import jp.co.draratro.promobile.zero.common.data.classes.EventDetail;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.LoginMode;
import jp.co.draratro.promobile.zero.common.data.classes.Tokens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.control.ControlServer;
import stubs.event.EventServer;
import stubs.switcher.SwitcherServer;

/**
 * On the event service destination the user signs in through the web dialog, the tokens are
 * stored, the event list shows the service's events and the chosen one is stored; Link & Connect
 * links the device to the event and connects to the event's control server; signing out through
 * the app's sign-out page removes the tokens. The stand-in service is the start's.
 */
@RunWith(RobolectricTestRunner.class)
public class EventServiceTest {

    /** The stand-in services' TLS, with the certificate the device trusts. */
    private static SSLContext tls;

    private EventServer server;

    @Before
    public void startServer() throws Exception {
        tls = Start.serverTls();
        server = Start.startEventService(tls);
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void signInChooseAnEventLinkAndConnectThenSignOut() throws Exception {
        Activity activity = signIn(connectionPage());
        Tokens tokens = GlobalDataStore.getGlobalData(Key.TOKENS, null);
        assertEquals(server.getAccessToken(), tokens.getAccessToken());

        final Activity screen = Start.tap(activity, activity.getString(R.string.select_event_from_here));
        await("the event list", () -> Start.findByText(screen.getWindow().getDecorView(), "Rehearsal") != null);
        Start.tap(screen, "Morning show");
        await("the chosen event stored", () -> GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_DETAIL, null) != null);
        EventDetail chosen = GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_DETAIL, null);
        assertEquals("ev-1", chosen.getId());

        // The list slides out and the connection page shows the event. With "Stream to the event"
        // on, Link & Connect links the device to the event and logs in to the event's control
        // server, at the event's address, with the access token; the camera screen then listens to
        // the event's switcher. Both servers take the service's current access token.
        Start.runClock(1000);
        assertNotNull(Start.findByText(screen.getWindow().getDecorView(), "Morning show"));
        Activity home;
        try (ControlServer control = new ControlServer(LoginMode.SONY_ID.getAuthUsername(), server::getAccessToken);
                SwitcherServer switcher = new SwitcherServer(server::getAccessToken)) {
            control.startTls(Start.EVENT_CONTROL_PORT, Start.serverKey(), Start.KEY_PASSWORD);
            switcher.start(0, tls);
            server.putEvent("ev-1", "Morning show", "Running", "127.0.0.1", null, switcher.getHostAndPort());
            Start.tap(screen, "Stream to the event");
            assertTrue(Start.findByText(screen.getWindow().getDecorView(), "Link and connect").isEnabled());
            Start.tap(screen, "Link and connect");
            Start.announceNetwork();
            ConnectTest.await(() -> control.getDevice() != null);
            ControlServer.Session device = control.getDevice();
            // The service holds the device on the event's first input.
            String deviceId = ((TextView) screen.findViewById(R.id.connection_device_id_value)).getText().toString();
            EventDetail linked = GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_DETAIL, null);
            assertEquals(1, linked.getInputIdFromDeviceId(deviceId));

            // The camera screen's header shows the device online; back on the connection page,
            // Disconnect ends the session.
            Activity camera = Start.tap(screen, "#header_moveto_camera_button");
            assertTrue(camera.findViewById(R.id.login_info_online).isShown());
            camera.findViewById(R.id.move_to_home_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            home = Start.tap(Start.settle(camera), "Connection");
            Start.runClock(1000);
            Start.tap(home, "Disconnect");
            ConnectTest.await(() -> !device.isOpen());
        }

        // Signing out: the dialog opens the app's sign-out page, whose script completes it through
        // the app's bridge.
        Start.tap(home, "Log out");
        View page = home.getWindow().getDecorView();
        await("signed out", () -> GlobalDataStore.getGlobalData(Key.TOKENS, null) == null
                && Start.findByText(page, "Log in") != null);
    }

    /**
     * On the connection page: a device name, "Log in", and the service's sign-in page in the
     * dialog, where the user counts as signed in at once and the page sends the browser back to the
     * app's redirect URI with the code.
     */
    static Activity signIn(Activity activity) throws Exception {
        Start.tap(activity, "#connection_displayname=Camera A");
        activity = Start.tap(activity, "Log in");
        await("tokens stored", () -> GlobalDataStore.getGlobalData(Key.TOKENS, null) != null);
        return activity;
    }

    /** From the first start to the connection page of the settings: destination, home, Connection. */
    static Activity connectionPage() {
        Activity activity = CameraTest.openCameraScreenOnTheStartsDevice("Event service");
        activity.findViewById(R.id.move_to_home_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return Start.tap(Start.settle(activity), "Connection");
    }

    /** Lets the app's requests finish and their answers reach the main thread, up to 10 s. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
