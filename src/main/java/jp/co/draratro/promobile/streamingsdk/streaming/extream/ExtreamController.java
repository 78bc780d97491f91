/*
 * Drives a native streaming library through JNI for one session that either only sends or only
 * receives. onSetupParam flattens a SessionConfig and its MediaConfigs into a nested map of
 * optional keys and stores the map's YAML dump in configStr. onInitializeStreaming then creates a
 * native instance, keeps it in handle, and initializes it with that string, passing this object as
 * the callback listener. The start, stop, send and rate calls are forwarded only while handle is
 * non-zero, and a non-zero native return code becomes ERROR_STREAMING. Native callbacks come back
 * through the IExtreamJniListener methods. These map integer media types and codes to MediaType
 * values, status updates and base-class notifications.
 */
package jp.co.draratro.promobile.streamingsdk.streaming.extream;

import static jp.co.draratro.promobile.streamingsdk.streaming.MediaStatus.NO_PACKET;
import static jp.co.draratro.promobile.streamingsdk.streaming.MediaStatus.STREAMING;
import static jp.co.draratro.promobile.streamingsdk.streaming.ResultCode.ERROR_NOT_READY;
import static jp.co.draratro.promobile.streamingsdk.streaming.ResultCode.ERROR_STREAMING;
import static jp.co.draratro.promobile.streamingsdk.streaming.ResultCode.ERROR_UNKNOWN;
import static jp.co.draratro.promobile.streamingsdk.streaming.ResultCode.ERROR_UNSUPPORTED;
import static jp.co.draratro.promobile.streamingsdk.streaming.ResultCode.OK;

import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.draratro.promobile.streamingsdk.streaming.StmcResult;
import jp.co.draratro.promobile.streamingsdk.streaming.TxController;

import media.config.MediaConfig;
import media.config.MediaConfig.ArcMode;
import media.config.MediaConfig.Codec;
import media.config.MediaConfig.LocalPortPolicy;
import media.config.MediaConfig.MediaType;
import media.config.MediaConfig.PortPolicy;
import media.config.MediaConfig.ShaperMode;
import media.config.MediaConfig.SrtpAuth;
import media.config.MediaConfig.SrtpCipher;
import media.config.MediaConfig.TransportDirection;
import media.config.SessionConfig;
import media.config.SessionConfig.LogLevel;
import media.config.SessionConfig.LogMode;

import yaml.YamlConverter;

/**
 * eXtream library controller.
 */
public class ExtreamController extends TxController implements IExtreamJniListener {

    static {
        // The library is loaded once, when the class initializes, so the native methods below are
        // resolved before any instance or static call uses them.
        System.loadLibrary("extream_module");
    }

    /**
     * Pointer to the native instance; 0 means no instance exists. onInitializeStreaming sets it,
     * only onUninitializeStreaming resets it to 0, and every forwarding method checks it before
     * making a native call.
     */
    private long handle;
    /**
     * YAML configuration built by setupConfigString and handed to extreamInitialize; onClearParam
     * sets it back to null.
     */
    private String configStr;

    /**
     * The natives are static and take the handle explicitly, so the same JNI entry points serve
     * whichever instance owns the handle.
     */
    private static native String extreamGetVersion();

    /**
     * Returns 0 when no instance could be created; onInitializeStreaming checks for that value
     * before continuing.
     */
    private static native long extreamCreateInstance();

    /**
     * A return of 0 means success, and onInitializeStreaming reports any other value as the error
     * detail. The listener argument receives the extreamOn* callbacks.
     */
    private static native int extreamInitialize(long handle, String configStr, IExtreamJniListener listener);

    private static native void extreamUninitialize(long handle);

    private static native void extreamDeleteInstance(long handle);

    private static native int extreamStart(long handle);

    private static native int extreamStop(long handle);

    /**
     * type is 1 for video and 0 for everything else, as chosen by onSendCodedData.
     */
    private static native int extreamSendData(long handle, ByteBuffer data, int size, long timestamp, int type);

    private static native int extreamSetRecvBufferTime(long handle, long time);

    private static native int extreamSetSendRate(long handle, long maxRate, long minRate);

    /**
     * returns the library version.
     *
     * @return
     *         the library version.
     */
    public static Map<String, String> getLibraryVersion() {
        // Returns a fresh map with a single entry, keyed "eXtream", that holds the native version
        // string.
        Map<String, String> versions = new HashMap<>();
        versions.put("eXtream", extreamGetVersion());
        return versions;
    }

    /**
     * Null and empty count the same, so callers drop both a missing sub-map and one in which every
     * field was left unset.
     */
    private static boolean isEmptyMap(Map map) {
        return ((map == null) || map.isEmpty());
    }

    private static boolean isEmptyList(List list) {
        return ((list == null) || list.isEmpty());
    }

    /**
     * Builds the ExtreamConfig section, adding each sub-map only when it has at least one key.
     * With no log settings the result is an empty map, and setupConfigString then omits the whole
     * section.
     */
    private static Map<String, Object> createExtreamConfigMap(SessionConfig config) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> cache = createLogConfigMap(config);
        if (!isEmptyMap(cache)) {
            map.put("log_conf", cache);
        }
        cache = createThreadConfigMap(config);
        if (!isEmptyMap(cache)) {
            map.put("thr_conf", cache);
        }
        return map;
    }

    private static Map<String, Object> createThreadConfigMap(SessionConfig config) {
        // No thread settings are passed to the library.
        return null;
    }

    /**
     * Produces one map per MediaConfig, in getMediaConfigs order, and every map carries the same
     * direction value.
     */
    private static List<Map<String, Object>> createMediumConfigs(SessionConfig config,
            TransportDirection transportDirection) {
        LinkedList<Map<String, Object>> list = new LinkedList<>();
        for (MediaConfig mediaConf : config.getMediaConfigs()) {
            // The index is the list size at the time of the call. createMediumConigMapCore always
            // puts direction, so its map is never empty: every MediaConfig is added, and MediumID
            // runs 0, 1, 2 and so on.
            Map cache = createMediumConigMapCore(list.size(), transportDirection, mediaConf);
            if (!isEmptyMap(cache)) {
                list.add(cache);
            }
        }
        return list;
    }

    /**
     * Maps one MediaConfig to its per-medium keys. A scalar is written only when its getter
     * returns non-null (for strings, non-empty), and a nested map only when it holds at least one
     * key.
     */
    private static Map<String, Object> createMediumConigMapCore(int index, TransportDirection transportDirection,
            MediaConfig mediaConf) {
        Map<String, Object> map = new HashMap<>();
        MediaType type = mediaConf.getMediaType();
        if (type != null) {
            map.put("type", type.toString());
        }
        Codec codec = mediaConf.getCodecType();
        if (codec != null) {
            map.put("codec_type", codec.toString());
        }
        Long frameIntval = mediaConf.getFrameIntval();
        if (frameIntval != null) {
            map.put("frame_intval", frameIntval.longValue());
        }
        // Unlike the other keys this one is written unconditionally, which also makes the map
        // non-empty so that it receives MediumID below.
        map.put("direction", transportDirection.toString());
        Map cache = createConnectionConfigMap(mediaConf);
        if (!isEmptyMap(cache)) {
            map.put("conn_conf", cache);
        }
        cache = createEncPolicerConfigMap(mediaConf);
        if (!isEmptyMap(cache)) {
            map.put("enc_plc_conf", cache);
        }
        cache = createQosConfigMap(mediaConf);
        if (!isEmptyMap(cache)) {
            map.put("qos_conf", cache);
        }
        Long ssrc = mediaConf.getSndSsrc();
        if (ssrc != null) {
            map.put("snd_ssrc", ssrc.longValue());
        }
        ssrc = mediaConf.getRcvSsrc();
        if (ssrc != null) {
            map.put("rcv_ssrc", ssrc.longValue());
        }
        String val = mediaConf.getCName();
        if (!TextUtils.isEmpty(val)) {
            // cname_len is the name's character count; an eight-character cname, for example,
            // gives 8.
            map.put("cname", val);
            map.put("cname_len", val.length());
        }
        // The send and receive SRTP parameter maps are built by the same method from the same
        // MediaConfig getters.
        cache = createSrtpConfigMap(mediaConf);
        if (!isEmptyMap(cache)) {
            map.put("snd_srtp_prm", cache);
        }
        cache = createSrtpConfigMap(mediaConf);
        if (!isEmptyMap(cache)) {
            map.put("rcv_srtp_prm", cache);
        }
        Boolean flag = mediaConf.getSendFirOnStarted();
        if (flag != null) {
            map.put("send_fir_on_started", flag.booleanValue());
        }
        // Always true here, because direction was put above.
        if (!isEmptyMap(map)) {
            map.put("MediumID", index);
        }
        return map;
    }

    /**
     * The remote RTP and RTCP ports come from the MediaConfig. The port policies and the local
     * port value are fixed in code instead.
     */
    private static Map<String, Object> createConnectionConfigMap(MediaConfig mediaConf) {
        Map<String, Object> map = new HashMap<>();
        // The fixed remote and local policies are reused for both the RTP and the RTCP keys, so
        // each pair gets the same policy string.
        PortPolicy policy = PortPolicy.Explicit;
        if (policy != null) {
            map.put("rtp_remote_port_policy", policy.toString());
        }
        Integer cache = mediaConf.getConnRtpRemotePort();
        if (cache != null) {
            map.put("rtp_remote_port", cache.intValue());
        }
        LocalPortPolicy localPolicy = LocalPortPolicy.SharedEphemeral;
        if (localPolicy != null) {
            map.put("rtp_local_port_policy", localPolicy.toString());
        }
        // The local RTP port is the constant 1, not a MediaConfig value, and the RTCP local port
        // below repeats it.
        cache = 1;
        if (cache != null) {
            map.put("rtp_local_port", cache.intValue());
        }
        if (policy != null) {
            map.put("rtcp_remote_port_policy", policy.toString());
        }
        cache = mediaConf.getConnRtcpRemotePort();
        if (cache != null) {
            map.put("rtcp_remote_port", cache.intValue());
        }
        if (localPolicy != null) {
            map.put("rtcp_local_port_policy", localPolicy.toString());
        }
        cache = 1;
        if (cache != null) {
            map.put("rtcp_local_port", cache.intValue());
        }
        // The reorder count and timeout are written as longs, each only when its getter returns a
        // value.
        Long val = mediaConf.getConnReorderNum();
        if (val != null) {
            map.put("reorder_num", val.longValue());
        }
        val = mediaConf.getConnReorderTimeoutMs();
        if (val != null) {
            map.put("reorder_timeout_ms", val.longValue());
        }
        Boolean flag = mediaConf.getConnSendRtcpWoRtp();
        if (flag != null) {
            map.put("send_rtcp_wo_rtp", flag.booleanValue());
        }
        return map;
    }

    /**
     * Encoder policer settings. Every key is optional, and the map stays empty when all four
     * getters return null.
     */
    private static Map<String, Object> createEncPolicerConfigMap(MediaConfig mediaConf) {
        Map<String, Object> map = new HashMap<>();
        Boolean flag = mediaConf.getEncPolicing();
        if (flag != null) {
            map.put("policing", flag.booleanValue());
        }
        Integer val = mediaConf.getEncAllowedDelayFrm();
        if (val != null) {
            map.put("allowed_delay_frm", val.intValue());
        }
        Double encVal = mediaConf.getEncMaxAvgRatio();
        if (encVal != null) {
            map.put("max_avg_ratio", encVal.doubleValue());
        }
        val = mediaConf.getEncAction();
        if (val != null) {
            map.put("action", val.intValue());
        }
        return map;
    }

    /**
     * QoS section. min_rate is always present, so this map is never empty and qos_conf is written
     * for each medium.
     */
    private static Map<String, Object> createQosConfigMap(MediaConfig mediaConf) {
        Map<String, Object> map = new HashMap<>();
        Long val = mediaConf.getQosMaxRate();
        if (val != null) {
            map.put("max_rate", val.longValue());
        }
        val = mediaConf.getQosMinRate();
        if (val != null) {
            map.put("min_rate", val.longValue());
        } else {
            // Use default value. 0.2Mbps
            map.put("min_rate", 200000);
        }
        // arq_conf and arc_conf are always present, because createArqConfigMap and
        // createLarcConfigMap set fixed values. fec_conf, shp_conf and slice_conf appear only when
        // at least one of their getters returned a value.
        Map<String, Object> cache = createArqConfigMap(mediaConf);
        if (!isEmptyMap(cache)) {
            map.put("arq_conf", cache);
        }
        cache = createFecConfigMap(mediaConf);
        if (!isEmptyMap(cache)) {
            map.put("fec_conf", cache);
        }
        cache = createArcConfigMap(mediaConf);
        if (!isEmptyMap(cache)) {
            map.put("arc_conf", cache);
        }
        cache = createShaperConfigMap(mediaConf);
        if (!isEmptyMap(cache)) {
            map.put("shp_conf", cache);
        }
        val = mediaConf.getQosAudioDupTransNum();
        if (val != null) {
            map.put("audio_dup_trans_num", val.longValue());
        }
        cache = createSliceConfigMap(mediaConf);
        if (!isEmptyMap(cache)) {
            map.put("slice_conf", cache);
        }
        return map;
    }

    /**
     * Both flags are fixed to true regardless of mediaConf.
     */
    private static Map<String, Object> createArqConfigMap(MediaConfig mediaConf) {
        Map<String, Object> map = new HashMap<>();
        Boolean flag = true;
        map.put("arq_enabled", flag);
        map.put("enable_predict_nack", flag);
        return map;
    }

    /**
     * FEC settings, each optional. fec_parity_table_path_len holds the path's character count and
     * is written only together with a non-empty path.
     */
    private static Map<String, Object> createFecConfigMap(MediaConfig mediaConf) {
        Map<String, Object> map = new HashMap<>();
        Boolean flag = mediaConf.getQosFecEnabled();
        if (flag != null) {
            map.put("fec_enabled", flag.booleanValue());
        }
        Long val = mediaConf.getQosFecFixParNum();
        if (val != null) {
            map.put("fec_fix_par_num", val.longValue());
        }
        val = mediaConf.getQosFecMffFrameNum();
        if (val != null) {
            map.put("fec_mff_frame_num", val.longValue());
        }
        val = mediaConf.getQosFecMaxOrgNum();
        if (val != null) {
            map.put("fec_max_org_num", val.longValue());
        }
        String fecPath = mediaConf.getQosFecParityTablePath();
        if (!TextUtils.isEmpty(fecPath)) {
            map.put("fec_parity_table_path", fecPath);
            map.put("fec_parity_table_path_len", fecPath.length());
        }
        return map;
    }

    /**
     * createArcModeConfigMap always contains larc_conf, so arc_mode_conf is always added and this
     * map is never empty, even when every ARC getter returns null.
     */
    private static Map<String, Object> createArcConfigMap(MediaConfig mediaConf) {
        Map<String, Object> map = new HashMap<>();
        Boolean flag = mediaConf.getQosArcEnabled();
        if (flag != null) {
            map.put("arc_enabled", flag.booleanValue());
        }
        ArcMode mode = mediaConf.getQosArcMode();
        if (mode != null) {
            map.put("arc_mode", mode.toString());
        }
        String val = mediaConf.getQosArcConfPath();
        if (!TextUtils.isEmpty(val)) {
            map.put("arc_conf_path", val);
            map.put("arc_conf_path_len", val.length());
        }
        Map<String, Object> cache = createArcModeConfigMap(mediaConf);
        if (!isEmptyMap(cache)) {
            map.put("arc_mode_conf", cache);
        }
        return map;
    }

    /**
     * Wraps the two mode-specific maps. larc_conf always appears, while sc_arc_conf appears only
     * when some QosArcScArc getter or the maxRate fallback produced a key.
     */
    private static Map<String, Object> createArcModeConfigMap(MediaConfig mediaConf) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> cache = createLarcConfigMap(mediaConf);
        if (!isEmptyMap(cache)) {
            map.put("larc_conf", cache);
        }
        cache = createScArcConfigMap(mediaConf);
        if (!isEmptyMap(cache)) {
            map.put("sc_arc_conf", cache);
        }
        return map;
    }

    /**
     * Constant values, independent of mediaConf: a parity ratio of 0.5 and a minimum parity count
     * of 1.
     */
    private static Map<String, Object> createLarcConfigMap(MediaConfig mediaConf) {
        Map<String, Object> map = new HashMap<>();
        map.put("fec_parity_ratio", 0.5);
        map.put("fec_min_parity_num", 1);
        return map;
    }

    /**
     * Fills sc_arc_conf from the QosArcScArc getters. The probe interval and the receive-buffer
     * time are ints, the other numeric keys longs.
     */
    private static Map<String, Object> createScArcConfigMap(MediaConfig mediaConf) {
        Map<String, Object> map = new HashMap<>();
        Long val = mediaConf.getQosArcScArcProbeTimeMs();
        if (val != null) {
            map.put("probe_time_ms", val.longValue());
        }
        Integer iVal = mediaConf.getQosArcScArcProbeIntervalMs();
        if (iVal != null) {
            map.put("probe_interval_ms", iVal.intValue());
        }
        val = mediaConf.getQosArcScArcEncRateKeepTimeMs();
        if (val != null) {
            map.put("enc_rate_keep_time_ms", val.longValue());
        }
        val = mediaConf.getQosArcScArcEncRateStepSize();
        if (val != null) {
            map.put("enc_rate_step_size", val.longValue());
        }
        List<Long> listVal = mediaConf.getQosArcScArcEncodeRateList();
        if (listVal != null && !listVal.isEmpty()) {
            // The list object itself is stored with its size alongside it; three rates, for
            // example, give encode_rate_list_len 3.
            map.put("encode_rate_list", listVal);
            map.put("encode_rate_list_len", listVal.size());
        }
        Double dVal = mediaConf.getQosArcScArcFecParityRatio();
        if (dVal != null) {
            map.put("fec_parity_ratio", dVal.doubleValue());
        }
        iVal = mediaConf.getQosArcScArcRecvBufTimeForEncoder();
        if (iVal != null) {
            map.put("recv_buf_time_for_encoder", iVal.intValue());
        }
        Long initEncodeRate = mediaConf.getQosArcScArcInitEncodeRate();
        // An absent init rate is treated as -1, so it defaults to half of maxRate. In that case,
        // and for any negative value, init_encode_rate is omitted when getQosMaxRate() is null.
        if (initEncodeRate == null) {
            initEncodeRate = -1L;
        }
        Long maxRate = mediaConf.getQosMaxRate();
        // A non-negative QosArcScArcInitEncodeRate is used as is; a negative value -n means maxRate / 2^n.
        if (0 <= initEncodeRate || maxRate != null) {
            // Worked example with maxRate 2,000,000: init -1 gives 1,000,000, init -2 gives
            // 500,000, and init 300,000 is used unchanged. The cast truncates fractions, so
            // maxRate 3 with init -1 gives 1.
            val = 0 <= initEncodeRate ? initEncodeRate : (long) (maxRate * (1 / Math.pow(2, Math.abs(initEncodeRate))));
            map.put("init_encode_rate", val.longValue());
        }
        return map;
    }

    /**
     * Wraps the bucket-burst map as shp_bb_conf, so shp_mode_conf appears only when
     * getQosShpBbBucketSizeUs returns a value.
     */
    private static Map<String, Object> createShaperModeConfigMap(MediaConfig mediaConf) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> cache = createShaperBucketBurstConfigMap(mediaConf);
        if (!isEmptyMap(cache)) {
            map.put("shp_bb_conf", cache);
        }
        return map;
    }

    private static Map<String, Object> createShaperBucketBurstConfigMap(MediaConfig mediaConf) {
        Map<String, Object> map = new HashMap<>();
        Long val = mediaConf.getQosShpBbBucketSizeUs();
        if (val != null) {
            map.put("bucket_size_us", val.longValue());
        }
        return map;
    }

    /**
     * Shaper settings. Ratios are written as floats and the timer as an int, each only when its
     * getter returns non-null.
     */
    private static Map<String, Object> createShaperConfigMap(MediaConfig mediaConf) {
        Map<String, Object> map = new HashMap<>();
        Boolean flag = mediaConf.getQosShaperEnabled();
        if (flag != null) {
            map.put("shaper_enabled", flag.booleanValue());
        }
        ShaperMode mode = mediaConf.getQosShaperMode();
        if (mode != null) {
            map.put("shaper_mode", mode.toString());
        }
        flag = mediaConf.getQosShpRefreshDelMode();
        if (flag != null) {
            map.put("shp_refresh_del_mode", flag.booleanValue());
        }
        Float ratio = mediaConf.getQosShpEncrateRatio();
        if (ratio != null) {
            map.put("shp_encrate_ratio", ratio.floatValue());
        }
        ratio = mediaConf.getQosShpTurboRatioMax();
        if (ratio != null) {
            map.put("shp_turbo_ratio_max", ratio.floatValue());
        }
        ratio = mediaConf.getQosShpPadRatio();
        if (ratio != null) {
            map.put("shp_pad_ratio", ratio.floatValue());
        }
        Integer val = mediaConf.getQosShpTimerValue();
        if (val != null) {
            map.put("shp_timer_value", val.intValue());
        }
        Map<String, Object> cache = createShaperModeConfigMap(mediaConf);
        if (!isEmptyMap(cache)) {
            map.put("shp_mode_conf", cache);
        }
        return map;
    }

    /**
     * Slice settings; all three keys are optional, and slice_conf is dropped when none is set.
     */
    private static Map<String, Object> createSliceConfigMap(MediaConfig mediaConf) {
        Map<String, Object> map = new HashMap<>();
        Boolean flag = mediaConf.getQosSliceEnabled();
        if (flag != null) {
            map.put("slice_enabled", flag.booleanValue());
        }
        Long val = mediaConf.getQosSliceNum();
        if (val != null) {
            map.put("slice_num", val.longValue());
        }
        val = mediaConf.getQosFecMsfSliceNum();
        if (val != null) {
            map.put("fec_msf_slice_num", val.longValue());
        }
        return map;
    }

    /**
     * SRTP parameters, with the cipher and auth enums written through toString separately for RTP
     * and for RTCP.
     */
    private static Map<String, Object> createSrtpConfigMap(MediaConfig mediaConf) {
        Map<String, Object> map = new HashMap<>();
        SrtpCipher cipher = mediaConf.getSrtpRtpCipher();
        if (cipher != null) {
            map.put("rtp_cipher", cipher.toString());
        }
        SrtpAuth auth = mediaConf.getSrtpRtpAuth();
        if (auth != null) {
            map.put("rtp_auth", auth.toString());
        }
        cipher = mediaConf.getSrtpRtcpCipher();
        if (cipher != null) {
            map.put("rtcp_cipher", cipher.toString());
        }
        auth = mediaConf.getSrtpRtcpAuth();
        if (auth != null) {
            map.put("rtcp_auth", auth.toString());
        }
        String val = mediaConf.getSrtpKey();
        if (!TextUtils.isEmpty(val)) {
            map.put("key", val);
            // key_len is half the key string's length, rounded up. A 32-character key gives 16,
            // and a 33-character key is first counted as 34, giving 17.
            Integer length = val.length();
            if (length % 2 != 0) {
                length = length + 1;
            }
            map.put("key_len", length.intValue() / 2);
        }
        return map;
    }

    /**
     * StreamingConfig section: the remote address with its character count, the buffer time, MTU
     * and socket size as longs, and sync_conf only when getSyncEnabled returns a value.
     */
    private static Map<String, Object> createStreamingConfigMap(SessionConfig config) {
        Map<String, Object> map = new HashMap<>();
        String val = config.getAddress();
        if (!TextUtils.isEmpty(val)) {
            map.put("remote_addr", val);
            map.put("remote_addr_len", val.length());
        }
        Long time = config.getDelay();
        if (time != null) {
            map.put("recv_buf_time", time.longValue());
        }
        time = config.getPathMtu();
        if (time != null) {
            map.put("path_mtu", time.longValue());
        }
        time = config.getRecvSockbufsize();
        if (time != null) {
            map.put("recv_sockbufsize", time.longValue());
        }
        Map<String, Object> cache = createSyncConfigMap(config);
        if (!isEmptyMap(cache)) {
            map.put("sync_conf", cache);
        }
        return map;
    }

    private static Map<String, Object> createSyncConfigMap(SessionConfig config) {
        Map<String, Object> map = new HashMap<>();
        Boolean flag = config.getSyncEnabled();
        if (flag != null) {
            map.put("sync_enabled", flag.booleanValue());
        }
        return map;
    }

    /**
     * Log settings. Each string is paired with a _len key holding its character count; a
     * five-character prefix, for example, gives file_prefix_len 5.
     */
    private static Map<String, Object> createLogConfigMap(SessionConfig config) {
        Map<String, Object> map = new HashMap<>();
        LogMode mode = config.getLogMode();
        if (mode != null) {
            map.put("mode", mode.toString());
        }
        LogLevel level = config.getLogLevel();
        if (level != null) {
            map.put("level", level.toString());
        }
        String val = config.getLogPath();
        if (!TextUtils.isEmpty(val)) {
            map.put("file_dir", val);
            map.put("file_dir_len", val.length());
        }
        val = config.getLogFilePrefix();
        if (!TextUtils.isEmpty(val)) {
            map.put("file_prefix", val);
            map.put("file_prefix_len", val.length());
        }
        Long time = config.getRotationFileSize();
        if (time != null) {
            map.put("rotate_size", time.longValue());
        }
        Integer iVal = config.getRotationFileNum();
        if (iVal != null) {
            map.put("rotate_filenum", iVal.intValue());
        }
        iVal = config.getSystemLogInterval();
        if (iVal != null) {
            map.put("system_log_interval", iVal.intValue());
        }
        return map;
    }

    /**
     * Native media type codes: 0 is audio and 1 is video. Any other code yields null, which each
     * callback using this method treats as an unknown type and only logs.
     */
    private static MediaType jniIntType2MediumType(int type) {
        MediaType encType;
        switch (type) {
            case 0:
                encType = MediaType.Audio;
                break;
            case 1:
                encType = MediaType.Video;
                break;
            default:
                encType = null;
                break;
        }
        return encType;
    }

    /**
     * Assembles a top-level map with up to four keys: ExtreamConfig, StreamingConfig, MediumConfig
     * and QosStrParam. Each key is omitted when empty, and the map's YAML dump is stored in
     * configStr. The method always returns a default StmcResult.
     */
    private StmcResult setupConfigString(SessionConfig config) {
        Map<String, Object> map = new HashMap<>();
        Map cache = createExtreamConfigMap(config);
        if (!isEmptyMap(cache)) {
            map.put("ExtreamConfig", cache);
        }
        cache = createStreamingConfigMap(config);
        if (!isEmptyMap(cache)) {
            map.put("StreamingConfig", cache);
        }
        TransportDirection transportDirection;
        // The direction follows the base class: a transmitting controller marks every medium
        // SendOnly, otherwise every medium is RecvOnly.
        if (isDirectionTx()) {
            transportDirection = TransportDirection.SendOnly;
        } else {
            transportDirection = TransportDirection.RecvOnly;
        }
        List<Map<String, Object>> mediaConfs = createMediumConfigs(config, transportDirection);
        if (!isEmptyList(mediaConfs)) {
            map.put("MediumConfig", mediaConfs);
        }
        String qosStrParam = config.getQosParameter();
        if (!TextUtils.isEmpty(qosStrParam)) {
            map.put("QosStrParam", qosStrParam);
        }
        YamlConverter yaml = new YamlConverter();
        configStr = yaml.dump(map);
        log.info("<setupConfigString>: convert YAML");
        return new StmcResult();
    }

    /**
     * isReset is not consulted, so both kinds of clear drop the built YAML. A later initialize
     * without a new onSetupParam would then pass null as the configuration string.
     */
    @Override
    protected void onClearParam(boolean isReset) {
        configStr = null;
    }

    /**
     * Creates the native instance and initializes it with configStr, which onSetupParam fills
     * beforehand. If creation returns 0, the result stays ERROR_UNKNOWN. If initialization fails,
     * handle is left non-zero, so onUninitializeStreaming still releases that instance.
     */
    @Override
    protected StmcResult onInitializeStreaming() {
        StmcResult result = new StmcResult(ERROR_UNKNOWN);

        log.info("<onInitializeStreaming>: execute <extreamCreateInstance>");
        handle = extreamCreateInstance();
        if (handle != 0L) {

            log.info("<onInitializeStreaming>: execute <extreamInitialize>");
            // Passing this object as listener makes the native side call back into the extreamOn*
            // methods of this controller.
            int cache = extreamInitialize(handle, configStr, this);
            if (cache != 0) {
                result.setError(ERROR_STREAMING);
                result.setDetail(cache, "Note: initialize error.");
                log.error("<onInitializeStreaming>: FAILED[initialize extream.] result[{}] error[{}]", result, cache);
                return result;
            }

        } else {
            log.warn("<onInitializeStreaming>: FAILED[create extream.] result[{}]", result);
            return result;
        }

        result.setError(OK);
        return result;
    }

    /**
     * Uninitialize runs before delete on the same handle. Resetting handle to 0 afterwards makes
     * repeated calls do nothing, and the forwarding methods then return ERROR_NOT_READY.
     */
    @Override
    protected void onUninitializeStreaming() {
        if (handle != 0L) {
            log.info("<onUninitializeStreaming>: execute <extreamUninitialize>");
            extreamUninitialize(handle);

            log.info("<onUninitializeStreaming>: execute <extreamDeleteInstance>");
            extreamDeleteInstance(handle);

            handle = 0L;
        }
    }

    /**
     * Only builds configStr; nothing reaches the native side until onInitializeStreaming runs.
     */
    @Override
    protected StmcResult onSetupParam(SessionConfig config) {
        return setupConfigString(config);
    }

    /**
     * All forwarding methods share one pattern. With handle 0 they return ERROR_NOT_READY without
     * a native call; a non-zero native return gives ERROR_STREAMING with that code as detail;
     * otherwise they return OK.
     */
    @Override
    protected StmcResult onStartStreaming() {
        StmcResult result = new StmcResult(ERROR_NOT_READY);

        if (handle != 0L) {
            log.info("<onStartStreaming>: execute <extreamStart>");
            int cache = extreamStart(handle);
            if (cache != 0) {
                result.setError(ERROR_STREAMING);
                result.setDetail(cache, "Note: start error.");
                log.error("<onStartStreaming>: FAILED[start extream.] result[{}] error[{}]", result, cache);
                return result;
            }
        } else {
            return result;
        }

        result.setError(OK);
        return result;
    }

    @Override
    protected StmcResult onStopStreaming() {
        // Mirrors onStartStreaming, but asks the native instance to stop. The handle is kept, so
        // start can be called again until uninitialize.
        StmcResult result = new StmcResult(ERROR_NOT_READY);

        if (handle != 0L) {
            log.info("<onStopStreaming>: execute <extreamStop>");
            int cache = extreamStop(handle);
            if (cache != 0) {
                result.setError(ERROR_STREAMING);
                result.setDetail(cache, "Note: stop error.");
                log.error("<onStopStreaming>: FAILED[stop extream.] result[{}] error[{}]", result, cache);
                return result;
            }
        } else {
            return result;
        }

        result.setError(OK);
        return result;
    }

    @Override
    protected StmcResult onSendCodedData(ByteBuffer data, int size, long timestamp, MediaType type) {
        // Forwards one encoded frame. data and size are passed through unchanged, and the native
        // code decides how many bytes of the buffer it reads.
        StmcResult result = new StmcResult(ERROR_NOT_READY);

        if (handle != 0L) {
            log.trace("<onSendCodedData>: execute <extreamSendData> size[{}] rtpTimestamp[{}] mediumType[{}]",
                    size, timestamp, type);
            // Only Video maps to 1. Audio and any other value, including null, are sent with code
            // 0.
            int cache = extreamSendData(handle, data, size, timestamp, (type == MediaType.Video) ? 1 : 0);
            if (cache != 0) {
                result.setError(ERROR_STREAMING);
                result.setDetail(cache, "Note: send coded data error.");
                log.error("<onSendCodedData>: FAILED[send coded data to eXtream.] result[{}] error[{}]", result, cache);
                return result;
            }
        } else {
            return result;
        }

        result.setError(OK);
        return result;
    }

    @Override
    protected StmcResult onSetRecvBufferTime(long msec) {
        // msec is passed unchanged to the native receive buffer setting, and no range check is
        // applied here.
        StmcResult result = new StmcResult(ERROR_NOT_READY);

        if (handle != 0L) {
            log.info("<onSetRecvBufferTime>: execute <extreamSetRecvBufferTime> time[{}]", msec);
            int cache = extreamSetRecvBufferTime(handle, msec);
            if (cache != 0) {
                result.setError(ERROR_STREAMING);
                result.setDetail(cache, "Note: setRecvBufferTime error.");
                log.error("<onSetRecvBufferTime>: FAILED[set receive buffer time to extream.] result[{}] error[{}]",
                        result, cache);
                return result;
            }
        } else {
            return result;
        }

        result.setError(OK);
        return result;
    }

    @Override
    protected StmcResult onSetSendRate(long bps, long thresholdMinBps) {
        StmcResult result = new StmcResult(ERROR_NOT_READY);

        if (handle != 0L) {
            log.info("<onSetSendRate>: execute <extreamSetSendRate> maxRate[{}] minRate[{}]", bps, thresholdMinBps);
            // Fall back to the default minimum rate (0.2Mbps) for a negative value.
            long min = thresholdMinBps;
            if (min < 0L) {
                min = 200000L;
            }
            // bps is passed through as given; only the minimum rate is adjusted.
            int cache = extreamSetSendRate(handle, bps, min);
            if (cache != 0) {
                result.setError(ERROR_STREAMING);
                result.setDetail(cache, "Note: setSendRate error.");
                log.error("<onSetSendRate>: FAILED[set sendRate to extream.] result[{}] error[{}]", result, cache);
                return result;
            }
        } else {
            return result;
        }

        result.setError(OK);
        return result;
    }

    /**
     * Always reports ERROR_UNSUPPORTED, without touching the native instance.
     */
    @Override
    protected StmcResult onSetSendRtpPacketSize(long size) {
        return new StmcResult(ERROR_UNSUPPORTED);
    }

    /**
     * Event codes are single bits: 1, 2, 4, 8 and 16. Only PKT_RCV and NO_PKT_RCV change state;
     * the others are just logged at trace level.
     */
    @Override
    public void extreamOnEvent(int type, int event) {
        MediaType encType = jniIntType2MediumType(type);
        if (encType == null) {
            log.warn("<extreamOnEvent>: Unknown type[{}]", type);
            return;
        }

        String strEvent;
        switch (event) {
            case 1:
                strEvent = "MEDIA_START";
                break;
            case 2:
                strEvent = "MEDIA_STOP";
                break;
            case 4:
                strEvent = "PKT_SND";
                break;
            case 8:
                strEvent = "PKT_RCV";
                // updateStatus takes the video status first and the audio status second. The
                // medium that raised the event gets STREAMING, and the other keeps its current
                // value.
                if (encType == MediaType.Video) {
                    updateStatus(STREAMING, statusAudio, true);
                } else if (encType == MediaType.Audio) {
                    updateStatus(statusVideo, STREAMING, true);
                }
                break;
            case 16:
                strEvent = "NO_PKT_RCV";
                // Same split when packets stop arriving. A video event while audio is STREAMING,
                // for example, leaves audio STREAMING and sets video to NO_PACKET.
                if (encType == MediaType.Video) {
                    updateStatus(NO_PACKET, statusAudio, true);
                } else if (encType == MediaType.Audio) {
                    updateStatus(statusVideo, NO_PACKET, true);
                }
                break;
            default:
                strEvent = null;
                log.error("<extreamOnEvent>: type[{}] Unknown event[{}]", encType, event);
                break;
        }

        if (strEvent != null) {
            log.trace("<extreamOnEvent>: type[{}] event[{}]", encType, strEvent);
        }
    }

    /**
     * Every error callback is logged first with its raw codes. For a known media type, the error
     * is then translated to a name and forwarded through notifyError as ERROR_STREAMING.
     */
    @Override
    public void extreamOnError(int type, int error) {
        log.error("<extreamOnError>: type[{}] error[{}]", type, error);

        MediaType encType = jniIntType2MediumType(type);
        String strError;
        if (encType != null) {
            switch (error) {
                case 0:
                    strError = "OK";
                    break;
                case 1:
                    strError = "ERROR";
                    break;
                case 2:
                    strError = "ERROR_UNKNOWN";
                    break;
                case 3:
                    strError = "ERROR_EXIST";
                    break;
                case 4:
                    strError = "ERROR_INVALID_ARG";
                    break;
                case 5:
                    strError = "ERROR_INVALID_STATE";
                    break;
                case 6:
                    strError = "ERROR_NO_RESOURCE";
                    break;
                case 7:
                    strError = "ERROR_NO_DATA";
                    break;
                case 8:
                    strError = "ERROR_NOT_FOUND";
                    break;
                case 9:
                    strError = "ERROR_NOT_SUPPORTED";
                    break;
                case 10:
                    strError = "ERROR_OUT_OF_MEMORY";
                    break;
                case 11:
                    strError = "ERROR_WOULDBLOCK";
                    break;
                case 12:
                    strError = "ERROR_SOCKET";
                    break;
                case 13:
                    strError = "ERROR_SYSTEM";
                    break;
                case 14:
                    strError = "ERROR_LIBEVENT";
                    break;
                case 15:
                    strError = "ERROR_SRTP";
                    break;
                case 16:
                    strError = "ERROR_PATH_MTU";
                    break;
                default:
                    strError = null;
                    log.error("<extreamOnEvent>: type[{}] Unknown error[{}]", encType, error);
                    break;
            }

            if (strError != null) {
                log.error("<extreamOnEvent>: type[{}] error[{}]", encType, strError);
            }

            StmcResult result = new StmcResult(ERROR_STREAMING);
            // An unrecognized error code still reaches notifyError, carrying the numeric code and
            // a null name.
            result.setDetail(error, strError);
            notifyError(result, encType);

        } else {
            log.warn("<extreamOnError>: Unknown type[{}]", type);
        }
    }

    /**
     * Only video requests are forwarded, through notifyVideoIFrameRequested; an audio request is
     * just logged at debug level.
     */
    @Override
    public void extreamOnEncoderIFrameReq(int type) {
        MediaType encType = jniIntType2MediumType(type);
        if (encType != null) {
            if (encType == MediaType.Video) {
                log.trace("<extreamOnEncoderIFrameReq>: type[{}]", encType);
                notifyVideoIFrameRequested();
            } else {
                log.debug("<extreamOnEncoderIFrameReq>: type[{}]", encType);
            }
        } else {
            log.warn("<extreamOnEncoderIFrameReq>: Unknown type[{}]", type);
        }
    }

    /**
     * The rate is forwarded unchanged along with its media type, and no bounds are applied here.
     */
    @Override
    public void extreamOnEncoderRate(int type, int rate) {
        MediaType encType = jniIntType2MediumType(type);
        if (encType != null) {
            log.debug("<extreamOnEncoderRate>: type[{}] bitrate[{}]", encType, rate);
            notifyChangeBitrateRequested(rate, encType);
        } else {
            log.warn("<extreamOnEncoderRate>: Unknown type[{}]", type);
        }
    }

    /**
     * Checks the 0 audio / 1 video codes directly instead of calling jniIntType2MediumType, and
     * logs only the timestamp.
     */
    @Override
    public void extreamOnRecvData(int type, byte[] data, long timestamp) {
        switch (type) {
            case 0:
                log.trace("<extreamOnRecvData>: Audio timestamp[{}]", timestamp);
                break;
            case 1:
                log.trace("<extreamOnRecvData>: Video timestamp[{}]", timestamp);
                break;
            default:
                log.warn("<extreamOnRecvData>: Unknown type[{}]", type);
                break;
        }
    }

    @Override
    public void extreamOnExtraRcvInfo(int type, int info) {
    }

    /**
     * For a known media type, the statistics are logged and passed to notifyNetworkInfo in the
     * same order; an unknown type is only logged.
     */
    @Override
    public void extreamOnNetworkInfo(int type, double fps, int targetRate, int rcvRate, int sndRate, int parityRate,
            int retryRate, int rtt, double loss, double networkLoss) {
        MediaType encType = jniIntType2MediumType(type);
        if (encType != null) {
            log.debug("<extreamOnNetworkInfo>: type[{}] fps[{}] targetRate[{}] rcvRate[{}] sndRate[{}] parityRate[{}] " +
                            "retryRate[{}] rtt[{}] loss[{}] networkLoss[{}]",
                    encType, fps, targetRate, rcvRate, sndRate, parityRate, retryRate, rtt, loss,
                    networkLoss);
            notifyNetworkInfo(fps, targetRate, rcvRate, sndRate, parityRate, retryRate, rtt, loss,
                    networkLoss, encType);
        } else {
            log.warn("<extreamOnNetworkInfo>: Unknown type[{}]", type);
        }
    }
}
