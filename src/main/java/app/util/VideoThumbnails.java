package app.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

public final class VideoThumbnails {

    private VideoThumbnails() {
    }

    /**
     * A frame of the video at path (the one nearest its start), or null when none can be read.
     */
    public static Bitmap getVideoFrame(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            return null;
        } finally {
            retriever.release();
        }
    }
}
