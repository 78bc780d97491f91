package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.util.AppConfig;
import app.util.FileDates;
import app.util.FrameRates;

import jp.co.draratro.promobile.zero.activity.HomeActivity;
import jp.co.draratro.promobile.zero.common.data.classes.XDCAMPocketMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The browser lists the clips of the clip folder and deletes the selected ones with their
 * sidecars. The helpers here serve the other browser and player tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    @Test
    public void listsTheClipsAndDeletesTheSelectedOne() throws Exception {
        Activity camera = cameraScreen();
        File[] first = clip("C0001", "");
        File[] second = clip("C0002", "");
        // A movie without its sidecar is not a clip.
        Files.write(new File(first[0].getParentFile(), "C0003.MP4").toPath(), new byte[16]);

        Activity home = browser(camera, "C0001");
        assertNotNull(text(home, "C0001"));
        assertNotNull(text(home, "C0002"));
        assertNull(text(home, "C0003"));

        check(home, "C0001");
        assertNotNull(text(home, "1 item"));
        home.getWindow().getDecorView().findViewWithTag("delete").performClick();
        Start.tap(home, "OK");

        until(() -> text(home, "C0001") == null);
        assertNull(text(home, "C0001"));
        assertFalse(first[0].exists());
        assertFalse(first[1].exists());
        assertNotNull(text(home, "C0002"));
        assertTrue(second[0].exists() && second[1].exists());
    }

    /** The camera screen for the portal server destination, reached as a user does. */
    static Activity cameraScreen() {
        return CameraTest.openCameraScreenOnTheStartsDevice("Portal server");
    }

    /** Home button, then the Browser tab: the clip list once it shows the named clip. */
    static Activity browser(Activity camera, String name) {
        camera.findViewById(R.id.move_to_home_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity home = Start.settle(camera);
        assertTrue(home instanceof HomeActivity);
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        tabs.getTabAt(0).view.performClick();
        until(() -> text(home, name) != null);
        return home;
    }

    /**
     * A clip as recording leaves it in the clip folder: the movie (clip.mp4, a real 2.1 s MP4 made
     * once with ffmpeg: AVC 128 x 72 at 29.97p and AAC) and its sidecar, written by the app's meta
     * writer as MovieMetaTask does, with the given memo. Returns {movie, sidecar}.
     */
    static File[] clip(String name, String memo) throws IOException {
        File dir = new File(AppConfig.getInstance().getClipDirectory());
        dir.mkdirs();
        File movie = new File(dir, name + ".MP4");
        try (InputStream in = BrowserTest.class.getResourceAsStream("/clip.mp4")) {
            Files.copy(in, movie.toPath());
        }
        File sidecar = new File(dir, name + "XPT.XML");
        float fps = 29.97f;
        XDCAMPocketMeta meta = new XDCAMPocketMeta((long) (fps * Start.mp4DurationMs(movie.getPath()) / 1000),
                new XDCAMPocketMeta.LtcChangeTable(FrameRates.isHighFrameRate(fps), FrameRates.toBaseFrameRate(fps)),
                FileDates.formatCreationTime(movie),
                new XDCAMPocketMeta.Video(FrameRates.formatFrameRate(fps), "AVC", 128, 72),
                new XDCAMPocketMeta.Audio(),
                new XDCAMPocketMeta.Device("Example", "EX-1", "0123456789"),
                memo, null);
        assertTrue(meta.write(sidecar.getPath()));
        return new File[] {movie, sidecar};
    }

    /** Taps the check mark of the clip showing this name. */
    static void check(Activity home, String name) {
        View item = text(home, name);
        while (item.findViewById(R.id.browser_movie_check) == null) {
            item = (View) item.getParent();
        }
        item.findViewById(R.id.browser_movie_check).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View text(Activity activity, String text) {
        return Start.findByText(activity.getWindow().getDecorView(), text);
    }

    /** Lets the app's worker threads and the main looper run until done, for at most 10 s. */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
