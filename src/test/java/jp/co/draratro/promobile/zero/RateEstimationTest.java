package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.control.ControlServer;

/**
 * Rate estimation: ordered by the control server while the camera screen is connected, it
 * sends paced UDP to the address and port the server gave and ends with the estimate that the next
 * stream starts from (arc.conf in the app's files); the server then ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class RateEstimationTest {

    @Test
    public void estimationProbesTheGivenPortAndKeepsTheEstimate() throws Exception {
        try (ControlServer server = new ControlServer(StreamingTest.USER, StreamingTest.PASSWORD);
             DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            ControlServer.Session device = StreamingTest.connect(StreamingTest.openCamera(), server);
            File estimate = new File(RuntimeEnvironment.getApplication().getFilesDir(), "arc.conf");

            device.startRateEstimation("127.0.0.1", receiver.getLocalPort(), 1000000, 1000000, 1000000);
            assertTrue(device.awaitProperty("Network.Service.Estimation.Status",
                    Collections.singletonMap("estimation", "Estimating"), 5000));
            receiver.setSoTimeout(5000);
            DatagramPacket probe = new DatagramPacket(new byte[2048], 2048);
            receiver.receive(probe);
            assertEquals(1200, probe.getLength());

            assertTrue("estimate kept", CameraTest.await(estimate::exists, 10000));
            assertTrue(new String(Files.readAllBytes(estimate.toPath()), StandardCharsets.UTF_8)
                    .startsWith("rate_bps=1000000\n"));

            device.stopRateEstimation();
            assertTrue(device.awaitProperty("Network.Service.Estimation.Status",
                    Collections.singletonMap("estimation", "Off"), 5000));
        }
    }
}
