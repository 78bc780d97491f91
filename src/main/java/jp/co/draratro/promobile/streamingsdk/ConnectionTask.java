/*
 * Runs the streaming connection off the UI thread. The background step starts the given
 * StreamingController with the settings held in a ConnectionTaskParam, attaches the streaming
 * callback, then connects. The boolean outcome goes back to a ConnectionTaskCallback in
 * onPostExecute. A null parameter or a null controller ends the task with false without touching
 * the controller. The param object only carries the caller's values to the background step.
 */
package jp.co.draratro.promobile.streamingsdk;

import android.os.AsyncTask;

import java.util.Map;

import jp.co.draratro.promobile.streamingsdk.streaming.TxController;
import lombok.Data;

class ConnectionTask extends AsyncTask<ConnectionTask.ConnectionTaskParam, Void, Boolean> {
    /**
     * Receives the connect outcome in onPostExecute; it may be null, and then the outcome is
     * dropped.
     */
    private ConnectionTaskCallback callback;

    /**
     * ソケット通信及び接続のタスク。
     *
     * @param callback 通信結果をコールバックする
     */
    public ConnectionTask(final ConnectionTaskCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(ConnectionTaskParam... params) {
        // Only the first parameter passed to execute is read; any further ones are ignored.
        ConnectionTaskParam connectionTaskParameter = params[0];
        if (connectionTaskParameter == null) {
            return false;
        }
        StreamingController savonaManager = connectionTaskParameter.getSavonaManager();
        if (savonaManager == null) {
            return false;
        }

        // start receives every setting before setCallback and connect run, so the controller is
        // fully configured when the connection begins; the boolean connect returns becomes the
        // task result.
        savonaManager.start(connectionTaskParameter.getConnectSetting(),
                connectionTaskParameter.getStreamingCapability(),
                connectionTaskParameter.getQosVersion(),
                connectionTaskParameter.isAppStreamingEnabled(),
                connectionTaskParameter.isStreaming());
        savonaManager.setCallback(connectionTaskParameter.getCallback());
        return savonaManager.connect();
    }

    /**
     * AsyncTask calls this on the main thread with the value doInBackground returned, including
     * the false from the early null checks.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        ConnectionTaskCallback callback = this.callback;
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * タスクの結果をコールバックさせる。
     */
    interface ConnectionTaskCallback {
        /**
         * タスクの結果をコールバックさせる。
         *
         * @param isSucceeded 通信結果
         */
        public void onResult(boolean isSucceeded);
    }

    /**
     * 非同期処理用データクラス。
     */
    @Data
    static class ConnectionTaskParam {
        /**
         * ストリーミング接続・切断を行う。
         */
        private StreamingController savonaManager;
        /**
         * 接続用パラメータ。
         */
        private StmtConnectSetting connectSetting;
        /**
         * ストリーミングを行う際のパラメータ。
         */
        private StmtStreamingCapability streamingCapability;
        /**
         * 接続結果等を通知するコールバック。
         */
        private StreamingController.StreamingCallback callback;
        /**
         * 各コントローラごとのQoSバージョン。
         */
        private Map<TxController.ControllerType, String> qosVersion;
        /**
         * 各コントローラを指定した場合の有効・無効状態。
         */
        private boolean appStreamingEnabled;
        /**
         * ストリーミングを行う場合にtrue。
         */
        private boolean streaming;

        /**
         * 非同期処理用データクラスコンストラクタ。
         *
         * @param savonaManager      ストリーミング接続・切断を行う。
         * @param connectSetting     接続用パラメータ。
         * @param streamingCapability ストリーミングを行う際のパラメータ。
         * @param callback           接続結果等を通知するコールバック。
         * @param qosVersion         各コントローラごとのQoSバージョン。
         * @param appStreamingEnabled 各コントローラを指定した場合の有効・無効状態。
         * @param streaming          ストリーミングを行う場合にtrue。
         */
        ConnectionTaskParam(final StreamingController savonaManager,
                            final StmtConnectSetting connectSetting,
                            final StmtStreamingCapability streamingCapability,
                            final StreamingController.StreamingCallback callback,
                            final Map<TxController.ControllerType, String> qosVersion,
                            final boolean appStreamingEnabled,
                            final boolean streaming) {
            // Fields are filled through the setters Lombok's @Data generates, so each of the seven
            // arguments is stored as given.
            this.setSavonaManager(savonaManager);
            this.setConnectSetting(connectSetting);
            this.setStreamingCapability(streamingCapability);
            this.setCallback(callback);
            this.setQosVersion(qosVersion);
            this.setAppStreamingEnabled(appStreamingEnabled);
            this.setStreaming(streaming);
        }

        @Override
        public String toString() {
            return "ConnectionTask.ConnectionTaskParam(mSavonaManager=" + getSavonaManager()
                    + ", mConnectSetting=" + getConnectSetting()
                    + ", mStreamingCapability=" + getStreamingCapability()
                    + ", mCallback=" + getCallback()
                    + ", mQoSVersion=" + getQosVersion()
                    + ", mAppStreamingEnabled=" + isAppStreamingEnabled()
                    + ", mIsStreaming=" + isStreaming() + ")";
        }
    }
}
