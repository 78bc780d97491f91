package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import streaming.StreamingManager;

/**
 * The network drops while a clip is uploaded, breaking the transfer off. When it comes
 * back, the app connects again and the queue goes on by itself: the broken movie is resumed where
 * the server's copy ends (SIZE, then REST and APPE), sending only the rest, and the next clip
 * follows.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadResumeTest {

    @Rule
    public final UploadTest.Servers servers = new UploadTest.Servers();

    @Test
    public void uploadsGoOnWhenTheNetworkComesBack() throws Exception {
        byte[] movie = UploadTest.randomBytes(300_000);
        UploadTest.clip("C0001", movie);
        File[] second = UploadTest.clip("C0002", UploadTest.randomBytes(1000));
        File ftpRoot = servers.folder.newFolder("ftp");
        List<long[]> movieWrites = new CopyOnWriteArrayList<>();
        CountDownLatch lost = new CountDownLatch(1);
        // The first upload of the movie stops after 100,000 bytes, which the server keeps, and
        // breaks off once the network is gone.
        servers.ftp = UploadTest.startFtp(ftpRoot, 100_000, lost, movieWrites);
        UploadTest.queueFromBrowser(UploadTest.connectedCamera(servers.control, servers.ftp), "C0001", "C0002");

        UploadTest.until(() -> !movieWrites.isEmpty() && movieWrites.get(0)[1] == 100_000);
        setNetwork(null);
        UploadTest.until(() -> !StreamingManager.isConnected());
        lost.countDown();
        // While the network is down, nothing is sent again.
        Thread.sleep(1000);
        assertEquals(1, movieWrites.size());

        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        File sentXml = new File(ftpRoot, "upload/C0002XPT.XML");
        UploadTest.until(() -> sentXml.length() == second[1].length());
        assertEquals(3, movieWrites.size());
        // The second upload starts where the server's copy ends and carries only the rest.
        assertEquals(100_000, movieWrites.get(1)[0]);
        assertEquals(200_000, movieWrites.get(1)[1]);
        assertArrayEquals(movie, Files.readAllBytes(new File(ftpRoot, "upload/C0001.MP4").toPath()));
        assertArrayEquals(Files.readAllBytes(second[0].toPath()),
                Files.readAllBytes(new File(ftpRoot, "upload/C0002.MP4").toPath()));
    }

    /** The device's active network changes, and the system says so in its connectivity broadcast. */
    private static void setNetwork(NetworkInfo network) {
        Context application = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(network);
        application.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
