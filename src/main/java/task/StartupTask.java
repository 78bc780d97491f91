package task;

import app.task.BaseTask;
import app.task.TaskResult;

/**
 * Run once by BaseApplication at process start, on the task worker, after the main-thread
 * initialisation. Every start-up step is done there, so this task has no work of its own.
 */
public class StartupTask extends BaseTask<Void, Void> {

    @Override
    protected Void runInBackground(Void arg) {
        return null;
    }

    @Override
    protected void onResult(TaskResult<Void> result) {
    }

    @Override
    protected void onCancelled(TaskResult<Void> result) {
    }
}
