package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;

import appconfig.GlobalDataStore;

import jp.co.draratro.promobile.zero.activity.HomeActivity;
import jp.co.draratro.promobile.zero.common.data.classes.LoginSettingData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import streaming.StreamingManager;
import stubs.control.ControlServer;

/**
 * Logging in to the control server from the settings' connection page, and out again. The
 * portal server's login takes host, user and password (its port is the stored setting that points
 * the app at this machine); the app reaches it over TLS, checks its certificate against the
 * device's system CA store and the certificate's common name against the host, so a server
 * reached under a name its certificate does not carry is refused before the login.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void loginOnTheConnectionPageLinksTheDeviceAndDisconnectEndsIt() throws Exception {
        try (ControlServer server = startServer()) {
            LoginSettingData portal = new LoginSettingData();
            portal.setPort(String.valueOf(server.getPort()));
            GlobalDataStore.putGlobalData(jp.co.draratro.promobile.zero.common.data.classes.Key.LOGIN_SETTING_DATA, portal);

            Activity activity = connectionPage();
            for (String typed : new String[] {"#connection_host=localhost", "#connection_username=operator",
                    "#connection_password=secret", "#connection_displayname=Cam1"}) {
                Start.tap(activity, typed);
            }
            final Activity home = Start.tap(activity, "Connect");
            Start.announceNetwork();
            // The certificate is for 127.0.0.1, not for "localhost": no login.
            String refused = home.getString(R.string.error_failed_to_verify_certificate);
            await(() -> Start.findByText(home.getWindow().getDecorView(), refused) != null);
            assertNull(server.getDevice());
            Start.tap(home, "OK");

            Start.tap(home, "#connection_host=127.0.0.1");
            Start.tap(home, "Connect");
            await(() -> server.getDevice() != null);
            ControlServer.Session device = server.getDevice();
            assertEquals("Cam1", device.getProperties().get("Network.Service.ConnectionController.TxDisplayName"));
            await(() -> Start.findByText(home.getWindow().getDecorView(), "Disconnect") != null);
            assertTrue(StreamingManager.isConnected());

            Start.tap(home, "Disconnect");
            await(() -> !device.isOpen() && Start.findByText(home.getWindow().getDecorView(), "Connect") != null);
            assertFalse(StreamingManager.isConnected());
        }
    }

    /** A control server for operator/secret, over TLS with a certificate for 127.0.0.1. */
    static ControlServer startServer() throws Exception {
        ControlServer server = new ControlServer("operator", "secret");
        server.startTls(0, Start.serverKey(), Start.KEY_PASSWORD);
        return server;
    }

    /** From a fresh install to the settings' connection page, with the portal server chosen. */
    private static Activity connectionPage() {
        Activity activity = CameraTest.openCameraScreenOnTheStartsDevice("Portal server");
        activity.findViewById(R.id.move_to_home_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity = Start.settle(activity);
        assertTrue(activity instanceof HomeActivity);
        View item = Start.findByText(activity.getWindow().getDecorView(), "Connection");
        assertNotNull(item);
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Idles the main looper until the condition holds, for up to 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
