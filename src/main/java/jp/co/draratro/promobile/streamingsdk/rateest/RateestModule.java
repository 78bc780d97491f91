/*
 * Singleton bridge to the native rate estimator, whose library is loaded when the class
 * initialises. rateestCallbackStop passes a stop event to every registered callback while holding
 * the set's lock, so add and remove calls wait until delivery finishes.
 */
package jp.co.draratro.promobile.streamingsdk.rateest;

import java.util.HashSet;
import java.util.Set;

public class RateestModule {

    static {
        System.loadLibrary("rateest_module_wrapper");
    }

    private static final RateestModule instance = new RateestModule();

    public static RateestModule getInstance() {
        return instance;
    }

    /**
     * A HashSet, so the order of delivery to callbacks is unspecified.
     */
    private final Set<RateestCallback> mICallbacks = new HashSet<>();

    private RateestModule() {
    }

    public interface RateestCallback {

        void onStop(long timestamp, int status);
    }

    public void addCallback(RateestCallback iCallback) {
        synchronized (mICallbacks) {
            mICallbacks.add(iCallback);
        }
    }

    public void removeCallback(RateestCallback iCallback) {
        synchronized (mICallbacks) {
            mICallbacks.remove(iCallback);
        }
    }

    public void rateestCallbackStop(long timestamp, int Status) {
        synchronized (mICallbacks) {
            for (RateestCallback iCallback : mICallbacks) {
                iCallback.onStop(timestamp, Status);
            }
        }
    }

    /**
     * The parameter is typed Object; the controller passes a RateestConfig.
     */
    public native int doStartRateEst(Object Config, int LogLevel, int TestMode);

    public native int doStopRateEst();

    public native String doGetVersion();

}
