/*
 * Drives the settings screen: a top menu plus one settings page at a time, stacked as children of
 * a ViewFlipper. Each child's tag holds its SettingsPage, and the last child is always treated as
 * the current page. Menu taps construct a controller with the flipper and slide forward. Back
 * slides in reverse, then releases and removes the last child once the out-animation ends.
 * Connection, login and logout results arrive through the streaming callbacks and the
 * activity-scoped AuthViewModel. Each result is forwarded to the current page and also refreshes
 * the connection menu text.
 */
package jp.co.draratro.promobile.zero.fragment.settings;

import app.auth.AuthDialogFragment;
import app.auth.AuthViewModel;
import app.dialog2.BaseDialog;
import app.dialog2.EmptyLifecycleListener;
import app.dialog2.EmptySelectionListener;
import app.login.LoginConfig;
import app.net.EventObserver;
import app.task.LogExportTask;
import app.task.SetBooleanTask;
import app.util.AppConfig;
import app.util.UriLauncher;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import appconfig.GlobalDataStore;

import butterknife.BindView;
import butterknife.OnClick;

import device.info.DeviceInfo;

import model.label.AuthEvent;
import model.label.LabelItem;

import streaming.StreamingManager;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import jp.co.draratro.promobile.streamingsdk.StmtResult;
import jp.co.draratro.promobile.streamingsdk.StreamingTransmitter;
import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.LoginMode;
import jp.co.draratro.promobile.zero.common.data.classes.LoginSettingData;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment;
import jp.co.draratro.promobile.zero.common.ui.header.HeaderViewController;
import jp.co.draratro.promobile.zero.common.ui.parts.SettingsMenu;
import jp.co.draratro.promobile.zero.fragment.settings.controller.AboutSettingController;
import jp.co.draratro.promobile.zero.fragment.settings.controller.AudioSettingsController;
import jp.co.draratro.promobile.zero.fragment.settings.controller.CameraSettingsController;
import jp.co.draratro.promobile.zero.fragment.settings.controller.ConnectionController;
import jp.co.draratro.promobile.zero.fragment.settings.controller.FileTransferSettingsController;
import jp.co.draratro.promobile.zero.fragment.settings.controller.RecordingSettingsController;
import jp.co.draratro.promobile.zero.fragment.settings.controller.ReturnSettingsController;
import jp.co.draratro.promobile.zero.fragment.settings.controller.StreamingSettingController;

import logging.Logger2;
import logging.LoggerProvider;

import kotlin.Unit;

import settings.SettingsPage;

/**
 * 設定画面のFragment.
 */
public class SettingsFragment extends BaseFragment
        implements HeaderViewController.HeaderClickListener {

    private static final Logger2 logger = LoggerProvider.getLogger(SettingsFragment.class);

    /**
     * One key is used both to add the header back button and to match clicks in
     * onHeaderButtonClick and visibility changes in updateHeader, so all three must use the same
     * value.
     */
    private final String headerBackKey = "header back";
    /**
     * Acts as a page stack: child 0 is mTopMenu, and index childCount - 1 is the page every invoke
     * and notify helper targets.
     */
    @BindView(R.id.settings_menu_view_flipper)
    ViewFlipper mViewFlipper;
    @BindView(R.id.settings_menu_top)
    ScrollView mTopMenu;
    @BindView(R.id.settings_menu_return)
    View mMenuReturn;
    @BindView(R.id.settings_menu_connection)
    View mMenuConnection;
    @BindView(R.id.settings_menu_streaming)
    View mMenuStreaming;
    @BindView(R.id.settings_menu_recording)
    View mMenuRecording;
    @BindView(R.id.settings_menu_file_transfer)
    View mMenuFileTransfer;

    /**
     * Obtained in setupViewModel from the activity's ViewModelProvider, so it is shared with
     * anything else in the same activity that asks for AuthViewModel.
     */
    AuthViewModel viewModel;
    /**
     * The four animations are loaded once in onViewCreated. Right-in and left-out are used for
     * forward moves, and left-in and right-out for back moves.
     */
    private Animation rightInAnimation;
    private Animation leftOutAnimation;
    private Animation leftInAnimation;
    private Animation rightOutAnimation;
    /**
     * Set by executeLogin and cleared by onConnected and onDisconnect. A disconnect seen while it
     * is true is reported to the current page as an authentication failure.
     */
    private boolean loginInProgress = false;

    @BindView(R.id.settings_menu_savelog)
    View mSaveLog;

    @Override
    protected int getContentLayoutId() {
        //###### layoutの指定をする ######
        return R.layout.fragment_settings;
    }

    @Override
    protected FragmentOption[] getRequiredOptions() {
        //###### 必要なオプションの指定をする ######
        return new FragmentOption[] {
                FragmentOption.CONTENTS_WITH_CONNECT,
                FragmentOption.OPTION_HEADER,
        };
    }

    /**
     * Callbacks for the connection page. Each callback routes to this fragment's login, logout,
     * dialog or page-refresh logic.
     */
    private ConnectionController.ConnectionListener connectionListener
            = new ConnectionController.ConnectionListener(){
        @Override
        public void connect() {
            // Falls back to C3_PORTAL when no destination has been stored under LOGIN_CONNECT_TO.
            ConnectParam.Destination destinationFromPrefs = (ConnectParam.Destination)GlobalDataStore.getGlobalData(Key.LOGIN_CONNECT_TO, ConnectParam.Destination.C3_PORTAL);
            // LinkedHashMap keeps insertion order, so the radio dialog lists M2_LIVE, C3_PORTAL
            // and RX_STATION in that order, each with its label and a true flag.
            Map<ConnectParam.Destination, Pair<String, Boolean>> items = new LinkedHashMap<>();
            items.put(ConnectParam.Destination.M2_LIVE, Pair.create(getString(R.string.m2_live), true));
            items.put(ConnectParam.Destination.C3_PORTAL, Pair.create(getString(R.string.c3_portal), true));
            items.put(ConnectParam.Destination.RX_STATION, Pair.create(getString(R.string.network_rx_station), true));

            getStreamingSession().createRadioDialog(getContext(), items, destinationFromPrefs, getString(R.string.connect_to))
                    .setSelectionListener(new EmptySelectionListener() {
                        @Override
                        public void onSelected(BaseDialog dialog, Serializable param) {
                            logger.info("onRadioButtonClick param=" + param);
                            // The chosen destination goes to whichever page is on top of the
                            // flipper when the selection is made.
                            int index = mViewFlipper.getChildCount() - 1;
                            invokeSetDestination(index, (ConnectParam.Destination)param);
                        }
                    }).show();
        }

        @Override
        public void connectWithData(LoginSettingData data) {
            executeLogin(data);
        }

        @Override
        public boolean isLoggedIn(){
            // Logged-in state maps to isStreamingAvailable, while isConnected below maps to
            // isStreamReady; updateConnectMenu uses the same two checks.
            return isStreamingAvailable();
        }

        @Override
        public boolean isConnected(){
            return isStreamReady();
        }

        @Override
        public void signIn(LoginMode loginMode) {
            // The authentication dialog only opens when the configured destination is M2_LIVE; the
            // same rule holds for signOut.
            final ConnectParam.Destination dest = LoginConfig.getConnectDestination();
            switch (dest) {
                case M2_LIVE:
                    moveToAuthPage(loginMode, AuthDialogFragment.AuthDialogMode.LOGIN);
                    break;
                default:
                    // M2_LIVE 以外は何もしない
                    break;
            }
        }

        @Override
        public void signOut(LoginMode loginMode) {
            final ConnectParam.Destination dest = LoginConfig.getConnectDestination();
            switch (dest) {
                case M2_LIVE:
                    moveToAuthPage(loginMode, AuthDialogFragment.AuthDialogMode.LOGOUT);
                    break;
                default:
                    // M2_LIVE 以外は何もしない
                    break;
            }
        }

        @Override
        public void prepareConnect() {
            // The tag must match the one passed to dismissDialog in reset, or the progress dialog
            // stays open.
            showDialog("EventList Progress Dialog");
        }

        @Override
        public void disconnect(){
            executeLogout();
        }

        @Override
        public void showMessage(String message) {
            showDialogWithIcon(message, R.drawable.ic_img_error_dialog);
        }

        @Override
        public void showWarning(String message) {
            showDialogWithIcon(message, R.drawable.ic_img_warning_dialog);
        }

        @Override
        public void requestRegenerateId(String deviceId) {
            // Shows the device id in a confirmation dialog with a cancel option. Only closing the
            // dialog through its confirm path runs onClosed.
            logger.info("longClickDeviceId");
            getStreamingSession().getNotifyDialog()
                    .setIcon(R.drawable.ic_img_confirmation_dialog)
                    .setMessage(deviceId)
                    .setDefaultCancel()
                    .setLifecycleListener(new EmptyLifecycleListener() {
                        @Override
                        public void onClosed(BaseDialog dialog) {
                            //確認ダイアログで確定された
                            String newDeviceId = DeviceInfo.getDeviceId(getContext(), AppConfig.getInstance().isConstantIdEnable(), true);
                            logger.info("Regenerate device Id = " + newDeviceId);
                            int index = mViewFlipper.getChildCount() - 1;
                            invokeRefresh(index);
                        }
                    })
                    .show();
        }

        private void showDialogWithIcon(String message, int iconResId){
            // Any exception while building or showing the dialog is logged and swallowed, so the
            // controller calling showMessage or showWarning never sees it.
            try {
                getStreamingSession().getNotifyDialog()
                        .setMessage(message)
                        .setIcon(iconResId)
                        .show();
            }
            catch (Exception e) {
                logger.warnWithCause(e.getMessage(), e);
            }
        }

        @Override
        public void reset() {
            // Also called from onConnected and onDisconnect, so the progress dialog closes
            // whichever way the connection attempt ends.
            dismissDialog("EventList Progress Dialog");
        }
    };

    @Override
    public void onResume() {
        // The menu is rebuilt on every resume because the destination or connection state may have
        // changed while away. Only a pushed page is refreshed, since the top page's refresh does
        // nothing.
        super.onResume();

        //メニュー表示更新
        updateMenuVisibility();

        int childCount = mViewFlipper.getChildCount();
        if (1 < childCount) {
            invokeRefresh(childCount-1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The save-log entry is shown or hidden from AppConfig on each start, before the menu rows
        // are updated.
        if(AppConfig.getInstance().isDisplayLogButton()){
            mSaveLog.setVisibility(View.VISIBLE);
        }
        else{
            mSaveLog.setVisibility(View.GONE);
        }

        //メニュー表示更新
        updateMenuVisibility();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        // Pauses the current page before super.onPause, but only when a page beyond the top menu
        // is showing.
        int childCount = mViewFlipper.getChildCount();
        logger.info("onPause childCount=" + childCount);
        if (1 < childCount) {
            //表示中のページを一時停止する
            SettingsPage oldPage = (SettingsPage) mViewFlipper.getChildAt(childCount - 1).getTag();
            oldPage.pause();
        }
        //フレームワークに処理させる
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The back button is added here, but its visibility is driven later by updateHeader, which
        // hides it on the top menu.
        getHeaderViewController().addLeftButton(headerBackKey, R.drawable.selector_img_browser_back, false);

        getHeaderViewController().setHeaderClickListener(this);

        // Tag for the top menu page. Only leave and getTitle do anything; the rest are empty
        // because the top menu has no settings state of its own.
        mTopMenu.setTag(new SettingsPage() {
            @Override
            public void resume() {
            }

            @Override
            public void leave() {
                //設定画面に戻ってきていれば、接続メニュの表示内容を再表示する
                updateConnectMenu();
            }

            @Override
            public void pause() {
            }

            @Override
            public void refresh() {
            }

            @Override
            public String getTitle() {
                return getContext().getString(R.string.settings);
            }

            @Override
            public void release() {
            }

            @Override
            public void setDestination(ConnectParam.Destination destination) {
            }

            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onAuthFailed() {
            }
        });
        rightInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.settings_right_in);
        // When a forward slide ends, the header switches to the title of the page now on top.
        rightInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                updateCurrentPage();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        leftOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.settings_left_out);
        leftInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.settings_left_in);
        rightOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.settings_right_out);
        // Pages are removed only after the back slide finishes, so the outgoing page stays in the
        // flipper and visible during the animation.
        rightOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                int childCount = mViewFlipper.getChildCount();
                if (1 < childCount) {
                    // childCount is read before removal. With 2 children, index 1 is released and
                    // removed, and currentIndex becomes 0, the top menu.
                    int oldIndex = childCount-1;
                    //古いページを閉じる
                    //画面遷移中に例外が飛んでも継続させたい ( 遷移アニメーションの異常終了を補います )
                    try {
                        SettingsPage oldPage = (SettingsPage) mViewFlipper.getChildAt(oldIndex).getTag();
                        oldPage.release();
                    } catch (Exception e) {
                        logger.warnWithCause(e.getMessage(), e);
                    }
                    mViewFlipper.removeViewAt(oldIndex);
                }
                // Header, refresh and resume run in that order on the page that is now showing.
                int currentIndex = childCount-2;
                //ヘッダー情報を更新
                updateHeader(currentIndex);
                //情報更新
                invokeRefresh(currentIndex);
                //再表示
                invokeResume(currentIndex);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        //設定画面のフッター追加に伴いマージンを変動させる
        applyFooterMargin();

        // Runs after the view exists, because the observers are bound to getViewLifecycleOwner.
        setupViewModel();

    }
    @OnClick(R.id.settings_menu_return)
    public void onClickReturn(View view){
        // Pages can only be opened from the top menu. Taps during a back slide are also ignored,
        // because the old page is removed only when the slide ends.
        if(mViewFlipper.getChildCount() > 1){
            return;
        }

        // The controller is constructed with the flipper and not kept in a field. pushPage then
        // advances the flipper to the next child.
        new ReturnSettingsController(mViewFlipper);
        pushPage();
    }

    @OnClick(R.id.settings_menu_connection)
    public void onClickConnection(View view){
        if(mViewFlipper.getChildCount() > 1){
            return;
        }

        // Only this controller receives all four animations and the connection listener.
        new ConnectionController(mViewFlipper, rightInAnimation, leftOutAnimation, leftInAnimation, rightOutAnimation, connectionListener);
        pushPage();
    }

    @OnClick(R.id.settings_menu_streaming)
    public void onClickStreamingSettings(View view){
        if(mViewFlipper.getChildCount() > 1){
            return;
        }

        new StreamingSettingController(mViewFlipper);
        pushPage();
    }

    @OnClick(R.id.settings_menu_recording)
    public void onClickRecordingSettings(View view){
        if(mViewFlipper.getChildCount() > 1){
            return;
        }

        // Recording, camera and about controllers receive the forward animation pair.
        new RecordingSettingsController(mViewFlipper, rightInAnimation, leftOutAnimation);
        pushPage();
    }

    @OnClick(R.id.settings_menu_file_transfer)
    public void onClickFileTransferSettings(View view){
        if(mViewFlipper.getChildCount() > 1){
            return;
        }

        new FileTransferSettingsController(mViewFlipper);
        pushPage();
    }

    @OnClick(R.id.settings_menu_audio)
    public void onClickAudioSettings(View view){
        if(mViewFlipper.getChildCount() > 1){
            return;
        }

        new AudioSettingsController(mViewFlipper);
        pushPage();
    }

    @OnClick(R.id.settings_menu_camera)
    public void onClickCameraSettings(View view){
        if(mViewFlipper.getChildCount() > 1){
            return;
        }

        new CameraSettingsController(mViewFlipper, rightInAnimation, leftOutAnimation);
        pushPage();
    }

    @OnClick(R.id.settings_menu_about)
    public void onClickAbout(View view){
        if(mViewFlipper.getChildCount() > 1){
            return;
        }

        new AboutSettingController(mViewFlipper, rightInAnimation, leftOutAnimation);
        pushPage();
    }

    @OnClick(R.id.settings_menu_help)
    public void onClickHelp(View view){
        // Help follows the same top-menu-only rule, but opens a URL from a string resource instead
        // of pushing a page.
        if(mViewFlipper.getChildCount() > 1){
            return;
        }
        Uri configUri = Uri.parse(getString(R.string._web_help_url));
        UriLauncher.openUri(getContext(), configUri);
    }

    @OnClick(R.id.settings_menu_savelog)
    public void  onClickSaveLog(View view){
        // The saved file name comes back through onFileSelected.
        createTask(LogExportTask.class).execute();
    }

    @Override
    public void onHeaderTapped() {
        // Tapping the header refreshes whatever page is current, including the top menu, whose
        // refresh is empty.
        invokeRefresh(mViewFlipper.getChildCount()-1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change the current page gets resume again, so it can adapt to the
        // new configuration.
        int currentIndex = mViewFlipper.getChildCount() - 1;
        invokeResume(currentIndex);
    }

    public void pushPage() {
        mViewFlipper.setInAnimation(rightInAnimation);
        mViewFlipper.setOutAnimation(leftOutAnimation);
        mViewFlipper.showNext();
    }

    /**
     * Returns true only on the top menu, letting the caller leave the screen. Otherwise it starts
     * the back slide and returns false; the page is removed later by the right-out listener.
     */
    @Override
    public boolean isBackAllowed() {
        boolean theme = (1 < mViewFlipper.getChildCount());
        if (theme) {
            mViewFlipper.setInAnimation(leftInAnimation);
            mViewFlipper.setOutAnimation(rightOutAnimation);
            mViewFlipper.showPrevious();

            // Runs at the start of the back slide, so the top menu rows are already updated when
            // they slide in.
            updateMenuVisibility();
        }
        return !theme;
    }

    @Override
    public void onHeaderButtonClick(String buttonId) {
        if (headerBackKey.equals(buttonId)) {
            // The return value is ignored. On the top menu nothing happens, because there is no
            // previous page.
            isBackAllowed();
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.settings);
    }

    /**
     * 現在のページに合わせてヘッダーを更新する
     */
    private void updateCurrentPage() {
        // Called when a forward slide ends, when the new page is already the last child.
        int currentIndex = mViewFlipper.getChildCount() - 1;
        updateHeader(currentIndex);
    }

    private void updateHeader(int index) {
        String title;
        try {
            // If the tag cannot be read as a SettingsPage, the error is logged and an empty title
            // is used.
            SettingsPage page = (SettingsPage) mViewFlipper.getChildAt(index).getTag();
            title = page.getTitle();
        } catch (Exception e) {
            logger.errorWithCause(e.getMessage(), e);
            title="";
        }
        //設定画面にいるかどうかの判定
        boolean isTop = index < 1;
        //イベント画面かどうかの判定
        boolean isAreaDialogShow = getString(R.string.event).equals(title);
        //タイトルの中央寄せ
        getHeaderViewController().setTitleCentered(isTop);

        //戻るボタン
        getHeaderViewController().setButtonVisible(headerBackKey, !isTop);
        //コンテキストメニュー表示判定
        getHeaderViewController().setButtonVisible("context menu", isAreaDialogShow);
        //ヘッダーを更新
        setHeaderTitle(title);

        //デザイン調整
        notifyActivityVisible(isTop);
    }

    /**
     * 接続先によってメニューの表示非表示を切り替える。
     */
    private void updateMenuVisibility() {
        // M2_LIVE shows the return entry and hides streaming, recording and file transfer.
        // C3_PORTAL and RX_STATION do the reverse. Any other destination leaves visibility
        // unchanged.
        final ConnectParam.Destination dest = LoginConfig.getConnectDestination();
        switch (dest) {
            case M2_LIVE:
                mMenuReturn.setVisibility(View.VISIBLE);
                mMenuStreaming.setVisibility(View.GONE);
                mMenuRecording.setVisibility(View.GONE);
                mMenuFileTransfer.setVisibility(View.GONE);
                break;
            case C3_PORTAL:
            case RX_STATION:
                mMenuReturn.setVisibility(View.GONE);
                mMenuStreaming.setVisibility(View.VISIBLE);
                mMenuRecording.setVisibility(View.VISIBLE);
                mMenuFileTransfer.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        updateConnectMenu();
    }

    /**
     * 接続先や接続状態によって項目を表示する
     */
    private void updateConnectMenu() {
        // The text stays empty unless a case below sets it. For example, M2_LIVE with streaming
        // available and no connection in progress shows the connect prompt.
        String outValue = "";
        final ConnectParam.Destination streamingDestination = LoginConfig.getConnectDestination();
        switch (streamingDestination) {
            case C3_PORTAL:
            case RX_STATION:

                // For C3_PORTAL and RX_STATION, the connect prompt appears only when the stream is
                // neither ready nor connecting.
                if(!isStreamReady() && !isConnecting()){
                    outValue = getString(R.string.connect_from_here);
                }
                break;
            case M2_LIVE:
                // For M2_LIVE, an available stream leads to the connect prompt unless connecting.
                // Otherwise the login prompt appears if the stream is not ready. If the stream is
                // ready but not available, the text stays empty.
                if(isStreamingAvailable()){
                    if(!isConnecting()){
                        outValue = getString(R.string.connect_from_here);
                    }
                }
                else if(!isStreamReady()){
                    outValue = getString(R.string.login_from_here);
                }
                break;
            default:
                break;
        }

        // An empty value switches the row to single-title mode instead of showing an empty value.
        if (mMenuConnection instanceof SettingsMenu) {
            SettingsMenu settingMenu = (SettingsMenu) mMenuConnection;
            settingMenu.setValueEnabled(false);
            if (outValue.isEmpty()) {
                settingMenu.setSingleTitle(true);
            } else {
                settingMenu.setSingleTitle(false);
                settingMenu.setValue(outValue);
            }
        }
    }

    /**
     *設定画面のフッター追加に伴いマージンを変動させる。
     */
    private void applyFooterMargin() {
        FrameLayout.LayoutParams params;
        try {
            // The top menu gets a bottom margin equal to the footer height, so the footer does not
            // cover its last rows.
            params = (FrameLayout.LayoutParams) mTopMenu.getLayoutParams();
            if (null != params) {
                params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.footer_height);
                mTopMenu.setLayoutParams(params);
            }
        } catch (IllegalStateException e) {
            logger.errorWithCause(e.getMessage(), e);
        }
    }
    /**
     * 指定タグのダイアログを閉じる。
     *
     * @param tag タグ
     */
    private void dismissDialog(final String tag) {
        try {
            // The dialog is obtained through showProgress with the same tag used by showDialog,
            // then dismissed. Failures are only logged.
            getStreamingSession().showProgress(tag).dismiss();
        } catch (Exception e) {
            logger.warnWithCause(e.getMessage(), e);
        }
    }

    private ConnectionController findConnectionController(){
        // Scans every child, not only the current one, and returns the first tag that is a
        // ConnectionController, or null if none is found.
        for(int i = 0; i < mViewFlipper.getChildCount(); i++){
            Object tag = mViewFlipper.getChildAt(i).getTag();
            if(tag instanceof ConnectionController){
                return (ConnectionController)tag;
            }
        }
        return null;
    }

    private void setupViewModel() {
        // Built with the activity as owner and the application-backed factory, so the instance
        // outlives this fragment's view.
        viewModel = new ViewModelProvider(requireActivity(),
                ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication()))
                .get(AuthViewModel.class);
        // All three observers use one tag string and stop when the view lifecycle ends. The names
        // of the handlers do not match what each event does.
        viewModel.loginSuccess.observe(getViewLifecycleOwner(),
                new EventObserver<>("Settings Fragment Observer Tag", this::onDataCleared));
        viewModel.loginFailure.observe(getViewLifecycleOwner(),
                new EventObserver<>("Settings Fragment Observer Tag", this::onLoginFailed));

        viewModel.logout.observe(getViewLifecycleOwner(),
                new EventObserver<>("Settings Fragment Observer Tag", this::onLogoutFailed));
    }

    /**
     * Returns Unit, as the observer callback requires, and null is returned. It clears the three
     * event keys and tells any ConnectionController in the stack that login data changed.
     */
    private Unit onDataCleared(Void a){
        /* イベント情報をクリア */
        GlobalDataStore.removeGlobalData(Key.EVENT_DETAIL);
        GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_DETAIL);
        GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_ID);

        ConnectionController connectionController = findConnectionController();
        if(connectionController != null){
            connectionController.onLoginDataChanged();
        }
        return null;
    }

    /**
     * ログインエラー発生時に呼ばれる.
     *
     * @param errorMessage エラーメッセージ
     */
    private Unit onLoginFailed(final String errorMessage) {
        // A non-null errorMessage is logged with its text. The user always sees the same generic
        // connection-failure dialog.
        if(errorMessage instanceof String){
            logger.errorFormat("AuthDialog Login Failed. [{}]", errorMessage);
        }
        else{
            logger.error("AuthDialog Login Failed");
        }
        getStreamingSession().getNotifyDialog()
                .setMessage(R.string.error_failed_to_connect)
                .setIcon(R.drawable.ic_img_error_dialog)
                .show();
        return null;
    }

    /**
     * ログアウト結果の通知時に呼ばれる.
     *
     * @param errorMessage ログアウト結果
     */
    private Unit onLogoutFailed(AuthEvent errorMessage) {
        // Logs the label only when the event is a LabelItem. Event data is then cleared, the
        // current page refreshed and the connection controller notified for any logout event.
        if(errorMessage instanceof LabelItem){
            LabelItem labelItem = (LabelItem) errorMessage;
            logger.errorFormat("AuthDialog Logout Failed. [{}]", labelItem.getLabel());
        }
        GlobalDataStore.removeGlobalData(Key.EVENT_DETAIL);
        GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_DETAIL);
        GlobalDataStore.removeGlobalData(Key.TEMPORARY_EVENT_ID);

        int currentIndex = mViewFlipper.getChildCount() - 1;
        invokeRefresh(currentIndex);
        ConnectionController connectionController = findConnectionController();
        if(connectionController != null){
            connectionController.onLoginDataChanged();
        }
        return null;
    }

    private void executeLogin(LoginSettingData loginSettingData) {
        // Only host, port, user name and display name are logged.
        logger.info("loginExec host=" + loginSettingData.getHostName()
                + ",port=" + loginSettingData.getPort()
                + ",userName=" + loginSettingData.getUserName()
                + ",displayName=" + loginSettingData.getDisplayName());

        // Set before connecting so onDisconnect and onConnected can tell a failed login from
        // an ordinary disconnect. It stays true if there is no activity and connect is not called.
        loginInProgress = true;
        Context context = getActivity();
        if (Objects.nonNull(context)) {
            // The application context is passed so the connection is not tied to the activity.
            StreamingManager.getInstance().connect(context.getApplicationContext(), loginSettingData, false);
        }
    }

    private void executeLogout() {
        logger.info("logoutExec");
        // The transmitter may be absent, in which case only the task with false runs.
        StreamingTransmitter transmitter = StreamingManager.getTransmitter();
        if (transmitter != null) {
            transmitter.disconnect();
        }
        createTask(SetBooleanTask.class).execute(false);
    }

    private void moveToAuthPage(LoginMode loginMode, AuthDialogFragment.AuthDialogMode authDialogMode) {
        logger.info("moveToAuthPage loginMode=" + loginMode + ",authDialogMode=" + authDialogMode);
        // Nothing is shown if the fragment is detached, because the dialog needs the activity's
        // support fragment manager.
        FragmentActivity activity = getActivity();
        if (Objects.nonNull(activity)) {
            final FragmentManager fm = activity.getSupportFragmentManager();
            AuthDialogFragment.showDialog(fm, loginMode, authDialogMode);
        }
    }

    @Override
    // 切断された
    public void onDisconnect(boolean b) {
        super.onDisconnect(b);
        logger.info("onDisconnect");
        // The progress dialog closes only when no connection is established, so a disconnect that
        // leaves a link up keeps it showing.
        if(!StreamingManager.isConnectionEstablished()){
            connectionListener.reset();
        }
        int index = mViewFlipper.getChildCount() - 1;
        notifyPageDisconnected(index);
        // A disconnect during login is reported to the current page as an authentication failure
        // as well as a disconnect.
        if (loginInProgress) {
            invokeAuthFailed(index);
        }
        loginInProgress = false;

        updateConnectMenu();
    }

    @Override
    // 接続結果を受け取った
    public void onConnected(StmtResult result) {
        super.onConnected(result);
        // The progress dialog is dismissed before the result is checked, so it closes on success
        // and on failure.
        connectionListener.reset();
        if (result.isOK()) {
            logger.info("onConnect");
            // LOGIN_ALLOWED is stored as true only on a successful result.
            GlobalDataStore.putGlobalData(Key.LOGIN_ALLOWED, true);
            int index = mViewFlipper.getChildCount() - 1;
            notifyConnected(index);
            loginInProgress = false;

        } else {
            logger.warn("onConnected:  error=" + result.getError());
            int index = mViewFlipper.getChildCount() - 1;
            notifyPageDisconnected(index);
            // Among errors, only FAILED_AUTHENTICATION also triggers onAuthFailed; every error
            // first notifies the page of a disconnect.
            switch (result.getError()) {
                case FAILED_AUTHENTICATION:
                    invokeAuthFailed(index);
                    break;
            }
            loginInProgress = false;
        }

        updateConnectMenu();
    }

    /**
     * Each helper below reads the tag of the child at the given index as a SettingsPage and
     * forwards one call. Callers pass childCount - 1 to reach the current page.
     */
    private void notifyConnected(int index) {
        SettingsPage page = (SettingsPage) mViewFlipper.getChildAt(index).getTag();
        page.onConnected();
    }

    private void notifyPageDisconnected(int index) {
        SettingsPage page = (SettingsPage) mViewFlipper.getChildAt(index).getTag();
        page.onDisconnected();
    }

    private void invokeRefresh(int index) {
        SettingsPage page = (SettingsPage) mViewFlipper.getChildAt(index).getTag();
        page.refresh();
    }

    private void invokeResume(int index) {
        SettingsPage page = (SettingsPage)mViewFlipper.getChildAt(index).getTag();
        page.resume();
    }

    private void invokeSetDestination(int index, ConnectParam.Destination dest) {
        SettingsPage page = (SettingsPage) mViewFlipper.getChildAt(index).getTag();
        page.setDestination(dest);
    }

    private void invokeAuthFailed(int index) {
        SettingsPage page = (SettingsPage) mViewFlipper.getChildAt(index).getTag();
        page.onAuthFailed();
    }

    /**
     * Paired with dismissDialog through the same tag.
     */
    private void showDialog(final String tag) {
        getStreamingSession().showProgress(tag)
                .show();
    }

    private void invokeClose(int index) {
        SettingsPage page = (SettingsPage) mViewFlipper.getChildAt(index).getTag();
        page.leave();
    }

    @Override
    public void onFileSelected(String fileName) {
        // A null file name ends here with no dialog.
        if(fileName == null){
            return;
        }
        // Shows the saved file name in an info dialog. Its lifecycle callbacks only write debug
        // logs.
        getStreamingSession().getNotifyDialog()
                .setIcon(R.drawable.ic_img_info_dialog)
                .setFormattedMessage(R.string.info_saved_log, fileName)
                .setLifecycleListener(new EmptyLifecycleListener() {
                    @Override
                    public void onOpened(BaseDialog dialog) {
                        logger.debug("Touch Negative Button.");
                    }

                    @Override
                    public void onClosing(BaseDialog dialog) {
                        logger.debug("Touch Outside of Dialog.");
                    }

                    @Override
                    public void onClosed(BaseDialog dialog) {
                        logger.debug("Touch Positive Button.");
                    }
                })
                .show();

    }

    @Override
    public void onLeaveContent(){
        // Sends leave to the current page. When that is the top menu, leave refreshes the
        // connection menu text.
        int index = mViewFlipper.getChildCount() - 1;
        invokeClose(index);
    }
}
