/*
 * Passes the given Boolean to FileTransferManager.setActive on the background thread and yields no
 * result; the result and cancel hooks do nothing.
 */
package app.task;

import filetransfer.FileTransferManager;

import logging.Logger;
import logging.LoggerFactory;

public class SetBooleanTask
    extends BaseTask<Boolean, Void>
{

    private static final Logger log = LoggerFactory.getLogger(SetBooleanTask.class);

    @Override
    protected void onResult(TaskResult<Void> result) {

    }


    @Override
    protected void onCancelled(TaskResult<Void> result) {

    }

    @Override
    protected Void runInBackground(Boolean file) {
        FileTransferManager.getInstance().setActive(file);
        return null;
    }
}
