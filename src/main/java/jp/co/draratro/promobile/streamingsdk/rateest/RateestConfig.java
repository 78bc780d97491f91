/*
 * Holds the parameters that are handed as one object to the native rate estimator. These are up to
 * RATE_EST_LINK_MAX links, each with its own RateestLinkParam, plus rate bounds, timing, logging
 * and congestion-stop settings. The constructor fills every slot of both per-link arrays, so a
 * caller can write link fields without null checks.
 */
package jp.co.draratro.promobile.streamingsdk.rateest;

public class RateestConfig {

    public static final int RATE_EST_RET_OK = 1;
    public static final int RATE_EST_RET_ERR = -1;

    /**
     * The test-mode codes and the log-level codes below go into mTestMode and mLogLevel. OFF is -1
     * in both sets, so zero is already an active setting.
     */
    public static final int RATE_EST_TESTMODE_OFF = -1;
    public static final int RATE_EST_TESTMODE_LOG = 0;
    public static final int RATE_EST_TESTMODE_DETAIL = 1;
    public static final int RATE_EST_TESTMODE_PLOT = 2;
    public static final int RATE_EST_TESTMODE_PACKET = 3;
    public static final int RATE_EST_LINK_MAX = 2;

    public static final int RATE_EST_LOG_OFF = -1;
    public static final int RATE_EST_LOG_EMERG = 0;
    public static final int RATE_EST_LOG_ALERT = 1;
    public static final int RATE_EST_LOG_CRIT = 2;
    public static final int RATE_EST_LOG_ERR = 3;
    public static final int RATE_EST_LOG_WARNING = 4;
    public static final int RATE_EST_LOG_NOTICE = 5;
    public static final int RATE_EST_LOG_INFO = 6;
    public static final int RATE_EST_LOG_DEBUG = 7;

    public static final int RATE_EST_NI_MAXHOST = 1025;

  // link
    public long mLink = 0;

    public boolean mSender = true;
    public int mRtpPacketSize = 0;
    public RateestLinkParam[] mLinkParams = new RateestLinkParam[RATE_EST_LINK_MAX];
    public String mRemoteAddr = "";
    public boolean mSockNonBlock = false;
    public int mSockSndTimeoutUs = -1;

    /**
     * These defaults hold until a caller overwrites them; the controller replaces the rate, timing
     * and congestion values from its setting.
     */
    public int mMaxRate = 6;
    public int mMinRate = 1;
    public String mArcConfFile = "";
    public int mWaitOpusStartMs = -1;
    public int mTestMode = RATE_EST_TESTMODE_OFF;
    public long mCheckMs = 1;
    public int mStepBps = 0;
    public int mChgIntvalMs = 0;
    /**
     * Empty by default; the controller sizes it from the checked-rate list in its setting.
     */
    public int[] mChkRate = new int[0];
    public String mOpusLogfilePath;
    public String mOpusLogPrefix;
    public int mLogLevel;
    public final String[] mIfNames = new String[RATE_EST_LINK_MAX];

    // Congestion Stop
    public boolean mCongestionStop = true;
    public int mCongestionStopMsec = 350;
    public boolean mUseNwRecvInfoRate = false;

    public RateestConfig() {
        for(int Idx = 0; Idx < RATE_EST_LINK_MAX; Idx++) {
            mLinkParams[Idx] = new RateestLinkParam();
            mIfNames[Idx] = "";
        }
    }
}
