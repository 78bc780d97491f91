package streaming;

import jp.co.draratro.promobile.streamingsdk.StmtFtpSetting;
import jp.co.draratro.promobile.streamingsdk.StmtPathMtuResult;
import jp.co.draratro.promobile.streamingsdk.StmtResult;
import jp.co.draratro.promobile.streamingsdk.StmtStreamSetting;
import jp.co.draratro.promobile.streamingsdk.StmtThumbnailSetting;

/**
 * Streaming events that StreamingManager hands to registered activities and app listeners on the
 * main thread.
 */
public interface StreamingAppListener {
    void onBitRateChanged(long bitRate);

    void onConnected(StmtResult result);

    /**
     * @param autoConnectCanceling true when an auto-connect was cancelled
     */
    void onDisconnect(boolean autoConnectCanceling);

    void onDisconnected();

    void onFtpSettingReceived(StmtFtpSetting setting);

    void onFinishPathMtuDiscovery(StmtPathMtuResult result);

    void onRequestStartStreamingFinished(StmtResult result);

    void onRequestStartStreamingStarted(boolean started);

    void onStartRateEstimation();

    void onStartStreaming(StmtStreamSetting setting);

    void onStartThumbnail(StmtThumbnailSetting setting);

    void onStopRateEstimation();

    void onStopStreaming();

    void onStopThumbnail();

    void onStreamStopRequestFinished(StmtResult result);

    void onStreamStopRequestStarted(boolean started);
}
