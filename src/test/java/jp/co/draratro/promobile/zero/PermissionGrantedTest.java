/*
 * With permissions granted, the start path through region select and EULA agreement ends on the
 * destination screen once the camera capabilities are probed.
 */
package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import jp.co.draratro.promobile.zero.activity.DestinationActivity;
import jp.co.draratro.promobile.zero.common.data.classes.CameraCapabilityDataCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Permissions granted: the camera capabilities are probed and the destination screen follows. */
@RunWith(RobolectricTestRunner.class)
public class PermissionGrantedTest {

    @Test
    public void grantedPermissionsProbeTheCamerasAndOpenDestination() {
        // Set before launch, so the permission request is answered as granted.
        Start.grantPermissions = true;
        Activity activity = Start.tap(Start.tap(Start.tap(Start.launch(), "Japan"), "Next"), "Agree");

        // The capabilities must already be collected when Agree's chain of screens settles.
        assertTrue(CameraCapabilityDataCollector.hasAllCameraCapability(activity));
        assertTrue(activity instanceof DestinationActivity);
    }
}
