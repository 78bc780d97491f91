package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import appconfig.GlobalDataStore;

import jp.co.draratro.promobile.zero.activity.CameraActivity;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.LoginSettingData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import streaming.StreamingManager;
import stubs.control.ControlServer;

/**
 * With the login settings stored and "Connect automatically" on, the app logs in when the
 * camera opens after the start, shows it in the camera screen's header, and logs in again after
 * the server drops it; closed by the system and started again, it shows the camera online.
 * (Its own class: the app keeps the transmitter in statics, which one JVM per test class resets.)
 */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    private ControlServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void autoConnectLogsInAtStartAndAgainAfterADrop() throws Exception {
        server = ConnectTest.startServer();
        int port = server.getPort();

        // What the connection page stores after a login with "Connect automatically" on.
        LoginSettingData login = new LoginSettingData();
        login.setHostName("127.0.0.1");
        login.setPort(String.valueOf(port));
        login.setUserName("operator");
        login.setPassword("secret");
        login.setDisplayName("Cam1");
        login.setPrivateServer(true);
        GlobalDataStore.putGlobalData(Key.LOGIN_SETTING_DATA_RX, login);
        GlobalDataStore.putGlobalData(Key.AUTO_CONNECT_ENABLE, true);
        GlobalDataStore.putGlobalData(Key.LOGIN_ALLOWED, true);

        // The start, to the camera with the station server chosen: the app logs in by itself.
        final Activity camera = CameraTest.openCameraScreenOnTheStartsDevice("Station server");
        assertTrue(camera instanceof CameraActivity);
        Start.announceNetwork();
        ConnectTest.await(() -> server.getDevice() != null);
        ControlServer.Session first = server.getDevice();
        ConnectTest.await(() -> camera.findViewById(R.id.login_info_online).getVisibility() == View.VISIBLE);
        assertTrue(StreamingManager.isConnected());

        // The server drops the device; the app logs in again.
        first.close();
        ConnectTest.await(() -> server.getDevice() != null && server.getDevice() != first);
        ConnectTest.await(() -> StreamingManager.isConnected()
                && camera.findViewById(R.id.login_info_online).getVisibility() == View.VISIBLE);

        // The system closes the app; the next start (location granted) goes to the camera, online.
        Start.closeApp();
        final Activity again = Start.launch();
        assertTrue(again instanceof CameraActivity);
        ConnectTest.await(() -> StreamingManager.isConnected()
                && again.findViewById(R.id.login_info_online).getVisibility() == View.VISIBLE);
    }
}
