package callbacks;

import android.view.Surface;

import app.camera3.RecordingController;

import jp.co.draratro.promobile.zero.common.data.classes.ClipFileData;
import jp.co.draratro.promobile.zero.common.data.classes.Key;

/**
 * Receives the clip recording events of RecordingController: the recorder surface, start, elapsed
 * time, warnings and stops, the saved clip and the last clip.
 */
public interface RecordingCallback {
    void onLastClipChanged(ClipFileData clip);
    void onRecordingAvailable(boolean allowStartRecording);
    void onRecordingDataRemoved(Key key);
    void onSurfaceReady(Surface surface);
    void onSurfaceReleased();
    void onStarted();
    void onElapsedTimeChanged(String elapsedTime);
    void onRecordingWarning(RecordingController.RecordingError error);
    void onRecordingStopped(RecordingController.RecordingError error);
    void onClipFileSaved(ClipFileData clipFileData, boolean isAutoUpload, boolean isUploaded);
}
