/*
 * Drives clip recording for the camera screen and reports its state through a RecordingCallback.
 * startRecording reserves a clip number, builds a ClipRecorder whose callbacks turn stop and
 * warning reasons into RecordingError values, and publishes the recorder's data under
 * CLIP_RECORDING_DATA. stopRecording releases the recorder and, when asked to save, runs a
 * MovieMetaTask on that data. When onClipFileSelected later reports the saved clip, the controller
 * stores it as the last clip, may upload it over FTP, and refreshes the list and numbering.
 * GlobalDataStore is the shared state: bind subscribes to three keys, unbind drops the
 * subscription, and a Timer reports elapsed time each second while recording.
 */
package app.camera3;

import android.content.Context;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import app.recorder.base.AbstractRecordingListener;
import app.recording.ClipRecorder;
import app.task.AppEventDispatcher;
import app.task.BaseTaskContract;
import app.task.ClipDirLoadTask;
import app.task.FtpUploadTask;
import app.task.LoadListTask;
import app.task.MovieMetaTask;
import app.util.ClipNameGenerator;
import app.util.StringUtils;

import appconfig.GlobalDataStore;

import callbacks.RecordingCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.draratro.promobile.streamingsdk.StmtFtpSetting;
import jp.co.draratro.promobile.zero.R;
import jp.co.draratro.promobile.zero.common.data.classes.ClipDirData;
import jp.co.draratro.promobile.zero.common.data.classes.ClipFileData;
import jp.co.draratro.promobile.zero.common.data.classes.ClipRecordingData;
import jp.co.draratro.promobile.zero.common.data.classes.Key;

import storage.StorageManager;

import streaming.StreamingManager;

import logging.Logger2;
import logging.LoggerFactory;

public class RecordingController extends AbstractRecordingListener implements GlobalDataStore.DataChangeListener {

    private final static Logger2 log = LoggerFactory.getLogger(RecordingController.class);
    /**
     * Stays null until onClipDirLoaded or setClipDirData supplies it; while it is null, canRecord
     * returns false and getStatusMessage returns an empty string.
     */
    private ClipDirData clipDirData = null;
    private RecordingCallback callback;
    private Timer timer;
    private RecordingTimerTask timerTask;
    /**
     * Time in seconds from nowSeconds at which counting began; a RecordingTimerTask copies it when
     * constructed, and stopTimer resets it to 0.
     */
    private long startTimeSeconds;
    /**
     * Holds the metadata task for a finished recording; onPause cancels it, and onClipFileSelected
     * clears it so refreshUploadTask may start another.
     */
    private BaseTaskContract uploadTask;
    private boolean enabled = true;
    private Context context;
    /**
     * Non-null from startRecording until stopRecording; isRecording tests it, and the recorder's
     * stop and warning callbacks ignore events once it is cleared.
     */
    private ClipRecorder recorder;

    public RecordingController(Context context, RecordingCallback callback) {
        this.callback = callback;
        this.context = context;
    }

    /**
     * nanoTime is monotonic, so wall-clock changes do not shift elapsed time; integer division
     * truncates, e.g. 2,700,000,000 ns gives 2 s.
     */
    private long nowSeconds() {
        return System.nanoTime() / 1000000000L;
    }

    private void saveLastClip(ClipFileData restoreClip) {
        GlobalDataStore.putGlobalData(Key.LAST_REC_CLIP, restoreClip);
    }

    /**
     * The first tick fires at once (delay 0), then every 1000 ms at a fixed rate. If a timer
     * already exists it only logs, so the running task keeps the start time it captured earlier.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timerTask = new RecordingTimerTask();
            timer.scheduleAtFixedRate(timerTask, 0, 1000);
        } else {
            log.warn("mGetRecordingTextTimerTask is already started.");
        }
    }

    /**
     * Cancelling stops further ticks; timer and timerTask are nulled so the next startTimer builds
     * fresh ones.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            timerTask = null;
            startTimeSeconds = 0;
        } else {
            log.warn("GetRecordingParameterTimer is already clear.");
        }
    }

    public boolean hasClipRecordingData() {
        return GlobalDataStore.getGlobalData(Key.CLIP_RECORDING_DATA, null) != null;
    }

    /**
     * Maps the stored label to pixels: the default label gives 1920x1080, and any label matching
     * neither known text falls back to 640x360.
     */
    public Size getRecordingSize() {

        String str = (String) GlobalDataStore.getGlobalData(Key.RECORDING_SIZE, "1920x1080 (12Mbps)");
        Size recordingSize;
        if (str.equals("1920x1080 (12Mbps)"))
            recordingSize = new Size(1920, 1080);
        else if (str.equals("1280x720 (9Mbps)"))
            recordingSize = new Size(1280, 720);
        else
            recordingSize = new Size(640, 360);
        log.info("getRecordingSettingSize size=" + recordingSize);
        return recordingSize;
    }


    public boolean isRecording() {
        return recorder != null;
    }

    /**
     * False when disabled, when StorageManager judges free space small, before clip directory data
     * has arrived, or when that directory reports it is full of clips.
     */
    public boolean canRecord() {
        boolean val = true;
        if (!enabled)
            return false;
        if (StorageManager.isSmall(StorageManager.getAvailableSpace()) || this.getClipDirData() == null || this.getClipDirData().isClipFull()) {
            val = false;
        }
        return val;
    }


    /**
     * Reads the stored last clip and stores it again unchanged through saveLastClip;
     * reloadLastClip does the same.
     */
    public void restoreLastClip() {
        saveLastClip((ClipFileData) GlobalDataStore.getGlobalData(Key.LAST_REC_CLIP, null));
    }

    public void reloadLastClip() {
        saveLastClip((ClipFileData) GlobalDataStore.getGlobalData(Key.LAST_REC_CLIP, null));
    }

    @Override
    public void onDataChanged(Key key) {
        log.info("onChangeData key : " + key);
        if (key.equals(Key.LAST_REC_CLIP)) {
            callback.onLastClipChanged((ClipFileData) GlobalDataStore.getGlobalData(Key.LAST_REC_CLIP, null));


        } else if (key.equals(Key.RECORDING_CLIP_NAME_NUMBER_SET)) {
            callback.onRecordingAvailable(this.canRecord());


        }
    }

    @Override
    public void onDataRemoved(Key key) {
        log.info("onRemoveGlobalData key=" + key);
        if (key.equals(Key.LAST_REC_CLIP)) {
            this.callback.onLastClipChanged((ClipFileData) null);

        } else if (key.equals(Key.CLIP_RECORDING_DATA))
            this.callback.onRecordingDataRemoved(Key.CLIP_RECORDING_DATA);
    }

    @Override
    public void onPause() {
        if (uploadTask != null) {
            uploadTask.cancel();
            uploadTask = null;
        }
    }

    @Override
    public void unbind() {
        super.unbind();
        GlobalDataStore.unregisterListener(this);
    }

    @Override
    public void bind() {
        super.bind();
        List<Key> keys = new ArrayList<>();
        keys.add(Key.LAST_REC_CLIP);
        keys.add(Key.RECORDING_CLIP_NAME_NUMBER_SET);
        keys.add(Key.CLIP_RECORDING_DATA);
        GlobalDataStore.registerListener(this, keys);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns false without creating a recorder if no usable clip number is found; the number is
     * stored before ClipNameGenerator.getClipName is read for the new recorder.
     */
    public boolean startRecording() {
        if (!storeAvailableNumber()) {
            log.debug("startRecording Error");
            return false;
        }

        recorder = new ClipRecorder(ClipNameGenerator.getClipName()) {
            @Override
            protected void onSurfaceAvailable(Surface surface) {
                log.info("onSurfacePrepared");
                callback.onSurfaceReady(surface);

            }

            @Override
            protected void onVideoStopped() {
                log.info("onSurfaceReleased");
                callback.onSurfaceReleased();
            }

            @Override
            protected void onRecordingStop(ClipRecorder.StopReason reason) {
                log.info("onStopped:" + reason);
                // Drops the event once stopRecording has cleared recorder.
                if (recorder == null)
                    return;
                // MUXER and OTHER both map to UNEXPECTED_EVENT; any reason not listed reports
                // NONE.
                if (reason.equals(ClipRecorder.StopReason.MUXER) || reason.equals(ClipRecorder.StopReason.OTHER)) {
                    callback.onRecordingStopped(RecordingError.UNEXPECTED_EVENT);
                } else if (reason.equals(ClipRecorder.StopReason.STORAGE)) {
                    callback.onRecordingStopped(RecordingError.STORAGE_FULL);
                } else if (reason.equals(ClipRecorder.StopReason.FILE_SIZE)) {
                    callback.onRecordingStopped(RecordingError.FILE_SIZE_LIMIT);
                } else if (reason.equals(ClipRecorder.StopReason.ENCODER)) {
                    callback.onRecordingStopped(RecordingError.ENCODER_ERROR);
                } else {
                    callback.onRecordingStopped(RecordingError.NONE);

                }
            }

            @Override
            protected void onWarning(ClipRecorder.StopReason reason) {
                log.info("onWarning:" + reason);
                if (recorder == null)
                    return;
                // Same reason-to-error mapping as onRecordingStop, sent as a warning instead.
                if (reason.equals(ClipRecorder.StopReason.MUXER) || reason.equals(ClipRecorder.StopReason.OTHER)) {
                    callback.onRecordingWarning(RecordingError.UNEXPECTED_EVENT);
                } else if (reason.equals(ClipRecorder.StopReason.STORAGE)) {
                    callback.onRecordingWarning(RecordingError.STORAGE_FULL);
                } else if (reason.equals(ClipRecorder.StopReason.FILE_SIZE)) {
                    callback.onRecordingWarning(RecordingError.FILE_SIZE_LIMIT);
                } else if (reason.equals(ClipRecorder.StopReason.ENCODER)) {
                    callback.onRecordingWarning(RecordingError.ENCODER_ERROR);
                } else {
                    callback.onRecordingWarning(RecordingError.NONE);

                }
            }

            @Override
            protected void onTimeChanged(long ms) {
                log.info("onStarted:" + ms);
                // Each call reports onStarted and resets startTimeSeconds; after the first call,
                // startTimer finds the timer running and only logs a warning.
                callback.onStarted();
                updateTimerState(true);
            }
        };

        recorder.startRecording();
        // Publishing the data lets hasClipRecordingData, stopRecording and refreshUploadTask find
        // it; onClipFileSelected removes it again.
        GlobalDataStore.putGlobalData(Key.CLIP_RECORDING_DATA, recorder.getClipRecordingData());
        return true;
    }

    /**
     * Asks ClipNameGenerator for a number free in the current clip directory; only a number above
     * 0 is stored, so 0 or a negative value makes startRecording fail.
     */
    private boolean storeAvailableNumber() {
        boolean storeNumberStatus = false;
        int recordingNameNumber = ClipNameGenerator.getAvailableNumber(getClipDirData());
        if (recordingNameNumber > 0) {
            ClipNameGenerator.storeNumber(recordingNameNumber);
            storeNumberStatus = true;

        }
        return storeNumberStatus;
    }

    /**
     * Expects an active recorder, because it calls releaseAsync on it directly. The metadata task
     * is created only when saveFile is true and recording data was published; the last clip is
     * cleared and the timer stopped in every case.
     */
    public void stopRecording(boolean saveFile) {
        log.info("stopRecording RecordingController");
        this.recorder.releaseAsync();
        ClipRecordingData recordingClipData = (ClipRecordingData) GlobalDataStore.getGlobalData(Key.CLIP_RECORDING_DATA, null);
        if (recordingClipData == null) {
            log.warn("stopRecording recordingClipData null");
        } else if (saveFile) {
            uploadTask = AppEventDispatcher.getInstance().createTask(MovieMetaTask.class);
            uploadTask.execute(recordingClipData);
        }
        clearLastClip();
        updateTimerState(false);
        recorder = null;
    }

    /**
     * In the shown code it is called only from onClipFileSelected with a non-null clip. The list
     * reload is skipped only when auto-upload is on and the upload succeeded; it runs in the other
     * three combinations. The clip name is then passed to updateNumberFromName.
     */
    private void handleRecordedClip(ClipFileData receivedClipFile, boolean isAutoUpload, boolean isUploaded) {
        if (receivedClipFile == null) {
            clearLastClip();
        }
        if (!isAutoUpload || !isUploaded) {
            // Reload the clip list unless the clip was auto-uploaded
            getService(LoadListTask.class).execute();
        }
        if (receivedClipFile != null) {
            updateRecordingFileName(receivedClipFile.getClipName());
        }
    }

    private void updateRecordingFileName(String filePath) {
        log.info("updateRecordingFileName:clipName:" + filePath);
        ClipNameGenerator.updateNumberFromName(filePath);
    }

    public void setClipDirData(ClipDirData clipDirList) {
        this.clipDirData = clipDirList;
    }

    @Override
    public void onClipDirLoaded(ClipDirData clipDirData) {
        log.info("onGetRecordedClipDirData list size =" + clipDirData.getFileNum());
        this.setClipDirData(clipDirData);
        this.callback.onRecordingAvailable(this.canRecord());
    }

    @Override
    public void onClipDirSaved(ClipDirData clipDirData) {

    }

    @Override
    public void onStopped() {
    }

    public void resetClipNumbering() {

        StorageManager.getExternalStore().ensureRootDir();
    }


    public ClipDirData getClipDirData() {
        return clipDirData;
    }

    private void clearLastClip() {
        GlobalDataStore.removeGlobalData(Key.LAST_REC_CLIP);
    }

    /**
     * Returns an empty string until directory data exists. Otherwise it returns the storage-full
     * and clip-full messages, joined by " and " when both apply, or the current clip name when
     * neither does.
     */
    public String getStatusMessage() {
        StringBuilder sb = new StringBuilder();
        if (this.getClipDirData() == null) {
            log.info("getClipNameValueString Clip data null");
            return "";
        }
        if (StorageManager.isSmall(StorageManager.getAvailableSpace())) {
            log.info("getClipNameValueString Storage Full");
            sb.append(this.context.getString(R.string.storage_full));
        }
        if (this.getClipDirData().isClipFull()) {
            log.info("getClipNameValueString Clip Full");
            if (sb.length() > 0) {
                sb.append(" and ");
            }

            sb.append(this.context.getString(R.string.clip_full));
        }
        if (sb.length() > 0) {
            return sb.toString();
        }
        log.info("getClipNameValueString clipName=" + ClipNameGenerator.getClipName());
        return ClipNameGenerator.getClipName();
    }

    /**
     * On true, the start time is set before startTimer, because the new RecordingTimerTask copies
     * the field when it is constructed.
     */
    private void updateTimerState(boolean val) {
        if (val) {
            startTimeSeconds = nowSeconds();
            startTimer();
        } else {
            stopTimer();
        }
    }

    @Override
    public void onClipFileSelected(ClipFileData clipFile) {

        log.info("onGetClipFileData");
        GlobalDataStore.removeGlobalData(Key.CLIP_RECORDING_DATA);
        this.uploadTask = null;
        boolean isUploaded = false;
        if (clipFile != null) {
            this.saveLastClip(clipFile);
            log.info("movieFilePath:" + clipFile.getMovieFilePath() + " metaFilePath:" + clipFile.getMetaFilePath());
            boolean isAutoUpload = GlobalDataStore.getBoolean(Key.FILE_AUTO_UPLOAD, false);
            if (isAutoUpload) {
                log.info("autoUpload");
                List<ClipFileData> clipFiles = new ArrayList<>();
                clipFiles.add(clipFile);
                StmtFtpSetting ftpSetting = getFtpSetting();
                Pair<List<ClipFileData>, StmtFtpSetting> params = new Pair<>(clipFiles, ftpSetting);
                // executeSync blocks this thread until the FTP upload returns, and
                // Boolean.TRUE.equals turns a null or non-Boolean result into false; the FTP
                // setting is null when streaming is not connected.
                isUploaded = Boolean.TRUE.equals(getService(FtpUploadTask.class).executeSync(params).getResult());
            }
            handleRecordedClip(clipFile, isAutoUpload, isUploaded);
            this.callback.onClipFileSaved(clipFile, isAutoUpload, isUploaded);
        } else {
            // A null clip is still reported, with both upload flags false.
            this.callback.onClipFileSaved(null, false, false);
        }

    }

    /**
     * Returns null when StreamingManager is not connected, and that null is passed on to the
     * upload task.
     */
    protected StmtFtpSetting getFtpSetting() {
        StmtFtpSetting ftpSetting;
        if (StreamingManager.isConnected()) {
            ftpSetting = StreamingManager.getFtpSetting();
        } else {
            ftpSetting = null;
        }
        return ftpSetting;
    }

    public void refreshUploadTask() {
        // A pending recording with no running task gets a metadata task; otherwise the clip list
        // is reloaded. The directory load runs in both cases.
        ClipRecordingData recordingData = (ClipRecordingData) GlobalDataStore.getGlobalData(Key.CLIP_RECORDING_DATA, null);
        if (recordingData != null && uploadTask == null) {
            uploadTask = getService(MovieMetaTask.class);
            uploadTask.execute(recordingData);
        } else {
            getService(LoadListTask.class).execute();
        }
        getService(ClipDirLoadTask.class).execute();
    }

    /**
     * Values sent through onRecordingStopped and onRecordingWarning; NONE covers reasons with no
     * specific mapping.
     */
    public enum RecordingError {NONE, UNEXPECTED_EVENT, STORAGE_FULL, FILE_SIZE_LIMIT, ENCODER_ERROR}

    /**
     * Copies startTimeSeconds at construction, so later changes to the field do not affect a
     * running task. Each tick runs on the Timer thread and sends the whole seconds elapsed since
     * then, e.g. start 100 and now 165 gives 65, formatted by StringUtils.formatDuration.
     */
    private class RecordingTimerTask extends TimerTask {
        private final long taskStartSeconds = startTimeSeconds;

        @Override
        public void run() {
            long diff = nowSeconds() - taskStartSeconds;
            callback.onElapsedTimeChanged(StringUtils.formatDuration(diff));
        }
    }
}
