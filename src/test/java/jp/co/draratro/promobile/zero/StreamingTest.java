package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.camera2.CameraBaseFragment;
import appconfig.GlobalDataStore;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;

import jp.co.draratro.promobile.zero.activity.CameraActivity;
import jp.co.draratro.promobile.zero.common.activity.BaseActivity;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.LoginSettingData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import streaming.StreamingManager;
import stubs.control.ControlServer;

/**
 * Job 9: with the camera screen up and connected to the control server (the portal server, logged
 * in with the stored login settings as auto-connect does), the server orders a live stream to a
 * media server; the camera screen streams and the server sees the streaming status; the server
 * stops it and the camera screen is idle again.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

    static final String USER = "camera";
    static final String PASSWORD = "secret";

    @Test
    public void streamOrderedByTheServerStartsAndStops() throws Exception {
        try (ControlServer server = new ControlServer(USER, PASSWORD);
             DatagramSocket mediaServer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Activity activity = openCamera();
            ControlServer.Session device = connect(activity, server);
            CameraBaseFragment camera = cameraFragment(activity);

            device.startStream("127.0.0.1", mediaServer.getLocalPort());
            assertTrue("streaming", CameraTest.await(camera::isStreaming, 10000));
            assertEquals(mediaServer.getLocalPort(), StreamingManager.getInstance().getStreamSetting().getPort());
            assertTrue(device.awaitProperty("Network.Service.Streaming.Status",
                    Collections.singletonMap("livestreaming", "Streaming"), 5000));

            device.stopStream();
            assertTrue("idle", CameraTest.await(() -> !camera.isStreaming(), 10000));
            assertTrue(device.awaitProperty("Network.Service.Streaming.Status",
                    Collections.singletonMap("livestreaming", "Off"), 5000));
        }
    }

    /** From a fresh install to the camera screen for the portal server, with the camera open. */
    static Activity openCamera() {
        Activity activity = CameraTest.openCameraScreen("Portal server");
        assertTrue(activity instanceof CameraActivity);
        return activity;
    }

    /**
     * Stores the login settings for the server as the connection settings page does and connects
     * as auto-connect does; returns the server's side of the session.
     */
    static ControlServer.Session connect(Activity activity, ControlServer server) throws Exception {
        int port = server.startTls(0, ConnectTest.stationKey(), ConnectTest.KEY_PASSWORD);
        GlobalDataStore.putGlobalData(Key.LOGIN_SETTING_DATA,
                new LoginSettingData(USER, PASSWORD, "127.0.0.1", "Camera 1", String.valueOf(port), false, null));
        ((BaseActivity) activity).connectAutomatically2();
        Start.announceNetwork();
        assertTrue("connected", CameraTest.await(
                () -> server.getDevice() != null && StreamingManager.isConnectionEstablished(), 10000));
        return server.getDevice();
    }


    static CameraBaseFragment cameraFragment(Activity activity) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CameraBaseFragment) {
                return (CameraBaseFragment) fragment;
            }
        }
        throw new AssertionError("no camera fragment");
    }
}
