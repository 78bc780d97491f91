package camera;

import androidx.lifecycle.ViewModelProvider;

import app.camera2.CameraBaseFragment;
import app.util.AppConfig;
import appconfig.GlobalDataStore;
import device.info.DeviceInfo;

import jp.co.draratro.promobile.streamingsdk.StmtResult;
import jp.co.draratro.promobile.zero.common.data.classes.EventDetail;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.Tokens;

import switcher.SwitcherStatusViewModel;
import switcher.SwitcherStatusViewModel.InputSource;

/**
 * Camera screen for the live-event destination. While connected to the event it listens to the
 * switcher's tally and outlines the preview in the program or standby colour when the switcher
 * takes this device's input.
 */
public class StandardCameraFragment extends CameraBaseFragment {

    private static final logging.Logger2 logger = logging.LoggerFactory.getLogger(StandardCameraFragment.class);

    private SwitcherStatusViewModel switcherViewModel;

    // This device's switcher input; NONE while no event input is known.
    private InputSource ownSource = InputSource.NONE;

    public StandardCameraFragment() {
    }

    @Override
    protected void prepareModel() {
        SwitcherStatusViewModel.Factory factory = new SwitcherStatusViewModel.Factory(requireActivity().getApplication());
        switcherViewModel = new ViewModelProvider(this, factory).get(SwitcherStatusViewModel.class);
        switcherViewModel.getProgramSources().observe(getViewLifecycleOwner(), sources -> updateTally());
        switcherViewModel.getPreviewSources().observe(getViewLifecycleOwner(), sources -> updateTally());
        if (isStreamReady()) {
            startTally();
        }
    }

    /**
     * Runs on the camera thread; the outline is fitted to the new preview on the main thread.
     */
    @Override
    protected void onPreviewPrepared() {
        handler.post(this::updateTally);
    }

    @Override
    protected void handleStreamConnectResult(StmtResult result) {
        if (result.isOK()) {
            startTally();
        }
    }

    @Override
    public void onDisconnect(boolean isForceDisconnect) {
        super.onDisconnect(isForceDisconnect);
        switcherViewModel.disconnect();
        ownSource = InputSource.NONE;
        updateTally();
    }

    /**
     * Finds this device's input in the linked event and listens to the switcher with the stored
     * tokens.
     */
    private void startTally() {
        EventDetail eventDetail = (EventDetail) GlobalDataStore.getGlobalData(Key.EVENT_DETAIL, null);
        Tokens tokens = (Tokens) GlobalDataStore.getGlobalData(Key.TOKENS, null);
        if (eventDetail == null || tokens == null) {
            logger.warn("startTally: no event or tokens");
            return;
        }
        String deviceId = DeviceInfo.getDeviceId(requireContext(), AppConfig.getInstance().isConstantIdEnable(), false);
        CameraInput input = CameraInput.fromNumber(eventDetail.getInputIdFromDeviceId(deviceId));
        ownSource = input != null ? input.toCameraSource() : InputSource.NONE;
        logger.info("startTally: input=" + ownSource);
        switcherViewModel.connect(eventDetail.getSwitcherUrl(), tokens.getAccessToken());
    }

    private void updateTally() {
        if (getView() == null) {
            return;
        }
        if (ownSource == InputSource.NONE) {
            hideMainView();
        } else {
            displayTally(switcherViewModel.getProgramSources().getValue(),
                    switcherViewModel.getPreviewSources().getValue(), ownSource);
        }
    }
}
