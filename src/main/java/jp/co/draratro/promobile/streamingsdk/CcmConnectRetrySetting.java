/*
 * Tracks a retry policy as a maximum, a fixed wait in seconds and a running counter that callers
 * advance with incrementCounter and clear with resetCounter. Unlike the other-endpoint setting,
 * the copy constructor carries the counter over, so a copy resumes where its source stopped.
 */
package jp.co.draratro.promobile.streamingsdk;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EqualsAndHashCode
class CcmConnectRetrySetting {
    @Getter private long max;
    @Getter private long intervalSeconds;
    @Getter @Setter private long counter;

    public CcmConnectRetrySetting() {
        setMax(0);
        setIntervalSeconds(0);
        setCounter(0);
    }

    public CcmConnectRetrySetting(long max, long intervalSeconds) {
        setMax(max);
        setIntervalSeconds(intervalSeconds);
        setCounter(0);
    }

    public CcmConnectRetrySetting(CcmConnectRetrySetting setting) {
        setMax(setting.getMax());
        setIntervalSeconds(setting.getIntervalSeconds());
        setCounter(setting.getCounter());
    }

    public void incrementCounter() {
        this.counter += 1;
    }

    public void resetCounter() {
        this.counter = 0;
    }

    /**
     * The first attempt, with counter 0, waits nothing, and every later attempt waits the full
     * interval; intervalSeconds 5 with counter 2 gives 5000.
     */
    public long getIntervalMilliseconds() {
        return (this.counter != 0) ? (this.intervalSeconds * 1000) : 0;
    }

    public boolean canRetry() {
        // -1 means unlimited retries
        if (max == -1) {
            return true;
        }

        // Zero allows no retry. With the counter at zero or more, any max below -1 also yields
        // false at the final comparison.
        if (max == 0) {
            return false;
        }

        return counter < max;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public void setIntervalSeconds(long intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
    }

    @Override
    public String toString() {
        return "CcmConnectRetrySetting(mMax=" + getMax() + ", mIntervalSeconds=" + getIntervalSeconds()
                + ", mCounter=" + getCounter() + ")";
    }

}
