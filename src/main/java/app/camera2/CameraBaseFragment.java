/*
 * Runs the shared logic of the camera screen. It builds the streaming, camera, recording,
 * thumbnail and mode controllers in onCreateView, attaches five view controllers in onViewCreated,
 * and passes itself to all of them as their listener. Many controller callbacks are re-posted to
 * the main thread through handler, which exists only between onStart and onStop, so callbacks that
 * check it do nothing outside that window. Mode switches resize the preview, or close and reopen
 * the camera, and end in restartPreview. Recording and streaming lock orientation and show
 * progress dialogs keyed by string tags that later calls dismiss. Subclasses supply prepareModel,
 * onPreviewPrepared and handleStreamConnectResult.
 */
package app.camera2;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Pair;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.audio.ExternalDeviceType;
import app.audio2.AudioRecorder;
import app.camera.listener.CameraControlListener;
import app.camera.listener.CameraViewListener;
import app.camera.listener.ClipListener;
import app.camera.listener.FloatListener;
import app.camera.listener.SimpleListener;
import app.camera3.CameraModel;
import app.camera3.CameraModeController;
import app.camera3.RecordingController;
import app.camera3.StreamingController;
import app.camera3.ThumbnailController;
import app.device.CameraSession;
import app.dialog2.BaseDialog;
import app.dialog2.EmptyLifecycleListener;
import app.dialog2.NotifyDialog;
import app.dialog2.ProgressStackDialog;
import app.login.LoginConfig;
import app.task.LoadListTask;
import app.task.TaskResult;
import app.util.DisplayUtils;
import app.util.FrameRates;
import appconfig.AppScreen;
import appconfig.GlobalDataStore;
import callbacks.RecordingCallback;
import filetransfer.TransferNotifyData;
import listener.StreamingListener;
import listener.ThumbnailListener;
import media.opus.OpusStreamInfo;
import streaming.StreamingManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jp.co.draratro.promobile.streamingsdk.StmtConstants;
import jp.co.draratro.promobile.streamingsdk.StmtResult;
import jp.co.draratro.promobile.streamingsdk.StmtStreamSetting;
import jp.co.draratro.promobile.streamingsdk.StmtThumbnailSetting;
import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.activity.CameraActivity;
import jp.co.draratro.promobile.zero.common.activity.BaseActivity;
import jp.co.draratro.promobile.zero.common.data.classes.CameraParam;
import jp.co.draratro.promobile.zero.common.data.classes.ClipFileData;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectStatus;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment;
import jp.co.draratro.promobile.zero.fragment.camera.view.CameraControlViewController;
import jp.co.draratro.promobile.zero.fragment.camera.view.ExtCameraControlViewController;
import jp.co.draratro.promobile.zero.fragment.camera.view.MainViewController;
import jp.co.draratro.promobile.zero.fragment.camera.view.RecordingViewController;
import jp.co.draratro.promobile.zero.fragment.camera.view.StreamingViewController;
import jp.co.draratro.promobile.zero.fragment.player.PlayerFragment;

import switcher.SwitcherStatusViewModel.InputSource;

/**
 * Implements every listener interface itself, so each controller and view controller gets `this`
 * as its single callback target. The handling below is therefore split by interface method, not by
 * collaborator object.
 */
public abstract class CameraBaseFragment extends BaseFragment implements CameraViewListener, CameraControlListener,
        FloatListener, ClipListener, SimpleListener,
        GlobalDataStore.DataChangeListener, app.cameraview.CameraViewListener, RecordingCallback, StreamingListener,
        ThumbnailListener {

    private static final logging.Logger2 logger = logging.LoggerFactory.getLogger(CameraBaseFragment.class);

    // Main thread handler
    protected Handler handler;
    // Runnable that opens the camera once the surface is created.
    private Runnable openCameraRunnable = null;

    // UIControl
    private MainViewController mainViewController;
    /**
     * Assigned in onViewCreated through addContent and never reset to null. Only
     * updateRecordingAudioTypes checks recordingViewController for null. Every other use expects
     * onViewCreated to have run.
     */
    private CameraControlViewController cameraControlViewController;
    private ExtCameraControlViewController extCameraControlViewController;
    private RecordingViewController recordingViewController;
    private StreamingViewController streamingViewController;

    // Model
    protected StreamingController streamingController;
    /**
     * The model fields are created together in createModelInternal and unbound in
     * destroyModelInternal. They are not cleared after unbinding, so between onDestroyView and the
     * next onCreateView they still point at unbound instances.
     */
    protected CameraModel cameraController;
    protected RecordingController recordingController;
    private ThumbnailController thumbnailController;
    protected CameraModeController modeController;
    // Audio Device
    private Object lock = new Object();
    /**
     * Null until loaded in onStart and again after onStop. Otherwise it holds the set already passed
     * through reviseAudioDeviceTypes.
     */
    private Set<ExternalDeviceType> audioDeviceTypes = null;

    // Lifecycle for dialogs.
    private final EmptyLifecycleListener dialogListener = new EmptyLifecycleListener() {
        // Both hooks call updateStreamingRequestProgress. When a notify dialog that uses this
        // listener closes, the progress dialog matching the current streaming status (rate
        // estimating or requesting start) is shown again. Any other status shows nothing.
        @Override
        public void onClosing(BaseDialog dialog) {
            updateStreamingRequestProgress();
        }

        @Override
        public void onClosed(BaseDialog dialog) {
            updateStreamingRequestProgress();
        }
    };

    protected CameraBaseFragment() {
    }

    @Override
    protected BaseFragment.FragmentOption[] getRequiredOptions() {
        // Asks the base fragment for both connection and streaming content, so the connect-status
        // and streaming-session helpers used below (getConnectStatus, getStreamingSession) are
        // available.
        return new BaseFragment.FragmentOption[]{
                BaseFragment.FragmentOption.CONTENTS_WITH_CONNECT,
                BaseFragment.FragmentOption.CONTENTS_WITH_STREAMING
        };
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_camera;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Controllers are built before the view, so onViewCreated and the view controllers can use
        // them. They are destroyed in onDestroyView.
        createModelInternal();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * prepareModel runs first, before any controller exists. Each of the first four controllers
     * gets `this` as its listener and is bound at once. The mode controller is built from the
     * context alone and reports nothing back.
     */
    public void createModelInternal() {
        logger.info("createModel");
        prepareModel();
        streamingController = new StreamingController(requireContext(), this);
        streamingController.bind();
        cameraController = new CameraModel(requireContext(), this);
        cameraController.bind();
        recordingController = new RecordingController(requireContext(), this);
        recordingController.bind();
        thumbnailController = new ThumbnailController(requireContext(), this);
        thumbnailController.bind();
        modeController = new CameraModeController(requireContext());
        modeController.bind();
    }

    /**
     * Unbinds in an order different from creation (recording before camera), and the fields keep
     * their references afterwards.
     */
    public void destroyModelInternal() {
        logger.info("destroyModel");
        streamingController.unbind();
        recordingController.unbind();
        cameraController.unbind();
        thumbnailController.unbind();
        modeController.unbind();
    }

    /**
     * Called at the very start of createModelInternal, so an implementation runs while
     * streamingController, cameraController and the other controller fields are still null on the
     * first creation.
     */
    protected abstract void prepareModel();

    /**
     * Called from onPreviewStarted, on the thread that delivers that callback and only while
     * handler is set. It runs before the main view is told about the new preview.
     */
    protected abstract void onPreviewPrepared();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View viewInstance, Bundle savedInstanceState) {
        super.onViewCreated(viewInstance, savedInstanceState);

        logger.info("onViewCreated");

        // Clip numbering restarts each time the view is created, before any view controller can
        // display a clip name.
        recordingController.resetClipNumbering();

        // ステータスバー表示
        getBaseActivity().setFullscreenStatusBar(true);

        // Each addContent call inflates a layout into a container id and returns a controller of
        // the given class. Each controller gets its context before its listener, and the external
        // camera controller gets only a frame-rate listener.
        mainViewController = addContent(R.id.camera_control_layout, R.layout.fragment_camera_control_land, MainViewController.class);
        mainViewController.initViews(requireContext());
        mainViewController.setEventListener(this);

        cameraControlViewController = addContent(R.id.camera_control_area, R.layout.fragment_camera_control, CameraControlViewController.class);
        cameraControlViewController.setContext(requireContext());
        cameraControlViewController.setListener(this);

        extCameraControlViewController = addContent(R.id.ext_camera_control_area, R.layout.fragment_camera_ext_control, ExtCameraControlViewController.class);
        extCameraControlViewController.setContext(requireContext());
        extCameraControlViewController.setFrameRateListener(this);

        recordingViewController = addContent(R.id.recording_layout, R.layout.fragment_camera_recording, RecordingViewController.class);
        recordingViewController.init(requireContext());
        recordingViewController.setListener(this);

        streamingViewController = addContent(R.id.streaming_layout, R.layout.fragment_camera_streaming, StreamingViewController.class);
        streamingViewController.init(requireContext());
        streamingViewController.setListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        logger.info("onStart");

        // handler exists from here until onStop sets it to null. Callbacks that check handler != null
        // drop their work outside that window.
        handler = new Handler(Looper.getMainLooper());
        // The handler is created before the camera starts, so callbacks fired while the camera
        // starts already find it non-null and can post.
        cameraController.onStart();

        // Get ExternalDeviceTypes
        loadAudioDeviceTypes();

        // init
        streamingController.init(requireActivity(), getBaseActivity().getMainHandler());

        // Only UPLOAD_STATUS is registered. onStop unregisters the listener.
        List<Key> registerKeyList = new ArrayList<>();
        registerKeyList.add(Key.UPLOAD_STATUS);
        GlobalDataStore.registerListener(this, registerKeyList);

        // Each start brings the mode selector and the recording and streaming buttons in line with
        // the controllers' current mode and recording flag.
        mainViewController.setModeSelect(modeController.getCameraMode());
        recordingViewController.updateRecordingState(modeController.isDefaultMode(), recordingController.isRecording());
        streamingViewController.updateStreamingButtons(modeController.isDefaultMode());
    }

    /**
     * Requires the host activity to be a CameraActivity, or the cast on the next statement throws.
     * The camera control thread, the upload task and the thumbnail pipeline are started or
     * refreshed on every resume, and onPause pauses the same controllers.
     */
    @Override
    public void onResume() {
        super.onResume();
        logger.info("onResume");

        ((CameraActivity) requireActivity()).onResumeFragment();

        // Control Threadの開始
        cameraController.startCameraControlThread();

        recordingController.refreshUploadTask();

        // Thumbnail制御の準備
        thumbnailController.onResume();

        // Login info is read from getConnectStatus each time the fragment resumes.
        mainViewController.updateLoginInfo(getConnectStatus());
    }

    @Override
    public void onPause() {

        logger.debug("onPause");
        clearContentViews(true);

        // A recording still running at pause is stopped without saving (isNeedSave false). An
        // unexpected-event dialog follows unless the camera is in error. stopRecording also
        // re-enables controls and returns orientation to user-landscape.
        if (recordingController.isRecording()) {
            emergencyStopRecording(getString(R.string.error_stop_rec_for_unexpected_event), R.drawable.ic_img_error_dialog, false);
        }

        // カメラのオープン処理の中断
        if (handler != null && openCameraRunnable != null) {
            logger.info("Handler cameraOpen runnable remove");
            // Cancels the deferred openCamera if the surface was created but the post has not run
            // yet. If it already ran, openCamera has cleared the field and this block is skipped.
            handler.removeCallbacks(openCameraRunnable);
            openCameraRunnable = null;
        }
        // Controllers are paused in the order camera, recording, streaming, thumbnail, mode, after
        // any recording has been stopped above.
        cameraController.onPause();
        recordingController.onPause();
        streamingController.onPause();
        thumbnailController.onPause();
        modeController.onPause();
        // reset views
        streamingViewController.setStreamingButtonState(false, isStreaming());
        recordingViewController.setRecordingButtonState(false, recordingController.isRecording());
        mainViewController.hideFocusIcon();

        super.onPause();
    }

    @Override
    public void onStop() {
        logger.info("onStop");
        cameraController.onStop();
        recordingController.onStop();
        streamingController.onStop();
        // AudioRecorder is driven through static calls, so this stops the capture that
        // startPreview or updateAudioDeviceTypes started, whichever callback object it was started
        // with.
        AudioRecorder.stopRecording(false);
        // Cleared under lock, so updateAudioDeviceTypes ignores device changes until the next load
        // in onStart.
        synchronized (lock) {
            audioDeviceTypes = null;
        }
        handler = null;
        GlobalDataStore.unregisterListener(this);
        super.onStop();
    }

    /**
     * Mirrors onCreateView: the controllers are unbound before super tears the view down, as they
     * were built before super created it.
     */
    @Override
    public void onDestroyView() {
        destroyModelInternal();
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        CameraModel.CameraState currentStatus = cameraController.getState();
        logger.info("onConfigurationChanged ,CameraStateStatus=" + currentStatus);

        // Only a camera whose state is neither OPEN nor CLOSE, for example START_PREVIEW, and
        // whose control is available re-runs onModeChanged with the current mode. That re-applies
        // the preview size for the mode. onModeChanged can still return early when canSelectMode
        // fails or streaming is busy.
        if (cameraController.isControlAvailable() &&
                currentStatus != CameraModel.CameraState.OPEN &&
                currentStatus != CameraModel.CameraState.CLOSE) {
            onModeChanged(modeController.getCameraMode());
        }
    }

    /**
     * Stops first and then shows the dialog. With isNeedSave false no recording progress dialog
     * appears, and the notify dialog itself is skipped while the camera reports an error.
     */
    private void emergencyStopRecording(String errorDetail, int errorIcon, boolean isNeedSave) {
        logger.info("emergencyStopRecording");
        stopRecording(isNeedSave);
        showNotifyDialog(errorDetail, errorIcon);
    }

    @Override
    public void notifyThumbnailStarted() {
        logger.info("onThumbnailStart");

        // With a camera error the streaming button stays disabled and nothing else starts.
        // Otherwise the streaming controller goes to foreground, and the periodic thumbnail
        // sending starts only in the default mode.
        if (cameraController.hasError()) {
            streamingViewController.setStreamingButtonState(false, isStreaming());
        } else {
            streamingViewController.setStreamingButtonState(true, isStreaming());
            streamingController.setForeground(true);
            if (modeController.isDefaultMode()) {
                thumbnailController.startSendTimer();
            }
        }
    }

    @Override
    public void onThumbnailCaptured(ByteBuffer sourceData) {
        logger.info("onCaptureThumbnailImage");
        // Last step of the thumbnail cycle: the send timer calls notifyThumbnailSend, which asks
        // the camera for a capture, and the captured buffer comes back here to be sent.
        thumbnailController.sendThumbnail(sourceData);
    }

    @Override
    public void notifyThumbnailSend(StmtThumbnailSetting setting) {
        logger.info("onRequestCaptureThumbnailImage");

        // The timer stops itself instead of capturing when the fragment is detached, the mode is
        // not the default one, the connection is not CONNECTED, or no setting was supplied. It is
        // restarted only through notifyThumbnailStarted.
        if (getActivity() == null ||
                !modeController.isDefaultMode() ||
                !isConnectedStatus() ||
                setting == null) {
            logger.info("onRequestCaptureThumbnailImage stop");
            thumbnailController.stopSendTimer();
            return;
        }

        cameraController.captureThumbnail(setting);
    }

    @Override
    public void onThumbnailFailed() {
        // Only logs. The send timer is left as it was, so a failure does not stop later thumbnail
        // requests.
        logger.info("onCaptureThumbnailImage");
    }

    @Override
    public boolean isLandscape() {
        logger.info("getScreenOrientation");
        return super.isLandscape();
    }

    @Override
    public void onSurfaceCreated2() {
        logger.info("onSurfaceCreated");
        // The reference is kept so that onPause can remove the open request if pausing happens before
        // it runs.
        Runnable runnable = openCameraRunnable = this::openCamera;
        // The open is deferred to a later main-loop turn. handler is used without a check, so
        // surface creation must happen between onStart and onStop.
        handler.post(runnable);
    }

    @Override
    public void onSurfaceChanged2() {
        logger.info("onSurfaceChanged");
        // The posted run calls onConfigurationChanged with an empty Configuration, reusing its
        // mode re-run logic whenever the surface changes while camera control is available.
        handler.post(this::onSurfaceChangedRun);
    }

    @Override
    public void onSurfaceReady(Surface surface) {
        boolean isExternalConnected = cameraController.isExternalCameraConnected();
        // The surface is handed over together with whether an external camera is connected.
        // notifySurfacePrepared and notifySurfaceReleased, from the second listener interface,
        // forward to this method and to onSurfaceReleased.
        mainViewController.setPreviewSurface(surface, isExternalConnected);
    }

    @Override
    public void onSurfaceReleased() {
        mainViewController.releasePreview();
    }

    @Override
    public void notifySurfacePrepared(Surface surface) {
        onSurfaceReady(surface);
    }

    @Override
    public void notifySurfaceReleased() {
        onSurfaceReleased();
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        logger.info("getSurfaceTexture");
        return mainViewController.getSurfaceTexture();
    }

    @Override
    public void onPreviewSizeChanged(int width, int height) {
        // Posted without a null check, so the preview size update must arrive while handler
        // exists.
        handler.post(() -> updatePreviewSize(width, height));
    }

    @Override
    public void onSizeChanged(int width, int height) {

        // The transform is computed from the new view size and the display rotation. When the
        // fragment has no activity the call is skipped and the previous transform stays.
        FragmentActivity activity = getActivity();
        if (Objects.nonNull(activity)) {
            int rotation = DisplayUtils.getRotation(activity);
            cameraController.computePreviewTransform(width, height, rotation);
        }
    }

    @Override
    public void onCameraOpened() {
        logger.debug("onCameraOpened");
        // startPreview runs on the thread that reports the open, and it posts its dialog and
        // audio-device steps to the main thread.
        startPreview();
    }

    @Override
    public void onCameraClosed() {
        logger.debug("Camera has closed.");

        // A pending direction switch is continued first, and a lens switch only when no direction
        // switch is pending. The switch flags come from the camera model, which closed the camera
        // to make the change.
        if (cameraController.isDirectionSwitching()) {
            cameraController.toggleCameraDirection();
        } else if (cameraController.isLensSwitching()) {
            cameraController.changeCameraLens();
        }

        // When onModeChanged closed the camera to change the preview size, the selected mode is
        // still pending here. toggleCameraModeAsync then continues the switch on the main thread.
        if (modeController.isModeSelected()) {
            logger.info("onClosed toggle Mode.");
            if (handler != null) {
                handler.post(this::toggleCameraModeAsync);
            }
        }
    }

    @Override
    public void onPreviewStarted(int facing, boolean framerateUp, CameraModel.SwitchType switchType) {
        logger.info("onStartedPreviewed. facing[" + facing + "]");
        if (handler != null) {
            // Skipped entirely once handler is null, so a preview start after onStop leaves the views
            // alone.
            onPreviewPrepared();
            // Facing and the frame-rate flag go to the main view at once. The UI reset that
            // depends on switchType is posted to the private onPreviewStarted overload.
            mainViewController.setPreviewCamera(facing, framerateUp);
            mainViewController.startPreview();
            handler.post(() -> onPreviewStarted(switchType));
        }
    }

    @Override
    public void onFlashChanged(final boolean isOn) {
        if (handler != null) {
            // Posted so the flash icon is updated on the main thread, using the controller's
            // current flash mode together with the reported on/off value.
            handler.post(() -> updateCameraFlash(isOn));
        }
    }

    @Override
    public void onCaptureStateChanged(final int zoom) {
        if (handler != null) {
            // The reported value is shown through showTouchFocusResult on the main thread.
            handler.post(() -> updateZoomIndicator(zoom));
        }
    }

    @Override
    public void onCameraSwitchingTimeout(final int selectedZoomCount) {
        // Posted without a null check. applyZoom puts selectedZoomCount into the in/out control
        // and re-enables lens control when several cameras exist.
        handler.post(() -> applyZoom(selectedZoomCount));
    }

    @Override
    public void setFlashEnabled(final boolean isOn) {

        // Flash changes are accepted only while control is available, the preview is running
        // (START_PREVIEW) and scene mode is supported. The view then shows the requested isOn, not
        // a value read back from the camera.
        if (!cameraController.isControlAvailable() ||
                cameraController.getState() != CameraModel.CameraState.START_PREVIEW ||
                !cameraController.isSceneModeSupported()) {
            return;
        }

        logger.debug("onSetFlash mode setting =" + isOn);
        cameraController.changeFlash(isOn);
        cameraControlViewController.setFlashMode(cameraController.getFlashMode(), isOn);
    }

    @Override
    public void setLensMode(final CameraParam.LensMode lensMode) {
        logger.info("lensButton " + lensMode + " tap");

        // The progress dialog appears only when the lens actually differs and the switch was
        // accepted. onPreviewStarted(switchType), showCameraError or showEncoderError dismiss it
        // by the same tag. The focus icon is hidden in every case.
        if (cameraController.getLensMode() != lensMode &&
                cameraController.switchCameraLens(lensMode)) {
            showProgressDialog("switch camera progress dialog");
        }
        mainViewController.hideFocusIcon();
    }

    @Override
    public void setZoom(final float progress) {
        cameraController.updateZoomProgress(progress);
        // The control is set from getZoomProgress2 read back after the update, so it shows
        // whatever value the controller kept, not the raw progress.
        cameraControlViewController.setZoomControlState(cameraController.getZoomProgress2());
    }

    @Override
    public void setExposure(final int index) {
        cameraController.setEvIndex(index);
    }

    @Override
    public void setWhiteBalance(final CameraParam.WhiteBalanceMode whiteBalanceMode) {
        cameraController.setWhiteBalanceMode2(whiteBalanceMode);
    }

    @Override
    public void setGridVisible(final boolean isAuto) {
        // Switches the controller's auto-focus mode without touching the views.
        // onAutoFocusModeChanged updates the focus icon mode and hides the touch focus icon.
        cameraController.setAutoFocusMode(isAuto);
    }

    @Override
    public void onAutoFocusModeChanged(final boolean isAuto) {
        cameraControlViewController.setFocusIconMode(isAuto);
        mainViewController.hideFocusIcon();
    }

    @Override
    public void onTouchFocus(final Point touchPoint) {
        // Touch focus is ignored when control is unavailable, auto focus is on, manual focus is
        // unsupported, or the camera is in error. The touch point is mapped against the current
        // preview width and height, and the icon is drawn at the same point.
        if (!cameraController.isControlAvailable() ||
                cameraController.isAutoFocusMode() ||
                !cameraController.isManualFocusSupported() ||
                cameraController.hasError())
            return;

        cameraController.setFocusArea(mainViewController.getPreviewWidth(),
                mainViewController.getPreviewHeight(),
                touchPoint.x, touchPoint.y);

        mainViewController.showFocusIconAt(touchPoint.x, touchPoint.y);
    }

    @Override
    public void setFocusListener(CameraControlViewController.ControlPanelMode mode) {

    }

    @Override
    public void onClipFileSaved(ClipFileData clipFileData, boolean isMovieFile, boolean isMetaxml) {
        // A null clip is routed as (null, false, false). onClipDataReceived then only dismisses
        // the recording progress dialog and refreshes the near-full message, without a snackbar.
        if (clipFileData == null) {
            logger.debug("onGetClipFileData error");
            onClipDataReceived(null, false, false);
            return;
        }
        onClipDataReceived(clipFileData, isMovieFile, isMetaxml);
    }

    @Override
    public void onClipClicked(final ClipFileData clipFileData, View animationCell) {

        // clipFileData must be non-null, since its paths are read for the log before anything
        // else.
        logger.info("onClickLastRecClip clipPath=" + clipFileData.getMovieFilePath() + " ,xmlPath=" + clipFileData.getMetaFilePath());

        Map<String, Object> params = new HashMap<>();
        // The clip travels inside a HashMap stored under the bundle key "fragment params", keyed
        // by the FragmentParam key.
        BaseFragment.FragmentParam fragmentParam = new BaseFragment.FragmentParam("clip data", clipFileData);
        params.put(fragmentParam.getKey(), fragmentParam.getValue());

        PlayerFragment playerFragment = new PlayerFragment();
        // The shared-element transition is inflated and attached before the listener is added, so
        // getSharedElementEnterTransition is expected to return a Transition here.
        playerFragment.setSharedTransitions(TransitionInflater.from(requireContext()).inflateTransition(R.transition.transition_move));
        ((Transition) playerFragment.getSharedElementEnterTransition()).addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                // Orientation is released only when isResumed() is false at the end of the transition.
                // getActivity() may already be null by then.
                if (!isResumed()) {
                    Activity activity = getActivity();
                    if (Objects.nonNull(activity)) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                }
            }

            @Override
            public void onTransitionCancel(Transition transition) {
            }

            @Override
            public void onTransitionPause(Transition transition) {
            }

            @Override
            public void onTransitionResume(Transition transition) {
            }
        });
        Bundle bundle = new Bundle();
        bundle.putSerializable("fragment params", (HashMap<String, Object>) params);
        playerFragment.setArguments(bundle);
        CameraActivity activity = (CameraActivity) getActivity();
        // Nothing happens without an attached CameraActivity. Otherwise the player replaces the
        // contents container, with the tapped cell as shared element "SHARE" and a back-stack
        // entry, so back returns to this fragment.
        if (Objects.nonNull(activity)) {
            playerFragment.setCallback(activity);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            playerFragment.setTargetFragment(this, R.id.layout_contents_container, fragmentManager);
            fragmentManager.beginTransaction()
                    .addSharedElement(animationCell, "SHARE")
                    .replace(R.id.layout_contents_container, playerFragment, "PlayerFragment")
                    .addToBackStack("PlayerFragment").commit();
        }
    }

    @Override
    public void onClipLongClick() {
        // Toggles recording. A start that the controller rejects leaves the views untouched. A
        // successful start disables controls and locks orientation. Stopping here always saves,
        // which shows the recording progress dialog until onClipDataReceived.
        if (!recordingController.isRecording()) {
            logger.info("onRequestRecording : start");
            if (recordingController.startRecording()) {
                recordingViewController.preStartRecording(modeController.isDefaultMode(), recordingController.isRecording());
                mainViewController.disableControls();
                Activity activity = getActivity();
                if (Objects.nonNull(activity)) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                }
            }
        } else {
            logger.info("onRequestRecording : stop");
            stopRecording(true);
        }
    }

    @Override
    public boolean isRecording() {
        return recordingController.isRecording();
    }

    /**
     * Undoes what onClipLongClick set: controls are enabled again and orientation returns to
     * user-landscape. With save, the recording progress dialog stays until onClipDataReceived
     * dismisses it.
     */
    private void stopRecording(boolean isNeedSave) {
        logger.info("stopRecording RecordingController");
        recordingController.stopRecording(isNeedSave);
        recordingViewController.stopRecording();
        mainViewController.enableControls();
        Activity activity = getActivity();
        if (Objects.nonNull(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        }
        if (isNeedSave) {
            showProgressDialog("recording progress dialog");
        }
    }

    @Override
    public void onFpsUpdated(float fps) {
        logger.info("onSurfaceFpsCalculated fps[{}]", fps);
        // Posted without a null check. updateFrameRate then decides whether the camera UI must be
        // rebuilt.
        handler.post(() -> updateFrameRate(fps));
    }

    @Override
    public void onDismiss() {
        logger.info("onRequestStreaming:");

        // Only the default mode accepts this request. In other modes it is ignored with a warning.
        if (!modeController.isDefaultMode()) {
            logger.warn("onRequestStreaming not STREAMING mode");
            return;
        }

        // 送信停止前に警告ダイアログの表示
        if (this.isStreaming()) {
            // While streaming, the request is sent only after the confirmation dialog closes, and
            // only if streaming is still active then. When not streaming, the same
            // startStreamingRequest call is made at once.
            getStreamingSession().getNotifyDialog()
                    .setIcon(R.drawable.ic_img_confirmation_dialog)
                    .setMessage(R.string.question_stop_request)
                    .setDefaultCancel()
                    .setLifecycleListener(new EmptyLifecycleListener() {
                        @Override
                        public void onClosed(BaseDialog dialog) {
                            if (isStreaming()) {
                                streamingController.startStreamingRequest();
                            }
                        }
                    })
                    .show();
        } else {
            streamingController.startStreamingRequest();
        }
    }

    @Override
    public void onRelease() {
        // Leaving for the home screen is refused while the streaming controller reports busy.
        if (streamingController.isBusy()) {
            logger.warn("onClickHomeButton isStreaming event");
            return;
        }
        BaseActivity activity = getBaseActivity();
        if (Objects.nonNull(activity)) {
            activity.startContents(AppScreen.HOME);
        }
    }

    @Override
    public void onReset() {
        // The progress dialog appears only when the controller accepted the direction switch. It
        // is dismissed after the new preview starts or on a camera error.
        if (cameraController.switchCameraDirection()) {
            showProgressDialog("switch camera progress dialog");
        }
        mainViewController.hideFocusIcon();
    }

    @Override
    public Size getStreamingSize() {
        logger.info("getDefaultStreamingSize");
        // Returns the controller's default size, not the getStreamingSize value used for preview
        // sizing in onModeChanged and startPreview.
        return streamingController.getDefaultSize();
    }

    @Override
    public void onModeChanged(int mode) {
        // Mode changes are refused while the camera cannot select a mode or streaming is busy. In
        // that case no progress dialog is shown.
        if (!cameraController.canSelectMode() || streamingController.isBusy()) {
            return;
        }

        logger.info("onModeSelect mode=" + mode);
        // The "mode progress dialog" is dismissed 500 ms after restartPreview, or by
        // showCameraError or showEncoderError, which also reset the selection.
        showProgressDialog("mode progress dialog");

        // 動画送信の停止
        if (modeController.isDefaultMode()) {
            // When leaving the default mode, streaming control is disabled and the thumbnail timer
            // stopped before the new mode is stored.
            StreamingManager.enableStreamingControl(false);
            thumbnailController.stopSendTimer();
        }

        // モードの保存
        modeController.selectCameraMode(mode);

        // モード切り替え
        Size size;
        // Mode value 1 sizes the preview for recording, and every other value for streaming.
        // startPreview uses the same rule.
        if (mode == 1) {
            size = recordingController.getRecordingSize();
        } else {
            size = streamingController.getStreamingSize();
        }
        // Three outcomes follow. If updatePreviewSize returns false, restartPreview restores the
        // UI only. If the size changed but the preview is not active, the camera is closed, and
        // onCameraClosed continues the switch through toggleCameraModeAsync. Otherwise the preview
        // is reconfigured in place and onPreviewStateChanged picks it up.
        if (!cameraController.updatePreviewSize(size)) {
            logger.info("onModeSelect not size change");
            restartPreview();
        } else if (!cameraController.isPreviewActive()) {
            logger.info("onModeSelect not possible PreviewSizeDynamicChange");
            cameraController.closeCamera(false);
        } else {
            cameraController.reconfigurePreview(size);
        }
    }

    public boolean isStreamingActive() {
        return isStreaming();
    }

    public boolean isTransitionAllowed() {
        // Transitions are allowed only while neither streaming nor recording is active.
        return !isStreaming() && !recordingController.isRecording();
    }

    @Override
    public void onDisconnect(boolean isForceDisconnect) {
        logger.info("onDisconnect");

        BaseActivity activity = getBaseActivity();
        // Streaming branch: streaming is stopped and orientation returned to user-landscape. With
        // auto connect enabled, reconnection is handed to StreamingManager and the method returns
        // before the status is reset to IDLE or any view refreshed. That branch and the error
        // message both need an attached activity.
        if (isStreaming()) {
            logger.info("onDisconnect :stopStreaming");
            streamingController.setForeground(false);
            streamingController.stopStreaming();
            if (Objects.nonNull(activity)) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                if (GlobalDataStore.getBoolean(Key.AUTO_CONNECT_ENABLE, false)) {
                    logger.debug("disconnected while streaming. try to reconnect.");
                    StreamingManager.getInstance().handleDisconnected();
                    return;
                }
                if (!isForceDisconnect) {
                    activity.showConnectionError();
                }
            }

            streamingController.setStatus(StreamingController.StreamingState.IDLE);
            updateTallyAndStreamingView();
            updateConnectHint();
            updateWarningMessage();
        } else {
            logger.info("onDisconnect :-");
            // Non-streaming branch: the base class handles the disconnect first. The
            // rate-estimation and request progress dialogs are dismissed, and the streaming state
            // returns to IDLE with foreground off.
            super.onDisconnect(isForceDisconnect);
            if (Objects.nonNull(activity)) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                if (!isForceDisconnect) {
                    activity.showConnectionError();
                }
            }
            showProgressIfAttached("camera fragment rate estimating");
            showProgressIfAttached("stream request progress tag");

            streamingController.setForeground(false);
            streamingController.setStatus(StreamingController.StreamingState.IDLE);
            // View refreshes happen only while isResumed() holds. Status and the thumbnail timer are
            // reset regardless.
            if (isResumed()) {
                updateTallyAndStreamingView();
                updateConnectHint();
                updateWarningMessage();
            }
            thumbnailController.stopSendTimer();
        }
    }

    @Override
    public void onConnected(StmtResult result) {
        logger.debug("onConnected(result[{}])", result);
        // The request progress dialog is dismissed and the subclass sees the result before any
        // view is updated.
        showProgressIfAttached("stream request progress tag");
        handleStreamConnectResult(result);
        if (result.isOK()) {
            // On success the base class is told only when not already streaming. Streaming control
            // is enabled for the default mode only when the preview has started (START_PREVIEW).
            if (!isStreaming()) {
                super.onConnected(result);
            }
            logger.info("onConnect");
            mainViewController.updateLoginInfo(getConnectStatus());
            if (cameraController.getState() == CameraModel.CameraState.START_PREVIEW) {
                boolean isDefaultMode = modeController.isDefaultMode();
                StreamingManager.enableStreamingControl(isDefaultMode);
                logger.info("StreamingEnable [{}]", isDefaultMode);
            }
            streamingViewController.setStreamingButtonState(streamingController.isForeground(), isStreaming());
            updateWarningMessage();
            updateConnectHint();
        } else {
            // On failure the base class is always told, but the streaming views are reset only
            // when no stream is running, so an active stream keeps its UI.
            super.onConnected(result);
            if (!isStreaming()) {
                mainViewController.updateLoginInfo(getConnectStatus());
                streamingController.setForeground(false);
                streamingViewController.setStreamingButtonState(false, isStreaming());
                updateConnectHint();
            }
        }
    }

    @Override
    public void notifyStreamingStopped() {
        logger.info("onDisconnectedWhenRequestStreaming");
        // A stop report while the controller still says streaming is only logged. Otherwise the
        // same IDLE reset as a non-streaming disconnect runs, with view refreshes only while
        // resumed.
        if (isStreaming()) {
            logger.warn("onDisconnectedWhenRequestStreaming : [Streaming..]");
        } else {
            showProgressIfAttached("stream request progress tag");
            streamingController.setForeground(false);
            streamingController.setStatus(StreamingController.StreamingState.IDLE);
            if (isResumed()) {
                updateTallyAndStreamingView();
                updateConnectHint();
                updateWarningMessage();
            }
            thumbnailController.stopSendTimer();
        }
    }

    @Override
    public void onEvChanged(String message) {
        if (handler != null) {
            // Posted so the message reaches showExposureValue on the main thread.
            handler.post(() -> showStreamingMessage(message));
        }
    }

    @Override
    public void notifyStatus(OpusStreamInfo info) {
        if (handler != null) {
            // Posted so the stream info reaches the streaming view on the main thread.
            handler.post(() -> showStreamingInfo(info));
        }
    }

    @Override
    public void notifyStartStreamingExec() {
        logger.info("onStreamNoPacketReceived");
        showProgressDialog("stream request progress tag");
    }

    @Override
    public void notifyStartStreaming(StmtStreamSetting setting) {
        logger.info("onStreamStart");
        // Without camera control the stream is force-stopped and a start error shown. Because the
        // dialog uses dialogListener, a progress dialog can reappear on close if the streaming
        // status still calls for one.
        if (!cameraController.isControlAvailable()) {
            logger.error("onStreamStart FAILED[camera controll is unavailable.]");
            streamingController.requestStreamingForceStop();
            showNotifyDialogWithListener(getString(R.string.error_failed_to_start_streaming), R.drawable.ic_img_error_dialog, dialogListener, false);
            return;
        }

        // Orientation stays locked while streaming. notifyStopStreaming returns it to user-landscape.
        Activity activity = getActivity();
        if (Objects.nonNull(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }

        // The stream starts with the server-provided setting, whose width and height also label
        // the streaming view. All main controls and the frame-rate area are then disabled until
        // notifyStopStreaming.
        streamingController.startStreaming(setting);
        streamingViewController.startStreaming(setting.getWidth(), setting.getHeight());
        // UI系統の停止
        mainViewController.disableAllControls();
        extCameraControlViewController.disableFrameRateArea();
    }

    @Override
    public void notifyStopStreaming() {
        logger.info("onStreamStop:");
        // Treated as connected when the camera has no error. This single flag decides whether the
        // streaming view and the home and mode buttons come back enabled.
        boolean isConnected = !cameraController.hasError();
        streamingViewController.stopStreaming(isConnected);
        mainViewController.enableHomeAndModeSelect(isConnected);
        extCameraControlViewController.enableFrameRateArea();

        Activity activity = getActivity();
        if (Objects.nonNull(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        }
    }

    public void onStreamingReset() {
        // Performs the same IDLE reset as a non-streaming disconnect, but refreshes the views even
        // when the fragment is not resumed.
        showProgressIfAttached("camera fragment rate estimating");
        showProgressIfAttached("stream request progress tag");
        streamingController.setForeground(false);
        // streaming関連
        streamingController.setStatus(StreamingController.StreamingState.IDLE);
        updateTallyAndStreamingView();
        updateConnectHint();
        updateWarningMessage();
    }

    /**
     * Called from onConnected after the request progress dialog is dismissed and before the base
     * class or any view sees the result.
     */
    protected abstract void handleStreamConnectResult(StmtResult result);

    @Override
    public void notifyStopRequestStarted(boolean isStarted) {
        // The base class is told first. A failed start is turned into an UNKNOWN result so that
        // showStreamingStopError can dismiss the dialogs and report it.
        super.onStreamStopRequestStarted(isStarted);
        logger.info("onStreamStopRequestStarted:" + isStarted);
        if (isStarted) {
            showProgressDialog("stream request progress tag");
        } else {
            showStreamingStopError(new StmtResult(StmtConstants.ErrorType.UNKNOWN));
        }
    }

    @Override
    public void notifyStopRequestFinished(StmtResult result) {
        super.onStreamStopRequestFinished(result);
        logger.info("onStreamStopRequestFinished:" + result);
        // On success a camera error takes precedence over the no-packet case.
        // showCameraError(true) chooses its message by mode, and the no-packet dialog appears only
        // when the camera is fine.
        if (result.isOK()) {
            showProgressIfAttached("stream request progress tag");
            if (cameraController.hasError()) {
                showCameraError(true);
            } else if (streamingController.isNoPacketStop()) {
                showNotifyDialog(getString(R.string.error_stop_strm_for_unexpected_event), R.drawable.ic_img_error_dialog);
            }
        } else {
            showStreamingStopError(result);
        }
    }

    @Override
    public void notifyStartRequestStarted(boolean isStarted) {
        // A started request lets the streaming status decide which progress dialog to show. A
        // failed start is reported as an UNKNOWN error.
        if (isStarted) {
            updateStreamingRequestProgress();
        } else {
            showStreamingStartError(new StmtResult(StmtConstants.ErrorType.UNKNOWN));
        }
    }

    @Override
    public void notifyStartRequestFinished(StmtResult result) {
        logger.info("onStreamStartRequestFinish result:" + result);
        if (result.isOK()) {
            // On success both the rate-estimation and the request progress dialogs are dismissed.
            // On failure showStreamingStartError dismisses them and shows the mapped message.
            showProgressIfAttached("camera fragment rate estimating");
            showProgressIfAttached("stream request progress tag");
        } else {
            showStreamingStartError(result);
        }
    }

    @Override
    public void notifyRateEstimationStarted(StreamingController.StreamingState state) {
        updateStreamingRequestProgress();
    }

    @Override
    public void notifyRateEstimationStopped(StreamingController.StreamingState state) {
        // Once estimation ends in IDLE, its dialog is dismissed. In REQUESTING_START,
        // updateStreamingRequestProgress shows the request dialog instead. Any other state only
        // logs a warning.
        switch (state) {
            case IDLE:
                showProgressIfAttached("camera fragment rate estimating");
                break;
            case REQUESTING_START:
                updateStreamingRequestProgress();
                break;
            default:
                logger.warn("illegal streaming request status.");
                break;
        }
    }

    @Override
    public void onElapsedTimeChanged(final String message) {
        if (handler != null) {
            // Posted so the elapsed time text is set on the main thread.
            handler.post(() -> updateRecordingMessage(message));
        }
    }

    @Override
    public void onStarted() {
        if (handler != null) {
            // Posted so the recording view switches to its started look only if the controller
            // still reports recording when the post runs.
            handler.post(this::resumeRecordingView);
        }
    }

    @Override
    public void onRecordingWarning(RecordingController.RecordingError message) {
        if (handler != null) {
            // Posted so the near-full message is refreshed. An ENCODER_ERROR also triggers
            // showEncoderError.
            handler.post(() -> showRecordingWarning(message));
        }
    }

    @Override
    public void onRecordingStopped(RecordingController.RecordingError message) {
        // When isAdded() is false and the stop carries an error, the recording is only stopped, with
        // save, on the main thread. No dialog is shown in that case.
        if (!isAdded() && !message.equals(RecordingController.RecordingError.NONE)) {
            logger.warn("onStopped:not Atach & ERROR");
            if (handler != null) {
                handler.post(() -> stopRecordingOnError());
            }
            return;
        }

        // Defaults: a warning icon, an empty message, and a dialog. For example, STORAGE_FULL
        // keeps the warning icon with the storage-full text, and the posted overload later
        // re-evaluates the record button. Any value without its own case keeps these defaults and
        // still posts the stop, with an empty message.
        String errorDetail = "";
        boolean isShowDialog = true;
        int errorIcon = R.drawable.ic_img_warning_dialog;

        switch (message) {
            case UNEXPECTED_EVENT:
                errorIcon = R.drawable.ic_img_error_dialog;
                errorDetail = getString(R.string.error_stop_rec_for_unexpected_event);
                break;
            case STORAGE_FULL:
                errorIcon = R.drawable.ic_img_warning_dialog;
                errorDetail = getString(R.string.warning_stop_rec_for_storage_full);
                break;
            case FILE_SIZE_LIMIT:
                errorIcon = R.drawable.ic_img_warning_dialog;
                errorDetail = getString(R.string.warning_stop_rec_for_filesize_limit);
                break;
            // ENCODER_ERROR takes its own path: the recording is stopped with save and the encoder
            // error screen replaces the regular dialog.
            case ENCODER_ERROR:
                if (handler != null) {
                    handler.post(() -> showEncoderErrorAndStop());
                }
                return;
            // NONE returns below without posting anything, so the fragment neither stops the
            // recording nor changes any view.
            case NONE:
                isShowDialog = false;
                break;
            default:
                logger.info("recording event nop = " + message);
                break;
        }
        if (!isShowDialog) return;

        if (handler != null) {
            // Copies into effectively final locals so that the posted lambda can capture them.
            int finalErrorIcon = errorIcon;
            String finalErrorDetail = errorDetail;
            handler.post(() -> onRecordingStopped(finalErrorDetail, finalErrorIcon, message));
        }
    }

    private void showEncoderErrorAndStop() {
        logger.warn("onStopRecording encoder error");
        stopRecording(true);
        showEncoderError();
    }

    /**
     * Stops with save but shows no dialog; used only when a stop with an error arrives while the
     * fragment is not added.
     */
    private void stopRecordingOnError() {
        stopRecording(true);
    }

    @Override
    public void onDataChanged(Key key) {
        logger.info("onChangeData key=" + key);
        // The upload list is loaded synchronously on the calling thread, and only the view update
        // is posted. Any other key, or a missing handler, does nothing.
        if (key.equals(Key.UPLOAD_STATUS) && handler != null) {
            LoadListTask task = createTask(LoadListTask.class);
            TaskResult result = task.executeSyncNoArg();
            List<TransferNotifyData> status = (List) result.getResult();
            handler.post(() -> updateUploadStatus(status));
        }
    }

    @Override
    public void onDataRemoved(final Key key) {

    }

    @Override
    public void onRecordingDataRemoved(Key key) {
        logger.info("onRemoveGlobalData key=" + key);
        // Removing the clip recording data re-evaluates the mode buttons directly on the calling
        // thread, since updateModeControls locks them while that data exists.
        if (key.equals(Key.CLIP_RECORDING_DATA)) {
            updateModeControls();
        }
    }

    @Override
    public void notifyExternalCameraConnected() {
        logger.info("onExternalCameraConnected");
        // Warning
        if (streamingController.isStreaming()) {
            if (handler != null) {
                handler.post(this::showUnexpectedStreamingError);
            }
        }
        if (recordingController.isRecording()) {
            if (handler != null) {
                handler.post(this::showUnexpectedRecordingError);
            }
        }
        if (handler != null) {
            handler.post(this::refreshCameraOnConnect);
        }
    }

    @Override
    public void onCameraDisconnected() {
        logger.info("onExternalCameraDisconnected");
        // 配信中の切断
        if (streamingController.isStreaming()) {
            if (handler != null) {
                handler.post(this::showExternalDisconnectStreamingError);
            }
        }
        // 録画中の切断
        if (recordingController.isRecording()) {
            if (handler != null) {
                handler.post(this::showExternalDisconnectRecordingError);
            }
        }
        // UIの再設定
        if (handler != null) {
            handler.post(this::refreshCameraOnDisconnect);
        }
    }

    @Override
    public void notifyCameraBlocked() {
        logger.info("onExternalCameraBlocked");
        // Posted so the warning banner is rebuilt from the camera's current blocked info.
        if (handler != null) {
            handler.post(this::refreshWarningMessage);
        }
    }

    @Override
    public void notifyActiveCameraChanged() {
        logger.info("onExternalCameraUnblocked");
        // Posted and rebuilt the same way; once the block is gone, buildWarningMessage returns
        // null and the banner is cleared.
        if (handler != null) {
            handler.post(this::refreshWarningAfterUnblock);
        }
    }

    @Override
    public void onAudioDevicesUpdated(Set<ExternalDeviceType> types) {
        // The set is revised once and used twice. For example, {USB_AUDIO} with external support
        // becomes an empty set. If the stored set was non-empty, the change in emptiness restarts
        // audio capture.
        Set<ExternalDeviceType> revised = reviseAudioDeviceTypes(types);
        updateAudioDeviceTypes(revised);
        updateRecordingAudioTypes(revised);
    }

    @Override
    public void onPreviewStateChanged(int facing, boolean framerateUp) {
        logger.info("onReconfigurePreviewed");

        // Result of the in-place reconfigure from onModeChanged. With a mode pending, the main
        // view learns the new camera at once and restartPreview is posted, guarded by control
        // availability.
        if (modeController.isModeSelected()) {
            logger.info("onReconfigurePreviewed Mode Switching");

            if (handler != null) {
                mainViewController.setPreviewCamera(facing, framerateUp);
                handler.post(this::onPreviewReconfiguredRun);
            }
        } else {
            // Without a mode switch, a pending stream setting means the preview was reconfigured
            // for streaming, so execution of the stream starts now. The lens controls are
            // refreshed afterwards on the main thread.
            if (streamingController.getStreamSetting() != null) {
                logger.info("onReconfigurePreviewed Streaming");
                streamingController.startStreamingExec();
            }
            if (handler != null) {
                handler.post(this::onPreviewReconfiguredRefresh);
            }
        }
    }

    @Override
    public void onLastClipChanged(ClipFileData clip) {
        // The clip is stored before the thumbnail is refreshed, so the refresh draws the new clip.
        recordingViewController.setLastRecClip(clip);
        recordingViewController.updateLastRecClipThumbnail(modeController.isDefaultMode(), recordingController.isRecording());
    }

    @Override
    public void onRecordingAvailable(boolean allowStartRecording) {
        logger.info("onUpdateNextClipName");

        recordingViewController.setClipName(recordingController.getStatusMessage(), modeController.isDefaultMode());
        // The record button is enabled only when the camera has no error and the controller can
        // record.
        recordingViewController.setRecordingButtonState(cameraController.hasError() ? false : recordingController.canRecord(), recordingController.isRecording());
    }

    @Override
    public void onCameraError() {
        if (handler != null) {
            // Posted so the streaming and recording teardown and the error UI run on the main
            // thread. stopCameraAfterAudioError also goes through this entry.
            handler.post(this::resetRecordingAndStreaming);
        }
    }

    @Override
    public void onBitRateChanged(long bitRate) {
        // The base class sees the bitrate first. The streaming view update is posted.
        super.onBitRateChanged(bitRate);
        logger.info("bitrate changed: " + bitRate);
        if (handler != null) {
            handler.post(() -> updateBitRate(bitRate));
        }
    }

    @Override
    public void notifyPathMtuFinished(int len, int packetCount, String level) {
        if ("debug".equals(level) || "info".equals(level)) {    // debugとinfo以外は表示しない
            // The packet count fills the first format argument and the length the second, each
            // turned into a string by concatenation.
            showSnackbar(getString(R.string.info_completed_mtu_measure, "" + packetCount, "" + len), Gravity.BOTTOM);
        }
    }

    /**
     * Protected entry for subclasses. It passes the program and standby sources and the selected
     * one to the preview line.
     */
    protected void displayTally(List<InputSource> pgm, List<InputSource> stby, InputSource selected) {
        logger.info("displayTally: pgm={}, stby={}, target={}", pgm, stby, selected);
        mainViewController.updatePreviewLine(pgm, stby, selected);
    }

    @Override
    public void onTransferListUpdated(List<TransferNotifyData> uploadStatuses) {
        logger.info("onFileUploadStatusChanged");
        // Both upload-status callbacks feed the same main view method directly on the calling
        // thread, unlike onDataChanged, which posts.
        mainViewController.updateFileUploadStatus(uploadStatuses);
    }

    @Override
    public void onClipsListed(List<TransferNotifyData> uploadStatuses) {
        logger.info("onFileUploadStatusGet");
        mainViewController.updateFileUploadStatus(uploadStatuses);
    }

    @Override
    public void onExposureCompensation(float exposureCompensation) {
        // The received value is passed on as the external frame rate, and the streaming transmit
        // status is reset right after.
        cameraController.setExternalFrameRate(exposureCompensation);
        StreamingManager.resetTxStatus();
    }

    protected void restartPreview() {
        // Rebuilds the camera UI without the facing-switch treatment and reloads the last clip.
        // The mode dialog is dismissed 500 ms later, while the selection is cleared at once, so
        // isModeSelected is already false when the dialog closes.
        resetCameraUi(false);
        recordingController.reloadLastClip();
        if (handler != null) {
            handler.postDelayed(this::showModeProgressDialog, 500);
        }
        modeController.clearSelection();
        if (isConnectedStatus()) {
            streamingController.setStreamingMode(modeController.isDefaultMode());
        }
    }

    protected boolean isConnectedStatus() {
        return getConnectStatus() == ConnectStatus.CONNECTED;
    }

    public boolean isStreaming() {
        return streamingController.isStreaming();
    }

    private void stopCameraAfterAudioError() {
        // Runs only for the first error. Once hasError is true, further audio errors do not repeat
        // the teardown. The error state value 5 is passed to the camera model unchanged.
        if (!cameraController.hasError()) {
            cameraController.setErrorState(5);
            onCameraError();
        }
    }

    /**
     * Forces user-landscape before opening. The camera is opened only while isResumed() holds. The
     * runnable reference is cleared either way, so onPause finds nothing left to cancel.
     */
    private void openCamera() {
        Activity activity = getActivity();
        if (Objects.nonNull(activity)) {
            int requestedOrientation = activity.getRequestedOrientation();
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
                logger.debug("onSurfaceCreated orientation[{}]->[SCREEN_ORIENTATION_USER_LANDSCAPE]", requestedOrientation);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            }
        }
        // The control layout is refreshed for tablet or phone whether or not the camera is opened.
        cameraControlViewController.updateLayout(isTabletLayout());
        if (isResumed()) {
            logger.info("runnable openCamera");
            cameraController.openCameraIfClosed();
        }
        openCameraRunnable = null;
    }

    private void onSurfaceChangedRun() {
        if (cameraController.isControlAvailable()) {
            onConfigurationChanged(new Configuration());
        }
    }

    /**
     * Plain wrapper so that the mode switch can be posted as a method reference from
     * onCameraClosed.
     */
    private void toggleCameraModeAsync() {
        toggleCameraMode();
    }

    private void toggleCameraMode() {
        logger.info("toggleCameraMode");
        // Checked again because the call is posted. A restartPreview or error reset that runs
        // first clears the selection, and then the camera is not toggled.
        if (!modeController.isModeSelected()) {
            logger.info("toggleCameraMode not set");
            return;
        }
        cameraController.toggleCameraMode();
    }

    private void onPreviewReconfiguredRun() {
        logger.info("onReconfigurePreviewed run");
        // Skipped when camera control is gone by the time the post runs, so a failed mode switch
        // leaves the error UI in place.
        if (cameraController.isControlAvailable()) {
            logger.info("onReconfigurePreviewed update");
            restartPreview();
        }
    }

    private void onPreviewReconfiguredRefresh() {
        // Refreshes only the facing and lens controls, and only while camera control is available.
        if (cameraController.isControlAvailable()) {
            applyCameraPreviewSettings();
        }
    }

    private void applyCameraPreviewSettings() {
        int facing = cameraController.getCameraDirection();
        boolean isLensSwitchVisible = cameraController.hasMultipleCameras();

        // While the switching timer runs, the in/out control gets -1 and lens switching is hidden.
        // For example, facing 1 with two lenses becomes -1 and false, so no switch can start
        // mid-switch.
        if (cameraController.isSwitchingTimerRunning()) {
            facing = -1;
            isLensSwitchVisible = false;
        }

        cameraControlViewController.setCameraInOutState(facing, cameraController.hasOtherFacingCamera());
        cameraControlViewController.setLensControlEnabled(isLensSwitchVisible);
    }

    private void resumeRecordingView() {

        // Only a recording that is still running switches the view to its started look.
        if (recordingController.isRecording()) {
            recordingViewController.startRecording();
        }
    }

    protected void hideMainView() {
        // Protected hook for subclasses that hides only the preview line.
        mainViewController.hidePreviewLine();
    }

    private void updateTallyAndStreamingView() {
        mainViewController.updateLoginInfo(getConnectStatus());
        streamingViewController.setStreamingButtonState(streamingController.isForeground(), isStreaming());
    }

    private void updateConnectHint() {
        String hintMessage = null;
        // The first case group shows the connect hint only in the default mode when neither
        // connecting nor stream-ready. The next case shows a login hint when logged out and not
        // connecting, or a connect hint when logged in but not stream-ready. A null hint is passed
        // on as is.
        switch (LoginConfig.getConnectDestination()) {
            case C3_PORTAL:
            case RX_STATION:
                if (!modeController.isDefaultMode() || isConnecting() || isStreamReady()) {
                    break;
                }
                hintMessage = getString(R.string.connect_from_here);
                break;
            case M2_LIVE:
                if (!isLoggedIn()) {
                    if (!isConnecting()) hintMessage = getString(R.string.login_from_here);
                } else {
                    if (!isStreamReady()) hintMessage = getString(R.string.connect_from_here);
                }
                break;
            default:
                break;
        }
        mainViewController.setLoginGuideMessage(hintMessage);
    }

    private void refreshCamera() {
        // With control available, a successful refresh resets the in/out control to -1 and hides
        // the focus icon. Without control the camera is opened if it is closed.
        if (cameraController.isControlAvailable()) {
            logger.info("refreshCamera CameraControl[Available]");
            if (cameraController.refreshCamera()) {
                cameraControlViewController.setCameraInOutState(-1, cameraController.hasOtherFacingCamera());
            }
            mainViewController.hideFocusIcon();
        } else {
            logger.info("refreshCamera CameraControl[Unavailable]");
            cameraController.openCameraIfClosed();
        }
    }

    private void updateModeControls() {
        boolean isUiAvailable = true;
        // Clip recording data that exists while not recording locks the mode and home buttons. The
        // default mode looks only at streaming. A camera error disables recording but keeps home.
        // For example, not recording with no clip data and canRecord true enables all three.
        if (recordingController.hasClipRecordingData() && !recordingController.isRecording()) {
            isUiAvailable = false;
        }
        logger.info("modeControlUpdate isValid=" + isUiAvailable);
        if (modeController.isDefaultMode()) {
            streamingViewController.setStreamingButtonState(streamingController.isForeground(), isStreaming());
            mainViewController.setModeSelectButtonEnabled(!isStreaming());
            mainViewController.setHomeButtonEnabled(!isStreaming());
        } else if (cameraController.hasError()) {
            recordingViewController.setRecordingButtonState(false, recordingController.isRecording());
            mainViewController.setModeSelectButtonEnabled(false);
            mainViewController.setHomeButtonEnabled(true);
        } else if (isUiAvailable) {
            recordingViewController.setRecordingButtonState(recordingController.canRecord(), recordingController.isRecording());
            mainViewController.setModeSelectButtonEnabled(!recordingController.isRecording());
            mainViewController.setHomeButtonEnabled(!recordingController.isRecording());
        } else {
            recordingViewController.setRecordingButtonState(false, recordingController.isRecording());
            mainViewController.setModeSelectButtonEnabled(false);
            mainViewController.setHomeButtonEnabled(false);
        }
    }

    private void refreshWarningMessage() {
        updateWarningMessage();
    }

    private void refreshWarningAfterUnblock() {
        updateWarningMessage();
    }

    private void loadAudioDeviceTypes() {
        // Loaded synchronously. On failure the field stays null, so updateAudioDeviceTypes ignores
        // device changes and startPreview passes null to the recorder.
        TaskResult result = createTask(CameraSession.class).executeSyncNoArg();
        if (result.isSuccess()) {
            synchronized (lock) {
                audioDeviceTypes =
                        reviseAudioDeviceTypes((Set<ExternalDeviceType>) result.getResult());
            }
        }
    }

    /**
     * Works on a copy, so the caller's set is never changed, and deviceTypes must be non-null for
     * addAll. USB_AUDIO is dropped only when the camera supports external devices.
     */
    private Set<ExternalDeviceType> reviseAudioDeviceTypes(Set<ExternalDeviceType> deviceTypes) {
        Set<ExternalDeviceType> revisedTypes = new HashSet<>();
        revisedTypes.addAll(deviceTypes);

        ExternalDeviceType usbAudio = ExternalDeviceType.USB_AUDIO;
        if (revisedTypes.contains(usbAudio) && cameraController.isExternalSupported()) {
            logger.info("reviseAudioDeviceTypes USB_AUDIO remove. [detected with UVC.]");
            revisedTypes.remove(usbAudio);
        }

        return revisedTypes;
    }

    /**
     * isRecording chooses the message. True in the default mode gives the streaming-stopped text,
     * true in another mode the recording-stopped text, and false the camera-or-mic text. Dialogs
     * are forced, since the camera is already in error.
     */
    private void showCameraError(boolean isRecording) {
        logger.info("showCameraError");

        // UIの復帰
        mainViewController.updateGridLines();
        thumbnailController.stopSendTimer();
        // フレームレート推定のダイアログと通知も閉じる
        showProgressIfAttached("camera fragment rate estimating");
        showProgressIfAttached("stream request progress tag");

        // Warning Dialog
        if (isRecording) {
            if (modeController.isDefaultMode()) {
                showErrorDialog(getString(R.string.error_stop_strm_for_unexpected_event), R.drawable.ic_img_error_dialog);
            } else {
                showErrorDialog(getString(R.string.error_stop_rec_for_unexpected_event), R.drawable.ic_img_error_dialog);
            }
        } else {
            showErrorDialog(getString(R.string.error_occured_camera_or_mic), R.drawable.ic_img_error_dialog);
        }
        // View
        mainViewController.setModeSelect(modeController.getCameraMode());
        streamingViewController.updateStreamingButtons(modeController.isDefaultMode());
        recordingViewController.updateRecordingState(modeController.isDefaultMode(), recordingController.isRecording());
        cameraControlViewController.setFocusIconMode(cameraController.isAutoFocusMode());
        mainViewController.resetControls();
        cameraControlViewController.resetAllControls(cameraController.isFlashOn2());
        recordingViewController.resetStartButton();
        streamingViewController.resetStartButton();
        mainViewController.setTouchFocusEnabled(true);
        cameraControlViewController.setExposureListenersEnabled(true);
        recordingViewController.setClipName(recordingController.getStatusMessage(), modeController.isDefaultMode());
        mainViewController.updateLoginInfo(getConnectStatus());
        recordingViewController.updateNearFullMessage(modeController.isDefaultMode());
        streamingController.setForeground(false);
        streamingViewController.setStreamingButtonState(false, isStreaming());
        recordingViewController.setRecordingButtonState(false, recordingController.isRecording());
        updateConnectHint();
        if (modeController.isModeSelected()) {
            showProgressIfAttached("mode progress dialog");
            modeController.resetSelection();
        }
        if (cameraController.isSwitching()) {
            showProgressIfAttached("switch camera progress dialog");
        }
    }

    private void initCameraViewControllerSetting(boolean switchCamera) {
        logger.info("initCameraViewControllerSetting");

        applyCameraPreviewSettings();

        // An external camera hides the built-in controls, disables the exposure listeners, and
        // shows its type, frame rates and resolution. The built-in branch loads flash, zoom, white
        // balance, exposure, lens and focus support from the controller.
        boolean isExternalCameraStatus = cameraController.isCurrentCameraExternal();
        if (isExternalCameraStatus) {
            cameraControlViewController.setExposureListenersEnabled(false);
            extCameraControlViewController.setExternalType(cameraController.getActiveConnectionType());
            extCameraControlViewController.setFrameRates(cameraController.getFrameRates(), cameraController.getTargetFrameRate());
            extCameraControlViewController.setResolution(cameraController.getCameraSize());
            cameraControlViewController.hideCameraControl();
            extCameraControlViewController.showControlView();
        } else {
            extCameraControlViewController.hideControlView();
            cameraControlViewController.showCameraControl();

            // フラッシュ反映
            cameraControlViewController.setFlashMode(cameraController.getFlashMode(), cameraController.isFlashOn2());
            cameraControlViewController.setZoomControlState(cameraController.getZoomProgress2());
            // Only a facing switch closes any open control panel. Other rebuilds keep the panel as
            // it was.
            if (switchCamera) {
                cameraControlViewController.setControlPanelVisibility(CameraControlViewController.ControlPanelMode.NONE);
            }
            cameraControlViewController.setWhiteBalanceModes(cameraController.isControlFeatureSupported(), cameraController.getSupportedWhiteBalanceModes());
            cameraControlViewController.setSelectedWhiteBalance(cameraController.getWhiteBalanceMode2());
            cameraControlViewController.setExposureControlEnabled(cameraController.isZoomControlSupported());
            cameraControlViewController.setLensState(cameraController.hasMultipleCameras(), cameraController.getCameraCount(), cameraController.getLensMode());
            cameraControlViewController.updateLensLayout(
                    getResources().getDimensionPixelSize(R.dimen.camera_audio_level_meter_height),
                    getResources().getDimensionPixelSize(R.dimen.camera_audio_level_meter_margin_top),
                    getResources().getDimensionPixelSize(R.dimen.camera_zoom_control_tele_wide_height),
                    getResources().getDimensionPixelSize(R.dimen.camera_lens_tele_wide_margin),
                    getResources().getDimensionPixelSize(R.dimen.camera_control_image_button_size),
                    getResources().getDimensionPixelSize(R.dimen.camera_lens_button_margin_bottom),
                    cameraController.getCameraCount());
            cameraControlViewController.setExposureRange(cameraController.getEvRangeWidth(), cameraController.getEvIndex());
            cameraControlViewController.setFocusIconMode(cameraController.isAutoFocusMode());
            cameraControlViewController.setAFEnabled(cameraController.isAutoFocusSupported());
            cameraControlViewController.setMFEnabled(cameraController.isManualFocusSupported());
            cameraControlViewController.setExposureListenersEnabled(true);
            recordingViewController.setClipName(recordingController.getStatusMessage(), modeController.isDefaultMode());
            streamingViewController.setDataLayoutVisible(isStreaming());
            recordingViewController.updateNearFullMessage(modeController.isDefaultMode());
        }

        // Both status areas shift their margins for an external camera, whichever branch ran.
        streamingViewController.updateStatusAreaMargin(isExternalCameraStatus);
        recordingViewController.updateStatusAreaMargin(isExternalCameraStatus);

        // These steps run for both camera kinds. They end with updateModeControls and
        // updateWarningMessage, so button locks and banners follow the refreshed state.
        mainViewController.setModeSelect(modeController.getCameraMode());
        recordingViewController.updateRecordingState(modeController.isDefaultMode(), recordingController.isRecording());
        streamingViewController.updateStreamingButtons(modeController.isDefaultMode());
        mainViewController.updatePreviewLine();
        mainViewController.setTouchFocusEnabled(true);
        mainViewController.updateLoginInfo(getConnectStatus());
        updateConnectHint();
        updateModeControls();
        updateWarningMessage();
    }

    private void onPreviewStarted(CameraModel.SwitchType switchType) {
        // With a mode pending, the mode switch is finished through restartPreview. Otherwise this
        // is a direction or lens switch: the UI is rebuilt, with the panel reset only for FACING,
        // and the switch dialog is dismissed.
        if (cameraController.isControlAvailable()) {
            if (modeController.isModeSelected()) {
                logger.info("onStartedPreviewed mode switch");
                restartPreview();
            } else {
                resetCameraUi(switchType == CameraModel.SwitchType.FACING);
                recordingController.reloadLastClip();

                if (isConnectedStatus()) {
                    streamingController.setStreamingMode(modeController.isDefaultMode());
                }

                showProgressIfAttached("switch camera progress dialog");
            }
        }
    }

    private void showAudioWaitDialog() {
        // The tag is shared with dismissAudioWaitDialog, and the wait dialog is shown when a
        // recorder reports onFinish.
        showProgressDialog("detecting external audio source wait dialog");
    }

    private void dismissAudioWaitDialog() {
        // Called 1000 ms after a recorder reports onSourceLost.
        showProgressIfAttached("detecting external audio source wait dialog");
    }

    private void showAudioStopWaitDialog() {
        showProgressDialog("audio thread stop wait dialog");
    }

    private void showAudioStopWaitDialogNow() {
        // Dismisses, at once and without the isResumed check, the dialog that
        // showAudioStopWaitDialog showed under the same tag.
        getStreamingSession().showProgress("audio thread stop wait dialog").dismiss();
    }

    private void refreshAudioDevices() {
        synchronized (lock) {
            // Skipped while the set is null, that is before a successful load in onStart or after
            // onStop.
            if (audioDeviceTypes != null) {
                updateRecordingAudioTypes(audioDeviceTypes);
            }
        }
    }

    private void startPreview() {
        logger.info("startPreview");

        // メイン画面が閉じている場合の通過
        BaseActivity activity = getBaseActivity();

        // Returns before any audio work when there is no base activity. handler is used unchecked
        // afterwards, so this must run while the fragment is started.
        if (activity == null) {
            return;
        }

        // Both dialog steps are posted, so they run in posting order on the main thread: show,
        // then dismiss. The stop of the previous capture sits between the two posts.
        handler.post(this::showAudioStopWaitDialog);
        AudioRecorder.stopRecording(true);
        handler.post(this::showAudioStopWaitDialogNow);

        Size size;
        if (modeController.getCameraMode() == 1) {
            size = recordingController.getRecordingSize();
        } else {
            size = streamingController.getStreamingSize();
        }

        cameraController.startPreview(size);

        // Capture restarts with the current device set, which may be null when loading failed, and
        // with the camera's external type. Its callbacks report through
        // AudioRecordingCallbackForStartPreview.
        AudioRecorder.startRecording(
                requireContext(),
                cameraController.getExternalCameraType(),
                audioDeviceTypes,
                new AudioRecordingCallbackForStartPreview());

        handler.post(this::refreshAudioDevices);
    }

    /**
     * Routes each recorder callback to a notify method that posts only while handler is set:
     * onStart to the audio-error path, onRouteChanged to the no-audio hint, onFinish to showing
     * the wait dialog, and onSourceLost to its delayed dismissal.
     */
    private class AudioRecordingCallbackForStartPreview implements AudioRecorder.RecordingCallback {

        @Override
        public void onStart() {
            notifyDetectedAudioError();
        }

        @Override
        public void onRouteChanged(CameraParam.EXTERNAL_CONNECTION_TYPE externalCameraType) {
            notifyUndetectedExternalAudioType(externalCameraType);
        }

        @Override
        public void onFinish() {
            notifyStartDetectingExternalAudioSource();
        }

        @Override
        public void onSourceLost() {
            notifyFinishedDetectingExternalAudioSource();
        }
    }

    private void notifyDetectedAudioError() {
        logger.error("onNotifyDetectedAudioError");
        if (handler != null) {
            // Posted so the camera error state and teardown run on the main thread.
            // stopCameraAfterAudioError ignores repeats.
            handler.post(this::stopCameraAfterAudioError);
        }
    }

    private void notifyStartDetectingExternalAudioSource() {
        logger.info("onNotifyStartDetectingExternalAudioSource");
        if (handler != null) {
            handler.post(this::showAudioWaitDialog);
        }
    }

    private void notifyFinishedDetectingExternalAudioSource() {
        logger.info("onNotifyFinishedDetectingExternalAudioSource");
        if (handler != null) {
            // The 1000 ms delay keeps the wait dialog up a moment after detection ends.
            handler.postDelayed(this::dismissAudioWaitDialog, 1000);
        }
    }

    private void notifyUndetectedExternalAudioType(CameraParam.EXTERNAL_CONNECTION_TYPE externalCameraType) {
        logger.error("onNotifyUndetectedExternalAudioSource externalCameraType[{}]", externalCameraType);
        if (handler != null) {
            handler.post(() -> notifyUndetectedExternalAudioType2(externalCameraType));
        }
    }

    private void notifyUndetectedExternalAudioType2(CameraParam.EXTERNAL_CONNECTION_TYPE externalCameraType) {
        @StringRes
        Integer msgId = null;
        // Only HDMI and UVC have a no-audio message. A null or other type shows no snackbar, but
        // the device view is refreshed under the lock either way.
        if (externalCameraType != null) {
            switch (externalCameraType) {
                case HDMI:
                    msgId = R.string.info_hdmi_no_audio;
                    break;
                case UVC:
                    msgId = R.string.info_uac_no_audio;
                    break;
                default:
                    break;
            }
        }
        if (msgId != null) {
            showSnackbar(getString(msgId), Gravity.CENTER);
        }

        synchronized (lock) {
            if (audioDeviceTypes != null) {
                updateRecordingAudioTypes(audioDeviceTypes);
            }
        }
    }

    /**
     * Skips the view update while getView() returns null.
     */
    private void updateUploadStatus(List<TransferNotifyData> status) {
        if (getView() != null) {
            mainViewController.updateFileUploadStatus(status);
        }
    }

    private void onClipDataReceived(ClipFileData clipFileData, boolean isMovieFile, boolean isMetaxml) {

        // The recording progress dialog from stopRecording(true) is closed first. A snackbar then
        // appears only for a movie file, with success or failure chosen by whether the meta xml
        // was written.
        showProgressIfAttached("recording progress dialog");

        if (isMovieFile) {
            if (isMetaxml) {
                showSnackbar(getString(R.string.info_added_to_joblist), Gravity.CENTER);
            } else {
                showSnackbar(getString(R.string.error_failed_to_add_jobs), Gravity.CENTER);
            }
        }
        recordingViewController.updateNearFullMessage(modeController.isDefaultMode());
    }

    private void updateAudioDeviceTypes(Set<ExternalDeviceType> deviceTypes) {

        logger.info("updateAudioDeviceTypes DeviceType:" + Arrays.toString(deviceTypes.toArray(new ExternalDeviceType[deviceTypes.size()])));
        synchronized (lock) {
            // Null means the set was never loaded in onStart or was cleared in onStop. Changes are dropped
            // here then, but the caller still passes the new set to updateRecordingAudioTypes.
            if (audioDeviceTypes == null) {
                return;
            }
            logger.info("updateAudioDeviceTypes CurrentDeviceType:" + Arrays.toString(audioDeviceTypes.toArray(new ExternalDeviceType[audioDeviceTypes.size()])));

            // Capture restarts only when the set switches between empty and non-empty. For
            // example, stored {} and new {X} restarts, while stored {A} and new {B} only replaces
            // the set. The restart and the store happen under the lock.
            if (audioDeviceTypes.isEmpty() != deviceTypes.isEmpty()) {
                logger.info("updateAudioDeviceTypes AudioRecordManager Reboot.");
                AudioRecorder.stopRecording(false);
                AudioRecorder.startRecording(
                        requireContext(),
                        cameraController.getExternalCameraType(),
                        deviceTypes,
                        new AudioRecordingCallbackForUpdateAudioDeviceTypes());
            }
            audioDeviceTypes = deviceTypes;
        }
    }

    /**
     * Same routing as AudioRecordingCallbackForStartPreview, used for captures restarted by
     * updateAudioDeviceTypes.
     */
    private class AudioRecordingCallbackForUpdateAudioDeviceTypes implements AudioRecorder.RecordingCallback {

        @Override
        public void onStart() {
            notifyDetectedAudioError();
        }

        @Override
        public void onRouteChanged(CameraParam.EXTERNAL_CONNECTION_TYPE externalCameraType) {
            notifyUndetectedExternalAudioType(externalCameraType);
        }

        @Override
        public void onFinish() {
            notifyStartDetectingExternalAudioSource();
        }

        @Override
        public void onSourceLost() {
            notifyFinishedDetectingExternalAudioSource();
        }
    }

    private void updateRecordingAudioTypes(Set<ExternalDeviceType> deviceTypes) {
        // The third argument is true while AudioRecorder is not recording.
        boolean isExternalCameraConnected = cameraController.isExternalCameraConnected();
        if (recordingViewController != null) {
            recordingViewController.updateExternalMic(deviceTypes, isExternalCameraConnected, !AudioRecorder.isRecording());
        }
    }

    private void updateCameraFlash(final boolean isOn) {
        cameraControlViewController.setFlashMode(cameraController.getFlashMode(), isOn);
    }

    private void applyZoom(final int selectedZoomCount) {
        cameraControlViewController.setCameraInOutState(selectedZoomCount, cameraController.hasOtherFacingCamera());

        // Lens control is enabled only with several cameras. Otherwise its current state stays.
        if (cameraController.hasMultipleCameras()) {
            cameraControlViewController.setLensControlEnabled(true);
        }
    }

    private void updateFrameRate(float frameRate) {

        // The main preview is stopped before the target rate is adjusted. The global target, with
        // default 30.0f, is read before and after adjustFrameRate. For example, 30.0 changing to
        // 29.97 rebuilds the camera UI, while an unchanged value leaves it alone.
        mainViewController.stopPreview();

        float oldTargetFrameRate = (Float) GlobalDataStore.getGlobalData(Key.TARGET_FRAME_RATE, 30.0f);
        cameraController.adjustFrameRate(frameRate);
        float newTargetFrameRate = (Float) GlobalDataStore.getGlobalData(Key.TARGET_FRAME_RATE, 30.0f);

        if (oldTargetFrameRate != newTargetFrameRate) {
            resetCameraUi(false);
        }
    }

    private void refreshCameraOnConnect() {
        refreshCamera();
    }

    private void refreshCameraOnDisconnect() {
        refreshCamera();
    }

    private void showModeProgressDialog() {
        showProgressIfAttached("mode progress dialog");
    }

    private void updatePreviewSize(final int width, final int height) {
        mainViewController.updatePreviewSize(width, height);
    }

    private void resetCameraUi(boolean isFacingSwitch) {
        // Skipped entirely during a camera error, so the UI that showCameraError set up is not
        // overwritten.
        if (cameraController.hasError()) {
            logger.info("CameraError Occurred.");
            return;
        }

        // UIの復帰
        mainViewController.updateGridLines();
        initCameraViewControllerSetting(isFacingSwitch);
    }

    protected void updateWarningMessage() {
        String warningMessage = "";
        @DrawableRes
        int iconResource = -1;

        Pair<String, Integer> build = buildWarningMessage();
        // Without a warning, an empty message and icon -1 are passed, which the main view receives
        // in place of a real notification.
        if (build != null) {
            warningMessage = build.first;
            iconResource = build.second;
        }
        mainViewController.showNotification(warningMessage, iconResource);
    }

    protected Pair<String, Integer> buildWarningMessage() {
        String warningMessage = "";
        @DrawableRes
        int iconResource = -1;

        // Only two blocked reasons produce text. For example, an unsupported 3840x2160 source
        // reads "3840 x 2160". A frame rate that FrameRates cannot label falls back to the raw
        // float followed by the fps string. Protected, so subclasses can extend it.
        Pair<CameraModel.BlockedReason, Object> blockedInfo = cameraController.getBlockedInfo();
        if (blockedInfo != null) {
            switch (blockedInfo.first) {
                case UNSUPPORTED_MAX_RESOLUTION:
                    warningMessage = getString(R.string.warning_external_resolution,
                            ((Size) blockedInfo.second).getWidth() + " x " + ((Size) blockedInfo.second).getHeight());
                    iconResource = R.drawable.ic_img_warning_dialog;
                    break;
                case UNSUPPORTED_FRAMERATE:
                    Float frameRateValue = (Float) blockedInfo.second;
                    String frameRateLabel = FrameRates.formatFrameRateOr(frameRateValue, "");
                    if (frameRateLabel.isEmpty()) frameRateLabel = frameRateValue + getString(R.string.fps);
                    warningMessage = getString(R.string.warning_external_frame_rate, frameRateLabel);
                    iconResource = R.drawable.ic_img_warning_dialog;
                    break;
                default:
                    break;
            }
        }
        return warningMessage.isEmpty() ? null : new Pair<>(warningMessage, iconResource);
    }

    private void updateStreamingRequestProgress() {
        // Both rate-estimation states show the estimating dialog with its band message, and
        // REQUESTING_START shows the request dialog. Every other status leaves the dialogs as they
        // are.
        switch (streamingController.getStatus()) {
            case RATE_ESTIMATING_AFTER_REQUESTING:
            case RATE_ESTIMATING:
                showProgressDialogWithMessage("camera fragment rate estimating", R.string.estimate_band);
                break;
            case REQUESTING_START:
                showProgressDialog("stream request progress tag");
                break;
            default:
                break;
        }
    }

    private String streamErrorStringId(StmtResult result) {
        ConnectParam.Destination destination = LoginConfig.getConnectDestination();

        String errorRes = getString(R.string.error_unable_to_start_streaming);
        switch (result.getError()) {
            case ERROR_RESPONSE:
                // Only ERROR_RESPONSE with a detail error number of 3003, for the destination
                // named in the condition, switches to the mismatch text. Every other result gets
                // the generic start-failure text.
                if (result.hasDetail()
                        && result.getDetail().getErrorNo() != null
                        && result.getDetail().getErrorNo() == 3003
                        && destination == ConnectParam.Destination.M2_LIVE) {
                    errorRes = getString(R.string.error_failed_to_start_streaming_mismatch);
                }
                break;
            default:
                break;
        }
        return errorRes;
    }

    private void showStreamingStartError(StmtResult result) {
        showProgressIfAttached("camera fragment rate estimating");
        showProgressIfAttached("stream request progress tag");

        // Both progress dialogs are dismissed and the detail is logged when present. The error
        // dialog uses dialogListener and is not forced, so a camera error suppresses it.
        if (result.hasDetail()) {
            logger.error("ErrorUnableToStartStreaming. error[{}] detailNo[{}] detailMessage[{}]",
                    result.getError(), result.getDetail().getErrorNo(), result.getDetail().getErrorString());
        } else {
            logger.error("ErrorUnableToStartStreaming. error[{}]", result.getError());
        }

        String errorRes = streamErrorStringId(result);
        showNotifyDialogWithListener(errorRes, R.drawable.ic_img_error_dialog, dialogListener, false);
    }

    private void showStreamingStopError(StmtResult result) {
        showProgressIfAttached("camera fragment rate estimating");
        showProgressIfAttached("stream request progress tag");

        if (result.hasDetail()) {
            logger.error("ErrorUnableToStopStreaming. error[{}] detailNo[{}] detailMessage[{}]",
                    result.getError(), result.getDetail().getErrorNo(), result.getDetail().getErrorString());
        } else {
            logger.error("ErrorUnableToStopStreaming. error[{}]", result.getError());
        }

        // The stop error is shown only when the controller still reports streaming. Otherwise the
        // failure is only logged.
        if (streamingController.isStreaming()) {
            showNotifyDialogWithListener(getString(R.string.error_unable_to_stop_streaming), R.drawable.ic_img_error_dialog, dialogListener, false);
        }
    }

    /**
     * Calls dismiss() on the dialog returned for this tag, and only while isResumed() holds. Tags must
     * match those passed to showProgressDialog character for character.
     */
    private void showProgressIfAttached(String tag) {
        if (isResumed()) {
            getStreamingSession().showProgress(tag).dismiss();
        }
    }

    private void showProgressDialog(String tag) {
        showProgressDialogWithMessage(tag, 0);
    }

    private void showProgressDialogWithMessage(String tag, int messageResId) {
        ProgressStackDialog dialog = getStreamingSession().showProgress(tag);
        // A resource id of 0, as passed by showProgressDialog, sets no message.
        if (messageResId > 0) {
            dialog.setMessage(messageResId);
        }
        dialog.show();
    }

    private void showNotifyDialog(String errorDetail, int errorIcon) {
        showNotifyDialogWithListener(errorDetail, errorIcon, null, false);
    }

    private void showNotifyDialogWithListener(String errorDetail, int errorIcon, BaseDialog.DialogLifecycleListener listener, boolean force) {
        // Unforced dialogs are dropped while the camera is in error. The error-screen paths pass
        // force true to bypass this. A null listener leaves the dialog's listener unset.
        if (!force && cameraController.hasError()) {
            logger.warn("showNotifyDialog. Skipped display. CameraError occurred.");
            return;
        }

        NotifyDialog dialog = getStreamingSession().getNotifyDialog();
        dialog.setMessage(errorDetail);
        dialog.setIcon(errorIcon);

        if (listener != null) {
            dialog.setLifecycleListener(listener);
        }
        dialog.show();
    }

    private void showErrorDialog(String errorDetail, int errorIcon) {
        showNotifyDialogWithListener(errorDetail, errorIcon, null, true);
    }

    private void resetRecordingAndStreaming() {
        // In the default mode the streaming flag decides the message, and in the other mode the
        // recording flag does. For example, recording in the non-default mode passes true and
        // shows the recording-stopped text. Streaming is disabled and the last clip restored
        // before the error UI.
        boolean isTallyPost = streamingController.isStreaming();
        boolean isNeedSave = recordingController.isRecording();

        streamingController.disable();
        recordingController.restoreLastClip();

        if (modeController.isDefaultMode()) {
            StreamingManager.enableStreamingControl(false);
        } else {
            isTallyPost = isNeedSave;
        }

        // UI復帰
        showCameraError(isTallyPost);
    }

    private void showUnexpectedRecordingError() {
        showNotifyDialog(getString(R.string.error_stop_rec_for_unexpected_event), R.drawable.ic_img_error_dialog);
        // The dialog is requested first, then the recording stops with save, which adds the
        // recording progress dialog.
        stopRecording(true);
    }

    private void showUnexpectedStreamingError() {
        // Only informs. Stopping the stream is left to the streaming controller's own callbacks.
        showNotifyDialog(getString(R.string.error_stop_strm_for_unexpected_event), R.drawable.ic_img_error_dialog);
    }

    private void showExternalDisconnectStreamingError() {
        showNotifyDialog(getString(R.string.error_stop_strm_for_unexpected_event), R.drawable.ic_img_error_dialog);
    }

    private void showExternalDisconnectRecordingError() {
        showNotifyDialog(getString(R.string.error_stop_rec_for_unexpected_event), R.drawable.ic_img_error_dialog);
        stopRecording(true);
    }

    /**
     * A reduced form of showCameraError. It picks the encoder message by mode and refreshes the
     * views, but leaves the start buttons, the focus icon mode and streaming foreground untouched.
     */
    private void showEncoderError() {
        logger.info("showEncoderError");

        // UIの復帰
        mainViewController.updateGridLines();
        // フレームレート推定のダイアログと通知も閉じる
        showProgressIfAttached("camera fragment rate estimating");
        showProgressIfAttached("stream request progress tag");

        // Warning Dialog
        if (modeController.isDefaultMode()) {
            showErrorDialog(getString(R.string.error_stop_strm_for_encoder_issue), R.drawable.ic_img_error_dialog);
        } else {
            showErrorDialog(getString(R.string.error_stop_rec_for_encoder_issue), R.drawable.ic_img_error_dialog);
        }
        // View
        streamingViewController.updateStreamingButtons(modeController.isDefaultMode());
        recordingViewController.updateRecordingState(modeController.isDefaultMode(), recordingController.isRecording());
        recordingViewController.setClipName(recordingController.getStatusMessage(), modeController.isDefaultMode());
        mainViewController.updateLoginInfo(getConnectStatus());
        recordingViewController.updateNearFullMessage(modeController.isDefaultMode());
        updateConnectHint();
        if (modeController.isModeSelected()) {
            showProgressIfAttached("mode progress dialog");
            modeController.resetSelection();
        }
        if (cameraController.isSwitching()) {
            showProgressIfAttached("switch camera progress dialog");
        }
    }

    private void updateBitRate(long bitRate) {
        streamingViewController.updateBitrate(bitRate);
    }

    private void showStreamingMessage(String message) {

        cameraControlViewController.showExposureValue(message);
    }

    private void showStreamingInfo(OpusStreamInfo info) {
        streamingViewController.updateStreamingStatus(info);
    }

    private void showRecordingWarning(RecordingController.RecordingError message) {
        recordingViewController.updateNearFullMessage(modeController.isDefaultMode());

        // Every warning refreshes the near-full message, and only ENCODER_ERROR also shows the
        // encoder error screen.
        if (message.equals(RecordingController.RecordingError.ENCODER_ERROR)) {
            logger.warn("onWarningRecording encoder error");
            showEncoderError();
        }
    }

    private void updateZoomIndicator(final int zoom) {
        mainViewController.showTouchFocusResult(zoom);
    }

    private void updateRecordingMessage(final String message) {
        recordingViewController.setTimeText(message);
    }

    private void onRecordingStopped(String errorDetail, int errorIcon, RecordingController.RecordingError errorCode) {
        // Always saves. For STORAGE_FULL the record button is re-evaluated afterwards, so it shows
        // whether recording can still start.
        boolean isNeedSave = true;
        emergencyStopRecording(errorDetail, errorIcon, isNeedSave);

        if (errorCode.equals(RecordingController.RecordingError.STORAGE_FULL)) {
            recordingViewController.setRecordingButtonState(cameraController.hasError() ? false : recordingController.canRecord(), recordingController.isRecording());
        }
    }

}
