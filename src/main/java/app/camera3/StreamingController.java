/*
 * Connects a streaming transmitter's callbacks and a media encoder to a StreamingListener, and
 * tracks request progress in a StreamingState machine. The transmitter callbacks for start and
 * stop requests, rate estimation and disconnect move status between IDLE, REQUESTING_START,
 * RATE_ESTIMATING, RATE_ESTIMATING_AFTER_REQUESTING and REQUESTING_STOP, and each forwards its
 * outcome to the listener. A callback that arrives in an unexpected state only logs a warning.
 * init must run first, because it builds the encoder and moves status from DISABLE to IDLE. After
 * that, startStreaming stores the setting and startStreamingExec starts the encoder and a stats
 * poll, which stopStreaming tears down again.
 */
package app.camera3;

import android.content.Context;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import streaming.StreamingManager;

import app.util.FrameRates;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.draratro.promobile.streamingsdk.StmtPathMtuResult;
import jp.co.draratro.promobile.streamingsdk.StmtResult;
import jp.co.draratro.promobile.streamingsdk.StmtStreamSetting;
import jp.co.draratro.promobile.streamingsdk.StreamingTransmitter;
import jp.co.draratro.promobile.zero.common.data.classes.Key;

import app.recorder.base.AbstractRecordingListener;

import app.util.AppConfig;

import appconfig.GlobalDataStore;

import listener.StreamingListener;

import logging.Logger2;
import logging.LoggerFactory;

public class StreamingController extends AbstractRecordingListener {
    private final static Logger2 logger = LoggerFactory.getLogger(StreamingController.class);

    public enum StreamingState {
        /**
         * 未対応
         */
        DISABLE,
        /**
         * 何もしていない
         */
        IDLE,
        /**
         * レート推定中
         */
        RATE_ESTIMATING,
        /**
         * ストリーミング開始リクエスト中（UCM経由のリクエストなど）
         */
        REQUESTING_START,
        /**
         * ストリーミング開始リクエスト中でレート推定中
         */
        RATE_ESTIMATING_AFTER_REQUESTING,
        /**
         * ストリーミング停止リクエスト中
         */
        REQUESTING_STOP,
    }
    /**
     * Stays DISABLE until init sets IDLE; isRequesting treats every state except IDLE and DISABLE
     * as a request in progress.
     */
    private StreamingState status = StreamingState.DISABLE;

    private Context context;
    private StreamingListener listener;

    /**
     * ストリーミング中フラグ
     */
    private boolean streaming = false;

    /**
     * ストリーミング設定
     */
    private StmtStreamSetting streamSetting;

    /**
     * ストリーミング状態取得タイマ
     */
    private Timer statusTimer;
    /**
     * statusTimer and statusTask are created together in startStatusTimer and cleared together in
     * stopStatusTimer, so a non-null statusTimer means polling is running.
     */
    private StatusPollTask statusTask;

    // パケット受信フラグ
    private boolean packetReceived = false;
    /**
     * Set by the encoder's onNoPacket callback when it asks the transmitter to stop, and reset by
     * startStreaming, so callers can tell a stop caused by missing packets from other stops.
     */
    private boolean noPacketStop = false;

    private boolean foreground = false;

    private class StatusPollTask extends TimerTask {
        @Override
        public void run() {
            // The field is read once into a local because this runs on the timer thread while
            // onPause may set mediaEncoder to null; the null check and the call then use the same
            // object.
            app.streaming.StreamingController encoder = mediaEncoder;
            if (encoder != null) {
                listener.notifyStatus
                        (encoder.getNetworkStats());
            }
        }
    }

    /**
     * ストリーミングエンコーダ
     */
     private app.streaming.StreamingController mediaEncoder;

    public StreamingController(Context pContext,
                               StreamingListener listener) {
        // 引数の保持
        this.listener = listener;
        this.context = pContext;
    }

    /**
     * mediaEncoder is created by init, so init has to run first. prepare must succeed before start
     * is tried, and either failure returns false, which startStreamingExec uses to remove the
     * stored frame rate.
     */
    private boolean startEncoder(StmtStreamSetting streamSetting) {
        logger.info("requestStartStreaming");
        if (!mediaEncoder.prepare(streamSetting)) {
            logger.error("MediaEncoderAccess.prepare failed");
            return false;
        }
        logger.info("MediaEncoderAccess.prepare success");
        boolean result = mediaEncoder.start(streamSetting);
        if (!result) {
            logger.error("MediaEncoderAccess.start failed");
            return false;
        }

        return true;
    }

    /**
     * Returns false without doing anything when init has not run or onPause has already released
     * the encoder, so stopStreaming can call this in any state.
     */
    private boolean stopEncoder() {
        logger.info("requestStopStreaming");
        if (mediaEncoder == null) {
            return false;
        }
        boolean result = mediaEncoder.stop();
        if (!result) {
            logger.error("MediaEncoderAccess.stop failed");
            return false;
        }

        return true;
    }

    /**
     * ストリーミング開始/停止リクエスト
     */
    private void requestStreaming(boolean force) {
        // Picks an action by state. When disconnected, it stops locally and tells the listener
        // streaming stopped, without contacting the transmitter. Otherwise force or an active
        // stream sends a stop request, and only a non-forced call while not streaming sends a
        // start. For example, force=false while streaming sends requestStreamingStop, so the same
        // entry point works as a toggle.
        logger.info("requestStreaming : ForceStop[{}]", force);

        StreamingTransmitter transmitter = StreamingManager.getTransmitter();
        // The connection check comes before the transmitter null check, so local cleanup still
        // happens when no transmitter exists.
        if (!isConnected()) {
            logger.info("requestStreaming : [already disconnected.]");
            logger.info("requestStreaming : -> stop streaming.");
            // 念のため停止要求をしておく。
            stopStreaming();
            // 配信停止として設定
            listener.notifyStreamingStopped();
            return;
        }
        if (transmitter == null) {
            return;
        }
        if (force || isStreaming()) {
            logger.info("requestStreaming : -> transmitter requestStreamingStop.");
            transmitter.requestStreamingStop();
        } else {
            logger.info("requestStreaming : -> transmitter requestStreamingStart.");
            transmitter.requestStreamingStart();
        }
    }

    private void startStatusTimer() {
        logger.info("startGetStreamingTextTimer");
        // A second call while the timer runs only warns, so there is never more than one polling
        // timer.
        if (statusTimer == null) {
            statusTimer = new Timer();
            statusTask = new StatusPollTask();
            // Delay 0 and period 100 ms: the first poll runs at once, then about ten per second at
            // a fixed rate.
            statusTimer.scheduleAtFixedRate(
                    statusTask, 0, 100L);
        } else {
            logger.warn("GetStreamingParameterTimer is already started.");
        }
    }

    private void stopStatusTimer() {
        logger.info("stopGetStreamingTextTimer");
        if (statusTimer != null) {
            // A cancelled java.util.Timer cannot schedule again, which is why startStatusTimer
            // creates a new Timer each time.
            statusTimer.cancel();
            statusTimer = null;
            statusTask = null;
        } else {
            logger.warn("GetStreamingParameterTimer is already clear.");
        }
    }

    @Override
    public void onDisconnect(boolean stopped) {
        logger.debug("onDisconnect StreamingStatus=" + status);

        // Disconnects the transmitter, then closes any pending request with an empty StmtResult so
        // the listener is not left waiting for a finished callback; states with no pending request
        // keep their status.
        StreamingTransmitter transmitter = StreamingManager.getTransmitter();
        if (transmitter != null) {
            logger.info("onDisconnectEx : -> transmitter disconnect.");
            transmitter.disconnect();
        }

        switch (getStatus()) {
        case IDLE:
            break;
        case RATE_ESTIMATING:
            break;
        case REQUESTING_START:
        case RATE_ESTIMATING_AFTER_REQUESTING:
            // Status returns to IDLE before the listener is called, so the listener already sees
            // no request in progress.
            setStatus(StreamingState.IDLE);
            listener.notifyStartRequestFinished(new StmtResult());
            break;
        case REQUESTING_STOP:
            setStatus(StreamingState.IDLE);
            listener.notifyStopRequestFinished(new StmtResult());
            break;
        case DISABLE:
            break;
        }
    }

    /**
     * True when a request is pending (any state other than IDLE or DISABLE) or the streaming flag
     * is set; both values are logged when busy.
     */
    public boolean isBusy() {
        boolean isBusy = isRequesting() || isStreaming();
        if (isBusy) {
            logger.warn("process streaming isStreamingRequest="
                    + isRequesting() + ",isStreaming=" + isStreaming());
        }
        return isBusy;
    }

    public boolean isNoPacketStop() {
        return noPacketStop;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isRequesting() {
        switch (status) {
        case IDLE:
        case DISABLE:
            return false;
        default:
            return true;
        }
    }

    /**
     * Status is set to DISABLE first, which makes isRequesting false, so in practice only the
     * streaming flag decides whether stopStreaming runs.
     */
    public void disable() {
        setStatus(StreamingState.DISABLE);
        if (isStreaming() || isRequesting()) {
            stopStreaming();
        }
    }

    /**
     * The flag is passed straight to StreamingManager.enableStreamingControl; this object keeps
     * nothing from it.
     */
    public void setStreamingMode(boolean pisEnable) {
        logger.info("UCM streaming enable");
        logger.info("mIsStreamingMode = " + pisEnable);
        boolean mStreamingMode = pisEnable;

        if (mStreamingMode) {
            StreamingManager.enableStreamingControl(true);
        } else {
            StreamingManager.enableStreamingControl(false);
        }
    }

    public void startStreamingRequest() {
        logger.info("requestStreaming : ");
        requestStreaming(false);
    }

    public void requestStreamingForceStop() {
        logger.info("requestStreamingForceStop : ");
        requestStreaming(true);
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public void setForeground(boolean forground) {
        this.foreground = forground;
    }

    public void setStatus(StreamingState status) {
        logger.debug("StreamingRequest "
                + this.status + " -> " + status);
        this.status = status;
    }

    /**
     * Only records state: sets the streaming and foreground flags, stores the setting and clears
     * noPacketStop. The encoder starts only when startStreamingExec is called afterwards.
     */
    public void startStreaming(StmtStreamSetting streamSetting) {
        logger.info("startStreaming");
        packetReceived = true;
        setStreaming(true);
        setForeground(true);
        this.streamSetting = streamSetting;
        noPacketStop = false;
    }

    /**
     * Does nothing unless startStreaming has stored a setting. The parsed frame rate is put in
     * GlobalDataStore before the encoder starts and removed if starting fails. The poll timer
     * starts whatever the result.
     */
    public void startStreamingExec() {
        logger.info("startStreamingExec");

        // ストリーミングの設定が存在しない場合は何もしない
        if (streamSetting == null) {
            logger.warn("StreamSetting null");
            return;
        }

        // フレームレートだけ先に保持しておく
        float frameRate = FrameRates.parseFrameRate(
                streamSetting.getFrameRate());
        GlobalDataStore.putGlobalData(Key.STREAMING_FRAME_RATE,
                frameRate);

        // ストリーミング処理開始
        boolean result = startEncoder(streamSetting);
        if (!result) {
            GlobalDataStore.removeGlobalData(Key.STREAMING_FRAME_RATE);
        }
        startStatusTimer();
    }

    /**
     * Can be called in any state. It notifies the listener, clears the flag and setting (so
     * getStreamingSize falls back to the default size) and removes the frame rate, then stops the
     * encoder and timer. Both tolerate being already stopped: a null encoder returns false and a
     * null timer only warns.
     */
    public void stopStreaming() {
        logger.info("stopStreaming");
        listener.notifyStopStreaming();
        setStreaming(false);
        streamSetting = null;

        // 保持していた値を破棄
        GlobalDataStore.removeGlobalData(Key.STREAMING_FRAME_RATE);
        stopEncoder();
        stopStatusTimer();
    }

    @Override
    public void unbind() {

        super.unbind();
        logger.info("onCreate");
    }

    @Override
    public void bind() {
        super.bind();
        logger.info("onDestroy");
    }

    @Override
    public void onStop() {
        logger.info("onPause");

        // When streaming or a request is pending, it stops streaming and sets DISABLE. In both
        // branches the foreground flag is cleared, and streaming control is turned off afterwards.
        if (isStreaming() || isRequesting()) {

            // ストリーミング中ならストリーミングを終了させる
            logger.info("onPause stopStreaming");
            stopStreaming();
            setForeground(false);
            setStatus(StreamingState.DISABLE);

        } else {

            // ストリーミング中でないならフォアグラウンド状態だけ解除する
            setForeground(false);
        }

        // StreamingControl OFF
        StreamingManager.enableStreamingControl(false);
    }

    @Override
    public void onPause() {
        logger.info("onStop");
        // While the streaming flag is still set, a stop request is sent again. The encoder is then
        // released and dropped, so init must run again before startStreamingExec can work, and
        // status ends as DISABLE.
        if (isStreaming()) {
            StreamingTransmitter transmitter = StreamingManager.getTransmitter();
            if (transmitter != null) {
                // とりあえずもう一度切断要求を投げる
                transmitter.requestStreamingStop();
            }
        }

        if (null != mediaEncoder) {
            mediaEncoder.release();
        	mediaEncoder = null;
        }

        setStatus(StreamingState.DISABLE);
    }

    @Override
    public void removeServiceListener() {
        super.removeServiceListener();

        logger.info("registerTaskCallback");

    }

    @Override
    public void addServiceListener() {

        super.addServiceListener();

        logger.info("unregisterTaskCallback");

    }

    @Override
    public void onConnected(StmtResult result) {
        logger.info("onConnected");
    }

    @Override
    public void onFinishPathMtuDiscovery(StmtPathMtuResult result) {
        logger.debug("onFinishPathMtuDiscovery " + result.getError()
                + " checkResult="
                + result.getDetail().getErrorNo()
                + " mtuSize=" + result.getMtuSize()
                + " pathMtuSize=" + result.getPathMtuSize()
                + " payload=" + result.getPayload());

        // Only successful discovery stores the payload as RTP_PACKET_SIZE and passes the error
        // number, payload and configured log level to the listener; a failure is only logged.
        if (result.isOK() == true) {
            GlobalDataStore.putGlobalData(Key.RTP_PACKET_SIZE,
                    result.getPayload());

            String statisticsLogLevel = AppConfig.getInstance().getLogLevel();
            // 結果を通知する
            listener.notifyPathMtuFinished(
                    result.getDetail().getErrorNo(), result.getPayload(),
                    statisticsLogLevel);
        }
    }

    @Override
    public void onRequestStartStreamingFinished(StmtResult pResult) {
        logger.info("onRequestStartStreamingFinished");

        // Only REQUESTING_START and RATE_ESTIMATING_AFTER_REQUESTING accept the result. The
        // listener is called before status returns to IDLE, so it still observes the requesting
        // state.
        switch (getStatus()) {
        case REQUESTING_START:
        case RATE_ESTIMATING_AFTER_REQUESTING:
        	listener.notifyStartRequestFinished(pResult);
            setStatus(StreamingState.IDLE);
            break;
        default:
            logger.warn("illegal streaming request status.");
            break;
        }
    }

    @Override
    public void onRequestStartStreamingStarted(boolean pResult) {
        logger.info("onRequestStartStreamingStarted");
        // Accepted only from IDLE. A false result leaves status at IDLE, but the listener is still
        // told that the request did not start.
        switch (getStatus()) {
        case IDLE:
            if (pResult) {
                // リクエスト中へ遷移
                setStatus(StreamingState.REQUESTING_START);
            }
            listener.notifyStartRequestStarted(pResult);
            break;
        default:
            logger.warn("illegal streaming request status.");
            break;
        }
    }

    @Override
    public void onStartRateEstimation() {
        logger.info("onStartRateEstimation  this = " + this);

        // ステータスに応じて通知を出し、ステータスを変更する
        StreamingState state = getStatus();

        // Rate estimation can nest inside a start request. REQUESTING_START moves to
        // RATE_ESTIMATING_AFTER_REQUESTING, and onStopRateEstimation moves it back, so the pending
        // start can still finish through onRequestStartStreamingFinished.
        switch (state) {
        case IDLE:
            // IDLE -> RATE_ESTIMATING
            setStatus(StreamingState.RATE_ESTIMATING);
            listener.notifyRateEstimationStarted(getStatus());
            break;

        case REQUESTING_START:
            // REQUESTING_START -> RATE_ESTIMATING_AFTER_REQUESTING
            setStatus(StreamingState.RATE_ESTIMATING_AFTER_REQUESTING);
            listener.notifyRateEstimationStarted(getStatus());
            break;

        default:
            // 警告のみ
            logger.warn("illegal streaming request status.");
            break;
        }
    }

    @Override
    public void onStartStreaming(StmtStreamSetting streamSetting) {
        logger.info("onStartStreaming");
        listener.notifyStartStreaming(streamSetting);
    }

    @Override
    public void onStopRateEstimation() {
        logger.info("onStopRateEstimation status " + getStatus());

        // ステータスに応じて通知を出し、ステータスを変更する
        switch (getStatus()) {
        // Undoes onStartRateEstimation: a standalone estimation returns to IDLE, and one nested in
        // a start request returns to REQUESTING_START.
        case RATE_ESTIMATING:
            // RATE_ESTIMATING -> IDLE
            setStatus(StreamingState.IDLE);
            listener.notifyRateEstimationStopped(getStatus());
            break;

        case RATE_ESTIMATING_AFTER_REQUESTING:
            // RATE_ESTIMATING_AFTER_REQUESTING -> REQUESTING_START
            setStatus(StreamingState.REQUESTING_START);
            listener.notifyRateEstimationStopped(getStatus());
            break;

        default:
            // 警告のみ
            logger.warn("illegal streaming request status.");
            break;
        }
    }

    @Override
    public void onStopStreaming() {
        logger.info("onStopStreaming");
        // Only local teardown happens here; status is left as it is.
        stopStreaming();
    }

    @Override
    public void onStreamStopRequestFinished(StmtResult pResult) {
        logger.info("onStreamStopRequestFinished result:" + pResult);

        // Accepted only from REQUESTING_STOP, and status returns to IDLE before the listener is
        // notified.
        switch (getStatus()) {
        case REQUESTING_STOP:
            setStatus(StreamingState.IDLE);
            listener.notifyStopRequestFinished(pResult);
            break;
        default:
            logger.warn("illegal streaming request status.");
            break;
        }
    }

    @Override
    public void onStreamStopRequestStarted(boolean pResult) {
        logger.info("onStreamStopRequestStarted");
        // Mirrors onRequestStartStreamingStarted: accepted only from IDLE, and status moves to
        // REQUESTING_STOP only on a true result.
        switch (getStatus()) {
        case IDLE:
            if (pResult) {
                setStatus(StreamingState.REQUESTING_STOP);
            }
            listener.notifyStopRequestStarted(pResult);
            break;
        default:
            logger.warn("illegal streaming request status.");
            break;
        }
    }

    public Size getDefaultSize() {
        logger.info("getDefaultStreamingSettingSize");
        // 1920x1080 is the size getStreamingSize returns whenever no stream is active.
        return new Size(1920, 1080);
    }

    public StmtStreamSetting getStreamSetting() {
        return streamSetting;
    }

    public StreamingState getStatus() {
        return status;
    }

    public Size getStreamingSize() {
        // ストリーミング中ならストリームセッティングサイズを、
        // ストリーミング中でないならデフォルト値を返す
        Size size;
        // Example: while streaming with a 1280x720 setting this returns 1280x720; after
        // stopStreaming clears the setting it returns 1920x1080.
        if (isStreaming() && streamSetting != null) {
            size = new Size(streamSetting.getWidth(), streamSetting.getHeight());
        } else {
            size = getDefaultSize();
        }
        logger.info("getStreamingSettingSize size=" + size);
        return size;
    }

    /**
     * ストリーミングエンコーダの初期化
     */
    public void init(Context context, Handler handler) {
        logger.info("init this = " + this);

        // onNoPacket clears packetReceived. If a transmitter exists, it also notifies the
        // listener, sets noPacketStop and requests a stop. onPacket sets the flag again, and the
        // surface callbacks are forwarded to the listener.
        mediaEncoder = new app.streaming.StreamingController(
                context, handler) {

            @Override
            protected void onNoPacket() {
                logger.error("onOpusNoPacketReceive");
                packetReceived = false;
                StreamingTransmitter transmitter = StreamingManager.getTransmitter();
                if (transmitter != null) {
                    listener.notifyStartStreamingExec();
                    noPacketStop = true;

                    // とりあえずもう一度切断要求を投げる
                    logger.warn("transmitter requestStreamingStop. [No Packet Received.]");
                    transmitter.requestStreamingStop();
                }
            }

            @Override
            protected void onPacket() {
                logger.info("onOpusPacketReceive");
                packetReceived = true;
            }

            @Override
            protected void onEncodingStats(int i, double v) {
                logger.info("onOpusSendInfoReceived");
            }

            @Override
            protected void onVideoSurface(Surface surface) {
                logger.info("onSurfacePrepared");
                listener.notifySurfacePrepared(surface);
            }

            @Override
            protected void onVideoEncoderStopped() {
                logger.info("onSurfaceReleased");
                listener.notifySurfaceReleased();
            }
        };
        // Status becomes IDLE only after initialize, so start and stop request callbacks are
        // accepted only once init has run.
        mediaEncoder.initialize();

        setStatus(StreamingState.IDLE);
    }

    /**
     * 接続状態の取得.
     *
     * @return trueの場合は接続中、falseの場合は切断中.
     */
    public boolean isConnected() {
        // Reads StreamingManager's shared state; requestStreaming checks this first and, when it
        // is false, cleans up locally instead of contacting the transmitter.
        return StreamingManager.isConnected();
    }
}
