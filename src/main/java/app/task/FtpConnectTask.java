/*
 * Turns a streaming-SDK FTP setting into an FtpConfig.FtpSettings bound to the app context, hands
 * it to FileTransferManager through addTasksOfType and then persists the task list; the result and
 * cancel hooks are empty.
 */
package app.task;

import filetransfer.FileTransferManager;

import jp.co.draratro.promobile.streamingsdk.StmtFtpSetting;
import jp.co.draratro.promobile.zero.ftp.FtpConfig;

import logging.Logger;
import logging.LoggerFactory;

public class FtpConnectTask
    extends BaseTask<StmtFtpSetting, Void>
{

    private static final Logger log = LoggerFactory.getLogger(FtpConnectTask.class);

    @Override
    protected void onResult(TaskResult<Void> result) {
    }

    @Override
    protected void onCancelled(TaskResult<Void> result) {
    }

    @Override
    protected Void runInBackground(StmtFtpSetting data) {

        FtpConfig.FtpSettings ftpSettings = new FtpConfig.FtpSettings(data, getAppContext());
        FileTransferManager.getInstance().addTasksOfType(ftpSettings);
        // Saving after the add makes the stored state include what was just added.
        FileTransferManager.getInstance().saveTasks();
        return null;
    }
}
