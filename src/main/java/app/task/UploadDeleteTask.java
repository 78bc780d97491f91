/*
 * Deletes the FileTransferManager tasks for a given list of strings, then signals the change and
 * saves the task list. A null list throws at the size log before anything is deleted.
 */
package app.task;

import filetransfer.FileTransferManager;

import java.util.List;

import logging.Logger;
import logging.LoggerFactory;

public class UploadDeleteTask
    extends BaseTask<List<String>, Void>
{

    private static final Logger log = LoggerFactory.getLogger(UploadDeleteTask.class);

    @Override
    protected void onResult(TaskResult<Void> result) {

    }


    @Override
    protected void onCancelled(TaskResult<Void> result) {

    }

    @Override
    protected Void runInBackground(List<String> file) {
        log.info("FileUploadDeleteTask " + file.size());
        FileTransferManager.getInstance().deleteTasks(file);
        FileTransferManager.getInstance().onTransferUpdated();
        // Saving last makes the stored task list reflect the deletion.
        FileTransferManager.getInstance().saveTasks();
        return null;
    }
}
