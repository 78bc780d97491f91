/*
 * Drives a return-video screen held in a two-page ViewFlipper, where page 0 belongs to
 * ReturnMainController and page 1 to SelectInputController. On resume it checks the stored tokens
 * and event detail and fetches the event. If the event is running and the fragment is resumed, it
 * starts a WebRTC signaling session. Once the offer is sent, it connects the switcher status view
 * model and readies the controller of the shown page. Failures reset everything and start a
 * polling timer that retries. The shared initializing flag keeps one attempt in flight.
 */
package jp.co.draratro.promobile.zero.fragment.returns;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.lifecycle.ViewModelProvider;

import butterknife.BindView;

import app.model.ErrorData;
import app.audio.ExternalDeviceType;
import app.dialog2.ProgressStackDialog;
import app.eventmanager.EventManagerRepository;
import app.kvs.WebRtcSignalingSession;
import appconfig.GlobalDataStore;
import switcher.SwitcherStatusViewModel;

import java.net.HttpURLConnection;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.EventDetail;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.Tokens;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment;
import jp.co.draratro.promobile.zero.common.ui.header.HeaderViewController;
import jp.co.draratro.promobile.zero.fragment.returns.controller.ReturnMainController;
import jp.co.draratro.promobile.zero.fragment.returns.controller.SelectInputController;

import org.webrtc.MediaStream;

/**
 * Listens to header clicks, where only the "header back" id is acted on. It also listens to the
 * main controller, which asks to switch to input selection or reports audio device changes.
 */
public class ReturnFragment extends BaseFragment implements HeaderViewController.HeaderClickListener,
        ReturnMainController.InputSelectListener {
    /**
     * Logger
     */
    private static final logging.Logger2 logger = logging.LoggerFactory.getLogger(ReturnFragment.class);

    /**
     * Return main controller
     */
    private ReturnMainController mainController;

    /**
     * Select input controller
     */
    private SelectInputController selectInputController;

    /**
     *  View Flipper
     */
    @BindView(R.id.return_viewflipper)
    ViewFlipper mViewFlipper;

    /**
     * Event polling timer
     */
    private Timer pollingTimer;

    /**
     * Webrtc signaling session
     */
    private WebRtcSignalingSession signalingClient;

    /**
     * View model for Acquiring return status
     */
    private SwitcherStatusViewModel viewModel;

    /**
     * Progress dialog
     */
    private ProgressStackDialog progressDialog;

    /**
     * Set true while an event fetch or connection attempt is in flight and cleared on connect, on
     * error, when the event is not running or when the fetch completes while the fragment is not
     * resumed. onResume() and the polling task check it so a second fetch
     * is not started.
     */
    private Boolean initializing = false;

    /**
     * Returns the two options this screen passes to the base fragment: connect-capable content and
     * the header.
     */
    @Override
    protected FragmentOption[] getRequiredOptions() {
        return new FragmentOption[]{FragmentOption.CONTENTS_WITH_CONNECT, FragmentOption.OPTION_HEADER};
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_return;
    }

    /**
     * Releases the main controller before initializing the select-input controller, then flips to
     * page 1 and switches the header to its select-camera form.
     */
    @Override
    public void onSelectInput() {
        stopMainController();
        refreshSelectInput();
        showNextView();
    }

    /**
     * Audio device changes are forwarded only to the main controller; they are dropped while it is
     * null.
     */
    @Override
    public void onAudioDevicesUpdated(final Set<ExternalDeviceType> deviceTypeSet) {
        if (mainController != null) {
            mainController.onAudioDeviceChanged(deviceTypeSet);
        }
    }

    @Override
    public void onHeaderButtonClick(String buttonId) {
        // The back button in the header goes through the same path as the system back key, so it
        // either leaves input selection or leaves PGM-only mode.
        if ("header back".equals(buttonId)) {
            isBackAllowed();
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.return_tally);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header mode is set before the base class builds the view; setHeaderMode2 also
        // decides whether the header stays always shown.
        setHeaderMode2(BaseFragment.HeaderMode.HEADER_MODE_SHOW_TOGGLE_BY_TOUCH);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean isBackAllowed() {
        // Back is handled in priority order. From input selection, it releases that controller,
        // readies the main one and flips to page 0. Otherwise, in PGM-only mode, it toggles that
        // mode through the controller's button handler. Both cases return false to consume back,
        // and true is returned only when neither applies.
        if (isSelectInputShown()) {
            stopSelectInput();
            refreshMainController();
            showPreviousView();
            return false;
        }

        if (mainController != null && mainController.isPgmOnlyMode()) {
            mainController.onClickPgmOnlyButton();
            return false;
        }

        return true;
    }

    @Override
    public void onPause() {
        // Releases both controllers, disconnects the view model, releases signaling, cancels
        // polling and dismisses progress. The flipper is hidden until a later connection makes it
        // visible again.
        resetAll();
        stopPolling();
        dismissProgressOnUi();
        mViewFlipper.setVisibility(View.INVISIBLE);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Progress is shown first, then one of three cases follows. An active signaling client
        // just dismisses it. An attempt already in flight leaves it shown. Otherwise
        // initViewModel() starts a fetch, and if that returns false because tokens or event detail
        // are missing, the flipper is hidden and progress dismissed.
        showProgressOnUi();
        updateHeader();
        if (!isSignalingActive()) {
            if (initializing) {
                logger.info("Already initializing viewModel.");
                showProgressOnUi();
            } else {
                if (!initViewModel()) {
                    logger.error("FAILED[initViewModel]");
                    mViewFlipper.setVisibility(View.INVISIBLE);
                    dismissProgressOnUi();
                }
            }
        } else {
            dismissProgressOnUi();
        }
        super.onResume();
    }

    @Override
    protected void onHeaderVisibilityChanged(final boolean isVisible) {
        super.onHeaderVisibilityChanged(isVisible);
        // The visibility reported to the activity follows the header, except that it is forced
        // false while page 1, the select-input view, is displayed.
        boolean isBottomVisible = isVisible;
        if (isSelectInputShown()) {
            if (mainController != null) {
                mainController.isPgmOnlyMode();
            }

            // Keep hidden while select input is shown.
            isBottomVisible = false;
        }

        notifyActivityVisible(isBottomVisible);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The signaling client and view model are created here, before the child controllers; the
        // connection itself is started from onResume().
        showProgressOnUi();
        initHeader();
        initSignalingAndViewModel();
        initChildControllers();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Update header
     */
    public void updateHeaderMode() {
        if (mainController == null) {
            return;
        }

        // PGM-only mode fixes the header invisible and hides it at once. Otherwise the header goes
        // back to touch toggling, which stays always shown while no event detail is stored.
        if (mainController.isPgmOnlyMode()) {
            setHeaderMode2(HeaderMode.HEADER_MODE_FIXED_INVISIBLE);
            setHeaderShown(false);
        } else {
            setHeaderMode2(HeaderMode.HEADER_MODE_SHOW_TOGGLE_BY_TOUCH);
        }
    }

    /**
     * Return if select input is shown
     * @return return true if select input is shown
     */
    private boolean isSelectInputShown() {
        // Flipper page 1 is treated as the select-input view everywhere in this class, and any
        // other page as the main view.
        return mViewFlipper.getDisplayedChild() == 1;
    }
    
    private boolean isSignalingActive() {
        if (signalingClient == null) {
            return false;
        }
        // Active means the client exists and reports its client as created; a null client counts
        // as inactive.
        return signalingClient.isClientCreated();
    }
    
    private boolean isPolling() {
        // A non-null timer is the polling flag, which is why stopPolling() sets the field to null
        // after cancelling.
        return pollingTimer != null;
    }

    /**
     * dismiss  progress dialog
     */
    private void dismissProgressOnUi() {
        // Dialog work is posted to the UI thread because this is reached from signaling and fetch
        // callbacks as well as lifecycle methods. Nothing happens while detached from an activity.
        Activity activity = getActivity();
        if (Objects.nonNull(activity)) {
            activity.runOnUiThread(() -> {
                dismissProgressDialog();
            });
        }
    }

    /**
     * Show next view
     */
    private void showNextView() {
        // The main video views are hidden before the flip, and the input views are shown after it.
        if (mainController != null) {
            mainController.onHideVideoViews();
        }
        mViewFlipper.showNext();
        if (selectInputController != null) {
            selectInputController.showInputViews();
        }
        updateHeader();
    }

    /**
     * Show main view
     */
    private void showPreviousView() {
        // Mirrors showNextView(): the input views are hidden first, then the main video views are
        // shown again after flipping back.
        if (selectInputController != null) {
            selectInputController.hideInputViews();
        }
        mViewFlipper.showPrevious();
        if (mainController != null) {
            mainController.onShowVideoViews();
        }
        updateHeader();
    }

    /**
     * Show progress dialog
     */
    private void showProgressOnUi() {
        Activity activity = getActivity();
        if (Objects.nonNull(activity)) {
            activity.runOnUiThread(() -> {
                showProgressDialog();
            });
        }
    }

    /**
     * Start polling
     */
    private void startPolling() {
        // Any existing timer is cancelled and nulled first, so at most one polling timer exists
        // and the null check below always passes.
        stopPolling();
        if (pollingTimer == null) {
            logger.info("start polling try activation");
            pollingTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the Timer's own thread, so the attempt is posted to the UI
                    // thread, where the flag and signaling state are also changed. A tick while
                    // detached does nothing.
                    Activity activity = getActivity();
                    if (Objects.nonNull(activity)) {
                        activity.runOnUiThread(() -> {
                            tryActivate();
                        });
                    }
                }
                
                private void tryActivate() {
                    // Skips a tick while connected or while a fetch or connection is in flight, so
                    // ticks every 5 s do not start parallel fetches.
                    if (isSignalingActive() || initializing) {
                        logger.info("try activation skipped. Already Initialized.");
                        return;
                    }
                    logger.info("try activation by polling");
                    initViewModel();
                }
            };
            // The first attempt runs after 5000 ms and then repeats every 5000 ms. It continues
            // until stopPolling() cancels it on connect, on pause, or when the event is found not
            // running.
            pollingTimer.schedule(task, 5000, 5000);
        }
    }

    /**
     * Stop polling
     */
    private void stopPolling() {
        if (pollingTimer != null) {
            pollingTimer.cancel();
            pollingTimer = null;
            logger.info("stop polling try activation");
        }
    }

    /**
     * Init signaling and view model
     */
    private void initSignalingAndViewModel() {
        // Session callbacks are routed to fragment methods. A closed session is handled as an
        // error, and connection counts as done when the offer is sent, not when a stream arrives.
        signalingClient = new WebRtcSignalingSession(this, requireActivity()) {
            @Override
            public void onRemoteStreamAdded(MediaStream stream) {
                onStreamReceived(stream);
            }

            @Override
            public void onSignalingClosed() {
                onSignalingDisconnected();
            }

            @Override
            public void onConnectionFailed() {
                onSignalingError();
            }

            @Override
            public void onOfferSent() {
                onSignalingConnected();
            }
        };

        SwitcherStatusViewModel.Factory factory =
                new SwitcherStatusViewModel.Factory(requireActivity().getApplication());
        // The view model is obtained with this fragment as owner, and the factory supplies the
        // Application.
        viewModel = new ViewModelProvider(this, factory).get(SwitcherStatusViewModel.class);
    }

    /**
     * On stream received
     * @param stream received stream
     */
    private void onStreamReceived(final MediaStream stream) {
        // Skip when no longer attached to an activity.
        if (getActivityOrNull() == null) {
            return;
        }
        // handleStream() reads the flipper and drives the controllers, so it runs on the UI
        // thread.
        getActivityOrNull().runOnUiThread(() -> handleStream(stream));
    }

    /**
     * Handle received stream
     * @param stream stream
     */
    private void handleStream(final MediaStream stream) {
        // The stream goes only to the controller of the page on display when it arrives.
        if (isSelectInputShown()) {
            if (selectInputController != null) {
                selectInputController.attachRemoteStream(stream);
            }
        } else {
            if (mainController != null) {
                mainController.handleRemoteStream(stream);
            }
        }
    }

    /**
     * On signaling disconnected
     */
    private void onSignalingDisconnected() {
        logger.error("Connection error to signaling. Disconnected.");
        onSignalingError();
    }

    /**
     * On signaling error
     */
    private void onSignalingError() {
        logger.error("Connection error to signaling");
        // Cleared before the detached check, so a later onResume() or polling tick can start a new
        // attempt even when no activity is attached.
        initializing = false;
        // Skip when no longer attached to an activity.
        if (getActivityOrNull() == null) {
            return;
        }
        getActivityOrNull().runOnUiThread(() -> {
            onSignalingErrorUi();
        });
        // Queued after the error UI task; both run on the UI thread in posting order.
        dismissProgressOnUi();
    }

    /**
     * Called when fail connection to signaling.
     */
    private void onSignalingErrorUi() {
        // Controllers, the view model and signaling are stopped before visibility is decided from
        // the signaling state.
        resetAll();

        if (isSignalingActive()) {
            mViewFlipper.setVisibility(View.VISIBLE);
        } else {
            mViewFlipper.setVisibility(View.INVISIBLE);
        }
        
        // A failed connection is retried through polling, and only when no timer is already
        // running and isResumed() holds.
        if (!isPolling() && isResumed()) {
            startPolling();
        }
    }

    /**
     * Called when success to connect to signaling.
     */
    private void onSignalingConnected() {
        logger.info("Connection succeeded to signaling");
        // Cleared before the detached check, as in onSignalingError().
        initializing = false;
        // Skip when no longer attached to an activity.
        if (getActivityOrNull() == null) {
            return;
        }
        // Both values are read on the callback thread and captured by the UI task below.
        Tokens tokens = (Tokens) GlobalDataStore.getGlobalData(Key.TOKENS, null);
        EventDetail detail = (EventDetail) GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_DETAIL, null);
        getActivityOrNull().runOnUiThread(() -> {
            if (!isResumed()) {
                // Paused while connecting: release the session; the next onResume() starts again.
                stopSignaling();
                return;
            }
            // A failed switcher connection is only logged; the controllers are still refreshed.
            startListeningSwitcher(tokens, detail);
            onSignalingConnectedUi();
        });
        dismissProgressOnUi();
    }
    
    private void onSignalingConnectedUi() {
        // Polling left over from earlier failures is cancelled once the connection succeeds.
        stopPolling();
        if (isSignalingActive()) {
            mViewFlipper.setVisibility(View.VISIBLE);
        } else {
            mViewFlipper.setVisibility(View.INVISIBLE);
        }
        refreshControllers();
    }

    /**
     * Show progress dialog
     */
    private void showProgressDialog() {
        // A non-null field means a dialog is already shown, so the repeated show calls from
        // onResume() and onViewCreated() do not stack dialogs.
        if (progressDialog == null) {
            progressDialog = getStreamingSession().showProgress("Return Progress Tag");
            progressDialog.show();
            logger.info("showProgressDialog");
        }
    }

    /**
     * Dismiss progress dialog
     */
    private void dismissProgressDialog() {
        // Nulling the field after dismissing lets the next showProgressDialog() create a new
        // dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
            logger.info("dismissProgressDialog");
        }
    }

    /**
     * Init header display and callback
     */
    private void initHeader() {
        // Add listener and header items
        final HeaderViewController headerViewController = getHeaderViewController();
        // "header back" is the id matched in onHeaderButtonClick() and toggled in updateHeader().
        headerViewController.setHeaderClickListener(this);
        headerViewController.addLeftButton("header back",
                R.drawable.selector_img_browser_back, false);
    }

    /**
     * Start listening to switcher
     * @param tokens authenticated token
     * @param eventDetail detail of event
     */
    private boolean startListeningSwitcher(Tokens tokens, EventDetail eventDetail) {
        // Connects the view model to the event's switcher URL using the access token and returns
        // the view model's result.
        final boolean isSuccess = viewModel.connect(eventDetail.getSwitcherUrl(),
                tokens.getAccessToken());
        if (!isSuccess) {
            logger.error("FAILED startListeningSwitcherStatus.");
        }
        return isSuccess;
    }

    /**
     * Init view model with the saved tokens and event
     * @return true if fetching the event was started
     */
    private boolean initViewModel() {
        // Both stored values must be present before a fetch starts. When either is missing, the
        // view model and signaling are stopped, progress is dismissed and false is returned. The
        // log prints "***" in place of the tokens.
        final Tokens tokens = (Tokens) GlobalDataStore.getGlobalData(Key.TOKENS, null);
        final EventDetail eventDetail = (EventDetail) GlobalDataStore.getGlobalData(
                Key.TEMPORARY_EVENT_DETAIL, null);
        boolean isStarted = false;
        if (tokens != null && eventDetail != null) {
            // false here allows one token refresh and retry if the fetch answers 401.
            fetchEventDetail(false);
            isStarted = true;
        } else {
            logger.error("FAILED[invalid arg. tokens[{}], eventDetail[{}]]",
                    tokens == null ? null : "***", eventDetail);
            stopAll();
            dismissProgressOnUi();
        }
        return isStarted;
    }

    /**
     * Init child controllers
     */
    private void initChildControllers() {
        // The portrait or landscape layout of each controller is chosen once, from the orientation
        // at view creation.
        final Configuration conf = getResources().getConfiguration();
        final boolean isLandscape = (conf.orientation == Configuration.ORIENTATION_LANDSCAPE);

        final ReturnMainController mainController = (ReturnMainController) addContent(
                R.id.return_main_layout,
                (isLandscape ? R.layout.layout_return_main_land : R.layout.layout_return_main_port),
                ReturnMainController.class);
        this.mainController = mainController;
        // addContent() may give null, so each controller is set up only when one was returned.
        if (mainController != null) {
            mainController.initialize(this);
        }

        final SelectInputController selectInputController
                = (SelectInputController) addContent(R.id.return_select_input_layout,
                (isLandscape ? R.layout.layout_return_select_input_land
                        : R.layout.layout_return_select_input_port),
                SelectInputController.class);
        this.selectInputController = selectInputController;
        if (selectInputController != null) {
            selectInputController.setup();
        }
    }

    /**
     * Update header
     */
    private void updateHeader() {
        // The select-input page gets a fixed header with the back button and no connecting
        // indicator. The main page shows the indicator, hides back, and uses touch toggling unless
        // PGM-only mode keeps the mode set by updateHeaderMode().
        if (isSelectInputShown()) {
            setHeaderTitle(getString(R.string.select_camera));
            setHeaderConnecting(false);
            getHeaderViewController().setButtonVisible("header back",
                    true);
            setHeaderMode2(HeaderMode.HEADER_MODE_FIXED);
        } else {
            setHeaderTitle(getString(R.string.return_tally));
            setHeaderConnecting(true);
            getHeaderViewController().setButtonVisible("header back",
                    false);
            if (!mainController.isPgmOnlyMode()) {
                setHeaderMode2(HeaderMode.HEADER_MODE_SHOW_TOGGLE_BY_TOUCH);
            }
        }
    }

    /**
     * Apply header mode
     * @param headerMode header mode
     */
    private void setHeaderMode2(final HeaderMode headerMode) {
        // Wraps setHeaderMode so that touch-toggle and fixed-invisible modes also set the
        // always-shown flag; other modes leave that flag as it was.
        if (headerMode == HeaderMode.HEADER_MODE_SHOW_TOGGLE_BY_TOUCH) {
            // Header stays shown while no event is selected.
            setHeaderAlwaysShown(GlobalDataStore.getGlobalData(Key.TEMPORARY_EVENT_DETAIL, null) == null);
        } else if (headerMode == HeaderMode.HEADER_MODE_FIXED_INVISIBLE) {
            setHeaderAlwaysShown(false);
        }
        setHeaderMode(headerMode);
    }

    /**
     * Reset all controllers
     */
    private synchronized void resetAll() {
        // Controllers are released before the view model is disconnected and signaling released.
        resetControllers();
        stopAll();
    }

    /**
     * Stop all processes
     */
    private void stopAll() {
        stopViewModel();
        stopSignaling();
    }

    /**
     * Stop view model
     */
    private void stopViewModel() {
        // Also stops a connection that is still being opened.
        viewModel.disconnect();
    }

    /**
     * Stop signaling client
     */
    private void stopSignaling() {
        if (signalingClient != null) {
            signalingClient.release();
        }
    }

    /**
     * Reset all controllers
     */
    private void resetControllers() {
        stopSelectInput();
        stopMainController();
    }

    /**
     * Readies only the controller of the page on display and releases the other one.
     */
    private void refreshControllers() {
        if (isSelectInputShown()) {
            stopMainController();
            refreshSelectInput();
        } else {
            stopSelectInput();
            refreshMainController();
        }
    }

    /**
     * Refresh main controller
     */
    private void refreshMainController() {
        if (mainController != null) {
            mainController.onReady();
        }
    }

    /**
     * Stop main controller
     */
    private void stopMainController() {
        if (mainController != null) {
            mainController.release();
        }
    }

    /**
     * Refresh select input controller
     */
    private void refreshSelectInput() {
        if (selectInputController != null) {
            selectInputController.initialize();
        }
    }

    /**
     * Stop select input controller
     */
    private void stopSelectInput() {
        if (selectInputController != null) {
            selectInputController.release();
        }
    }

    /**
     * Get event detail and call init AWS KVS method
     * @param isRetried true if the token has just been refreshed
     */
    private void fetchEventDetail(final boolean isRetried) {
        // A new repository is built for each call. Success goes to onEventDetailFetched(), and
        // errors go to onEventFetchError() carrying isRetried.
        final EventManagerRepository repository = new EventManagerRepository();
        final EventDetail temporaryEventDetail = (EventDetail) GlobalDataStore.getGlobalData(
                Key.TEMPORARY_EVENT_DETAIL, null);
        //イベント情報が無い場合はNGとする。
        if (temporaryEventDetail != null) {
            // Set before the asynchronous request so that onResume() and polling see the fetch as
            // pending.
            initializing = true;
            repository.fetchEventDetail(
                    temporaryEventDetail.getId(),
                    this::onEventDetailFetched,
                    (errorData) -> {
                        return onEventFetchError(isRetried, errorData);
                    });
        } else {
            // With no stored event, nothing is requested, so the flag is cleared here to let later
            // attempts run.
            logger.error("temporary selected event is not saved");
            initializing = false;
            dismissProgressOnUi();
        }
    }

    /**
     * On event detail fetched
     * @param eventDetail Event detail
     * @return return void
     */
    private Void onEventDetailFetched(EventDetail eventDetail) {
        //Eventが実行中ではない場合
        if (!EventDetail.RUNNING_STATUS.equals(eventDetail.getStatus())) {
            // A stopped event ends the flow. Polling stops and the stored event detail and id are
            // removed, so a later initViewModel() fails its null check and the header stays always
            // shown.
            logger.warn("tryToGetEventAndInitAwsKvs [Event Not Running.]");
            stopPolling();
            mViewFlipper.setVisibility(View.INVISIBLE);
            initializing = false;
            dismissProgressOnUi();
            GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_DETAIL);
            GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_ID);
            return null;
        }
        // A fetch that finishes while paused is dropped rather than starting a signaling session
        // in the background.
        if (!isResumed()) {
            // Not resumed: the next onResume() starts a new fetch.
            initializing = false;
            return null;
        }
        // Tokens are read from the store at this point rather than captured earlier, so the values
        // current when the fetch completes are used.
        startSignaling((Tokens) GlobalDataStore.getGlobalData(Key.TOKENS, null), eventDetail);
        return null;
    }

    /**
     * Start signaling client
     * @param tokens authenticated token
     * @param eventDetail event detail
     */
    private void startSignaling(Tokens tokens, EventDetail eventDetail) {
        if (signalingClient != null) {
            signalingClient.startSession(tokens, eventDetail);
        }
    }

    /**
     * On event fetch error
     * @param isRetried true if the token has just been refreshed
     * @param errorData error data
     * @return void
     */
    private Void onEventFetchError(final boolean isRetried, final ErrorData errorData) {
        logger.error("tryToGetEventAndInitAwsKvs error Occurred. "
                + "[EventData Fetch Error] Code[{}],Message[{}],Status[{}]",
                errorData.getCode(), errorData.getMessage(), errorData.getStatus());

        // For example, a first 401 with isRetried false refreshes the token and fetches again with
        // isRetried true. A second 401, or any other status such as 500, goes to
        // onSignalingError(), which clears initializing and may start polling.
        final int errorDataStatus = errorData.getStatus();
        if (errorDataStatus == HttpURLConnection.HTTP_UNAUTHORIZED) {
            if (!isRetried) {
                refreshTokenAndFetch();
            } else {
                logger.error("Skip retry RefreshToken. [Error occurred immediately after "
                        + "token refreshed.]");
                onSignalingError();
            }
        } else {
            onSignalingError();
        }
        return null;
    }

    /**
     * Refresh token and fetch
     */
    private void refreshTokenAndFetch() {
        // On success the fetch repeats as a retry; on failure the error path resets and may start
        // polling.
        final EventManagerRepository repository = new EventManagerRepository();
        repository.refreshAndSaveToken(
                this::onTokenRefreshed,
                this::onTokenRefreshError);
    }

    /**
     * On token refreshed
     * @param tokens Tokens
     * @return void
     */
    private Void onTokenRefreshed(Tokens tokens) {
        // Passing true means a 401 on this fetch is not refreshed again, so there is at most one
        // refresh per initViewModel() attempt.
        fetchEventDetail(true);
        return null;
    }

    /**
     * On token refresh error
     * @param errorData error data
     * @return void
     */
    private Void onTokenRefreshError(ErrorData errorData) {
        logger.error("tryToRefreshTokenAndSelectedEventCoreWithRefreshToken "
                        + "Code[{}],Message[{}],Status[{}]",
                errorData.getCode(), errorData.getMessage(), errorData.getStatus());
        // A refresh failure is handled like any connection failure: reset, then polling if
        // resumed.
        onSignalingError();
        return null;
    }
}
