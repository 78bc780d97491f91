/*
 * Serves as the shared base for the app's screens. It holds one current fragment and passes every
 * streaming, task and file callback to it. It runs the automatic connection flows, which pick a
 * path from the configured destination: a direct connect with the saved login settings, or an
 * event login that fetches the saved event, links the device, refreshes tokens and retries at most
 * once. Connection state lives in a static field shared by all instances and moves through
 * setConnectStatus. Screen changes start a new activity and usually finish this one, while dialogs
 * and an auto-connect progress state are shown over the content.
 */
package jp.co.draratro.promobile.zero.common.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.dialog2.BaseDialog;
import app.dialog2.EmptyLifecycleListener;
import app.eventmanager.DeviceIdentity;
import app.eventmanager.EventManagerRepository;
import app.audio.ExternalDeviceType;
import app.login.LoginConfig;
import app.model.ErrorData;
import app.task.ActivityEventListener;
import app.task.AppEventDispatcher;
import app.task.BaseTaskContract;
import app.task.DeleteClipFilesTask;
import app.task.FtpConnectTask;
import app.task.SetBooleanTask;
import app.util.AppConfig;
import appconfig.AppScreen;
import appconfig.GlobalDataStore;
import device.info.DeviceInfo;
import filetransfer.TransferNotifyData;
import streaming.StreamingAppListener;
import streaming.StreamingManager;
import view.ViewComponentFactory;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import logging.Logger2;
import logging.LoggerFactory;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.draratro.promobile.streamingsdk.StmtFtpSetting;
import jp.co.draratro.promobile.streamingsdk.StmtPathMtuResult;
import jp.co.draratro.promobile.streamingsdk.StmtResult;
import jp.co.draratro.promobile.streamingsdk.StmtStreamSetting;
import jp.co.draratro.promobile.streamingsdk.StmtThumbnailSetting;
import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.activity.CameraActivity;
import jp.co.draratro.promobile.zero.activity.DestinationActivity;
import jp.co.draratro.promobile.zero.activity.EulaActivity;
import jp.co.draratro.promobile.zero.activity.HomeActivity;
import jp.co.draratro.promobile.zero.activity.PermissionActivity;
import jp.co.draratro.promobile.zero.common.data.classes.ClipDirData;
import jp.co.draratro.promobile.zero.common.data.classes.ClipFileData;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.data.classes.EventDetail;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.LoginSettingData;
import jp.co.draratro.promobile.zero.common.data.classes.Tokens;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment;

public abstract class BaseActivity extends AppCompatActivity implements ActivityEventListener, StreamingAppListener {

    /**
     * Logger.
     */
    private static final Logger2 logger = LoggerFactory.getLogger(BaseActivity.class);

    /**
     * Registered as a field initializer so it exists before the activity starts, which AndroidX
     * requires; every result is routed through handleActivityResult to the overridable
     * handleActivityResultEx.
     */
    private final ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::handleActivityResult
    );

    /**
     * Static, so one status is shared by every BaseActivity instance and carries over when one
     * screen finishes and the next starts.
     */
    private static ConnectStatus2 connectStatus = ConnectStatus2.DISCONNECTED;

    /**
     * Starts as a plain BaseFragment so forwarding callbacks have a target before a subclass calls
     * setCurrentFragment.
     */
    private BaseFragment currentFragment = new BaseFragment();

    /**
     * Bound to the main looper, so anything posted through getMainHandler runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public enum ConnectStatus2 {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
    }

    /**
     * Bound by ButterKnife in onCreate; null before that and again after onDestroy unbinds.
     */
    @BindView(R.id.activity_root_layout)
    FrameLayout mRootLayout;

    @BindView(R.id.layout_dialog_view)
    FrameLayout mDialogLayout;

    /**
     * Overlap container.
     */
    @BindView(R.id.layout_overlap_container)
    FrameLayout overlapContainer;

    /**
     * Set true by onStartStreaming and false by onStopStreaming and onStop; onConnected reads it
     * to choose the value it passes to SetBooleanTask.
     */
    private boolean streaming;

    private void handleActivityResult(@NonNull ActivityResult result) {
        handleActivityResultEx(result);
    }

    /**
     * Hook for subclasses; the default only logs the result code and data.
     */
    protected void handleActivityResultEx(@NonNull ActivityResult result) {
        logger.debug("[{}] onActivityResultEx resultCode[{}] data[{}]", this.getClass().getSimpleName(), result.getResultCode(), result.getData());
    }

    /**
     * 自動ログイン失敗時の処理.
     */
    private void abortAutoLogin(boolean canNotBackToWebApp) {
        // Always clears the saved event, blocks login and ends the progress state. With
        // canNotBackToWebApp true, which happens only when a token refresh returns 401, the tokens
        // are also dropped and the logout message is shown instead of the connect failure.
        GlobalDataStore.removeGlobalData(Key.EVENT_DETAIL);
        GlobalDataStore.putGlobalData(Key.LOGIN_ALLOWED, false);

        if (canNotBackToWebApp) {
            GlobalDataStore.removeGlobalData(Key.TOKENS);
            showErrorDialog(R.string.info_logout_to_expire, R.drawable.ic_img_error_dialog);
        } else {
            showErrorDialog(R.string.error_failed_to_connect, R.drawable.ic_img_error_dialog);
        }
        dismissAutoConnectProgress();
    }

    /**
     * メッセージとアイコンを指定してダイアログを表示する.
     *
     * @param messageId メッセージ.
     * @param iconId アイコン.
     */
    private void showErrorDialog(int messageId, int iconId) {
        // Builds a new ViewComponentFactory over the dialog layout on each call, so the dialog is
        // drawn inside mDialogLayout.
        getDialogBuilder().getNotifyDialog().setMessage(messageId).setIcon(iconId).show();
    }

    /**
     * 自動ログイン処理.
     */
    private void connectAutomatically() {
        // Progress is entered before the login starts because every outcome of loginToEvent ends
        // by dismissing it or by a connection attempt that reports back through onConnected.
        showAutoConnectProgress();
        loginToEvent(false);
    }

    /**
     * AUTO-CONNECTINGの進捗UI表示.
     */
    private void showAutoConnectProgress() {
        logger.info("showAutoConnectProgress [{}]", getClass().getSimpleName());
        // The auto-connecting flag lives in StreamingManager rather than here, so setConnectStatus
        // can query it from any screen.
        StreamingManager.enterAutoConnecting();
        if (isCurrentFragmentValid()) {
            updateFragmentState();
        }
    }

    /**
     * With a saved event, the event is re-fetched by id and the chain continues in
     * onEventDetailLoaded or onEventDetailError. Without one, only the token is refreshed, and
     * onTokensFetched just ends progress, so no login follows. isRetry is false on the first call
     * and true only after a token refresh.
     */
    private void loginToEvent(boolean isRetry) {
        EventManagerRepository repository = new EventManagerRepository();
        EventDetail lastEvent = (EventDetail) GlobalDataStore.getGlobalData(Key.EVENT_DETAIL, null);

        if (lastEvent != null) {
            repository.fetchEventDetail(
                    lastEvent.getId(),
                    eventDetail -> onEventDetailLoaded(repository, eventDetail),
                    error -> onEventDetailError(isRetry, error)
            );
        } else {
            repository.refreshAndSaveToken(
                    this::onTokensFetched,
                    this::onTokenRefreshError
            );
        }
    }

    private Void onEventDetailLoaded(EventManagerRepository repository, EventDetail eventDetail) {
        // An event that is no longer running ends the flow silently through resetLoginState, with
        // no dialog.
        if (!EventDetail.RUNNING_STATUS.equals(eventDetail.getStatus())) {
            resetLoginState();
            return null;
        }

        String deviceId = DeviceInfo.getDeviceId(
                AppConfig.getInstance().getContext(),
                AppConfig.getInstance().isConstantIdEnable(),
                false
        );

        // Links this device to the event. Success stores the event and connects in
        // onTokenRefreshedForDetail; failure aborts with the connect-failure dialog.
        repository.sendTwoStringRequestAsync(
                eventDetail.getId(),
                deviceId,
                tokens -> onTokenRefreshedForDetail(eventDetail, tokens),
                error -> handleEventLinkError(error)
        );
        return null;
    }

    private Void onEventDetailError(boolean isRetry, ErrorData error) {
        logger.error("autoLoginM2LiveCore error Occurred. [EventData Fetch Error] Code[{}],Message[{}],Status[{}]",
                error.getCode(), error.getMessage(), error.getStatus());

        // Status 401 and status -1 lead to one token refresh followed by a second fetch. If that
        // second fetch fails the same way, isRetry is true and control falls to abortAutoLogin.
        // Example: 401, then refresh, then 401 again gives the failure dialog, so the loop ends
        // after one retry.
        if (error.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED || error.getStatus() == -1) {
            if (!isRetry) {
                refreshTokenAndLogin();
                return null;
            } else {
                logger.error("Skip retry RefreshToken. [Error occurred immediately after token refreshed.]");
            }
        } else if (error.getStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
            // A 404 clears the login state without a dialog; every other status reaches
            // abortAutoLogin(false).
            resetLoginState();
            return null;
        }

        abortAutoLogin(false);
        return null;
    }

    private void refreshTokenAndLogin() {
        EventManagerRepository repository = new EventManagerRepository();
        // A successful refresh re-enters loginToEvent with isRetry true; a failure goes to
        // handleRefreshTokenError with isEventDataRefresh true.
        repository.refreshAndSaveToken(
                this::onTokensRefreshed,
                this::onEventDetailRefreshError
        );
    }

    private Void onTokensRefreshed(Tokens tokens) {
        loginToEvent(true);
        return null;
    }

    private void handleRefreshTokenError(boolean isEventDataRefresh, int status) {
        // A 401 here means the refresh token itself was rejected. That skips any retry and aborts
        // with the tokens removed.
        boolean isExpired = status == HttpURLConnection.HTTP_UNAUTHORIZED;

        if (isExpired) {
            logger.error("autoLoginRefreshTokenError error Occurred. [TokenError][RefreshToken Expired]");
        } else {
            logger.error("autoLoginRefreshTokenError error Occurred. [TokenError]");
            // Only the event-refresh path may fall back to a direct connect. When
            // retryAutoLoginCheck handles it, no error dialog is shown and the saved event is
            // kept.
            if (isEventDataRefresh && retryAutoLoginCheck()) {
                return;
            }
        }

        clearEventData();
        abortAutoLogin(isExpired);
    }

    /**
     * Returns true whenever a saved event exists, whether or not a connection was actually
     * started. If tryAutoLogin finds no valid settings, progress is dismissed here because nothing
     * else would end it.
     */
    private boolean retryAutoLoginCheck() {
        EventDetail lastEvent = (EventDetail) GlobalDataStore.getGlobalData(Key.EVENT_DETAIL, null);
        if (lastEvent != null) {
            if (!tryAutoLogin()) {
                dismissAutoConnectProgress();
            }
            return true;
        }
        return false;
    }

    private Void onEventDetailRefreshError(ErrorData error) {
        logger.error("autoLoginM2LiveCoreWithRefreshToken error Occurred. [refreshAndSaveToken Error] Code[{}],Message[{}],Status[{}]",
                error.getCode(), error.getMessage(), error.getStatus());

        handleRefreshTokenError(true, error.getStatus());
        return null;
    }

    private void updateFragmentState() {
        // isFragmentProgressEnabled is false unless a subclass overrides it, so by default only
        // the auto-connect state is pushed to the fragment.
        if (isFragmentProgressEnabled()) {
            currentFragment.updateHeaderConnectingInfo();
        }
        currentFragment.updateAutoConnectState();
    }

    /**
     * Removes the saved event and both temporary event keys. loginToEvent then takes its
     * token-only branch on the next attempt.
     */
    private void clearEventData() {
        GlobalDataStore.removeGlobalData(Key.EVENT_DETAIL);
        GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_DETAIL);
        GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_ID);
    }

    private Void onTokensFetched(Tokens token) {
        // No event is stored on this branch, so there is nothing to log into; the fetched token is
        // not used here and only the progress is ended.
        dismissAutoConnectProgress();
        return null;
    }

    private Void onTokenRefreshError(ErrorData error) {
        logger.error("autoLoginM2LiveCore error Occurred. [refreshAndSaveToken Error] Code[{}],Message[{}],Status[{}]",
                error.getCode(), error.getMessage(), error.getStatus());

        // Passes false so a failure on this branch never tries the direct connect fallback.
        handleRefreshTokenError(false, error.getStatus());
        return null;
    }

    /**
     * AUTO-CONNECTINGの進捗UI表示解除.
     */
    private void dismissAutoConnectProgress() {
        logger.info("dismissAutoConnectProgress [{}]", getClass().getSimpleName());
        // Leaves the global auto-connecting state first; the fragment is then updated only if it
        // is still attached.
        StreamingManager.leaveAutoConnecting();
        if (isCurrentFragmentValid()) {
            updateFragmentState();
        }
    }

    /**
     * A silent reset: event data is cleared and login is blocked, but tokens are kept and no
     * dialog is shown.
     */
    private void resetLoginState() {
        clearEventData();
        GlobalDataStore.putGlobalData(Key.LOGIN_ALLOWED, false);
        dismissAutoConnectProgress();
    }

    private boolean tryAutoLogin() {
        // Returns true only when the stored login settings are valid, in which case a connection
        // is started and its result arrives later through onConnected. Callers dismiss progress on
        // false because no later callback would do it.
        boolean needAutoLogin = false;
        LoginSettingData loginSettingData = LoginConfig.getLoginSettingData();
        if (loginSettingData.isValid()) {
            needAutoLogin = true;
            // The connection is told whether it comes from the camera screen.
            boolean isCamera = this instanceof CameraActivity;
            StreamingManager.getInstance().connect(getApplicationContext(), loginSettingData, isCamera);
        }
        return needAutoLogin;
    }

    /**
     * Event Data Link成功時処理.
     */
    private Void onTokenRefreshedForDetail(EventDetail eventDetail, String deviceToken) {
        // The event is saved under both keys before connecting, so later code can read either one.
        GlobalDataStore.putGlobalData(Key.EVENT_DETAIL, eventDetail);
        GlobalDataStore.putGlobalData(Key.TEMPORARY_EVENT_DETAIL, eventDetail);

        // 自動ログイン処理
        if (!tryAutoLogin()) {
            dismissAutoConnectProgress();
        }

        return null;
    }

    /**
     * Event Data Link時エラー処理.
     */
    private Void handleEventLinkError(ErrorData error) {
        logger.error("autoLoginM2LiveCore error Occurred. [EventData Link Error] Code[{}],Message[{}],Status[{}]",
                error.getCode(), error.getMessage(), error.getStatus());

        // Every link failure gives the generic connect-failure dialog and leaves the tokens in
        // place.
        abortAutoLogin(false);

        return null;
    }

    private boolean isConnected() {
        return StreamingManager.isConnected();
    }

    /**
     * Guards the progress updates so they never reach a fragment that is null, detached or has no
     * activity.
     */
    private boolean isCurrentFragmentValid() {
        if (currentFragment == null) {
            logger.warn("isCurrentFragmentValid: false (fragment is null)");
            return false;
        }
        if (currentFragment.isDetached()) {
            logger.warn("isCurrentFragmentValid: false (fragment has been detached)");
            return false;
        }
        if (currentFragment.getActivity() == null) {
            logger.warn("isCurrentFragmentValid: false (getActivity is null)");
            return false;
        }
        return true;
    }

    /**
     * The reconnect snackbar appears only on the first attempt, so repeated retries do not stack
     * messages.
     */
    public final void retryAutoConnection(final boolean isFirst) {
        logger.info("onRetryAutoConnection First[{}] [{}]", isFirst, this.getClass().getSimpleName());
        if (isFirst) {
            String messageText = getString(R.string.info_reconnect);
            currentFragment.showSnackbar(messageText, Gravity.CENTER);
        }
        connectAutomatically2();
    }

    public void setupWindowInsets() {
        // Does nothing while the root layout is unbound, for example before onCreate has bound the
        // views.
        if (getRootLayout() != null) {
            ViewCompat.setOnApplyWindowInsetsListener(getRootLayout(), this::onApplyWindowInsets);
            ViewCompat.requestApplyInsets(getRootLayout());
        }
    }

    /**
     * The root view applies the insets first. If it did not consume them, the same insets go to
     * every child; the loop does not stop early, so all children receive them. If any child
     * consumed them, CONSUMED is returned so nothing further applies them again.
     */
    private WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat insets) {
        WindowInsetsCompat consumed = ViewCompat.onApplyWindowInsets(view, insets);
        if (consumed.isConsumed()) {
            return consumed;
        }
        boolean consumedByChildren = false;
        for (int i = 0, cnt = getRootLayout().getChildCount(); i < cnt; ++i) {
            if (ViewCompat.dispatchApplyWindowInsets(getRootLayout().getChildAt(i), consumed).isConsumed()) {
                consumedByChildren = true;
            }
        }
        return consumedByChildren ? WindowInsetsCompat.CONSUMED : consumed;
    }

    /**
     * Maps the screen to an activity class and passes the screen name and the parameter map as
     * extras. After launching, this activity finishes for every screen except PLAYER. The map is
     * cast to Serializable, so it must be a serializable implementation such as the HashMap from
     * toParamMap.
     */
    protected final void startContentsActivity(AppScreen contents, Map<String, Serializable> params) {
        logger.info("setContentsFragment: contents = " + contents + "  params = " + params);
        logger.info(getClass().getSimpleName() + " -> " + contents);

        Class<?> activityCls = null;
        switch (contents) {
            case EULA:
                activityCls = EulaActivity.class;
                break;
            case HOME:
                activityCls = HomeActivity.class;
                break;
            case CAMERA:
                activityCls = CameraActivity.class;
                break;
            case PLAYER:
                break;
            case PERMISSION:
                activityCls = PermissionActivity.class;
                break;
            case DESTINATION:
                activityCls = DestinationActivity.class;
                break;
        }

        Intent intent = new Intent(this, activityCls);
        // getFragmentParamsExtra and getFragmentParamsLegacy read the same "fragment params" key
        // in the started activity.
        intent.putExtra("current contents", contents.toString());
        intent.putExtra("fragment params", (Serializable) params);

        activityLauncher.launch(intent);

        if (contents != AppScreen.PLAYER) {
            logger.debug("Finish");
            finish();
        }
    }

    public final void startContents(AppScreen contents, BaseFragment.FragmentParam... params) {
        // With no params this passes an empty map, not null.
        startContentsActivity(contents, toParamMap(params));
    }

    /**
     * Only logs; subclasses that have tabs override it.
     */
    public void setTabVisibility(boolean isFocus, BaseFragment fragment) {
        logger.debug("setTabVisibility");
    }

    /**
     * A null fragment is logged as an error but still stored, so later forwards have no target.
     */
    public void setCurrentFragment(BaseFragment currentFragment1) {
        if (currentFragment1 == null) {
            logger.error("######### setCurrentFragment FAILED[fragment is null.]");
        } else {
            logger.debug("######### setCurrentFragment [{}]", currentFragment1.getClass().getSimpleName());
        }
        currentFragment = currentFragment1;
    }

    /**
     * The params must be a HashMap or the cast throws; toParamMap satisfies this. The fade
     * animations cover enter, exit, pop enter and pop exit, and the back-stack entry under the tag
     * lets Back restore the previous fragment. commit schedules the change rather than running it
     * at once.
     */
    protected void replaceContentsFragment(@NonNull BaseFragment fragment, Map<String, Serializable> params, String tag) {
        Bundle args = new Bundle();
        args.putSerializable("fragment params", (HashMap<String, Serializable>) params);
        fragment.setArguments(args);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out, R.anim.fragment_fade_in, R.anim.fragment_fade_out);
        transaction.replace(R.id.layout_contents_container, fragment, tag);

        transaction.addToBackStack(tag);
        transaction.commit();
    }

    public void setFullscreenStatusBar(boolean enable) {
        // When enabled, content is drawn behind the system bars under a transparent status bar.
        // When disabled, the window fits the bars again and the status bar takes the app's color.
        if (enable) {
            getWindow().setDecorFitsSystemWindows(false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            getWindow().setDecorFitsSystemWindows(true);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.zero_color_transparency));
        }
    }

    protected final Map<String, Serializable> toParamMap(BaseFragment.FragmentParam... params) {
        Map<String, Serializable> paramMap = new HashMap<>();
        // A repeated key keeps the last value; for example keys a, b, a with values 1, 2, 3 give
        // {a=3, b=2}.
        for (BaseFragment.FragmentParam param : params) {
            paramMap.put(param.getKey(), param.getValue());
        }
        return paramMap;
    }

    /**
     * Does nothing when already connected or when the destination is not M2_LIVE. Once
     * DeviceIdentity finishes preparing, the current fragment's contents are refreshed on the UI
     * thread; it does not start a connection itself.
     */
    public void connectIfNeeded() {
        if (isConnected()) {
            logger.debug("connected");
            return;
        }
        if (LoginConfig.getConnectDestination() == ConnectParam.Destination.M2_LIVE) {
            DeviceIdentity.prepare(new DeviceIdentity.Callback() {
                @Override
                public void onFinished() {
                    runOnUiThreadDeferred();
                }

                @Override
                public boolean isEnabled() {
                    return true;
                }
            });
        }
    }

    /**
     * Returning true marks every touch as handled, so no event reaches the views underneath.
     */
    private static boolean consumeTouch(View view, MotionEvent motionEvent) {
        return true;
    }

    private void finishApp() {
        logger.info("PXW-ZERO FINISHED...");
        // The global store is cleared before finishing so its contents are dropped on exit.
        GlobalDataStore.clearMemory();
        finish();
    }

    /**
     * A full-size overlay that swallows touches is added first, so taps in the 10 ms before
     * finishApp runs cannot trigger other actions.
     */
    private void blockTouchAndFinishApp() {
        View tmpView = new View(getApplicationContext());
        tmpView.setOnTouchListener((view, motionEvent) -> consumeTouch(view, motionEvent));
        FrameLayout rootFrame = mRootLayout;
        rootFrame.addView(tmpView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        new Handler(Looper.getMainLooper()).postDelayed(this::finishApp, 10);
    }

    private void refreshContentsOnUiThread() {
        onContentsRefresh();
    }

    private void runOnUiThreadDeferred() {
        // runOnUiThread runs the refresh at once on the UI thread and posts it otherwise, because
        // DeviceIdentity may call back from another thread.
        runOnUiThread(this::refreshContentsOnUiThread);
    }

    /**
     * C3_PORTAL and RX_STATION connect directly with the saved settings. M2_LIVE goes through the
     * event login chain, which may still end in tryAutoLogin. Any other destination does nothing.
     */
    public void connectAutomatically2() {
        if (isConnected()) {
            logger.debug("connected");
            return;
        }
        ConnectParam.Destination destination = LoginConfig.getConnectDestination();
        switch (destination) {
            case C3_PORTAL:
            case RX_STATION:
                showAutoConnectProgress();
                if (!tryAutoLogin()) {
                    dismissAutoConnectProgress();
                }
                break;
            case M2_LIVE:
                connectAutomatically();
                break;
            default:
                break;
        }
    }

    protected void setConnectStatus(@NonNull BaseActivity.ConnectStatus2 newStatus) {
        // Repeating the current status is a no-op, so progress is not shown or dismissed twice.
        if (newStatus.equals(connectStatus)) {
            return;
        }
        switch (newStatus) {
            case CONNECTED:
            case DISCONNECTED:
                // Reaching a final state ends any auto-connect progress. A failure there is only
                // logged so the status is still stored.
                if (StreamingManager.isAutoConnecting()) {
                    try {
                        dismissAutoConnectProgress();
                    } catch (Exception exception) {
                        logger.error(exception.getMessage(), exception);
                    }
                }
                logger.info(getClass().getSimpleName() + " UCM ConnectStatus " + connectStatus + "->" + newStatus);
                connectStatus = newStatus;
                break;
            case CONNECTING:
                // CONNECTING is accepted only from DISCONNECTED; for example CONNECTED to
                // CONNECTING is ignored and the status stays CONNECTED.
                if (!ConnectStatus2.DISCONNECTED.equals(connectStatus)) {
                    break;
                }
                if (!StreamingManager.isAutoConnecting()) {
                    showAutoConnectProgress();
                }
                logger.info(getClass().getSimpleName() + " UCM ConnectStatus " + connectStatus + "->" + newStatus);
                connectStatus = newStatus;
                break;
        }
    }

    /**
     * Empty hook for subclasses.
     */
    public void onContentsReady() {
    }

    @Override
    public void onDisconnect(final boolean hasError) {
        // SetBooleanTask gets FALSE here, after a failed connect, and when a stream or rate
        // estimation starts. It gets TRUE when one of those stops, or on start while connected.
        getTaskContract(SetBooleanTask.class).execute(Boolean.FALSE);
        dismissAutoConnectProgress();
        currentFragment.onDisconnect(hasError);
        setConnectStatus(ConnectStatus2.DISCONNECTED);
        // The dialog is shown only when hasError is false. onDisconnected always passes false, so
        // a disconnect from the streaming side always shows it.
        if (!hasError) {
            showConnectionError();
        }
    }

    public void showConnectionError() {
        logger.debug("showConnectionError.");
        // Whether a connection was ever established picks the message: never established gives the
        // connect-failure error, otherwise the offline notice.
        boolean isTimeout = !StreamingManager.isConnectionEstablished();
        if (isTimeout) {
            logger.debug("showConnectionError. :-> error [faild to connect.]");
            getDialogBuilder().getNotifyDialog().setMessage(R.string.error_failed_to_connect).setIcon(R.drawable.ic_img_error_dialog).show();
        } else {
            logger.debug("showConnectionError. :-> error [disconnected.]");
            getDialogBuilder().getNotifyDialog().setMessage(R.string.info_offline).setIcon(R.drawable.ic_img_info_dialog).show();
            GlobalDataStore.putGlobalData(Key.LOGIN_ALLOWED, false);
            ConnectParam.Destination destination = LoginConfig.getConnectDestination();
            // For M2_LIVE the saved event is dropped, so the next auto-connect takes the
            // token-only branch of loginToEvent and does not reconnect to the event.
            if (destination == ConnectParam.Destination.M2_LIVE) {
                GlobalDataStore.removeGlobalData(Key.EVENT_DETAIL);
            }

        }
    }

    protected void showCloseConfirmation() {
        getDialogBuilder().getNotifyDialog()
                .setIcon(R.drawable.ic_img_confirmation_dialog)
                .setMessage(getString(R.string.question_close_app))
                .setLifecycleListener(new EmptyLifecycleListener() {
                    @Override
                    public void onClosed(BaseDialog dialog) {
                        // Closing the confirmation locks the screen and exits through
                        // blockTouchAndFinishApp.
                        blockTouchAndFinishApp();
                    }
                })
                .setCancelable(true)
                .show();
    }

    @Override
    public final void onDisconnected() {
        onDisconnect(false);
    }

    @Override
    public void onConnected(StmtResult result) {
        // On success, progress ends before the fragment is told and before the status becomes
        // CONNECTED. SetBooleanTask gets the inverse of streaming; for example, connecting
        // mid-stream passes FALSE.
        if (result.isOK()) {
            dismissAutoConnectProgress();
            currentFragment.onConnected(result);
            setConnectStatus(ConnectStatus2.CONNECTED);
            logger.debug("onConnect IsStreaming " + streaming);
            getTaskContract(SetBooleanTask.class).execute(!streaming);
        } else {
            logger.warn("onConnected: error" + result.getError());
            getTaskContract(SetBooleanTask.class).execute(Boolean.FALSE);
            dismissAutoConnectProgress();
            currentFragment.onConnected(result);
            // Each known error has its own message; any other error is only logged, with no
            // dialog. In every failure case the status ends as DISCONNECTED.
            switch (result.getError()) {
                case FAILED_AUTHENTICATION: // 認証失敗
                    getDialogBuilder().getNotifyDialog().setMessage(R.string.error_failed_to_authenticate).setIcon(R.drawable.ic_img_error_dialog).show();
                    break;
                case INVALID_LICENSE: // ライセンス無効
                    getDialogBuilder().getNotifyDialog().setMessage(R.string.error_failed_to_login_for_invalid_license).setIcon(R.drawable.ic_img_error_dialog).show();
                    break;
                case CONNECTION_LIMITED_OVER: // 接続上限オーバー
                    getDialogBuilder().getNotifyDialog().setMessage(R.string.error_failed_to_login_for_limit).setIcon(R.drawable.ic_img_error_dialog).show();
                    break;
                case FAILED_REGISTRATION: // 未登録デバイス
                    getDialogBuilder().getNotifyDialog().setMessage(R.string.info_not_registered_device).setIcon(R.drawable.ic_img_info_dialog).show();
                    break;
                case FAILED_CERT_VERIFICATION: // 証明書ファイル不正
                    getDialogBuilder().getNotifyDialog().setMessage(R.string.error_failed_to_verify_certificate).setIcon(R.drawable.ic_img_error_dialog).show();
                    break;
                default:
                    logger.warn("onConnected: error=" + result.getError());
                    break;
            }
            setConnectStatus(ConnectStatus2.DISCONNECTED);
        }
    }

    @Override
    public void onRecordingChanged(boolean isPause) {
        currentFragment.onRecordingChanged(isPause);
    }

    @Override
    public void onBitRateChanged(long bitrate) {
        currentFragment.onBitRateChanged(bitrate);
    }

    protected void onContentsRefresh() {
        currentFragment.refreshContents();
    }

    @Override
    public void onProgressUpdated(int progress) {
        currentFragment.onProgressUpdated(progress);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before ButterKnife.bind, which looks up the bound views in it.
        setContentView(R.layout.activity_base);

        // Keeps the display on while this window is shown; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        logger.info(getClass().getSimpleName() + " onCreate.");
        logger.info("intent = " + getIntent());

        unbinder = ButterKnife.bind(this);
    }

    private Unbinder unbinder;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After unbind the bound layouts are null, so nothing should touch them once onDestroy has
        // run.
        unbinder.unbind();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        logger.info(getClass().getSimpleName() + " onDestroy.");
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        currentFragment.onActivityEnterAnimationComplete();
    }

    @Override
    public void onFinishPathMtuDiscovery(StmtPathMtuResult mtuResult) {
        currentFragment.onFinishPathMtuDiscovery(mtuResult);
    }

    @Override
    public void onFtpSettingReceived(StmtFtpSetting ftpSetting) {
        currentFragment.onFtpSettingReceived(ftpSetting);
        // The fragment sees the setting first, then a new FtpConnectTask runs with it.
        getTaskContract(FtpConnectTask.class).execute(ftpSetting);
    }

    @Override
    public void onRequestStartStreamingFinished(StmtResult result) {
        currentFragment.onRequestStartStreamingFinished(result);
    }

    @Override
    public void onRequestStartStreamingStarted(boolean isTimeout) {
        currentFragment.onRequestStartStreamingStarted(isTimeout);
    }

    @Override
    public void onStartStreaming(StmtStreamSetting streamSetting) {
        currentFragment.onStartStreaming(streamSetting);
        getTaskContract(SetBooleanTask.class).execute(Boolean.FALSE);
        streaming = true;
    }

    @Override
    public void onStartThumbnail(StmtThumbnailSetting thumbnailSetting) {
        currentFragment.onStartThumbnail(thumbnailSetting);
    }

    @Override
    public void onStartRateEstimation() {
        currentFragment.onStartRateEstimation();
        getTaskContract(SetBooleanTask.class).execute(Boolean.FALSE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from the background, so the connected state is
        // re-sent as TRUE.
        if (isConnected()) {
            getTaskContract(SetBooleanTask.class).execute(Boolean.TRUE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        logger.debug("onStop");
        // Streaming is reset when the activity stops, so a later onConnected passes TRUE to
        // SetBooleanTask.
        streaming = false;
        try {
            // Any dialog views are removed so they do not remain after a stop. A failure here, for
            // example an unbound layout, is only logged.
            getDialogLayout().removeAllViews();
        } catch (Exception exception) {
            logger.warn(exception.getMessage(), exception);
        }
    }

    @Override
    public void onStopRateEstimation() {
        currentFragment.onStopRateEstimation();
        getTaskContract(SetBooleanTask.class).execute(Boolean.TRUE);
    }

    @Override
    public void onStopStreaming() {
        currentFragment.onStopStreaming();
        getTaskContract(SetBooleanTask.class).execute(Boolean.TRUE);
        logger.debug("onStopStreaming");
        streaming = false;
    }

    @Override
    public void onStopThumbnail() {
        currentFragment.onStopThumbnail();
    }

    @Override
    public void onStreamStopRequestFinished(StmtResult result) {
        currentFragment.onStreamStopRequestFinished(result);
    }

    @Override
    public void onStreamStopRequestStarted(boolean isTimeout) {
        currentFragment.onStreamStopRequestStarted(isTimeout);
    }

    public BaseTaskContract getTaskContract(Class cls) {
        // Each call creates a new task through the shared dispatcher; tasks are not reused.
        return AppEventDispatcher.getInstance().createTask(cls);
    }

    public final ViewComponentFactory getDialogBuilder() {
        // A new factory per call over the same dialog layout; builders are not cached.
        return new ViewComponentFactory(mDialogLayout);
    }

    public FrameLayout getDialogLayout() {
        return mDialogLayout;
    }

    public FrameLayout getRootLayout() {
        return mRootLayout;
    }

    public View getSnackbarAnchor() {
        // Looked up on each call and null if the current layout lacks the view.
        return findViewById(R.id.snackbar_anchor);
    }

    public ConstraintLayout getSnackbarAnchorLayout() {
        return findViewById(R.id.snackbar_anchor_layout);
    }

    @Override
    public void onFileSelected(String fileName) {
        currentFragment.onFileSelected(fileName);
    }

    protected boolean hasClearTopFlag() {
        // Tests FLAG_ACTIVITY_BROUGHT_TO_FRONT on the launching intent, which the system sets when
        // an existing activity is moved to the front.
        return ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0);
    }

    /**
     * Returns true as soon as one child of dialog_root_layout is VISIBLE. It returns false when
     * the dialog layout or its root is missing, has no children, or every child is invisible or
     * gone.
     */
    public final boolean hasVisibleDialog() {
        boolean result = false;
        if (mDialogLayout != null) {
            ViewGroup rootLayout = mDialogLayout.findViewById(R.id.dialog_root_layout);
            if (rootLayout != null && rootLayout.getChildCount() > 0) {
                int count = rootLayout.getChildCount();
                for (int i = 0; i < count; i++) {
                    View childView = rootLayout.getChildAt(i);
                    if (childView != null && childView.getVisibility() == View.VISIBLE) {
                        return true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onItemSelected(String s, int i, int i1) {
        // Passes the arguments through unchanged.
        currentFragment.onItemSelected(s, i, i1);
    }

    /**
     * This and the following overrides forward the event unchanged to whatever fragment is current
     * when it arrives.
     */
    @Override
    public void onAudioDevicesUpdated(Set<ExternalDeviceType> deviceTypes) {
        currentFragment.onAudioDevicesUpdated(deviceTypes);
    }

    @Override
    public void onClipDirLoaded(ClipDirData clipDirData) {
        currentFragment.onClipDirLoaded(clipDirData);
    }

    @Override
    public void onItemChanged(DeleteClipFilesTask.DeleteResult deleteResult) {
        currentFragment.onItemChanged(deleteResult);
    }

    @Override
    public void onTransferListUpdated(List<TransferNotifyData> fileList) {
        currentFragment.onTransferListUpdated(fileList);
    }

    @Override
    public void onClipsListed(List<TransferNotifyData> fileList) {
        currentFragment.onClipsListed(fileList);
    }

    @Override
    public void onSettingChanged(DeleteClipFilesTask.DeleteResult deleteResult) {
        currentFragment.onSettingChanged(deleteResult);
    }

    @Override
    public void onStreamEnded() {
        currentFragment.onStreamEnded();
    }

    @Override
    public void onStreamPaused() {
        currentFragment.onStreamPaused();
    }

    @Override
    public void onStopped() {
        currentFragment.onStopped();
    }

    @Override
    public void onClipFileSelected(ClipFileData clipFileData) {
        currentFragment.onClipFileSelected(clipFileData);
    }

    @Override
    public void onClipDirSaved(ClipDirData clipDirData) {
        currentFragment.onClipDirSaved(clipDirData);
    }

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    protected Map<String, Serializable> getFragmentParamsExtra(Intent intent) {
        return (Map<String, Serializable>) intent.getSerializableExtra("fragment params", HashMap.class);
    }

    protected Map<String, Serializable> getFragmentParamsLegacy(Intent intent) {
        // The untyped overload for older API levels; it returns null when the extra is absent.
        return (Map<String, Serializable>) intent.getSerializableExtra("fragment params");
    }

    /**
     * Subclasses return true to also update the fragment's header while auto-connecting.
     */
    protected boolean isFragmentProgressEnabled() {
        return false;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }
}
