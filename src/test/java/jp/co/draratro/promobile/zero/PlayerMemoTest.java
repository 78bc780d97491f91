package jp.co.draratro.promobile.zero;

import static jp.co.draratro.promobile.zero.BrowserTest.browser;
import static jp.co.draratro.promobile.zero.BrowserTest.cameraScreen;
import static jp.co.draratro.promobile.zero.BrowserTest.clip;
import static jp.co.draratro.promobile.zero.BrowserTest.text;
import static jp.co.draratro.promobile.zero.BrowserTest.until;
import static jp.co.draratro.promobile.zero.PlayerTest.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import jp.co.draratro.promobile.zero.common.data.classes.XDCAMPocketMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 11: the memo edited in the player (portrait, under the video) is saved into the clip's
 * sidecar once the media scanner has dropped the old one, and the browser's memo order sees it.
 * (A class of its own: the app keeps its state in statics, and each test class gets a fresh JVM.)
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerMemoTest {

    @Test
    public void savedMemoGoesToTheSidecarAndTheMemoSortSeesIt() throws Exception {
        Activity camera = cameraScreen();
        File[] clip = clip("C0001", "");
        clip("C0002", "");
        Activity home = Start.tap(browser(camera, "C0001"), "C0001");
        SeekBar slider = home.findViewById(R.id.player_seekbar);
        play(() -> slider.getProgress() > 0);

        Start.tap(home, "#memo_edit");
        ((TextView) home.findViewById(R.id.edit_area)).setText("Corner kick");
        Start.tap(home, "#memo_layout_area:0.5,0.95");
        until(() -> "Corner kick".equals(new XDCAMPocketMeta(clip[1].getPath()).getDescription()));
        assertEquals("Corner kick", new XDCAMPocketMeta(clip[1].getPath()).getDescription());

        // Memo order, ascending: the clip without a memo comes first.
        Start.tap(home, "#player_back");
        until(() -> text(home, "C0002") != null);
        home.getWindow().getDecorView().findViewWithTag("context menu").performClick();
        Start.runClock(1000);
        Start.tap(home, "Sort by");
        Start.tap(home, "Memo");
        Start.tap(home, "Ascending");
        Start.tap(home, "#sort_dialog_positive");
        AdapterView<?> clips = list(home, "C0001");
        assertTrue(clips.getPositionForView(text(home, "C0002")) < clips.getPositionForView(text(home, "C0001")));
    }

    /** The list showing the named clip. */
    private static AdapterView<?> list(Activity home, String name) {
        View item = text(home, name);
        while (!(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        return (AdapterView<?>) item.getParent();
    }
}
