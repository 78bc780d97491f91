/*
 * Collects diagnostic logs into a zip on external storage and hands the zip path to the listener's
 * onFileSelected on the main thread. In the background it clears a logWork folder in internal
 * storage and dumps logcat into logWork/app. It then pairs each of several logWork subfolders with
 * a log directory through copyTo. Next it zips logWork under a name stamped with the local time,
 * asks the media scanner to index the zip, and deletes logWork again. Any failure is logged and
 * yields a null path.
 */
package app.task;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.util.LogSetup;
import app.util.MediaScanHelper;
import app.util.StreamUtils;
import storage.FileStore;
import storage.StorageManager;
import jp.co.draratro.promobile.streamingsdk.StmtLogSetting;
import logging.Logger2;
import logging.LoggerFactory;

public class LogExportTask extends BaseTask<Void, String> {

    private static final Logger2 LOG = LoggerFactory.getLogger(LogExportTask.class);

    @Override
    protected void onResult(TaskResult<String> result) {
        LOG.debug("Write Log File to " + result.getResult());
        getListener().onFileSelected(result.getResult());
    }

    @Override
    protected void onCancelled(TaskResult<String> result) {
    }

    // Dumps the current logcat buffer into the log work directory.
    private void writeLogcatToFile() {
        // The internal store receives the dump under logWork/app, next to the app logs.
        FileStore store = StorageManager.getInternalStore();
        BufferedReader br = null;
        OutputStream os = null;
        Process process = null;
        try {
            List<String> cmdList = new ArrayList<>();
            cmdList.add("logcat");
            cmdList.add("-d");
            cmdList.add("-v");
            cmdList.add("time");
            cmdList.add("-s");
            cmdList.add("*:*");
            // logcat -d dumps the buffer and exits, -v time adds timestamps, and -s *:* selects
            // every tag at every priority.
            process = Runtime.getRuntime().exec(cmdList.toArray(new String[cmdList.size()]));
            br = new BufferedReader(new InputStreamReader(process.getInputStream(),
                    StandardCharsets.UTF_8), 1024);
            String line;
            byte[] lineByte;
            line = br.readLine();
            // The file is opened even when logcat prints nothing, leaving an empty log.
            os = store.openOutputStream("logWork" + File.separator + "app" + File.separator + "XDCAM_pocket_logcat.log");
            while (line != null) {
                // readLine strips line endings, so each line gets a newline before being written
                // as UTF-8.
                lineByte = (line + "\n").getBytes(StandardCharsets.UTF_8);
                os.write(lineByte, 0, lineByte.length);
                line = br.readLine();
            }
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        } finally {
            // The reader, the file and the process's other streams are closed and the process
            // destroyed on every path, including after an exception.
            StreamUtils.closeAll(br, os);
            if (process != null) {
                StreamUtils.closeAll(process.getErrorStream(), process.getOutputStream());
                process.destroy();
            }
        }
    }

    @Override
    protected String runInBackground(Void arg) {
        Context context = getAppContext();
        FileStore internalStore = StorageManager.getInternalStore();
        FileStore fs = StorageManager.getExternalStore();
        String file = null;
        try {
            // Clearing logWork first keeps leftovers from an earlier export out of this zip.
            internalStore.delete("logWork");

            // Errors inside the logcat dump are logged there and do not stop the export.
            writeLogcatToFile();

            internalStore.copyTo("logWork" + File.separator + "app", new File(LogSetup.getLogDirectory()));
            internalStore.copyTo("logWork" + File.separator + "mss", internalStore.resolve("mssLogs"));
            internalStore.copyTo("logWork" + File.separator + "opus", internalStore.resolve("opusLogs"));
            internalStore.copyTo("logWork" + File.separator + "opus_est", internalStore.resolve(StmtLogSetting.OPUS_EST_LOG_DIR));
            internalStore.copyTo("logWork" + File.separator + "mtu_check", internalStore.resolve("mtucheck"));

            Calendar cal = Calendar.getInstance();
            // The name has a four-digit year followed by two-digit month, day, hour, minute and
            // second, plus _log; the month gets + 1 because Calendar months start at 0, so January
            // becomes 01.
            file = fs.createZip(String
                            .format(Locale.ENGLISH, "%04d%02d%02d_%02d%02d%02d_log", cal.get(Calendar.YEAR),
                                    cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY),
                                    cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)),
                    "",
                    internalStore.resolve("logWork"));
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        } finally {
            // Only a created zip is scanned, while logWork is removed whether or not the export
            // succeeded.
            if (file != null) {
                MediaScanHelper.scanFile(context, file);
            }
            internalStore.delete("logWork");
        }
        // Null after any failure; onResult passes it to onFileSelected unchanged.
        return file;
    }
}
