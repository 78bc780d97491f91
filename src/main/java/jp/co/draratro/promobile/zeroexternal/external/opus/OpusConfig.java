/*
 * Holds one set of settings for a remote media session as a plain mutable bean. A caller fills it
 * field by field through the setters, and other code reads the values back through the matching
 * getters. Only Java's default constructor exists, so every int, long and byte starts at zero and
 * every String at null until its setter runs. The class keeps no rules between fields: nothing
 * checks ranges, pairs such as the minimum and maximum rate, or whether required values were set.
 * toString renders the stored values as one line for logs.
 */
package jp.co.draratro.promobile.zeroexternal.external.opus;

/**
 * Fields are plain and unsynchronized. An instance filled on one thread and read on another needs
 * an ordering the caller supplies, such as a synchronized block or a volatile reference, before
 * readers see the values.
 */
public class OpusConfig {

    /**
     * May stay null. getRmtAddrStr returns whatever reference was last set, with no parsing or
     * format check.
     */
    private String  rmt_addr_str;                    // remote addr
    /**
     * Ports are stored as int with no bound check, so the setter accepts any int, including zero
     * or a negative.
     */
    private int     video_port;                      // video port
    private int     audio_port;                      // audio port
    private int     frame_interval;                  // frame interval
    private int     bl_shp_refresh_del_mode;         // bl_shp_refresh_del_mode
    /**
     * Stored as a signed byte, so only -128 to 127 fit. A caller passing an int must cast, and the
     * cast wraps: (byte)200 becomes -56, which getQos and toString then report.
     */
    private byte    qos;                             // qos
    private int     remote_opus_ver;                 // remote version
    private int     video_rtp_cipher;                // video rtp cipher
    private int     video_rtp_auth;                  // video rtp auth
    private int     video_rtcp_cipher;               // video rtcp cipher
    private int     video_rtcp_auth;                 // video rtcp auth
    /**
     * Like the four ssrc fields below, this count is a long. A long keeps a value such as
     * 4294967295 positive, where an int would turn it negative.
     */
    private long    video_num_pkt_key_chg;           // video num_pkt_key_chg
    private int     audio_rtp_cipher;                // audio rtp cipher
    private int     audio_rtp_auth;                  // audio rtp auth
    private int     audio_rtcp_cipher;               // audio rtcp cipher
    private int     audio_rtcp_auth;                 // audio rtcp auth
    private long    audio_num_pkt_key_chg;           // audio num_pkt_key_chg
    private long    video_snd_ssrc;                  // video snd_ssrc
    private long    audio_snd_ssrc;                  // audio snd_ssrc
    private long    video_rcv_ssrc;                  // video rcv_ssrc
    private long    audio_rcv_ssrc;                  // audio rcv_ssrc
    private int     r_buftime;                       // r_buftime
    private int     arc_mode;                        // arc_mode
    /**
     * Same byte range as qos: a value outside -128..127 can only arrive through a wrapping cast.
     */
    private byte    fec_mode;                        // fec mode
    private int     fix_mfrm_num;                    // fix mfrm num
    /**
     * max_rate and min_rate are independent. Nothing keeps min_rate at or below max_rate, so a
     * reader must not assume that order.
     */
    private int     max_rate;                        // max_rate
    private int     min_rate;                        // min_rate
    private int     reorder_num;                     // reorder_num
    private int     reorder_timeout_ms;              // reorder_timeout_ms
    private int     pkt_rcv_check_mode;              // pkt_rcv_check_mode
    private int     nopkt_rcv_notice_time_sec;       // no packet receive notice time [sec]
    private int     testmode;                        // test mode
    private int     log_level;                       // log_level
    private int     log_interval;                    // log_interval
    /**
     * Path and prefix are kept apart and are never joined here. Any joining, and any handling of a
     * null in either, is up to the reader.
     */
    private String  opus_logfile_path;               // output path
    private String  opus_logfile_pfix;               // output filename
    private String  data_path;                       // data path
    private String  arc_conf_file;                   // arc conf file
    /**
     * An int, so the largest size this can hold is 2147483647 bytes.
     */
    private int     logfile_separate_bytes;          // logfile_separate_bytes
    private int     perf_stat_mode;                  // perf_stat_mode
    private String  video_codec;                     // video codec
    private String  audio_codec;                     // audio codec
    /**
     * A long, unlike the other sizes here. Its accessors are named getRtpPacketSize and
     * setRtpPacketSize rather than following the field name.
     */
    private long    rtp_pktsize;                     // rtp packet size
    private int     sock_snd_timeout_us;             // socket send timeout [usec]

    /**
     * Getters only return the stored field. None computes, copies or defaults a value, so a field
     * never set reads as zero or null.
     */
    public String getRmtAddrStr() {
        return rmt_addr_str;
    }

    public int getVideoPort() {
        return video_port;
    }

    public int getAudioPort() {
        return audio_port;
    }

    public int getFrameInterval() {
        return frame_interval;
    }

    public int getBlShpRefreshDelMode() {
        return bl_shp_refresh_del_mode;
    }

    /**
     * Returns the raw signed byte. A caller wanting 0..255 must mask it: getQos() & 0xFF turns -56
     * back into 200.
     */
    public byte getQos() {
        return qos;
    }

    public int getRemoteOpusVer() {
        return remote_opus_ver;
    }

    public int getVideoRtpCipher() {
        return video_rtp_cipher;
    }

    public int getVideoRtpAuth() {
        return video_rtp_auth;
    }

    public int getVideoRtcpCipher() {
        return video_rtcp_cipher;
    }

    public int getVideoRtcpAuth() {
        return video_rtcp_auth;
    }

    public long getVideoNumPktKeyChg() {
        return video_num_pkt_key_chg;
    }

    public int getAudioRtpCipher() {
        return audio_rtp_cipher;
    }

    public int getAudioRtpAuth() {
        return audio_rtp_auth;
    }

    public int getAudioRtcpCipher() {
        return audio_rtcp_cipher;
    }

    public int getAudioRtcpAuth() {
        return audio_rtcp_auth;
    }

    public long getAudioNumPktKeyChg() {
        return audio_num_pkt_key_chg;
    }

    /**
     * The ssrc getters return longs. Narrowing one to int keeps only the low 32 bits, so values
     * above 2147483647 come out negative.
     */
    public long getVideoSndSsrc() {
        return video_snd_ssrc;
    }

    public long getAudioSndSsrc() {
        return audio_snd_ssrc;
    }

    public long getVideoRcvSsrc() {
        return video_rcv_ssrc;
    }

    public long getAudioRcvSsrc() {
        return audio_rcv_ssrc;
    }

    public int getRBuftime() {
        return r_buftime;
    }

    public int getArcMode() {
        return arc_mode;
    }

    public byte getFecMode() {
        return fec_mode;
    }

    public int getFixMfrmNum() {
        return fix_mfrm_num;
    }

    public int getMaxRate() {
        return max_rate;
    }

    public int getMinRate() {
        return min_rate;
    }

    public int getReorderNum() {
        return reorder_num;
    }

    public int getReorderTimeoutMs() {
        return reorder_timeout_ms;
    }

    public int getPktRcvCheckMode() {
        return pkt_rcv_check_mode;
    }

    public int getNopktRcvNoticeTimeSec() {
        return nopkt_rcv_notice_time_sec;
    }

    public int getTestmode() {
        return testmode;
    }

    public int getLogLevel() {
        return log_level;
    }

    public int getLogInterval() {
        return log_interval;
    }

    public String getOpusLogfilePath() {
        return opus_logfile_path;
    }

    public String getOpusLogfilePfix() {
        return opus_logfile_pfix;
    }

    public String getDataPath() {
        return data_path;
    }

    public String getArcConfFile() {
        return arc_conf_file;
    }

    public int getLogfileSeparateBytes() {
        return logfile_separate_bytes;
    }

    public int getPerfStatMode() {
        return perf_stat_mode;
    }

    public String getVideoCodec() {
        return video_codec;
    }

    public String getAudioCodec() {
        return audio_codec;
    }

    public long getRtpPacketSize() {
        return rtp_pktsize;
    }

    public int getSockSndTimeoutUs() {
        return sock_snd_timeout_us;
    }

    /**
     * Setters store the argument as given, with no null check, trimming or range test. Calling one
     * again simply overwrites the earlier value.
     */
    public void setRmtAddrStr(String rmt_addr_str) {
        this.rmt_addr_str = rmt_addr_str;
    }

    public void setVideoPort(int video_port) {
        this.video_port = video_port;
    }

    public void setAudioPort(int audio_port) {
        this.audio_port = audio_port;
    }

    public void setFrameInterval(int frame_interval) {
        this.frame_interval = frame_interval;
    }

    public void setBlShpRefreshDelMode(int bl_shp_refresh_del_mode) {
        this.bl_shp_refresh_del_mode = bl_shp_refresh_del_mode;
    }

    /**
     * Takes a byte, so an int source must be cast first, with the wrap shown at the field.
     */
    public void setQos(byte qos) {
        this.qos = qos;
    }

    public void setRemoteOpusVer(int remote_opus_ver) {
        this.remote_opus_ver = remote_opus_ver;
    }

    public void setVideoRtpCipher(int video_rtp_cipher) {
        this.video_rtp_cipher = video_rtp_cipher;
    }

    public void setVideoRtpAuth(int video_rtp_auth) {
        this.video_rtp_auth = video_rtp_auth;
    }

    public void setVideoRtcpCipher(int video_rtcp_cipher) {
        this.video_rtcp_cipher = video_rtcp_cipher;
    }

    public void setVideoRtcpAuth(int video_rtcp_auth) {
        this.video_rtcp_auth = video_rtcp_auth;
    }

    /**
     * Accepts any long, including negatives and values beyond the 32-bit range; nothing narrows
     * it.
     */
    public void setVideoNumPktKeyChg(long video_num_pkt_key_chg) {
        this.video_num_pkt_key_chg = video_num_pkt_key_chg;
    }

    public void setAudioRtpCipher(int audio_rtp_cipher) {
        this.audio_rtp_cipher = audio_rtp_cipher;
    }

    public void setAudioRtpAuth(int audio_rtp_auth) {
        this.audio_rtp_auth = audio_rtp_auth;
    }

    public void setAudioRtcpCipher(int audio_rtcp_cipher) {
        this.audio_rtcp_cipher = audio_rtcp_cipher;
    }

    public void setAudioRtcpAuth(int audio_rtcp_auth) {
        this.audio_rtcp_auth = audio_rtcp_auth;
    }

    public void setAudioNumPktKeyChg(long audio_num_pkt_key_chg) {
        this.audio_num_pkt_key_chg = audio_num_pkt_key_chg;
    }

    public void setVideoSndSsrc(long video_snd_ssrc) {
        this.video_snd_ssrc = video_snd_ssrc;
    }

    public void setAudioSndSsrc(long audio_snd_ssrc) {
        this.audio_snd_ssrc = audio_snd_ssrc;
    }

    public void setVideoRcvSsrc(long video_rcv_ssrc) {
        this.video_rcv_ssrc = video_rcv_ssrc;
    }

    public void setAudioRcvSsrc(long audio_rcv_ssrc) {
        this.audio_rcv_ssrc = audio_rcv_ssrc;
    }

    public void setRBuftime(int r_buftime) {
        this.r_buftime = r_buftime;
    }

    public void setArcMode(int arc_mode) {
        this.arc_mode = arc_mode;
    }

    /**
     * As with setQos, the caller does any int-to-byte cast and owns the wrap that comes with it.
     */
    public void setFecMode(byte fec_mode) {
        this.fec_mode = fec_mode;
    }

    public void setFixMfrmNum(int fix_mfrm_num) {
        this.fix_mfrm_num = fix_mfrm_num;
    }

    /**
     * Max and min rate may be set in either order, since no check runs between them.
     */
    public void setMaxRate(int max_rate) {
        this.max_rate = max_rate;
    }

    public void setMinRate(int min_rate) {
        this.min_rate = min_rate;
    }

    public void setReorderNum(int reorder_num) {
        this.reorder_num = reorder_num;
    }

    public void setReorderTimeoutMs(int reorder_timeout_ms) {
        this.reorder_timeout_ms = reorder_timeout_ms;
    }

    public void setPktRcvCheckMode(int pkt_rcv_check_mode) {
        this.pkt_rcv_check_mode = pkt_rcv_check_mode;
    }

    /**
     * Zero or a negative is stored as is; nothing here gives it a special meaning.
     */
    public void setNopktRcvNoticeTimeSec(int nopkt_rcv_notice_time_sec) {
        this.nopkt_rcv_notice_time_sec = nopkt_rcv_notice_time_sec;
    }

    public void setTestmode(int testmode) {
        this.testmode = testmode;
    }

    public void setLogLevel(int log_level) {
        this.log_level = log_level;
    }

    public void setLogInterval(int log_interval) {
        this.log_interval = log_interval;
    }

    /**
     * Null is accepted and later shows in toString as 'null' inside quotes.
     */
    public void setOpusLogfilePath(String opus_logfile_path) {
        this.opus_logfile_path = opus_logfile_path;
    }

    public void setOpusLogfilePfix(String opus_logfile_pfix) {
        this.opus_logfile_pfix = opus_logfile_pfix;
    }

    public void setDataPath(String data_path) {
        this.data_path = data_path;
    }

    public void setArcConfFile(String arc_conf_file) {
        this.arc_conf_file = arc_conf_file;
    }

    public void setLogfileSeparateBytes(int logfile_separate_bytes) {
        this.logfile_separate_bytes = logfile_separate_bytes;
    }

    public void setPerfStatMode(int perf_stat_mode) {
        this.perf_stat_mode = perf_stat_mode;
    }

    public void setVideoCodec(String video_codec) {
        this.video_codec = video_codec;
    }

    public void setAudioCodec(String audio_codec) {
        this.audio_codec = audio_codec;
    }

    public void setRtpPacketSize(long rtp_pktsize) {
        this.rtp_pktsize = rtp_pktsize;
    }

    /**
     * Any int is stored unchanged, with no conversion of the unit.
     */
    public void setSockSndTimeoutUs(int sock_snd_timeout_us) {
        this.sock_snd_timeout_us = sock_snd_timeout_us;
    }

    /**
     * Builds one line of name=value pairs in field declaration order. The address, log path,
     * prefix, data path and arc conf file are wrapped in single quotes, while the codec strings
     * print bare.
     */
    @Override
    public String toString() {
        // String concatenation turns a null String into the text null, so this does not throw for
        // unset fields. Byte fields print as signed decimals, such as -56.
        return "OpusConfig{" +
                "rmt_addr_str='" + rmt_addr_str + '\'' +
                ", video_port=" + video_port +
                ", audio_port=" + audio_port +
                ", frame_interval=" + frame_interval +
                ", bl_shp_refresh_del_mode=" + bl_shp_refresh_del_mode +
                ", qos=" + qos +
                ", remote_opus_ver=" + remote_opus_ver +
                ", video_rtp_cipher=" + video_rtp_cipher +
                ", video_rtp_auth=" + video_rtp_auth +
                ", video_rtcp_cipher=" + video_rtcp_cipher +
                ", video_rtcp_auth=" + video_rtcp_auth +
                ", video_num_pkt_key_chg=" + video_num_pkt_key_chg +
                ", audio_rtp_cipher=" + audio_rtp_cipher +
                ", audio_rtp_auth=" + audio_rtp_auth +
                ", audio_rtcp_cipher=" + audio_rtcp_cipher +
                ", audio_rtcp_auth=" + audio_rtcp_auth +
                ", audio_num_pkt_key_chg=" + audio_num_pkt_key_chg +
                ", video_snd_ssrc=" + video_snd_ssrc +
                ", audio_snd_ssrc=" + audio_snd_ssrc +
                ", video_rcv_ssrc=" + video_rcv_ssrc +
                ", audio_rcv_ssrc=" + audio_rcv_ssrc +
                ", r_buftime=" + r_buftime +
                ", arc_mode=" + arc_mode +
                ", fec_mode=" + fec_mode +
                ", fix_mfrm_num=" + fix_mfrm_num +
                ", max_rate=" + max_rate +
                ", min_rate=" + min_rate +
                ", reorder_num=" + reorder_num +
                ", reorder_timeout_ms=" + reorder_timeout_ms +
                ", pkt_rcv_check_mode=" + pkt_rcv_check_mode +
                ", nopkt_rcv_notice_time_sec=" + nopkt_rcv_notice_time_sec +
                ", testmode=" + testmode +
                ", log_level=" + log_level +
                ", log_interval=" + log_interval +
                ", opus_logfile_path='" + opus_logfile_path + '\'' +
                ", opus_logfile_pfix='" + opus_logfile_pfix + '\'' +
                ", data_path='" + data_path + '\'' +
                ", arc_conf_file='" + arc_conf_file + '\'' +
                ", logfile_separate_bytes=" + logfile_separate_bytes +
                ", perf_stat_mode=" + perf_stat_mode +
                ", video_codec=" + video_codec +
                ", audio_codec=" + audio_codec +
                '}';
    }
}
