/*
 * Callback contract for packet arrival, keyframe and bitrate requests, and network send
 * statistics, all passed as primitive values.
 */
package jp.co.draratro.promobile.streamingsdk;

public interface IStreamingListener {
   void onPacketReceived();

   void onNoPacketReceived();

   void onVideoKeyFrameRequested();

   void onVideoChangeBitrateRequested(int bitrate);

   void onNetworkSendInfo(int bitrate, int packetCount, int lostCount, double lossRate, double roundTripTime);
}
