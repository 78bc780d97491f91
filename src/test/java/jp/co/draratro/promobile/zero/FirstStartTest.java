package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import jp.co.draratro.promobile.zero.activity.EulaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import streaming.StreamingManager;

/** The first start initializes the app and shows the region select screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void firstStartShowsRegionSelect() {
        Activity activity = Start.launch();

        // The SDK's transmitter exists only when its initialization, natives included, succeeded.
        assertNotNull(StreamingManager.getTransmitter());
        assertTrue(activity instanceof EulaActivity);
        assertNotNull(Start.findByText(activity.getWindow().getDecorView(), "Select your country or region"));
    }
}
