/*
 * Adds sender-side callbacks for key-frame and bitrate requests; TxController calls them only when
 * its listener implements this interface.
 */
package jp.co.draratro.promobile.streamingsdk.streaming;

import media.config.MediaConfig.MediaType;

public interface TxStreamingControllerListener extends StreamingListener
{
    void onVideoIFrameRequested(TxController controller);
    void onChangeBitrateRequested(TxController controller, int targetBitrate, MediaType mt);
}
