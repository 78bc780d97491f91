/*
 * Implements the streaming SDK on top of four collaborators: a server control connection
 * (StreamingController), a media send engine (TxController), a rate estimator and a path-MTU
 * measurer. The caller's path is initialize, then connect, which starts a background
 * ConnectionTask whose callbacks (onConnected, onSubscribed, onDisconnected) report back through
 * the control listener. Once the server has pushed a stream setting, prepare builds a
 * SessionConfig from it, start moves to STREAMING, and sendCodedData feeds frames. A
 * StreamingState field gates the calls, and isInitialized is derived from logSetting being
 * non-null. retryLock guards connectRetry, callbackLock guards callbackSuppressed, and retries run
 * on a dedicated HandlerThread.
 */
package jp.co.draratro.promobile.streamingsdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rate.estimation.RateEstSetting;
import jp.co.draratro.promobile.streamingsdk.rateest.RateestController;
import jp.co.draratro.promobile.streamingsdk.streaming.StmcResult;
import jp.co.draratro.promobile.streamingsdk.streaming.TxController;
import jp.co.draratro.promobile.streamingsdk.streaming.TxStreamingControllerListener;
import jp.co.draratro.promobile.streamingsdk.streaming.mtu.PMtuChecker;
import jp.co.draratro.promobile.streamingsdk.streaming.mtu.PMtuCheckerWrapper;
import jp.co.draratro.promobile.streamingsdk.streaming.mtu.PMtuMeasurement;
import logging.Logger2;
import media.config.MediaConfig;
import media.config.SessionConfig;
import mtu.MtuData;
import util.NetUtils;
import jp.co.draratro.promobile.streamingsdk.streaming.MediaStatus;
import app.util.StringUtils;

/**
 * Serves both as the public transmitter API and as the StreamingCallback the control connection
 * calls into. Client calls and server events therefore read and write the same fields, and only
 * connectRetry and callbackSuppressed are taken under a lock.
 */
class StreamingSdkImpl extends StreamingTransmitter implements StreamingController.StreamingCallback
{
    /**
     * Lifecycle driven by this class. initialize gives INITIALIZED, prepare gives PREPARED and
     * start gives STREAMING. stop, disconnect and an unrecovered drop return to INITIALIZED. Rate
     * estimation enters a RATE_ESTIMATING variant and comes back to the state it left.
     */
    enum StreamingState
    {
        NONE,
        INITIALIZED,
        PREPARED,
        STREAMING,
        RATE_ESTIMATING,
        RATE_ESTIMATING_AFTER_PREPARED,
    }

    private IStreamingCtrlListener ctrlListener;
    private IStreamingListener streamingListener;
    private IStreamingDetectorListener detectorListener;
    private Context context;
    /**
     * Internal files directory. Assets are copied here, and the arc and parity-table paths written
     * into the engine config are resolved against it.
     */
    private String filesDir;
    private String externalFilesDir;

    /**
     * Placeholder until connect accepts a validated setting. Reconnects, redirects and retries all
     * reuse whatever is stored here.
     */
    StmtConnectSetting connectSetting = new StmtConnectSetting();
    /**
     * Replaced by connect and setStreamingCapability after validation, and passed again on every
     * reconnect.
     */
    StmtStreamingCapability streamingCapability = new StmtStreamingCapability();

    /**
     * Private copy of the last stream setting the server sent. Its presence is what
     * isReceivedValidStreamSetting reports and what prepare and startPathMtuDiscovery require; it
     * is nulled on stop requests and disconnects.
     */
    private StmtStreamSetting streamSetting;
    /**
     * Retry budget taken from the current stream setting. It is read and written only inside
     * retryLock because it is touched from both callbacks and the retry thread.
     */
    CcmConnectRetrySetting connectRetry;
    /**
     * Non-null while following a server redirect. onDisconnected checks it before any other case,
     * so a drop during a redirect always retries the redirect target first.
     */
    CcmConnectOtherCcmSetting redirectServer;
    Object retryLock = new Object();
    /**
     * Handler on retryThread; delayed reconnect attempts are posted here and all are removed in
     * disconnect.
     */
    private Handler retryHandler;
    private HandlerThread retryThread;

    private StreamingState state;
    private RateestController rateEstimator;
    protected Logger2 logger;
    private String loggerId;
    private StreamingController connection;
    private TxController streamingEngine;
    private TxStreamingControllerListener engineListener;
    private MediaStatus streamStatus;
    private PMtuMeasurement mtuDiscovery;
    /**
     * Local wish for server-side streaming control. It is sent on every connect and on each
     * successful authentication, so it can be set before connecting.
     */
    private boolean streamingControlEnabled = false;
    /**
     * The timeout given to initialize. startConnect passes it to setDefaultMtu for each new
     * connection, and releaseResources resets it to 1340.
     */
    private long connectTimeout = 1340L;
    /**
     * Last RTP packet size the engine accepted, or null when none was set since initialize. It
     * seeds both engine initialization in prepare and the MTU measurement.
     */
    private Long packetSize = null;
    /**
     * True when authentication succeeded before the server's property subscription was confirmed,
     * so onConnected must be delivered later by onSubscribed.
     */
    private boolean connectPending = false;
    private final boolean defaultFlag = true;
    private StmtLogSetting logSetting;
    /**
     * Files copied from the APK assets into filesDir at initialize; buildEngineConfig points the
     * engine at these names.
     */
    private static final List<String> requiredAssetFiles =
            Arrays.asList("arc_extm.conf", "prty_tbl_5e-6.dat");
    /**
     * Shared by all instances so each initLogger call gets a distinct logger id: id1, id2 and so
     * on.
     */
    private static AtomicInteger loggerIdCounter = new AtomicInteger();

    /**
     * Network snapshot taken on successful authentication. onDisconnected only schedules a retry
     * while the current network still equals this snapshot.
     */
    NetworkMonitor.ConnectionData connectedServiceId;

    private Integer rtpPortVideo = null;
    private Integer rtpPortAudio = null;
    private Float frameRateHint = null;
    private Long bitrateHint = null;
    private Long delayHint = null;

    /**
     * When true, notifyDisconnected skips ctrlListener.onDisconnected. It is set after a failed
     * transport connect so that a connect failure is not also reported as a disconnect.
     */
    private Boolean callbackSuppressed = false;
    private final Object callbackLock = new Object();

    /**
     * Starts in NONE. Nothing is usable until initialize succeeds, because every public method
     * tests isInitialized.
     */
    public StreamingSdkImpl()
    {
        setState(StreamingState.NONE);
    }

    /**
     * Convenience overload using the default timeout of 1340, the same value releaseResources
     * restores.
     */
    @Override
    public StmtResult initialize(IStreamingCtrlListener ctrlListener,
                                 IStreamingListener listener,
                                 Context context,
                                 StmtLogSetting logSetting)
    {
        long timeout = 1340L;
        return initialize(ctrlListener, listener, context, logSetting, timeout);
    }

    /**
     * Steps run in order: argument checks, asset copy, logger, listeners, then rate estimator and
     * retry thread. Only a fully successful run sets logSetting and so makes isInitialized true.
     */
    @Override
    public StmtResult initialize(IStreamingCtrlListener ctrlListener,
                                 IStreamingListener listener,
                                 Context context,
                                 StmtLogSetting logSetting,
                                 long timeout)
    {
        if (ctrlListener == null)
        {
            return (new StmtResult(StmtConstants.ErrorType.INVALID_ARG)).createDetail("ctrlListener is null.");
        }
        if (listener == null)
        {
            return (new StmtResult(StmtConstants.ErrorType.INVALID_ARG)).createDetail("listener is null.");
        }

        // A second initialize without uninitialize is rejected, so the logger, estimator and retry
        // thread are never created twice.
        if (isInitialized())
        {
            return new StmtResult(StmtConstants.ErrorType.ALREADY_INITIALIZED);
        }

        // A default-constructed setting still has to pass validateLogSetting inside initLogger. If
        // its defaults fail that check, initialize returns INVALID_ARG.
        if (logSetting == null)
        {
            logSetting = new StmtLogSetting();
        }
        this.context = context;
        filesDir = this.context.getFilesDir().getPath();
        File externalDir = this.context.getExternalFilesDir(null);
        // getExternalFilesDir can return null when shared storage is unavailable, so the path is
        // kept as null instead of dereferenced.
        externalFilesDir = (externalDir != null) ? externalDir.getPath() : null;

        // copy asset files
        copyAssets(this.context, requiredAssetFiles);

        // Assets are copied before this logger exists, which is why copyAssets reports failures
        // through android.util.Log. initLogger reuses an existing logger if one is already set.
        StmtResult result = initLogger(logSetting);
        if (result.isOK())
        {
            // START_log
            logger.info("Mobile Streaming SDK version 1.4.5");
            logger.debug("<initialize>: enter.");

            // Each listener setter returns a result. The streaming listener setter is what moves
            // the state from NONE to INITIALIZED.
            result = setCtrlListener(ctrlListener);
            if (result.isOK())
            {
                result = setStreamingListener(listener);
                if (result.isOK())
                {
                    // Assigning logSetting is the point at which isInitialized turns true, so it
                    // happens only after both listeners are stored.
                    this.logSetting = logSetting;
                }
                else
                {
                    logger.errorFormat("<initialize>: FAILED[streaming function init.] result[{}]", result);
                }
            }
            else
            {
                logger.errorFormat("<initialize>: FAILED[streaming control function init.] result[{}]", result);
            }

            if (result.isOK() == false)
            {
                releaseResources();
            }
            else
            {
                // packetSize is cleared so a new session does not inherit an RTP size from a
                // previous initialization.
                connectTimeout = timeout;
                packetSize = null;
            }
        }

        if (result.isOK())
        {
            // The estimator and retry thread are created only on success. releaseResources later
            // unregisters the estimator and quits the thread.
            rateEstimator = new RateestController(logger, logSetting);
            rateEstimator.register();

            retryThread = new HandlerThread("connectRetry");
            retryThread.start();
            retryHandler = new Handler(retryThread.getLooper());
        }

        if (result.isOK())
        {
            // END_log
            logger.debugFormat("<initialize>: leave. result[{}]", result);
        }

        return result;
    }

    /**
     * No-op when not initialized; otherwise tears down engine, connection, estimator, retry thread
     * and logger through releaseResources.
     */
    @Override
    public void uninitialize()
    {
        if (isInitialized() == false)
        {
            return;
        }

        releaseResources();
    }

    @Override
    public boolean isInitialized()
    {
        // Initialization is inferred from logSetting alone. That field is set last in initialize
        // and cleared in releaseResources only after stop and disconnect have run, since both of
        // those return early when it is null.
        return logSetting != null;
    }

    private StmtResult setCtrlListener(IStreamingCtrlListener ctrlListener)
    {
        StmtResult result = new StmtResult(StmtConstants.ErrorType.OK);
        this.ctrlListener = ctrlListener;
        return result;
    }

    /**
     * Always succeeds and moves the state to INITIALIZED, which is the state prepare, rate
     * estimation and the connect paths expect.
     */
    private StmtResult setStreamingListener(IStreamingListener listener)
    {
        StmtResult result = new StmtResult();

        if (result.isOK())
        {
            streamingListener = listener;
            setState(StreamingState.INITIALIZED);
        }
        else
        {
            stopAndReset();
        }

        return result;
    }

    /**
     * The flag is stored even when not connected, because startConnect and onConnected send it
     * later. When connected, the server is updated at once, and any running rate estimation is
     * stopped and reported to the server as inactive.
     */
    @Override
    public StmtResult enableStreamingControl(boolean enable)
    {
        if (isInitialized() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
        }

        logger.debugFormat("<enableStreamingControl>: enter. enable[{}]", enable);

        streamingControlEnabled = enable;
        if (isConnected())
        {
            connection.updateStreamingStatus(enable, isState(StreamingState.STREAMING));

            // stop rate estimation if it is running
            if (this.state == StreamingState.RATE_ESTIMATING ||
                    this.state == StreamingState.RATE_ESTIMATING_AFTER_PREPARED)
            {
                onRateEstStopped();
                connection.setEstimationStatus(false);
            }
        }

        logger.debug("<enableStreamingControl>: leave.");

        return new StmtResult();
    }

    /**
     * Reports the server connection's own flag, not streamingControlEnabled, so it is false
     * whenever there is no live connection.
     */
    @Override
    public boolean isEnabledStreamingControl()
    {
        return (isInitialized() == true && isConnected() == true &&
                    connection != null && connection.isStreamingEnabled() == true);
    }

    /**
     * Returns as soon as the connection task is launched. An OK result only means the settings
     * passed validation; the real outcome arrives later through ctrlListener.onConnected, with an
     * error result on failure.
     */
    @Override
    public StmtResult connect(StmtConnectSetting connectSetting, StmtStreamingCapability streamingCapability)
    {
        if (isInitialized() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
        }

        logger.debug("<connect>: enter.");
        if(isConnected())
        {
            return new StmtResult(StmtConstants.ErrorType.ALREADY_CONNECTED);
        }

        // Connect settings are validated before the capability, and nothing is stored unless both
        // pass. Example: a vendorId of three hex digits is rejected before the capability is even
        // looked at.
        StmtResult result = validateConnectSetting(connectSetting);
        if(result.isOK())
        {
            result = validateCapability(streamingCapability);
            if(result.isOK())
            {
                this.connectSetting = connectSetting;
                this.streamingCapability = streamingCapability;

                // create controller
                startConnect(connectSetting, streamingCapability);
            }
        }

        // END_log
        logger.debugFormat("<connect>: leave. result[{}]", result);

        return result;
    }

    /**
     * A failed connection task is routed into onDisconnected, so failed attempts go through the
     * same redirect and retry decisions as a dropped session.
     */
    private void onConnectTaskDone(boolean result)
    {
        if (!result)
        {
            onDisconnected();
        }
    }

    /**
     * Cases are tested in priority order: an active redirect, then a retry while streaming, then a
     * streaming teardown, then a plain disconnect. Only the last two notify the listener, and only
     * if callbackSuppressed is false.
     */
    @Override
    public void onDisconnected()
    {
        if (redirectServer != null)
        {
            // While redirectServer is set, every drop goes back to reconnectToOtherServer, which
            // spends the redirect retry budget before falling back to the original server.
            reconnectToOtherServer();
        }
        else if (isState(StreamingState.STREAMING) && streamStatus == MediaStatus.STREAMING
                && isRetryPending() && connectedServiceId.equals(NetworkMonitor.getConnectionCopy()))
        {
            logger.debug("onDisconnect :connectRetryUcm");
            scheduleConnectRetry();
        }
        else if (isState(StreamingState.STREAMING))
        {
            // Unrecoverable drop while streaming. The engine is stopped but not uninitialized, the
            // state returns to INITIALIZED, MTU measurement is cancelled, and the client is told
            // streaming stopped before it is told of the disconnect.
            logger.debug("onDisconnect :stopStreaming");
            if (streamingEngine != null)
            {
                streamingEngine.stop();
            }
            setState(StreamingState.INITIALIZED);
            if (mtuDiscovery != null)
            {
                mtuDiscovery.stopMeasure();
                mtuDiscovery.unregister();
                mtuDiscovery = null;
            }
            ctrlListener.onStopStreaming();
            clearStreamSetting();
            notifyDisconnected();
        }
        else
        {
            // Not streaming: any rate estimation is stopped, but the state is left as it is. The
            // stored setting is dropped and the disconnect is reported.
            logger.debug("onDisconnect :-");
            if (rateEstimator != null)
            {
                logger.debug("onDisconnect :stopOpusRateest");
                rateEstimator.stop();
            }
            clearStreamSetting();
            notifyDisconnected();
        }
    }

    /**
     * Client-initiated teardown. Unlike onDisconnected, it never calls the control listener, and
     * it also cancels pending retries so no reconnect fires afterwards.
     */
    @Override
    public void disconnect()
    {
        if (isInitialized() == false)
        {
            return;
        }

        logger.debug("<disconnect>: enter.");

        if(isState(StreamingState.STREAMING))
        {
            if(streamingEngine != null)
            {
                streamingEngine.stop();
            }
        }

        // The state is forced to INITIALIZED from any state, including PREPARED and the
        // rate-estimating states. A later prepare therefore has to rebuild the engine.
        setState(StreamingState.INITIALIZED);

        if (mtuDiscovery != null)
        {
            mtuDiscovery.stopMeasure();
            mtuDiscovery.unregister();
            mtuDiscovery = null;
        }

        if (retryHandler != null)
        {
            // A null token removes every posted runnable, which cancels any scheduled
            // retryConnect.
            retryHandler.removeCallbacksAndMessages(null);
        }

        // The stored stream setting is cleared only when a live connection existed. After a silent
        // drop, onDisconnected has already cleared it.
        if (isConnected())
        {
            connection.release();
            connection = null;
            clearStreamSetting();
        }

        logger.debug("<disconnect>: leave.");
    }

    @Override
    public boolean isConnected()
    {
        // Both tests are needed because the connection object survives transport loss until it is
        // released.
        return connection != null && connection.isConnected();
    }

    @Override
    public boolean isReceivedValidStreamSetting()
    {
        return streamSetting != null;
    }

    @Override
    public boolean isPrepared()
    {
        return isPreparedOrStreaming();
    }

    /**
     * PREPARED or STREAMING are the states in which streamingEngine has been initialized; the
     * change* methods use this test before touching the engine.
     */
    private boolean isPreparedOrStreaming()
    {
        return (state == StreamingState.PREPARED || state == StreamingState.STREAMING);
    }

    @Override
    public boolean isStreaming()
    {
        return isState(StreamingState.STREAMING);
    }

    /**
     * The server asked to stop. The setting is dropped so prepare fails until a new one arrives;
     * the engine itself is left to the client, which is expected to call stop.
     */
    @Override
    public void onStreamStopped()
    {
        clearStreamSetting();
        ctrlListener.onStopStreaming();
    }

    /**
     * The copy is stored before the listener runs, so the client can call prepare from inside
     * onStartStreaming.
     */
    @Override
    public void onStreamStartRequested(StmtStreamSetting streamSetting)
    {
        applyStreamSetting(streamSetting);
        ctrlListener.onStartStreaming(streamSetting);
    }

    @Override
    public void onThumbnailStopped()
    {
        ctrlListener.onStopThumbnail();
    }

    @Override
    public void onThumbnailSettingReceived(StmtThumbnailSetting thumbnailSetting)
    {
        ctrlListener.onStartThumbnail(thumbnailSetting);
    }

    /**
     * Checks run in order: initialized, connected, not already prepared or streaming, stream
     * setting present. Then a fresh engine of the type chosen by the connection is created and
     * initialized from buildEngineConfig. Only full success moves the state to PREPARED.
     */
    @Override
    public StmtPrepareResult prepare()
    {
        StmtPrepareResult result = new StmtPrepareResult();

        if (isInitialized() == false)
        {
            result.setError(StmtConstants.ErrorType.NOT_INITIALIZED);
            return result;
        }

        logger.debug("<prepare>: enter.");
        if (isConnected() == false)
        {
            result.setError(StmtConstants.ErrorType.NOT_CONNECTED);
            result.createDetail("not connected to streaming server.");
            return result;
        }
        if (isPreparedOrStreaming())
        {
            result.setError(StmtConstants.ErrorType.INVALID_STREAMING_STATUS);
            result.createDetail("streaming status is already PREPARED.");
            return result;
        }
        if (streamSetting == null)
        {
            result.setError(StmtConstants.ErrorType.INVALID_STREAMSETTING);
            result.createDetail("not received streamsetting from streaming server.");
            return result;
        }

        // An engine left from an earlier prepare is uninitialized before it is replaced, so only
        // one engine instance is ever live.
        if (streamingEngine != null)
        {
            streamingEngine.uninitialize();
        }
       // createInstance returning null, for example for a controller type it cannot build, is
       // reported as UNKNOWN.
       streamingEngine = TxController.createInstance(connection.getControllerType());
        if (streamingEngine != null)
        {
            // create session config
            Pair<StmtResult, SessionConfig> configPair = buildEngineConfig();
            // copy takes over the config result, which is INVALID_STREAMSETTING if the stream
            // setting is missing.
            result.copy(configPair.first);
            if (result.isOK())
            {
                // init
                SessionConfig config = configPair.second;
                // Recreating the listener also resets streamStatus to NONE, so the first STREAMING
                // status from the new engine fires onPacketReceived.
                createEngineListener();
                // packetSize is null unless changeRtpPacketSize succeeded earlier in this
                // initialization or the MTU check applied a size.
                StmcResult engineResult = streamingEngine.initialize(config, packetSize, engineListener);
                applyEngineResult(result, engineResult);
                if (result.isOK())
                {
                    // The maximum rate reported to the client is the video QoS max rate from the
                    // config. Example: a stream bitrate of 2000 kbps gives 2000000. It is 0 when
                    // the setting carries no video encoding.
                    int max = getVideoPacketSize(config);
                    result.setMaxRate(max);
                    setState(StreamingState.PREPARED);
                }
            }
        }
        else
        {
            result.setError(StmtConstants.ErrorType.UNKNOWN);
        }

        if (result.isOK() == false)
        {
            logger.errorFormat("<prepare>: FAILED. result[{}]", result);
        }

        logger.debugFormat("<prepare>: leave. result[{}]", result);

        return result;
    }

    /**
     * Only PREPARED is accepted. RATE_ESTIMATING_AFTER_PREPARED is refused until estimation stops
     * and the state returns to PREPARED.
     */
    @Override
    public StmtResult start()
    {
        if (isInitialized() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
        }

        logger.debug("<start>: enter.");
        StmtResult result = new StmtResult();

        if(isConnected() == false)
        {
            result.setError(StmtConstants.ErrorType.NOT_CONNECTED);
            result.createDetail("not connected to streaming server.");
            return result;
        }
        if (isState(StreamingState.PREPARED) == false)
        {
            result.setError(StmtConstants.ErrorType.INVALID_STREAMING_STATUS);
            result.createDetail("streaming status is not PREPARED.");
            return result;
        }

        StmcResult engineResult = streamingEngine.start();
        applyEngineResult(result, engineResult);
        if (result.isOK())
        {
            setState(StreamingState.STREAMING);
        }
        else
        {
            logger.errorFormat("<start>: FAILED. result[{}]", result);
        }
        logger.debugFormat("<start>: leave. result[{}]", result);

        return result;
    }

    /**
     * Tears down the engine and any MTU measurement but keeps the server connection. It always
     * returns OK once initialized, whatever the prior state.
     */
    @Override
    public StmtResult stop()
    {
        if (isInitialized() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
        }

        logger.debug("<stop>: enter.");

        if(streamingEngine != null)
        {
            streamingEngine.uninitialize();
            streamingEngine = null;
        }

        // Clearing streamStatus makes the retry test in onDisconnected fail until a new engine
        // reports STREAMING.
        streamStatus = null;

        setState(StreamingState.INITIALIZED);

        if (mtuDiscovery != null)
        {
            mtuDiscovery.stopMeasure();
            mtuDiscovery.unregister();
            mtuDiscovery = null;
        }

        return new StmtResult();
    }

    /**
     * Accepted in PREPARED as well as STREAMING. The second setSendRate argument is passed as
     * null, the same as in onStreamChangeSettingReceived.
     */
    @Override
    public StmtResult changeMaxBitrate(long maxRate)
    {
        if (isInitialized() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
        }

        logger.debug("<changeMaxBitrate>: enter.");
        StmtResult result = new StmtResult();

        if(isPreparedOrStreaming())
        {
            StmcResult engineResult = streamingEngine.setSendRate(maxRate, null);
            applyEngineResult(result, engineResult);
            if (result.isOK() == false)
            {
                logger.warnFormat("<changeMaxBitrate>: FAILED. result[{}] maxRate[{}]", result, maxRate);
            }
        }
        else
        {
            result.setError(StmtConstants.ErrorType.INVALID_STREAMING_STATUS);
            result.createDetail("streaming status is not STREAMING.");
            logger.warn("<changeMaxBitrate>: FAILED[Not streaming.].");
        }
        logger.debugFormat("<changeMaxBitrate>: leave. result[{}]", result);

        return result;
    }

    /**
     * The size is remembered only when the engine accepts it. The next prepare and the next MTU
     * measurement then start from it.
     */
    @Override
    public StmtResult changeRtpPacketSize(long packetSize)
    {
        if (isInitialized() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
        }

        logger.debug("<changeRtpPacketSize>: enter.");
        StmtResult result = new StmtResult();

        if(isPreparedOrStreaming())
        {
            StmcResult engineResult = streamingEngine.setSendRtpPacketSize(packetSize);
            applyEngineResult(result, engineResult);
            if(result.isOK() == false)
            {
                logger.warnFormat("<changeRtpPacketSize>: FAILED. result[{}] packetSize[{}]", result, packetSize);
            }
            else
            {
                this.packetSize = packetSize;
            }
        }
        else
        {
            result.setError(StmtConstants.ErrorType.INVALID_STREAMING_STATUS);
            result.createDetail("streaming status is not STREAMING.");
            logger.warn("<changeRtpPacketSize>: FAILED[Not streaming.].");
        }
        logger.debugFormat("<changeRtpPacketSize>: leave. result[{}]", result);

        return result;
    }

    /**
     * Forwarded to the engine unchanged. No local copy is kept, so a later prepare uses the delay
     * from the stream setting again.
     */
    @Override
    public StmtResult changeReceivingBufferTime(long receivingBufferTime)
    {
        if (isInitialized() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
        }

        logger.debug("<changeReceivingBufferTime>: enter.");
        StmtResult result = new StmtResult();

        if(isPreparedOrStreaming())
        {
            StmcResult engineResult = streamingEngine.setRecvBufferTime(receivingBufferTime);
            applyEngineResult(result, engineResult);
            if(result.isOK() == false)
            {
                logger.warnFormat("<changeReceivingBufferTime>: FAILED. result[{}] receivingBufferTime[{}]", result, receivingBufferTime);
            }
        }
        else
        {
            result.setError(StmtConstants.ErrorType.INVALID_STREAMING_STATUS);
            result.createDetail("streaming status is not STREAMING.");
            logger.warn("<changeReceivingBufferTime>: FAILED[Not streaming.].");
        }
        logger.debugFormat("<changeReceivingBufferTime>: leave. result[{}]", result);

        return result;
    }

    /**
     * Arguments are checked before initialization, so bad input reports INVALID_ARG even on an
     * uninitialized SDK. There is no enter or leave logging because this runs once per frame.
     */
    @Override
    public StmtResult sendCodedData(ByteBuffer data, int dataBufferSize, long rtpTimestamp, StmtConstants.MediaType mediaType)
    {
        if (data == null)
        {
            return (new StmtResult(StmtConstants.ErrorType.INVALID_ARG)).createDetail("data is null.");
        }
        if (dataBufferSize <= 0)
        {
            return (new StmtResult(StmtConstants.ErrorType.INVALID_ARG)).createDetail("size is 0.");
        }
        if (mediaType == null)
        {
            return (new StmtResult(StmtConstants.ErrorType.INVALID_ARG)).createDetail("mediaType is null.");
        }
        if (isInitialized() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
        }

        StmtResult result = new StmtResult();
        if(isState(StreamingState.STREAMING))
        {
            // Any media type other than VIDEO is sent as audio.
            StmcResult engineResult = streamingEngine.sendCodedData(data, dataBufferSize, rtpTimestamp, toMediaType(mediaType));
            applyEngineResult(result, engineResult);
            if(result.isOK() == false)
            {
                logger.warnVarargs("<sendCodedData>: FAILED. result[{}] size[{}] rtpTimestamp[{}] mediaType[{}]", result, dataBufferSize, rtpTimestamp, mediaType);
            }
        }
        else
        {
            result.setError(StmtConstants.ErrorType.INVALID_STREAMING_STATUS);
            result.createDetail("streaming status is not STREAMING.");
            logger.warn("<sendCodedData>: FAILED[Not streaming.].");
        }

        return result;
    }

    /**
     * Needs only a live connection, not PREPARED or STREAMING, because thumbnails travel over the
     * control connection rather than the engine.
     */
    @Override
    public StmtResult sendThumbnail(ByteBuffer data)
    {
        if (data == null)
        {
            return (new StmtResult(StmtConstants.ErrorType.INVALID_ARG)).createDetail("buffer is null.");
        }
        if (isInitialized() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
        }

        logger.debug("<sendThumbnail>: enter.");
        if(isConnected() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_CONNECTED);
        }
        connection.sendThumbnail(data);
        StmtResult result = new StmtResult();
        logger.debugFormat("<sendThumbnail>: leave. [{}]", result);

        return result;
    }

    /**
     * The list is checked for null or empty before initialization, and then forwarded to the
     * server connection as given.
     */
    @Override
    public StmtResult setVideoCodecs(List<StmtConstants.VideoCodec> codecList)
    {
        if(isEmptyCollection(codecList))
        {
            return (new StmtResult(StmtConstants.ErrorType.INVALID_ARG)).createDetail("codecs is null or empty.");
        }
        if (isInitialized() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
        }

        logger.debugFormat("<setVideoCodecs>: enter. codecs[{}]", codecList);
        if(isConnected() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_CONNECTED);
        }
        StmtResult result = connection.setVideoCodecs(codecList);
        logger.debugFormat("<setVideoCodecs>: leave. result[{}]", result);

        return result;
    }

    @Override
    public StmtResult setResolutions(List<StmtConstants.Resolution> resolutionList)
    {
        if(isEmptyCollection(resolutionList))
        {
            return (new StmtResult(StmtConstants.ErrorType.INVALID_ARG)).createDetail("resolutions is null or empty.");
        }
        if (isInitialized() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
        }

        logger.debugFormat("<setResolutions>: enter. resolutions[{}]", resolutionList);

        if(isConnected() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_CONNECTED);
        }
        StmtResult result = connection.setResolutions(resolutionList);
        logger.debugFormat("<setResolutions>: leave. result[{}]", result);

        return result;
    }

    /**
     * The frame-rate list goes to the connection as given. The server's reply, not local state,
     * decides the result.
     */
    @Override
    public StmtResult setFrameRates(List<StmtConstants.FrameRate> frameRateList)
    {
        if(frameRateList.isEmpty())
        {
            return (new StmtResult(StmtConstants.ErrorType.INVALID_ARG)).createDetail("frameRate list is empty.");
        }
        if (isInitialized() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
        }

        logger.debugFormat("<setFrameRates>: enter. frameRate[{}]", frameRateList);

        if(isConnected() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_CONNECTED);
        }
        StmtResult result = connection.setFrameRates(frameRateList);
        logger.debugFormat("<setFrameRates>: leave. result[{}]", result);

        return result;
    }

    /**
     * The nested codec, resolution, frame-rate map is validated before the initialization check,
     * the same rules connect applies to a capability.
     */
    @Override
    public StmtResult setBitrateRanges(Map<StmtConstants.VideoCodec, Map<StmtConstants.Resolution, Map<StmtConstants.FrameRate, StmtBitrateRange>>> bitrateRanges)
    {
        StmtResult result = validateBitrateRanges(bitrateRanges);
        if(result.isOK() == false)
        {
            return result;
        }
        if (isInitialized() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
        }

        logger.debugFormat("<setBitrateRanges>: enter. bitrateRanges[{}]", bitrateRanges);

        if(isConnected() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_CONNECTED);
        }
        result = connection.setBitrateRangeMap(bitrateRanges);
        logger.debugFormat("<setBitrateRanges>: leave. result[{}]", result);

        return result;
    }

    @Override
    public StmtResult setEstimatedBitrateRanges(Map<StmtConstants.VideoCodec, Map<StmtConstants.Resolution, Map<StmtConstants.FrameRate, StmtBitrateRange>>> estimatedBitrateRanges)
    {
        StmtResult result = validateBitrateRanges(estimatedBitrateRanges);
        if(result.isOK() == false)
        {
            return result;
        }
        if (isInitialized() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
        }

        logger.debugFormat("<setEstimatedBitrateRanges>: enter. estimatedBitrateRanges[{}]", estimatedBitrateRanges);

        if(isConnected() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_CONNECTED);
        }
        result = connection.setEstimatedBitrateRangeMap(estimatedBitrateRanges);

        logger.debugFormat("<setEstimatedBitrateRanges>: leave. result[{}]", result);

        return result;
    }

    /**
     * The location is forwarded without validation; only initialization and connection are
     * checked.
     */
    @Override
    public StmtResult setLocationData(StmtLocation location)
    {
        if (isInitialized() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
        }
        if(isConnected() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_CONNECTED);
        }

        logger.debugFormat("<setLocationData>: enter. location[{}]", location);

        StmtResult result = connection.setLocation(location);

        logger.debugFormat("<setLocationData>: leave. result[{}]", result);

        return result;
    }

    /**
     * Stored locally before it is sent, so later reconnects and retries advertise the new
     * capability. A validation failure keeps the old one.
     */
    @Override
    public StmtResult setStreamingCapability(StmtStreamingCapability streamingCapability)
    {
        if (isInitialized() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
        }

        logger.debugFormat("<setcapability>: enter. capability[{}]", streamingCapability);

        if(isConnected() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_CONNECTED);
        }

        StmtResult result = validateCapability(streamingCapability);
        if (result.isOK())
        {
            this.streamingCapability = streamingCapability;
            StmtResult controllerResult = connection.setStreamingCapability(streamingCapability);
            logger.debugFormat("<setStreamingCapability>: leave. result[{}]", controllerResult);
            return controllerResult;
        }

        return result;
    }

    /**
     * Estimation is allowed only from INITIALIZED or PREPARED, and the state records which one so
     * onRateEstStopped can return to it. Any other state logs an error and ignores the request, so
     * neither the estimator nor the listener is started.
     */
    @Override
    public void onRateEstSettingReceived(RateEstSetting setting)
    {
        logger.debug("onRateEstStart " + " this = " + this);

        switch (state)
        {
            case INITIALIZED:
                setState(StreamingState.RATE_ESTIMATING);
                break;

            case PREPARED:
                setState(StreamingState.RATE_ESTIMATING_AFTER_PREPARED);
                break;

            default:
                logger.error("illegal streaming request status.");
                return;
        }

        // The estimator reads its config file arc.conf from the internal files directory.
        setting.setArcConfDirPath(filesDir);
        setting.setArcConfFile("arc.conf");
        rateEstimator.start(setting);
        ctrlListener.onStartRateEstimation();
    }

    /**
     * The estimator is stopped before the state check, so it stops even from an unexpected state,
     * but in that case the listener is not told.
     */
    @Override
    public void onRateEstStopped()
    {
        logger.debug("onRateEstStop " + " this = " + this);

        rateEstimator.stop();

        switch (state)
        {
            case RATE_ESTIMATING:
                setState(StreamingState.INITIALIZED);
                break;
            case RATE_ESTIMATING_AFTER_PREPARED:
                setState(StreamingState.PREPARED);
                break;

            default:
                logger.error("illegal streaming request status.");
                return;
        }

        ctrlListener.onStopRateEstimation();
    }

    /**
     * Needs no initialize. Detection runs as an async task with the current loggerId, which is
     * null before the first initLogger, and the result reaches the listener through
     * notifyVideoEncoderDetected.
     */
    @Override
    public StmtResult detectVideoEncoderCharacteristic(IStreamingDetectorListener listener)
    {
        if (listener == null)
        {
            return (new StmtResult(StmtConstants.ErrorType.INVALID_ARG)).createDetail("listener is null.");
        }

        detectorListener = listener;

        VideoEncoderDetectTask task = new VideoEncoderDetectTask(data -> notifyVideoEncoderDetected(data));
        task.execute(loggerId);

        return new StmtResult();
    }

    /**
     * Only sends the request. Progress and outcome come back through onStreamStartRequestStarted
     * and onStreamStartRequestFinished.
     */
    @Override
    public StmtResult requestStreamingStart()
    {
        if (isInitialized() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
        }

        if(isConnected() == false)
        {
            StmtResult result = new StmtResult(StmtConstants.ErrorType.NOT_CONNECTED);
            result.createDetail("not connected to streaming server.");
            return result;
        }

        connection.requestStartStreaming();
        return new StmtResult();
    }

    @Override
    public StmtResult requestStreamingStop()
    {
        if (isInitialized() == false)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
        }

        if(isConnected() == false)
        {
            StmtResult result = new StmtResult(StmtConstants.ErrorType.NOT_CONNECTED);
            result.createDetail("not connected to streaming server.");
            return result;
        }

        connection.requestStopStreaming();
        return new StmtResult();
    }

    /**
     * Tests only that a connection object exists, not initialization or transport state. Having no
     * connection is reported as NOT_INITIALIZED.
     */
    @Override
    public StmtResult resetTxStatus()
    {
        if (connection == null)
        {
            return new StmtResult(StmtConstants.ErrorType.NOT_INITIALIZED);
        }

        connection.resetStreamingTxStatus();
        return new StmtResult();
    }

    /**
     * Synchronized and single-shot: while a measurement object exists, further calls return
     * NOT_READY. Without a stored stream setting it returns UNKNOWN. The measurement clears itself
     * in onMeasured.
     */
    @Override
    public synchronized StmtResult startPathMtuDiscovery()
    {
        if (mtuDiscovery == null)
        {
            Pair<StmtResult, SessionConfig> configPair = buildEngineConfig();
            if (configPair.first.isOK())
            {
                SessionConfig config = configPair.second;
                mtuDiscovery = new PMtuMeasurement()
                {
                    // Called when measurement ends. A fully successful check may push the new
                    // packet size to the engine and reports MTU data to the server; the client is
                    // then given a result, and the measurer unregisters and clears the field so
                    // another run can start.
                    @Override
                    protected void onMeasured(PMtuCheckerWrapper.ResultCode result, int status, int mtu, int packet, boolean isUpdated, int margin)
                    {
                        StreamingSdkImpl.this.logger.info("Path MTU Check Finished. result=" + result + " check result=" + status + " mtuSize=" + mtu + " payloadSize=" + packet);
                        StmtPathMtuResult mtuResult;
                        if (PMtuCheckerWrapper.ResultCode.OK.equals(result))
                        {
                            if (status == PMtuChecker.PMTU_CHECK_RESULT_OK)
                            {
                                // changeRtpPacketSize only succeeds in PREPARED or STREAMING, and
                                // its result is not checked here, so in other states only the
                                // measurer's own size is updated.
                                if (isUpdated)
                                {
                                    StreamingSdkImpl.this.changeRtpPacketSize(packet);
                                }
                                setMtuSize(packet);
                                // The size sent to the server is the measurer's maximum plus the
                                // margin it reported.
                                MtuData mtuData = new MtuData(mtu, getMaxSize() + margin);
                                connection.setMtuData(mtuData);
                            }
                            // A completed check is reported as OK even when the check status is
                            // not OK; the status goes into the detail so the client can tell these
                            // cases apart.
                            mtuResult = new StmtPathMtuResult(mtu, getMaxSize() + margin, packet);
                            mtuResult.setError(StmtConstants.ErrorType.OK);
                            mtuResult.createDetail(status, "");

                        }
                        else
                        {
                            // If the measurement itself failed, all three sizes are -1 and the
                            // error is UNKNOWN.
                            mtuResult = new StmtPathMtuResult(-1, -1, -1);
                            mtuResult.setError(StmtConstants.ErrorType.UNKNOWN);
                            mtuResult.createDetail(status, "");

                        }
                        ctrlListener.onFinishPathMtuDiscovery(mtuResult);
                        unregister();
                        StreamingSdkImpl.this.mtuDiscovery = null;
                    }
                };
                mtuDiscovery.setLogger(StmtLogger.getLogger(loggerId));
                // The IP header overhead depends on whether the stream address is IPv6.
                int headerOverhead = NetUtils.getIpHeaderSize(NetUtils.isIpv6Address(streamSetting.getAddress()));

                // The server's minimum MTU is the floor of the search.
                mtuDiscovery.setSizes((int) streamSetting.getMinimumMtu(), headerOverhead);

                // A packet size already applied in this initialization seeds the measurement.
                if (packetSize != null)
                {
                    mtuDiscovery.setMtuSize(packetSize.intValue());
                }

                mtuDiscovery.register();
                // The server is told the minimum MTU first, and is sent the measured value only if
                // the check succeeds.
                MtuData mtuData = new MtuData((int)streamSetting.getMinimumMtu());
                connection.setMtuData(mtuData);
                int bitrate = getVideoMaxBitrate(config);
                // The log level comes from the same SessionConfig the engine would use, so
                // measurement logs follow the SDK log setting.
                mtuDiscovery.startMeasure(streamSetting.getAddress(), (int) streamSetting.getPort(), logSetting.getDirPath(), config.getLogLevel());

                return new StmtResult();
            }
            return new StmtResult(StmtConstants.ErrorType.UNKNOWN);
        }

        return new StmtResult(StmtConstants.ErrorType.NOT_READY);
    }

    /**
     * teaman is matched as a wildcard against the configured host, and b reports whether the
     * transport connection succeeded. On failure with spare certificates, it retries with the next
     * one. Otherwise the host name is checked when required, and only then is basic authentication
     * sent.
     */
    @Override
    public void onConnected(String teaman, Boolean b) {
        if (connection == null)
        {
            return;
        }

        synchronized (callbackLock)
        {
            // A failed transport connection suppresses the disconnect callback, so the client sees
            // one failed-connect result instead of a failure followed by onDisconnected.
            callbackSuppressed = !b;
        }
        if (b == false)
        {
            // Certificates are tried in list order. Example: with three, a failure removes the
            // first and reconnects with the second, and a failure with only one left falls through
            // to the failure path below.
            if (connectSetting.getCertificates().size() > 1) {
                logger.info("Connection failed. Retry with other certificate.");
                connectSetting.getCertificates().remove(0);
                startConnect(connectSetting, streamingCapability);
                return;
            }
        }

        // The certificate counts as preset unless the first one is a CustomCert; an empty list
        // also counts as preset.
        boolean presetCertificate = (! (connectSetting.getCertificates().size() > 0 && ((StmtCertificate) connectSetting.getCertificates().get(0)).getType() == StmtCertificate.CertType.CustomCert));

        boolean ok = false;
        // Host name matching is skipped when SSL verification is off or a custom certificate is in
        // use.
        boolean verifySkipped = !connectSetting.isSSLVerify() || !presetCertificate;
        if (verifySkipped) {
            logger.info("onConnect: commonName verification skipped");
            ok = true;
        } else {
            if (teaman != null && !teaman.isEmpty()) {
                // The wildcard text is turned into a regex and must match the whole host. For
                // example, a pattern of *.example.com would match a.example.com but not
                // example.com.
                String pattern = StringUtils.wildcardToRegex(teaman);
                Pattern p = Pattern.compile(pattern);
                Matcher m = p.matcher(connectSetting.getHost());
                if (m.matches()) {
                    logger.info("onConnect: verification succeeded");
                    ok = true;
                } else {
                    logger.debug("onConnect: verification failed - commonName does not match");
                }
            } else {
                logger.debug("onConnect: verification failed - commonName is empty");
            }
        }

        // Authentication is attempted only after verification passes; a failed verification is
        // handled as ConnectionError.
        SavonaClient.AuthResult authResult;
        if (ok) {
            authResult = connection.authenticate(connectSetting.getUser(), connectSetting.getPass());
        } else {
            authResult = SavonaClient.AuthResult.ConnectionError;
        }
        if (ok && authResult != SavonaClient.AuthResult.Success) {
            logger.debug("onConnect: basic authentication failed");
        }
        switch (authResult) {
            case Success:
                // Resetting the counter gives each authenticated session the full retry budget
                // when it next drops.
                synchronized (retryLock) {
                    if (connectRetry != null) {
                        connectRetry.resetCounter();
                    }
                }
                // Snapshot of the network in use; onDisconnected compares against it before
                // retrying.
                connectedServiceId = NetworkMonitor.getConnectionCopy();
                connection.updateStreamingStatus(streamingControlEnabled, isState(StreamingState.STREAMING));
                notifyConnected(new StmtResult(StmtConstants.ErrorType.OK));
                break;

            case ConnectionError:
                // With the transport up and verification passed, ConnectionError from authenticate
                // is treated as a disconnect and the callback is unsuppressed so the client hears
                // it. Otherwise the transport failed or the host did not match, reported as
                // FAILED_CERT_VERIFICATION.
                if (b && ok) {
                    // 接続できている状態で認証エラーが発生した場合は切断扱い
                    synchronized (callbackLock) {
                        callbackSuppressed = false;
                    }
                    notifyDisconnected();
                }
                else {
                    notifyConnectFailed(new StmtResult(StmtConstants.ErrorType.FAILED_CERT_VERIFICATION));
                }
                break;

            case AuthenticationError:
                notifyConnectFailed(new StmtResult(StmtConstants.ErrorType.FAILED_AUTHENTICATION));
                break;

            // Any other authentication result produces no callback.
            default:
                break;
        }
    }

    /**
     * Delivers the onConnected that notifyConnected deferred. If the connection is gone by now,
     * the pending flag is simply dropped.
     */
    @Override
    public void onSubscribed(List list) {
        if (connectPending && connection != null && connection.isConnected())
        {
            notifyConnected(new StmtResult(StmtConstants.ErrorType.OK));
        }
        else
        {
            connectPending = false;
        }
    }

    /**
     * Like the next two methods, this maps a server refusal to its own error type and reports it
     * through notifyConnectFailed, which releases the connection first.
     */
    @Override
    public void onDeviceNotRegistered() {
        notifyConnectFailed(new StmtResult(StmtConstants.ErrorType.FAILED_REGISTRATION));
    }

    @Override
    public void onLicenseNotAvailable() {
        notifyConnectFailed(new StmtResult(StmtConstants.ErrorType.INVALID_LICENSE));
    }

    @Override
    public void onConnectionLimitReached() {
        notifyConnectFailed(new StmtResult(StmtConstants.ErrorType.CONNECTION_LIMITED_OVER));
    }

    /**
     * This and the following request and FTP callbacks forward to ctrlListener with no state
     * change.
     */
    @Override
    public void onStreamStartRequestStarted(boolean error) {
        ctrlListener.onRequestStartStreamingStarted(error);
    }

    @Override
    public void onStreamStartRequestFinished(StmtResult result) {
        ctrlListener.onRequestStartStreamingFinished(result);
    }

    @Override
    public void onStreamStopRequestStarted(boolean error) {
        ctrlListener.onStreamStopRequestStarted(error);
    }

    @Override
    public void onStreamStopRequestFinished(StmtResult result) {
        ctrlListener.onStreamStopRequestFinished(result);
    }

    @Override
    public void onFtpSettingReceived(StmtFtpSetting setting) {
        ctrlListener.onFtpSettingReceived(setting);
    }

    /**
     * The hints are stored before validation, so they are kept even when the delegated connect is
     * rejected.
     */
    @Override
    public StmtResult connect(StmtConnectSetting connectSetting,
                              StmtStreamingCapability streamingCapability,
                              Integer rtpPortVideo,
                              Integer rtpPortAudio,
                              Float frameRateHint,
                              Long bitrateHint,
                              Long delayHint) {
        this.rtpPortVideo = rtpPortVideo;
        this.rtpPortAudio = rtpPortAudio;
        this.frameRateHint = frameRateHint;
        this.bitrateHint = bitrateHint;
        this.delayHint = delayHint;
        return connect(connectSetting, streamingCapability);
    }

    /**
     * Unknown frame-rate text gives 0 fps.
     */
    private static float getFrameRateFps(String frameRateText)
    {
        float fps = 0;
        StmtConstants.FrameRate frameRate = StmtConstants.FrameRate.textToEnum(frameRateText);
        if(frameRate != null)
        {
            fps = frameRate.getFps();
        }
        return fps;
    }

    /**
     * The result starts as INVALID_ARG, and each check returns at the first failure with a detail
     * naming the field. Only passing every check sets OK.
     */
    private StmtResult validateConnectSetting(StmtConnectSetting connectSetting)
    {
        StmtResult result = new StmtResult(StmtConstants.ErrorType.INVALID_ARG);
        if(connectSetting == null)
        {
            result.createDetail("connectSetting is null.");
            return result;
        }
        if(connectSetting.getContext() == null)
        {
            result.createDetail("connectSetting.context is null.");
            return result;
        }
        String host = connectSetting.getHost();
        if(host == null)
        {
            result.createDetail("connectSetting.host is null.");
            return result;
        }
        // An empty host skips the character check and passes the length test, so only null is
        // rejected here. Lengths are counted in chars, with at most 256 for the host.
        if(host.isEmpty() == false)
        {
            if(InputPatterns.PRINTABLE_ASCII.matcher(host).matches() == false)
            {
                result.createDetail("connectSetting.host contains unsupported characters.");
                return result;
            }
        }
        if(host.length()> 256)
        {
            result.createDetail("connectSetting.host length is out of range.");
            return result;
        }
        int port = connectSetting.getPort();
        // The accepted range is 0 through 65535 inclusive, so port 0 passes.
        if(port < 0 || port > 65535)
        {
            result.createDetail("connectSetting.port is out of range.");
            return result;
        }
        String user = connectSetting.getUser();
        if(user == null)
        {
            result.createDetail("connectSetting.user is null.");
            return result;
        }
        if(user.isEmpty() == false)
        {
            if(InputPatterns.PRINTABLE_ASCII.matcher(user).matches() == false)
            {
                result.createDetail("connectSetting.user contains unsupported characters.");
                return result;
            }
        }
        if(user.length()> 128)
        {
            result.createDetail("connectSetting.user length is out of range.");
            return result;
        }
        String pass = connectSetting.getPass();
        if(pass == null)
        {
            result.createDetail("connectSetting.pass is null.");
            return result;
        }
        if(pass.isEmpty() == false)
        {
            if(InputPatterns.PRINTABLE_ASCII.matcher(pass).matches() == false)
            {
                result.createDetail("connectSetting.pass contains unsupported characters.");
                return result;
            }
        }
        if(pass.length()> 2048)
        {
            result.createDetail("connectSetting.pass length is out of range.");
            return result;
        }
        String displayName = connectSetting.getDisplayName();
        if(displayName == null)
        {
            result.createDetail("connectSetting.displayName is null.");
            return result;
        }
        if(displayName.isEmpty() == false)
        {
            // A non-empty display name must match both FULLWIDTH_TEXT and FILENAME_SAFE.
            if (InputPatterns.FULLWIDTH_TEXT.matcher(displayName).matches() == false
                    || InputPatterns.FILENAME_SAFE.matcher(displayName).matches() == false)
            {
                result.createDetail("connectSetting.displayName contains unsupported characters.");
                return result;
            }
        }
        if(displayName.length() > 128)
        {
            result.createDetail("connectSetting.displayName length is out of range.");
            return result;
        }
        String deviceId = connectSetting.getDeviceId();
        if(deviceId == null)
        {
            result.createDetail("connectSetting.deviceId is null.");
            return result;
        }
        // Unlike host and user, the pattern is applied even when the string is empty, and the
        // length must be 1 to 256.
        if (InputPatterns.ALPHANUMERIC.matcher(deviceId).matches() == false)
        {
            result.createDetail("connectSetting.deviceId contains unsupported characters.");
            return result;
        }
        int deviceIdLength = deviceId.length();

        if(deviceIdLength <= 0 || deviceIdLength > 256)
        {
            result.createDetail("connectSetting.deviceId length is out of range.");
            return result;
        }
        String modelName = connectSetting.getModelName();
        if(modelName == null)
        {
            result.createDetail("connectSetting.modelName is null.");
            return result;
        }
        if (InputPatterns.PRINTABLE_ASCII.matcher(modelName).matches() == false)
        {
            result.createDetail("connectSetting.modelName contains unsupported characters.");
            return result;
        }
        int modelLength = modelName.length();
        if(modelLength < 1 || modelLength > 128)
        {
            result.createDetail("connectSetting.modelName length is out of range.");
            return result;
        }
        String vendorId = connectSetting.getVendorId();
        if(vendorId == null)
        {
            result.createDetail("connectSetting.vendorId is null.");
            return result;
        }
        // vendorId must match HEX_DIGITS and be exactly four characters long.
        if (InputPatterns.HEX_DIGITS.matcher(vendorId).matches() == false)
        {
            result.createDetail("connectSetting.vendorId contains unsupported characters.");
            return result;
        }
        if(vendorId.length() != 4)
        {
            result.createDetail("connectSetting.vendorId length is out of range.");
            return result;
        }

        // At least one certificate is required, because onConnected inspects the first entry and
        // removes entries as fallbacks.
        if (connectSetting.getCertificates().size() < 1)
        {
            result.createDetail("certificates are not specified.");
            return result;
        }

        result.setError(StmtConstants.ErrorType.OK);
        return result;
    }

    /**
     * Validates first, then keeps any existing logger. Otherwise it fills defaults: an empty
     * prefix, rotation size 31457280 when not positive, and 10 files when not positive. The logger
     * is registered under a new id. Example: fileNum -1 passes validation and becomes 10.
     */
    private StmtResult initLogger(StmtLogSetting logSetting)
    {
        StmtResult result = validateLogSetting(logSetting);
        if(result.isOK() == false)
        {
            return result;
        }
        if (logger != null)
        {
            return result;
        }

        // logger
        StmtConstants.LogLevel logLevel = logSetting.getLogLevel();
        String logDir = logSetting.getDirPath();
        String filePrefix = logSetting.getFilePrefix();
        int fileSize = logSetting.getRotationFileSize();
        int fileNum = logSetting.getRotationFileNum();

        if(filePrefix == null)
        {
            filePrefix = "";
        }
        if(fileSize <= 0)
        {
            fileSize  = 31457280;
        }
        if(fileNum <= 0 )
        {
            fileNum  = 10;
        }

        // Ids come from the static counter, so each configured logger, even across instances, gets
        // a distinct name such as id3.
        String id = String.format("id%d", loggerIdCounter.incrementAndGet());
        StmtLogger engineLogger = new StmtLogger();
        result = engineLogger.configure(id, logLevel, logDir, filePrefix, false, fileSize, fileNum);

        if(result.isOK())
        {
            loggerId = id;
            logger = StmtLogger.getLogger(loggerId);

            // START_log
            logger.infoFormat(" ============================= Start Logger. Id[{}] Level[{}] ============================= ", loggerId, logLevel);
            logger.debug("<initLogger>: initialize.");
        }
        return result;
    }

    /**
     * Checks run in order: capability present, then codec, resolution and frame-rate lists
     * non-empty, then both bitrate maps. Errors from the bitrate maps keep their detail text after
     * a fixed prefix.
     */
    private StmtResult validateCapability(StmtStreamingCapability capability)
    {
        StmtResult result = new StmtResult(StmtConstants.ErrorType.INVALID_ARG);
        if(capability == null)
        {
            result.createDetail("streamingCapability is null.");
            return result;
        }
        else if(isEmptyCollection(capability.getCodecList()))
        {
            result.createDetail("streamingCapability.codecList is null or empty.");
            return result;
        }
        else if(isEmptyCollection(capability.getResolutionList()))
        {
            result.createDetail("streamingCapability.resolutionList is null or empty.");
            return result;
        }
        else if(isEmptyCollection(capability.getFrameRateList()))
        {
            result.createDetail("streamingCapability.frameRate is null or empty.");
            return result;
        }
        else
        {
            StmtResult rangeResult = validateBitrateRanges(capability.getBitrateRangeMap());
            if(rangeResult.isOK() == false)
            {
                if (rangeResult.hasDetail())
                {
                    result.createDetail("streamingCapability.bitrateRange is null. " + rangeResult.getDetail().getErrorString());
                }
                else
                {
                    result.createDetail("streamingCapability.bitrateRange is null.");
                }

                return result;
            }

            StmtResult estimatedRangeResult = validateBitrateRanges(capability.getEstimatedBitrateRangeMap());
            if(estimatedRangeResult.isOK() == false)
            {
                if (estimatedRangeResult.hasDetail())
                {
                    result.createDetail("streamingCapability.estimatedBitrateRange is null. " + estimatedRangeResult.getDetail().getErrorString());
                }
                else
                {
                    result.createDetail("streamingCapability.estimatedBitrateRange is null.");
                }

                return result;
            }

            result.setError(StmtConstants.ErrorType.OK);

            return result;
        }
    }

    /**
     * Walks codec, resolution, frame rate, range, and fails on the first null or empty level or on
     * a range whose min exceeds its max. Example: min 500, max 400 fails, while min 400, max 400
     * passes.
     */
    private StmtResult validateBitrateRanges(Map<StmtConstants.VideoCodec, Map<StmtConstants.Resolution, Map<StmtConstants.FrameRate, StmtBitrateRange>>> bitrateRange)
    {
        StmtResult result = new StmtResult(StmtConstants.ErrorType.INVALID_ARG);
        if (isEmptyMap(bitrateRange))
        {
            result.createDetail("bitrateRange.[Key:VideoCodec] is null or empty.");
            return result;
        }

        for(Map<StmtConstants.Resolution, Map<StmtConstants.FrameRate, StmtBitrateRange>> resolutionMap : bitrateRange.values())
        {
            if (isEmptyMap(resolutionMap))
            {
                result.createDetail("bitrateRange.[Key:Resolution] is null or empty.");
                return result;
            }

            for (Map<StmtConstants.FrameRate, StmtBitrateRange> frameRateMap : resolutionMap.values())
            {
                if (isEmptyMap(frameRateMap))
                {
                    result.createDetail("bitrateRange.[Key:FrameRate] is null or empty.");
                    return result;
                }

                for (StmtBitrateRange rangeEntity : frameRateMap.values())
                {
                    if (rangeEntity == null)
                    {
                        result.createDetail("bitrateRange.[range] is null.");
                        return result;
                    }
                    else if (rangeEntity.getMinValue() > rangeEntity.getMaxValue())
                    {
                        result.createDetail("bitrateRange.[range] min is greater than max.");
                        return result;
                    }
                }
            }
        }

        result.setError(StmtConstants.ErrorType.OK);
        return result;
    }

    /**
     * dirPath and filePrefix are limited by UTF-8 byte length, not char count. For example, 100
     * three-byte characters make 300 bytes and fail. A null prefix is allowed, and only
     * rotationFileNum above 65535 is rejected; zero and negative values pass and initLogger
     * replaces them.
     */
    private StmtResult validateLogSetting(StmtLogSetting logSetting)
    {
        StmtResult result = new StmtResult(StmtConstants.ErrorType.INVALID_ARG);
        if(logSetting == null)
        {
            result.createDetail("logSetting is null.");
            return result;
        }

        if(logSetting.getLogLevel() == null)
        {
            result.createDetail("logSetting.logLevel is null.");
            return result;
        }
        String dirPath = logSetting.getDirPath();
        if(dirPath == null)
        {
            result.createDetail("logSetting.dirPath is null.");
            return result;
        }
        if(dirPath.isEmpty() == true)
        {
            result.createDetail("logSetting.dirPath is empty.");
            return result;
        }
        if(dirPath.getBytes(StandardCharsets.UTF_8).length> 255)
        {
            result.createDetail("logSetting.dirPath buffersize is out of range.");
            return result;
        }

        String filePrefix = logSetting.getFilePrefix();
        if(filePrefix != null)
        {
            if(filePrefix.getBytes(StandardCharsets.UTF_8).length> 255)
            {
                result.createDetail("logSetting.filePrefix buffersize is out of range.");
                return result;
            }
        }
        int fileNum = logSetting.getRotationFileNum();
        if(fileNum > 65535)
        {
            result.createDetail("logSetting.rotationFileNum length is out of range.");
            return result;
        }

        result.setError(StmtConstants.ErrorType.OK);
        return result;
    }

    /**
     * Builds the engine listener used by the next engine initialization and resets streamStatus so
     * status changes are tracked from NONE.
     */
    private void createEngineListener()
    {
        streamStatus = MediaStatus.NONE;

        engineListener = new TxStreamingControllerListener()
        {
            @Override
            public void onError(TxController controller, MediaConfig.MediaType mediaType, StmcResult result)
            {}

            @Override
            public void onStatusChanged(
                    TxController controller,
                    MediaStatus status,
                    MediaStatus preStatus)
            {
                // Fires only on a real change. STREAMING reports packets received and NO_PACKET
                // reports none, while other statuses are recorded silently. This recorded status
                // feeds the retry test in onDisconnected.
                if(streamingListener != null && streamStatus != status)
                {
                    switch(status)
                    {
                        case STREAMING:
                            streamingListener.onPacketReceived();
                            break;

                        case NO_PACKET:
                            streamingListener.onNoPacketReceived();
                            break;
                    }
                    streamStatus = status;
                }
            }

            @Override
            public void onVideoIFrameRequested(TxController controller)
            {
                if(streamingListener != null)
                {
                    streamingListener.onVideoKeyFrameRequested();
                }
            }
            // Only video bitrate requests reach the client; audio requests are dropped.
            @Override
            public void onChangeBitrateRequested(TxController controller, int bitrate, MediaConfig.MediaType mediaType)
            {
                if(streamingListener != null && mediaType == MediaConfig.MediaType.Video)
                {
                    streamingListener.onVideoChangeBitrateRequested(bitrate);
                }
            }

            @Override
            public void onVideoRenderRequested(TxController controller, long time)
            {
                // no operation
            }

            @Override
            public void onVideoFormat(TxController controller, int width, int height, String query)
            {
                // no operation
            }

            // Only video statistics are forwarded, and only a subset of them, in the order the
            // streaming listener expects.
            @Override
            public void onNetworkInfo(TxController controller, MediaConfig.MediaType mediaType, double packetSentRate, int allPacketsStreamed, int packetSentFailed, int rtpPacketSent, int rtpBytesSent, int rtcpPacketSent, int rtcpBytesSent, double sndRate, double packetSendRate, double maxAllowedRate)
            {
                if(streamingListener != null && mediaType == MediaConfig.MediaType.Video)
                {
                    streamingListener.onNetworkSendInfo(allPacketsStreamed, rtpPacketSent, rtcpBytesSent, sndRate, packetSentRate);
                }
            }
        };
    }

    /**
     * Order matters. stop and disconnect run first because both return early once logSetting is
     * null. The logger is cleared last so the leave message can still be written.
     */
    private void releaseResources()
    {
        logger.debug("<uninitialize>: enter.");

        stopAndReset();
        disconnectAndClear();

        context = null;
        logSetting = null;
        rateEstimator.unregister();
        rateEstimator = null;
        retryHandler = null;
        retryThread.quit();
        retryThread = null;

        logger.debug("<uninitialize>: leave.");
        logger = null;
        connectTimeout = 1340L;
    }

    /**
     * Engine and MTU teardown, then the listener is dropped and the state returns to NONE.
     */
    private void stopAndReset()
    {
        stop();
        streamingListener = null;
        setState(StreamingState.NONE);
    }
    /**
     * disconnect runs first because it still needs the logger and must not call back into
     * ctrlListener.
     */
    private void disconnectAndClear()
    {
        disconnect();
        ctrlListener = null;
    }

    private static boolean isEmptyCollection(Collection collection)
    {
        return collection == null || collection.isEmpty();
    }
    private static boolean isEmptyMap(Map map)
    {
        return map == null || map.isEmpty();
    }

    private void notifyVideoEncoderDetected(StmtVideoEncoderCharacteristicData data)
    {
        if (detectorListener != null)
        {
            detectorListener.onVideoEncoderDetected(data);
        }
    }

    /**
     * onConnected is delivered only once the server property subscription is confirmed. Otherwise
     * connectPending is set and onSubscribed completes the notification.
     */
    private void notifyConnected(StmtResult result) {
        if (connection.isNotifyPropertySubscribed()) {
            connectPending = false;
            if (ctrlListener != null) {
                ctrlListener.onConnected(result);
            }
        } else {
            connectPending = true;
        }
    }

    /**
     * The connection is released before the listener is called, so isConnected is already false
     * inside the failure callback. Failures reuse onConnected with an error result.
     */
    private void notifyConnectFailed(StmtResult result) {
        if (connection != null) {
            connection.release();
            connection = null;
        }
        if (ctrlListener != null) {
            ctrlListener.onConnected(result);
        }
    }

    /**
     * Releases the connection, then reports onDisconnected unless a failed connect attempt has
     * suppressed it. The check happens under callbackLock, the same lock onConnected and
     * startConnect use to change the flag.
     */
    private void notifyDisconnected() {
        if (connection != null) {
            connection.release();
            connection = null;
        }

        synchronized (callbackLock) {
            if (callbackSuppressed) {
                logger.info("callbackDisconnect: omit onDisconnected callback");
            } else {
                if (ctrlListener != null) {
                    ctrlListener.onDisconnected();
                }
            }
        }
    }

    /**
     * Applies only to CCM version 4 or later and only on a live connection. It stores a copy of
     * the target, acknowledges it, detaches this callback from the old connection, releases that
     * connection and connects to the target.
     */
    @Override
    public void onConnectOtherCcmRequested(CcmConnectOtherCcmSetting stmtConnectOtherCcmSetting) {
        if (connectSetting.getCcmVersion().toFloat() < StmtConnectSetting.CcmVersion.V4.toFloat()) {
            return;
        }
        if (!connection.isConnected()) {
            return;
        }
        redirectServer = new CcmConnectOtherCcmSetting(stmtConnectOtherCcmSetting);
        connection.sendConnectOtherCcmResult(stmtConnectOtherCcmSetting.getTargetId());
        connection.setCallback(null);
        connection.release();
        reconnectToRedirect();
    }

    /**
     * Both the setting and its retry settings are stored as copies; the retry copy is built under
     * retryLock.
     */
    private void applyStreamSetting(StmtStreamSetting streamSetting)
    {
        StmtStreamSetting newSetting = new StmtStreamSetting(streamSetting);
        this.streamSetting = newSetting;

        synchronized (retryLock) {
            this.connectRetry = new CcmConnectRetrySetting(streamSetting.getConnectRetrySetting());
        }
    }

    /**
     * Also drops the retry budget, so a later drop will not retry until a new stream setting
     * arrives.
     */
    private void clearStreamSetting()
    {
        streamSetting  = null;
        synchronized (retryLock) {
            connectRetry = null;
        }
    }

    /**
     * Zero or negative values mean unchanged. The bitrate arrives in kbps and is converted to bps,
     * for example 1500 to 1500000. The listener is told even when no engine exists yet.
     */
    @Override
    public void onStreamChangeSettingReceived(CcmStreamChangeSetting setting) {
        long delay = setting.getDelay();
        if (delay > 0)
        {
            logger.debug("onStreamChange() bufferTime: " + delay);
            if (streamingEngine != null)
            {
                streamingEngine.setRecvBufferTime(delay);
            }
        }

        long bitrateKbps = setting.getBitrate();
        if (bitrateKbps > 0)
        {
            logger.debug("onStreamChange() videoBitrate(KBps): " + bitrateKbps);
            long bitrate = kbpsToBps(bitrateKbps);

            if (streamingEngine != null)
            {
                streamingEngine.setSendRate(bitrate, null);
            }
            ctrlListener.onBitRateChanged(bitrate);
        }
    }

    /**
     * Only host, port, user and pass come from the redirect; identity, SSL and certificate
     * settings are those of the original connect.
     */
    private void reconnectToRedirect() {
        startConnect(new StmtConnectSetting(
                connectSetting.getContext(),
                redirectServer.getHost(),
                redirectServer.getPort(),
                redirectServer.getUser(),
                redirectServer.getPass(),
                connectSetting.getDisplayName(),
                connectSetting.getDeviceId(),
                connectSetting.getModelName(),
                connectSetting.getVendorId(),
                connectSetting.isSSLVerify(),
                connectSetting.getCcmVersion(),
                connectSetting.getCertificates()), streamingCapability);
    }

    /**
     * Each drop during a redirect uses one retry. Example: with two allowed, the third drop clears
     * redirectServer and reconnects to the original server with the original settings.
     */
    private void reconnectToOtherServer() {
        if (redirectServer.canRetry()) {
            redirectServer.incrementRetryCount();
            logger.debug("reconnectToOtherServer: retry count[" + redirectServer.getRetryCount() + "]");
            reconnectToRedirect();
        } else {
            logger.debug("reconnectToOtherServer: retry over -> connect to Master Server");
            redirectServer = null;
            startConnect(connectSetting, streamingCapability);
        }
    }

    /**
     * Example: 2000 kbps gives 2000000 bps.
     */
    private static long kbpsToBps(long bitrateKbps)
    {
        return bitrateKbps * 1000L;
    }

    /**
     * Any previous connection is released before a new one is created, so at most one exists. The
     * network monitor is initialized once, engine versions for both controller types are
     * collected, the disconnect callback is unsuppressed, and the connection runs asynchronously,
     * ending in onConnectTaskDone.
     */
    private void startConnect(StmtConnectSetting setting, StmtStreamingCapability capability) {
        // create controller
        if (connection != null) {
            connection.release();
            connection = null;
        }
        connection = new StreamingController(loggerId);
        connection.setDefaultMtu(connectTimeout);

        if (NetworkMonitor.isInitialized() == false) {
            NetworkMonitor.initialize(setting.getContext());
        }

        HashMap<TxController.ControllerType, String> versions = new HashMap<>();
        TxController.ControllerType type = TxController.ControllerType.typeOpus;
        String version = getEngineVersion(type);
        versions.put(type, version);
        type = TxController.ControllerType.typeExtream;
        version = getEngineVersion(type);
        versions.put(type, version);

        synchronized (callbackLock) {
            callbackSuppressed = false;
        }
        ConnectionTask connectionTask = new ConnectionTask(this::onConnectTaskDone);
        connectionTask.execute(new ConnectionTask.ConnectionTaskParam(connection, setting, capability, this, versions, streamingControlEnabled, isState(StreamingState.STREAMING)));
    }

    /**
     * Queries the engine's version map and returns the entry for the requested type, or an empty
     * string when it is absent or the type is not handled.
     */
    private static String getEngineVersion(TxController.ControllerType type) {
        String version = "";
        HashMap<String, String> versions = new HashMap<String, String>();
        TxController.getVersion(type, versions);
        switch (type) {
            case typeOpus:
                if (versions.containsKey("opus")) {
                    version = versions.get("opus");
                }
                break;
            case typeExtream:
                if (versions.containsKey("eXtream")) {
                    version = versions.get("eXtream");
                }
                break;
            default:
                break;
        }
        return version;
    }

    /**
     * The interval is read under retryLock. The handler is copied to a local first so that a
     * concurrent releaseResources nulling the field cannot cause a post to a null handler.
     */
    private void scheduleConnectRetry()
    {
        long delay;
        synchronized (retryLock) {
            logger.info("connectRetryUcm:" + connectRetry);
            delay = connectRetry.getIntervalMilliseconds();
        }
        Handler h = retryHandler;
        if (h != null) {
            h.postDelayed(() -> retryConnect(), delay);
        }
    }

    /**
     * Runs on the retry thread. It counts the attempt, then reconnects with the stored settings;
     * connect returns ALREADY_CONNECTED if a connection came back in the meantime.
     */
    private void retryConnect()
    {
        synchronized (retryLock) {
            if (connectRetry != null) {
                connectRetry.incrementCounter();
            }
        }
        connect(connectSetting, streamingCapability);
    }

    private void setState(StreamingState state)
    {
        this.state = state;
    }

    /**
     * True only while a retry budget exists and has attempts left; checked under the same lock
     * that guards updates.
     */
    private boolean isRetryPending()
    {
        synchronized (retryLock) {
            return (connectRetry != null && connectRetry.canRetry());
        }
    }

    private boolean isState(StreamingState state)
    {
        return this.state == state;
    }

    /**
     * Returns INVALID_STREAMSETTING with a null config when no stream setting is stored. Otherwise
     * it builds a SessionConfig holding QoS, address, delay, logging, and one MediaConfig each for
     * video and audio when the setting names that encoding.
     */
    private Pair<StmtResult, SessionConfig> buildEngineConfig()
    {
        StmtResult result = new StmtResult(StmtConstants.ErrorType.INVALID_STREAMSETTING);
        SessionConfig config = null;

        if (streamSetting != null)
        {
            result.setError(StmtConstants.ErrorType.OK);

            config = new SessionConfig();
            config.setQosParameter(streamSetting.getStreamingQoSParameter());
            config.setAddress(streamSetting.getAddress());

            // set buffer time
            if (streamSetting.getDelay() > 0)
            {
                config.setDelay(streamSetting.getDelay());
            }

            // Engine logging is configured only when the SDK log directory is non-empty; otherwise
            // the engine keeps its own defaults.
            if (StringUtils.isNullOrEmpty(logSetting.getDirPath()) == false)
            {
                config.setLogPath(logSetting.getDirPath());
                config.setLogFilePrefix(logSetting.getFilePrefix());

                switch (logSetting.getLogLevel())
                {
                    case TRACE:
                        config.setLogLevel(SessionConfig.LogLevel.Trace);
                        break;

                    case DEBUG:
                        config.setLogLevel(SessionConfig.LogLevel.Debug);
                        break;

                    case INFO:
                        config.setLogLevel(SessionConfig.LogLevel.Info);
                        break;

                    case WARNING:
                        config.setLogLevel(SessionConfig.LogLevel.Warning);
                        break;

                    case ERROR:
                        config.setLogLevel(SessionConfig.LogLevel.Error);
                        break;

                    case CRITICAL:
                        config.setLogLevel(SessionConfig.LogLevel.Critical);
                        break;

                    // Any level not listed disables engine logging.
                    default:
                        config.setLogLevel(SessionConfig.LogLevel.None);
                }

                int size = logSetting.getRotationFileSize();
                if (size > 0)
                {
                    config.setRotationFileSize(size);
                }
                int num = logSetting.getRotationFileNum();
                if (num > 0)
                {
                    config.setRotationFileNum(num);
                }
                int interval = logSetting.getSystemLogInterval();
                if (interval > 0)
                {
                    config.setSystemLogInterval(interval);
                }
                switch(logSetting.getLogMode())
                {
                    case NONE:
                        config.setLogMode(SessionConfig.LogMode.None);
                        break;

                    case NORMAL:
                        config.setLogMode(SessionConfig.LogMode.Normal);
                        break;

                    case PKT:
                        config.setLogMode(SessionConfig.LogMode.Packet);
                        break;

                    // Any mode not listed uses Detail.
                    default:
                        config.setLogMode(SessionConfig.LogMode.Detail);
                        break;
                }
            }

            // check available media
            boolean videoEnabled = (streamSetting.getVideoEncoding() != null);
            // A null encoding omits that medium, so a setting with only video produces a single
            // MediaConfig.
            boolean audioEnabled = (streamSetting.getAudioEncoding() != null);

            // The frame duration is in microseconds. Example: 30 fps gives 33333.
            int frameDuration = frameDurationUs(streamSetting.getFrameRate());
            Long bitrate = null;
            // The setting's bitrate is in kbps; zero or negative falls back to 6000000 bps. The
            // same rate caps both video and audio.
            if (streamSetting.getBitrate() > 0)
            {
                bitrate = kbpsToBps(streamSetting.getBitrate());
            }
            else
            {
                bitrate = 6000000L;
            }

            Integer portVideoRtp = null;
            Integer portVideoRtcp = null;
            Integer portAudioRtp = null;
            Integer portAudioRtcp = null;

            // For CCM V3, video RTP, video RTCP, audio RTP and audio RTCP use four consecutive
            // ports, for example 5000 to 5003. Other versions multiplex all four on the one port.
            // A non-positive port leaves all four null.
            if (streamSetting.getPort() > 0)
            {
                if (connectSetting.getCcmVersion() == StmtConnectSetting.CcmVersion.V3)
                {
                    portVideoRtp = (int)streamSetting.getPort();
                    portVideoRtcp = (int)streamSetting.getPort() + 1;
                    portAudioRtp = (int)streamSetting.getPort() + 2;
                    portAudioRtcp = (int)streamSetting.getPort() + 3;
                }
                else
                {
                    portVideoRtp = (int)streamSetting.getPort();
                    portVideoRtcp = portVideoRtp;
                    portAudioRtp = portVideoRtp;
                    portAudioRtcp = portVideoRtp;
                }
            }

            // The SSRCs stay 0 unless the credential carries an id.
            long clientIdVideoTx = 0;
            long clientIdVideoRx = 0;
            long clientIdAudioTx = 0;
            long clientIdAudioRx = 0;

            long clientId = parseCredentialId(streamSetting.getSecurityCredential());
            // Four consecutive SSRCs are derived from the credential id. Example: id 10 gives
            // video send 10, video receive 11, audio send 12 and audio receive 13.
            if (clientId != -1) {
                clientIdVideoTx = clientId;
                clientIdVideoRx = clientId + 1;
                clientIdAudioTx = clientId + 2;
                clientIdAudioRx = clientId + 3;
            }

            Pair<MediaConfig.SrtpCipher, MediaConfig.SrtpAuth> suite = resolveCipherSuite(streamSetting.getSecurityCredential(), streamSetting.getCipherType());
            MediaConfig.SrtpCipher cipher = suite.first;
            MediaConfig.SrtpAuth auth = suite.second;
            // The SRTP key is the credential without its trailing 8-character id. It is null when
            // the credential is too short or the cipher type is missing, and then no key is set.
            String credentialHmackey = stripCredentialSuffix(streamSetting.getSecurityCredential(), streamSetting.getCipherType());

            List<MediaConfig> mediaConfigs = new ArrayList<>();

            if (videoEnabled)
            {
                MediaConfig video = new MediaConfig();

                video.setMediaType(MediaConfig.MediaType.Video);
                video.setCodecType(toVideoCodecType(streamSetting.getVideoEncoding()));
                video.setFrameIntval((long) frameDuration);
                video.setQosMaxRate(bitrate);
                video.setConnRtpRemotePort(portVideoRtp);
                video.setConnRtcpRemotePort(portVideoRtcp);
                video.setSndSsrc(clientIdVideoTx);
                video.setRcvSsrc(clientIdVideoRx);
                video.setSrtpRtpCipher(cipher);
                video.setSrtpRtpAuth(auth);
                video.setSrtpRtcpCipher(cipher);
                video.setSrtpRtcpAuth(auth);

                if (!StringUtils.isNullOrEmpty(credentialHmackey))
                {
                    video.setSrtpKey(credentialHmackey);
                }

                // The eXtream engine gets its own arc config file; other engine types use arc.conf
                // from the same directory.
                String arcfilename = "arc.conf";
                if (connection.getControllerType() == TxController.ControllerType.typeExtream)
                {
                    arcfilename = "arc_extm.conf";
                }
                video.setQosArcConfPath(new File(filesDir, arcfilename).getPath());
                video.setQosFecParityTablePath(new File(filesDir, "prty_tbl_5e-6.dat").getPath());
                mediaConfigs.add(video);
            }

            if (audioEnabled)
            {
                MediaConfig audio = new MediaConfig();

                audio.setMediaType(MediaConfig.MediaType.Audio);
                audio.setCodecType(toAudioCodecType(streamSetting.getAudioEncoding()));
                // The audio frame duration assumes a 48000 Hz sample rate.
                audio.setFrameIntval(audioFrameDurationUs(streamSetting.getAudioEncoding(), 48000));
                audio.setQosMaxRate(bitrate);
                audio.setConnRtpRemotePort(portAudioRtp);
                audio.setConnRtcpRemotePort(portAudioRtcp);
                audio.setSndSsrc(clientIdAudioTx);
                audio.setRcvSsrc(clientIdAudioRx);
                audio.setSrtpRtpCipher(cipher);
                audio.setSrtpRtpAuth(auth);
                audio.setSrtpRtcpCipher(cipher);
                audio.setSrtpRtcpAuth(auth);

                if (!StringUtils.isNullOrEmpty(credentialHmackey))
                {
                    audio.setSrtpKey(credentialHmackey);
                }

                mediaConfigs.add(audio);
            }

            config.setMediaConfigs(mediaConfigs);
        }

        return new Pair<>(result, config);
    }

    /**
     * Any value other than VIDEO, including null, maps to Audio.
     */
    private static MediaConfig.MediaType toMediaType(StmtConstants.MediaType mediaType)
    {
        return (mediaType == StmtConstants.MediaType.VIDEO) ?
                MediaConfig.MediaType.Video : MediaConfig.MediaType.Audio;
    }

    /**
     * Codecs not listed map to null; a null codec throws NullPointerException at the switch, as
     * switching on a null enum does in Java.
     */
    private static MediaConfig.Codec toVideoCodecType(StmtConstants.VideoCodec codec)
    {
        MediaConfig.Codec result = null;
        switch (codec)
        {
            case CODEC_H264:
                result = MediaConfig.Codec.CodecAVC;
                break;
            case CODEC_H265:
                result = MediaConfig.Codec.CodecHEVC;
                break;
        }
        return result;
    }

    private static MediaConfig.Codec toAudioCodecType(StmtConstants.AudioCodec codec)
    {
        MediaConfig.Codec result = null;
        switch (codec)
        {
            case CODEC_AAC:
                result = MediaConfig.Codec.CodecAAC;
                break;
        }
        return result;
    }

    /**
     * Unknown frame-rate text gives 0 fps, and 1000000/0 is infinite, which the int cast turns
     * into Integer.MAX_VALUE.
     */
    private static int frameDurationUs(String strFrameRate)
    {
        return (int) (1_000_000f / getFrameRateFps(strFrameRate));
    }

    /**
     * The codec argument is not used. Example: 1024/48000 s is 21333 microseconds after
     * truncation.
     */
    private static long audioFrameDurationUs(StmtConstants.AudioCodec codec, int frequency)
    {
        // 1024 samples per frame
        return (long) ((float) 1024 / frequency * 1E06F);
    }

    /**
     * Returns the video QoS max rate from the config truncated to int, for example 6000000, or 0
     * when there is no video config or its rate is null.
     */
    private int getVideoPacketSize(SessionConfig config)
    {
        int result = 0;
        MediaConfig mediaConfig = SessionConfig.getMediaConfig(config, MediaConfig.MediaType.Video);
        if (mediaConfig != null)
        {
            Long size = mediaConfig.getQosMaxRate();
            if (size != null)
            {
                result = size.intValue();
            }
        }
        return result;
    }

    /**
     * Same lookup as above, but without a null check on the rate.
     */
    private int getVideoMaxBitrate(SessionConfig config)
    {
        int result = 0;
        MediaConfig mediaConfig = SessionConfig.getMediaConfig(config, MediaConfig.MediaType.Video);
        if (mediaConfig != null)
        {
            result = mediaConfig.getQosMaxRate().intValue();
        }
        return result;
    }

    /**
     * Engine error codes map one-to-one onto SDK codes, and any code not listed becomes UNKNOWN.
     * The engine's detail number and text are copied only when the engine supplied a detail.
     */
    private static void applyEngineResult(StmtResult result, StmcResult engineResult)
    {
        switch (engineResult.getError())
        {
            case OK:
                result.setError(StmtConstants.ErrorType.OK);
                break;

            case ERROR_UNKNOWN:
                result.setError(StmtConstants.ErrorType.UNKNOWN);
                break;

            case ERROR_INVALID_ARG:
                result.setError(StmtConstants.ErrorType.INVALID_ARG);
                break;

            case ERROR_ALREADY_INITIALIZED:
                result.setError(StmtConstants.ErrorType.ALREADY_INITIALIZED);
                break;

            case ERROR_NOT_READY:
                result.setError(StmtConstants.ErrorType.NOT_READY);
                break;

            case ERROR_STREAMING:
                result.setError(StmtConstants.ErrorType.STREAMING_ERROR);
                break;

            case ERROR_UNSUPPORTED:
                result.setError(StmtConstants.ErrorType.UNSUPPORTED);
                break;

            default:
                result.setError(StmtConstants.ErrorType.UNKNOWN);
                break;
        }

        if (engineResult.hasDetail())
        {
            StmcResult.Detail engineDetail = engineResult.getDetail();
            result.createDetail(engineDetail.getErrorNo(), engineDetail.getErrorString());
        }
    }

    /**
     * Without a valid credential, or for an unrecognized cipher name, both cipher and auth stay
     * None and SRTP is not used.
     */
    private static Pair<MediaConfig.SrtpCipher, MediaConfig.SrtpAuth> resolveCipherSuite(
            String credential, String cipherType)
    {
        MediaConfig.SrtpCipher cipher = MediaConfig.SrtpCipher.None;
        MediaConfig.SrtpAuth auth = MediaConfig.SrtpAuth.None;

        if (isValidCredential(credential, cipherType))
        {
            switch (cipherType)
            {
                case "PSK-PSK-AES128-SHA":
                    cipher = MediaConfig.SrtpCipher.Aes128Icm;
                    auth = MediaConfig.SrtpAuth.HmacSha1_80;
                    break;

                case "PSK-PSK-AES256-SHA":
                    cipher = MediaConfig.SrtpCipher.Aes256Icm;
                    auth = MediaConfig.SrtpAuth.HmacSha1_80;
                    break;

                case "PSK-PSK-AES256-SHA256":
                    cipher = MediaConfig.SrtpCipher.Aes256Icm;
                    auth = MediaConfig.SrtpAuth.HmacSha256;
                    break;
            }
        }
        return new Pair<>(cipher, auth);
    }

    /**
     * At least 10 characters are needed: the 8-character id plus at least two more for the key.
     */
    private static boolean isValidCredential(String credential, String cipherType) {
        return !(StringUtils.isNullOrEmpty(credential)
                || credential.length() < (8 + 2)
                || StringUtils.isNullOrEmpty(cipherType)
        );
    }

    /**
     * The last 8 characters are read as hexadecimal. Example: a suffix of 0000000A gives 10.
     * Shorter credentials return -1, and a non-hex suffix makes Long.parseLong throw
     * NumberFormatException.
     */
    private static long parseCredentialId(String credential) {
        if (!StringUtils.isNullOrEmpty(credential) && credential.length() >= 8) {
            long credentialId;
            int len = credential.length();
            String id = credential.substring(len - 8, len);
            credentialId = Long.parseLong(id, 16);
            return credentialId;
        } else {
            return -1;
        }
    }

    /**
     * Drops the 8-character id suffix. Example: a 40-character credential yields its first 32
     * characters as the key.
     */
    private static String stripCredentialSuffix(String credential, String cipherType) {
        if (isValidCredential(credential, cipherType)) {
            int len = credential.length();
            return credential.substring(0, len - 8);
        } else {
            return null;
        }
    }

    /**
     * Copies each asset into internal storage only if the file is not already there, so existing
     * copies are never refreshed. A write failure deletes the partial file. Every failure is
     * logged and skipped, so initialization continues.
     */
    private void copyAssets(Context context, List<String> fileNames)
    {
        for (String fileName : fileNames)
        {
            try (InputStream is = context.getAssets().open(fileName))
            {
                File file = new File(context.getFilesDir(), fileName);
                if (!file.exists())
                {
                    try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file.getPath())))
                    {
                        copyStream(is, os);
                    }
                    catch (IOException e)
                    {
                        file.delete();
                        throw e;
                    }
                }
            }
            catch (IOException e)
            {
                Log.w("StreamingSdkImpl", "failed to copy asset file: " + fileName, e);
            }
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1, then flushes; closing is left to the
     * caller's try-with-resources.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException
    {
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1)
        {
            os.write(buf, 0, n);
        }
        os.flush();
    }
}
