/*
 * Tracks the app's activities through the platform lifecycle callbacks. Every callback is
 * forwarded to AppEventDispatcher, and start and stop also register or unregister the activity
 * with StreamingManager. A start counter marks when the first activity starts, which turns on
 * audio device and location monitoring. It also marks when the last one stops, which turns them
 * off, clears session data and disconnects any streaming transmitter. On each start the previous
 * and new screen types are compared to decide whether to run the activity's automatic connection
 * or continue a stored login connection.
 */
package jp.co.draratro.promobile.zero.common.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.task.AppEventDispatcher;
import app.task.SetBooleanTask;

import app.audio.AudioDeviceMonitor;

import app.login.LoginConfig;

import appconfig.AppScreen;
import appconfig.GlobalDataStore;

import jp.co.draratro.promobile.streamingsdk.StreamingTransmitter;
import jp.co.draratro.promobile.zero.activity.CameraActivity;
import jp.co.draratro.promobile.zero.activity.EulaActivity;
import jp.co.draratro.promobile.zero.activity.HomeActivity;
import jp.co.draratro.promobile.zero.activity.PermissionActivity;
import jp.co.draratro.promobile.zero.common.activity.BaseActivity;
import jp.co.draratro.promobile.zero.common.data.classes.ConnectParam;
import jp.co.draratro.promobile.zero.common.data.classes.Key;

import location.LocationProvider;

import streaming.StreamingManager;

import logging.AppLogger;
import logging.LoggerFactory;

/**
 * Android OSのライフサイクルコールバックで必要な処理を行う。
 */
class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static final AppLogger LOG = LoggerFactory.getLogger(ActivityLifecycleHandler.class);
    /**
     * Number of activities between onActivityStarted and onActivityStopped. Because the next
     * activity starts before the previous one stops, a screen change moves it 1 → 2 → 1, and it
     * reaches 0 only when no activity remains started.
     */
    private int startedCount = 0;
    /**
     * Most recently started activity, read by isAutoLoginTransition as the screen being left. It
     * is null after the count reaches zero, so the next start looks like a move from no screen.
     */
    private Activity currentActivity;
    /**
     * Single shared handler that BaseApplication registers, so the counter and currentActivity
     * persist across every screen for the whole process.
     */
    private final static ActivityLifecycleHandler INSTANCE = new ActivityLifecycleHandler();

    public static ActivityLifecycleHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;                                              // スタートカウントを加算
        AppEventDispatcher.getInstance().onActivityStarted(activity);// 画面スタートイベントを通知
        StreamingManager.registerActivity(activity);

        // １つめのアクティビティがスタートした場合の共通処理を実行
        if (startedCount == 1) {
            // Runs only when the count goes from 0 to 1, on first launch or when returning after
            // every activity had stopped.
            AudioDeviceMonitor.getInstance().start();            // オーディオデバイス監視開始
            LocationProvider.start(activity.getApplicationContext());// 位置情報取得開始
            if (!GlobalDataStore.getBoolean(Key.AUTO_CONNECT_ENABLE, false)) {
                // 自動接続がOFFの場合はイベント情報をクリア
                GlobalDataStore.removeGlobalData(Key.EVENT_DETAIL);
            }
        }

        // 画面遷移時の接続処理
        if (shouldAutoConnect(activity)) {
            // 自動接続処理を実行
            applyAutoLogin(activity);
        } else if (isAutoLoginTransition(activity)) {
            // ログイン接続を継続
            if (GlobalDataStore.hasData(Key.LOGIN_CONNECT_TO)) {
                // Reached when the screen change qualifies but shouldAutoConnect failed (auto
                // connect off, M2_LIVE without event streaming, or login not allowed) and a login
                // destination was stored.
                handleLoginConnect(activity);
            }
        }
        // Recorded only after the connection checks, so they compare the new activity with the
        // screen being left.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AppEventDispatcher.getInstance().onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AppEventDispatcher.getInstance().onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // スタート数が０の場合は共通処理を実行
        if (--startedCount == 0) {
            // The decrement happens before the comparison, so a stop while the count is 1 enters
            // this block.
            LocationProvider.stop();                                            // 位置情報取得停止
            AudioDeviceMonitor.getInstance().release();                         // オーディオデバイス監視停止

            GlobalDataStore.clearSession();                                     // セッションデータの消去
            AppEventDispatcher.getInstance().createTask(SetBooleanTask.class)
                    .execute(false);
            // ストリーミングの停止
            StreamingTransmitter transmitter = StreamingManager.getTransmitter();
            if (transmitter != null) {
                transmitter.disconnect();
            }

            GlobalDataStore.removeGlobalData(Key.CLIP_DIR_DATA);                // クリップファイルディレクトリ情報
            // Cleared so the next first start is judged as a transition from AppScreen.NONE.
            currentActivity = null;
        }
        // ストップイベントを通知
        AppEventDispatcher.getInstance().onActivityStopped(activity);
        StreamingManager.unregisterActivity(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AppEventDispatcher.getInstance().onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AppEventDispatcher.getInstance().onActivityDestroyed(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        AppEventDispatcher.getInstance().onActivitySaveInstanceState(activity, outState);
    }

    private void applyAutoLogin(Activity activity) {
        // Only BaseActivity subclasses can connect; any other activity is ignored.
        BaseActivity baseActivity = activity instanceof BaseActivity ? (BaseActivity) activity : null;
        if (baseActivity != null) {
            // 自動接続処理
            baseActivity.connectAutomatically2();
        }
    }

    /**
     * 自動接続を実行するかを判定する.
     *
     * @param activity スタートしたアクティビティ.
     * @return true:自動接続実行.false:何もしない.
     */
    private boolean shouldAutoConnect(Activity activity) {
        // 自動接続有効値取得
        if (!GlobalDataStore.getBoolean(Key.AUTO_CONNECT_ENABLE, false)) {
            return false;
        }
        // 有効値がtrueの場合：
        // 接続先確認
        if (LoginConfig.getConnectDestination() == ConnectParam.Destination.M2_LIVE
                && !GlobalDataStore.getBoolean(Key.USE_EVENT_AS_STREAMING, false)) {
            // A destination of M2_LIVE blocks auto connect unless USE_EVENT_AS_STREAMING is set.
            return false;
        }
        // 遷移条件確認
        if (!isAutoLoginTransition(activity)) {
            return false;
        }
        // ログイン許可状況確認
        if (!GlobalDataStore.getBoolean(Key.LOGIN_ALLOWED, false)) {
            return false;
        }
        // All four checks passed. For example, auto connect on, a non-M2_LIVE destination, a move
        // from EULA to HOME and login allowed give true.
        return true;
    }


    /**
     * Maps an activity to a screen type by class. Null or any unlisted activity gives NONE, since
     * instanceof is false for null.
     */
    private AppScreen getContentType(Activity activity) {
        AppScreen contentType = AppScreen.NONE;
        if (activity instanceof CameraActivity) {
            contentType = AppScreen.CAMERA;
        } else if (activity instanceof HomeActivity) {
            contentType = AppScreen.HOME;
        } else if (activity instanceof EulaActivity) {
            contentType = AppScreen.EULA;
        } else if (activity instanceof PermissionActivity) {
            contentType = AppScreen.PERMISSION;
        }
        return contentType;
    }

    /**
     * 自動ログイン遷移かを判定する.
     *
     * @return 自動ログイン遷移ならtrue そうでないならfalse
     */
    private boolean isAutoLoginTransition(Activity activity) {
        // Example: on first launch currentActivity is null, which gives NONE, and a HomeActivity
        // start gives HOME, so the result is true. A move from HOME to CAMERA gives false.
        AppScreen preContent = getContentType(currentActivity);
        AppScreen newContent = getContentType(activity);
        // 遷移条件 自動ログイン遷移か
        // EULA画面、PERMISSION画面、または画面なしからCAMERA、HOME、PLAYER画面への遷移
        boolean transitionCondition = ((preContent == AppScreen.EULA
                || preContent == AppScreen.PERMISSION
                || preContent == AppScreen.NONE)
                && (newContent == AppScreen.CAMERA
                || newContent == AppScreen.HOME
                || newContent == AppScreen.PLAYER));

        LOG.debug("isAutoLogin:preContent " + preContent + " newContent " +
                newContent + " transitionCondition " + transitionCondition);
        return transitionCondition;
    }

    private void handleLoginConnect(Activity activity) {
        BaseActivity baseActivity = activity instanceof BaseActivity ? (BaseActivity) activity : null;
        if (baseActivity != null) {
            baseActivity.connectIfNeeded();
        }
    }

}
