package jp.co.draratro.promobile.zero;

import static jp.co.draratro.promobile.zero.BrowserTest.browser;
import static jp.co.draratro.promobile.zero.BrowserTest.cameraScreen;
import static jp.co.draratro.promobile.zero.BrowserTest.clip;
import static jp.co.draratro.promobile.zero.BrowserTest.text;
import static jp.co.draratro.promobile.zero.BrowserTest.until;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 10 and 11: a clip tapped in the browser opens in the player, which shows its name, format
 * and the memo its sidecar holds; the player's back button returns to the clip list.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void tappedClipOpensInThePlayerWithTheMemoOfItsSidecar() throws Exception {
        Activity camera = cameraScreen();
        clip("C0001", "");
        clip("C0002", "Goal in the 89th minute");
        Activity home = browser(camera, "C0002");

        View item = text(home, "C0002");
        while (!(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        AdapterView<?> clips = (AdapterView<?>) item.getParent();
        int position = clips.getPositionForView(item);
        clips.performItemClick(item, position, clips.getItemIdAtPosition(position));

        until(() -> text(home, "Goal in the 89th minute") != null);
        assertNotNull(text(home, "Goal in the 89th minute"));
        assertNotNull(text(home, "C0002"));
        assertNotNull(text(home, "1920 x 1080 29.97p"));
        assertNull(text(home, "C0001"));

        home.findViewById(R.id.player_back).performClick();
        until(() -> text(home, "C0001") != null);
        assertNotNull(text(home, "C0001"));
        assertNotNull(text(home, "C0002"));
        assertNull(text(home, "Goal in the 89th minute"));
    }
}
