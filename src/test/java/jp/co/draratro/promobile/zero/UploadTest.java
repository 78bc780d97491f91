/*
 * Runs the app under Robolectric against a stub control server on TLS and an Apache FtpServer
 * rooted in a temporary folder, then drives the UI to queue a clip and checks what reaches the FTP
 * root. The order is fixed: start the FTP server first, because its port goes to the device in
 * connectedCamera, and only then queue clips with queueFromBrowser. Each test stores the FTP
 * server in the shared Servers rule, which stops it after the test. The FTP file system is wrapped
 * in dynamic proxies that record every movie write's offset and length, and can cut off the first
 * movie write partway.
 */
package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import app.util.AppConfig;
import appconfig.GlobalDataStore;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.LoginSettingData;
import jp.co.draratro.promobile.zero.common.data.classes.XDCAMPocketMeta;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.control.ControlServer;

/**
 * Jobs 13 and 12: a clip queued from the browser is uploaded to the FTP server that the control
 * server gives the device, and the job list shows the job completed. The helpers here serve
 * UploadResumeTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * JUnit runs before() ahead of each test and after() once it ends, so every test gets a fresh
     * folder and its servers are closed even when it fails.
     */
    @Rule
    public final Servers servers = new Servers();

    /** The control server and the FTP server of an upload test, with the FTP server's folder. */
    static class Servers extends ExternalResource {
        /**
         * Used as a plain object rather than as a rule of its own, so before() has to create it
         * before any test calls newFolder on it.
         */
        final TemporaryFolder folder = new TemporaryFolder();
        final ControlServer control = new ControlServer("operator", "secret");
        /**
         * Stays null until the test starts an FTP server and assigns it here, and after() checks
         * for that null.
         */
        FtpServer ftp;

        @Override
        protected void before() throws Throwable {
            folder.create();
        }

        @Override
        protected void after() {
            // Both servers are stopped before the folder is deleted, so neither is still serving
            // files from it when it goes.
            control.close();
            if (ftp != null) {
                ftp.stop();
            }
            folder.delete();
        }
    }

    @Test
    public void queuedClipIsUploadedAndTheJobListShowsItCompleted() throws Exception {
        byte[] movie = randomBytes(300_000);
        File[] clip = clip("C0001", movie);
        File ftpRoot = servers.folder.newFolder("ftp");
        // With a cut of Long.MAX_VALUE no movie write is ever cut short, and a latch of 0 would
        // not block in any case, so this upload runs straight through; the list of writes is kept
        // but not checked here.
        servers.ftp = startFtp(ftpRoot, Long.MAX_VALUE, new CountDownLatch(0), new CopyOnWriteArrayList<>());

        // connectedCamera needs the FTP server already running, because it sends that server's
        // port to the device.
        Activity home = queueFromBrowser(connectedCamera(servers.control, servers.ftp), "C0001");

        Activity jobList = tab(home, 1);
        // The job list fills in as the upload runs, so the test polls the main looper until the
        // "Completed" label appears.
        until(() -> Start.findByText(jobList.getWindow().getDecorView(), "Completed") != null);
        assertNotNull(Start.findByText(jobList.getWindow().getDecorView(), "To FTP server"));
        // The files land under "upload" because that is the folder named in the FTP setting sent
        // in connectedCamera; they are compared byte for byte with what was written to the clip
        // folder.
        assertArrayEquals(movie, Files.readAllBytes(new File(ftpRoot, "upload/C0001.MP4").toPath()));
        assertArrayEquals(Files.readAllBytes(clip[1].toPath()),
                Files.readAllBytes(new File(ftpRoot, "upload/C0001XPT.XML").toPath()));
    }

    /**
     * The camera screen for the portal server, which the app logs in to at start with its stored
     * login settings; the control server then gives the device its FTP server.
     */
    static Activity connectedCamera(ControlServer control, FtpServer ftp) throws Exception {
        // Port 0 lets startTls choose a free port; the port it returns goes into the stored login
        // settings as a string.
        int port = control.startTls(0, Start.serverKey(), Start.KEY_PASSWORD);
        GlobalDataStore.putGlobalData(Key.LOGIN_SETTING_DATA,
                new LoginSettingData("operator", "secret", "127.0.0.1", "Camera 1", String.valueOf(port), false, null));
        // These are stored before the camera screen opens, because the app reads them at start to
        // log in automatically.
        GlobalDataStore.putGlobalData(Key.AUTO_CONNECT_ENABLE, true);
        GlobalDataStore.putGlobalData(Key.LOGIN_ALLOWED, true);

        Activity camera = CameraTest.openCameraScreenOnTheStartsDevice("Portal server");
        Start.announceNetwork();
        // getDevice stays null until the app has logged in, so the FTP setting can only be sent
        // after this wait.
        until(() -> control.getDevice() != null);
        control.getDevice().sendFtpSetting("FTP server", "127.0.0.1", Start.ftpPort(ftp), "cam", "pw", true, "upload", false);
        // The upload needs a destination, so this waits until the app's streaming manager holds
        // the FTP setting it was sent.
        until(() -> streaming.StreamingManager.getFtpSetting() != null);
        return camera;
    }

    /** Home button, Browser tab, the clips' check marks, then the upload button. */
    static Activity queueFromBrowser(Activity camera, String... names) throws InterruptedException {
        camera.findViewById(R.id.move_to_home_button).performClick();
        ShadowLooper.idleMainLooper();
        Activity home = tab(Start.settle(camera), 0);
        View decor = home.getWindow().getDecorView();
        for (String name : names) {
            until(() -> Start.findByText(decor, name) != null);
            View item = Start.findByText(decor, name);
            // The text view found by name sits inside the list item, so this walks up through its
            // parents to the first view that contains the check box.
            while (item.findViewById(R.id.browser_movie_check) == null) {
                item = (View) item.getParent();
            }
            item.findViewById(R.id.browser_movie_check).performClick();
            ShadowLooper.idleMainLooper();
        }
        // The upload button is found by its "upload" tag rather than by its id.
        decor.findViewWithTag("upload").performClick();
        ShadowLooper.idleMainLooper();
        return home;
    }

    static Activity tab(Activity home, int position) {
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        // Clicks the tab's own view and runs the main looper so the switch finishes; the same
        // activity is returned so calls can chain.
        tabs.getTabAt(position).view.performClick();
        ShadowLooper.idleMainLooper();
        return home;
    }


    /** A clip as recording leaves it in the clip folder: the movie and its sidecar, {movie, sidecar}. */
    static File[] clip(String name, byte[] movie) throws IOException {
        File dir = new File(AppConfig.getInstance().getClipDirectory());
        // The clip folder may not exist yet in a fresh test environment, so it is created first.
        dir.mkdirs();
        File mp4 = new File(dir, name + ".MP4");
        Files.write(mp4.toPath(), movie);
        // The sidecar's name is the clip name followed by XPT.XML; for C0001 that is C0001XPT.XML,
        // which the first test expects to find on the FTP server.
        File xml = new File(dir, name + "XPT.XML");
        XDCAMPocketMeta meta = new XDCAMPocketMeta(300, new XDCAMPocketMeta.LtcChangeTable(false, "30"),
                "2024-05-01T10:00:00+09:00", new XDCAMPocketMeta.Video("29.97p", "AVC", 1920, 1080),
                new XDCAMPocketMeta.Audio(), new XDCAMPocketMeta.Device("Maker", "Camera-1", "0123456789"), null, null);
        // write reports failure as false, so this assertion stops the test at the point where the
        // sidecar could not be written.
        assertTrue(meta.write(xml.getPath()));
        return new File[] {mp4, xml};
    }

    static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // The fixed seed 1 gives the same bytes on every run.
        new Random(1).nextBytes(bytes);
        return bytes;
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10,000 ms. Each pass sleeps 20 ms and then runs the main looper, so work
        // posted to the main thread gets done while the test waits.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The condition is checked once more after the loop, so a timeout ends in an assertion
        // failure rather than going on silently.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Start's FTP server writing into root. Its writes of movie files go to movieWrites as {offset,
     * bytes written}; the first one breaks off after cut bytes, as a lost connection leaves it,
     * once lost is counted down.
     */
    static FtpServer startFtp(File root, long cut, CountDownLatch lost, List<long[]> movieWrites) throws Exception {
        return Start.startFtp(root, breakingFileSystem(cut, lost, movieWrites));
    }

    private static FileSystemFactory breakingFileSystem(long cut, CountDownLatch lost, List<long[]> movieWrites) {
        NativeFileSystemFactory disk = new NativeFileSystemFactory();
        return user -> {
            // Each user gets a real disk view; the proxy passes every call through and wraps any
            // FtpFile it returns, such as the file of a STOR, so that its streams can be watched.
            FileSystemView view = disk.createFileSystemView(user);
            return proxy(FileSystemView.class, (self, method, args) -> {
                Object result = call(method, view, args);
                return result instanceof FtpFile ? watched((FtpFile) result, cut, lost, movieWrites) : result;
            });
        };
    }

    private static FtpFile watched(FtpFile file, long cut, CountDownLatch lost, List<long[]> movieWrites) {
        return proxy(FtpFile.class, (self, method, args) -> {
            Object result = call(method, file, args);
            // Only output streams of files ending in .MP4 are watched, so the XML sidecar is
            // written without limit and without being recorded.
            if (!method.getName().equals("createOutputStream") || !file.getName().endsWith(".MP4")) {
                return result;
            }
            // args[0] is the offset passed to createOutputStream, so a resumed upload records a
            // nonzero start; the second element counts the bytes this stream has written.
            long[] write = {(Long) args[0], 0};
            // The limit is chosen before the record is added, so only the first movie stream is
            // cut short. For example, with cut 100,000 the first stream stops at 100,000 bytes and
            // every later one is unlimited.
            long limit = movieWrites.isEmpty() ? cut : Long.MAX_VALUE;
            movieWrites.add(write);
            return new FilterOutputStream((OutputStream) result) {
                @Override
                public void write(byte[] bytes, int offset, int length) throws IOException {
                    // The chunk is clipped to what the limit still allows. For example, with limit
                    // 100,000, 98,304 bytes already written and length 4,096, n is 1,696, which is
                    // less than length, so the stream breaks off.
                    int n = (int) Math.min(length, limit - write[1]);
                    out.write(bytes, offset, n);
                    write[1] += n;
                    if (n < length) {
                        try {
                            // Waits until the test counts the latch down, so the test chooses the
                            // moment the connection is lost; a latch already at 0 returns at once.
                            lost.await();
                        } catch (InterruptedException e) {
                            // The interrupt is flagged again and the stream still fails with the
                            // IOException below.
                            Thread.currentThread().interrupt();
                        }
                        throw new IOException("connection lost");
                    }
                }
            };
        });
    }

    private static Object call(java.lang.reflect.Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Rethrows the target's own exception, such as an IOException, so the proxy caller
            // sees it rather than a reflection wrapper.
            throw e.getCause();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // The proxy implements only the given interface, with that interface's class loader, which
        // is what makes the unchecked cast to T hold.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
