/*
 * Callback contract for connection and streaming control events; implementers receive result
 * objects, settings and bit rates through void methods, so the caller gets nothing back from any
 * callback.
 */
package jp.co.draratro.promobile.streamingsdk;

public interface IStreamingCtrlListener {
   void onConnected(StmtResult result);

   void onDisconnected();

   /**
    * Start and stop requests report twice: first a boolean when the request begins, then a
    * StmtResult when it finishes.
    */
   void onRequestStartStreamingStarted(boolean started);

   void onRequestStartStreamingFinished(StmtResult result);

   void onStreamStopRequestStarted(boolean started);

   void onStreamStopRequestFinished(StmtResult result);

   void onBitRateChanged(long bitRate);

   void onStartStreaming(StmtStreamSetting setting);

   void onStopStreaming();

   void onStartRateEstimation();

   void onStopRateEstimation();

   void onStartThumbnail(StmtThumbnailSetting setting);

   void onStopThumbnail();

   void onFinishPathMtuDiscovery(StmtPathMtuResult result);

   void onFtpSettingReceived(StmtFtpSetting setting);
}
