/*
 * Records 48 kHz stereo 16-bit PCM on its own thread and passes each 4096-byte buffer, with start
 * and end times in microseconds, to subclass callbacks. The constructor picks an audio source.
 * start() first launches an asynchronous check of the UNPROCESSED source for external cameras, and
 * run() waits on lock for that check before recording. A failed, cancelled or erroring check
 * switches to a fallback source and adds a 90 ms time offset. Only the thread whose id matches
 * getCurrentThreadId() and is not interrupted keeps recording, and staticLock lets one instance at
 * a time hold an AudioRecord.
 */
package app.audio2;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;
import android.media.MediaRecorder.AudioSource;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;

import appconfig.GlobalDataStore;
import app.audio.ExternalDeviceType;
import jp.co.draratro.promobile.zero.common.data.classes.CameraParam;
import jp.co.draratro.promobile.zero.common.data.classes.Key;
import logging.Logger2;
import logging.LoggerFactory;

/**
 * 録音スレッド
 */
abstract class AudioRecordThread extends Thread {
    /** 外部カメラ接続時にタイムスタンプへ付加するオフセットミリ秒 */
    private static final int AUDIO_CAPTURE_OFFSET_MS = 90;
    /** 1フレームのバッファサイズ(bytes) */
    private static final int AAC_BUFFER_SIZE = 4096;

    private static final Logger2 log = LoggerFactory.getLogger(AudioRecordThread.class);
    /** 端末で一つの排他ロック用のオブジェクト */
    private static final Object staticLock = new Object();
    /** AudioSource更新時排他用オブジェクト */
    private Object lock = new Object();
    /**
     * {@link MediaRecorder.AudioSource} の値。
     */
    private int sourceType;
    /** 外部端末か？(null=内蔵カメラ) */
    private CameraParam.EXTERNAL_CONNECTION_TYPE connectionType;
    /** AudioSourceが有効かチェックするためのクラス */
    private AudioSourceValidator validator;
    /** 有効を判定できたか？ */
    private boolean validated;
    /** 有効性検証チェック中か */
    private boolean validationPending;
    /** タイムスタンプに付加するオフセットミリ秒 */
    private int offsetMillis = 0;
    /** このスレッドのID */
    private final int threadId;

    /**
     * Source detection runs here, so sourceType is fixed before start() decides whether validation
     * is needed; a null devices set leaves it at its initial 0.
     */
    AudioRecordThread(int threadId, CameraParam.EXTERNAL_CONNECTION_TYPE connectionType, Set<ExternalDeviceType> devices) {
        this.threadId = threadId;
        this.connectionType = connectionType;
        setName("AudioRecordThread " + threadId);
        detectAudioSource(devices);
    }

    /**
     * 最新のスレッドIDを取得する。
     *
     * @return スレッドID
     */
    protected abstract int getCurrentThreadId();

    /**
     * バリデーション開始を伝えるコールバック
     */
    protected abstract void onValidationStarted();

    /**
     * バリデーション完了を伝えるコールバック
     */
    protected abstract void onValidationDone();

    /**
     * バリデーション失敗を伝えるコールバック
     *
     * @param connectionType 接続タイプ
     */
    protected abstract void onValidationFailed(CameraParam.EXTERNAL_CONNECTION_TYPE connectionType);

    /**
     * 音声データ取得通知
     *
     * @param bufferSize バッファサイズ
     * @param buffer     バッファ
     * @param startTime  開始時刻
     * @param endTime    終了時刻
     */
    protected abstract void onAudioData(int bufferSize, ByteBuffer buffer, long startTime, long endTime);

    /**
     * 録音中にエラーが発生したことを通知するコールバック
     */
    protected abstract void onRecordError();

    /**
     * AudioSourceCodeを人が読める文字列に変換。
     *
     * @param sourceType AudioSource
     * @return 名前
     */
    private static String sourceName(int sourceType) {
        // Used only for log output; an unlisted value falls to the default branch with its numeric
        // code appended.
        switch (sourceType) {
            case AudioSource.MIC:
                return "MIC";
            case AudioSource.CAMCORDER:
                return "CAMCORDER";
            case AudioSource.VOICE_RECOGNITION:
                return "VOICE_RECOGNITION";
            case AudioSource.VOICE_COMMUNICATION:
                return "VOICE_COMMUNICATION";
            case AudioSource.VOICE_CALL:
                return "VOICE_CALL";
            case AudioSource.VOICE_DOWNLINK:
                return "VOICE_DOWNLINK";
            case AudioSource.VOICE_UPLINK:
                return "VOICE_UPLINK";
            case AudioSource.REMOTE_SUBMIX:
                return "REMOTE_SUBMIX";
            case AudioSource.DEFAULT:
                return "DEFAULT";
            case AudioSource.UNPROCESSED:
                return "UNPROCESSED";
            case AudioSource.VOICE_PERFORMANCE:
                return "VOICE_PERFORMANCE";
            default:
                return "UNKNOWN AUDIO SOURCE [" + sourceType + "]";
        }
    }

    /**
     * A pending check is cancelled before the interrupt flag is set; the interrupt also ends a
     * wait in awaitValidation, after which isLatestThread() returns false and run() exits.
     */
    @Override
    public void interrupt() {
        cancelValidation();
        super.interrupt();
    }

    /**
     * Validation must begin before the thread runs, because run() blocks in awaitValidation until
     * validated is set or 10 seconds pass.
     */
    @Override
    public void start() {
        startValidation();
        super.start();
    }

    /**
     * 音声入力の有効性チェックをキャンセルする。
     */
    private void cancelValidation() {
        // Holding lock keeps this from overlapping startValidation creating the validator or
        // awaitValidation clearing it; once validated is true or the validator is gone, nothing is
        // cancelled.
        synchronized (lock) {
            if (!validated && null != validator) {
                log.debug("[{}] cancel audiosource validation. ", threadId);
                validator.cancel();
            }
        }
    }

    /**
     * Returns false for CAMCORDER and VOICE_PERFORMANCE, the two sources setExternalSourceType
     * falls back to; CAMCORDER is also what detectAudioSource picks when no devices are known.
     */
    public boolean isSourceUsable() {
        return sourceType != AudioSource.CAMCORDER && sourceType != AudioSource.VOICE_PERFORMANCE;
    }

    /**
     * 録音スレッド処理。
     */
    @Override
    public void run() {
        // 有効性の判定が完了するのを待つ。
        awaitValidation();

        // A thread superseded or interrupted during the wait still calls finishValidation, so a
        // started check gets its onValidationDone.
        if (!isLatestThread()) {
            log.debug("{} Audio Record Thread. not target thread. exit before processing.", threadId);
            finishValidation();

            return;
        }
        // 優先度を上げる
        android.os.Process.setThreadPriority(-1);

        // AAC BufferSize
        int sampleRateInHz = 48000;
        // 48000 Hz, two channels and two bytes per sample make one 4096-byte buffer hold 1024
        // frames, about 21.33 ms of audio.
        int chanelConfig = AudioFormat.CHANNEL_IN_STEREO;
        int channelNum = 2;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        // The AudioRecord buffer is rounded to whole 4096-byte units plus one spare, then doubled:
        // a minimum of 3840 bytes gives 1 unit and 8192 bytes, while a minimum of 8192 gives 3
        // units and 24576 bytes.
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, chanelConfig, audioFormat);

        // AudioRecord 用に大きめのバッファにする
        int readerDevideNum = minBufferSize / AAC_BUFFER_SIZE + 1; // 基準値の割り算で超過分を吸収

        // byteBuffer receives raw reads; OutputBuffer is cleared and refilled for every callback,
        // so a receiver of onAudioData must consume or copy it before the next buffer is produced.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(AAC_BUFFER_SIZE);
        ByteBuffer OutputBuffer = ByteBuffer.allocateDirect(AAC_BUFFER_SIZE);

        // Silence sent in place of captured data while muting is on; a zero byte pair is a zero
        // sample in 16-bit PCM.
        byte[] muteBuffer = new byte[AAC_BUFFER_SIZE];
        Arrays.fill(muteBuffer, (byte) 0x00);

        log.debug("{} Audio Offset Millsec.[{}]", threadId, offsetMillis);

        // staticLock is shared by every instance, so a newer thread blocks here until an older one
        // has released its AudioRecord; the latest-thread test is repeated inside because the
        // current id may have changed during that wait.
        synchronized (staticLock) {
            log.debug(threadId + " Audio Record Thread Start.");
            if (!isLatestThread()) {
                log.debug("{} Audio Record Thread. not target thread. exit before processing.", threadId);
                finishValidation();

                return;
            }

            // Same rate and buffer size as the recorder, giving a clock period of 21333.33 µs.
            ReadClock clock = new ReadClock(sampleRateInHz, AAC_BUFFER_SIZE);

            AudioRecord audioRecord = null;

            try {
                log.info("create AudioRecord. AudioSource=[{}]", sourceName(sourceType));

                audioRecord = new AudioRecord(sourceType, sampleRateInHz, chanelConfig, audioFormat,
                        readerDevideNum * AAC_BUFFER_SIZE * 2)   // バッファサイズなるべく大きめ
                ;
                // Construction or start failures surface as runtime exceptions, which the catch
                // below reports through onRecordError.
                audioRecord.startRecording();

                // Muting is read once, so changing Key.MUTING does not affect a thread that is
                // already recording.
                boolean mute = GlobalDataStore.getBoolean(Key.MUTING, false);

                AudioTimestamp timeStamp = new AudioTimestamp();
                // interval is the clock period truncated to 21333 µs. realReadedCount counts every
                // read call, queuedFrameCount counts every full buffer processed, and
                // offsetReadedCountForInternal holds the lead of the device frame position over
                // those reads.
                long interval = (long) clock.getPeriod();
                int realReadedCount = 0;
                int queuedFrameCount = 0;
                int offsetReadedCountForInternal = 0;
                boolean bFirst = true;

                while (true) {
                    if (!isLatestThread()) {
                        log.info("{} Audio Record Thread. runLoop quit.", threadId);

                        break;
                    } else {
                        byteBuffer.clear();
                        int readBaytes = audioRecord.read(byteBuffer, AAC_BUFFER_SIZE);
                        realReadedCount++;

                        // A negative error code ends recording and is reported.
                        if (readBaytes < 0) {
                            log.error("{} Audio Record Thread. read error [{}].", threadId, readBaytes);
                            onRecordError();
                            break;
                        }

                        // Partial reads are dropped whole, yet they still count in
                        // realReadedCount. A read of 0 passes this check and queues nothing.
                        if (readBaytes % AAC_BUFFER_SIZE != 0) {
                            continue;
                        }

                        // The device timestamp is queried on each full read until a lead is found
                        // or bFirst is cleared. Example: framePosition 5120 gives 5120 / 1024 = 5
                        // buffers; with realReadedCount 1 the lead is 4. A zero or negative
                        // difference leaves the lead at 0, so the query repeats.
                        if (bFirst
                                && offsetReadedCountForInternal == 0
                                && audioRecord.getTimestamp(timeStamp, AudioTimestamp.TIMEBASE_MONOTONIC) == AudioRecord.SUCCESS) {
                            // 取得済みオフセットカウント 1バッファ = 1024フレーム = 約21mSec精度
                            int internalReadedCount = (int) (timeStamp.framePosition / (AAC_BUFFER_SIZE / (channelNum * 2)));

                            int offsetReadedCount = internalReadedCount - realReadedCount;
                            if (offsetReadedCount > 0) {
                                log.debug("AudioThread.run framePosition[{}] internalReadedCount[{}] realReadedCount" +
                                                "[{}] offsetReadedCountForInternal[{}]",
                                        timeStamp.framePosition, internalReadedCount, realReadedCount,
                                        offsetReadedCount);
                                offsetReadedCountForInternal = offsetReadedCount;
                            }
                        }

                        // バッファサイズ有効個数ループ
                        for (int i = 0; i < readBaytes / AAC_BUFFER_SIZE; i++) {
                            // Selects buffer i within byteBuffer so put() copies exactly 4096
                            // bytes; a read returns at most AAC_BUFFER_SIZE bytes, so this loop
                            // runs once per full read.
                            byteBuffer.position(i * AAC_BUFFER_SIZE);
                            byteBuffer.limit(byteBuffer.position() + AAC_BUFFER_SIZE);

                            // 出力バッファ準備
                            OutputBuffer.clear();

                            // 出力バッファに音声フレームデータをコピー
                            if (mute) {
                                OutputBuffer.put(muteBuffer);
                            } else {
                                OutputBuffer.put(byteBuffer);
                            }

                            // A copy shorter than a full buffer stops processing of this read
                            // without a callback.
                            if (AAC_BUFFER_SIZE != OutputBuffer.position()) {
                                log.warn("illegal buffer size=" + OutputBuffer.position());
                                break;
                            }

                            // ------------------------------
                            // 音声フレームキューイング処理
                            // ------------------------------
                            // フレーム保持時間を算出
                            long now = clock.nextReadTime();

                            // 無効値ではないときだけ音声データを通知する。
                            if (0 <= now) {
                                // Reached only when the clock accepted the buffer; a -1 from
                                // nextReadTime drops it. The start time moves back by the lead and
                                // forward by offsetMillis: a lead of 4 gives 4 × 21333 = 85332 µs
                                // earlier, and a fallback external source adds 90000 µs. The end
                                // time is now + interval, without these adjustments.
                                long offsetTime_us = (long) (offsetReadedCountForInternal * interval);
                                long startTimeUs = now - offsetTime_us + offsetMillis * 1000;

                                onAudioData(AAC_BUFFER_SIZE, OutputBuffer, startTimeUs, now
                                        + interval);

                                // 先頭フレームでバリデーション完了
                                if (0 == queuedFrameCount) {
                                    // Validation is reported done on the first delivered buffer;
                                    // the finally block covers threads that deliver none.
                                    finishValidation();
                                }
                            }
                            // Counted even when the clock rejected the buffer.
                            queuedFrameCount++;

                            // オフセットが判明したか、10秒(マイクロ秒)経過したらスキップ判定数を更新する
                            if (bFirst && (0 != offsetReadedCountForInternal
                                    || queuedFrameCount * interval > 10000000L)) {
                                // The first-buffer phase ends once a lead is known or after more
                                // than 10 s of frames: with interval 21333 that is frame 469 (469
                                // × 21333 = 10,005,177 µs). The clock's tolerance then becomes 2 +
                                // lead, e.g. 6 periods for a lead of 4, instead of its initial 30.
                                bFirst = false; // 初回バッファ処理後

                                clock.setSkipReadCount(offsetReadedCountForInternal);
                            }
                        }
                    }
                }
            } catch (RuntimeException e) {
                // 開始に失敗した場合等に発生する。
                log.error(e.getMessage(), e);
                // Covers constructor and startRecording failures as well as runtime errors in the
                // loop or callbacks; other exceptions are only logged.
                onRecordError();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            } finally {
                if (null != audioRecord) {
                    try {
                        // stop() is called only on an initialized recorder, while release() runs
                        // in any case; an IllegalStateException from either is reported as a
                        // record error.
                        if (AudioRecord.STATE_INITIALIZED == audioRecord.getState()) {
                            log.info("AudioThread[{}] AudioRecord Stop Begin.", threadId);
                            audioRecord.stop();
                            log.info("AudioThread[{}] AudioRecord Stop End.", threadId);
                        }
                        audioRecord.release();
                        log.info("AudioThread[{}] AudioRecord Released.", threadId);
                    } catch (IllegalStateException e) {
                        log.warn(e.getMessage(), e);
                        onRecordError();
                    }
                }


                // Runs on every exit path once the lock is held, so a pending validation is closed
                // even when recording failed.
                finishValidation();
            }
            log.debug(threadId + " Audio Record Thread End.");
        }
    }

    /**
     * Checked before recording and on every read, so a newer thread id or an interrupt stops the
     * loop within one buffer read.
     */
    boolean isLatestThread() {
        if (threadId != getCurrentThreadId()) {
            log.info("Audio Record Thread. this thread[{}] is not latest[{}].", threadId,
                    getCurrentThreadId());
            return false;
        }

        if (isInterrupted()) {
            log.info("Audio Record Thread. thread interrupted.");
            return false;
        }
        return true;
    }

    private boolean isExternal() {
        return null != connectionType;
    }

    /**
     * {@link AudioRecordThread#validated}をtrueにする。
     */
    private void signalValidated() {
        // notifyAll under lock wakes run() from awaitValidation; validated stays true, so any
        // later awaitValidation does not wait.
        synchronized (lock) {
            validated = true;
            lock.notifyAll();
        }
    }

    /**
     * Called from validator callbacks when UNPROCESSED is not kept: UVC maps to CAMCORDER, HDMI to
     * VOICE_PERFORMANCE, and other types keep the current source. Every external type gets the 90
     * ms offset.
     */
    private void setExternalSourceType() {
        if (isExternal()) {
            Integer before = sourceType;
            switch (connectionType) {
                case UVC:
                    sourceType = AudioSource.CAMCORDER;
                    log.info("audiosource changed [{}]->[{}]", sourceName(before), sourceName(sourceType));
                    break;
                case HDMI:
                    sourceType = AudioSource.VOICE_PERFORMANCE;
                    log.info("audiosource changed [{}]->[{}]", sourceName(before), sourceName(sourceType));
                    break;
                default:
                    break;
            }
            offsetMillis = AUDIO_CAPTURE_OFFSET_MS;
        } else {
            log.error("not external camera.");
        }
    }

    /**
     * 有効性チェック中の場合、完了通知する。
     */
    private void finishValidation() {
        // Ensures onValidationDone fires at most once per started validation, however many exit
        // paths call it.
        if (validationPending) {
            validationPending = false;
            onValidationDone();
        }
    }

    /**
     * With no devices and no external connection this selects CAMCORDER. An external connection
     * selects UNPROCESSED, which startValidation then checks; otherwise MIC is used. A null set
     * returns before logging and leaves sourceType unchanged.
     */
    private void detectAudioSource(Set<ExternalDeviceType> devices) {
        if (null == devices) {
            return;
        }
        // 外部Camera以外でcameraDeviceの情報が無いときは端末内蔵マイクのみ使う。
        if (devices.isEmpty() && !isExternal()) {
            // 標準
            sourceType = MediaRecorder.AudioSource.CAMCORDER;
        } else {
            log.info("Detected External Audio. Device=" + Arrays.toString(
                    devices.toArray(new ExternalDeviceType[]{})));
            if (isExternal()) {
                // 外部カメラの場合は外部入力とみなす。
                sourceType = AudioSource.UNPROCESSED;
            } else {
                // BuildInCameraの場合、(Front、Back)どちらも共通のマイクを使う。
                sourceType = AudioSource.MIC;
            }
        }
        log.info("[{}] set AudioSource {}", threadId, sourceName(sourceType));
    }

    /**
     * Only external connections using UNPROCESSED are checked. Internal connections are marked
     * validated at once, so run() does not wait. An external connection with any other source
     * neither validates nor sets validated, so run() waits the full 10 seconds.
     */
    private void startValidation() {
        if (isExternal()) {
            if (sourceType == AudioSource.UNPROCESSED) {
                synchronized (lock) {
                    if (null != validator) {
                        return;
                    }

                    validationPending = true;
                    onValidationStarted();

                    log.info("[{}] audiosource validate start.", threadId);
                    // Each outcome ends in signalValidated; only a negative result also calls
                    // onValidationFailed with the connection type.
                    validator = new AudioSourceValidator() {
                        @Override
                        protected void onResult(boolean valid) {
                            log.info("[{}] audiosource is [{}]", threadId,
                                    valid ? "valid" : "INVALID");
                            if (!valid) {
                                setExternalSourceType();
                                onValidationFailed(connectionType);
                            }
                            signalValidated();
                        }

                        @Override
                        protected void onCancelled() {
                            log.warn("[{}] audiosource validate canceled. ", threadId);
                            setExternalSourceType();
                            signalValidated();
                        }

                        @Override
                        protected void onFailure() {
                            log.error("[{}] audiosource validate error. ", threadId);
                            setExternalSourceType();
                            signalValidated();
                        }
                    };
                    validator.startValidation(AudioSource.UNPROCESSED, 200, 10);
                }
            }
        } else {
            // 内蔵マイクは有効性チェックしない。
            validated = true;
        }
    }

    /**
     * validatorがvalidated=trueにするまで待機する。
     */
    private void awaitValidation() {
        // Waits once for up to 10 seconds, then proceeds whether validated or not; with the
        // validator cleared, a later interrupt no longer cancels anything. An InterruptedException
        // restores the interrupt flag, so isLatestThread() ends the run.
        synchronized (lock) {
            if (!validated) {
                try {
                    lock.wait(10000L);
                } catch (InterruptedException ignore) {
                    Thread.currentThread().interrupt();
                }
            }
            if (null != validator) {
                validator = null;
            }
        }
    }
}
