/*
 * Writes a clip's metadata file in stages. When the clip has metadata, the background step deletes
 * any file at the metadata path and asks the media scanner to scan it. The scan callback then
 * writes the metadata, posts the outcome to the listener's onRecordingChanged on the main thread,
 * and scans the file again as text/xml. runInBackground returns before that callback, so onResult
 * only reports false when no metadata existed.
 */
package app.task;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

import jp.co.draratro.promobile.zero.common.data.classes.ClipFileData;

import logging.Logger2;
import logging.LoggerFactory;

public class ClipMetaSaveTask
        extends BaseTask<ClipFileData, Boolean> {

    private static final Logger2 LOG = LoggerFactory.getLogger(ClipMetaSaveTask.class);

    /**
     * Written on the worker and later on the main thread from the scan callback's posted handlers;
     * checkFinished reports its latest value.
     */
    private boolean metaWritten = false;

    @Override
    protected void onPreExecute(BaseTaskContract contract, ClipFileData arg) {
        super.onPreExecute(contract, arg);
        // The listener hears onStreamEnded on the caller's thread before the task is queued.
        getListener().onStreamEnded();
    }

    @Override
    protected void onResult(TaskResult<Boolean> result) {
        if (!result.getResult()) {
            getListener().onRecordingChanged(false);
        }
    }

    @Override
    protected void onCancelled(TaskResult<Boolean> result) {

    }

    @Override
    protected Boolean runInBackground(ClipFileData data) {
        if (data.getMeta() != null) {
            // The delete result is ignored, so a missing file does not stop the save.
            new File(data.getMetaFilePath()).delete();
            this.metaWritten = true;
            MediaScannerConnection.scanFile(getAppContext(),
                    new String[]{data.getMetaFilePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        private void onMetaSaved() {
                            metaWritten = true;
                            getListener().onRecordingChanged(metaWritten);
                        }

                        private void onMetaSaveFailed() {
                            metaWritten = false;
                            getListener().onRecordingChanged(metaWritten);
                        }

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // The write happens inside the scan-completed callback, not on the
                            // task's worker thread.
                            if (data.getMeta().write(data.getMetaFilePath())) {
                                getMainHandler().post(() -> {
                                    onMetaSaved();
                                });
                                // A second scan is requested only after a successful write, with
                                // the mime type text/xml.
                                MediaScannerConnection.scanFile(getAppContext(),
                                        new String[]{data.getMetaFilePath()}, new String[]{"text" +
                                                "/xml"}, new MediaScannerConnection.OnScanCompletedListener() {
                                            @Override
                                            public void onScanCompleted(String s, Uri uri) {
                                                LOG.info("onScanCompleted ClipMetaSaveFile");
                                            }
                                        });
                            } else {
                                getMainHandler().post(() -> {
                                    onMetaSaveFailed();
                                });
                            }
                        }
                    });
        }
        // Read before the asynchronous write completes: true whenever metadata exists, false
        // otherwise.
        return metaWritten;
    }

    @Override
    public boolean checkFinished() {
        // Once the task has finished, metaWritten is re-reported, and by then it may hold the
        // outcome of the scan callback.
        boolean finished = super.checkFinished();
        if (finished) {
            getListener().onRecordingChanged(metaWritten);
        }
        return finished;
    }

}
