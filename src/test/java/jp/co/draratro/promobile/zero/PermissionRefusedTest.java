/*
 * With permissions refused, the same start path stops on the permission screen, which shows its
 * explanation and an enabled button to the app settings.
 */
package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import jp.co.draratro.promobile.zero.activity.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Permissions refused: the permission screen explains and offers the settings. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRefusedTest {

    @Test
    public void refusedPermissionsShowTheMessageAndSettingsButton() {
        // Set explicitly, as this static flag decides how the permission request is answered.
        Start.grantPermissions = false;
        Activity activity = Start.tap(Start.tap(Start.tap(Start.launch(), "Japan"), "Next"), "Agree");

        assertTrue(activity instanceof PermissionActivity);
        assertNotNull(Start.findByText(activity.getWindow().getDecorView(),
                "This app needs access to the camera and the microphone. Allow them in the app settings."));
        // Enabled, so the user still has a way to grant the permissions.
        assertTrue(Start.findByText(activity.getWindow().getDecorView(), "Open settings").isEnabled());
    }
}
