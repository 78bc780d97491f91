/*
 * Sets up the application process. MultiDex is installed when the base context is attached, then
 * onCreate initialises configuration, logging, storage, data stores, event dispatch, streaming,
 * device, codec, location, audio and login components in a fixed sequence. It then registers the
 * shared activity lifecycle handler, launches the startup task and logs app and device details.
 */
package jp.co.draratro.promobile.zero.common.application;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import app.task.AppEventDispatcher;
import task.StartupTask;

import app.util.AppConfig;
import app.util.AppInfo;
import app.util.CodecSupport;
import app.util.EncryptedStore;
import app.util.LogSetup;
import app.util.SettingsUpgrader;

import app.audio2.AudioRecorder;
import app.login.LoginConfig;

import appconfig.GlobalDataStore;

import device.info.DeviceInfo;

import location.LocationProvider;

import storage.StorageManager;

import streaming.StreamingManager;

import logging.AppLogger;
import logging.LoggerFactory;

public class BaseApplication extends MultiDexApplication {

    private static final AppLogger LOG = LoggerFactory.getLogger(BaseApplication.class);

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes from secondary dex files can load before
        // onCreate runs.
        MultiDex.install(this); // MultiDex対応
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();

        AppConfig.getInstance().init(context);                   // AppConfigの初期化
        LogSetup.initLogging(context);                           // ロガー設定の初期化
        StorageManager.init(context);                            // ストレージ周辺
        EncryptedStore.init(context);                            // 暗号化されたKVSの初期化
        GlobalDataStore.initialize(context);                     // 全体のデータストアの初期化
        AppEventDispatcher.init(context);                        // イベントをディスパッチするオブジェクトの初期化
        StreamingManager.initialize(context);                    // ストリーミング管理の初期化
        DeviceInfo.init();                                       // 端末固有情報の初期化
        CodecSupport.init(context);                              // エンコーダ一覧
        // Runs after EncryptedStore and GlobalDataStore are initialised, so the stores it migrates
        // are ready.
        SettingsUpgrader.checkUpgrade(context);                  // データストアのマイグレーション
        LocationProvider.init();                                 // 位置情報関連
        AudioRecorder.init(context);                             // オーディオレコーダ初期化
        LoginConfig.initialize();                                // ログイン設定

        // Registered only after every component above is initialised, because the handler calls
        // GlobalDataStore, LocationProvider and StreamingManager as soon as an activity starts.
        registerActivityLifecycleCallbacks(ActivityLifecycleHandler.getInstance());

        // 起動時のタスクを実行
        AppEventDispatcher.getInstance().createTask(StartupTask.class).execute();

        LOG.info(AppInfo.describe(context));                     // アプリ情報
        LOG.info(DeviceInfo.getDeviceInfo());
    }
}
