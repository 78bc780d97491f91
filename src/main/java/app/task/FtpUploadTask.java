/*
 * Queues FTP uploads for a batch of clips; the pair carries the clip list first and the FTP
 * setting second. Room is checked for the whole batch before anything is added. Then one transfer
 * task is created per clip, completed tasks are pruned, the list is saved and an update is
 * signalled; the Boolean result says whether the batch was queued.
 */
package app.task;

import android.util.Pair;

import java.util.Arrays;
import java.util.List;

import jp.co.draratro.promobile.streamingsdk.StmtFtpSetting;
import jp.co.draratro.promobile.zero.common.data.classes.ClipFileData;
import jp.co.draratro.promobile.zero.ftp.FtpConfig;
import filetransfer.FileTransferManager;

import logging.Logger;
import logging.LoggerFactory;

public class FtpUploadTask
    extends BaseTask<Pair<List<ClipFileData>, StmtFtpSetting>, Boolean>
{

    private static final Logger log = LoggerFactory.getLogger(FtpUploadTask.class);

    @Override
    protected void onResult(TaskResult<Boolean> result) {

    }

    @Override
    protected void onCancelled(TaskResult<Boolean> result) {
    }

    @Override
    protected Boolean runInBackground(Pair<List<ClipFileData>, StmtFtpSetting> data) {

        List<ClipFileData> list = data.first;
        FtpConfig.FtpSettings ftpSettings = new FtpConfig.FtpSettings(data.second, getAppContext());

        // All or nothing: with room for only 2 of 3 clips, false is returned and no task is added.
        if(!FileTransferManager.getInstance().hasRoomFor(list.size()))
            return false;

        for(ClipFileData cd : list)
        {
            // Each task groups a clip's movie and meta file paths with its thumbnail cache key and
            // creation date.
            FileTransferManager.getInstance().addNewTask(ftpSettings,
                    Arrays.asList(cd.getMovieFilePath(),cd.getMetaFilePath()),
                    cd.getThumbnailCashKey(),
                    cd.getCreationDate());
        }
        FileTransferManager.getInstance().removeCompleted();
        FileTransferManager.getInstance().saveTasks();
        FileTransferManager.getInstance().onTransferUpdated();
        return true;
    }

}
