package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;

import jp.co.draratro.promobile.zero.common.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Back cancels an open dialog, else asks to close the app; confirming closes it. */
@RunWith(RobolectricTestRunner.class)
public class BackTest {

    @Test
    public void backAsksToCloseCancelsTheDialogAndConfirmingCloses() {
        BaseActivity activity = (BaseActivity) Start.launch();

        back(activity);
        assertTrue(activity.hasVisibleDialog());
        assertNotNull(Start.findByText(activity.getWindow().getDecorView(), "Close the app?"));

        back(activity);
        assertFalse(activity.hasVisibleDialog());
        assertFalse(activity.isFinishing());

        back(activity);
        Start.findByText(activity.getWindow().getDecorView(), "OK").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
    }

    private static void back(AppCompatActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
