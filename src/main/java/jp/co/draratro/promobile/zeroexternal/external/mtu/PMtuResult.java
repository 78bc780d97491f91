/*
 * Holds a measurement's outcome: result code, MTU and UDP payload, where a result code of
 * PMtuChecker.PMTU_CHECK_RESULT_OK (0) signals success.
 */
package jp.co.draratro.promobile.zeroexternal.external.mtu;

public class PMtuResult {

    /**
     * All three fields start at -1, so any value never set reads as -1.
     */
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

    public void setMtu(final int _mtu) {
        mMtu = _mtu;
    }

    public void setResult(final int _result) {
        mResult = _result;
    }

    public void setUdpPayload(final int _udpPayload) {
        mUdpPayload = _udpPayload;
    }
}
