/*
 * Records one MP4 clip by feeding a video encoder and an AAC encoder into a MediaMuxer, and
 * reports the outcome to subclass hooks. The encoders call back into this listener:
 * onFormatChanged collects both formats and adds video, then audio, as tracks 0 and 1.
 * isOutputReady starts the muxer once both encoders have asked, and onOutputBuffer routes each
 * encoded buffer by its track. Video writing waits for a requested key frame, while audio is
 * copied into a fixed pool and drained only as far as the written video has advanced. Writes are
 * checked against file size and storage limits until a stop reason is set, and onStop closes the
 * muxer after both encoders have stopped.
 */
package app.recording;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Pair;
import android.view.Surface;

import app.util.AppConfig;

import app.media.AudioEncoderConfig;
import app.media.VideoEncoderConfig;

import app.media2.AacEncoder;
import app.media2.MediaEncoder;
import app.media2.VideoEncoder;

import appconfig.GlobalDataStore;

import location.LocationData;
import location.LocationProvider;

import storage.StorageManager;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.draratro.promobile.zero.common.data.classes.ClipRecordingData;
import jp.co.draratro.promobile.zero.common.data.classes.Key;

/**
 * Both encoders report to this one listener, so its synchronized methods guard the state their
 * callbacks share.
 */
public abstract class ClipRecorder implements MediaEncoder.EncoderListener {
    private static final logging.Logger2 LOG = logging.LoggerFactory.getLogger(ClipRecorder.class);
    /**
     * Byte limit for one file; canWriteSample stops with FILE_SIZE once the bytes already written
     * plus the next sample reach it.
     */
    private static final long MAX_SIZE = 3670016000L;
    private ClipRecordingData mClipRecordingData;
    private MediaMuxer mMediaMuxer;
    private MediaEncoder mVideoEncoder;
    private MediaEncoder mAudioEncoder;
    /**
     * Maps each encoder to the muxer track index it was given; onOutputBuffer treats index 0 as
     * video and 1 as audio.
     */
    private Map<MediaEncoder, Integer> mEncoderTracks;
    /**
     * True from the muxer start in isOutputReady until onStop clears it; output is dropped while
     * false, and releaseMuxerIfNotStarted acts only while it is false.
     */
    private boolean mIsStarted;
    /**
     * Bytes handed to the muxer so far, compared with MAX_SIZE and subtracted from mCapacity.
     */
    private long mRecordedSize;
    /**
     * Keeps the low-storage warning to at most one per recorder.
     */
    private boolean mCapacityWarned;
    /**
     * Free space read once in the constructor and never refreshed, so only this recorder's own
     * writes reduce it.
     */
    private long mCapacity;
    /**
     * First limit or failure hit while writing; once it is not NONE, new audio is no longer queued
     * and writeSample skips its checks.
     */
    private StopReason mStopReason;
    private EncoderControlData mEncoderControlData;
    /**
     * Holds copies of audio output until video writing has begun and caught up in time.
     */
    private EncodedBufferPool mEncodedBufferPool = new EncodedBufferPool();
    /**
     * Set when the matching encoder calls isOutputReady and cleared in onStop; the muxer starts
     * when both flags are set and stops when both are cleared again.
     */
    private boolean mIsAudioAdded;
    private boolean mIsVideoAdded;
    /**
     * First encoder format seen, held until the other encoder's format arrives so both tracks can
     * be added in a fixed order.
     */
    private Pair<MediaEncoder, MediaFormat> mPendingFormat;

    /**
     * Called at most once, when free space first falls into the medium band; recording continues.
     */
    protected abstract void onWarning(StopReason stopReason);

    /**
     * Receives the input surface the video encoder reports through onSurfaceReady.
     */
    protected abstract void onSurfaceAvailable(Surface surface);

    /**
     * Runs when the video encoder reports onFinished.
     */
    protected abstract void onVideoStopped();

    /**
     * Receives NONE after a normal muxer stop, or the reason recording ended early.
     */
    protected abstract void onRecordingStop(StopReason stopped);

    /**
     * Receives the wall-clock time in milliseconds at which the first audio sample is written.
     */
    protected abstract void onTimeChanged(long timestamp);

    /**
     * Builds everything up front from stored settings: the video config, file path, location
     * snapshot, free space, both encoders and the muxer. Nothing starts until startRecording.
     */
    protected ClipRecorder(String fileName) {

        // Built first because the recording data needs the configured width and height.
        final VideoEncoderConfig config = buildConfig();
        LocationData ld = LocationProvider.getLocationData();
        float frameRate = (float) GlobalDataStore.getGlobalData(
                Key.TARGET_FRAME_RATE, 30f);

        mClipRecordingData = new ClipRecordingData(createFilePath(fileName), config.getWidth(),
                                                   config.getHeight(), ld.isAvailable(),
                                                   ld.getLatitude(), ld.getLongitude(), frameRate);
        LOG.info("RecordingController:mClipRecordingData:" +
                         mClipRecordingData + " config:" + config);
        mEncoderTracks = new HashMap<>();
        mIsStarted = false;
        mRecordedSize = 0;
        mCapacityWarned = false;
        mStopReason = StopReason.NONE;
        mEncoderControlData = new EncoderControlData();
        // The first-audio-sample hook of the timing data is what drives onTimeChanged.
        mEncoderControlData.setCallback(() -> onTick());
        mCapacity = StorageManager.getAvailableSpace();
        mVideoEncoder = new VideoEncoder(this, config);
        mAudioEncoder = new AacEncoder(this, new AudioEncoderConfig());
        try {
            mMediaMuxer = new MediaMuxer(mClipRecordingData.getMovieFilePath(),
                                         MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            // The muxer stays null; startRecording reports MUXER once the subclass is
            // constructed.
        }
    }

    /**
     * Adapter from the timing hook to onTimeChanged, stamped with the current wall-clock
     * milliseconds.
     */
    private void onTick() {
        onTimeChanged(System.currentTimeMillis());
    }

    /**
     * Runs on its own thread after startRecording. If, three seconds later, both encoders still
     * exist but the muxer has not started, the start is treated as failed through onError.
     * Encoders already released have been nulled, so no error is reported for them.
     */
    private void checkEncodersStarted() {
        try {
            Thread.sleep(3000L);
            LOG.debug(
                    "mVideoEncoder:" + mVideoEncoder + " mAudioEncoder:" + mAudioEncoder +
                            " mIsStarted:" +
                            mIsStarted);
            if (mVideoEncoder != null && mAudioEncoder != null && !mIsStarted) {
                onError();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Stops and drops each encoder; nulling them also keeps checkEncodersStarted from reporting an
     * error afterwards.
     */
    private void releaseEncoders() {
        if (mVideoEncoder != null) {
            mVideoEncoder.stopRecording();
            mVideoEncoder = null;
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.stopRecording();
            mAudioEncoder = null;
        }
    }

    /**
     * Starts the video encoder, then the audio encoder. Without a muxer (the file could not be
     * created) MUXER is reported instead. If either encoder is missing or refuses to start, both
     * are released, the unstarted muxer is released too, and ENCODER is reported.
     */
    public void startRecording() {
        if (mMediaMuxer == null) {
            releaseAsync();
            onRecordingStop(StopReason.MUXER);
            return;
        }
        if (mVideoEncoder == null || !mVideoEncoder.startRecording()) {
            releaseAsync();
            releaseMuxerIfNotStarted();
            onRecordingStop(StopReason.ENCODER);
            return;
        }
        if (mAudioEncoder == null || !mAudioEncoder.startRecording()) {
            releaseAsync();
            releaseMuxerIfNotStarted();
            onRecordingStop(StopReason.ENCODER);
            return;
        }
        // The muxer itself is started later, from isOutputReady; this thread only checks that it
        // happened.
        new Thread(() -> checkEncodersStarted()).start();
    }

    /**
     * Reports whether the muxer has started, not whether the encoders are running.
     */
    @Override
    public boolean isRunning() {
        return mIsStarted;
    }

    /**
     * Failure path for encoders, also used by the start check: encoders are released on another
     * thread, the muxer is released only if it never started, and ENCODER is reported.
     */
    @Override
    public void onError() {
        releaseAsync();
        releaseMuxerIfNotStarted();
        onRecordingStop(StopReason.ENCODER);
    }

    /**
     * A muxer that has started is left for onStop to stop and release.
     */
    private synchronized void releaseMuxerIfNotStarted() {
        if (!mIsStarted && mMediaMuxer != null) {
            mMediaMuxer.release();
            mMediaMuxer = null;
        }
    }

    /**
     * Releases on a new thread, so callers, including synchronized encoder callbacks, return
     * before the encoders are stopped.
     */
    public void releaseAsync() {
        new Thread(() -> releaseEncoders()).start();
    }

    /**
     * Called for each encoder as it stops; clears that encoder's flag and, once both have stopped,
     * stops and releases the muxer.
     */
    @Override
    public synchronized void onStop(MediaEncoder encoder) {
        if (encoder instanceof VideoEncoder) {
            if (mIsVideoAdded) {
                mIsVideoAdded = false;
            }
        }
        if (encoder instanceof AacEncoder) {
            if (mIsAudioAdded) {
                mIsAudioAdded = false;
            }
        }
        if (mIsStarted && !mIsVideoAdded && !mIsAudioAdded) {
            // Cleared before stopping, so a later call finds it false and cannot stop the muxer
            // again.
            mIsStarted = false;
            try {
                // A stop failure is only logged, and release still runs.
                mMediaMuxer.stop();
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
            try {
                mMediaMuxer.release();
                // NONE is reported only if release did not throw.
                onRecordingStop(StopReason.NONE);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
            LOG.info("mMediaMuxer.stopped");
            LOG.info(EncoderControlData.describe(mEncoderControlData));
        }
    }

    @Override
    public void onSurfaceReady(MediaEncoder encoder, Surface surface) {
        LOG.debug("onPrepared:encoder=" + encoder + " surface:" + surface);
        if (encoder instanceof VideoEncoder) {
            onSurfaceAvailable(surface);
        }
    }

    @Override
    public synchronized boolean isOutputReady(MediaEncoder encoder) {
        if (encoder instanceof VideoEncoder) {
            if (!mIsVideoAdded) {
                mIsVideoAdded = true;
            }
        }
        if (encoder instanceof AacEncoder) {
            if (!mIsAudioAdded) {
                mIsAudioAdded = true;
            }
        }
        // Without a muxer nothing ever starts, and every caller keeps getting false.
        if (!mIsStarted && mIsVideoAdded && mIsAudioAdded && mMediaMuxer != null) {
            mIsStarted = true;
            mMediaMuxer.start();
            LOG.info("mMediaMuxer.started");
        }
        return mIsStarted;
    }

    @Override
    public void onFinished(final MediaEncoder encoder) {
        LOG.debug("onStopped:encoder=" + encoder);
        if (encoder instanceof VideoEncoder) {
            onVideoStopped();
        }
    }

    public ClipRecordingData getClipRecordingData() {
        return mClipRecordingData;
    }

    /**
     * Creates the clip directory if needed and appends ".MP4" to the given name, so "clip1"
     * becomes dir/clip1.MP4. A failed mkdirs is only logged; writability decides, and an
     * unwritable directory yields null.
     */
    private String createFilePath(String clipFileName) {
        File dir = new File(AppConfig.getInstance().getClipDirectory());
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                LOG.info("dir.mkdirs() failed.");
            }
        }

        /* ファイルに書き込みが出来ない場合は終了 */
        if (!dir.canWrite()) {
            return null;
        }

        /* 書きだし先を設定 */
        File fileName = new File(dir, clipFileName + ".MP4");
        return fileName.toString();
    }

    /**
     * Checks the next sample against the limits and records the reason in mStopReason when it
     * refuses. Example: with 3,670,000,000 bytes written, a 20,000-byte sample reaches
     * 3,670,020,000, which is at least MAX_SIZE, so the result is FILE_SIZE. The storage checks
     * use free space after this recorder's writes, not counting the sample.
     */
    private boolean canWriteSample(long sampleSize) {
        long freeCapacity = mCapacity - mRecordedSize;
        if (mRecordedSize + sampleSize >= MAX_SIZE) {
            mStopReason = StopReason.FILE_SIZE;
            return false;
        }
        // Too little space stops recording; because the size check runs first, FILE_SIZE wins when
        // both apply.
        if (StorageManager.isSmall(freeCapacity)) {
            mStopReason = StopReason.STORAGE;
            return false;
        }
        // Medium space only warns, and only the first time.
        if (StorageManager.isMedium(freeCapacity) && !mCapacityWarned) {
            mCapacityWarned = true;
            onWarning(StopReason.STORAGE);
        }
        return true;
    }

    /**
     * Parses the stored recording size. The default "1920x1080 (12Mbps)" gives width 1920, height
     * 1080 and a variable bitrate of 12 × 1000 × 1000 = 12,000,000 bps. A string that does not
     * match the whole pattern leaves size and bitrate at the config's defaults, but the frame rate
     * is set either way.
     */
    private VideoEncoderConfig buildConfig() {
        VideoEncoderConfig cfg = new VideoEncoderConfig();

        String recordingSize = (String) GlobalDataStore.getGlobalData(
                Key.RECORDING_SIZE, "1920x1080 (12Mbps)");

        Pattern pattern = Pattern.compile("(\\d+)x(\\d+) \\((\\d+)Mbps\\)");
        Matcher matcher = pattern.matcher(recordingSize);

        if (matcher.matches()) {
            String w = matcher.group(1);
            String h = matcher.group(2);
            String bitrate = matcher.group(3);
            LOG.info("width:" + w + " height:" + h + " bitrate:" + bitrate + "Mbps");
            cfg.setWidth(Integer.parseInt(w));
            cfg.setHeight(Integer.parseInt(h));
            cfg.setBitrateMode(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
            cfg.setBitrate(Integer.parseInt(bitrate) * 1000 * 1000);
        }

        float fps = (float) GlobalDataStore.getGlobalData(
                Key.TARGET_FRAME_RATE, 30f);
        cfg.setFrameRate(fps);
        return cfg;
    }

    /**
     * Sole path into the muxer. On the first refused sample it releases the encoders, reports the
     * reason and drops that sample. Once a reason is set the check is skipped, so samples still
     * arriving while the encoders wind down are written.
     */
    private synchronized void writeSample(int trackNumber, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        if (mStopReason == StopReason.NONE && !canWriteSample(bufferInfo.size)) {
            releaseAsync();
            onRecordingStop(mStopReason);
            return;
        }
        // Timing is recorded before the write, so the first audio sample written here triggers
        // onTimeChanged.
        EncoderControlData.recordTimestamp(mEncoderControlData, trackNumber,
                                           bufferInfo.presentationTimeUs);
        mMediaMuxer.writeSampleData(trackNumber, buffer, bufferInfo);
        mRecordedSize += bufferInfo.size;
    }

    /**
     * Audio path: each buffer is first copied into the pool, because video may not be writing yet,
     * and queued audio is then written only as far as video has advanced.
     */
    private void handleAudioData(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        // After a stop for any reason, new audio is no longer queued, but buffers already queued
        // can still drain below.
        if (mStopReason == StopReason.NONE) {
            // The pool has 100 buffers; when none is free, recording stops with OTHER.
            if (!EncodedBufferPool.enqueue(mEncodedBufferPool, buffer, bufferInfo)) {
                LOG.warn("Audio BufferOverflow!");
                mStopReason = StopReason.OTHER;
                releaseAsync();
                onRecordingStop(mStopReason);
                return;
            }
        }

        // Until the video gate in handleVideoData opens, audio only accumulates.
        if (mEncoderControlData.isWriteStarted()) {
            // The arguments are video start time, video duration and audio start time, in that
            // order; drainUntil shows how each is used.
            List<EncodedAudioBuffer> drains = EncodedBufferPool.drainUntil(mEncodedBufferPool,
                                                                           mEncoderControlData
                                                                                   .getVideoStatus()
                                                                                   .getStartTime(),
                                                                           mEncoderControlData
                                                                                   .getVideoStatus()
                                                                                   .getDuration(),
                                                                           mEncoderControlData
                                                                                   .getAudioStatus()
                                                                                   .getStartTime());
            // Track 1 is audio, as fixed by the add order in onFormatChanged.
            for (EncodedAudioBuffer drain: drains) {
                writeSample(1, drain.getBuffer(), drain.getBufferInfo());
            }
            // Written buffers go back to the free list.
            EncodedBufferPool.releaseBuffers(mEncodedBufferPool, drains);
        }
    }

    /**
     * Video path, gated in three stages. Until some queued audio is older than a frame, frames are
     * discarded. Then a sync frame is requested, and frames are discarded until one flagged as a
     * key frame arrives. From that frame on, every video buffer is written.
     */
    private void handleVideoData(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        if (mEncoderControlData.isWriteStarted()) {
            writeSample(0, buffer, bufferInfo);
        } else if (mEncoderControlData.isIFrameRequested()) {
            // The flags must equal the key-frame flag alone; a key frame carrying any other flag
            // bit does not match.
            if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                writeSample(0, buffer, bufferInfo);
                mEncoderControlData.setWriteStarted(true);
            }
        } else {
            // True when some queued audio has an earlier timestamp than this frame, so there is
            // audio to pair with the start of video.
            if (EncodedBufferPool.hasDataAfter(mEncodedBufferPool,
                                               bufferInfo.presentationTimeUs)) {
                VideoEncoder videoEncoder = (VideoEncoder) mVideoEncoder;
                if (videoEncoder != null) {
                    videoEncoder.requestSyncFrame();
                }
                // Set so the sync-frame request is sent only once.
                mEncoderControlData.setIFrameRequested(true);
            }
        }
    }

    @Override
    public synchronized void onFormatChanged(MediaEncoder encoder, MediaFormat format) {
        if (mMediaMuxer == null) {
            return;
        }
        final Pair<MediaEncoder, MediaFormat> pendingFormat = mPendingFormat;
        if (pendingFormat == null) {
            mPendingFormat = new Pair<>(encoder, format);
            return;
        }
        // try add video first, then add audio
        List<Pair<MediaEncoder, MediaFormat>> pairs = encoder instanceof VideoEncoder
                ? Arrays.asList(new Pair<>(encoder, format), mPendingFormat)
                : Arrays.asList(pendingFormat, new Pair<>(encoder, format));
        for (Pair<MediaEncoder, MediaFormat> pair : pairs) {
            int trackIndex = mMediaMuxer.addTrack(pair.second);
            mEncoderTracks.put(pair.first, trackIndex);
            LOG.debug("mMediaMuxer.addTrack:format=" + trackIndex + " format=" + pair.second);
        }
    }

    @Override
    public synchronized void onOutputBuffer(MediaEncoder encoder, ByteBuffer buffer,
            MediaCodec.BufferInfo bufferInfo) {
        if (!mIsStarted) {
            return;
        }
        Integer index = mEncoderTracks.get(encoder);
        if (index == 0) {
            handleVideoData(buffer, bufferInfo);
        } else if (index == 1) {
            handleAudioData(buffer, bufferInfo);
        }
    }

    /**
     * Why recording ended: NONE for a normal stop, MUXER when no muxer was created, ENCODER for an
     * encoder that fails to start or later fails, STORAGE and FILE_SIZE from canWriteSample, and
     * OTHER for an audio pool overflow.
     */
    public enum StopReason {
        NONE,
        MUXER,
        ENCODER,
        STORAGE,
        FILE_SIZE,
        OTHER
    }

    /**
     * Per-recording write state and timing: two flags that drive the video gate in
     * handleVideoData, and start, end and duration for each track, all in presentation-time
     * microseconds.
     */
    private static class EncoderControlData {
        private boolean mIsWriteStart = false;
        private boolean mIsIFrameRequest = false;
        /**
         * Defaults to a no-op so markStartTime can call it before any callback is set.
         */
        private Callback mCallback = () -> { };
        private TrackStatus mAudioStatus = new TrackStatus();
        private TrackStatus mVideoStatus = new TrackStatus();

        /**
         * Builds a log summary of both tracks plus the video-minus-audio differences of duration,
         * start and end. For example, video start 1,000,000 and audio start 1,020,000 print -20000
         * as the start difference.
         */
        static String describe(EncoderControlData data) {
            return "onEncodedData Complete Video =  " + data.getVideoStatus().toString() + " " +
                    "Audio " +
                    "= " +
                    data.getAudioStatus()
                        .toString() +
                    " " +
                    (data.getVideoStatus()
                         .getDuration() -
                            data.getAudioStatus()
                                .getDuration()/*ビデオデータとオーディオデータのDurationの差分(μ秒)*/) +
                    " " + (data.getVideoStatus()
                               .getStartTime() -
                    data.getAudioStatus()
                        .getStartTime()/*ビデオデータとオーディオデータの開始時間の差分(μ秒)*/) +
                    " " + (data.getVideoStatus()
                               .getEndTime() -
                    data.getAudioStatus()
                        .getEndTime()/*ビデオデータとオーディオデータのEnd時間の差分(μ秒)*/);
        }

        /**
         * Static entry used by writeSample; track 0 is video, 1 is audio, and other values are
         * ignored.
         */
        static void recordTimestamp(EncoderControlData data, int trackIndex, long timestamp) {
            data.recordSample(trackIndex, timestamp);
        }

        /**
         * Hook for the first audio sample; the constructor wires it to onTick.
         */
        private interface Callback {
            void onAudioStarted();
        }

        public boolean isIFrameRequested() {
            return mIsIFrameRequest;
        }

        public boolean isWriteStarted() {
            return mIsWriteStart;
        }

        public void setCallback(Callback callback) {
            mCallback = callback;
        }

        public void setIFrameRequested(final boolean isIframeRequested) {
            mIsIFrameRequest = isIframeRequested;
        }

        public void setWriteStarted(final boolean isWriteStarted) {
            mIsWriteStart = isWriteStarted;
        }

        /**
         * The start is marked first, so updateTiming already uses it on the very first sample,
         * which gives a duration of 0.
         */
        private void recordSample(int trackNumber, long presentationTime) {
            markStartTime(trackNumber, presentationTime);
            updateTiming(trackNumber, presentationTime);
        }

        private void markStartTime(int trackNumber, long presentationTime) {
            // A start time of 0 means unset, so only the first sample of each track sets it; a
            // first sample stamped exactly 0 leaves it unset for the next one.
            if (trackNumber == 0 && mVideoStatus.getStartTime() == 0) {
                mVideoStatus.setStartTime(presentationTime);
            }
            if (trackNumber == 1 && mAudioStatus.getStartTime() == 0) {
                mAudioStatus.setStartTime(presentationTime);
                // Fires with the first audio sample, which sets a nonzero start.
                mCallback.onAudioStarted();
            }
        }

        /**
         * End is the latest sample's timestamp and duration is end minus start; start 1,000,000
         * and a sample at 1,500,000 give a duration of 500,000.
         */
        private void updateTiming(int trackNumber, long presentationTime) {
            if (trackNumber == 0) {
                mVideoStatus.setEndTime(presentationTime);
                mVideoStatus.setDuration(mVideoStatus.getEndTime() - mVideoStatus.getStartTime());
            } else if (trackNumber == 1) {
                mAudioStatus.setEndTime(presentationTime);
                mAudioStatus.setDuration(mAudioStatus.getEndTime() - mAudioStatus.getStartTime());
            }
        }

        protected boolean canEqual(final Object other) {
            return other instanceof EncoderControlData;
        }

        public TrackStatus getAudioStatus() {
            return mAudioStatus;
        }

        /**
         * Value equality over both flags, both track statuses and the callback, each compared by
         * its own equals.
         */
        @Override public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof EncoderControlData)) {
                return false;
            }
            final EncoderControlData other = (EncoderControlData) o;
            if (!other.canEqual((Object) this)) {
                return false;
            }

            if (this.isWriteStarted() != other.isWriteStarted()) {
                return false;
            }
            if (this.isIFrameRequested() != other.isIFrameRequested()) {
                return false;
            }
            final Object this$mVideoStatus = this.getVideoStatus();
            final Object other$mVideoStatus = other.getVideoStatus();
            if (this$mVideoStatus == null ? other$mVideoStatus != null :
                    !this$mVideoStatus.equals(
                            other$mVideoStatus)) {
                return false;
            }
            final Object this$mAudioStatus = this.getAudioStatus();
            final Object other$mAudioStatus = other.getAudioStatus();
            if (this$mAudioStatus == null ? other$mAudioStatus != null :
                    !this$mAudioStatus.equals(
                            other$mAudioStatus)) {
                return false;
            }
            final Object this$mCallback = this.getCallback();
            final Object other$mCallback = other.getCallback();
            if (this$mCallback == null ? other$mCallback != null :
                    !this$mCallback.equals(
                            other$mCallback)) {
                return false;
            }
            return true;
        }

        public Callback getCallback() {
            return mCallback;
        }

        public TrackStatus getVideoStatus() {
            return mVideoStatus;
        }

        /**
         * Combines the same fields as equals, using 79 for true, 97 for false and 43 for null.
         */
        @Override public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isWriteStarted() ? 79 : 97);
            result = result * PRIME + (this.isIFrameRequested() ? 79 : 97);
            final Object $mVideoStatus = this.getVideoStatus();
            result = result * PRIME + ($mVideoStatus == null ? 43 : $mVideoStatus.hashCode());
            final Object $mAudioStatus = this.getAudioStatus();
            result = result * PRIME + ($mAudioStatus == null ? 43 : $mAudioStatus.hashCode());
            final Object $mCallback = this.getCallback();
            result = result * PRIME + ($mCallback == null ? 43 : $mCallback.hashCode());
            return result;
        }

        @Override public String toString() {
            return "RecordingController.EncoderControlData(mVideoStatus=" + this.getVideoStatus() +
                    ", mAudioStatus=" + this.getAudioStatus() + ", mIsWriteStart=" +
                    this.isWriteStarted() + ", mIsIFrameRequest=" + this.isIFrameRequested() +
                    ", mCallback=" + this.getCallback() + ")";
        }

        /**
         * Start, end and duration of one track, all zero until samples arrive.
         */
        private static class TrackStatus {
            private long startTime = 0;
            private long duration = 0;
            private long endTime = 0;

            public TrackStatus() {
            }

            protected boolean canEqual(final Object other) {
                return other instanceof TrackStatus;
            }

            public long getDuration() {
                return this.duration;
            }

            public long getEndTime() {
                return this.endTime;
            }

            public long getStartTime() {
                return this.startTime;
            }

            public void setDuration(final long duration) {
                this.duration = duration;
            }

            /**
             * Equal when start, duration and end all match.
             */
            @Override public boolean equals(final Object o) {
                if (o == this) {
                    return true;
                }
                if (!(o instanceof TrackStatus)) {
                    return false;
                }
                final TrackStatus other = (TrackStatus) o;
                if (!other.canEqual((Object) this)) {
                    return false;
                }
                if (this.getStartTime() != other.getStartTime()) {
                    return false;
                }
                if (this.getDuration() != other.getDuration()) {
                    return false;
                }
                if (this.getEndTime() != other.getEndTime()) {
                    return false;
                }
                return true;
            }

            public void setEndTime(final long endTime) {
                this.endTime = endTime;
            }

            public void setStartTime(final long startTime) {
                this.startTime = startTime;
            }

            @Override public int hashCode() {
                final int PRIME = 59;
                int result = 1;
                final long $startTime = this.getStartTime();
                // Each long is folded into an int by XORing its high and low halves.
                result = result * PRIME + (int) ($startTime >>> 32 ^ $startTime);
                final long $duration = this.getDuration();
                result = result * PRIME + (int) ($duration >>> 32 ^ $duration);
                final long $endTime = this.getEndTime();
                result = result * PRIME + (int) ($endTime >>> 32 ^ $endTime);
                return result;
            }

            @Override public String toString() {
                return "start : " + startTime + " end : " + endTime + " Duration " + duration;
            }
        }
    }

    /**
     * Fixed pool of 100 direct 8192-byte buffers that hold encoded audio until it may be written.
     * A buffer sits in drain while free, and in hasPending and encodedBuffers while it holds
     * queued data; releaseBuffers moves it back.
     */
    private static final class EncodedBufferPool {

        /**
         * Queued audio in arrival order; drainUntil and hasDataAfter scan it from the front.
         */
        private final ArrayList<EncodedAudioBuffer> encodedBuffers = new ArrayList<>();
        /**
         * Free buffers; when this list is empty, enqueue fails.
         */
        private List<ByteBuffer> drain;
        private List<ByteBuffer> hasPending;

        /**
         * Allocates all 100 × 8192 = 819,200 bytes up front; the pool never grows.
         */
        private EncodedBufferPool() {
            drain = new ArrayList<>();
            hasPending = new ArrayList<>();
            for (int i = 0; i < 100; i++) {
                drain.add(ByteBuffer.allocateDirect(8192));
            }
        }

        /**
         * Static wrappers let the outer class call the instance methods with the pool passed in.
         */
        static boolean enqueue(EncodedBufferPool pool, ByteBuffer buffer, MediaCodec.BufferInfo info) {
            return pool.enqueue(buffer, info);
        }

        static List<EncodedAudioBuffer> drainUntil(final EncodedBufferPool pool,
                final long startTime, final long referenceTime, final long singleFrameDuration) {
            return pool.drainUntil(startTime, referenceTime,singleFrameDuration);
        }

        static boolean hasDataAfter(final EncodedBufferPool pool, final long referenceTime) {
            return pool.hasDataAfter(referenceTime);
        }

        static void releaseBuffers(EncodedBufferPool pool, List<EncodedAudioBuffer> buffers) {
            pool.releaseBuffers(buffers);
        }

        /**
         * Returns false when no free buffer is left, which the caller treats as overflow.
         */
        private boolean enqueue(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            ByteBuffer acquired = acquireBuffer(buffer);
            if (acquired != null) {
                encodedBuffers.add(new EncodedAudioBuffer(acquired, copyInfo(info)));
            }
            return acquired != null;
        }

        /**
         * Takes the first free buffer, copies the source's remaining bytes into it and flips it
         * for reading. The copy advances the source's position, and ByteBuffer.put throws
         * BufferOverflowException if more than 8192 bytes remain.
         */
        private ByteBuffer acquireBuffer(ByteBuffer buffer) {
            if (drain.isEmpty()) {
                return null;
            }
            ByteBuffer acquired = drain.get(0);
            hasPending.add(acquired);
            drain.remove(0);
            ((Buffer) acquired).clear();
            acquired.put(buffer);
            ((Buffer) acquired).flip();
            return acquired;
        }

        /**
         * Copies the info into a new object, so later changes to the caller's object do not alter
         * the queued sample.
         */
        private MediaCodec.BufferInfo copyInfo(MediaCodec.BufferInfo info) {
            MediaCodec.BufferInfo acquired = new MediaCodec.BufferInfo();
            acquired.set(info.offset, info.size, info.presentationTimeUs, info.flags);
            return acquired;
        }

        /**
         * Picks queued audio to write. While the audio start (third argument) is 0, buffers at or
         * before the video start are released and only the first later one is returned. After
         * that, leading buffers are returned while the video duration exceeds their offset from
         * the audio start. Example: with duration 500,000 and audio start 1,020,000, a buffer at
         * 1,400,000 (offset 380,000) is taken, and one at 1,600,000 (offset 580,000) ends the
         * scan.
         */
        private List<EncodedAudioBuffer> drainUntil(long startTime, long
                referenceTime, long
                singleFrameDuration) {
            ArrayList<EncodedAudioBuffer> candidates = new ArrayList<>();
            if (singleFrameDuration == 0) {
                // singleFrameDuration = 0の場合はstart time以前のバッファを解放し、
                // start time以降の最初のものだけをcandidatesに入れる
                ArrayList<EncodedAudioBuffer> tmpCandidates = new ArrayList<>();
                for (EncodedAudioBuffer buffer : encodedBuffers) {
                    if (buffer.getBufferInfo().presentationTimeUs > startTime) {
                        candidates.add(buffer);
                        break;
                    }
                    tmpCandidates.add(buffer);
                }
                // Audio from before video started goes back to the free list; if no queued buffer
                // is later, all are released and nothing is returned.
                releaseBuffers(tmpCandidates);
            } else {
                for (EncodedAudioBuffer buffer : encodedBuffers) {
                    if (referenceTime > buffer.getBufferInfo().presentationTimeUs -
                            singleFrameDuration) {
                        candidates.add(buffer);
                        continue;
                    }
                    break;
                }
            }
            return candidates;
        }

        /**
         * True if any queued buffer's timestamp is earlier than referenceTime.
         */
        private boolean hasDataAfter(long referenceTime) {
            for (EncodedAudioBuffer buffer : encodedBuffers) {
                if (referenceTime > buffer.getBufferInfo().presentationTimeUs) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns each buffer to the free list and removes its entry from the queue and the in-use
         * list; both removals match by equals.
         */
        private void releaseBuffers(List<EncodedAudioBuffer> acquired) {
            for (EncodedAudioBuffer acquisition: acquired) {
                encodedBuffers.remove(acquisition);
                drain.add(acquisition.getBuffer());
                hasPending.remove(acquisition.getBuffer());
            }
        }

    }

    /**
     * Pairs a pool buffer with its copied info while it is queued.
     */
    private static class EncodedAudioBuffer {
        private final ByteBuffer buffer;
        private final MediaCodec.BufferInfo bufferInfo;

        public EncodedAudioBuffer(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
            this.buffer = buffer;
            this.bufferInfo = bufferInfo;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof EncodedAudioBuffer;
        }

        public ByteBuffer getBuffer() {
            return this.buffer;
        }

        public MediaCodec.BufferInfo getBufferInfo() {
            return this.bufferInfo;
        }

        /**
         * Equal when the buffer and the info each match by their own equals.
         */
        @Override public boolean equals(final Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof EncodedAudioBuffer)) {
                return false;
            }
            final EncodedAudioBuffer other = (EncodedAudioBuffer) o;
            if (!other.canEqual((Object) this)) {
                return false;
            }
            final Object this$buffer = this.getBuffer();
            final Object other$buffer = other.getBuffer();
            if (this$buffer == null ? other$buffer != null : !this$buffer.equals(other$buffer)) {
                return false;
            }
            final Object this$bufferInfo = this.getBufferInfo();
            final Object other$bufferInfo = other.getBufferInfo();
            if (this$bufferInfo == null ? other$bufferInfo != null :
                    !this$bufferInfo.equals(other$bufferInfo)) {
                return false;
            }
            return true;
        }

        @Override public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $buffer = this.getBuffer();
            result = result * PRIME + ($buffer == null ? 43 : $buffer.hashCode());
            final Object $bufferInfo = this.getBufferInfo();
            result = result * PRIME + ($bufferInfo == null ? 43 : $bufferInfo.hashCode());
            return result;
        }

        @Override public String toString() {
            return "RecordingController.AudioEncodeBuffer(mBuffer=" + this.getBuffer() +
                    ", mBufferInfo=" + this.getBufferInfo() + ")";
        }
    }
}
