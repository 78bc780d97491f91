package app.clip;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.task.BaseTask;
import app.util.AppConfig;
import jp.co.draratro.promobile.zero.common.data.classes.ClipDirData;

/**
 * Lists the recorded clips in the clip directory: every ".MP4" file, with its "XPT.XML" sidecar
 * path when that file exists. The sidecars are not read, so this is quick and serves clip counts
 * and names.
 */
public class ClipDirLoader {

    private final BaseTask task;

    public ClipDirLoader(BaseTask task) {
        this.task = task;
    }

    /**
     * Returns null when the task is cancelled during the scan.
     */
    public ClipDirData load() {
        final String dirPath = AppConfig.getInstance().getClipDirectory();
        final ClipDirData clipDirData = new ClipDirData(dirPath);
        for (File movie : listMovieFiles(dirPath)) {
            if (task.isCancelled()) {
                return null;
            }
            final File meta = new File(metaFilePath(movie.getPath()));
            if (meta.isFile()) {
                clipDirData.addFile(movie.getPath(), meta.getPath());
            } else {
                clipDirData.addFile(movie.getPath());
            }
        }
        return clipDirData;
    }

    /**
     * The movie files of the directory in name order; none when the directory is missing.
     */
    static List<File> listMovieFiles(String dirPath) {
        final List<File> movies = new ArrayList<>();
        final File[] files = new File(dirPath).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".MP4")) {
                    movies.add(file);
                }
            }
        }
        return movies;
    }

    /**
     * The sidecar name rule MovieMetaTask writes by: "C0001.MP4" has "C0001XPT.XML".
     */
    static String metaFilePath(String moviePath) {
        return moviePath.replaceFirst("\\.MP4$", "XPT.XML");
    }
}
