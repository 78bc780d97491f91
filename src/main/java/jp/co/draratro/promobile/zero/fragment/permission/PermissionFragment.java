/*
 * Runs the permission step before the main screens. onCreate registers a multiple-permission
 * launcher and onStart requests camera, microphone and location, but only camera and microphone
 * decide whether the error message and settings button appear. Once permissions pass, checkUpgrade
 * compares the last and current settings versions, applies each stored-data migration step whose
 * threshold the last version is below, saves the version and then starts a CameraCapabilityTask.
 * In onStreamPaused the fragment either routes on at once or waits for the ENCODER_DETECTORING
 * flag to clear through a GlobalDataStore listener, with a 60-second timer as fallback. Routing
 * goes to the camera screen when a connection destination is stored and to the destination screen
 * otherwise.
 */
package jp.co.draratro.promobile.zero.fragment.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.task.CameraCapabilityTask;

import app.util.AppConfig;
import app.util.PermissionChecker;
import app.util.SettingsUpgrader;

import appconfig.AppScreen;
import appconfig.GlobalDataStore;

import app.dialog2.ProgressStackDialog;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import jp.co.draratro.promobile.zero.common.data.classes.LoginMode;
import jp.co.draratro.promobile.zero.common.data.classes.LoginSettingData;
import jp.co.draratro.promobile.zero.common.fragment.BaseFragment;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * Permissionで表示するFragment。
 *
 * 1. 権限チェック。
 * 2. アップグレード処理。
 * 3. 次の画面に遷移。
 */
public class PermissionFragment extends BaseFragment implements GlobalDataStore.DataChangeListener {

    private static final Logger2 logger = LoggerFactory.getLogger(PermissionFragment.class);

    /**
     * Permissions requested in onStart; location is requested but is not part of the result check.
     */
    private final List<PermissionChecker.Permission> allPermissions;
    /**
     * Only these are judged by PermissionChecker.checkResult, so a denied location alone does not
     * show the error.
     */
    private final List<PermissionChecker.Permission> resultPermissions;
    /**
     * Set to TRUE for the span of runUpgrades so checkUpgrade does not start a second pass; a
     * checkUpgrade call that sees it TRUE posts no callback at all.
     */
    private Boolean upgrading = Boolean.FALSE;

    @BindView(R.id.permission_base_layout)
    LinearLayout mPermissionBaseLayout;

    @BindView(R.id.permission_message)
    TextView mPermissionMessage;

    @BindView(R.id.setting_button)
    Button mSettingButton;

    /**
     * Settings button widths for each orientation, applied by updateButtonWidth.
     */
    @BindDimen(R.dimen.login_button_landscape_width)
    int mLandscapeButtonWidth;

    @BindDimen(R.dimen.login_button_portrait_width)
    int mPortraitButtonWidth;

    /**
     * Non-null only while the encoder-detection timeout is pending or has fired without being
     * cancelled; startTimeout and cancelTimeout maintain this.
     */
    private Timer timer;
    /**
     * Registered in onCreate because the AndroidX result API requires registration before the
     * fragment is started; onStart uses it to request permissions.
     */
    private ActivityResultLauncher<String[]> permissionLauncher;

    public PermissionFragment() {
        allPermissions = Collections.unmodifiableList(Arrays.asList(PermissionChecker.Permission.CAMERA, PermissionChecker.Permission.MIC, PermissionChecker.Permission.LOCATION));
        resultPermissions = Collections.unmodifiableList(Arrays.asList(PermissionChecker.Permission.CAMERA, PermissionChecker.Permission.MIC));
    }

    /**
     * Removals are ignored; only changes to ENCODER_DETECTORING matter here.
     */
    @Override
    public void onDataRemoved(Key key) {
    }

    /**
     * Upgradeに必要となるバージョンかどうかを判定する
     *
     * @param version チェック対象とする現在のバージョン値
     * @return updgradeされるべきバージョンならtrue
     */
    private Boolean isVersionBelow(int version, int matchVersion) {
        // Stays FALSE for any matchVersion not listed below, so an unlisted threshold never
        // triggers a migration step.
        Boolean result = Boolean.FALSE;

        // The comparison is strictly less than; for version 12, thresholds 13, 15, 17 and 18 give
        // true while 7, 8, 10 and 12 give false.
        switch (matchVersion) {
            case 7:
            case 8:
            case 10:
            case 12:
            case 13:
            case 15:
            case 17:
            case 18:
                // バージョンが低い場合はupgrade対象
                result = version < matchVersion;
                break;
            default:
                // 未定義バージョン判定はエラー扱いとし、発生しないものとする
                logger.warn("Upgrade cannot be confirmed because the target version is unknown.");
                break;
        }

        return result;
    }

    /**
     * Upgradeのチェック・実行・完了設定
     */
    private void checkUpgrade() {
        int lastExecuteVersion = SettingsUpgrader.getLastExecuteVersion();
        int currentExecuteVersion = SettingsUpgrader.getCurrentExecuteVersion(requireContext());
        logger.info("checkUpgrade lastExecuteVersion=" + lastExecuteVersion + " currentExecuteVersion=" + currentExecuteVersion);

        // If the current version is equal or lower, migration is skipped and the callback is
        // posted to the main looper, so it runs after the current call returns.
        if (currentExecuteVersion > lastExecuteVersion) {
            if (!upgrading) {
                runUpgrades(lastExecuteVersion);
            }
        } else {
            // Upgradeなし
            new Handler(Looper.getMainLooper()).post(this::onUpgradeCheckDone);
        }
    }

    /**
     * Upgradeの実行
     *
     * @param lastExecuteVersion 前回成功したupgrade時のversionNameCode
     */
    private void runUpgrades(int lastExecuteVersion) {
        // The migration steps run synchronously on the calling thread; the flag only guards
        // against re-entry during this pass.
        this.upgrading = Boolean.TRUE;

        // Repeats checkUpgrade's comparison; if it fails, no step runs, but the version is still
        // saved and onUpgradeDone is still posted.
        if (SettingsUpgrader.getCurrentExecuteVersion(requireContext()) > lastExecuteVersion) {
            // A last version of 0 skips every step, yet the current version is still saved below,
            // so later checks find no pending migration.
            if (lastExecuteVersion != 0) {
                // 前回バージョンが0の場合は実行しない
                if (isVersionBelow(lastExecuteVersion, 7)) {
                    // v1.4.2
                    // 各バージョンに対してのupgradeを実行する
                    upgradeToV1_4_2();
                }

                // Steps run in ascending threshold order, and each sees data already changed by
                // earlier ones; for example, starting from 11 the steps for 12 through 18 run
                // while those for 7, 8 and 10 are skipped.
                if (isVersionBelow(lastExecuteVersion, 8)) {
                    // v1.5.0
                    upgradeToV1_5_0();
                }

                if (isVersionBelow(lastExecuteVersion, 10)) {
                    // v2.0.0
                    upgradeToV2_0_0();
                }

                if (isVersionBelow(lastExecuteVersion, 12)) {
                    // v2.1.0
                    upgradeToV2_1_0();
                }

                // When the previous step also runs, it has already removed TOKENS, so this one
                // changes nothing; starting from 12, this step runs alone and keeps the tokens.
                if (isVersionBelow(lastExecuteVersion, 13)) {
                    // v2.1.1
                    upgradeToV2_1_1();
                }

                if (isVersionBelow(lastExecuteVersion, 15)) {
                    // v2.2.0
                    upgradeToV2_2_0();
                }

                if (isVersionBelow(lastExecuteVersion, 17)) {
                    // v2.2.1
                    upgradeToV2_2_1();
                }

                if (isVersionBelow(lastExecuteVersion, 18)) {
                    // v2.3.0
                    upgradeToV2_3_0();
                }
            }
        }

        this.upgrading = Boolean.FALSE;
        // Saving comes after all steps, so an exception thrown mid-pass leaves the old version
        // stored and the whole pass runs again on the next check.
        SettingsUpgrader.saveExecuteVersion(requireContext());
        // Posted rather than called, so the CameraCapabilityTask starts after this method and its
        // caller have returned.
        new Handler(Looper.getMainLooper()).post(this::onUpgradeDone);
    }

    /**
     * Fetches the dialog registered under key from the streaming session and dismisses it; used to
     * close the encoder-detection dialog opened by showProgress.
     */
    private void showProgressDialog(String key) {
        getStreamingSession().showProgress(key).dismiss();
    }

    /**
     * Creates a CameraCapabilityTask through the base fragment's createTask and runs it; both
     * upgrade callbacks end here.
     */
    private void dismissProgressDialog() {
        final CameraCapabilityTask task = (CameraCapabilityTask) createTask(CameraCapabilityTask.class);
        task.execute();
    }

    /**
     * Upgradeのチェック完了時にコールバックされる。
     */
    private void onUpgradeCheckDone() {
        dismissProgressDialog();
    }

    /**
     * Upgradeの完了時にコールバックされる。
     */
    private void onUpgradeDone() {
        dismissProgressDialog();
    }

    /**
     * Reached from onDataChanged once detection finishes; cancelling the timer first keeps the
     * timeout from routing a second time.
     */
    private void finishEncoderDetection() {
        // 進捗ダイアログを閉じてタイムアウトを解除し、次画面へ進む
        showProgressDialog("encoder detectoring progress dialog");
        cancelTimeout();

        routeAfterPermission();
    }

    private void onPermissionResult(Map<String, Boolean> map) {
        // Any result other than NG or ERROR counts as success and continues to the upgrade check.
        PermissionChecker.Result ret = PermissionChecker.checkResult(map, resultPermissions);
        if (ret == PermissionChecker.Result.NG || ret == PermissionChecker.Result.ERROR) {
            logger.info("onRequestPermissionsResult NG");
            // On failure no upgrade check runs; the message and settings button are shown instead.
            showPermissionError();
        } else {
            logger.info("onRequestPermissionsResult OK");
            checkUpgrade();
        }
    }

    private void moveToCamera() {
        logger.info("moveCamera");
        postEvent(AppScreen.CAMERA);
    }

    private void moveToDestination() {
        logger.info("moveDestination");
        postEvent(AppScreen.DESTINATION);
    }

    private void routeAfterPermission() {
        // Both checks are needed, since a key stored with a null value counts as no destination.
        if (GlobalDataStore.hasData(Key.LOGIN_CONNECT_TO) && GlobalDataStore.getGlobalData(Key.LOGIN_CONNECT_TO, null) != null) {
            // --- 接続先が設定済み ---
            moveToCamera();
        } else {
            // --- 接続先が未設定 ---
            moveToDestination();
        }
    }

    private void showPermissionError() {
        logger.info("onPermissionError");
        // The bound views are null-checked, and a warning is logged instead of showing them when
        // either is missing.
        if (mPermissionMessage != null && mSettingButton != null) {
            mPermissionMessage.setVisibility(View.VISIBLE);
            mSettingButton.setVisibility(View.VISIBLE);
        } else {
            logger.warn("onPermissionError obj null.");
        }
    }

    private void updateButtonWidth(boolean isPortrait) {
        // The cast requires the button's parent to be a LinearLayout.
        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) mSettingButton.getLayoutParams();
        buttonParams.width = isPortrait ? mPortraitButtonWidth : mLandscapeButtonWidth;
        mSettingButton.setLayoutParams(buttonParams);
    }

    @OnClick(R.id.setting_button)
    public void onClickSettingButton(View v) {
        logger.info("onClickSettingButton");
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI built from this app's package name opens the app's own details page in
        // system settings.
        Uri uri = Uri.fromParts("package", requireContext().getPackageName(), null);
        intent.setData(uri);
        requireContext().startActivity(intent);
        Activity activity = getActivity();
        // The activity is finished after settings is launched, so this screen is not left behind
        // the settings page.
        if (Objects.nonNull(activity)) {
            activity.finish();
        }
    }

    @Override
    public void onPause() {
        logger.info("onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        logger.info("onResume");
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        logger.info("onStart");

        // 画面縦横の調整
        boolean isPortrait = requireContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Width is set on every start, because the orientation may have changed while the fragment
        // was stopped.
        updateButtonWidth(isPortrait);

        // A true result goes straight to the upgrade check; otherwise the flow continues in
        // onPermissionResult when the launcher returns the grant map.
        final boolean requestResult = PermissionChecker.requestPermissions(permissionLauncher, allPermissions, requireContext());
        if (requestResult) {
            checkUpgrade();
        }
    }

    @Override
    public void onStop() {
        logger.info("onStop");
        super.onStop();
        // Drops the listener and the timeout that onStreamPaused sets up for the detection state.
        GlobalDataStore.unregisterListener(this);
        cancelTimeout();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logger.info("onViewCreated");
    }

    @Override
    protected FragmentOption[] getRequiredOptions() {
        return new FragmentOption[] {FragmentOption.CONTENTS_WITHOUT_CONNECT};
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_permission;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 画面縦横の調整
        boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        updateButtonWidth(isPortrait);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback receives a map from permission name to grant result.
        this.permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);
    }

    @Override
    public void onStreamPaused() {
        // ↓エンコーダ判定実行中か否かの照会
        final boolean isEncoderDetectoringNow = (Boolean) GlobalDataStore.getGlobalData(
                Key.ENCODER_DETECTORING, Boolean.FALSE);
        // A missing flag defaults to false here, so with no detection state stored the fragment
        // routes on immediately.
        if (isEncoderDetectoringNow) {
            // --- エンコーダ判定実行中 ---
            final List<Key> watchKeys = new ArrayList<>();
            watchKeys.add(Key.ENCODER_DETECTORING);
            GlobalDataStore.registerListener(this, watchKeys);
            // Message id 0 shows the dialog without message text; finishEncoderDetection later
            // closes it with the same key.
            showProgress("encoder detectoring progress dialog", 0);
            // Starts the 60-second fallback that routes on even if the flag never clears.
            startTimeout();
        } else {
            // --- エンコーダ判定済 ⇒ 次面へ進む ---
            routeAfterPermission();
        }
    }

    @Override
    public void onDataChanged(final Key key) {
        switch (key) {
            case ENCODER_DETECTORING: {
                // エンコーダ判定が終了状態になった場合
                final boolean isEncoderDetectoringNow = (Boolean) GlobalDataStore.getGlobalData(key,
                        Boolean.TRUE);
                // A missing flag reads as true here, the opposite default to onStreamPaused, so
                // only an explicit false counts as finished; posting to the main looper keeps the
                // screen change on the main thread whichever thread notifies.
                if (!isEncoderDetectoringNow) {
                    // 次画面へ遷移する
                    new Handler(Looper.getMainLooper()).post(this::finishEncoderDetection);
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        logger.info("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        logger.info("onDestroyView");
        super.onDestroyView();
    }

    /**
     * Cookieを削除する
     */
    private void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Removal runs without a completion callback; flush then writes the cookie store to
        // persistent storage.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }

    /**
     * 進捗ダイアログの表示
     *
     * @param dialogKey 進捗ダイアログを一意に識別するキー
     * @param msgId     メッセージID（0以下の場合は設定しない）
     */
    private void showProgress(String dialogKey, int msgId) {
        final ProgressStackDialog dialog = getStreamingSession().showProgress(dialogKey);
        // Only positive ids set a message.
        if (msgId > 0) {
            dialog.setMessage(msgId);
        }
        dialog.show();
    }

    /**
     * エンコーダ判定タイムアウトを開始させる
     */
    private void startTimeout() {
        // Only one timer exists at a time; a second call while the field is set does nothing.
        if (this.timer == null) {
            this.timer = new Timer();
            // Fires once after 60 * 1000 = 60000 ms; the field is not reset when it fires, so a
            // later startTimeout does nothing until cancelTimeout runs.
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so routing is posted to the main
                    // looper.
                    new Handler(Looper.getMainLooper()).post(PermissionFragment.this::routeAfterPermission);
                }
            }, 60 * 1000);
        }
    }

    /**
     * エンコーダ判定タイムアウトを解除する
     */
    private void cancelTimeout() {
        if (this.timer != null) {
            this.timer.cancel();
            // Clearing the field lets startTimeout create a new timer next time.
            this.timer = null;
        }
    }

    /**
     * Upgrade v1.4.2 の処理を行う。
     * <p>
     * アップロード関連の保存データを削除する。
     *
     * @return 常にtrue
     */
    private boolean upgradeToV1_4_2() {
        logger.debug("upgradeToV1.4.2");

        // Each key is removed only if present; the step has no other effect.
        if (GlobalDataStore.hasData(Key.UPLOAD_LIST)) {
            GlobalDataStore.removeGlobalData(Key.UPLOAD_LIST);
        }
        if (GlobalDataStore.hasData(Key.CLIP_TRANSFER_SAVE_DATA)) {
            GlobalDataStore.removeGlobalData(Key.CLIP_TRANSFER_SAVE_DATA);
        }
        if (GlobalDataStore.hasData(Key.LAST_REC_CLIP)) {
            GlobalDataStore.removeGlobalData(Key.LAST_REC_CLIP);
        }

        return true;
    }

    /**
     * Upgrade v1.5.0 の処理を行う。
     * <p>
     * 接続先がnullの場合はC3_PORTALを設定する。
     *
     * @return 常にtrue
     */
    private boolean upgradeToV1_5_0() {
        logger.debug("upgradeToV1.5.0");

        // Only a stored null destination is replaced; an absent key is left to the step for
        // threshold 10, which fills it in.
        if (GlobalDataStore.hasData(Key.LOGIN_CONNECT_TO)) {
            ConnectParam.Destination destination = (ConnectParam.Destination) GlobalDataStore.getGlobalData(Key.LOGIN_CONNECT_TO, ConnectParam.Destination.C3_PORTAL);
            if (destination == null) {
                GlobalDataStore.putGlobalData(Key.LOGIN_CONNECT_TO, ConnectParam.Destination.C3_PORTAL);
            }
        }

        return true;
    }

    /**
     * Upgrade v2.0.0 の処理を行う。
     * <p>
     * 接続先が保存されていない場合はC3_PORTALを設定する。
     *
     * @return 常にtrue
     */
    private boolean upgradeToV2_0_0() {
        logger.debug("upgradeToV2.0.0");

        // Fills the destination only when the key is absent, the case the previous step leaves
        // alone.
        if (!GlobalDataStore.hasData(Key.LOGIN_CONNECT_TO)) {
            GlobalDataStore.putGlobalData(Key.LOGIN_CONNECT_TO, ConnectParam.Destination.C3_PORTAL);
        }

        return true;
    }

    /**
     * Upgrade v2.1.0 の処理を行う。
     * <p>
     * M2LiveのLoginModeがnullの場合はPRO_IDを設定し、イベント詳細とTokensを削除する。
     * @return 常にtrue
     */
    private boolean upgradeToV2_1_0() {
        logger.debug("upgradeToV2.1.0");
        if (GlobalDataStore.hasData(Key.LOGIN_SETTING_DATA_M2L)) {
            // hasData is checked first, so the AppConfig default only serves as a fallback for the
            // read; the object is changed in place and then stored again.
            LoginSettingData loginSetting = (LoginSettingData) GlobalDataStore.getGlobalData(Key.LOGIN_SETTING_DATA_M2L, AppConfig.getInstance().getInitialLoginSettingDataM2L());
            // LoginModeの不正値(null)を矯正する
            if (loginSetting.getLoginMode() == null) {
                logger.debug("upgradeToV210 repair M2Live LoginMode[null->PRO_ID].");
                // ProID認証方式を設定する
                loginSetting.setLoginMode(LoginMode.PRO_ID);
                // 修正したLoginSettingデータを保存する。
                GlobalDataStore.putGlobalData(Key.LOGIN_SETTING_DATA_M2L, loginSetting);
            }
        }

        // ConnectedEventDetailが存在すればイベント選択解除
        if (GlobalDataStore.hasData(Key.EVENT_DETAIL)) {
            logger.debug("upgradeToV210 remove ConnectedEventDetail.");
            GlobalDataStore.removeGlobalData(Key.EVENT_DETAIL);
        }

        // Tokensが存在すればCookieと共に削除
        if (GlobalDataStore.hasData(Key.TOKENS)) {
            // Cookies are cleared together with the tokens, and only when tokens are stored.
            clearCookies();
            logger.debug("upgradeToV210 remove Tokens.");
            GlobalDataStore.removeGlobalData(Key.TOKENS);
        }

        return true;
    }

    /**
     * Upgrade v2.1.1 の処理を行う。
     * <p>
     * Tokensが存在する場合、M2LiveのLoginModeをPRO_IDに設定する。
     *
     * @return 常にtrue
     */
    private boolean upgradeToV2_1_1() {
        logger.debug("upgradeToV2.1.1");
        if (GlobalDataStore.hasData(Key.TOKENS)) {
            // Reads with the initial settings as default, then writes them back, so after this
            // step the M2L key exists even if it was absent before.
            LoginSettingData loginSetting = (LoginSettingData) GlobalDataStore.getGlobalData(Key.LOGIN_SETTING_DATA_M2L, AppConfig.getInstance().getInitialLoginSettingDataM2L());
            // ProID認証方式を設定する
            loginSetting.setLoginMode(LoginMode.PRO_ID);
            // 修正したLoginSettingデータを保存する。
            GlobalDataStore.putGlobalData(Key.LOGIN_SETTING_DATA_M2L, loginSetting);
        }

        return true;
    }

    /**
     * Upgrade v2.2.0 の処理を行う。
     * <p>
     * 特に対応なし
     *
     * @return 常にtrue
     */
    private boolean upgradeToV2_2_0() {
        // Only logs; it returns true without changing any data.
        logger.debug("upgradeToV2.2.0");

        return true;
    }

    /**
     * Upgrade v2.2.1 の処理を行う。
     * <p>
     * 特に対応なし
     *
     * @return 常にtrue
     */
    private boolean upgradeToV2_2_1() {
        logger.debug("upgradeToV2.2.1");

        return true;
    }

    /**
     * Upgrade v2.3.0 の処理を行う。
     *
     * @return 常にtrue
     */
    private boolean upgradeToV2_3_0() {
        logger.debug("upgradeToV2.3.0");

        return true;
    }
}
