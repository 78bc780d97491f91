/*
 * Base for background tasks. execute calls onPreExecute on the caller's thread and then queues
 * runInBackground on one executor shared by all tasks, so tasks of every subclass run one after
 * another. The value, or the exception caught, is stored in the instance and posted to the main
 * looper, where onResult or onCancelled receives it. executeSync instead runs runInBackground on
 * the calling thread and returns a TaskResult with no callbacks. publishProgress routes progress
 * to onProgressUpdate on the main thread, and checkFinished re-delivers a stored result.
 */
package app.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.error.TaskException;
import logging.Logger2;
import logging.LoggerFactory;

public abstract class BaseTask<P, F> implements BaseTaskContract<P, F> {

    private static final Logger2 LOG = LoggerFactory.getLogger(BaseTask.class);

    /**
     * A single thread for every task instance, so a long-running task delays all tasks queued
     * after it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Set through init from the AppEventDispatcher constructor; stays null until then.
     */
    private static Context appContext = null;

    public static void init(Context context) {
        appContext = context;
    }

    @Override
    public final void execute() {
        execute(null);
    }

    /**
     * Runs on the calling thread and leaves the stored result, exception, finished flag and
     * callbacks untouched.
     */
    @Override
    public TaskResult<F> executeSync(P arg) {
        Exception ex = null;
        F result = null;
        try {
            result = runInBackground(arg);
        } catch (Exception e) {
            ex = e;
            LOG.error("executeSync error", ex);
        }
        return new TaskResult<>(result, ex);
    }

    @Override
    public final void execute(P arg) {
        // onPreExecute runs synchronously on the caller's thread before the work is queued.
        onPreExecute(this, arg);
        EXECUTOR.submit(() -> runOnWorker(arg));
    }

    protected void onPreExecute(BaseTaskContract contract, P arg) {

    }

    private void runOnWorker(P arg) {
        // The worker stores the outcome in the fields first, so the posted notifyResult reads it
        // on the main thread.
        result = runTask(arg);
        MAIN_HANDLER.post(() -> notifyResult());
    }

    // Re-delivers the result on the main thread if the task has already finished.
    @Override
    public boolean checkFinished() {
        // finished becomes true only after a non-cancelled onResult, so a check before that
        // delivery returns false and posts nothing.
        if (finished) {
            MAIN_HANDLER.post(() -> deliverResult());
        }
        return finished;
    }

    private F result = null;

    private Exception exception = null;

    @Override
    public final void cancel() {
        // Only sets a flag: runInBackground keeps running unless it polls isCancelled, and the
        // flag decides which callback receives the result.
        this.cancelled = true;
    }

    /**
     * Read on the main thread when the result is delivered.
     */
    private boolean cancelled = false;

    /**
     * Set on the main thread after onResult; it stays false when the task was cancelled.
     */
    private boolean finished = false;

    @Override
    public TaskResult<F> executeSyncNoArg() {
        return executeSync(null);
    }

    protected abstract F runInBackground(P arg) throws TaskException, InterruptedException;

    /**
     * Catches every exception from runInBackground, clearing the result and keeping the exception,
     * so delivery always happens.
     */
    private F runTask(P arg) {
        LOG.debug(getClass().getSimpleName() + " start.");
        try {
            result = runInBackground(arg);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            result = null;
            exception = e;
        } finally {
            // Success or failure is judged by whether the exception field is set.
            LOG.debug(getClass().getSimpleName() + (exception == null ? " succeeded." : " failed."));
        }
        return result;
    }

    protected ActivityEventListener getListener() {
        return listener;
    }

    private ActivityEventListener listener = null;

    private void notifyResult() {
        // The flag is checked at delivery time, so a cancel after the work finishes but before
        // this runs still routes to onCancelled.
        if (isCancelled()) {
            onCancelled(new TaskResult<>(result, exception));
        } else {
            onResult(new TaskResult<>(result, exception));
            finished = true;
        }
    }

    protected void onProgressUpdate(String message, int progress, int max) {

    }

    protected final void publishProgress(String message, int progress, int max) {
        // Each call posts its own snapshot; publishProgress("copy", 3, 10) later calls
        // onProgressUpdate("copy", 3, 10) on the main thread.
        MAIN_HANDLER.post(new ProgressUpdater(message, progress, max));
    }

    protected abstract void onResult(TaskResult<F> result);

    protected abstract void onCancelled(TaskResult<F> result);

    private void deliverResult() {
        onResult(new TaskResult<>(result, exception));
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setListener(ActivityEventListener listener) {
        this.listener = listener;
    }

    protected final Context getAppContext() {
        return appContext;
    }

    protected final Handler getMainHandler() {
        return MAIN_HANDLER;
    }

    /**
     * Inner runnable that replays one progress call on the outer task.
     */
    private final class ProgressUpdater implements Runnable {

        private final String message;

        private final int progress;

        private final int max;

        public ProgressUpdater(String message, int progress, int max) {
            this.message = message;
            this.progress = progress;
            this.max = max;
        }

        public int getMax() {
            return max;
        }

        public String getMessage() {
            return message;
        }

        public int getProgress() {
            return progress;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof BaseTask.ProgressUpdater)) {
                return false;
            }
            final BaseTask.ProgressUpdater other = (BaseTask.ProgressUpdater) o;
            if (this.getProgress() != other.getProgress()) {
                return false;
            }
            if (this.getMax() != other.getMax()) {
                return false;
            }
            final Object this$message = this.getMessage();
            final Object other$message = other.getMessage();
            if (this$message == null ? other$message != null : !this$message.equals(other$message)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final int result1 = 1;
            // For progress 3, max 10 and a null message: 59 + 3 = 62, then 62 * 59 + 10 = 3668,
            // then 3668 * 59 + 43 = 216455.
            int result = result1 * 59 + this.getProgress();
            result = result * 59 + this.getMax();
            final Object $message = this.getMessage();
            return result * 59 + ($message == null ? 43 : $message.hashCode());
        }

        @Override
        public void run() {
            onProgressUpdate(message, progress, max);
        }

        @Override
        public String toString() {
            return "BaseTask.ProgressUpdater(message=" + this.getMessage() + ", progress=" + this
                    .getProgress() + ", max=" + this.getMax() + ")";
        }
    }
}
