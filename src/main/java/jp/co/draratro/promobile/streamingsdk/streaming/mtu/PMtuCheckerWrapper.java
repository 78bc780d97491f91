/*
 * Runs a path-MTU measurement against a host and port on a new background thread through the
 * inherited execute, and delivers the outcome to registered callbacks through a Handler. The
 * single shared instance keeps mConfig as the measurement currently wanted: startMeasure replaces
 * it, and each posted CallbackRunnable delivers its result only if its config is still that same
 * object, then clears it. stopMeasure posts a CALL_STOP result, so whichever of that message and
 * the worker's result reaches the Handler second finds mConfig cleared and is dropped. The
 * callbacks lock guards both the callback list and mConfig. setLogger must be called before
 * startMeasure or stopMeasure, which use the logger without a null check.
 */
package jp.co.draratro.promobile.streamingsdk.streaming.mtu;

import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import media.config.SessionConfig;
import logging.Logger2;
import util.DateUtils;
import util.FileUtils;

/**
 * MTU測定本処理クラス
 * <p>
 * 非同期実行でMTU測定を実施します。<br/>
 * コールバックはHandler経由で実行されます。
 * <p>
 * 測定ログは測定開始毎に現在時間で出力パスを個別化します。<br/>
*/
public class PMtuCheckerWrapper extends PMtuChecker {
    /**
     * Created during class initialization, so the Handler field, built with no Looper argument,
     * binds to the Looper of whichever thread first loads this class, and every callback runs on
     * that thread.
     */
    private static final PMtuCheckerWrapper INSTANCE = new PMtuCheckerWrapper();

    /**
     * ログ
     */
    private Logger2 logger;

    /**
     * 非同期メッセージング
     */
    private final Handler handler = new Handler();

    /**
     * MTU測定開始メソッドコールバックリスタ
     */
    private final List<MtuCheckCallback> callbacks = new ArrayList<>();

    /**
     * 測定中の設定
     */
    private PMtuConfig mConfig = null;

    /**
     * インスタンス取得
     * @return インスタンス
     */
    public static PMtuCheckerWrapper getInstance() {
        return INSTANCE;
    }

    /**
     * MTU測定開始
     * <p>
     * MTU測定開始を行います。<br/>
     * <p>
     * callbackは先にregisterCallbackで登録してください。
     * @param domain ドメイン
     * @param port ポート番号
     * @param logDirPath ログ出力パス
     * @param level ログレベル
     */
    public void startMeasure(String domain, int port, String logDirPath, SessionConfig.LogLevel level) {
        // Replacing mConfig under the callbacks lock keeps this step atomic with
        // CallbackRunnable.run, which checks and clears mConfig under the same lock, so a result
        // for an older config cannot clear the new one.
        synchronized (callbacks) {
            PMtuConfig config = new PMtuConfig();
            config.mHost = domain;
            config.mPort = port;

            // With a log path, the folder becomes logDirPath/mtucheck/ plus a 14-digit
            // yyyyMMddHHmmss timestamp, with each directory made if needed; otherwise
            // mLogFolderPath is set to null, replacing the constructor's empty-string default.
            if (!DateUtils.isNullOrEmpty(logDirPath)) {
                String mtuFolder = FileUtils.join(logDirPath, "mtucheck");
                FileUtils.ensureDir(mtuFolder);
                String logFolder = DateUtils.formatNow("yyyyMMddHHmmss");
                logFolder = FileUtils.join(mtuFolder, logFolder);
                FileUtils.ensureDir(logFolder);
                config.mLogFolderPath = new File(logFolder).getAbsolutePath();
            } else {
                config.mLogFolderPath = null;
            }

            // Debug maps to 4 and Info to 3, and every other LogLevel value maps to NONE (0); a
            // null level makes the enum switch throw NullPointerException.
            switch (level) {
                case Debug:
                    config.mLogLevel = PMtuConfig.PMTU_LOG_LEVEL_DEBUG;
                    break;
                case Info:
                    config.mLogLevel = PMtuConfig.PMTU_LOG_LEVEL_INFO;
                    break;
                default:
                    config.mLogLevel = PMtuConfig.PMTU_LOG_LEVEL_NONE;
                    break;
            }

            // Logging is on only for a positive level, so Debug and Info enable it and every other
            // level leaves it off.
            config.mEnableLog = (config.mLogLevel > 0);

            // Marking this config as current before the thread starts means any result still
            // pending from an earlier start no longer matches and is dropped.
            mConfig = config;

            // Each call starts a new thread; an earlier measurement thread is not stopped here and
            // keeps running, though its result will be discarded.
            new MeasureThread(config).start();
        }
    }

    /**
     * MTUチェックコールバック登録
     *
     * @param callback MTUチェック登録
     */
    public void registerCallback(MtuCheckCallback callback) {
        // Removing first keeps each callback in the list only once; re-registering moves it to the
        // end, so it is notified last.
        synchronized (callbacks) {
            callbacks.remove(callback);
            callbacks.add(callback);
        }
    }

    /**
     * ロガー設定
     *
     * @param logger ロガー
     */
    public void setLogger(Logger2 logger) {
        // Neither synchronized nor null-checked; stopMeasure and MeasureThread call the logger
        // directly and throw NullPointerException if this has not been set.
        this.logger = logger;
    }

    /**
     * Posts a CALL_STOP result for the current measurement, if there is one, and then calls the
     * inherited stop while still holding the lock.
     */
    public void stopMeasure() {
        logger.info("stopMeasure called.");
        synchronized (callbacks) {
            if (mConfig != null) {
                logger.info("stopMeasure callback created.");
                // The -1 figures mean no measurement values exist; this message only consumes
                // mConfig on the Handler thread and notifies no callback.
                handler.post(new CallbackRunnable(mConfig, new MtuCheckResult(ResultCode.CALL_STOP, -1, -1, -1), null));
            }
            logger.info("stopMeasure destroy called.");
            // stop() runs whether or not a measurement was current.
            stop();
        }

        logger.info("stopMeasure finished.");
    }

    /**
     * MTUチェックコールバック削除
     *
     * @param callback MTUチェック削除
     */
    public void unregisterCallback(MtuCheckCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /**
     * MTUチェックコールバック
     */
    public interface MtuCheckCallback {

        /**
         * MTUチェックコールバック
         * @param config 設定
         * @param result 結果
         * @param checkResult チェック結果
         * @param mtuSize MTUサイズ
         * @param udpPayload UDPペイロード
         * @param error エラー
         */
        void onMtuChecked(PMtuConfig config,
                          ResultCode result,
                          int checkResult,
                          int mtuSize,
                          int udpPayload,
                          Throwable error);
    }

    /**
     * MTU測定スレッド
     * <p>
     * MTU測定実処理です。<br/>
     */
    private class MeasureThread extends Thread {
        /** 設定値 */
        private final PMtuConfig config;

        /**
         * コンストラクタ
         * @param config 設定値
         */
        public MeasureThread(PMtuConfig config){
            this.config = config;
        }

        @Override
        public void run() {
            Throwable error = null;
            MtuCheckResult mtuCheckResult = null;
            logger.debug("PMTU execute method start.");
            try {
                // execute blocks this worker thread until the inherited measurement finishes and
                // returns its result object.
                PMtuResult result = PMtuCheckerWrapper.this.execute(config); // MTU自動計算処理を実行
                int rtn_mtu         = result.getMtu();
                int rtn_result      = result.getResult();
                int rtn_udpPayload  = result.getUdpPayload();
                logger.debug("PMTU execute method end. result=" + rtn_result + " mtu=" + rtn_mtu + " UDPPayload=" + rtn_udpPayload);
                // OK only says that execute returned; the measurement's own outcome travels
                // separately as checkResult.
                mtuCheckResult = new MtuCheckResult(ResultCode.OK, rtn_result, rtn_mtu,rtn_udpPayload);
            } catch(RuntimeException e) {
                error = e;
                logger.error(e.getMessage(), e);
                mtuCheckResult = new MtuCheckResult(ResultCode.UNEXPECTED_ERROR, -1, -1, -1);
            } catch (Exception e) {
                error = e;
                logger.error(e.getMessage(), e);
                mtuCheckResult = new MtuCheckResult(ResultCode.UNEXPECTED_ERROR, -1, -1, -1);
            } finally {
                // Posting in finally sends one message per run, both for a normal return and for a
                // caught exception.
                handler.post(new CallbackRunnable(config, mtuCheckResult, error));
            }
        }
    }

    /**
     * コールバックランナブル
     */
    private class CallbackRunnable implements Runnable {

        /** 設定 */
        private final PMtuConfig config;
        /** 測定結果格納変数　 */
        private final MtuCheckResult result;
        /** エラー詳細 */
        private final Throwable error;

        /**
         * コンストラクタ
         * @param config 設定値
         * @param result 測定結果格納先
         * @param e エラー詳細
         */
        public CallbackRunnable(PMtuConfig config, MtuCheckResult result, Throwable e) {
            this.config = config;
            this.result = result;
            this.error = e;
        }

        @Override
        public void run() {
            logger.debug("callback execute " + result);
            synchronized (callbacks) {
                // PMtuConfig does not override equals, so this is an identity check against the
                // object startMeasure created; results for a replaced or cleared config take the
                // mismatch branch.
                if (config.equals(mConfig)) {
                    logger.debug("callback matched.");
                    // A CALL_STOP result reaches no callback; its only effect is clearing mConfig
                    // below.
                    if (!ResultCode.CALL_STOP.equals(result.getResult())) {
                        // Callbacks run while this thread holds the lock, over a copy of the
                        // list, so a callback may register or unregister.
                        for (MtuCheckCallback callback : new ArrayList<>(callbacks)) {
                            callback.onMtuChecked(
                                    config,
                                    result.getResult(),
                                    result.getCheckResult(),
                                    result.getMtuSize(),
                                    result.getPayloadSize(),
                                    error);
                            logger.debug("callback execute.");
                        }
                    } else {
                        logger.debug("stop callback is found.");
                    }
                    // Clearing mConfig after the first matching message means any later message
                    // for the same config, such as the worker's result after a stop, is dropped.
                    mConfig = null;
                } else {
                    logger.debug("callback mismatched.");
                }
            }
        }
    }

    /**
     * 戻り値コード
     */
    public enum ResultCode {
        /** 正常終了 */
        OK,
        /** 外部STOP要求による終了 */
        CALL_STOP,
        /** 不明なエラー */
        UNEXPECTED_ERROR
    }

    /** MTUチェック結果 */
    private static final class MtuCheckResult {

        /** 結果コード */
        private final ResultCode result;
        /** チェック結果 */
        private final int checkResult;
        /** MTUサイズ */
        private final int mtuSize;
        /** ペイロードサイズ */
        private final int payloadSize;

        /**
         * コンストラクタ
         * @param result 結果コード
         * @param checkResult MTU測定結果詳細
         * @param mtuSize MTUサイズ
         * @param payloadSize ペイロードサイズ
         */
        public MtuCheckResult(ResultCode result, int checkResult, int mtuSize, int payloadSize) {
            // Stop and error paths pass -1 for checkResult, mtuSize and payloadSize.
            this.result = result;
            this.checkResult = checkResult;
            this.mtuSize = mtuSize;
            this.payloadSize = payloadSize;
        }

        /** 測定結果状態 */
        public int getCheckResult() {
            return checkResult;
        }

        /** MTUサイズ */
        public int getMtuSize() {
            return mtuSize;
        }

        /** UDPペイロードサイズ */
        public int getPayloadSize() {
            return payloadSize;
        }

        /** 結果コード */
        public ResultCode getResult() {
            return result;
        }

        @Override
        public String toString() {
            // Used by the debug log in CallbackRunnable.run to print the result code and the three
            // figures.
            final StringBuilder builder = new StringBuilder();
            builder.append("PMtuCheckerWrapper.MtuCheckResult(");
            builder.append("mResult=").append(getResult());
            builder.append(", mCheckResult=").append(getCheckResult());
            builder.append(", mMtuSize=").append(getMtuSize());
            builder.append(", mPayloadSize=").append(getPayloadSize());
            builder.append(")");

            return builder.toString();
        }
    }
}
