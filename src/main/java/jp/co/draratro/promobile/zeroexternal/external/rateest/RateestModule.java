package jp.co.draratro.promobile.zeroexternal.external.rateest;

import java.util.HashSet;
import java.util.Set;

/**
 * rateより呼び出されるJavaコールバックモジュールです。<br>
 *
 */
public class RateestModule {

    static {
        // This runs at class initialization, so the native methods are bound before getInstance
        // can return. If loading fails, the class cannot be initialized at all.
        System.loadLibrary("rateest_module_wrapper");
    }

    /**
     * コンストラクタ
     */
    private RateestModule() {
    }

    /**
     * インスタンス
     */
    private static RateestModule instance = new RateestModule();

    /**
     * インスタンスを取得します。
     * 
     * @return インスタンス
     */
    public static RateestModule getInstance() {
        // The one instance is created eagerly at class initialization. The private constructor
        // prevents any others.
        return instance;
    }

    /** コールバックを格納する為のコンテナ */
    private final Set<IRateestCallback> mICallbacks = new HashSet<IRateestCallback>();

    /**
     * コールバックを追加します。
     * 
     * @param callback コールバック
     */
    public void addCallback(IRateestCallback callback) {
        // Callbacks live in a HashSet, so adding the same callback twice registers it once. The
        // order in which callbacks are notified is unspecified.
        synchronized (mICallbacks) {
            mICallbacks.add(callback);
        }
    }

    /**
     * コールバックを削除します。
     * 
     * @param callback コールバック
     */
    public void removeCallback(IRateestCallback callback) {
        synchronized (mICallbacks) {
            mICallbacks.remove(callback);
        }
    }
    
    // native メソッド
    /**
     * ネイティブ rate_est_start を呼び出します。
     * @param config RateestConfig クラス
     * @param tid_src pointer
     * @param link_id リンクID
     * @return 戻り値
     */
    public native int doStartRateEst(Object config, int tid_src, int link_id);
    
    /**
     * ネイティブ rate_est_stop を呼び出します。
     * @return 戻り値
     */
    public native int doStopRateEst();
    
    /**
     * ネイティブ rate_est_get_version を呼び出します。
     * @return バージョン番号
     */
    public native String doGetVersion();
    
    /**
     * rate_est停止のコールバックを通知します。
     * @param link Link識別子
     * @param stop_cause 停止要因
     */
    public void rateestCallbackStop(long link, int stop_cause) {
        // Callbacks run while the lock is held. If onRateestStop calls addCallback or
        // removeCallback on the same thread, the reentrant lock lets it through and the set
        // changes mid-loop, throwing ConcurrentModificationException.
        synchronized (mICallbacks) {
            for (IRateestCallback callback : mICallbacks) {
                callback.onRateestStop(link, stop_cause);
            }
        }
    }

    /**
     * rate-estからの通知コールバックインターフェースです。<br>
     * 
     */
    public interface IRateestCallback {
        /**
         * onRateestStop
         * 
         * @param link 停止したLink識別子
         * @param stop_cause 停止要因
         */
        void onRateestStop(long link, int stop_cause);
    }

}
