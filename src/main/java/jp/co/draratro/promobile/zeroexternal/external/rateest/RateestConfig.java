/*
 * Configuration that the native rate estimator receives when it is started. Callers create it with
 * the constructor, which fills working defaults and one parameter object per link slot, then set
 * the remaining public fields in place before the object is handed over. The log-level, test-mode
 * and result constants are plain ints, so the fields that take them accept any int. Fields the
 * constructor leaves alone keep Java defaults: mLink, mStepBps-style numbers at 0, and
 * mOpusLogfilePath and mOpusLogPrefix at null.
 */
package jp.co.draratro.promobile.zeroexternal.external.rateest;

/**
 * ネイティブAPIの関数 rate_est_start に引数として渡す情報です。<br>
 *
 */
public class RateestConfig {

    /**
     * -1 turns logging off; 0 to 7 follow syslog severity numbering, from most to least severe.
     */
    public static final int RATE_EST_LOG_OFF = -1;
    public static final int RATE_EST_LOG_EMERG = 0;
    public static final int RATE_EST_LOG_ALERT = 1;
    public static final int RATE_EST_LOG_CRIT = 2;
    public static final int RATE_EST_LOG_ERR = 3;
    public static final int RATE_EST_LOG_WARNING = 4;
    public static final int RATE_EST_LOG_NOTICE = 5;
    public static final int RATE_EST_LOG_INFO = 6;
    public static final int RATE_EST_LOG_DEBUG = 7;

    /** リンク数の最大 */
    public static final int RATE_EST_LINK_MAX = 2;

    /** IFに割り振るIPアドレスの長さの最大 */
    public static final int RATE_EST_NI_MAXHOST = 1025;

    /** RateEst処理の結果 : 正常終了 */
    public static final int RATE_EST_RET_OK = 1;
    
    /** RateEst処理の結果 : 異常終了 */
    public static final int RATE_EST_RET_ERR = -1;

    /** テストモード 無効 */
    public static final int RATE_EST_TESTMODE_OFF = -1;
    
    /** テストモード 省略・1(通常) RateEstLog を呼び出す */
    public static final int RATE_EST_TESTMODE_LOG = 0;
    
    /** テストモード 2 RateEstLog + RateEstLogDetail を呼び出す */
    public static final int RATE_EST_TESTMODE_DETAIL = 1;
    
    /** テストモード 3 RateEstLog + RateEstLogPlot を呼び出す */
    public static final int RATE_EST_TESTMODE_PLOT = 2;
    
    /** テストモード 4 RateEstLog + RateEstLogPacket を呼び出す */
    public static final int RATE_EST_TESTMODE_PACKET = 3;
    
    /** true : 送信側、false : 受信側 */
    public boolean mSender;
    
    /** リンク */
    public long mLink;

    /** リンク（ポート、SSRC、鍵）情報 */
    public RateestLinkParam[] mLinkParams;

    /* ここから下は、呼び出し側のユーザの設定が必要 */

    /** Audio/Video Opusサーバのipアドレス (IPv4) */
    public String mRemoteAddr;

    /** Opusログファイルのフルパス */
    public String mOpusLogfilePath;

    /** Opus からの通知ログ出力プレフィックス */
    public String mOpusLogPrefix;

    /** 定期的にログを記録する間隔step(N) */
    public long mCheckMs;

    /** rate を変更するステップ */
    public int mStepBps;

    /** rate を変更する間隔 (ms) */
    public int mChgIntvalMs;

    /** ノンブロックしたい:true / ブロックしたい:false */
    public boolean mSockNonBlock;

    /** ソケット送信タイムアウト us (ただしNonBlockとの競合は注意) */
    public int mSockSndTimeoutUs;

    /** 最大送信rate */
    public int mMaxRate;

    /** 最小送信rate */
    public int mMinRate;

    /** rate を保存するファイル */
    public String mArcConfFile;

    /** opus通信向けのログ出力レベル */
    public int mLogLevel;

    /** 遅延などの要因で誤検知しそうなのでその抑止時間 ms */
    public int mWaitOpusStartMs;

    /** テストモード */
    public int mTestMode;

    /** テスト用変化レート列 */
    public int[] mChkRate;
    
    /** 通信ネットワークパスのインターフェース名  */
    public final String[] mIfNames;


    /** RTPパケットの1パケットあたりの送信データ量 (bytes) */
    public int mRtpPacketSize;
    
    /** 輻輳状態を検出したときに送信レートをノーマルレートから最低レートへ落とし、
     * 　輻輳検出状態が回復したら元に戻す機能 */
    public boolean mCongestionStop;

    /** 輻輳状態を検出したときにノーマルレートから最低レートへ落とす時間(msec) */
    public  int mCongestionStopMsec;

    /** 閉域対応初期レートに対応するmsecレートもこちらを使う */
    public boolean mUseNwRecvInfoRate;

    /**
     * Defaults not set here stay at Java defaults; mLogLevel is therefore 0, the same value as
     * RATE_EST_LOG_EMERG.
     */
    public RateestConfig() {

        mSender = true;
        // The array always has RATE_EST_LINK_MAX slots, so with the value 2 it holds exactly two
        // links.
        mLinkParams = new RateestLinkParam[RATE_EST_LINK_MAX];
        // Each slot gets its own RateestLinkParam, so callers can set ports and keys on any link
        // at once instead of finding a null element.
        for (int i = 0; i < RATE_EST_LINK_MAX; i++) {
            mLinkParams[i] = new RateestLinkParam();
        }

        mRemoteAddr = "";
        mSockNonBlock = false;
        mSockSndTimeoutUs = -1;
        mMaxRate = 6;
        mMinRate = 1;
        mArcConfFile = "arc.conf";
        mWaitOpusStartMs = -1;
        mTestMode = RATE_EST_TESTMODE_OFF;
        mCheckMs = 1;
        mStepBps = 0;
        mChgIntvalMs = 0;
        // An empty array rather than null, so code can read its length without a null check.
        mChkRate = new int[0];
        // Two entries, the same count as the link slots but written literally. The field is final,
        // so only the entries can change, not the array.
        mIfNames = new String[] { "", ""};
        mCongestionStop = true;
        // Only matters while mCongestionStop is true, which is the default set just above.
        mCongestionStopMsec = 350;
        mUseNwRecvInfoRate = false;
    }
}
