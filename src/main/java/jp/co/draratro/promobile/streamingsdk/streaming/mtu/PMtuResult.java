/*
 * Mutable holder for the measurement's result code, MTU and UDP payload, each -1 until its setter
 * runs; PMtuCheckerWrapper reads all three after execute returns.
 */
package jp.co.draratro.promobile.streamingsdk.streaming.mtu;

/**
 * Encapsulation of MTU measurement result data.
 */
public class PMtuResult {
    private int mResult = -1;
    private int mMtu = -1;
    private int mUdpPayload = -1;

    public int getMtu() {
        return mMtu;
    }

    public int getResult() {
        return mResult;
    }

    public int getUdpPayload() {
        return mUdpPayload;
    }

    public void setMtu(int mtu) {
        mMtu = mtu;
    }

    public void setResult(int result) {
        mResult = result;
    }

    public void setUdpPayload(int udpPayload) {
        mUdpPayload = udpPayload;
    }
}
