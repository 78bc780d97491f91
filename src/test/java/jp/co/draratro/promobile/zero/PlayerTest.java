package jp.co.draratro.promobile.zero;

import static jp.co.draratro.promobile.zero.BrowserTest.browser;
import static jp.co.draratro.promobile.zero.BrowserTest.cameraScreen;
import static jp.co.draratro.promobile.zero.BrowserTest.clip;
import static jp.co.draratro.promobile.zero.BrowserTest.text;
import static jp.co.draratro.promobile.zero.BrowserTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import jp.co.draratro.promobile.zero.common.data.classes.XDCAMPocketMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * On a device held in landscape (where the player has its info button): a clip tapped in
 * the browser plays in the player, the position label and the slider follow the playback and a
 * seek, the info dialog shows the clip's data, upload queues the clip and delete removes it with
 * its sidecar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PlayerTest {

    @Test
    public void clipPlaysSeeksShowsItsInfoIsQueuedAndDeleted() throws Exception {
        Activity camera = cameraScreen();
        File[] clip = clip("C0001", "Goal in the 89th minute");
        clip("C0002", "");
        Activity home = Start.tap(browser(camera, "C0001"), "C0001");
        SeekBar slider = home.findViewById(R.id.player_seekbar);
        TextView position = home.findViewById(R.id.player_duration);

        // It plays to the end, the label and the slider following it.
        play(() -> slider.getProgress() == slider.getMax());
        assertEquals("00:00:02 / 00:00:02", position.getText().toString());
        assertEquals(slider.getMax(), slider.getProgress());

        drag(slider, 0.5f);
        play(() -> "00:00:01 / 00:00:02".equals(position.getText().toString()));
        assertEquals("00:00:01 / 00:00:02", position.getText().toString());

        Start.tap(home, "#player_info");
        assertNotNull(text(home, "Information"));
        assertNotNull(text(home, "C0001"));
        assertNotNull(text(home, "128 x 72 29.97p"));
        assertNotNull(text(home, "Goal in the 89th minute"));
        // The memo edited in the dialog, ended by the keyboard's done action, is saved.
        Start.tap(home, "Goal in the 89th minute");
        TextView editor = (TextView) Start.find(home, "#edit_area");
        editor.setText("Goal in the 90th minute");
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        until(() -> "Goal in the 90th minute".equals(new XDCAMPocketMeta(clip[1].getPath()).getDescription()));
        assertEquals("Goal in the 90th minute", new XDCAMPocketMeta(clip[1].getPath()).getDescription());
        Start.tap(home, "#information_dialog_positive");

        Start.tap(home, "#player_upload");
        assertNotNull(text(home, "The clip was added to the job list."));

        Start.tap(home, "#player_clip_delete");
        Start.tap(home, "OK");
        until(() -> text(home, "C0002") != null);
        assertNull(text(home, "C0001"));
        assertFalse(clip[0].exists());
        assertFalse(clip[1].exists());
        // The job it was queued as stays.
        UploadTest.tab(home, 1);
        until(() -> text(home, "C0001") != null);
        assertNotNull(text(home, "C0001"));
    }

    /** Lets the host's clock run frame by frame, as playback does on a device, until done (10 s at most). */
    static void play(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Start.runClock(16);
            Thread.sleep(5);
        }
    }

    /** Drags the slider's thumb to the given fraction of its track, as a finger does. */
    static void drag(SeekBar slider, float fraction) {
        float x = slider.getPaddingLeft()
                + fraction * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
        float y = slider.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y, 0));
        Start.runClock(100);
    }
}
