package jp.co.draratro.promobile.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.camera2.CaptureRequest;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import app.camera3.CameraModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import stubs.control.ControlServer;

/**
 * The camera screen on a camera2 camera, the camera test's second case. (Its own class: the app keeps the
 * audio recorder in statics, which one JVM per test class resets.)
 */
@RunWith(RobolectricTestRunner.class)
public class Camera2Test {

    /**
     * On the start's device, whose back camera is camera2 (FULL level), the preview runs through
     * camera2 and the controls reach the camera's capture request: exposure, white balance, torch,
     * manual focus with a touch focus that the camera reports, and zoom; a thumbnail session gets
     * the camera's stills; the facing switch then opens the front camera.
     */
    @Test
    public void camera2BackCameraPreviewsAndTakesTheControls() throws Exception {
        Activity activity = CameraTest.openCameraScreenOnTheStartsDevice("Portal server");
        CameraModel model = ReflectionHelpers.getField(StreamingTest.cameraFragment(activity), "cameraController");
        // The controls are set from the open camera once its preview runs: the exposure slider then
        // stands at the camera's current step, 0 EV, in the middle of its range.
        SeekBar exposure = activity.findViewById(R.id.exposure_seek_bar);
        assertTrue("preview", CameraTest.await(() -> model.getState() == CameraModel.CameraState.START_PREVIEW
                && exposure.getProgress() > 0, 5000));

        CameraTest.tap(activity, R.id.ev_button_layout);
        CameraTest.tap(activity, R.id.exposure_correction_up);
        CameraTest.tap(activity, R.id.wb_button_layout);
        CameraTest.tap(activity, R.id.wb_daylight_button);
        CameraTest.tap(activity, R.id.flash_off_button);
        CameraTest.tap(activity, R.id.af_button);
        View area = activity.findViewById(R.id.touch_focus_area_top);
        area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, area.getWidth() / 2f, area.getHeight() / 2f, 0));
        CameraTest.tap(activity, R.id.zoom_button);
        View slider = activity.findViewById(R.id.zoom_control);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE}) {
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, slider.getHeight() / (action == MotionEvent.ACTION_DOWN ? 1f : 2f), 0));
        }

        ImageView focusIcon = activity.findViewById(R.id.focus_icon);
        assertTrue("focus result", CameraTest.await(() -> shadowOf(focusIcon.getDrawable()).getCreatedFromResId()
                == R.drawable.ic_img_focusframe_success, 3000));
        CaptureRequest request = Start.DeviceCaptureSession.repeating;
        assertEquals(Integer.valueOf(1), request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT), request.get(CaptureRequest.CONTROL_AWB_MODE));
        assertEquals(Integer.valueOf(CaptureRequest.FLASH_MODE_TORCH), request.get(CaptureRequest.FLASH_MODE));
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_AUTO), request.get(CaptureRequest.CONTROL_AF_MODE));
        assertTrue("zoomed", request.get(CaptureRequest.SCALER_CROP_REGION).width() < 4032);

        // A server's thumbnail session gets JPEGs of the camera's still captures.
        try (ControlServer server = new ControlServer(StreamingTest.USER, StreamingTest.PASSWORD)) {
            StreamingTest.connect(activity, server).startThumbnail(320, 180, 200);
            assertTrue("no thumbnail", StreamingTest.awaitThumbnail(server.getDevice(), 320, 180));

            CameraTest.tap(activity, R.id.camera_in_out_button);

            assertTrue(CameraTest.await(() -> ShadowCamera.getLastOpenedCameraId() == 1
                    && model.getState() == CameraModel.CameraState.START_PREVIEW, 3000));
            assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, CameraTest.facingOfLastOpenedCamera());
        }
    }
}
