/*
 * Holds a requested bitrate and delay for a stream change, where a value of zero or less counts as
 * not set, so isSet is true only when at least one is positive; bitrate 0 with delay 200 gives
 * true.
 */
package jp.co.draratro.promobile.streamingsdk;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EqualsAndHashCode
class CcmStreamChangeSetting {
    @Getter @Setter private long bitrate;
    @Getter @Setter private long delay;

    public CcmStreamChangeSetting(long bitrate, long delay) {
        setBitrate(bitrate);
        setDelay(delay);
    }

    public CcmStreamChangeSetting(CcmStreamChangeSetting setting) {
        setBitrate(setting.getBitrate());
        setDelay(setting.getDelay());
    }

    public boolean isSet() {
        return ((getBitrate() > 0) || (getDelay() > 0));
    }

    @Override
    public String toString() {
        return "CcmStreamChangeSetting(mBitrate=" + getBitrate() + ", mDelay=" + getDelay() + ")";
    }

}
