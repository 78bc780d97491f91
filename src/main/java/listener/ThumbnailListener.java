package listener;

import jp.co.draratro.promobile.streamingsdk.StmtThumbnailSetting;

/**
 * Receives the thumbnail events of ThumbnailController: sending may start, and a thumbnail is due.
 */
public interface ThumbnailListener {
    void notifyThumbnailStarted();
    void notifyThumbnailSend(StmtThumbnailSetting setting);
}
