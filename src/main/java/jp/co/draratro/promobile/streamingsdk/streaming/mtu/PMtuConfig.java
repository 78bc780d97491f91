/*
 * Holds the parameters for one MTU measurement as public mutable fields, each given a default by
 * the constructor. PMtuCheckerWrapper creates one per startMeasure, fills in host, port, log
 * folder and log level, and passes it to execute. The wrapper also uses the object itself as the
 * identity of that measurement, since equals is not overridden here.
 */
package jp.co.draratro.promobile.streamingsdk.streaming.mtu;

public class PMtuConfig {
    /** 最大測定回数デフォルト値 */
    public static final int DEFAULT_MAX_EVAL_COUNT = 0;
    /** 最大測定時間デフォルト値 */
    public static final int DEFAULT_MAX_EVAL_MS = 40000;
    /** 初期トライアルフェーズでのトライアル最大回数 */
    public static final int DEFAULT_PHASE_0_TRY_COUNT = 5;
    /** フェーズ2のチェック回数デフォルト値 */
    public static final int DEFAULT_PHASE_2_CHECK_COUNT = 4;
    /** 受信バッファサイズデフォルト値 */
    public static final int DEFAULT_RECV_SEND_BUS_SIZE = 64000;
    /** UDPペイロード検索上限サイズデフォルト値 */
    public static final int DEFAULT_SEARCH_RANGE_MAX = 1472;
    /** UDPペイロード検索下限サイズデフォルト値 */
    public static final int DEFAULT_SEARCH_RANGE_MIN = 548;
    /** 測定時送信間隔 */
    public static final int DEFAULT_SEND_INTERVAL = 1000;
    /** 送信バッファサイズデフォルト値 */
    public static final int DEFAULT_SOCK_SEND_BUS_SIZE = 64000;

    /**
     * Log levels run from 0 for none to 5 for trace; PMtuCheckerWrapper uses only NONE, INFO and
     * DEBUG, and it enables logging whenever the level is above 0.
     */
    public static final int PMTU_LOG_LEVEL_DEBUG = 4;
    public static final int PMTU_LOG_LEVEL_ERROR = 1;
    public static final int PMTU_LOG_LEVEL_INFO = 3;
    /** ログレベル(出力なし) */
    public static final int PMTU_LOG_LEVEL_NONE = 0;
    public static final int PMTU_LOG_LEVEL_TRACE = 5;
    public static final int PMTU_LOG_LEVEL_WARN = 2;

    /** ログの出力有無<br> */
    public boolean mEnableLog;

    /** ログレベル */
    public int mLogLevel;

    /** 送信間隔 */
    public int mSendIntervalMs;

    /**
     * 測定対象サーバのホスト名
     */
    public String mHost;

    /** 測定対象サーバのポート */
    public int mPort;

    /** 使用するNIC */
    public String mNic;

    /** 受信・送信バッファサイズ */
    public int mSockRecvBufSize;
    /**
     * Both socket buffer sizes default to 64000.
     */
    public int mSockSendBufSize;
    /** 測定終了最大時間<br> */
    public int mMaxEvalMsec;
    /** 測定トライ最大回数<br> */
    public int mMaxEvalCount;
    /** ログ出力先フォルダ<br> */
    public String mLogFolderPath;

    /** 初期トライフェーズのトライアル数 */
    public int mPhase0TryCount;

    /** フェーズ2のチェック回数 */
    public int mPhase2CheckCount;

    /** UDPペイロード検索範囲(上限) */
    public int mSearchRangeMax;

    /** UDPペイロード検索範囲(下限) */
    public int mSearchRangeMin;

    /**
     * Strings start empty rather than null and logging starts off; PMtuCheckerWrapper later
     * replaces mLogFolderPath with null when no log path is given, while mNic keeps its empty
     * default.
     */
    public PMtuConfig() {
        mEnableLog = false;
        mLogLevel = PMTU_LOG_LEVEL_NONE;
        mHost = "";
        mLogFolderPath = "";
        mMaxEvalCount = DEFAULT_MAX_EVAL_COUNT;
        mMaxEvalMsec = DEFAULT_MAX_EVAL_MS;
        mNic = "";
        mPhase0TryCount = DEFAULT_PHASE_0_TRY_COUNT;
        mPhase2CheckCount = DEFAULT_PHASE_2_CHECK_COUNT;
        mPort = 0;
        mSearchRangeMax = DEFAULT_SEARCH_RANGE_MAX;
        mSearchRangeMin = DEFAULT_SEARCH_RANGE_MIN;
        mSendIntervalMs = DEFAULT_SEND_INTERVAL;
        mSockRecvBufSize = DEFAULT_RECV_SEND_BUS_SIZE;
        mSockSendBufSize = DEFAULT_SOCK_SEND_BUS_SIZE;
    }
}
