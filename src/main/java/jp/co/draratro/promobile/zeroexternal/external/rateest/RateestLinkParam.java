/*
 * Port, SSRC and SRTP settings for one link slot of the rate estimator configuration. The
 * constructor starts each port at an automatic sentinel value and each direction with its own SRTP
 * parameters, so callers only override what they need.
 */
package jp.co.draratro.promobile.zeroexternal.external.rateest;

/**
 * Both automatic local constants equal 0, and both hole-punching remote constants equal -2.
 */
public class RateestLinkParam {

    /**
     * 自動設定用
     */
    public static final int LOCAL_RTP_PORT_AUTO_AVAILABLE = 0x00;

    /** 自動設定用（RTPポートから設定） */
    public static final int LOCAL_RTCP_PORT_BASED_RTP = -1;

    /** 自動設定用 */
    public static final int LOCAL_RTCP_PORT_AUTO_AVAILABLE = 0x00;

    /**
     * 自動設定用
     */
    public static final int REMOTE_RTP_PORT_HOLE_PUNCHING = -2;

    /** 自動設定用 */
    public static final int REMOTE_RTCP_PORT_HOLE_PUNCHING = -2;

    /** 自動設定用（RTPポートから設定） */
    public static final int REMOTE_RTCP_PORT_BASED_RTP = -1;

    /** ローカル側のRTPポート番号 */
    public int mLocalRtpPort;

    /** リモート側のRTPポート番号 */
    public int mRemoteRtpPort;

    /** ローカル側のRTCPポート番号 */
    public int mLocalRtcpPort;

    /** リモート側のRTCPポート番号 */
    public int mRemoteRtcpPort;

    /** 送信ストリーム向けSSRC[0 以外を設定すること] */
    public long mSndSsrc;

    /** 受信ストリーム向けSSRC[0 以外を設定すること] */
    public long mRcvSsrc;

    /** 送信ストリーム用 Secure */
    public RateestSrtpParam mSndSrtpPrm;

    /** 受信ストリーム用 Secure */
    public RateestSrtpParam mRcvSrtpPrm;

    public RateestLinkParam() {
        mLocalRtpPort = LOCAL_RTP_PORT_AUTO_AVAILABLE;
        mRemoteRtpPort = REMOTE_RTP_PORT_HOLE_PUNCHING;
        // -1 here, unlike the local RTP port's 0, so the RTCP port follows the RTP port rather
        // than being picked separately.
        mLocalRtcpPort = LOCAL_RTCP_PORT_BASED_RTP;
        mRemoteRtcpPort = REMOTE_RTCP_PORT_HOLE_PUNCHING;
        // Both SSRCs start at 0, which the field comments forbid, so callers must assign them
        // before starting.
        mSndSsrc = 0x00L;
        mRcvSsrc = 0x00L;
        // Separate objects per direction, so send and receive keys can differ. Each starts with
        // null cipher, null auth and an empty key.
        mSndSrtpPrm = new RateestSrtpParam();
        mRcvSrtpPrm = new RateestSrtpParam();    
    }
}
