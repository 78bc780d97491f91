/*
 * Holds the settings of one media stream as a mutable bean: media kind and codec, RTP and RTCP
 * port choices, packet reordering, encoder policing, QoS options for rates, ARQ, FEC, rate
 * control, shaping and slicing, then SSRCs, CNAME and SRTP protection. Every field is a wrapper or
 * reference type, so each starts null until set, and nested enums give the allowed choices for the
 * typed fields.
 */
package media.config;

import java.util.List;

import lombok.Data;

/**
 * Lombok generates a getter and setter for each field, equals and hashCode over all fields,
 * toString, and a no-argument constructor, since no field is final.
 */
@Data
public class MediaConfig {

    private MediaType mediaType;
    private Codec codecType;
    private Long frameIntval;
    /**
     * Each remote port pairs a PortPolicy with an Integer port, while each local port uses
     * LocalPortPolicy, which adds Ephemeral, SharedEphemeral and RtpPlusOne beside Explicit.
     */
    private PortPolicy connRtpRemotePortPolicy;
    private Integer connRtpRemotePort;
    private LocalPortPolicy connRtpLocalPortPolicy;
    private Integer connRtpLocalPort;
    private PortPolicy connRtcpRemotePortPolicy;
    private Integer connRtcpRemotePort;
    private LocalPortPolicy connRtcpLocalPortPolicy;
    private Integer connRtcpLocalPort;
    private Long connReorderNum;
    private Long connReorderTimeoutMs;
    private Boolean connSendRtcpWoRtp;
    private Boolean encPolicing;
    private Integer encAllowedDelayFrm;
    private Double encMaxAvgRatio;
    private Integer encAction;
    private Long qosMaxRate;
    private Long qosMinRate;
    private Boolean qosArqEnabled;
    private Boolean qosFecEnabled;
    private Long qosFecFixParNum;
    private Long qosFecMffFrameNum;
    private Long qosFecMaxOrgNum;
    private String qosFecParityTablePath;
    private Boolean qosArcEnabled;
    private ArcMode qosArcMode;
    private String qosArcConfPath;
    private Long qosArcScArcProbeTimeMs;
    private Integer qosArcScArcProbeIntervalMs;
    private Long qosArcScArcEncRateKeepTimeMs;
    private Long qosArcScArcEncRateStepSize;
    /**
     * The generated setter keeps this list reference as given and equals compares list contents,
     * so changing the list after setting it changes this object's equality and hash code.
     */
    private List<Long> qosArcScArcEncodeRateList;
    private Double qosArcScArcFecParityRatio;
    private Integer qosArcScArcRecvBufTimeForEncoder;
    private Long qosArcScArcInitEncodeRate;
    private Boolean qosShaperEnabled;
    private ShaperMode qosShaperMode;
    private Boolean qosShpRefreshDelMode;
    private Float qosShpEncrateRatio;
    private Float qosShpTurboRatioMax;
    private Float qosShpPadRatio;
    private Integer qosShpTimerValue;
    private Long qosShpBbBucketSizeUs;
    private Long qosAudioDupTransNum;
    private Boolean qosSliceEnabled;
    private Long qosSliceNum;
    private Long qosFecMsfSliceNum;
    private Long sndSsrc;
    private Long rcvSsrc;
    private String cName;
    /**
     * RTP and RTCP each take their own cipher and authentication choice, and both enums include
     * None.
     */
    private SrtpCipher srtpRtpCipher;
    private SrtpAuth srtpRtpAuth;
    private SrtpCipher srtpRtcpCipher;
    private SrtpAuth srtpRtcpAuth;
    private String srtpKey;
    private Boolean sendFirOnStarted;

    public enum MediaType {
        Video,
        Audio
    }

    public enum Codec {
        CodecAVC,
        CodecHEVC,
        CodecAAC,
        CodecOPUS
    }

    public enum PortPolicy {
        Unspecified,
        Explicit
    }

    public enum LocalPortPolicy {
        Ephemeral,
        Explicit,
        SharedEphemeral,
        RtpPlusOne
    }

    public enum ArcMode {
        Larc,
        Scarc
    }

    public enum ShaperMode {
        Opus,
        BucketBurst
    }

    public enum SrtpCipher {
        None,
        Aes128Icm,
        Aes256Icm,
        Aes128Gcm,
        Aes256Gcm
    }

    public enum SrtpAuth {
        None,
        HmacSha1_32,
        HmacSha1_80,
        HmacSha224,
        HmacSha256,
        HmacSha384,
        HmacSha512
    }

    public enum TransportDirection {
        SendOnly,
        RecvOnly,
        Both
    }
}
