package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.camera2.CameraBaseFragment;
import appconfig.GlobalDataStore;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * With the camera screen up and connected to the control server (the portal server, logged
 * in with the stored login settings as auto-connect does), the server orders a live stream to a
 * media server through the transmitter it orders by default (IntelligentQoS); the camera screen
 * streams, the server sees the streaming status, the media server receives the coded frames and their
 * metadata (frame count and time) and the screen's statistics show what was sent; the server stops it
 * and the camera screen is idle again.
 * Back on the camera screen from home, the server's thumbnail session gets the preview's JPEGs at
 * 320x180 and then at 160x90, and the streaming button, which the session enables, starts a second
 * stream whose media reaches the media server.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

    static final String USER = "camera";
    static final String PASSWORD = "secret";
    /** About a frame of the camera's as the encoder codes it (4.6 kB at 640x360, the least size). */
    static final int FRAME_BYTES = 4000;

    @Test
    public void streamsOrderedByTheServerAndFromTheStreamingButton() throws Exception {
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
            assertTrue("no media", receive(mediaServer, FRAME_BYTES, 10000));
            // the metadata channel: a frame's 90 kHz time (the start's camera stamps the frames with the time now) and
            // the app's frame count, which the app passes as the library's event id
            Matcher meta = Pattern.compile("ts=(\\d+);event=(\\d+)(;.*)?").matcher(String.valueOf(metadata(mediaServer, 10000)));
            assertTrue("no metadata", meta.matches()
                    && Math.abs(System.nanoTime() / 1000 * 90 / 1000 - Long.parseLong(meta.group(1))) < 900000);
            assertTrue("MTU result stored", CameraTest.await(
                    () -> (Integer) GlobalDataStore.getGlobalData(Key.RTP_PACKET_SIZE, 0) > 0, 10000));
            assertTrue("statistics", CameraTest.await(() -> shown(activity, R.id.streaming_bitrate, "Mbps") > 0
                    && shown(activity, R.id.streaming_frame_rate, "fps") > 0, 5000));

            device.stopStream();
            assertTrue("idle", CameraTest.await(() -> !camera.isStreaming(), 10000));
            assertTrue(device.awaitProperty("Network.Service.Streaming.Status",
                    Collections.singletonMap("livestreaming", "Off"), 5000));

            Activity again = Start.tap(Start.tap(activity, "#move_to_home_button"), "#header_moveto_camera_button");
            CameraBaseFragment preview = cameraFragment(again);
            for (int[] size : new int[][] {{320, 180}, {160, 90}}) {
                device.startThumbnail(size[0], size[1], 200);
                assertTrue("no " + size[0] + "x" + size[1] + " thumbnail", awaitThumbnail(device, size[0], size[1]));
            }

            server.setStreamDestination("127.0.0.1", mediaServer.getLocalPort());
            receive(mediaServer, Integer.MAX_VALUE, 0); // drops what is left of the first stream
            CameraTest.tap(again, R.id.streaming_button);
            assertTrue("second stream", CameraTest.await(preview::isStreaming, 10000));
            assertTrue(device.awaitProperty("Network.Service.Streaming.Status",
                    Collections.singletonMap("livestreaming", "Streaming"), 5000));
            assertTrue("no media in the second stream", receive(mediaServer, FRAME_BYTES, 10000));
        }
    }

    /** Receives on the media server's socket until bytes in all have come, or the time is up. */
    private static boolean receive(DatagramSocket socket, int bytes, long millis) throws Exception {
        socket.setSoTimeout(20);
        long end = System.currentTimeMillis() + millis;
        for (int received = 0; received < bytes; ) {
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            try {
                socket.receive(packet);
                received += packet.getLength();
            } catch (SocketTimeoutException e) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                CameraTest.await(() -> false, 20);
            }
        }
        return true;
    }

    /** The payload text of the first metadata packet (RTP payload type 127) to come, or null. */
    private static String metadata(DatagramSocket socket, long millis) throws Exception {
        socket.setSoTimeout((int) millis);
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            socket.receive(packet);
            if (packet.getLength() > 12 && (packet.getData()[1] & 0x7f) == 127) {
                return new String(packet.getData(), 12, packet.getLength() - 12, "US-ASCII");
            }
        }
        return null;
    }

    /** The number the text view shows before the unit, e.g. 0.8 for "0.8Mbps"; -1 if none. */
    private static double shown(Activity activity, int id, String unit) {
        String text = ((TextView) activity.findViewById(id)).getText().toString();
        return text.endsWith(unit) ? Double.parseDouble(text.substring(0, text.length() - unit.length())) : -1;
    }

    /**
     * Whether the server gets a JPEG thumbnail of the size, made from the frames that the start's
     * camera gives the app's preview callback, before the time is up.
     */
    static boolean awaitThumbnail(ControlServer.Session device, int width, int height) {
        return CameraTest.await(() -> device.getThumbnails().stream().anyMatch(jpeg -> {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
            return bounds.outWidth == width && bounds.outHeight == height;
        }), 10000);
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
        int port = server.startTls(0, Start.serverKey(), Start.KEY_PASSWORD);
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
