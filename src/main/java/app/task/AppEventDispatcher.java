/*
 * Fans out task, file-transfer and audio-device events to every started BaseActivity and then to
 * every registered ActivityEventListener. One instance is created by init, which also hands the
 * app context to BaseTask and registers the dispatcher as the listener of FileTransferManager and
 * AudioDeviceMonitor. When the dispatcher is registered for application lifecycle callbacks, it
 * tracks activities between onActivityStarted and onActivityStopped. Tasks built by createTask get
 * this dispatcher as their listener, so their results reach the same fan-out. Audio device changes
 * are first posted to the main looper and then dispatched.
 */
package app.task;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.audio.AudioDeviceMonitor;
import app.audio.ExternalDeviceListener;
import app.audio.ExternalDeviceType;
import filetransfer.FileTransferManager;
import filetransfer.TransferNotifyData;
import jp.co.draratro.promobile.zero.common.activity.BaseActivity;
import jp.co.draratro.promobile.zero.common.data.classes.ClipDirData;
import jp.co.draratro.promobile.zero.common.data.classes.ClipFileData;
import logging.Logger2;
import logging.LoggerFactory;

public final class AppEventDispatcher
        implements Application.ActivityLifecycleCallbacks, ActivityEventListener, ExternalDeviceListener,
        ClipFinishListener {

    private static final Logger2 LOG = LoggerFactory.getLogger(AppEventDispatcher.class);

    /**
     * Extra listeners, notified after the activities in registration order; addListener keeps
     * duplicates out, judged by equals.
     */
    private ArrayList<ActivityEventListener> listeners;

    /**
     * Bound to the main looper so device-change notifications run on the main thread whatever
     * thread reports them.
     */
    private final Handler mainHandler;

    /**
     * Started BaseActivity instances; as a HashSet it holds each activity once and notifies them
     * in no defined order.
     */
    private final Set<BaseActivity> activities = new HashSet<>();

    /**
     * Stays null until init runs; a second init replaces it with a new, separately wired instance.
     */
    private static AppEventDispatcher INSTANCE = null;

    /**
     * Building the dispatcher wires it into BaseTask, FileTransferManager and AudioDeviceMonitor,
     * so these side effects repeat on every init call.
     */
    private AppEventDispatcher(Context appContext) {
        listeners = new ArrayList<>();
        mainHandler = new Handler(Looper.getMainLooper());
        BaseTask.init(appContext);
        FileTransferManager.getInstance().setListener(this);
        AudioDeviceMonitor.init(appContext, this);
    }

    /**
     * Returns null before init has been called.
     */
    public static AppEventDispatcher getInstance() {
        return INSTANCE;
    }

    public static void init(Context appContext) {
        INSTANCE = new AppEventDispatcher(appContext);
    }

    /**
     * Like every forwarding method here, this notifies the activities first and the listeners
     * second, on the caller's thread with no thread switch.
     */
    @Override
    public void onProgressUpdated(int progress) {
        for (BaseActivity activity : activities) {
            activity.onProgressUpdated(progress);
        }
        for (ActivityEventListener listener : listeners) {
            listener.onProgressUpdated(progress);
        }
    }

    @Override
    public void onItemChanged(DeleteClipFilesTask.DeleteResult state) {
        for (BaseActivity activity : activities) {
            activity.onItemChanged(state);
        }
        for (ActivityEventListener listener : listeners) {
            listener.onItemChanged(state);
        }
    }

    @Override
    public void onTransferListUpdated(List<TransferNotifyData> notifyData) {
        for (BaseActivity activity : activities) {
            activity.onTransferListUpdated(notifyData);
        }
        for (ActivityEventListener listener : listeners) {
            listener.onTransferListUpdated(notifyData);
        }
    }

    @Override
    public void onClipDirLoaded(ClipDirData data) {
        for (BaseActivity activity : activities) {
            activity.onClipDirLoaded(data);
        }
        for (ActivityEventListener listener : listeners) {
            listener.onClipDirLoaded(data);
        }
    }

    @Override
    public void onItemSelected(String id, int received, int total) {
        for (BaseActivity activity : activities) {
            activity.onItemSelected(id, received, total);
        }
        for (ActivityEventListener listener : listeners) {
            listener.onItemSelected(id, received, total);
        }
    }

    @Override
    public void onStreamEnded() {
        for (BaseActivity activity : activities) {
            activity.onStreamEnded();
        }
        for (ActivityEventListener listener : listeners) {
            listener.onStreamEnded();
        }
    }

    @Override
    public void onStopped() {
        for (BaseActivity activity : activities) {
            activity.onStopped();
        }
        for (ActivityEventListener listener : listeners) {
            listener.onStopped();
        }
    }

    /**
     * Wraps the set in an AudioDeviceChangedTask and posts it, so onAudioDevicesUpdated later runs
     * on the main thread rather than on the monitor's thread.
     */
    @Override
    public void onDevicesChanged(Set<ExternalDeviceType> deviceTypes) {
        Runnable delegate = new AudioDeviceChangedTask(deviceTypes);
        mainHandler.post(delegate);
    }

    /**
     * Creates a task reflectively through its no-argument constructor and makes this dispatcher
     * its listener, so for example a ClipDirLoadTask built here calls back onClipDirLoaded on this
     * instance. Any failure is logged and null is returned.
     */
    public <T extends BaseTaskContract> T createTask(Class<T> clazz) {
        T result = null;
        try {
            // A class that is not a BaseTask fails this cast; the exception is caught below and
            // null is returned.
            BaseTask task = (BaseTask) clazz.getDeclaredConstructor().newInstance();
            task.setListener(this);
            result = clazz.cast(task);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public void onAudioDevicesUpdated(Set<ExternalDeviceType> updated) {
        for (BaseActivity activity : activities) {
            activity.onAudioDevicesUpdated(updated);
        }
        for (ActivityEventListener listener : listeners) {
            listener.onAudioDevicesUpdated(updated);
        }
    }

    /**
     * Adding a listener that is already present, compared by equals, does nothing.
     */
    public void addListener(ActivityEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes the first equal entry; an absent listener is ignored.
     */
    public void removeListener(ActivityEventListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onFileSelected(String file) {
        for (BaseActivity activity : activities) {
            activity.onFileSelected(file);
        }
        for (ActivityEventListener listener : listeners) {
            listener.onFileSelected(file);
        }
    }

    @Override
    public void onClipDirSaved(ClipDirData dir) {
        for (BaseActivity activity : activities) {
            activity.onClipDirSaved(dir);
        }
        for (ActivityEventListener listener : listeners) {
            listener.onClipDirSaved(dir);
        }
    }

    @Override
    public void onClipsListed(List<TransferNotifyData> files) {
        for (BaseActivity activity : activities) {
            activity.onClipsListed(files);
        }
        for (ActivityEventListener listener : listeners) {
            listener.onClipsListed(files);
        }
    }

    /**
     * Only the started and stopped callbacks change state; the remaining lifecycle callbacks are
     * intentionally empty.
     */
    @Override public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override public void onActivityResumed(Activity activity) {
    }

    @Override public void onActivityPaused(Activity activity) {
    }

    /**
     * A stopped activity is dropped, so events stop reaching it until it starts again; activities
     * that are not BaseActivity were never added.
     */
    @Override public void onActivityStopped(Activity activity) {
        LOG.debug(AppEventDispatcher.class.getSimpleName() + " onActivityStopped.");
        if (activity instanceof BaseActivity) {
            activities.remove(activity);
        }
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Only BaseActivity subclasses are tracked, because only they receive the event methods.
     */
    @Override public void onActivityStarted(Activity activity) {
        LOG.debug(AppEventDispatcher.class.getSimpleName() + " onActivityStarted.");
        if (activity instanceof BaseActivity) {
            activities.add((BaseActivity) activity);
        }
    }


    @Override
    public void onSettingChanged(DeleteClipFilesTask.DeleteResult data) {
        for (BaseActivity activity : activities) {
            activity.onSettingChanged(data);
        }
        for (ActivityEventListener listener : listeners) {
            listener.onSettingChanged(data);
        }
    }

    @Override
    public void onRecordingChanged(boolean pauseStatus) {
        for (BaseActivity activity : activities) {
            activity.onRecordingChanged(pauseStatus);
        }
        for (ActivityEventListener listener : listeners) {
            listener.onRecordingChanged(pauseStatus);
        }
    }

    @Override
    public void onStreamPaused() {
        for (BaseActivity activity : activities) {
            activity.onStreamPaused();
        }
        for (ActivityEventListener listener : listeners) {
            listener.onStreamPaused();
        }
    }

    @Override
    public void onClipFileSelected(ClipFileData clip) {
        for (BaseActivity activity : activities) {
            activity.onClipFileSelected(clip);
        }
        for (ActivityEventListener listener : listeners) {
            listener.onClipFileSelected(clip);
        }
    }

    /**
     * Carries one device set onto the main thread; equality and hash depend only on that set.
     */
    private final class AudioDeviceChangedTask implements Runnable {

        private final Set<ExternalDeviceType> devices;

        public AudioDeviceChangedTask(Set<ExternalDeviceType> devices) {
            this.devices = devices;
        }

        public Set<ExternalDeviceType> getDevices() {
            return devices;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof AppEventDispatcher.AudioDeviceChangedTask)) {
                return false;
            }
            final AppEventDispatcher.AudioDeviceChangedTask other = (AppEventDispatcher.AudioDeviceChangedTask) o;
            final Object this$mDeviceTypes = this.getDevices();
            final Object other$mDeviceTypes = other.getDevices();
            // Null-safe comparison: two null sets are equal, and a null set never equals a
            // non-null one.
            if (this$mDeviceTypes == null ? other$mDeviceTypes != null : !this$mDeviceTypes.equals(other$mDeviceTypes)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final int result = 1;
            final Object $mDeviceTypes = this.getDevices();
            // With a null set the hash is 1 * 59 + 43 = 102.
            return result * 59 + ($mDeviceTypes == null ? 43 : $mDeviceTypes.hashCode());
        }

        @Override
        public void run() {
            // Runs after being posted to mainHandler, so onAudioDevicesUpdated is delivered on the
            // main thread.
            onAudioDevicesUpdated(devices);
        }

        @Override
        public String toString() {
            return "TaskManager.AudioDeviceChangedNotify(mDeviceTypes=" + this.getDevices() + ")";
        }
    }
}
