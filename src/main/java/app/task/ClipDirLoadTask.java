/*
 * Loads the clip directory in the background through ClipDirLoader and reports it to the
 * listener's onClipDirLoaded on the main thread, substituting a ClipDirData built with null when
 * the result is null, including after a failure. Cancellation reports nothing.
 */
package app.task;

import app.clip.ClipDirLoader;
import jp.co.draratro.promobile.zero.common.data.classes.ClipDirData;

import logging.Logger2;
import logging.LoggerFactory;

public class ClipDirLoadTask extends BaseTask<Void, ClipDirData> {

    private static final Logger2 LOG = LoggerFactory.getLogger(ClipDirLoadTask.class);

    @Override
    protected void onResult(TaskResult<ClipDirData> result) {
        ClipDirData dir = result.getResult();
        getListener().onClipDirLoaded(dir == null ? new ClipDirData(null) : dir);
    }

    @Override
    protected void onCancelled(TaskResult<ClipDirData> result) {

    }


    @Override
    protected ClipDirData runInBackground(Void args) {
        return new ClipDirLoader(this).load();
    }

}
