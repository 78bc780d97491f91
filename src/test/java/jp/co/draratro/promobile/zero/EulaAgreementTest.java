/*
 * Drives a first start through region select to the EULA, checks that the Japan text shows, and
 * checks that agreeing is stored and starts the permission screen exactly once.
 */
package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.util.SettingsUpgrader;

import jp.co.draratro.promobile.zero.activity.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chosen region's EULA shows, and agreeing is stored and leads to the permission screen once. */
@RunWith(RobolectricTestRunner.class)
public class EulaAgreementTest {

    @Test
    public void agreeingToTheRegionsEulaOpensPermissionOnce() {
        // Choosing Japan on region select, then Next, shows that region's EULA.
        Activity activity = Start.tap(Start.tap(Start.launch(), "Japan"), "Next");
        assertNotNull(Start.findByText(activity.getWindow().getDecorView(),
                "End user license agreement for Japan (placeholder text).\n"));
        // Nothing is stored before Agree, so the later true shows that the click stored it.
        assertFalse(SettingsUpgrader.isEulaAgreed(activity));

        Start.findByText(activity.getWindow().getDecorView(), "Agree").performClick();
        // Idling the main looper runs the work the click posted before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(SettingsUpgrader.isEulaAgreed(activity));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
        // A second queued start here would mean the permission screen was opened twice.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
