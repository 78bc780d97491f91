/*
 * Creates the metadata side file for a newly recorded clip and returns the clip's file data. After
 * a fixed 2000 ms pause, the movie is handed to the media scanner. The scan callback reads the
 * duration from MediaStore, or from MediaPlayer when that gives 0, then builds and writes the meta
 * file and scans it too. If the scan does not report within 1000 ms, the background thread builds
 * the meta itself; metaLock and the null check on metaPair let only the first of the two paths
 * write. The clip directory is then loaded, and onResult hands both the directory and the clip
 * data to the listener.
 */
package app.task;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;

import app.clip.ClipDirLoader;
import app.util.AppConfig;
import app.util.FileDates;
import app.util.FrameRates;
import device.info.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.promobile.zero.common.data.classes.ClipDirData;
import jp.co.draratro.promobile.zero.common.data.classes.ClipFileData;
import jp.co.draratro.promobile.zero.common.data.classes.ClipRecordingData;
import jp.co.draratro.promobile.zero.common.data.classes.XDCAMPocketMeta;

import logging.Logger;
import logging.LoggerFactory;

public class MovieMetaTask extends BaseTask<ClipRecordingData, ClipFileData> {

    private static final Logger log = LoggerFactory.getLogger(MovieMetaTask.class);

    /**
     * Meta file path paired with its metadata. It stays null when the built metadata fails
     * validation, and then the task returns no clip data.
     */
    private Pair<String, XDCAMPocketMeta> metaPair;
    private ClipRecordingData clipData;
    private ClipDirData clipDirData;
    /**
     * The scan callback counts this down; runInBackground waits on it with a timeout.
     */
    private CountDownLatch scanLatch;
    private final Object metaLock = new Object();

    private MediaScannerConnection.OnScanCompletedListener scanListener
            = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String path, Uri uri) {

            log.info("onScanComplete");

            synchronized (metaLock) {
            // Built only once: a timed-out runInBackground may already have set it, in which case
            // the callback only rescans the meta file.
            if (metaPair == null) {
                long duration = 0;
                // With no content uri, the duration stays 0 and falls back to MediaPlayer below.
                if (uri != null) {
                    final ContentResolver resolver = getAppContext().getContentResolver();
                    final Cursor cursor = resolver.query(uri, null, null, null, null);
                    cursor.moveToNext();
                    duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                    cursor.close();
                }

                // A zero from MediaStore is treated as missing, so the file itself is probed.
                if (duration == 0) {
                    duration = readDuration(path);
                }

                metaPair = buildMetaPair(clipData,duration);
                writeMeta(metaPair);
            }
            }

            if (metaPair != null) {
                scanFile(metaPair.first, null);
            }
            else {
                log.info("XDCAMPocketMeta invalid");
            }

            // Counted down after the meta steps, so the wait in runInBackground ends as soon as
            // the scan has been handled.
            scanLatch.countDown();
        }
    };

    /**
     * Returns the duration in milliseconds reported by MediaPlayer, or 0 when the source can't be
     * set or prepared; the finally block releases the player on both paths.
     */
    private int readDuration(final String filePath) {

        int duration = 0;
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } catch (IllegalStateException e) {
            log.error(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            log.error(e.getMessage(), e);
        } finally {
            mediaPlayer.release();
        }

        return duration;
    }

    private Pair<String, XDCAMPocketMeta> buildMetaPair(ClipRecordingData clipData, final long duration) {

        // Example: a movie at dir/C0001.MP4 gives the meta path dir/C0001XPT.XML next to it.
        final String metaFilePath = clipData.getMovieFilePath().replaceFirst("\\.MP4$", "XPT.XML");
        final float frameRateExact = clipData.getFrameRate();
        // Frame count of the clip: 29.97 fps over 10000 ms gives 299.
        final long duration30fps = (long) (frameRateExact * duration / 1000);
        final String date = FileDates.formatCreationTime(new java.io.File(clipData.getMovieFilePath()));
        final int width = clipData.getWidth();
        final int height = clipData.getHeight();
        final String idString = DeviceInfo.getDeviceId(getAppContext(), AppConfig.getInstance().isConstantIdEnable(), false);

        log.info("getMetaPair:path=" + clipData.getMovieFilePath() + " dur=" + duration + " frameCount=" + duration30fps
        + " frameRate=" + frameRateExact + " dateText=" + date + " width=" + width + " height=" + height);

        XDCAMPocketMeta xdCamMeta;
        xdCamMeta = new XDCAMPocketMeta(
                duration30fps,
                new XDCAMPocketMeta.LtcChangeTable(FrameRates.isHighFrameRate(frameRateExact),
                                                FrameRates.toBaseFrameRate(frameRateExact)),
                date,
                new XDCAMPocketMeta.Video(FrameRates.formatFrameRate(frameRateExact), "AVC", width, height),
                new XDCAMPocketMeta.Audio(),
                new XDCAMPocketMeta.Device("Sony", "XPT-1", idString),
                null,
                clipData.isLocationAvailable() ? new XDCAMPocketMeta.ExifGPS(clipData.getLatitude(), clipData.getLongitude()) : null
        );

        // Metadata whose XML fails validation is dropped, so no meta file is written and the
        // method returns null.
        if (!XDCAMPocketMeta.isValid(getAppContext(), xdCamMeta.getXmlData())) {
            xdCamMeta = null;
        }

        return xdCamMeta != null ? new Pair<>(metaFilePath, xdCamMeta) : null;
    }

    /**
     * A null path is ignored; the listener may be null, as it is for the meta file scan.
     */
    private void scanFile(final String filePath, MediaScannerConnection.OnScanCompletedListener listener) {

        if (filePath != null) {
            MediaScannerConnection.scanFile(getAppContext(), new String[]{filePath}, null, listener);
        }
    }

    /**
     * Writes the XML to the paired path; a null pair, which comes from failed validation, writes
     * nothing.
     */
    private void writeMeta(final Pair<String, XDCAMPocketMeta> metaPair) {

        if (metaPair == null) {
            log.debug("writeMeta:null");
            return;
        }

        final XDCAMPocketMeta xdCamMeta = metaPair.second;
        xdCamMeta.write(metaPair.first);
    }

    @Override
    protected void onPreExecute(BaseTaskContract baseTaskContract, ClipRecordingData param) {
        getListener().onStreamEnded();
    }

    @Override
    protected ClipFileData runInBackground(ClipRecordingData param) throws InterruptedException {

        // Fixed pause before the movie is scanned; an interrupt here propagates out of
        // runInBackground as InterruptedException.
        Thread.sleep(2000);
        clipData = param;

        //firstly, we scan movie file and read metadata
        scanLatch = new CountDownLatch(1);
        scanFile(clipData.getMovieFilePath(), scanListener);
        // Waits at most 1000 ms; false means the scan callback has not counted down yet.
        boolean scanSucess = scanLatch.await(1000, TimeUnit.MILLISECONDS);

        log.info("await:" + scanSucess);

        if (!scanSucess) {
            // Timeout path: the duration comes from MediaPlayer, and the meta is built here under
            // the same lock the callback uses.
            final int duration = readDuration(clipData.getMovieFilePath());
            synchronized (metaLock) {
                if (metaPair == null) {
                    metaPair = buildMetaPair(clipData, duration);
                    writeMeta(metaPair);
                }
            }
        }

        //clip dir get
        ClipDirLoader clipDirLoader = new ClipDirLoader(this);
        // The loader is given this task, and its result is kept for onResult instead of being
        // returned.
        clipDirData = clipDirLoader.load();

        ClipFileData clipFileData = null;

        // Without valid metadata, the result is null.
        if (metaPair != null) {
            clipFileData = new ClipFileData(clipData.getMovieFilePath(),
                    metaPair.first,
                    metaPair.second,
                    false);
        }
        return clipFileData;
    }

    @Override
    protected void onCancelled(TaskResult<ClipFileData> result) {

    }

    @Override
    protected void onResult(TaskResult<ClipFileData> result) {

        // The directory is delivered before the cancel check, so the listener gets it even when
        // the task is cancelled; a null directory is replaced by a ClipDirData built from null.
        getListener().onClipDirLoaded((clipDirData == null) ? new ClipDirData(null) : clipDirData);

        if (isCancelled()) {
            log.info("onFinish Cancel");
            return;
        }

        ClipFileData clipFileDataInfo = result.getResult();
        // This may be null when the metadata failed validation.
        getListener().onClipFileSelected(clipFileDataInfo);
    }
}
