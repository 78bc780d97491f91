package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.login.LoginConfig;

import jp.co.draratro.promobile.zero.activity.CameraActivity;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chosen destination is stored and the camera opens, at once on the next start too. */
@RunWith(RobolectricTestRunner.class)
public class DestinationTest {

    @Test
    public void chosenDestinationIsStoredAndTheCameraOpens() {
        Start.grantPermissions = true;
        Activity activity = Start.tap(Start.tap(Start.tap(Start.launch(), "Japan"), "Next"), "Agree");
        activity = Start.tap(Start.tap(activity, "Event service"), "Next");

        assertTrue(activity instanceof CameraActivity);
        assertEquals(ConnectParam.Destination.values()[2], LoginConfig.getConnectDestination());

        // A second start, with the EULA agreed and a destination stored, goes straight to the camera.
        assertTrue(Start.launch() instanceof CameraActivity);
    }
}
