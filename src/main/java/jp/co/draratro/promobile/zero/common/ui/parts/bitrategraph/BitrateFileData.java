/*
 * Holds one immutable bitrate sample, or an end marker when hasData() is false, for
 * BitrateFileWriter's queue, and turns it into one CSV line. toCsvBytes writes duration, target
 * bitrate, bitrate and QoS loss in that order and leaves out the data flag. equals and hashCode
 * compare all five fields, so two markers built from the same values are equal.
 */
package jp.co.draratro.promobile.zero.common.ui.parts.bitrategraph;

import logging.Logger2;
import logging.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * 帯域使用率の履歴をファイルに書きだす為の元データ格納ラッパークラス
 */

final class BitrateFileData {
    private final static Logger2 LOG = LoggerFactory.getLogger(BitrateFileData.class);

    /**
     * False marks a no-data entry; BitrateFileWriter ends its write loop when it takes one instead
     * of writing a line.
     */
    private final boolean mData;
    private final long mDurationUsec;
    private final int mTargetBitrate;
    private final int mBitrate;
    private final float mQosLoss;

    /** コンストラクタ
     *
     * @param data 有効な Bitrate(QosLoss) データである場合は true.無効な場合は false を設定する。
     * @param durationUsec Duration（usec）
     * @param targetBitrate target bitrate (bps)
     * @param bitrate Bitrate(bps)
     * @param qosLoss Qos 損失
     */
    public BitrateFileData(boolean data, long durationUsec, int targetBitrate, int bitrate, float qosLoss) {
        this.mData = data;
        this.mDurationUsec = durationUsec;
        this.mTargetBitrate = targetBitrate;
        this.mBitrate = bitrate;
        this.mQosLoss = qosLoss;
    }

    public boolean hasData() {
        return mData;
    }

    public long getDurationUsec() {
        return mDurationUsec;
    }

    public int getTargetBitrate() {
        return mTargetBitrate;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public float getQosLoss() {
        return mQosLoss;
    }

    /**
     * CSV 形式の byte[] を返却する
     * <p>
     *    <ol>
     *        <li>Duration(usec) [long]</li>
     *        <li>target bitrate [int]</li>
     *        <li>Bitrate(bps) [int]</li>
     *        <li>QosLoss [float]</li>
     *    </ol>
     * </p>
     *
     * @return CSV 形式の byte[]
     */
    byte[] toCsvBytes() {
        // Locale.ENGLISH fixes '.' as the decimal separator whatever the device locale, and %f
        // always prints six decimals, e.g. (1000000, 500000, 480000, 0.25f) gives
        // "1000000,500000,480000,0.250000\n".
        return (String.format(Locale.ENGLISH, "%d,%d,%d,%f", mDurationUsec, mTargetBitrate, mBitrate, mQosLoss) + "\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof BitrateFileData)) return false;
        BitrateFileData other = (BitrateFileData) o;
        if (this.hasData() != other.hasData()) return false;
        if (this.getDurationUsec() != other.getDurationUsec()) return false;
        if (this.getTargetBitrate() != other.getTargetBitrate()) return false;
        if (this.getBitrate() != other.getBitrate()) return false;
        // Float.compare counts NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the floatToIntBits value used in hashCode.
        if (Float.compare(this.getQosLoss(), other.getQosLoss()) != 0) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Distinct constants for true and false keep the flag in the hash.
        result = result * PRIME + (this.hasData() ? 79 : 97);
        final long $durationUsec = this.getDurationUsec();
        // Folds the 64-bit duration into an int by XOR-ing its upper and lower halves.
        result = result * PRIME + (int)($durationUsec ^ ($durationUsec >>> 32));
        result = result * PRIME + this.getTargetBitrate();
        result = result * PRIME + this.getBitrate();
        result = result * PRIME + Float.floatToIntBits(this.getQosLoss());
        return result;
    }

    @Override
    public String toString() {
        return "BitrateFileData(mData=" + this.hasData() + ", mDurationUsec=" + this.getDurationUsec() + ", mTargetBitrate=" + this.getTargetBitrate() + ", mBitrate=" + this.getBitrate() + ", mQosLoss=" + this.getQosLoss() + ")";
    }
}
