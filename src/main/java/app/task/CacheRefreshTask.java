/*
 * Passes a list of strings to FileTransferManager to abort the matching transfer tasks, signals
 * that transfers changed and then persists the task list; the result and cancel hooks do nothing.
 */
package app.task;

import filetransfer.FileTransferManager;

import java.util.List;

import logging.Logger;
import logging.LoggerFactory;

public class CacheRefreshTask
extends BaseTask<List<String>, Void>
{

    private static final Logger log = LoggerFactory.getLogger(CacheRefreshTask.class);

    @Override
    protected void onResult(TaskResult<Void> result) {

    }


    @Override
    protected void onCancelled(TaskResult<Void> result) {

    }

    @Override
    protected Void runInBackground(List<String> file) {

        FileTransferManager.getInstance().abortTasks(file);
        FileTransferManager.getInstance().onTransferUpdated();
        // Saving after the abort and the update makes the stored task list reflect the aborted
        // state.
        FileTransferManager.getInstance().saveTasks();
        return null;
    }
}
