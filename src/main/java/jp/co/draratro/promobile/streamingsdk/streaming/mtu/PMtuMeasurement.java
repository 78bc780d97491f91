/*
 * Adapts the shared PMtuCheckerWrapper to a subclass hook. register adds this object as a
 * callback, startMeasure and stopMeasure forward to the wrapper, and each delivered result goes to
 * onMeasured with a flag saying whether the configured payload fits the measured UDP payload.
 */
package jp.co.draratro.promobile.streamingsdk.streaming.mtu;

import media.config.SessionConfig;
import logging.Logger2;

/**
 * Class that performs an MTU measurement step.
 */
public class PMtuMeasurement implements PMtuCheckerWrapper.MtuCheckCallback {
    public static final String VERSION = PMtuChecker.getVersion();

    private final PMtuCheckerWrapper checker = PMtuCheckerWrapper.getInstance();
    private int headerSize;
    private int mtuSize = 0;
    private int payloadSize = 1300;

    @Override
    public void onMtuChecked(PMtuConfig config,
                             PMtuCheckerWrapper.ResultCode result,
                             int checkResult,
                             int mtuSize,
                             int udpPayload,
                             Throwable error) {
        // For example, payloadSize 1300 against a measured udpPayload of 1472 gives true, while an
        // error result carries -1 and gives false for any positive payloadSize.
        final boolean fitsPayload = payloadSize <= udpPayload;
        onMeasured(result, checkResult, mtuSize, udpPayload, fitsPayload, headerSize);
    }

    public int getMaxSize() {
        // Returns the larger of the two sizes; with the defaults, mtuSize 0 and payloadSize 1300,
        // this returns 1300.
        return mtuSize > payloadSize ? mtuSize : payloadSize;
    }

    public void setMtuSize(int mtuSize) {
        this.mtuSize = mtuSize;
    }

    public void setSizes(int bufferSize, int headerSize) {
        // For example, bufferSize 1400 with headerSize 28 gives payloadSize 1372.
        this.payloadSize = bufferSize - headerSize;
        this.headerSize = headerSize;
    }

    public void startMeasure(String addr, int port, String path, SessionConfig.LogLevel level) {
        checker.startMeasure(addr, port, path, level);
    }

    /**
     * throw null raises NullPointerException, so this base version fails on the Handler thread
     * unless a subclass replaces it.
     */
    protected void onMeasured(PMtuCheckerWrapper.ResultCode result,
                              int step,
                              int mtu,
                              int udpPayload,
                              boolean fitsPayload,
                              int headerSize) {
        // Expected to be overridden by subclasses.
        throw null;
    }

    public void setLogger(Logger2 logger) {
        checker.setLogger(logger);
    }

    public void register() {
        checker.registerCallback(this);
    }

    public void unregister() {
        checker.unregisterCallback(this);
    }

    public void stopMeasure() {
        checker.stopMeasure();
    }
}
