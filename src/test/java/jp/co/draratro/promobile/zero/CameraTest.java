package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** The camera screen previews the back camera, and the facing switch reopens the front one. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Test
    public void facingSwitchReopensTheCameraWithTheOtherFacing() {
        Activity activity = openCameraScreen("Portal server");
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, facingOfLastOpenedCamera());

        tap(activity, R.id.camera_in_out_button);

        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, facingOfLastOpenedCamera());
    }

    /**
     * Goes from the first start to the camera screen with the destination chosen; the start makes
     * its preview surface, so the screen opens its camera and starts the preview.
     */
    static Activity openCameraScreen(String destination) {
        // A device with a legacy camera HAL lists the same two cameras through camera2 too, at the
        // LEGACY hardware level (so the app still drives them through android.hardware.Camera).
        // Listed before the start, they take the place of the start's camera2 side.
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera2("1", CameraCharacteristics.LENS_FACING_FRONT);
        return openCameraScreenOnTheStartsDevice(destination);
    }

    /** From a fresh install to the camera screen, with the destination chosen, on the start's device. */
    static Activity openCameraScreenOnTheStartsDevice(String destination) {
        Start.grantPermissions = true;
        Activity activity = Start.tap(Start.tap(Start.tap(Start.launch(), "Japan"), "Next"), "Agree");
        return Start.tap(Start.tap(activity, destination), "Next");
    }

    private static void addCamera2(String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        CameraManager manager = (CameraManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, characteristics);
    }

    /** Taps the view as a user can: it must be on the screen, enabled and clickable. */
    static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(activity.getResources().getResourceEntryName(id) + " can't be tapped",
                view.isShown() && view.isEnabled() && view.isClickable());
        Start.tap(activity, "#" + activity.getResources().getResourceEntryName(id));
    }

    /** Runs the main looper, its clock going with real time, until the condition holds or the time is up. */
    static boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    static int facingOfLastOpenedCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(ShadowCamera.getLastOpenedCameraId(), info);
        return info.facing;
    }
}
