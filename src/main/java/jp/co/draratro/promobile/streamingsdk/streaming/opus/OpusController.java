/*
 * Connects the streaming controller lifecycle to a native media instance from the
 * opus_module_wrapper library, which is addressed by a long handle. onInitializeStreaming creates
 * and initializes the instance, registers this object as its listener, builds an OpusConfig from
 * built-in defaults overlaid with the session settings, and pushes that config to the native side.
 * Start, stop, send and the runtime setters forward to the instance only while the handle is
 * nonzero, and they turn native results into StmcResult codes. onUninitializeStreaming finalizes
 * and deletes the instance and zeroes the handle. Native events come back through the public
 * opusOn callbacks, which map the media flag (0 video, otherwise audio) and pass bitrate requests,
 * I-frame requests, network figures and receive status to the base class.
 */
package jp.co.draratro.promobile.streamingsdk.streaming.opus;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.draratro.promobile.streamingsdk.streaming.StmcResult;
import jp.co.draratro.promobile.streamingsdk.streaming.TxController;

import media.config.MediaConfig;
import media.config.SessionConfig;

import jp.co.draratro.promobile.streamingsdk.streaming.MediaStatus;
import jp.co.draratro.promobile.streamingsdk.streaming.ResultCode;

import util.DateUtils;
import util.FileUtils;
import util.HexUtils;

public class OpusController extends TxController implements IOpusJniListener {
    /**
     * Native instance handle, where 0 means no instance. It is set by onInitializeStreaming and
     * reset to 0 only by onUninitializeStreaming. Every method that calls the native side checks
     * it first and returns ERROR_NOT_READY while it is 0.
     */
    private long handle = 0;
    /**
     * Config pushed to the native instance. createOpusConfig rebuilds it from scratch on each
     * initialization, and it is left null when the session update fails.
     * opusConvertQosParamToOpusConf fills it in place.
     */
    private OpusConfig configOpusConf;

    static {
        // Runs once when the class is initialized, so every native method below is linked before
        // any instance or getLibraryVersion can use it. A load failure surfaces as an
        // UnsatisfiedLinkError during class initialization.
        System.loadLibrary("opus_module_wrapper");
    }

    /**
     * Holds no per-session parameters outside the config, which createOpusConfig recreates on
     * every initialization, so there is nothing to reset here.
     */
    @Override
    protected void onClearParam(boolean isForUpdate) {

    }

    /**
     * Returns a freshly constructed result without reading the session. The inherited config is
     * only turned into native settings later, in onInitializeStreaming.
     */
    @Override
    protected StmcResult onSetupParam(SessionConfig session) {
        StmcResult result = new StmcResult();
        return result;
    }

    @Override
    protected StmcResult onInitializeStreaming() {
        // Starts as ERROR_UNKNOWN so that a failed instance creation returns that code unchanged.
        StmcResult result = new StmcResult(ResultCode.ERROR_UNKNOWN);

        log.info("<onInitializeStreaming>: execute <opusCreateInstance>");
        // The handle must be assigned before createOpusConfig runs, because tryToConvertQosParam
        // and tryToSetSrtpKey return ERROR_NOT_READY while it is 0.
        handle = opusCreateInstance();
        if (handle != 0) {
            log.info("<onInitializeStreaming>: execute <opusInitialize>");
            // Registers this object so the native side can reach the opusOn callbacks below. Its
            // int result is not examined.
            opusInitialize(handle, this);

            // Builds the config from the inherited session config. On failure the instance stays
            // created with a nonzero handle, so onUninitializeStreaming must still run to release
            // it.
            result = createOpusConfig(config);
            if (result.isOk()) {
                // Hands the finished config to the native instance with the flag set to true. The
                // native side reports success as 1, and any other value becomes the detail code of
                // an ERROR_STREAMING result.
                int opusResult = opusSetDefaultConf(handle, configOpusConf, true);
                if (opusResult != 1) {
                    result.setError(ResultCode.ERROR_STREAMING);
                    result.setDetail(opusResult, "Note: initialize error.");
                    log.error("<onInitializeStreaming>: FAILED[set conf opus.] result[{}] error[{}]",
                            result,
                            opusResult);
                } else {
                    result.setError(ResultCode.OK);
                }
            } else {
                log.error("<onInitializeStreaming>: FAILED[create conf opus.] result[{}]",
                        result);
            }
        } else {
            // The handle is still 0 here, so later start, stop and send calls report
            // ERROR_NOT_READY rather than calling native code.
            log.error("<onInitializeStreaming>: FAILED[create extream.] result[{}]",
                    result);
        }

        return result;
    }

    @Override
    protected StmcResult onStartStreaming() {
        // ERROR_NOT_READY is returned untouched when no instance exists. Otherwise opusStart
        // decides the outcome, with 1 meaning success.
        StmcResult result = new StmcResult(ResultCode.ERROR_NOT_READY);

        if (handle != 0) {
            log.info("<onStartStreaming>: execute <opusStart>");
            int opusResult = opusStart(handle);
            if(opusResult != 1) {
                result.setError(ResultCode.ERROR_STREAMING);
                result.setDetail(opusResult, "Note: start error.");
                log.error("<onStartStreaming>: FAILED[start opus.] result[{}] error[{}]",
                        result,
                        opusResult);
            } else {
                result.setError(ResultCode.OK);
            }
        }

        return result;
    }

    @Override
    protected StmcResult onStopStreaming() {
        // Mirrors onStartStreaming: without an instance the result stays ERROR_NOT_READY. A native
        // code other than 1 is kept as the detail of an ERROR_STREAMING result.
        StmcResult result = new StmcResult(ResultCode.ERROR_NOT_READY);

        if (handle != 0) {
            log.info("<onStopStreaming>: execute <opusStop>");
            int opusResult = opusStop(handle);
            if(opusResult != 1) {
                result.setError(ResultCode.ERROR_STREAMING);
                result.setDetail(opusResult, "Note: stop error.");
                log.error("<onStopStreaming>: FAILED[stop opus.] result[{}] error[{}]",
                        result,
                        opusResult);
            } else {
                result.setError(ResultCode.OK);
            }
        }

        return result;
    }

    @Override
    protected void onUninitializeStreaming() {
        // Finalizes before deleting so the instance is shut down while still valid. Zeroing the
        // handle afterwards makes repeated calls no-ops and makes every other native-facing method
        // report not ready.
        if (handle != 0) {
            log.info("<onUninitializeStreaming>: execute <opusFinalize>");
            opusFinalize(handle);

            log.info("<onUninitializeStreaming>: execute <opusDeleteInstance>");
            opusDeleteInstance(handle);

            handle = 0;
        }
    }

    @Override
    protected StmcResult onSendCodedData(ByteBuffer buffer, int size, long timestamp, MediaConfig.MediaType mediaType) {
        // Called per coded frame. Without an instance the data is dropped and ERROR_NOT_READY is
        // returned.
        StmcResult result = new StmcResult(ResultCode.ERROR_NOT_READY);

        if (handle != 0) {
            // Video maps to 0 and every other media type, audio included, maps to 1. This matches
            // the 0-is-video flag that the native callbacks send back.
            int type = (mediaType == MediaConfig.MediaType.Video) ?
                    0 : 1;

            int opusResult = opusSendCodedData(handle, buffer, size, timestamp, type);
            if (opusResult != 1) {
                result.setError(ResultCode.ERROR_STREAMING);
                result.setDetail(opusResult, "Note: send coded data error.");
                log.error("<onSendCodedData>: FAILED[send coded data to opus.] result[{}] error[{}]",
                        result,
                        opusResult);
            } else {
                result.setError(ResultCode.OK);
            }
        }

        return result;
    }

    @Override
    protected StmcResult onSetRecvBufferTime(long bufferTime) {
        // The native call returns only a boolean, so failures carry -1 as the detail code.
        StmcResult result = new StmcResult(ResultCode.ERROR_NOT_READY);

        if (handle != 0) {
            log.info("<onSetRecvBufferTime>: execute <opusChangeRBuffTime> time[{}]", bufferTime);
            // The long buffer time is narrowed to int, which keeps only its low 32 bits. For
            // example, 5000 passes through unchanged, while values above Integer.MAX_VALUE wrap.
            if (!opusChangeRBuffTime(handle, (int) bufferTime)) {
                result.setError(ResultCode.ERROR_STREAMING);
                result.setDetail(-1, "Note: setRecvBufferTime error.");
                log.error("<onSetRecvBufferTime>: FAILED[set receive buffer time to opus.] result[{}] error[{}]",
                        result,
                        -1);
            } else {
                result.setError(ResultCode.OK);
            }
        }

        return result;
    }

    @Override
    protected StmcResult onSetSendRate(long maxRate, long minRate) {
        // Only maxRate is forwarded, narrowed to int like the other setters. A false native result
        // becomes ERROR_STREAMING with detail -1.
        StmcResult result = new StmcResult(ResultCode.ERROR_NOT_READY);

        if (handle != 0) {
            log.info("<onSetSendRate>: execute <opusChangeMaxRate> maxRate[{}]", maxRate);
            if (!opusChangeMaxRate(handle, (int) maxRate)) {
                result.setError(ResultCode.ERROR_STREAMING);
                result.setDetail(-1, "Note: setMaxRate error.");
                log.error("<onSetSendRate>: FAILED[set max rate to opus.] result[{}] error[{}]",
                        result,
                        -1);
            } else {
                result.setError(ResultCode.OK);
            }
        }

        return result;
    }

    @Override
    protected StmcResult onSetSendRtpPacketSize(long packetSize) {
        // Changes the packet size on a running instance. The size used at initialization comes
        // from the defaults or mRtpPacketSize in updateOpusConfig.
        StmcResult result = new StmcResult(ResultCode.ERROR_NOT_READY);

        if (handle != 0) {
            log.info("<onSetSendRtpPacketSize>: execute <opusChangeRtpPacketSize> packetSize[{}]", packetSize);
            if (!opusChangeRtpPacketSize(handle, (int) packetSize)) {
                result.setError(ResultCode.ERROR_STREAMING);
                result.setDetail(-1, "Note: setRtpPacketSize error.");
                log.error("<onSetSendRtpPacketSize>: FAILED[set rtp packet size to opus.] result[{}] error[{}]",
                        result,
                        -1);
            } else {
                result.setError(ResultCode.OK);
            }
        }

        return result;
    }

    /**
     * <pre>
     * [OPUS Callback] callback when change bitrate.
     * </pre>
     *
     * @param bitrate int : target bitrate.
     * @param mediaTypeVideo int : target media(video=0, otherwise audio).
     */
    @SuppressWarnings("unused")
    public void opusOnChangeBitrateCallback(int bitrate, int mediaTypeVideo) {
        // A flag of 0 selects video and any other value selects audio. For example, (512000, 1) is
        // reported as a 512000 bitrate request for audio.
        MediaConfig.MediaType mediaType =
                (mediaTypeVideo == 0) ? MediaConfig.MediaType.Video : MediaConfig.MediaType.Audio;
        notifyChangeBitrateRequested(bitrate, mediaType);
    }

    /**
     * <pre>
     * [OPUS Callback] callback when an I-Frame is requested.
     * </pre>
     */
    @SuppressWarnings("unused")
    public void opusOnSendIFrameCallback() {
        // Takes no arguments and is forwarded directly, so the base class decides how the encoder
        // reacts.
        notifyVideoIFrameRequested();
    }

    /**
     * <pre>
     * [OPUS Callback] callback with network information.
     * </pre>
     *
     * @param mediaTypeVideo int : target media(video=0, otherwise audio).
     */
    @SuppressWarnings("unused")
    public void opusOnSendInfoCallback(int param0,
                                       int param1,
                                       int param2,
                                       int param3,
                                       int param4,
                                       float param5,
                                       float param6,
                                       float param7,
                                       int mediaTypeVideo) {
        // Uses the same media flag rule as the bitrate callback: 0 is video, anything else is
        // audio.
        MediaConfig.MediaType mediaType =
                (mediaTypeVideo == 0) ? MediaConfig.MediaType.Video : MediaConfig.MediaType.Audio;
        // Reorders the native arguments for the base class: param7 first, then param3, a fixed -1,
        // then param0, param1, param2, param4, param5 and param6, followed by the media type.
        notifyNetworkInfo(
                param7,
                param3,
                -1,
                param0,
                param1,
                param2,
                param4,
                param5,
                param6,
                mediaType);
    }

    /**
     * <pre>
     * [OPUS Callback] callback when send/receive media events.
     * </pre>
     *
     * @param status int : event id.
     * @param mediaTypeVideo int : target media(video=0, otherwise audio).
     */
    @SuppressWarnings("unused")
    public void opusOnMediaStatusCallback(int status, int mediaTypeVideo) {
        MediaConfig.MediaType mediaType =
                (mediaTypeVideo == 0) ? MediaConfig.MediaType.Video : MediaConfig.MediaType.Audio;

        if (mediaType == null) {
            log.error("<extreamOnEvent>: Unknown type[{}]", mediaTypeVideo);
            return;
        }

        // Stays null for ids outside the switch, so unknown events get only the error log and not
        // the debug log below.
        String eventName = null;
        // Event ids arrive as raw integers from the native side and are matched exactly. Only the
        // two receive events change status; the send, start and stop ids are only named for
        // logging.
        switch (status) {
            // A receive event updates only the reporting medium and passes the other medium's
            // current status back unchanged. For example, audio PKT_RCV calls
            // updateStatus(statusVideo, STREAMING, true).
            case 117448704: {
                eventName = "PKT_RCV";
                if (mediaType == MediaConfig.MediaType.Video) {
                    updateStatus(MediaStatus.STREAMING, statusAudio, true);
                } else if (mediaType == MediaConfig.MediaType.Audio) {
                    updateStatus(statusVideo, MediaStatus.STREAMING, true);
                }
                break;
            }
            // The no-packet counterpart sets NO_PACKET for the reporting medium. For example,
            // video NO_PKT_RCV calls updateStatus(NO_PACKET, statusAudio, true).
            case 117456896: {
                eventName = "NO_PKT_RCV";
                if (mediaType == MediaConfig.MediaType.Video) {
                    updateStatus(MediaStatus.NO_PACKET, statusAudio, true);
                } else if (mediaType == MediaConfig.MediaType.Audio) {
                    updateStatus(statusVideo, MediaStatus.NO_PACKET, true);
                }
                break;
            }
            case 117444608: {
                eventName = "PKT_SND";
                break;
            }
            case 117440514: {
                eventName = "MEDIA_START";
                break;
            }
            case 117440516: {
                eventName = "MEDIA_STOP";
                break;
            }
            // Unrecognized ids are logged with the media type and the raw id, and status is left
            // unchanged.
            default: {
                log.error("<opusMediaStatusCallback>: type[{}] Unknown event[{}]",
                        mediaType,
                        status);
            }
        }
        if (eventName != null) {
            log.debug("<opusMediaStatusCallback>: type[{}] event[{}]",
                    mediaType,
                    eventName);
        }
    }

    /**
     * <pre>
     * get libopus version
     * </pre>
     *
     * @return Map&lt;String, String&gt; : new Map instance.<br></br>
     * Map&lt;NAME, VERSION&gt;<br></br>
     * - NAME : "opus"<br></br>
     */
    public static Map<String, String> getLibraryVersion() {
        // A new map is built on each call, so callers may modify it freely. It holds the single
        // key "opus".
        Map<String, String> versionMap = new HashMap<>();
        // Static native call; it relies only on the library loaded by the static initializer, not
        // on an instance handle.
        versionMap.put("opus", opusGetOpusVersion());

        return versionMap;
    }

    /**
     * <pre>
     * create OPUS_CONFIG instance and initialize it using the session config.
     * </pre>
     *
     * @param session SessionConfig :
     * @return StmcResult : result of the config update; on failure the config is discarded.
     */
    private StmcResult createOpusConfig(SessionConfig session) {
        // Replaces any previous config, so settings from an earlier session never carry over.
        configOpusConf = new OpusConfig();
        // Defaults must be written first so that updateOpusConfig can overlay only the session
        // values that are present.
        initOpusConfig(session);
        StmcResult result = updateOpusConfig(session);
        // Dropping the config on failure keeps a partly updated object from ever reaching
        // opusSetDefaultConf, because onInitializeStreaming stops before that call.
        if (!result.isOk()) {
            configOpusConf = null;

            log.error("<createOpusConfig>: FAILED[update opus config.] result[{}]",
                    result);
        }
        return result;
    }

    /**
     * <pre>
     * update OPUS_CONFIG using the session config.
     * </pre>
     *
     * @param sessionConfig SessionConfig :
     * @return StmcResult : result of the update.
     */
    private StmcResult updateOpusConfig(SessionConfig sessionConfig) {
        // When at least one medium exists, this initial result is replaced by the QoS conversion
        // result below.
        StmcResult result = new StmcResult();
        MediaConfig videoConfig = SessionConfig.getMediaConfig(sessionConfig, MediaConfig.MediaType.Video);
        MediaConfig audioConfig = SessionConfig.getMediaConfig(sessionConfig, MediaConfig.MediaType.Audio);
        if (videoConfig == null && audioConfig == null) {
            result.setError(ResultCode.ERROR_INVALID_ARG);
            result.setDetail(-1, "Note: Neither video nor audio media .");
            return result;
        }
        // A session with one medium reads the other as an empty config, whose null values keep
        // the defaults from initOpusConfig.
        if (videoConfig == null) {
            videoConfig = new MediaConfig();
        }
        if (audioConfig == null) {
            audioConfig = new MediaConfig();
        }
        // Debug sets log level 7 and test mode 3, Info sets 6 and 1, and any other level sets -1
        // for both.
        switch (sessionConfig.getLogLevel()) {
            case Debug:
                configOpusConf.setLogLevel(7);
                configOpusConf.setTestmode(3);
                break;

            case Info:
                configOpusConf.setLogLevel(6);
                configOpusConf.setTestmode(1);
                break;
            default:
                configOpusConf.setLogLevel(-1);
                configOpusConf.setTestmode(-1);
                break;
        }
        // Runs after initOpusConfig and before the zero checks below, so values converted from the
        // QoS string override the defaults. While the handle is 0 this returns ERROR_NOT_READY and
        // every later guarded block is skipped.
        result = tryToConvertQosParam(sessionConfig);
        if (result.isOk()) {
            // initOpusConfig sets qos to 0x1F, so a zero here can only come from the QoS
            // conversion. In that case the default is restored.
            if (configOpusConf.getQos() == 0) {
                configOpusConf.setQos((byte) 0x1F);
                log.info("updateOpusConfig() qos forth setting to 0x1F");
            } else {
                log.info("updateOpusConfig() qos setting from UCM to " +
                        String.format("%02x", configOpusConf.getQos()));
            }
            // The same rule applies to arcMode: a zero written by the conversion is replaced with
            // the default of 5, while any nonzero converted value is kept and logged.
            if (configOpusConf.getArcMode() == 0) {
                configOpusConf.setArcMode(5);
                log.info("updateOpusConfig() arc_mode forth setting to 5");
            } else {
                log.info("updateOpusConfig() setting from UCM " +
                        String.format(Locale.ENGLISH,
                                " arc_mode:%d qos:%02x reorder_num:%d reorder_timeout_ms:%d remote_opus_ver:%08x",
                                configOpusConf.getArcMode(),
                                configOpusConf.getQos(),
                                configOpusConf.getReorderNum(),
                                configOpusConf.getReorderTimeoutMs(),
                                configOpusConf.getRemoteOpusVer()));
            }
            log.debug("Remote Opus Ver=" + configOpusConf.getRemoteOpusVer());
        }

        if (result.isOk()) {
            // The remote address is copied only when it is non-empty. Otherwise the config keeps
            // whatever address it already had and a warning is logged.
            String remoteOpusAddress = sessionConfig.getAddress();
            if (!DateUtils.isNullOrEmpty(remoteOpusAddress)) {
                configOpusConf.setRmtAddrStr(remoteOpusAddress);
            } else {
                log.warn("updateOpusConfig() Remote Opus address is not set");
            }
        }
        if (result.isOk()) {
            Integer videoPort = videoConfig.getConnRtpRemotePort();
            Integer videoCtrlPort = videoConfig.getConnRtcpRemotePort();
            Integer audioPort = audioConfig.getConnRtpRemotePort();
            Integer audioCtrlPort = audioConfig.getConnRtcpRemotePort();
            // Ports are applied in RTP/RTCP pairs. If either port of a medium is null, neither is
            // written, so a session never sets half of a pair.
            if (videoPort != null && videoCtrlPort != null) {
                configOpusConf.setVideoPort(videoPort);
                configOpusConf.setVideoCtrlPort(videoCtrlPort);
            }
            if (audioPort != null && audioCtrlPort != null) {
                configOpusConf.setAudioPort(audioPort);
                configOpusConf.setAudioCtrlPort(audioCtrlPort);
            }
        }

        if (result.isOk()) {
            MediaConfig.Codec videoCodec = videoConfig.getCodecType();
            MediaConfig.Codec audioCodec = audioConfig.getCodecType();
            log.info("updateOpusConfig() VideoCodec " + videoCodec
                    + " AudioCodec " + audioCodec);
            // A null codec leaves the config's codec untouched. A non-null codec is converted to
            // its native name.
            if (videoCodec != null) {
                configOpusConf.setVideoCodec(convertOpusCodec(videoCodec));
            }
            if (audioCodec != null) {
                configOpusConf.setAudioCodec(convertOpusCodec(audioCodec));
            }
        }

        if (result.isOk()) {
            // The receive buffer time comes from the session-level delay, while the frame interval
            // and the max rate come from the video config only. Each value is narrowed with
            // intValue and skipped when null.
            Long rBuffTime = sessionConfig.getDelay();
            if (rBuffTime != null) {
                configOpusConf.setRBuftime(rBuffTime.intValue());
            }
            Long frameInterval = videoConfig.getFrameIntval();
            if (frameInterval != null) {
                configOpusConf.setFrameInterval(frameInterval.intValue());
            }
            Long maxRate = videoConfig.getQosMaxRate();
            if (maxRate != null) {
                log.info("onViewCreated Opus maxRate:" + maxRate);
                configOpusConf.setMaxRate(maxRate.intValue());
            }
        }

        if (result.isOk()) {
            Long videoSendSsrc = videoConfig.getSndSsrc();
            Long videoRecvSsrc = videoConfig.getRcvSsrc();
            Long aoudioSendSsrc = audioConfig.getSndSsrc();
            Long aoudioRecvSsrc = audioConfig.getRcvSsrc();
            // A missing SSRC is written as 0, which is the same value initOpusConfig sets, so
            // absent SSRCs always reach the native side as 0.
            configOpusConf.setVideoSndSsrc((videoSendSsrc != null) ? videoSendSsrc : 0l);
            configOpusConf.setVideoRcvSsrc((videoRecvSsrc != null) ? videoRecvSsrc : 0l);
            configOpusConf.setAudioSndSsrc((aoudioSendSsrc != null) ? aoudioSendSsrc : 0l);
            configOpusConf.setAudioRcvSsrc((aoudioRecvSsrc != null) ? aoudioRecvSsrc : 0l);
            log.info("updateOpusConfig Opus SSRC: " +
                    "Vsend:" + String.format("%08x", configOpusConf.getVideoSndSsrc()) +
                    " Vrecv:" + String.format("%08x", configOpusConf.getVideoRcvSsrc()) +
                    " Asend:" + String.format("%08x", configOpusConf.getAudioSndSsrc()) +
                    " Arecv:" + String.format("%08x", configOpusConf.getAudioRcvSsrc()));

            // SRTP cipher and auth values are converted to native numbers, and a null value
            // converts to 0.
            MediaConfig.SrtpCipher srtp_cipher =
                    videoConfig.getSrtpRtpCipher();
            configOpusConf.setVideoRtpCipher(convertOpusRtpCipher(srtp_cipher));

            MediaConfig.SrtpAuth srtp_auth =
                    videoConfig.getSrtpRtpAuth();
            configOpusConf.setVideoRtpAuth(OpusController.convertOpusRtpAuth(srtp_auth));

            srtp_cipher = videoConfig.getSrtpRtcpCipher();
            configOpusConf.setVideoRtcpCipher(convertOpusRtcpCipher(srtp_cipher));

            srtp_auth = videoConfig.getSrtpRtcpAuth();
            configOpusConf.setVideoRtcpAuth(convertOpusRtcpAuth(srtp_auth));

            // An SRTP key failure fails the update. Only the video
            // media's key is handed to the native instance.
            result = tryToSetSrtpKey(videoConfig);
            if (!result.isOk()) {
                log.warn("updateOpusConfig() setSrtpKey failed!!!");
            }

            // Audio SRTP settings are written even when the key step above has failed, because no
            // result check stands between them.
            srtp_cipher = audioConfig.getSrtpRtpCipher();
            configOpusConf.setAudioRtpCipher(convertOpusRtpCipher(srtp_cipher));

            srtp_auth = audioConfig.getSrtpRtpAuth();
            configOpusConf.setAudioRtpAuth(convertOpusRtpAuth(srtp_auth));

            srtp_cipher = audioConfig.getSrtpRtcpCipher();
            configOpusConf.setAudioRtcpCipher(convertOpusRtcpCipher(srtp_cipher));

            srtp_auth = audioConfig.getSrtpRtcpAuth();
            configOpusConf.setAudioRtcpAuth(convertOpusRtcpAuth(srtp_auth));

            // Both packet-count-per-key-change values are forced back to 0, whatever the earlier
            // steps set.
            configOpusConf.setVideoNumPktKeyChg(0);
            configOpusConf.setAudioNumPktKeyChg(0);
        }

        if (result.isOk()) {
            // A null interval keeps the default of 1 from initOpusConfig.
            Integer logInterval = sessionConfig.getSystemLogInterval();
            if (logInterval != null) {
                configOpusConf.setLogInterval(logInterval);
            }

            String logPath = sessionConfig.getLogPath();
            if (!DateUtils.isNullOrEmpty(logPath)) {
                // Ensures the base log directory exists, then creates a per-run subdirectory named
                // with the current time as yyyyMMddHHmmss (14 digits). Each initialization
                // therefore logs into its own folder.
                FileUtils.ensureDir(logPath);
                logPath = FileUtils.join(logPath, DateUtils.formatNow("yyyyMMddHHmmss"));
                FileUtils.ensureDir(logPath);
                configOpusConf.setOpusLogfilePath(logPath);
            }
        }

        // The inherited packet size overrides the 1312 default. It is applied whether or not the
        // earlier steps succeeded.
        if(mRtpPacketSize != null) {
            configOpusConf.setRtpPacketSize(mRtpPacketSize);
        }

        return result;
    }

    /**
     * <pre>
     * initialize OPUS_CONFIG instance.
     * </pre>
     *
     * @param sessionConfig SessionConfig :
     */
    private void initOpusConfig(SessionConfig sessionConfig) {
        String path = "";
        String dir;
        String file;

        // 1000 * 1000 / 30 uses integer division and yields 33333. The max rate default is
        // 6,000,000, the min rate default is 64,000, and session values may override the interval
        // and the max rate.
        configOpusConf.setFrameInterval(1000 * 1000 / 30);
        configOpusConf.setMaxRate(6000 * 1000);
        configOpusConf.setMinRate(64 * 1000);
        configOpusConf.setQos((byte) 0x1F);
        configOpusConf.setArcMode(5);

        configOpusConf.setPriorThreadPriority(0);

        // Every SSRC and SRTP cipher or auth value starts at 0 and is overwritten in
        // updateOpusConfig only when the session supplies values.
        configOpusConf.setVideoSndSsrc(0);
        configOpusConf.setVideoRcvSsrc(0);
        configOpusConf.setAudioSndSsrc(0);
        configOpusConf.setAudioRcvSsrc(0);

        configOpusConf.setVideoRtpAuth(0);
        configOpusConf.setVideoRtpCipher(0);
        configOpusConf.setVideoRtcpAuth(0);
        configOpusConf.setVideoRtcpCipher(0);
        configOpusConf.setAudioRtpAuth(0);
        configOpusConf.setAudioRtpCipher(0);
        configOpusConf.setAudioRtcpAuth(0);
        configOpusConf.setAudioRtcpCipher(0);
        configOpusConf.setVideoNumPktKeyChg(0);
        configOpusConf.setAudioNumPktKeyChg(0);

        /* packet checker */
        configOpusConf.setPktRcvCheckMode(3);
        // Together with the check mode above, this sets the packet receive checker's defaults,
        // which the session update never overrides.
        configOpusConf.setNopktRcvNoticeTimeSec(15);

        // Default RTP packet size, replaced in updateOpusConfig when mRtpPacketSize is set.
        configOpusConf.setRtpPacketSize(1312);

        // Splits the ARC config path into a data directory and a file name. For example,
        // "/a/b/arc.conf" gives the data path "/a/b" and the file "arc.conf". Without a video
        // config or a path, both stay unset.
        MediaConfig video = SessionConfig.getMediaConfig(sessionConfig, MediaConfig.MediaType.Video);
        if (video != null && video.getQosArcConfPath() != null) {
            path = video.getQosArcConfPath();
            // getQosArcConfPath must not be null here, because new File(null) throws
            // NullPointerException. If the path has no parent component, getParent returns null
            // and that null becomes the data path.
            File file_path = new File(path);
            dir = file_path.getParent();
            file = file_path.getName();

            configOpusConf.setDataPath(dir);
            configOpusConf.setArcConfFile(file);
        }

        // Default log interval, overridden by the session's system log interval when one is
        // present.
        configOpusConf.setLogInterval(1);
    }

    /**
     * Maps AVC to "H264", HEVC to "H265" and AAC to "AAC". Any other codec gives an empty string.
     * Callers check for null first, because a switch on a null enum throws NullPointerException.
     */
    private static String convertOpusCodec(MediaConfig.Codec codecType) {
        String codec = "";
        switch (codecType) {
            case CodecAVC:
                codec = "H264";
                break;
            case CodecHEVC:
                codec = "H265";
                break;
            case CodecAAC:
                codec = "AAC";
                break;
        }
        return codec;
    }

    /**
     * Null or unlisted auth types give 0, the same value initOpusConfig uses. The six HMAC
     * variants map in order to 1 through 6.
     */
    private static int convertOpusRtpAuth(MediaConfig.SrtpAuth srtpAuth) {
        int opus_rtp_auth = 0;
        if (srtpAuth != null) {
            switch (srtpAuth) {
                case HmacSha1_32:
                    opus_rtp_auth = 1;
                    break;
                case HmacSha1_80:
                    opus_rtp_auth = 2;
                    break;
                case HmacSha224:
                    opus_rtp_auth = 3;
                    break;
                case HmacSha256:
                    opus_rtp_auth = 4;
                    break;
                case HmacSha384:
                    opus_rtp_auth = 5;
                    break;
                case HmacSha512:
                    opus_rtp_auth = 6;
                    break;
            }
        }
        return opus_rtp_auth;
    }

    /**
     * Both GCM ciphers collapse to 3 for RTP. The RTCP conversion below instead separates them as
     * 3 and 4.
     */
    private static int convertOpusRtpCipher(MediaConfig.SrtpCipher srtpCipher) {
        int opus_rtp_cipher = 0;
        if (srtpCipher != null) {
            switch (srtpCipher) {
                case Aes128Icm:
                    opus_rtp_cipher = 1;
                    break;
                case Aes256Icm:
                    opus_rtp_cipher = 2;
                    break;
                case Aes128Gcm:
                case Aes256Gcm:
                    opus_rtp_cipher = 3;
                    break;
            }
        }
        return opus_rtp_cipher;
    }

    /**
     * Uses the same numbering as convertOpusRtpAuth: null or unlisted gives 0, and HmacSha1_32
     * through HmacSha512 give 1 through 6.
     */
    private static int convertOpusRtcpAuth(MediaConfig.SrtpAuth srtpAuth) {
        int opus_rtcp_auth = 0;
        if (srtpAuth != null) {
            switch (srtpAuth) {
                case HmacSha1_32:
                    opus_rtcp_auth = 1;
                    break;
                case HmacSha1_80:
                    opus_rtcp_auth = 2;
                    break;
                case HmacSha224:
                    opus_rtcp_auth = 3;
                    break;
                case HmacSha256:
                    opus_rtcp_auth = 4;
                    break;
                case HmacSha384:
                    opus_rtcp_auth = 5;
                    break;
                case HmacSha512:
                    opus_rtcp_auth = 6;
                    break;
            }
        }
        return opus_rtcp_auth;
    }

    /**
     * Unlike the RTP cipher conversion, Aes256Gcm maps to its own value, 4. Null or unlisted
     * ciphers give 0.
     */
    private static int convertOpusRtcpCipher(MediaConfig.SrtpCipher srtpCipher) {
        int opus_rtcp_cipher = 0;
        if (srtpCipher != null) {
            switch (srtpCipher) {
                case Aes128Icm:
                    opus_rtcp_cipher = 1;
                    break;
                case Aes256Icm:
                    opus_rtcp_cipher = 2;
                    break;
                case Aes128Gcm:
                    opus_rtcp_cipher = 3;
                    break;
                case Aes256Gcm:
                    opus_rtcp_cipher = 4;
                    break;
            }
        }
        return opus_rtcp_cipher;
    }

    private StmcResult tryToConvertQosParam(SessionConfig intent) {
        // Without an instance the result stays ERROR_NOT_READY, which makes updateOpusConfig skip
        // every guarded block after it.
        StmcResult result = new StmcResult(ResultCode.ERROR_NOT_READY);

        if (handle != 0) {
            String qosParam = intent.getQosParameter();
            // An absent QoS string counts as success with nothing converted, so the defaults from
            // initOpusConfig stay in force.
            if (!DateUtils.isNullOrEmpty(qosParam)) {
                log.info("<tryToConvertQosParam>: execute <opusConvertQosParamToOpusConf> qosParam[{}]",
                        qosParam);

                // The native side writes the converted values straight into configOpusConf. A
                // false result becomes ERROR_STREAMING with detail -1.
                if (!opusConvertQosParamToOpusConf(handle, qosParam, configOpusConf)) {
                    result.setError(ResultCode.ERROR_STREAMING);
                    result.setDetail(-1, "Note: convert qos param to opus conf error.");
                    log.error("<tryToConvertQosParam>: FAILED[convert qos param to opus conf.] result[{}] error[{}]",
                            result,
                            -1);
                } else {
                    result.setError(ResultCode.OK);
                }
            } else {
                result.setError(ResultCode.OK);
                log.info("<tryToConvertQosParam>: qosParam is empty.");
            }
        }

        return result;
    }

    private StmcResult tryToSetSrtpKey(MediaConfig target) {
        // Follows the same pattern as tryToConvertQosParam: it reports ERROR_NOT_READY without an
        // instance and counts an empty key as success.
        StmcResult result = new StmcResult(ResultCode.ERROR_NOT_READY);

        if (handle != 0) {
            String srtpKey = target.getSrtpKey();
            if (!DateUtils.isNullOrEmpty(srtpKey)) {
                log.info("<tryToSetSrtpKey>: execute <opusSetSrtpKey>");

                // The key is held as a hex string and converted to raw bytes before it is handed
                // to the native instance.
                byte[] key = HexUtils.hexToBytes(srtpKey);
                if (!opusSetSrtpKey(handle, key)) {
                    result.setError(ResultCode.ERROR_STREAMING);
                    result.setDetail(-1, "Note: set srtp key error.");
                    log.error("<tryToSetSrtpKey>: FAILED[set srtp key to opus.] result[{}] error[{}]",
                            result,
                            -1);
                } else {
                    result.setError(ResultCode.OK);
                }
            } else {
                result.setError(ResultCode.OK);
                log.info("<tryToSetSrtpKey>: srtp key is empty.");
            }
        }

        return result;
    }

    /**
     * <pre>
     * initialize the instance and register the callback listener.
     * </pre>
     *
     * @param handle long : address of instance
     * @param listener IOpusJniListener : callback listener
     * @return int : result
     */
    static private native int opusInitialize(long handle, IOpusJniListener listener);

    /**
     * <pre>
     * start streaming.
     * </pre>
     *
     * @param handle long : address of instance
     * @return int : result(1=SUCCESS)
     */
    static private native int opusStart(long handle);

    /**
     * <pre>
     * stop streaming.
     * </pre>
     *
     * @param handle long : address of instance
     * @return int : result(1=SUCCESS)
     */
    static private native int opusStop(long handle);

    /**
     * <pre>
     * finalize the instance.
     * </pre>
     *
     * @param handle long : address of instance
     */
    static private native void opusFinalize(long handle);

    /**
     * <pre>
     * send coded data.
     * </pre>
     *
     * @param handle long : address of instance
     * @param buffer ByteBuffer : coded data
     * @param size int : size of coded data
     * @param baseTime long : time stamp of coded data
     * @param media int : target media(video=0, audio=1).
     * @return int : result(1=SUCCESS)
     */
    static private native int opusSendCodedData(long handle, ByteBuffer buffer, int size, long baseTime, int media);

    /**
     * <pre>
     * create instance.
     * </pre>
     *
     * @return long : address of instance
     */
    static private native long opusCreateInstance();

    /**
     * <pre>
     * delete instance.
     * </pre>
     *
     * @param handle long : address of instance
     */
    static private native void opusDeleteInstance(long handle);

    /**
     * <pre>
     * get libopus version
     * </pre>
     *
     * @return String : version
     */
    static private native String opusGetOpusVersion();

    /**
     * <pre>
     * Set default configuration
     * </pre>
     *
     * @param handle long : address of instance
     * @param configOpusConf OPUS_CONFIG :
     * @param useOpusConf boolean :
     * @return int : 1 on success, otherwise on fail.
     */
    static private native int opusSetDefaultConf(long handle, OpusConfig configOpusConf, boolean useOpusConf);

    /**
     * <pre>
     * Convert QoS parameter to config
     * </pre>
     *
     * @param handle long : address of instance
     * @param qoss_param String : QoS parameter
     * @param configOpusConf OPUS_CONFIG : config to fill in
     * @return boolean :
     */
    static private native boolean opusConvertQosParamToOpusConf(long handle, String qoss_param, OpusConfig configOpusConf);

    /**
     * <pre>
     * Change max bitrate
     * </pre>
     *
     * @param handle long : address of instance
     * @param max_bitrate int : max bitrate
     * @return boolean :
     */
    static private native boolean opusChangeMaxRate(long handle, int max_bitrate);

    /**
     * <pre>
     * Change buffering time
     * </pre>
     *
     * @param handle long : address of instance
     * @param buff_time int : buffering time
     * @return boolean :
     */
    static private native boolean opusChangeRBuffTime(long handle, int buff_time);

    /**
     * <pre>
     * Set SRTP key.
     * </pre>
     *
     * @param handle long : address of instance
     * @param key byte[] : key information
     * @return boolean :
     */
    static private native boolean opusSetSrtpKey(long handle, byte[] key);

    /**
     * <pre>
     * Change rtp packet size
     * </pre>
     *
     * @param handle long : address of instance
     * @param rtpPacketSize int : rtp packet size (bytes)
     * @return boolean :
     */
    static private native boolean opusChangeRtpPacketSize(long handle, int rtpPacketSize);
}
