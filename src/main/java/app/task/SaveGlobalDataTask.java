/*
 * Writes a GlobalFileData value to the file at its own path as a background task, with encrypted
 * UTF-8 text as the content. Any failure is logged and rethrown, the stream is closed either way,
 * and the result and cancel hooks do nothing.
 */
package app.task;

import appconfig.GlobalDataStore;

import app.util.EncryptedStore;
import app.util.StreamUtils;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import logging.Logger;
import logging.LoggerFactory;

//"""
//  This task saves global data file.
//"""
public class SaveGlobalDataTask
extends BaseTask<GlobalDataStore.GlobalFileData, Void>
{
    private static final Logger log = LoggerFactory.getLogger(SaveGlobalDataTask.class);

    @Override
    protected void onCancelled(TaskResult<Void> result) {

    }

    @Override
    protected void onResult(TaskResult<Void> result) {

    }

    @Override
    protected Void runInBackground(final GlobalDataStore.GlobalFileData param) {

        final String filePath = param.getFilePath();

        // The value is written as the encrypted text GlobalDataStore decrypts on its first read.
        FileOutputStream os = null;
        try {
            // Opening the stream truncates any existing file before the write.
            os = new FileOutputStream(filePath);
            os.write(EncryptedStore.encrypt(param.getValue()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            log.error("Global Data File Save Failed.", ex);
            // Wrapping the exception lets it leave runInBackground, which declares no checked
            // exceptions.
            throw new RuntimeException("Global Data File Save Failed.", ex);
        } finally {
            StreamUtils.closeOutput(os);
        }

        // The task's result type is Void, so null is its only value.
        return null;
    }
}
