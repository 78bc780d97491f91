/*
 * Gives each read buffer a timestamp in microseconds on a grid of fixed periods taken from
 * System.nanoTime(), one period per 4096 bytes of stereo 16-bit audio. Timestamps advance by
 * exactly one period per call, unless they drift at least skipCount periods from the current slot.
 */
package app.audio2;

import logging.Logger2;
import logging.LoggerFactory;

class ReadClock {
    private static final Logger2 log = LoggerFactory.getLogger(ReadClock.class);

    private final double periodMicros;
    /** 次のエントリ */
    private double nextSlot;
    /** リカバリ時のスキップ数 */
    private double skipCount;

    /**
     * コンストラクタ。
     *
     * @param sampleRatePerSec サンプルレート
     * @param bufferSize       リード/ライトするバッファサイズ
     */
    ReadClock(int sampleRatePerSec, int bufferSize) {
        // データ読込頻度
        double reqSampleStepsPerSec =
                sampleRatePerSec * 2 * 2.0 /* chan */;
        // For 48000 Hz and 4096 bytes: 192000 bytes/s ÷ 4096 = 46.875 reads/s, a period of
        // 21333.33 µs.
        double reqStepsPerSec = reqSampleStepsPerSec / bufferSize;
        // 欲しい刻み時間
        periodMicros = 1.0E+6 /* micros */ / reqStepsPerSec;
        // -1 marks the clock as unstarted; the first nextReadTime() starts it two periods before
        // the current slot.
        nextSlot = -1;
        skipCount = 30.0;
    }

    /**
     * 現在時刻をマイクロ秒で返す。
     *
     * @return 現在時刻（マイクロ秒）
     */
    private double currentTimeSlot() {
        double nano = System.nanoTime() / 1000.0;
        return Math.floor(nano / periodMicros) * periodMicros;
    }

    /**
     * {@link #periodMicros}を返す。
     *
     * @return 刻み時間（マイクロ秒）
     */
    double getPeriod() {
        return periodMicros;
    }

    /**
     * 次の読込時刻を返す。
     *
     * @return 読込時刻（マイクロ秒）、無効な場合は-1
     */
    long nextReadTime() {
        if (0 <= nextSlot) {
            nextSlot += periodMicros;
            double actualSlot = nextSlot;

            // AudioRecordのリードが遅いか、読み取るタイミングが悪いと
            // 変な時刻を返してしまうことがある。
            // その対策として、サンプルが期待される時刻からn刻み以上ずれていたら
            // 遅れている場合は現在時刻に合わせ、進んでいる場合はそのデータを無効にする。
            double now = currentTimeSlot();
            double skip = Math.abs((now - actualSlot) / periodMicros);
            // When behind by the tolerance or more, the clock jumps to the current slot. When
            // ahead, it undoes the step and returns -1 so the buffer is dropped; with skipCount 30
            // the threshold is about 640 ms.
            if (skipCount <= skip) {
                if (actualSlot < now) {
                    log.warn("" + skip + " Audio Read skipped.");
                    nextSlot = now;
                    actualSlot = nextSlot;
                } else {
                    log.error("too much Audio Data Read.");
                    nextSlot -= periodMicros;
                    return -1;
                }
            }
            return (long) actualSlot;
        } else {
            nextSlot = currentTimeSlot() - periodMicros * 2;
            return (long) nextSlot;
        }
    }

    /**
     * オフセットからスキップ判定数を更新する。
     *
     * @param offsetReadedCount               オフセット数
     */
    void setSkipReadCount(double offsetReadedCount) {
        // The tolerance becomes two periods beyond the measured lead, e.g. a lead of 4 gives 6.
        skipCount = 2.0 + offsetReadedCount;
        log.debug("updateSkipReadCount offsetReadedCount[{}] skipReadNum[{}]", offsetReadedCount,
                skipCount);
    }
}
