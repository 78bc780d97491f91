package app.task;

import java.util.List;
import java.util.Set;

import app.audio.ExternalDeviceType;
import filetransfer.TransferNotifyData;
import jp.co.draratro.promobile.zero.common.data.classes.ClipDirData;
import jp.co.draratro.promobile.zero.common.data.classes.ClipFileData;

/**
 * The app events that tasks, FileTransferManager and AudioDeviceMonitor report through
 * AppEventDispatcher, which hands each one to the started activities (and from there to the
 * current fragment) and to the registered listeners.
 */
public interface ActivityEventListener {

    /** DeleteClipFilesTask: number of clips about to be deleted. */
    void onProgressUpdated(int progress);

    /** DeleteClipFilesTask: the delete has finished. */
    void onItemChanged(DeleteClipFilesTask.DeleteResult result);

    /** FileTransferManager: the transfer list has changed. */
    void onTransferListUpdated(List<TransferNotifyData> notifyData);

    /** ClipDirLoadTask and MovieMetaTask: the clip directory has been loaded. */
    void onClipDirLoaded(ClipDirData clipDirData);

    /** DeleteClipFilesTask: progress of the delete. */
    void onItemSelected(String message, int progress, int max);

    /** ClipMetaSaveTask and MovieMetaTask: the task is starting. */
    void onStreamEnded();

    /** ClipDirRefreshTask: the clip directory refresh is starting. */
    void onStopped();

    /** AudioDeviceMonitor: the external audio devices now connected. */
    void onAudioDevicesUpdated(Set<ExternalDeviceType> deviceTypes);

    /** LogExportTask: path of the written log zip, or null when the export failed. */
    void onFileSelected(String filePath);

    /** ClipDirRefreshTask: the refreshed clip directory. */
    void onClipDirSaved(ClipDirData clipDirData);

    /** LoadListTask: the transfer list as loaded. */
    void onClipsListed(List<TransferNotifyData> notifyData);

    /** DeleteClipFilesTask: the delete was cancelled. */
    void onSettingChanged(DeleteClipFilesTask.DeleteResult result);

    /** ClipMetaSaveTask: whether the clip's metadata was written. */
    void onRecordingChanged(boolean result);

    /** CameraCapabilityTask: the camera capabilities are stored. */
    void onStreamPaused();

    /** MovieMetaTask: the recorded clip with its metadata, or null. */
    void onClipFileSelected(ClipFileData clipFileData);
}
