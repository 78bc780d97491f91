/*
 * Carries one link's ports, its send and receive SSRCs, and its SRTP parameters for each
 * direction. Defaults leave the local RTP port automatic, the local RTCP port based on RTP, and
 * both remote ports set to hole punching. The controller overrides these defaults for link 0.
 */
package jp.co.draratro.promobile.streamingsdk.rateest;

public class RateestLinkParam {

    public static final int LOCAL_RTP_PORT_AUTO_AVAILABLE = 0;
    public static final int LOCAL_RTCP_PORT_AUTO_AVAILABLE = 0;
    public static final int LOCAL_RTCP_PORT_BASED_RTP = -1;

    public static final int REMOTE_RTP_PORT_HOLE_PUNCHING = -2;
    public static final int REMOTE_RTCP_PORT_BASED_RTP = -1;
    public static final int REMOTE_RTCP_PORT_HOLE_PUNCHING = -2;

    public int mLocalRtpPort = LOCAL_RTP_PORT_AUTO_AVAILABLE;
    public int mRemoteRtpPort = REMOTE_RTP_PORT_HOLE_PUNCHING;
    public int mLocalRtcpPort = LOCAL_RTCP_PORT_BASED_RTP;
    public int mRemoteRtcpPort = REMOTE_RTCP_PORT_HOLE_PUNCHING;
    public long mSndSsrc = 0;
    public long mRcvSsrc = 0;
    public RateestSrtpParam mSndSrtpPrm = new RateestSrtpParam();
    public RateestSrtpParam mRcvSrtpPrm = new RateestSrtpParam();

}
