/*
 * Deletes, in the background, the file at the path the given GlobalDataStore entry reports. A
 * failed delete is only logged, and the task yields null either way, so callers can't tell success
 * from failure.
 */
package app.task;

import appconfig.GlobalDataStore;

import java.io.File;

import logging.Logger;
import logging.LoggerFactory;

//"""
//  This task deletes global data file.
//"""
public class DeleteGlobalDataTask
extends BaseTask<GlobalDataStore.GlobalFileData, Void>
{
    private static final Logger log = LoggerFactory.getLogger(DeleteGlobalDataTask.class);

    @Override
    protected void onCancelled(TaskResult<Void> result) {

    }

    @Override
    protected void onResult(TaskResult<Void> result) {

    }

    @Override
    protected Void runInBackground(final GlobalDataStore.GlobalFileData param) {

        final String filePath = param.getFilePath();

        if(!new File(filePath).delete()) {
            log.error("Global Data File Delete Failed.");
        }

        return null;
    }
}
