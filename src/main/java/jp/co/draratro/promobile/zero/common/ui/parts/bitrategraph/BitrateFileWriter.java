/*
 * Runs a background thread that takes samples from a queue bounded to ten entries and appends them
 * as CSV lines to a file in the internal store's logs folder. Producers call enqueueSample, which
 * waits at most 10 ms for room and drops the sample, with a warning, if the queue stays full.
 * close queues a no-data marker, so samples queued before it are still written before the loop
 * ends. startWriting must be called once to set the running flag and start the thread; the file is
 * opened on the first sample, so a run that gets no samples creates no file.
 */
package jp.co.draratro.promobile.zero.common.ui.parts.bitrategraph;

import app.util.StreamUtils;
import app.util.StringUtils;
import storage.FileStore;
import storage.StorageManager;

import logging.Logger2;
import logging.LoggerFactory;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * BitrateGraph にて集計された帯域使用率数値を CSV 形式でファイルに書き出すためのクラス
 */
class BitrateFileWriter extends Thread {
    private final static Logger2 LOG = LoggerFactory.getLogger(BitrateFileWriter.class);

    private final int mQueueCapacity = 10;
    private final BlockingQueue<BitrateFileData> mQueue = new ArrayBlockingQueue<>(mQueueCapacity);
    /**
     * Cleared by close when its end marker cannot be queued, and again when run finishes.
     */
    private boolean mRunning = false;

    BitrateFileWriter() {
    }

    /**
     * If the marker cannot be queued within 10 ms, the flag is cleared and the thread interrupted
     * instead, which makes a blocked take() throw and end the run without the marker.
     */
    public void close() {
        boolean offered = false;
        try {
            // 終了要求
            offered = mQueue.offer(new BitrateFileData(false, -1, -1, -1, -1), 10, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LOG.warn(e.getMessage(), e);
        } finally {
            if (!offered) {
                LOG.warn("BitrateGraph FileWriter Close Queuing failed.");
                mRunning = false;
                this.interrupt();
            }
        }
    }

    public void startWriting() {
        // The flag is set before start() so the new thread's loop sees true on its first check; a
        // Thread can be started only once, so each instance serves a single recording.
        mRunning = true;
        start();
    }

    public void enqueueSample(long durationUsec, int targetBitrate, int bitrate, float qosLoss) {
        try {
            if (!mQueue.offer(new BitrateFileData(true, durationUsec, targetBitrate, bitrate, qosLoss),
                    10, TimeUnit.MILLISECONDS)) {
                LOG.warn("BitrateGraph FileWriter Queuing failed.");
            }
        } catch (InterruptedException e) {
            LOG.warn(e.getMessage(), e);
        }
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        LOG.info("Bitrate Graph FileWriter Start.");

        OutputStream stream = null;
        try {
            while (mRunning) {
                // Blocks until a sample or the end marker arrives; an interrupt here lands in the
                // catch below and ends the thread.
                BitrateFileData data = mQueue.take();
                if (null != data) {
                    if (data.hasData()) {
                        if (null == stream) {
                            FileStore store = StorageManager.getInternalStore();
                            // 以前の CSV ファイルを削除する
                            for (File f : store.listFiles("logs")) {
                                if (StringUtils.matchesRegex(f.getAbsolutePath(), "^.*bitrate_graph_.*$")) {
                                    if (!f.delete()) {
                                        LOG.debug("delete file failed(" + f.getAbsolutePath() + ")");
                                    }
                                }
                            }
                            // The file name carries the current time to the second, and the header
                            // line is written once, right after opening.
                            stream = store.openOutputStream("logs" + File.separator
                                    + "bitrate_graph_" + StringUtils.formatCurrentDate("yyyyMMddHHmmss") + ".csv");
                            stream.write("Duration(usec),target bitrate(bps),bitrate(bps),Qos Loss\n".getBytes(StandardCharsets.UTF_8));
                        }
                        stream.write(data.toCsvBytes());
                    } else {
                        // A no-data entry is the end request queued by close.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any write or storage error ends the thread; the finally block still runs to close
            // the stream.
            LOG.error(e.getMessage(), e);
        } finally {
            StreamUtils.closeOutput(stream);
        }

        mRunning = false;
        LOG.info("Bitrate Graph FileWriter End.");
    }
}
