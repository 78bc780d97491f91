/*
 * Supplies empty bodies for the ActivityEventListener and StreamingAppListener callbacks it
 * declares, plus the onResume, onPause, onStart and onStop hooks, so subclasses override only the
 * events they use. bind registers the instance with the AppEventDispatcher and then with the
 * StreamingManager singleton; unbind removes it from both in the same order. The shown subclass
 * that overrides bind and unbind calls super first, which keeps the two registrations paired with
 * its own. getService hands back a dispatcher task for callers to execute.
 */
package app.recorder.base;

import app.audio.ExternalDeviceType;
import app.task.ActivityEventListener;
import app.task.AppEventDispatcher;
import app.task.BaseTaskContract;
import app.task.DeleteClipFilesTask;
import filetransfer.TransferNotifyData;
import streaming.StreamingAppListener;
import streaming.StreamingManager;

import java.util.List;
import java.util.Set;

import jp.co.draratro.promobile.streamingsdk.StmtFtpSetting;
import jp.co.draratro.promobile.streamingsdk.StmtPathMtuResult;
import jp.co.draratro.promobile.streamingsdk.StmtResult;
import jp.co.draratro.promobile.streamingsdk.StmtStreamSetting;
import jp.co.draratro.promobile.streamingsdk.StmtThumbnailSetting;
import jp.co.draratro.promobile.zero.common.data.classes.ClipDirData;
import jp.co.draratro.promobile.zero.common.data.classes.ClipFileData;

import logging.Logger2;
import logging.LoggerFactory;

public abstract class AbstractRecordingListener implements ActivityEventListener, StreamingAppListener {

    private final static Logger2 log = LoggerFactory.getLogger(AbstractRecordingListener.class);

    /**
     * These hooks do nothing, so subclasses such as CameraModeController can call super.onStop
     * first at no cost.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * Delegates to AppEventDispatcher.createTask with the raw Class; callers here execute the
     * result at once, with execute or executeSync.
     */
    public BaseTaskContract getService(Class clazz) {
        return AppEventDispatcher.getInstance().createTask(clazz);
    }

    @Override
    public void onFileSelected(String logFilePath) {

    }

    @Override
    public void onItemChanged(DeleteClipFilesTask.DeleteResult result) {

    }

    @Override
    public void onSettingChanged(DeleteClipFilesTask.DeleteResult result) {

    }

    @Override
    public void onTransferListUpdated(List<TransferNotifyData> fileDataList) {

    }

    @Override
    public void onClipsListed(List<TransferNotifyData> fileDataList) {

    }

    @Override
    public void onClipDirLoaded(ClipDirData clipDir) {
    }

    @Override
    public void onItemSelected(String fileName, int progressSent, int progressTotal) {

    }

    @Override
    public void onClipFileSelected(ClipFileData clipFile) {

    }

    @Override
    public void onClipDirSaved(ClipDirData clipDir) {

    }

    @Override
    public void onDisconnect(boolean connect) {
    }

    @Override
    public void onStreamEnded() {

    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onRecordingChanged(boolean recording) {

    }

    @Override
    public void onStreamPaused() {

    }

    @Override
    public void onProgressUpdated(int progress) {

    }

    @Override
    public void onBitRateChanged(long bitRateMbitSec) {

    }

    @Override
    public void onConnected(StmtResult result) {

    }

    /**
     * This is final, so subclasses handle a disconnect by overriding onDisconnect, which
     * receives false here.
     */
    @Override
    public final void onDisconnected() {
        onDisconnect(false);
    }

    @Override
    public void onFinishPathMtuDiscovery(StmtPathMtuResult pathMtuResult) {

    }

    @Override
    public void onFtpSettingReceived(StmtFtpSetting ftpSetting) {

    }

    @Override
    public void onRequestStartStreamingFinished(StmtResult result) {

    }

    @Override
    public void onRequestStartStreamingStarted(boolean orientation) {

    }

    @Override
    public void onStartRateEstimation() {

    }

    @Override
    public void onStartStreaming(StmtStreamSetting requestData) {

    }

    @Override
    public void onStartThumbnail(StmtThumbnailSetting requestData) {

    }

    @Override
    public void onStopRateEstimation() {

    }

    @Override
    public void onStopStreaming() {

    }

    @Override
    public void onStopThumbnail() {

    }

    @Override
    public void onStreamStopRequestFinished(StmtResult result) {

    }

    @Override
    public void onStreamStopRequestStarted(boolean orientation) {

    }


    /**
     * Undoes bind; without it both managers keep this listener registered and go on delivering
     * events to it.
     */
    public void unbind() {
        removeServiceListener();
        detachFromStreamer();
    }

    /**
     * Dispatcher registration comes first, then the streamer, mirroring the order unbind uses for
     * removal.
     */
    public void bind() {
        addServiceListener();
        attachToStreamer();
    }

    public void detachFromStreamer() {
        StreamingManager.getInstance().removeAppListener(this);
    }

    @Override
    public void onAudioDevicesUpdated(Set<ExternalDeviceType> connectedDeviceTypes) {

    }

    public void removeServiceListener() {
        AppEventDispatcher.getInstance().removeListener(this);
    }

    public void attachToStreamer() {
        StreamingManager.getInstance().addAppListener(this);
    }

    public void addServiceListener() {
        AppEventDispatcher.getInstance().addListener(this);
    }
}
