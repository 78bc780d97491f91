package app.dialog2;

/**
 * Receives progress updates. status may be null, as when the maximum is first set.
 */
public interface ProgressListener {
    /**
     * @param progress 現在の進捗
     * @param max      終了値
     */
    void onProgress(String status, int progress, int max);
}
