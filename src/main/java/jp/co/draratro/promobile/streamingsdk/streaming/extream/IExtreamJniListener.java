package jp.co.draratro.promobile.streamingsdk.streaming.extream;

/**
 * Callbacks the native extream module makes on the listener passed to extreamInitialize. The
 * medium type is 0 for audio and 1 for video.
 */
public interface IExtreamJniListener {
    void extreamOnEvent(int type, int event);

    void extreamOnError(int type, int error);

    void extreamOnEncoderIFrameReq(int type);

    void extreamOnEncoderRate(int type, int rate);

    void extreamOnRecvData(int type, byte[] data, long timestamp);

    void extreamOnExtraRcvInfo(int type, int info);

    void extreamOnNetworkInfo(int type, double fps, int targetRate, int rcvRate, int sndRate, int parityRate,
            int retryRate, int rtt, double loss, double networkLoss);
}
