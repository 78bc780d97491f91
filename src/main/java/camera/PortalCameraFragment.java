package camera;

import app.camera2.CameraBaseFragment;

import jp.co.draratro.promobile.streamingsdk.StmtResult;

/**
 * Camera screen for the portal and station destinations. They have no switcher, so the preview
 * carries no tally outline; the base class does the rest.
 */
public class PortalCameraFragment extends CameraBaseFragment {

    public PortalCameraFragment() {
    }

    @Override
    protected void prepareModel() {
        // No destination model: the base controllers are all these destinations use.
    }

    /**
     * Runs on the camera thread; the tally outline is hidden on the main thread.
     */
    @Override
    protected void onPreviewPrepared() {
        handler.post(this::hideMainView);
    }

    @Override
    protected void handleStreamConnectResult(StmtResult result) {
        // The base class shows the connection state; nothing here depends on the result.
    }
}
