/*
 * Wraps a native Path-MTU measuring library: the static block loads "pmtuc_jni" when the class is
 * first initialized, and each public method forwards to a native counterpart, with execute taking
 * a PMtuConfig and returning a PMtuResult.
 */
package jp.co.draratro.promobile.streamingsdk.streaming.mtu;

public class PMtuChecker {

    static {
        System.loadLibrary("pmtuc_jni");
    }

    /*---- constant ----*/
    /** PMTU 検出結果 = 戻り値 : 正常終了 */
    public static final int PMTU_CHECK_RESULT_OK = 0;

    private native Object Execute(Object _config);

    private native void Stop();

    private static native String getModuleVersion();

    /**
     * モジュールバージョン取得
     *
     * @return モジュールバージョン
     */
    public static String getVersion() {
        return PMtuChecker.getModuleVersion();
    }

    /**
     * 設定情報に従ってPath-MTUを計測し、その結果を返す。<br>
     *
     * @return 計測結果
     */
    public PMtuResult execute(final PMtuConfig _config) {
        // The native method returns Object, so it must hand back a PMtuResult or this cast throws
        // ClassCastException.
        return (PMtuResult) Execute(_config);
    }

    /**
     * PMTU計測を停止させる。<br>
     */
    public void stop() {
        Stop();
    }
}
