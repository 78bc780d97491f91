package app.clip;

import android.content.Context;

import java.io.File;

import app.task.BaseTask;
import app.util.AppConfig;
import jp.co.draratro.promobile.zero.common.data.classes.ClipDirData;
import jp.co.draratro.promobile.zero.common.data.classes.XDCAMPocketMeta;

/**
 * Reads the clip directory again for the browser: each ".MP4" whose "XPT.XML" sidecar passes the
 * schema check is listed with the metadata read from that sidecar. Clips without valid metadata
 * are left out.
 */
public class ClipDirRefresher {

    private final BaseTask task;

    public ClipDirRefresher(BaseTask task) {
        this.task = task;
    }

    /**
     * Returns null when the task is cancelled during the scan.
     */
    public ClipDirData refresh(Context context) {
        final String dirPath = AppConfig.getInstance().getClipDirectory();
        final ClipDirData clipDirData = new ClipDirData(dirPath);
        for (File movie : ClipDirLoader.listMovieFiles(dirPath)) {
            if (task.isCancelled()) {
                return null;
            }
            final String metaFilePath = ClipDirLoader.metaFilePath(movie.getPath());
            if (XDCAMPocketMeta.isValid(context, metaFilePath)) {
                clipDirData.addFile(movie.getPath(), metaFilePath, new XDCAMPocketMeta(metaFilePath));
            }
        }
        return clipDirData;
    }
}
