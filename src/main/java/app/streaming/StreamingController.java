/*
 * Runs a live stream: it owns the video and audio encoders, takes their encoded frames through the
 * EncoderHost callbacks, and paces them out to a StreamingTransmitter on its own send thread.
 * Calls go prepare, then start; flush then moves AUDIO_UNSTABLE to AUDIO_STABLE, and
 * startStreaming moves it on to STREAMING, while stop or release returns it to RELEASED. Frames
 * are queued, in separate video and audio queues, only while the state is STREAMING. The send
 * thread releases each frame once a clock anchored on the first queued audio frame reaches that
 * frame's system time. A listener registered with StreamingManager feeds network stats, bitrate
 * changes and key-frame requests back into the encoders and the subclass hooks.
 */
package app.streaming;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import app.encoder.AudioEncoder;
import app.encoder.BufferPool.PooledBuffer;
import app.encoder.MediaEncoder;
import app.encoder.VideoStreamingEncoder;

import app.media.AudioEncoderConfig;
import app.media.VideoEncoderConfig;

import app.util.FrameRates;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jp.co.draratro.promobile.streamingsdk.IStreamingListener;
import jp.co.draratro.promobile.streamingsdk.StmtConstants.MediaType;
import jp.co.draratro.promobile.streamingsdk.StmtConstants.VideoCodec;
import jp.co.draratro.promobile.streamingsdk.StmtPrepareResult;
import jp.co.draratro.promobile.streamingsdk.StmtResult;
import jp.co.draratro.promobile.streamingsdk.StmtStreamSetting;
import jp.co.draratro.promobile.streamingsdk.StreamingTransmitter;

import media.opus.MediaOpusMetadata;
import media.opus.MediaOpusWrapper;
import media.opus.OpusStreamInfo;

import streaming.StreamingManager;

import logging.Logger2;
import logging.LoggerFactory;

public abstract class StreamingController implements MediaEncoder.EncoderHost {
    private static final Logger2 log = LoggerFactory.getLogger(StreamingController.class);
    
    /**
     * Upper bound in milliseconds on one sleep of the send thread; it is used as the wait when no
     * audio anchor exists yet or when no queued frame lies in the future.
     */
    private static final long MAX_FRAME_INTERNAL_TIME_MSEC = 22L;
    /**
     * Transitions coded here: prepare RELEASED to PREPARING, start PREPARING to AUDIO_UNSTABLE,
     * flush AUDIO_UNSTABLE to AUDIO_STABLE, startStreaming AUDIO_STABLE to STREAMING, and stop
     * from any state to RELEASED.
     */
    private enum State {
        RELEASED,
        PREPARING,
        AUDIO_UNSTABLE,
        AUDIO_STABLE,
        STREAMING,
    }
    
    private final NetworkMonitor networkMonitor;
    private VideoStreamingEncoder videoEncoder;
    private AudioEncoder audioEncoder;
    private MediaOpusWrapper statsReporter;
    private final Handler handler;
    private StartTimeTracker startTimeTracker;
    private State state;
    private IStreamingListener streamingListener;
    private StreamingTransmitter transmitter;
    private Thread sendThread;
    /**
     * The send thread reads this without a lock, hence volatile; stop sets it before interrupting
     * the thread.
     */
    private volatile boolean stopRequested;
    /**
     * Guarded by sendFinishLock; the send thread sets it as it exits so that stop can wait for it.
     */
    private boolean sendThreadFinished;
    private final Object sendFinishLock = new Object();
    /**
     * Guards the contents of videoQueue in prepare, enqueueSendData and collectSendData.
     */
    private final Object notifyLock = new Object();
    /**
     * Guards the contents of audioQueue.
     */
    private final Object audioQueueLock = new Object();
    /**
     * The monitor the send thread waits on; every enqueue notifies it, and the first-audio anchor
     * is written under it.
     */
    private final Object videoQueueLock = new Object();
    private final List<SendData> videoQueue;
    private final List<SendData> audioQueue;
    /**
     * -1 until the first audio frame is queued; then it holds the monotonic time (System.nanoTime
     * in microseconds) at that moment, paired with firstAudioRtpTime, which holds that frame's
     * systemTimeUs.
     */
    private long firstAudioSystemTimeUs;
    private long firstAudioRtpTime;
    
    private State getCurrentState() {
        return state;
    }

    /**
     * Leaves the controller in RELEASED, so prepare must run before start; statsReporter exists
     * only when Opus is enabled, and each use checks it for null.
     */
    public StreamingController(Context context, Handler handler) {
        if (StreamingManager.isOpusEnabled()) {
            this.statsReporter = new MediaOpusWrapper();
        }

        registerListener();
        
        // init stmt
        transmitter = StreamingManager.getTransmitter();
        
        startTimeTracker = new StartTimeTracker();
        networkMonitor = new NetworkMonitor(context);
        state = State.RELEASED;
        this.handler = handler;
        // Each queue is created under the same lock that later guards access to it.
        synchronized (this.notifyLock) {
            this.videoQueue = new LinkedList<>();
        }
        synchronized (this.audioQueueLock) {
            this.audioQueue = new LinkedList<>();
        }
        firstAudioRtpTime = -1;
        firstAudioSystemTimeUs = -1;
    }
    
    public OpusStreamInfo getNetworkStats() {
        return networkMonitor.getNetworkStats();
    }

    private VideoEncoderConfig createVideoEncoderConfig(StmtStreamSetting setting, int maxBitrate) {
        log.info("getVideoEncoderConfig. targetFps=" + setting.getFrameRate());

        VideoEncoderConfig config = new VideoEncoderConfig();
        // H.265 settings select HEVC; any other codec value uses AVC.
        config.setCodecName(setting.getVideoEncoding() == VideoCodec.CODEC_H265 ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC);
        config.setWidth(setting.getWidth());
        config.setHeight(setting.getHeight());
        // Constant-bitrate mode, so setBitrate calls from the listener set the output rate
        // directly.
        config.setBitrateMode(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        config.setFrameRate(FrameRates.toFrameRate(setting.getFrameRate()));
        // When the transmitter reports no maximum (zero or less), the bitrate falls back to 0.2
        // bits per pixel per frame: 1280x720 at 30 fps gives 30 × 0.2 × 1280 × 720 = 5,529,600
        // bit/s.
        config.setBitrate(maxBitrate <= 0 ? (int)(config.getFrameRate() * 0.2 * config.getWidth() * config.getHeight()) : maxBitrate);
        return config;
    }
    
    /**
     * Only logs; the constructor and prepare do the actual setup.
     */
    public synchronized void initialize() {
        log.debug("StreamingController initialize start.");
        log.debug("StreamingController initialize finished.");
    }
    
    /**
     * Subclass hooks: onNoPacket and onPacket run on the handler's thread, posted by the listener
     * only while STREAMING.
     */
    protected abstract void onNoPacket();
    
    protected abstract void onPacket();
    
    /**
     * Called on the listener's thread with the reported send bitrate and audio frame throughput,
     * and only while not RELEASED.
     */
    protected abstract void onEncodingStats(int bitrate, double fps);
    
    /**
     * Unregisters any earlier listener first, so at most one listener from this controller is
     * attached to the StreamingManager.
     */
    private void registerListener() {
        unregisterListener();
        streamingListener = new IStreamingListener() {
            private void handleNoPacket() {
                onNoPacket();
            }
            
            private void handlePacket() {
                onPacket();
            }
            
            @Override
            public void onNetworkSendInfo(int targetBitRate, int bitRate, int rtt, double videoFrameThrough,
                    double audioFrameThrough) {
                // Exceptions are logged and swallowed so that a failure here does not reach the
                // code that invoked the listener.
                try {
                    if (!State.RELEASED.equals(state)) {
                        networkMonitor.updateSendInfo(targetBitRate, bitRate, rtt, (float)videoFrameThrough, audioFrameThrough);
                        StreamingController.this.onEncodingStats(bitRate, audioFrameThrough);
                        log.debug("targetBitRate = " + targetBitRate + " ; bitRate = " + bitRate + " ; fps = " + audioFrameThrough + " ; rtt = " + rtt);
                    }
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                }
            }

            @Override
            public void onNoPacketReceived() {
                // Only STREAMING forwards the event; posting to the handler moves the subclass
                // hook off the listener's thread.
                switch (getCurrentState()) {
                case STREAMING:
                    handler.post(() -> {
                        handleNoPacket();
                    });
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onPacketReceived() {
                switch (getCurrentState()) {
                case STREAMING:
                    handler.post(() -> {
                        handlePacket();
                    });
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onVideoChangeBitrateRequested(int bitrate) {
                try {
                    if (!State.RELEASED.equals(state)) {
                        // A non-positive bitrate is dropped instead of being scaled and applied.
                        if (bitrate <= 0) {
                            log.warn("onVideoChangeBitrateRequested ignore bitrate");
                        } else {
                            changeVideoBitrate(bitrate);
                        }
                    }
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                }
            }

            @Override
            public void onVideoKeyFrameRequested() {
                try {
                    // videoEncoder is checked as well because stop sets it to null.
                    if (!State.RELEASED.equals(state) && videoEncoder != null) {
                        videoEncoder.requestFrameSync();
                    }
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                }
            }
        };
        // The listener is attached to the shared StreamingManager instance, so it stays active
        // until unregisterListener runs from release.
        StreamingManager.getInstance().addListener(streamingListener);
    }
    private void unregisterListener() {
        if (streamingListener != null) {
            StreamingManager.getInstance().removeListener(streamingListener);
            streamingListener = null;
        }
    }
    
    /**
     * The requested rate goes through applyBitrateScale before it reaches the encoder.
     */
    private void changeVideoBitrate(int bitrate) {
        if (videoEncoder != null) {
            int newBitRate = applyBitrateScale(bitrate);
            videoEncoder.setBitrate(newBitRate);
        } else {
            log.warn("videoChangeBitRate VideoEncoder is null");
        }
    }
    
    /**
     * Default bitrate chosen by frame width in Mbit/s and returned in bit/s: 1280 gives 6 ×
     * 1,000,000 = 6,000,000, and any width not listed gives 5,000,000.
     */
    private int getMaxBitrate(StmtStreamSetting setting) {
        int maxRate = 0;
        int width = setting.getWidth();
        switch (width) {
            case 640:
                maxRate = 3;
                break;
            case 960:
                maxRate = 4;
                break;
            case 1280:
                maxRate = 6;
                break;
            case 1920:
                maxRate = 10;
                break;
            default:
                maxRate = 5;
        }
        return maxRate * 1000000;
    }

    /**
     * Scales the requested bitrate by the coefficient of the video encoder.
     *
     * @param encodeBitRate 
     * @return bit/sec
     */
    private int applyBitrateScale(int encodeBitRate) {
        // The coefficient depends on the requested rate itself; for example, 2,000,000 with a
        // coefficient of 0.9 gives 1,800,000, and the product is truncated to int.
        int bitRateScale = (int)(encodeBitRate * videoEncoder.getCoefficient(encodeBitRate));
        log.info("setBitrate ::" + bitRateScale);
        return bitRateScale;
    }
    
    /* ******************************************************************* */
    //region prepare, start, stop methods
    public synchronized boolean prepare(StmtStreamSetting setting) {
        // Only from RELEASED does it prepare the transmitter, build fresh encoders and move to
        // PREPARING; in any other state it returns false. In every case both queues are drained
        // with their pooled buffers released, and the audio anchor is cleared.
        log.debug("StreamingController prepare start.");
        boolean ok = false;
        if (State.RELEASED.equals(state)) {
            // Tranmitter
            StmtPrepareResult prepareResult = transmitter.prepare();
            ok = prepareResult.isOK();
            if (!ok) {
                log.error("StreamingController prepare FAILED[transmitter prepare. prepareResult{}].", prepareResult);
            }
            if (ok) {
                // The encoder configuration comes from the manager's stream setting, while the
                // default bitrate below reads the setting passed in.
                StmtStreamSetting streamSetting = StreamingManager.getInstance().getStreamSetting();
                // Encoder
                videoEncoder = new VideoStreamingEncoder(this, createVideoEncoderConfig(streamSetting, prepareResult.getMaxRate()));
                audioEncoder = new AudioEncoder(this, new AudioEncoderConfig());
                setState(State.PREPARING);
                startTimeTracker.reset();
                networkMonitor.reset();
                // The setting's bitrate is multiplied by 1000 to get bit/s (2500 becomes
                // 2,500,000); zero means unset and falls back to the width table in getMaxBitrate.
                long defaultBitrate = setting.getBitrate() * 1000L;
                if (defaultBitrate == 0) {
                    defaultBitrate = getMaxBitrate(streamSetting);
                }
                networkMonitor.setBitrate((int) defaultBitrate);
            }
        }

        synchronized (this.notifyLock) {
            for (SendData data : this.videoQueue) {
                // Each queued buffer goes back to its pool before the list is cleared, so frames
                // left from an earlier session are never sent.
                data.getBuffer().release();
            }
            this.videoQueue.clear();
        }
        synchronized (this.audioQueueLock) {
            for (SendData data : this.audioQueue) {
                data.getBuffer().release();
            }
            this.audioQueue.clear();
        }

        firstAudioRtpTime = -1;
        firstAudioSystemTimeUs = -1;

        log.debug("StreamingController prepare finished.");
        return ok;
    }

    /**
     * Stops streaming, detaches the listener and drops the transmitter reference, so prepare and
     * start cannot run again on this instance.
     */
    public synchronized void release() {
        log.debug("StreamingController release start.");
        stop();
        unregisterListener();
        transmitter = null;
        log.debug("StreamingController release finished.");
    }
    
    /**
     * stop.
     */
    public synchronized boolean stop() {
        // When already RELEASED it only logs; it returns true in every case.
        log.debug("StreamingController stop start.");

        if (!State.RELEASED.equals(state)) {
            // The state becomes RELEASED first, so sendFrame, queueFrame and the listener stop
            // taking work while the encoders are torn down.
            setState(State.RELEASED);
            log.debug("StreamingController stop video encoder start.");
            if (videoEncoder != null) {
                videoEncoder.stopRecording();
                videoEncoder = null;
            }
            log.debug("StreamingController stop audio encoder start.");
            if (audioEncoder != null) {
                audioEncoder.stopRecording();
                audioEncoder = null;
            }
            // The send thread is told to stop, interrupted out of its wait, and then waited for on
            // sendFinishLock for up to 5 seconds; if it still has not finished, an error is logged
            // and stop carries on.
            if (this.sendThread != null) {
                this.stopRequested = true;
                this.sendThread.interrupt();
                this.sendThread = null;
                synchronized (this.sendFinishLock) {
                    if (!this.sendThreadFinished) {
                        try {
                            this.sendFinishLock.wait(5000);
                        } catch (InterruptedException e) {
                        }
                    }
                    if (!this.sendThreadFinished) {
                        log.error("StreamingController stop ERROR[sendThread not finished.]");
                    }
                }
            }
            // The transmitter is stopped only after the wait for the send thread.
            StmtResult stopResult = this.transmitter.stop();
            if (stopResult.isOK() == false) {
                log.error("StreamingController stop FAILED[transmitter stop. result{}].", stopResult);
            }

            if (this.statsReporter != null) {
                this.statsReporter.stop();
            }

            // startTime
            this.startTimeTracker.reset();

            // networkStats
            this.networkMonitor.reset();
        }
        log.debug("StreamingController stop finished.");
        return true;
    }

    @Override
    public synchronized void startStreaming() {
        // Advances only from AUDIO_STABLE; calls in any other state are ignored.
        if(State.AUDIO_STABLE.equals(this.state)) {
            setState(State.STREAMING);
        }
    }
    
    @Override
    public synchronized boolean isStreaming() {
        return State.STREAMING.equals(state);
    }
    
    /**
     * get timestamp
     */
    @Override
    public synchronized long getTimestamp() {
        // The first video frame's system time in microseconds, or -1 until one has been recorded
        // while STREAMING.
        return this.startTimeTracker.getVideoStartTime();
    }
    
    @Override
    public void writeOutput(MediaType mediaType, Object data) {
        // Only non-null video output is handled; it is cast to the encoder's input Surface and
        // passed to the subclass.
        if (!isStopping() && MediaType.VIDEO == mediaType && data != null) {
            onVideoSurface((Surface) data);
        }
    }
    
    @Override
    public synchronized void onEncoderStopped(MediaEncoder encoder) {
        // Only the video encoder's stop is reported to the subclass; the audio encoder stopping is
        // ignored.
        if (encoder instanceof VideoStreamingEncoder) {
            onVideoEncoderStopped();
        }
    }
    
    /**
     * Keeps the system time of the first audio frame and the first video frame after each reset,
     * ignores later ones, and feeds elapsed video time to the network monitor.
     */
    private final class StartTimeTracker {
        private long videoStartTime;
        private long audioStartTime;
        
        StartTimeTracker() {
            reset();
        }

        private void logStartTimes() {
            // -1 marks an unset time; the log runs once both are known, so video 1,000,000 µs and
            // audio 1,040,000 µs report an audio delay of 40 ms.
            if (-1 != videoStartTime && -1 != audioStartTime) {
                log.debug("Streaming Start video start time = "
                        + videoStartTime + "usec audio start time = "
                        + audioStartTime + "usec audio delay = "
                        + ((audioStartTime - videoStartTime) / 1000) + "msec");
            }
        }
        
        private void setAudioStartTime(long timestampUs) {
            if (audioStartTime == -1) {
                audioStartTime = timestampUs;
                logStartTimes();
            }
        }
        
        private void setVideoStartTime(long timestampUs) {
            if (videoStartTime == -1) {
                videoStartTime = timestampUs;
                logStartTimes();
            }
        }
        
        public void reset() {
            this.videoStartTime = -1;
            this.audioStartTime = -1;
        }
        
        public long getVideoStartTime() {
            return videoStartTime;
        }
        
        void recordStartTime(MediaType type, long timestampUs) {
            if (MediaType.AUDIO == type) {
                setAudioStartTime(timestampUs);
            } else if (MediaType.VIDEO == type) {
                setVideoStartTime(timestampUs);
                // After the first video frame this always holds, so each frame reports its time
                // since the first: 1,033,000 − 1,000,000 = 33,000 µs, and the first frame itself
                // reports 0.
                if (videoStartTime != -1) {
                    networkMonitor.updateElapsedTime(timestampUs - videoStartTime);
                }
            }
        }
    }
    
    @Override
    public synchronized void updateTimestamp(double currentTimeMsec, int seconds, int minutes, int hours, int days,
            boolean freeRun) {
        // The timecode is forwarded only when the Opus stats reporter exists.
        if (statsReporter != null) {
            statsReporter.setStartTimecode(currentTimeMsec, seconds, minutes, hours, days, freeRun);
        }
    }

    /**
     * check whether streaming thread active
     * 
     * @return whether streaming thread active
     */
    @Override
    public synchronized boolean isActive() {
        // True only in AUDIO_STABLE, that is, after flush and before startStreaming.
        return State.AUDIO_STABLE.equals(state);
    }

    @Override
    public synchronized void flush() {
        log.debug("StreamingController onAudioStabled start.");
        
        // Moves AUDIO_UNSTABLE to AUDIO_STABLE; from any other state the state is left unchanged.
        if (State.AUDIO_UNSTABLE.equals(state)) {
            setState(State.AUDIO_STABLE);
        }
        log.debug("StreamingController onAudioStabled finished.");
    }

    @Override
    public synchronized void sendFrame(MediaOpusMetadata metaData, PooledBuffer buffer, int size, long timestamp,
            MediaType mediaType, long systemTimeUs) {
        // Frames that arrive outside STREAMING are not queued. The metadata travels with the
        // frame, and the send thread passes it to statsReporter.
        if (State.STREAMING.equals(state)) {
            startTimeTracker.recordStartTime(mediaType, systemTimeUs);
            enqueueSendData(metaData, buffer, size, timestamp, mediaType, systemTimeUs);
        }
    }

    @Override
    public synchronized boolean isStopping() {
        return State.RELEASED.equals(state);
    }
    
    @Override
    public synchronized void queueFrame(PooledBuffer buffer, int size, long timestamp, MediaType mediaType,
            long systemTimeUs) {
        if (State.STREAMING.equals(state)) {
            startTimeTracker.recordStartTime(mediaType, systemTimeUs);
            // Same as sendFrame but without metadata, so the send thread passes null metadata to
            // statsReporter for these frames.
            enqueueSendData(null, buffer, size, timestamp, mediaType, systemTimeUs);
        }
    }

    private void setState(State state) {
        log.debug(this.state + " -> " + state);
        this.state = state;
    }

    protected abstract void onVideoSurface(Surface surface);

    protected abstract void onVideoEncoderStopped();

    /**
     * Adds the frame to its queue under that queue's lock, then wakes the send thread through
     * videoQueueLock; media types other than video and audio are ignored.
     */
    private void enqueueSendData(MediaOpusMetadata metaData, PooledBuffer buffer, int size, long timestamp,
            MediaType mediaType, long systemTimeUs) {
        if (mediaType == MediaType.VIDEO) {
            synchronized (this.notifyLock) {
                this.videoQueue.add(new SendData(metaData, buffer, size, timestamp, mediaType, systemTimeUs));
            }
            synchronized (this.videoQueueLock) {
                this.videoQueueLock.notifyAll();
            }
        } else if (mediaType == MediaType.AUDIO) {
            synchronized (this.audioQueueLock) {
                this.audioQueue.add(new SendData(metaData, buffer, size, timestamp, mediaType, systemTimeUs));
            }
            synchronized (this.videoQueueLock) {
                // The first audio frame sets the clock anchor: its systemTimeUs together with the
                // current monotonic time. Later frames are sent once monotonic time has moved on
                // as far past the anchor as their systemTimeUs does.
                if (this.firstAudioRtpTime == -1) {
                    this.firstAudioRtpTime = systemTimeUs;
                    this.firstAudioSystemTimeUs = System.nanoTime() / 1000L;
                }
                this.videoQueueLock.notifyAll();
            }
        }
    }

    /**
     * Acts only from PREPARING: it starts the send thread, then the audio and video encoders, the
     * stats reporter and the transmitter, and moves to AUDIO_UNSTABLE. It returns false only when
     * an encoder fails to start, and then the state stays PREPARING; a failed transmitter start is
     * only logged, and every other path returns true.
     */
    public boolean start(StmtStreamSetting setting) {
        synchronized (this) {
            log.debug("StreamingController start start.");
            if (State.PREPARING.equals(state)) {

                log.debug("MediaEncoderAccess start");
                synchronized (sendFinishLock) {
                    // Cleared before the thread starts so that stop waits for this run rather than
                    // an earlier one.
                    this.sendThreadFinished = false;
                }
                this.stopRequested = false;
                this.sendThread = new Thread() {
                    
                    @Override
                    public void run() {
                        List<SendData> videoData = new LinkedList<>();
                        List<SendData> audioData = new LinkedList<>();
                        WaitSendData waitSendData = new WaitSendData();
                        SendData data;
                        // Each pass collects the due frames under videoQueueLock, waiting between
                        // tries for the interval collectSendData computed or until an enqueue
                        // notifies. It then sends outside that lock, so producers are not blocked
                        // during transmission.
                        while (!stopRequested) {
                            synchronized (videoQueueLock) {
                                waitSendData.reset();
                                while (!collectSendData(videoData, audioData, waitSendData)) {
                                    if (stopRequested) {
                                        break;
                                    }
                                    try {
                                        videoQueueLock.wait(waitSendData.getNextIntervalMs());
                                    } catch (InterruptedException e) {
                                    }
                                    waitSendData.reset();
                                }
                            }
                            // In each pass all due video frames go out before the due audio
                            // frames, and each buffer is released right after its send.
                            Iterator<SendData> iterator = videoData.iterator();
                            while (iterator.hasNext()) {
                                data = iterator.next();

                                if (statsReporter != null) {
                                    // Metadata is forwarded only for video frames.
                                    statsReporter.sendMetaData(data.getMetadata());
                                }
                                transmitter.sendCodedData(data.getBuffer().getBuffer(), data.getSize(), data.getRtpTime(),
                                        data.getMediaType());
                                data.getBuffer().release();
                            }

                            iterator = audioData.iterator();
                            while (iterator.hasNext()) {
                                data = iterator.next();

                                transmitter.sendCodedData(data.getBuffer().getBuffer(), data.getSize(), data.getRtpTime(),
                                        data.getMediaType());
                                data.getBuffer().release();
                            }

                            // The lists are reused, so they must be empty before the next collect.
                            videoData.clear();
                            audioData.clear();
                        }
                        // Signals stop, which may be waiting up to 5 seconds for this.
                        synchronized (sendFinishLock) {
                            sendThreadFinished = true;
                            sendFinishLock.notifyAll();
                        }
                    }
                };
                this.sendThread.start();
                if (audioEncoder != null) {
                    boolean ok = audioEncoder.startRecording();
                    if (!ok) {
                        return false;
                    }
                }
                if (videoEncoder != null) {
                    boolean ok = videoEncoder.startRecording();
                    if (!ok) {
                        return false;
                    }
                }

                if (statsReporter != null) {
                    statsReporter.start(setting);
                }

                StmtResult startResult = transmitter.start();
                if (startResult.isOK() == false) {
                    log.error("StreamingController start FAILED[transmitter start. result{}].", startResult);
                }
                // Path MTU discovery runs only when StreamingManager reports a portal without a
                // packet size.
                if (StreamingManager.isPortalWithoutPacketSize()) {
                    transmitter.startPathMtuDiscovery();
                }

                setState(State.AUDIO_UNSTABLE);
            }
            log.debug("StreamingController start finished.");
            return true;
        }
    }

    /**
     * Moves the frames that are due from the queues into the given lists and stores the wait time until the next frame.
     */
    private boolean collectSendData(List<SendData> videoData, List<SendData> audioData, WaitSendData waitSendData) {
        // Without an audio anchor nothing is collected, and the send thread wakes every 22 ms.
        long nextIntervalMs = MAX_FRAME_INTERNAL_TIME_MSEC;
        if (this.firstAudioRtpTime != -1) {
            // The current position on the frames' time axis is the anchor frame time plus the
            // monotonic time elapsed since it was queued: anchor 5,000,000 µs queued at monotonic
            // 100,000 µs, with now at 130,000 µs, gives 5,030,000 µs.
            long currentTimeUs = this.firstAudioRtpTime + (System.nanoTime() / 1000L - firstAudioSystemTimeUs);
            long nextSendTime = -1;

            synchronized (this.notifyLock) {
                Iterator<SendData> iterator = videoQueue.iterator();
                SendData data;
                // The scan follows arrival order and stops at the first frame that is not yet due,
                // recording its time as the next wake-up; frames behind it wait even if their own
                // time has passed.
                while (iterator.hasNext()) {
                    data = iterator.next();
                    if (data.getSystemTimeUs() <= currentTimeUs) {
                        videoData.add(data);
                    } else {
                        nextSendTime = data.getSystemTimeUs();
                        break;
                    }
                }
                // removeAll matches on SendData.equals, which compares every field.
                videoQueue.removeAll(videoData);
            }

            synchronized (this.audioQueueLock) {
                Iterator<SendData> iterator = audioQueue.iterator();
                SendData data;
                while (iterator.hasNext()) {
                    data = iterator.next();
                    if (data.getSystemTimeUs() <= currentTimeUs) {
                        audioData.add(data);
                    } else {
                        // Keeps the earlier of the pending video and audio times.
                        if (nextSendTime == -1) {
                            nextSendTime = data.getSystemTimeUs();
                        } else if (nextSendTime > data.getSystemTimeUs()) {
                            nextSendTime = data.getSystemTimeUs();
                        }
                        break;
                    }
                }
                audioQueue.removeAll(audioData);
            }
            if (nextSendTime != -1) {
                // Waits until the earliest pending frame, but at least 1 ms: a frame 15,400 µs
                // ahead gives 15 ms, and one 500 µs ahead gives 1 ms.
                nextIntervalMs = Math.max(1L, (nextSendTime - currentTimeUs) / 1000);
            }
        }
        waitSendData.setNextIntervalMs(nextIntervalMs);
        // True when any frame was collected; the send thread keeps waiting while this is false.
        return !videoData.isEmpty() || !audioData.isEmpty();
    }
    // endregion

    private static final class SendData {
        /**
         * Null for frames that came through queueFrame.
         */
        private final MediaOpusMetadata metaData;
        private final PooledBuffer buffer;
        private final int size;
        /**
         * Passed to the transmitter as the frame's timestamp; systemTimeUs decides when the frame
         * is sent.
         */
        private final long rtpTime;
        private final MediaType mediaType;
        private final long systemTimeUs;
        
        public SendData(MediaOpusMetadata metaData, PooledBuffer buffer, int size, long rtpTime, MediaType mediaType,
                long systemTimeUs) {
            this.metaData = metaData;
            this.buffer = buffer;
            this.size = size;
            this.rtpTime = rtpTime;
            this.mediaType = mediaType;
            this.systemTimeUs = systemTimeUs;
        }

        @SuppressWarnings("unused")
        public PooledBuffer getBuffer() {
            return buffer;
        }

        @SuppressWarnings("unused")
        public MediaType getMediaType() {
            return mediaType;
        }

        @SuppressWarnings("unused")
        public MediaOpusMetadata getMetadata() {
            return metaData;
        }

        @SuppressWarnings("unused")
        public long getRtpTime() {
            return rtpTime;
        }

        @SuppressWarnings("unused")
        public int getSize() {
            return size;
        }

        @SuppressWarnings("unused")
        public long getSystemTimeUs() {
            return systemTimeUs;
        }
        
        @Override
        public boolean equals(Object o) {
            // Value equality over all six fields, which is what removeAll in collectSendData
            // relies on.
            if (o == this) return true;
            if (!(o instanceof SendData)) return false;
            SendData other = (SendData) o;
            if (this.getSize() != other.getSize()) return false;
            if (this.getRtpTime() != other.getRtpTime()) return false;
            if (this.getSystemTimeUs() != other.getSystemTimeUs()) return false;
            final Object this$metaData = this.getMetadata();
            final Object other$metaData = other.getMetadata();
            if (this$metaData == null ? other$metaData != null : !this$metaData.equals(other$metaData)) return false;
            final Object this$buffer = this.getBuffer();
            final Object other$buffer = other.getBuffer();
            if (this$buffer == null ? other$buffer != null : !this$buffer.equals(other$buffer)) return false;
            final Object this$mediaType = this.getMediaType();
            final Object other$mediaType = other.getMediaType();
            if (this$mediaType == null ? other$mediaType != null : !this$mediaType.equals(other$mediaType)) return false;
            return true;
        }
    
        @Override
        public int hashCode() {
            // Consistent with equals: it hashes the same fields, uses 43 for nulls and folds each
            // long's high half into its low half.
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.getSize();
            final long $rtpTime = this.getRtpTime();
            result = result * PRIME + (int) ($rtpTime >>> 32 ^ $rtpTime);
            final long $systemTimeUs = this.getSystemTimeUs();
            result = result * PRIME + (int) ($systemTimeUs >>> 32 ^ $systemTimeUs);
            final Object $metaData = this.getMetadata();
            result = result * PRIME + ($metaData == null ? 43 : $metaData.hashCode());
            final Object $buffer = this.getBuffer();
            result = result * PRIME + ($buffer == null ? 43 : $buffer.hashCode());
            final Object $mediaType = this.getMediaType();
            result = result * PRIME + ($mediaType == null ? 43 : $mediaType.hashCode());
            return result;
        }
    
        @Override
        public String toString() {
            return "StreamingController.OpusSendData(mMetaData=" + this.getMetadata() + ", mBuffer=" + this.getBuffer() + ", mSize=" + this.getSize() + ", mRtpTime=" + this.getRtpTime() + ", mMediaType=" + this.getMediaType() + ", mSystemTimeUs=" + this.getSystemTimeUs() + ")";
        }
    }

    /**
     * Mutable holder through which collectSendData hands the wait interval to the send thread; -1
     * means not yet computed, and the thread resets it before each collect.
     */
    private static class WaitSendData {
        private long nextIntervalMs;

        public WaitSendData() {
            nextIntervalMs = -1;
        }

        /**
         * Lets equals check the other object's side as well, so a subclass can decline equality.
         */
        protected boolean canEqual(Object other) {
            return other instanceof WaitSendData;
        }

        public void reset() {
            nextIntervalMs = -1;
        }

        public long getNextIntervalMs() {
            return nextIntervalMs;
        }

        public void setNextIntervalMs(long nextIntervalMs) {
            this.nextIntervalMs = nextIntervalMs;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof WaitSendData)) return false;
            WaitSendData other = (WaitSendData) o;
            if (!other.canEqual((Object) this)) return false;
            if (this.getNextIntervalMs() != other.getNextIntervalMs()) return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final long $nextIntervalMs = this.getNextIntervalMs();
            result = result * PRIME + (int) ($nextIntervalMs >>> 32 ^ $nextIntervalMs);
            return result;
        }

        @Override
        public String toString() {
            return "StreamingController.WaitSendData(mNextIntervalMs=" + this.getNextIntervalMs() + ")";
        }
    }
    
}
