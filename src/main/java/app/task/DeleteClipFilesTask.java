/*
 * Deletes a batch of recorded clips in the background: for each clip it removes the movie file,
 * its MediaStore row and the meta file. Progress goes to the inherited listener and to an optional
 * ProgressListener. The loop stops at the first clip that fails or when the task is cancelled, and
 * only clips fully deleted before that point are removed from the clip directory data. A
 * DeleteResult holding the parent directory, the directory data and two arrays of clips then goes
 * to onResult or onCancelled.
 */
package app.task;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import app.dialog2.ProgressListener;
import appconfig.GlobalDataStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.promobile.zero.common.data.classes.ClipDirData;
import jp.co.draratro.promobile.zero.common.data.classes.ClipFileData;
import jp.co.draratro.promobile.zero.common.data.classes.Key;

import logging.Logger;
import logging.LoggerFactory;

public class DeleteClipFilesTask
        extends BaseTask<List<ClipFileData>, DeleteClipFilesTask.DeleteResult> {

    private static final Logger log = LoggerFactory.getLogger(DeleteClipFilesTask.class);

    /**
     * Optional extra progress receiver; when it is null, only the inherited listener gets
     * progress.
     */
    private ProgressListener camera = null;

    public void setListener(ProgressListener listener) {
        camera = listener;
    }

    @Override
    protected void onCancelled(TaskResult<DeleteResult> result) {
        getListener().onSettingChanged(result.getResult());
    }

    @Override
    protected void onResult(TaskResult<DeleteResult> result) {
        getListener().onItemChanged(result.getResult());
    }

    @Override
    protected void onProgressUpdate(String indicator, int progress, int total) {

        super.onProgressUpdate(indicator, progress, total);
        if (camera != null) {
            camera.onProgress(indicator, progress, total);
        }
        getListener().onItemSelected(indicator, progress, total);
    }

    @Override
    protected void onPreExecute(BaseTaskContract baseTaskContract, List<ClipFileData> param) {
        // A null list reports a total of 0 instead of throwing.
        final int total = param != null ? param.size() : 0;
        getListener().onProgressUpdated(total);
    }

    @Override
    protected DeleteResult runInBackground(final List<ClipFileData> clipList) {

        // for global data
        final List<ClipFileData> deleteFiles = new ArrayList<>();
        final List<ClipFileData> failedFiles = new ArrayList<>();

        // May be null, in which case the per-clip directory update is skipped.
        final ClipDirData clipDirData = (ClipDirData) GlobalDataStore.getGlobalData(Key.CLIP_DIR_DATA, null);
        final int total = clipList.size();
        int progress = 0;
        for (final ClipFileData fileData : clipList) {

            // Cancellation is checked before each clip, so a clip already started is finished and
            // the partial lists built so far are returned.
            if (this.isCancelled()) {
                String path = new File(clipList.get(0).getMovieFilePath()).getParent();

                ClipFileData[] deleteFilesArray = deleteFiles.toArray(
                        new ClipFileData[deleteFiles.size()]);
                ClipFileData[] failedFilesArray = failedFiles.toArray(
                        new ClipFileData[failedFiles.size()]);

                return new DeleteResult(path, failedFilesArray, clipDirData, deleteFilesArray);
            }

            // Delete movie file
            boolean result = new File(fileData.getMovieFilePath()).delete();
            // A failed movie delete records the clip and stops the loop; later clips are not
            // attempted and no MediaStore row is touched.
            if (!result) {
                failedFiles.add(fileData);
                break;
            }
            else
            {
                // Delete movie file from android db
                final ContentResolver resolver = getAppContext().getContentResolver();
                // Removes the media database row whose data column equals the movie path, so
                // MediaStore no longer lists the deleted file.
                Uri uri = MediaStore.Files.getContentUri("external");
                resolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{ fileData.getMovieFilePath() });
            }

            // Delete meta file
            result = new File(fileData.getMetaFilePath()).delete();
            // By this point the movie is already gone, but the clip still counts as failed and
            // stays in the directory data.
            if (!result) {
                log.warn("process : Delete failed. path = " + fileData.getMetaFilePath());
                failedFiles.add(fileData);
                break;
            }

            if(clipDirData != null) {
                clipDirData.remove(fileData);
            }
            deleteFiles.add(fileData);

            ++progress;
            // Example: three clips that all delete cleanly publish (progress, 1, 3), then (2, 3),
            // then (3, 3).
            publishProgress("progress", progress, total);
        }

        // clipList must be non-empty, because the parent directory is taken from the first clip's
        // movie path.
        String path = new File(clipList.get(0).getMovieFilePath()).getParent();

        ClipFileData[] deleteFilesArray = deleteFiles.toArray(
                new ClipFileData[deleteFiles.size()]);
        ClipFileData[] failedFilesArray = failedFiles.toArray(
                new ClipFileData[failedFiles.size()]);

        return new DeleteResult(path, failedFilesArray, clipDirData, deleteFilesArray);
    }

    public static class DeleteResult {
        private final String parentPath;
        private final ClipFileData[] deletedFiles;
        private final ClipFileData[] failedFiles;
        private final ClipDirData clipDirData;

        public DeleteResult(String parentPath, ClipFileData[] deletedFiles, ClipDirData clipDirData, ClipFileData[] failedFiles) {
            this.parentPath = parentPath;
            // The constructor and the getter both make array copies, so neither the caller's
            // arrays nor later changes to a returned array alter this result.
            this.deletedFiles = new ClipFileData[deletedFiles.length];
            System.arraycopy(deletedFiles, 0, this.deletedFiles, 0, deletedFiles.length);
            this.failedFiles = new ClipFileData[failedFiles.length];
            System.arraycopy(failedFiles, 0, this.failedFiles, 0, failedFiles.length);
            this.clipDirData = clipDirData;
        }

        public ClipFileData[] getDeletedFiles() {
            final ClipFileData[] dest = new ClipFileData[deletedFiles.length];
            System.arraycopy(deletedFiles, 0, dest, 0, deletedFiles.length);
            return dest;
        }
    }
}
