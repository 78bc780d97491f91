/*
 * Refreshes the clip directory in the background with ClipDirRefresher and the app context, then
 * reports it to onClipDirSaved on the main thread, using a ClipDirData built with null when the
 * result is null. Before the work is queued, the listener gets onStopped on the caller's thread.
 */
package app.task;

import app.clip.ClipDirRefresher;
import jp.co.draratro.promobile.zero.common.data.classes.ClipDirData;

import logging.Logger2;
import logging.LoggerFactory;

public class ClipDirRefreshTask extends BaseTask<Void, ClipDirData> {

    private static final Logger2 LOG = LoggerFactory.getLogger(ClipDirRefreshTask.class);

    @Override
    protected void onResult(TaskResult<ClipDirData> result) {
        ClipDirData dir = result.getResult();
        getListener().onClipDirSaved(dir == null ? new ClipDirData(null) : dir);
    }

    @Override
    protected void onCancelled(TaskResult<ClipDirData> result) {
    }

    @Override
    protected void onPreExecute(BaseTaskContract contract, Void arg) {
        getListener().onStopped();
    }

    @Override
    protected ClipDirData runInBackground(Void args) {
        return new ClipDirRefresher(this).refresh(getAppContext());
    }

}
