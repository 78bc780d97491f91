/*
 * Callback interface through which a controller reports status, errors, video format, network
 * statistics and render requests; each method gets the calling controller as its first argument.
 */
package jp.co.draratro.promobile.streamingsdk.streaming;

import media.config.MediaConfig.MediaType;

public interface StreamingListener
{
    void onStatusChanged(TxController controller, MediaStatus statusVideo, MediaStatus statusAudio);

    void onError(TxController controller, MediaType type, StmcResult result);

    void onVideoFormat(TxController controller, int w, int h, String info);

    /**
     * TxController fills delay from its late count and always passes 0.0 for
     * output_pollution_rate.
     */
    void onNetworkInfo(TxController controller, MediaType type,
                       double send_rate, int lost, int delay, int dup, 
                       int reorder, int fec, int retrans, 
                       double jitter_loss_rate, double output_loss_rate, double output_pollution_rate);

    void onVideoRenderRequested(TxController controller, long recvBufTime);
}
