/*
 * Mutable settings for one Path-MTU measurement, passed to PMtuChecker.execute. Every field is
 * public and starts at a default taken from the constants below, so a caller changes only what it
 * needs: target host, port and NIC, send interval, time and count limits, logging, and tuning
 * values for the try counts of phases 0 and 2, the searched size range (548 to 1472 by default)
 * and the socket buffer sizes (64000 each).
 */
package jp.co.draratro.promobile.zeroexternal.external.mtu;

/**
 * The instance fields read constants declared further down; these are static final compile-time
 * constants, so the forward reference is legal and each new instance gets those defaults.
 */
public class PMtuConfig {
    /** 接続先ホスト */
    public String mHost = "";
    /** ポート */
    public int mPort = 0;
    /** NIC指定 */
    public String mNic = "";
    /** 送信間隔(ms) */
    public int mSendIntervalMs = DEFAULT_SEND_INTERVAL;
    /** ログ出力有: true, 無: false */
    public boolean mEnableLog = false;
    /** ログ出力レベル 1: ERROR, 2: WARN, 3: INFO, 4: DEBUG, 5: TRACE  */
    public int mLogLevel = PMTU_LOG_LEVEL_NONE;
    /** 計測最大時間[ms] */
    public int mMaxEvalMsec = DEFAULT_MAX_EVAL_MS;
    /** 計測最大回数 */
    public int mMaxEvalCount = DEFAULT_MAX_EVAL_COUNT;
    /** ログ出力フォルダのパス */
    public String mLogFolderPath = "";

    // 以下は専門的な設定
    /** 0次送信試行回数 */
    public int mPhase0TryCount = DEFAULT_PHASE_0_TRY_COUNT;
    /** 2次送信試行回数 */
    public int mPhase2CheckCount = DEFAULT_PHASE_2_CHECK_COUNT;
    /** 計測最小範囲 */
    public int mSearchRangeMin = DEFAULT_SEARCH_RANGE_MIN;
    /** 計測最大範囲 */
    public int mSearchRangeMax = DEFAULT_SEARCH_RANGE_MAX;
    /** ソケット送信バッファサイズ */
    public int mSockSendBufSize = DEFAULT_SOCK_SEND_BUS_SIZE;
    /** ソケット受信バッファサイズ */
    public int mSockRecvBufSize = DEFAULT_RECV_SEND_BUS_SIZE;

    /* Default values */
    /** Default送信間隔 */
    public static final int DEFAULT_SEND_INTERVAL = 1000;
    /** Default計測最大時間[ms] */
    public static final int DEFAULT_MAX_EVAL_MS = 40000;
    /** Default計測最大回数 */
    public static final int DEFAULT_MAX_EVAL_COUNT = 0;
    /** Default0次試行回数 */
    public static final int DEFAULT_PHASE_0_TRY_COUNT = 5;
    /** Default2次試行回数 */
    public static final int DEFAULT_PHASE_2_CHECK_COUNT = 4;
    /** Default測定範囲 最小 */
    public static final int DEFAULT_SEARCH_RANGE_MIN = 548;
    /** Default測定範囲 最大 */
    public static final int DEFAULT_SEARCH_RANGE_MAX = 1472;
    /** Default ソケット送信バッファサイズ */
    public static final int DEFAULT_SOCK_SEND_BUS_SIZE = 64000;
    /** Default ソケット受信バッファサイズ */
    public static final int DEFAULT_RECV_SEND_BUS_SIZE = 64000;

    /* constant */
    public static final int PMTU_LOG_LEVEL_NONE = 0x0000;
    /**
     * The values 1 to 5 follow the order listed in mLogLevel's comment; NONE (0) is the default,
     * and mEnableLog also starts false.
     */
    public static final int PMTU_LOG_LEVEL_ERROR = 0x0001;
    public static final int PMTU_LOG_LEVEL_WARN = 0x0002;
    public static final int PMTU_LOG_LEVEL_INFO = 0x0003;
    public static final int PMTU_LOG_LEVEL_DEBUG = 0x0004;
    public static final int PMTU_LOG_LEVEL_TRACE = 0x0005;
}
