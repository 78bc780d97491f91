package app.device;

import app.audio.AudioDeviceMonitor;
import app.audio.ExternalDeviceType;
import app.task.BaseTask;
import app.task.TaskResult;

import java.util.Set;

/**
 * Reads the external audio devices connected now, as AudioDeviceMonitor last saw them. Run
 * synchronously it returns the set; run asynchronously it reports the set through
 * onAudioDevicesUpdated on the main thread.
 */
public class CameraSession extends BaseTask<Void, Set<ExternalDeviceType>> {

    @Override
    protected Set<ExternalDeviceType> runInBackground(Void arg) {
        return AudioDeviceMonitor.getInstance().getDeviceTypes();
    }

    @Override
    protected void onResult(TaskResult<Set<ExternalDeviceType>> result) {
        Set<ExternalDeviceType> deviceTypes = result.getResult();
        getMainHandler().post(() -> getListener().onAudioDevicesUpdated(deviceTypes));
    }

    @Override
    protected void onCancelled(TaskResult<Set<ExternalDeviceType>> result) {

    }
}
