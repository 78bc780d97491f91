/*
 * Asks FileTransferManager whether there is room for the given tasks. Only when there is room does
 * it restart them and signal an update, and the Boolean result is that room check.
 */
package app.task;

import filetransfer.FileTransferManager;

import java.util.List;

import logging.Logger;
import logging.LoggerFactory;

public class CheckAndRemoveTask
extends BaseTask<List<String>, Boolean>
{

    private static final Logger log = LoggerFactory.getLogger(CheckAndRemoveTask.class);

    @Override
    protected void onResult(TaskResult<Boolean> result) {

    }


    @Override
    protected void onCancelled(TaskResult<Boolean> result) {

    }

    @Override
    protected Boolean runInBackground(List<String> files) {

        boolean hasRoom = FileTransferManager.getInstance().hasRoomFor(files);
        if(hasRoom)
        {
            FileTransferManager.getInstance().restartTasks(files);
            FileTransferManager.getInstance().onTransferUpdated();
        }
        // False means no restart was attempted, so the caller can tell a refused request from a
        // done one.
        return hasRoom;
    }
}
