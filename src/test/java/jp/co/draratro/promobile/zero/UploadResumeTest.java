package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.control.ControlServer;

/**
 * Job 13: an upload that broke off is resumed where the server's copy ends (SIZE, then REST and
 * APPE), sending only the rest of the movie.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadResumeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ControlServer control = new ControlServer("operator", "secret");
    private FtpServer ftp;

    @After
    public void stopServers() {
        control.close();
        if (ftp != null) {
            ftp.stop();
        }
    }

    @Test
    public void uploadThatBrokeOffIsResumedWithTheRestOnly() throws Exception {
        byte[] movie = UploadTest.randomBytes(300_000);
        File[] clip = UploadTest.clip("C0001", movie);
        File ftpRoot = folder.newFolder("ftp");
        List<long[]> movieWrites = new CopyOnWriteArrayList<>();
        // The first upload of the movie breaks off after 100,000 bytes, which the server keeps.
        ftp = UploadTest.startFtp(ftpRoot, 100_000, movieWrites);

        UploadTest.queueFromBrowser(UploadTest.connectedCamera(control, ftp), "C0001");

        File sentXml = new File(ftpRoot, "upload/C0001XPT.XML");
        UploadTest.until(() -> sentXml.length() == clip[1].length());
        assertEquals(2, movieWrites.size());
        assertEquals(100_000, movieWrites.get(0)[1]);
        // The second upload starts where the server's copy ends and carries only the rest.
        assertEquals(100_000, movieWrites.get(1)[0]);
        assertEquals(200_000, movieWrites.get(1)[1]);
        assertArrayEquals(movie, Files.readAllBytes(new File(ftpRoot, "upload/C0001.MP4").toPath()));
    }
}
