/*
 * Defines the shared lifecycle of a sending media-streaming controller: a factory picks a concrete
 * subclass, and the public methods check state, log, and hand the real work to the abstract on*
 * hooks. The usual order is initialize, start, sendCodedData, stop and uninitialize;
 * suspendStreaming and resumeStreaming tear the session down and rebuild it while keeping the
 * listener. Two pieces of state gate the calls: a non-null config means initialized, and the
 * isStreaming flag means started. Subclasses report events back through the synchronized notify
 * methods, which forward them to the listener given at initialize.
 */
package jp.co.draratro.promobile.streamingsdk.streaming;

import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.draratro.promobile.streamingsdk.streaming.extream.ExtreamController;
import jp.co.draratro.promobile.streamingsdk.streaming.opus.OpusController;
import media.config.MediaConfig.Codec;
import media.config.MediaConfig.MediaType;
import media.config.SessionConfig;
import media.config.SessionConfig.LogLevel;
import util.Log4jConfigurator;
import yd.Logger2;

public abstract class TxController {
    public static enum DirectionType {
        typeRx,
        typeTx,
    }

    public static enum ControllerType{
        typeExtream,
        typeOpus,
        typeWebRtc,
    }

    /**
     * Name under which the logger is configured, fetched and shut down; every instance uses this
     * same name.
     */
    private static final String LOGGER_NAME = "tx";

    /**
     * Non-null exactly while initialized: isInitialized tests it and clearParam resets it, while
     * suspendStreaming leaves it in place.
     */
    protected SessionConfig config;
    protected Logger2 log;
    /**
     * Stored only after the subclass accepts the setup, and dropped by uninitialize; every notify
     * method checks it for null before calling it.
     */
    private StreamingListener iListener;
    private Codec vCodec;
    private Codec aCodec;
    /**
     * True between a successful onStartStreaming and a successful onStopStreaming. sendCodedData
     * and suspendStreaming require it to be true, and resumeStreaming requires it to be false.
     */
    private boolean isStreaming;
    private static AtomicInteger counter = new AtomicInteger();
    /**
     * Set to typeTx by initialize; updateStatus throws unless it is typeTx, so no status change
     * can happen before initialize.
     */
    private DirectionType directionType;

// StreamingListener::onStatusChanged
    protected MediaStatus statusAudio = MediaStatus.NONE;
    /**
     * Last status stored by updateStatus for each medium; it changes only when the new value
     * differs.
     */
    protected MediaStatus statusVideo = MediaStatus.NONE;
    /**
     * Packet size passed to initialize, then replaced by each size that setSendRtpPacketSize gets
     * accepted; null until initialize.
     */
    protected Long mRtpPacketSize = null;


    /**
     * Always drops config, which makes isInitialized false; with suspend true the listener and
     * codecs stay. onClearParam runs first, so the subclass still sees the old config.
     */
    private void clearParam(boolean suspend) {
        log.trace("<clearParam>: enter");
        onClearParam(suspend);
        config = null;
        if (!suspend) {
            vCodec = null;
            aCodec = null;
            iListener = null;
        }
        log.trace("<clearParam>: leave");
    }

    /**
     * Maps the type to a concrete subclass; the caller must still call initialize before any other
     * method.
     */
    public static TxController createInstance(ControllerType type) {
        TxController controller = null;

        switch(type) {
        case typeExtream:
            controller = new ExtreamController();
            break;
        case typeOpus:
            controller = new OpusController();
            break;
        case typeWebRtc:
            break;
        default:
            break;
        }

        return controller;
    }

    /**
     * Copies the chosen library's version entries into the caller's map, which must be non-null
     * for typeExtream and typeOpus, and returns a fixed SDK string whatever the type.
     */
    public static String getVersion(ControllerType type, Map<String, String> versionNumbers)
    {
        switch(type) {
        case typeExtream:
            versionNumbers.putAll(ExtreamController.getLibraryVersion());
            break;
        case typeOpus:
            versionNumbers.putAll(OpusController.getLibraryVersion());
            break;
        case typeWebRtc:
            break;
        default:
            break;
        }

        return "2.0.0.0 for SDK";
    }

    /**
     * Runs only when no logger is open, so a repeated initialize reuses the open logger;
     * uninitialize sets log to null, so the next initialize configures it again.
     */
    private void initLogger(SessionConfig config) {
        if (log == null) {
            LogLevel level = config.getLogLevel();
            String path = config.getLogPath();
            String tag = config.getLogFilePrefix();
            Long fileSize = config.getRotationFileSize();
            Integer numOfFiles = config.getRotationFileNum();

            if(level == null) {
                level = LogLevel.Info;
            }
            if(TextUtils.isEmpty(path)) {
                path = "logs";
            }
            if(tag == null) {
                tag = "";
            }

            // A missing or non-positive size falls back to 30 * 1024 * 1024 = 31,457,280 bytes per
            // file; the product fits in an int before the cast.
            if(fileSize == null || fileSize <= 0) {
                fileSize = (long)(30 * 1024 * 1024);
            }

            // Same rule for the file count: null, 0 or -3 all become 10.
            if(numOfFiles == null || numOfFiles <= 0) {
                numOfFiles = 10;
            }

            Log4jConfigurator configurator = new Log4jConfigurator();
            configurator.configure(LOGGER_NAME, level, path, tag, true, fileSize, numOfFiles);

            log = Log4jConfigurator.getLogger(LOGGER_NAME);
            log.info(" ============================= Start Logger. Id[{}] Level[{}] ============================= ", LOGGER_NAME, level);
            log.trace("<initLogger>: initialize.");
        }
    }

    /**
     * Checks the arguments, then lets the subclass validate through onSetupParam. Config and
     * listener are stored only if every step succeeds, so a failure leaves the object
     * uninitialized.
     */
    private StmcResult setupParamTx(SessionConfig config, StreamingListener listener) {
        log.trace("<setupParamTx>: enter");
        StmcResult result;
        if (config == null || listener == null) {
            result = new StmcResult(ResultCode.ERROR_INVALID_ARG);
            log.warn("<setupParamTx>: result[{}] config[{}]listener[{}]",
                    result.getError(), config != null, listener != null);
        }
        else {
            result = updateParamTx(config);
            if (result.isOk()) {
                result = onSetupParam(config);

                if (result.isOk()) {
                    this.config = config;
                    iListener = listener;
                }
            }
            log.trace("<setupParamTx>: leave result[{}]", result);
        }
        return result;
    }

    /**
     * checkInit true (from start) moves both media to IDLING on success; resumeStreaming passes
     * false, so the stored status stays as it was.
     */
    private StmcResult startInternal(boolean checkInit) {
        log.debug("<startInternal>: enter");

        StmcResult result = onStartStreaming();
        if (result.isOk()) {
            isStreaming = true;

            if (checkInit) {
                updateStatus(MediaStatus.IDLING, MediaStatus.IDLING, false);
            }
        }
        else {
            log.warn("<startInternal>: FAILED[start streaming.] result[{}]", result);
        }
        log.debug("<startInternal>: leave result[{}]", result);
        return result;
    }

    /**
     * Stopping when not streaming does nothing and returns the default OK. On success, checkInit
     * true (from stop) moves both media to STOPPED; suspendStreaming passes false.
     */
    private StmcResult stopInternal(boolean checkInit) {
        log.info("<stopInternal>: enter");

        StmcResult result = new StmcResult();
        if (isStreaming()) {
            result = onStopStreaming();
            if (result.isOk()) {
                isStreaming = false;

                if (checkInit) {
                    updateStatus(MediaStatus.STOPPED, MediaStatus.STOPPED, false);
                }
            }
            else {
                log.warn("<stopInternal>: FAILED[stop streaming.] result[{}]", result);
            }
        }
        log.debug("<stopInternal>: leave result[{}]", result);
        return result;
    }



    private StmcResult updateParamTx(SessionConfig config) {
        log.trace("<updateParamTx>: enter");

        StmcResult result;
        result = new StmcResult();

        log.trace("<updateParamTx>: leave result[{}]", result);
        return result;
    }

    /**
     * Returns the listener only when it implements the Tx callbacks; instanceof is false for null,
     * so a missing listener also gives null.
     */
    protected TxStreamingControllerListener getITxStreamingControllerListener() {
        if (iListener != null && iListener instanceof TxStreamingControllerListener) {
            return (TxStreamingControllerListener)iListener;
        }
        else {
            return null;
        }
    }

    protected abstract void onClearParam(boolean suspend);

    protected abstract StmcResult onSetupParam(SessionConfig config);

    protected abstract StmcResult onInitializeStreaming();

    protected abstract StmcResult onStartStreaming();

    protected abstract StmcResult onStopStreaming();

    protected abstract void onUninitializeStreaming();

    protected abstract StmcResult onSendCodedData(ByteBuffer buf, int size, long time, MediaType mediumType);

    protected abstract StmcResult onSetSendRate(long max_rate, long min_rate);
    protected abstract StmcResult onSetRecvBufferTime(long time);

    protected abstract StmcResult onSetSendRtpPacketSize(long size);

    /**
     * Returns ERROR_ALREADY_INITIALIZED without touching state if config is already set. On
     * success both media become READY. On any failure uninitialize runs, and it only tears down
     * when setupParamTx had stored config, that is, when onInitializeStreaming failed.
     */
    public StmcResult initialize(SessionConfig config, Long RtpPacketSize, TxStreamingControllerListener listener) {

        //init for streaming controller
        directionType = DirectionType.typeTx;

        // Must run before any log call below, and needs a non-null config when no logger is open
        // yet. Direction is set to typeTx before this point, so the later updateStatus call does
        // not throw.
        initLogger(config);
        log.info("<initialize>: [{}] enter", directionType);

        StmcResult result;
        if (isInitialized()) {
            result = new StmcResult(ResultCode.ERROR_ALREADY_INITIALIZED);
            log.warn("<initialize>: leave result[{}]", result.getError());
        }
        else {
            // Stored before setup, so it is already in place when onSetupParam and
            // onInitializeStreaming run.
            mRtpPacketSize = RtpPacketSize;
            result = setupParamTx(config, listener);
            if (result.isOk()) {
                result = onInitializeStreaming();

                if (!result.isOk()) {
                    log.warn("<initialize>: FAILED[init streaming.] result[{}]", result);
                }
            }
            else {
                log.warn("<initialize>: FAILED[setup parameter.] result[{}]", result);
            }

            if (result.isOk()) {
                updateStatus(MediaStatus.READY, MediaStatus.READY, false);
                log.debug("<initialize>: leave result[{}]", result);
            }
            else {
                log.debug("<initialize>: leave result[{}]", result);
                // When it acts, this also shuts down the logger and sets log to null.
                uninitialize();
            }
        }

        return result;
    }

    protected boolean isDirectionTx() {
        boolean isTxDirection = false;

        if(directionType == DirectionType.typeTx) {
            isTxDirection = true;
        }

        return isTxDirection;
    }

    protected boolean isInitialized() {
        return (config != null);
    }

    protected boolean isStreaming() {
        return isStreaming;
    }

    /**
     * The notify methods are synchronized on this controller, so callbacks from different threads
     * reach the listener one at a time.
     */
    protected synchronized void notifyChangeBitrateRequested(int targetBitrate, MediaType mt) {
        TxStreamingControllerListener tlistener = getITxStreamingControllerListener();
        if (tlistener != null) {
            tlistener.onChangeBitrateRequested(this, targetBitrate, mt);
        }
    }

    protected synchronized void notifyError(StmcResult result, MediaType type) {
        if (iListener != null) {
            iListener.onError(this, type, result);
        }
    }

    /**
     * The late parameter is passed as the listener's delay argument.
     */
    protected synchronized void notifyNetworkInfo(
        double send_rate, int lost, int late, int dup, int reorder, int fec, int retrans, 
        double jitter_loss_rate, double output_loss_rate, MediaType mediaType){
        if (iListener != null) {
           iListener.onNetworkInfo(this, mediaType, 
            send_rate, lost, late, dup, 
            reorder, fec, retrans, 
            jitter_loss_rate, output_loss_rate, 0.0);
        }
    }

    protected synchronized void notifyStatus(MediaStatus statusVideo, MediaStatus statusAudio) {
        if (iListener != null) {
            iListener.onStatusChanged(this, statusVideo, statusAudio);
        }
    }

    protected synchronized void notifyVideoFormat(int width, int height, String format) {
        if (iListener != null) {
            iListener.onVideoFormat(this, width, height, format);
        }
    }

    protected synchronized void notifyVideoIFrameRequested() {
        TxStreamingControllerListener tlistener = getITxStreamingControllerListener();
        if (tlistener != null) {
            tlistener.onVideoIFrameRequested(this);
        }
    }

    protected synchronized void notifyVideoRenderRequested(long recvBufTime) {
        if (iListener != null) {
            iListener.onVideoRenderRequested(this, recvBufTime);
        }
    }

    /**
     * If streaming is not running, suspendStreaming returns ERROR_NOT_READY and resume is never
     * tried, so a reset only works on a running stream.
     */
    public StmcResult resetStreaming(SessionConfig config) {
        log.debug("<resetStreaming>: enter");
        StmcResult result = suspendStreaming();
        if (result.isOk()) {
            result = resumeStreaming(config);
        }
        log.debug("<resetStreaming>: leave result[{}]", result);
        return result;
    }

    /**
     * Requires streaming to be stopped, as it is after suspendStreaming. Unlike initialize, it
     * does not null-check config and keeps the current listener. Config is stored as soon as
     * onSetupParam accepts it, so it stays the new config even if a later step fails.
     */
    public StmcResult resumeStreaming(SessionConfig config) {
        log.debug("<resumeStreaming>: enter");

        StmcResult result;
        if (isStreaming()) {
            result = new StmcResult(ResultCode.ERROR_NOT_READY);
            log.warn("<resumeStreaming>: FAILED[streaming is running.] result[{}]", result.getError());
        }
        else {
            result = onSetupParam(config);
            if (result.isOk()) {
                this.config = config;
                result = onInitializeStreaming();

                if (result.isOk()) {
                    // false keeps the stored status unchanged; the caller learns the outcome only
                    // from the result.
                    result = startInternal(false);

                    if (!result.isOk()) {
                        log.warn("<resumeStreaming>: FAILED[start streaming.] result[{}]", result);
                    }
                }
                else {
                    log.warn("<resumeStreaming>: FAILED[init streaming.] result[{}]", result);
                }
            }
            else {
                 log.warn("<resumeStreaming>: FAILED[setup param.] result[{}]", result);
            }

            if (result.isOk()) {
                log.debug("<resumeStreaming>: leave result[{}]", result);
            }
        }

        return result;
    }

    /**
     * Needs a started stream, not just initialization; buffer, size, time and media type go to the
     * subclass unchanged.
     */
    public StmcResult sendCodedData(ByteBuffer buf, int size, long time, MediaType mediumType) {
        StmcResult result;
        if(!isStreaming()){
            result = new StmcResult(ResultCode.ERROR_NOT_READY);
            log.warn("<sendCodedData>: leave result[{}]", result.getError());
        }
        else{
            result = onSendCodedData(buf, size, time, mediumType);

            if (!result.isOk()) {
                log.warn("<sendCodedData>: FAILED[set send coded data.] mediumType[{}] result[{}]",
                              mediumType, result);
            }
        }

        return result;
    }

    public StmcResult setRecvBufferTime(long recvBufTime) {
        StmcResult result;
        if (!isInitialized()) {
            result = new StmcResult(ResultCode.ERROR_NOT_READY);
            log.warn("<setRecvBufferTime>: leave result[{}]", result.getError());
        }
        else {
            log.debug("<setRecvBufferTime>: enter");

            result = onSetRecvBufferTime(recvBufTime);
            if (!result.isOk()) {
                log.warn("<setRecvBufferTime>: FAILED[set receiver buffer time.] recvBufTime[{}] result[{}]",
                              recvBufTime, result);
            }
            log.debug("<setRecvBufferTime>: leave result[{}]", result);
        }

        return result;
    }

    public StmcResult setSendRate(Long maxRate, Long minRate) {
        StmcResult result;
        if (!isInitialized()) {
            result = new StmcResult(ResultCode.ERROR_NOT_READY);
            log.warn("<setSendRate>: leave result[{}]", result.getError());
        }
        else {
            log.debug("<setSendRate>: enter");

            // A null bound becomes -1 before it reaches the subclass; for example,
            // setSendRate(2000000L, null) calls onSetSendRate(2000000, -1).
            long max_rate = (maxRate != null) ? maxRate : -1;
            long min_rate = (minRate != null) ? minRate : -1;
            result = onSetSendRate(max_rate, min_rate);

            if (!result.isOk()) {
                log.warn("<setSendRate>: FAILED[set send rate.] maxRate[{}] minRate[{}]"+
                              " result[{}]", max_rate, min_rate, result);
            }
            log.debug("<setSendRate>: leave result[{}]", result);
        }

        return result;
    }

    public StmcResult setSendRtpPacketSize(long packetSize) {
        StmcResult result;
        if (!isInitialized()) {
            result = new StmcResult(ResultCode.ERROR_NOT_READY);
            log.warn("<setSendRtpPacketSize>: leave result[{}]", result.getError());
        }
        else {
            log.debug("<setSendRtpPacketSize>: enter");

            result = onSetSendRtpPacketSize(packetSize);
            if (!result.isOk()) {
                log.warn("<setSendRtpPacketSize>: FAILED[set send rtp packet size.] packetSize[{}]"+
                              " result[{}]", packetSize, result);
            }
            else{
                // Cached only after the subclass accepts it, so mRtpPacketSize matches the last
                // accepted size.
                mRtpPacketSize = packetSize;
            }
            log.debug("<setSendRtpPacketSize>: leave result[{}]", result);
        }

        return result;
    }

    /**
     * Needs only initialization and does not check isStreaming, so a second start calls
     * onStartStreaming again.
     */
    public StmcResult start() {
        StmcResult result;
        if (!isInitialized()) {
            result = new StmcResult(ResultCode.ERROR_NOT_READY);
            log.warn("<start>: leave result[{}]", result.getError());
        }
        else {
            log.debug("<start>: enter");
            result = startInternal(true);
            log.debug("<start>: leave result[{}]", result);
        }

        return result;
    }

    /**
     * Returns OK when initialized but not streaming, because stopInternal then does nothing.
     */
    public StmcResult stop() {
        StmcResult result;
        if (!isInitialized()) {
            result = new StmcResult(ResultCode.ERROR_NOT_READY);
            log.warn("<stop>: leave result[{}]", result.getError());
        }
        else {
            log.debug("<stop>: enter");
            result = stopInternal(true);
            log.debug("<stop>: leave result[{}]", result);
        }

        return result;
    }

    /**
     * Stops without a status change and uninitializes the subclass, but keeps config and listener,
     * so resumeStreaming can rebuild the session with a new config.
     */
    public StmcResult suspendStreaming() {
        log.debug("<suspendStreaming>: enter");

        StmcResult result;
        if (!isStreaming()) {
            result = new StmcResult(ResultCode.ERROR_NOT_READY);
            log.warn("<suspendStreaming>: FAILED[streaming is not running.] result[{}]", result.getError());
        }
        else {
            result = new StmcResult();
            result = stopInternal(false);
            if (result.isOk()) {
                // Runs only after a successful stop, so a failed stop leaves the subclass state in
                // place.
                onUninitializeStreaming();
            }
            log.debug("<suspendStreaming>: leave result[{}]", result);
        }

        return result;
    }

    /**
     * Order matters: stop first, which moves the status to STOPPED if streaming; then release the
     * subclass, set NONE, and clear params, which makes isInitialized false. The logger is shut
     * down last because every earlier step logs through it. Does nothing when not initialized.
     */
    public void uninitialize() {
        if (isInitialized()) {
            log.debug("<uninitialize>: enter");

            stop();
            onUninitializeStreaming();
            updateStatus(MediaStatus.NONE, MediaStatus.NONE, false);

            clearParam(false);
            log.info("<uninitialize>: leave");

            Log4jConfigurator.shutdownLogger(LOGGER_NAME);
            log = null;
        }
    }

    /**
     * Counts how many of the two media changed; for example, READY/READY to IDLING/IDLING counts
     * 2. The listener is told only when notify is true and the count is non-zero. Every call in
     * this class passes false, so these changes are stored and logged without a callback.
     */
    protected void updateStatus(MediaStatus statusVideo, MediaStatus statusAudio, boolean notify) {
                int neeNotifty = 0;

        if (!isDirectionTx()) {
          throw new NullPointerException();
        }
        if (!isDirectionTx()) {
          throw new NullPointerException();
        }

        if (this.statusVideo != statusVideo) {
            log.debug("<updateStatus>: Video[{} -> {}]",
                          this.statusVideo, statusVideo);
            this.statusVideo = statusVideo;
            neeNotifty += 1 ;
        }
        if (this.statusAudio != statusAudio) {
            log.debug("<updateStatus>: Audio[{} -> {}]",
                          this.statusAudio, statusAudio);
            this.statusAudio = statusAudio;
            neeNotifty += 1 ;
        }

        if (notify && neeNotifty != 0) {
            notifyStatus(this.statusVideo, this.statusAudio);
        }
    }

}
