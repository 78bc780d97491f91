/*
 * Carries the settings for an Opus connection: remote address, media and control ports for video
 * and audio, per-medium RTP and RTCP cipher and tamper-check modes, key-change packet counts, SSRC
 * values, buffering, rate limits, packet reordering, monitoring and logging. There is no
 * constructor, so every numeric field starts at 0 and every string at null until its setter runs.
 * Accessors store and return fields as they are, with no validation, and toString renders the
 * state for logs.
 */
package jp.co.draratro.promobile.streamingsdk.streaming.opus;

/**
 * Opus接続時に設定するパラメータ
 */
public class OpusConfig {

    /**
     * 接続先サーバIPアドレス
     */
    private String rmt_addr_str;

    /**
     * 映像のポート番号
     */
    private int video_port;

    /**
     * 映像の制御ポート番号
     */
    private int video_ctrl_port;

    /**
     * 音声のポート番号
     */
    private int audio_port;

    /**
     * 音声の制御ポート番号
     */
    private int audio_ctrl_port;

    /**
     * フレーム間隔
     */
    private int frame_interval;

    /**
     * Starts at 0 like every other int field and is exposed through getBlShpRefreshDelMode and
     * setBlShpRefreshDelMode.
     */
    private int bl_shp_refresh_del_mode;

    /**
     * QoS設定値
     */
    private byte qos;

    /**
     * 接続先のOpusバージョン
     */
    private int remote_opus_ver;

    /**
     * 映像RTPパケット暗号化モード
     */
    private int video_rtp_cipher;

    /**
     * 映像RTPパケット改ざん検知モード
     */
    private int video_rtp_auth;

    /**
     * 映像RTCPパケット暗号化モード
     */
    private int video_rtcp_cipher;

    /**
     * 映像RTCPパケット改ざん検知モード
     */
    private int video_rtcp_auth;

    /**
     * 映像パケット暗号鍵の更新パケット数
     */
    private long video_num_pkt_key_chg;

    /**
     * 音声RTPパケット暗号化モード
     */
    private int audio_rtp_cipher;

    /**
     * 音声RTPパケット改ざん検知モード
     */
    private int audio_rtp_auth;

    /**
     * 音声RTCPパケット暗号化モード
     */
    private int audio_rtcp_cipher;

    /**
     * 音声RTCPパケット改ざん検知モード
     */
    private int audio_rtcp_auth;

    /**
     * 音声パケット暗号鍵の更新パケット数
     */
    private long audio_num_pkt_key_chg;

    /**
     * 映像送信時のssrc
     */
    private long video_snd_ssrc;

    /**
     * 音声送信時のssrc
     */
    private long audio_snd_ssrc;

    /**
     * 映像受信時のssrc
     */
    private long video_rcv_ssrc;

    /**
     * 音声受信時のssrc
     */
    private long audio_rcv_ssrc;

    /**
     * バッファ時間
     */
    private int r_buftime;

    /**
     * ARCモード
     */
    private int arc_mode;

    /**
     * 前方誤り訂正モード
     */
    private byte fec_mode;

    /**
     * 固定フレーム番号付与モード
     */
    private int fix_mfrm_num;

    /**
     * 優先制御スレッドの優先度
     */
    private int prior_thread_priority;

    /**
     * スループット最大値
     */
    private int max_rate;

    /**
     * スループット最小値
     */
    private int min_rate;

    /**
     * 受信パケット順序入れ替えバッファ数
     */
    private int reorder_num;

    /**
     * 受信パケット順序入れ替えタイムアウト時間(msec)
     */
    private int reorder_timeout_ms;

    /**
     * 受信パケット監視モード
     */
    private int pkt_rcv_check_mode;

    /**
     * パケット未受信通知時間(sec)
     */
    private int nopkt_rcv_notice_time_sec;

    /**
     * テストモード
     */
    private int testmode;

    /**
     * ログレベル
     */
    private int log_level;

    /**
     * ログ出力間隔
     */
    private int log_interval;

    /**
     * ログ出力パス
     */
    private String opus_logfile_path;

    /**
     * ログファイル名(プレフィクス)
     */
    private String opus_logfile_pfix;

    /**
     * データパス
     */
    private String data_path;

    /**
     * ARC設定ファイル
     */
    private String arc_conf_file;

    /**
     * ログファイルを分割する際のログファイルサイズ(Bytes)
     */
    private int logfile_separate_bytes;

    /***
     * パフォーマンス計測モード
     */
    private int perf_stat_mode;

    /**
     * 映像コーデック
     */
    private String video_codec;

    /**
     * 音声コーデック
     */
    private String audio_codec;

    /**
     * Returns null until setArcConfFile is called, since no field has an initializer.
     */
    public String getArcConfFile() {
        return arc_conf_file;
    }

    /**
     * Returns the raw mode code, which is 0 until set.
     */
    public int getArcMode() {
        return arc_mode;
    }

    /**
     * Codec names are plain strings that stay null until set; toString prints them without quotes.
     */
    public String getAudioCodec() {
        return audio_codec;
    }

    /**
     * The key-change packet count is a long, so it can hold counts above Integer.MAX_VALUE,
     * 2,147,483,647.
     */
    public long getAudioNumPktKeyChg() {
        return audio_num_pkt_key_chg;
    }

    /**
     * Returns the audio media port; audio_ctrl_port has a setter but no getter in this class.
     */
    public int getAudioPort() {
        return audio_port;
    }

    /**
     * SSRC fields are longs, so an unsigned 32-bit value as large as 4,294,967,295 fits without
     * turning negative as it would in an int.
     */
    public long getAudioRcvSsrc() {
        return audio_rcv_ssrc;
    }

    /**
     * The cipher and auth getters return mode codes exactly as set; no combination is checked
     * here.
     */
    public int getAudioRtcpAuth() {
        return audio_rtcp_auth;
    }

    public int getAudioRtcpCipher() {
        return audio_rtcp_cipher;
    }

    public int getAudioRtpAuth() {
        return audio_rtp_auth;
    }

    public int getAudioRtpCipher() {
        return audio_rtp_cipher;
    }

    public long getAudioSndSsrc() {
        return audio_snd_ssrc;
    }

    public int getBlShpRefreshDelMode() {
        return bl_shp_refresh_del_mode;
    }

    /**
     * Returns the data_path string as stored, which is null until set.
     */
    public String getDataPath() {
        return data_path;
    }

    /**
     * A byte, so the value reads back in the range -128 to 127.
     */
    public byte getFecMode() {
        return fec_mode;
    }

    public int getFixMfrmNum() {
        return fix_mfrm_num;
    }

    public int getFrameInterval() {
        return frame_interval;
    }

    /**
     * getLogInterval and getLogLevel return the raw ints set by the caller; this class applies no
     * range to them.
     */
    public int getLogInterval() {
        return log_interval;
    }

    public int getLogLevel() {
        return log_level;
    }

    /**
     * A byte count held in an int, so the largest split size is 2,147,483,647 bytes, just under 2
     * GiB.
     */
    public int getLogfileSeparateBytes() {
        return logfile_separate_bytes;
    }

    public int getMaxRate() {
        return max_rate;
    }

    /**
     * Nothing here keeps min_rate at or below max_rate; both are returned as set.
     */
    public int getMinRate() {
        return min_rate;
    }

    /**
     * Seconds, whereas getReorderTimeoutMs is in milliseconds and getSockSndTimeoutUs in
     * microseconds; 2 seconds is 2, 2000 and 2,000,000 in those three units.
     */
    public int getNopktRcvNoticeTimeSec() {
        return nopkt_rcv_notice_time_sec;
    }

    public String getOpusLogfilePath() {
        return opus_logfile_path;
    }

    public String getOpusLogfilePfix() {
        return opus_logfile_pfix;
    }

    public int getPerfStatMode() {
        return perf_stat_mode;
    }

    public int getPktRcvCheckMode() {
        return pkt_rcv_check_mode;
    }

    public int getPriorThreadPriority() {
        return prior_thread_priority;
    }

    /**
     * Returned as a signed byte; a value stored with (byte) 200 reads back as -56.
     */
    public byte getQos() {
        return qos;
    }

    public int getRBuftime() {
        return r_buftime;
    }

    public int getRemoteOpusVer() {
        return remote_opus_ver;
    }

    public int getReorderNum() {
        return reorder_num;
    }

    public int getReorderTimeoutMs() {
        return reorder_timeout_ms;
    }

    /**
     * The remote address is a string that stays null until setRmtAddrStr is called.
     */
    public String getRmtAddrStr() {
        return rmt_addr_str;
    }

    /**
     * Reads a field declared after toString; it starts at 0 and does not appear in toString's
     * output.
     */
    public long getRtpPacketSize() {
        return rtp_pktsize;
    }

    /**
     * Microseconds in an int, so the largest timeout is 2,147,483,647 us, about 2147 seconds; this
     * field is also absent from toString.
     */
    public int getSockSndTimeoutUs() {
        return sock_snd_timeout_us;
    }

    public int getTestmode() {
        return testmode;
    }

    /**
     * Returns null until setVideoCodec is called.
     */
    public String getVideoCodec() {
        return video_codec;
    }

    public long getVideoNumPktKeyChg() {
        return video_num_pkt_key_chg;
    }

    public int getVideoPort() {
        return video_port;
    }

    public long getVideoRcvSsrc() {
        return video_rcv_ssrc;
    }

    /**
     * Video security modes are kept apart from the audio ones, so each medium can carry different
     * codes.
     */
    public int getVideoRtcpAuth() {
        return video_rtcp_auth;
    }

    public int getVideoRtcpCipher() {
        return video_rtcp_cipher;
    }

    public int getVideoRtpAuth() {
        return video_rtp_auth;
    }

    public int getVideoRtpCipher() {
        return video_rtp_cipher;
    }

    public long getVideoSndSsrc() {
        return video_snd_ssrc;
    }

    /**
     * Setters store the argument as given, with no validation; string setters keep the reference
     * passed in.
     */
    public void setArcConfFile(String arc_conf_file) {
        this.arc_conf_file = arc_conf_file;
    }

    public void setArcMode(int arc_mode) {
        this.arc_mode = arc_mode;
    }

    public void setAudioCodec(String audio_codec) {
        this.audio_codec = audio_codec;
    }

    /**
     * Within this class, only toString reads this value back.
     */
    public void setAudioCtrlPort(int audio_ctrl_port) {
        this.audio_ctrl_port = audio_ctrl_port;
    }

    public void setAudioNumPktKeyChg(long audio_num_pkt_key_chg) {
        this.audio_num_pkt_key_chg = audio_num_pkt_key_chg;
    }

    public void setAudioPort(int audio_port) {
        this.audio_port = audio_port;
    }

    public void setAudioRcvSsrc(long audio_rcv_ssrc) {
        this.audio_rcv_ssrc = audio_rcv_ssrc;
    }

    public void setAudioRtcpAuth(int audio_rtcp_auth) {
        this.audio_rtcp_auth = audio_rtcp_auth;
    }

    public void setAudioRtcpCipher(int audio_rtcp_cipher) {
        this.audio_rtcp_cipher = audio_rtcp_cipher;
    }

    public void setAudioRtpAuth(int audio_rtp_auth) {
        this.audio_rtp_auth = audio_rtp_auth;
    }

    public void setAudioRtpCipher(int audio_rtp_cipher) {
        this.audio_rtp_cipher = audio_rtp_cipher;
    }

    public void setAudioSndSsrc(long audio_snd_ssrc) {
        this.audio_snd_ssrc = audio_snd_ssrc;
    }

    /**
     * Stored as an int with no range check; toString prints it next to frame_interval.
     */
    public void setBlShpRefreshDelMode(int bl_shp_refresh_del_mode) {
        this.bl_shp_refresh_del_mode = bl_shp_refresh_del_mode;
    }

    public void setDataPath(String data_path) {
        this.data_path = data_path;
    }

    /**
     * Takes a byte, so an int mode must be cast; (byte) 200 stores -56.
     */
    public void setFecMode(byte fec_mode) {
        this.fec_mode = fec_mode;
    }

    public void setFixMfrmNum(int fix_mfrm_num) {
        this.fix_mfrm_num = fix_mfrm_num;
    }

    public void setFrameInterval(int frame_interval) {
        this.frame_interval = frame_interval;
    }

    public void setLogInterval(int log_interval) {
        this.log_interval = log_interval;
    }

    /**
     * This Opus log level is an int separate from PMtuConfig's levels and is stored without any
     * mapping.
     */
    public void setLogLevel(int log_level) {
        this.log_level = log_level;
    }

    public void setLogfileSeparateBytes(int logfile_separate_bytes) {
        this.logfile_separate_bytes = logfile_separate_bytes;
    }

    public void setMaxRate(int max_rate) {
        this.max_rate = max_rate;
    }

    public void setMinRate(int min_rate) {
        this.min_rate = min_rate;
    }

    /**
     * Stores seconds, so pass 30 for a 30-second notice time rather than a millisecond value.
     */
    public void setNopktRcvNoticeTimeSec(int nopkt_rcv_notice_time_sec) {
        this.nopkt_rcv_notice_time_sec = nopkt_rcv_notice_time_sec;
    }

    public void setOpusLogfilePath(String opus_logfile_path) {
        this.opus_logfile_path = opus_logfile_path;
    }

    public void setOpusLogfilePfix(String opus_logfile_pfix) {
        this.opus_logfile_pfix = opus_logfile_pfix;
    }

    public void setPerfStatMode(int perf_stat_mode) {
        this.perf_stat_mode = perf_stat_mode;
    }

    public void setPktRcvCheckMode(int pkt_rcv_check_mode) {
        this.pkt_rcv_check_mode = pkt_rcv_check_mode;
    }

    public void setPriorThreadPriority(int prior_thread_priority) {
        this.prior_thread_priority = prior_thread_priority;
    }

    /**
     * As with setFecMode, a QoS value above 127 must be cast and is stored as a negative byte.
     */
    public void setQos(byte qos) {
        this.qos = qos;
    }

    public void setRBuftime(int r_buftime) {
        this.r_buftime = r_buftime;
    }

    /**
     * Stored as an int; the remote Opus version is not compared against anything here.
     */
    public void setRemoteOpusVer(int remote_opus_ver) {
        this.remote_opus_ver = remote_opus_ver;
    }

    /**
     * Only the count is stored; reorder_num and reorder_timeout_ms are independent, and no
     * relation between them is checked.
     */
    public void setReorderNum(int reorder_num) {
        this.reorder_num = reorder_num;
    }

    /**
     * Stores milliseconds, so a half-second timeout is 500.
     */
    public void setReorderTimeoutMs(int reorder_timeout_ms) {
        this.reorder_timeout_ms = reorder_timeout_ms;
    }

    public void setRmtAddrStr(String rmt_addr_str) {
        this.rmt_addr_str = rmt_addr_str;
    }

    /**
     * Takes a long, although the other size fields are ints; toString does not show the value.
     */
    public void setRtpPacketSize(long rtp_pktsize) {
        this.rtp_pktsize = rtp_pktsize;
    }

    /**
     * Stores microseconds, so 100 ms is 100000.
     */
    public void setSockSndTimeoutUs(int sock_snd_timeout_us) {
        this.sock_snd_timeout_us = sock_snd_timeout_us;
    }

    public void setTestmode(int testmode) {
        this.testmode = testmode;
    }

    public void setVideoCodec(String video_codec) {
        this.video_codec = video_codec;
    }

    /**
     * Like audio_ctrl_port, this value has no getter and only toString reads it back.
     */
    public void setVideoCtrlPort(int video_ctrl_port) {
        this.video_ctrl_port = video_ctrl_port;
    }

    public void setVideoNumPktKeyChg(long video_num_pkt_key_chg) {
        this.video_num_pkt_key_chg = video_num_pkt_key_chg;
    }

    public void setVideoPort(int video_port) {
        this.video_port = video_port;
    }

    /**
     * Receive and send SSRCs are set independently; nothing here checks that they differ.
     */
    public void setVideoRcvSsrc(long video_rcv_ssrc) {
        this.video_rcv_ssrc = video_rcv_ssrc;
    }

    public void setVideoRtcpAuth(int video_rtcp_auth) {
        this.video_rtcp_auth = video_rtcp_auth;
    }

    public void setVideoRtcpCipher(int video_rtcp_cipher) {
        this.video_rtcp_cipher = video_rtcp_cipher;
    }

    public void setVideoRtpAuth(int video_rtp_auth) {
        this.video_rtp_auth = video_rtp_auth;
    }

    public void setVideoRtpCipher(int video_rtp_cipher) {
        this.video_rtp_cipher = video_rtp_cipher;
    }

    public void setVideoSndSsrc(long video_snd_ssrc) {
        this.video_snd_ssrc = video_snd_ssrc;
    }

    /**
     * Builds the text by concatenation, in the order the fields are declared above it. String
     * fields other than the two codecs are wrapped in single quotes and nulls print as null.
     * rtp_pktsize and sock_snd_timeout_us are left out.
     */
    @Override
    public String toString() {
        return "OpusConfig{" +
                "rmt_addr_str='" + rmt_addr_str + '\'' +
                ", video_port=" + video_port +
                ", video_ctrl_port=" + video_ctrl_port +
                ", audio_port=" + audio_port +
                ", audio_ctrl_port=" + audio_ctrl_port +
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
                ", prior_thread_priority=" + prior_thread_priority +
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

    /**
     * RTPパケットサイズ
     */
    private long rtp_pktsize;
    /**
     * ソケット送信タイムアウト(us)
     */
    private int sock_snd_timeout_us;
}
