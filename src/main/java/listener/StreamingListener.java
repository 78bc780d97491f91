package listener;

import android.view.Surface;

import app.camera3.StreamingController;

import jp.co.draratro.promobile.streamingsdk.StmtResult;
import jp.co.draratro.promobile.streamingsdk.StmtStreamSetting;

import media.opus.OpusStreamInfo;

/**
 * Receives the streaming events of the camera3 StreamingController: start and stop requests,
 * rate estimation, stream start and stop, the encoder surface, statistics and the path-MTU result.
 */
public interface StreamingListener {
    void notifyStartRequestStarted(boolean isStarted);
    void notifyStartRequestFinished(StmtResult result);
    void notifyStopRequestStarted(boolean isStarted);
    void notifyStopRequestFinished(StmtResult result);
    void notifyRateEstimationStarted(StreamingController.StreamingState state);
    void notifyRateEstimationStopped(StreamingController.StreamingState state);
    void notifyStartStreaming(StmtStreamSetting setting);
    void notifyStartStreamingExec();
    void notifyStopStreaming();
    void notifyStreamingStopped();
    void notifyStatus(OpusStreamInfo info);
    void notifyPathMtuFinished(int len, int packetCount, String level);
    void notifySurfacePrepared(Surface surface);
    void notifySurfaceReleased();
}
