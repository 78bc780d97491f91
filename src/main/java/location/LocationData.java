/*
 * Holds the latest position fix and an availability flag, plus a one-shot latch that lets a reader
 * wait for the first fix after a reset. reset clears the values, releases any waiter and arms a
 * new latch. update copies a fix in, releases the latch and marks the data available. The copy
 * constructor takes a snapshot that has no latch.
 */
package location;

import android.location.Location;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

import logging.Logger2;
import logging.LoggerFactory;

@Data
public class LocationData {

  private static final Logger2 log = LoggerFactory.getLogger(LocationData.class);
  /**
   * 時刻(ﾐﾘ秒)
   */
  private long timeMilliSeconds;
  /**
   * 緯度
   */
  private double latitude;
  /**
   * 経度
   */
  private double longitude;
  /**
   * 取得可能ﾌﾗｸﾞ
   */
  private boolean isAvailable;
  /**
   * ﾗｯﾁ
   */
  @Setter(AccessLevel.NONE)
  private CountDownLatch mLatch;

  LocationData() {
    reset();
  }

  LocationData(LocationData locationData) {
    // With a null source, every field keeps its Java default and the latch stays null.
    if (locationData != null) {
      setLatitude(locationData.getLatitude());
      setLongitude(locationData.getLongitude());
      setTimeMilliSeconds(locationData.getTimeMilliSeconds());
      setAvailable(locationData.isAvailable());
      // Copies have no latch, so update and awaitLatch belong only to the live instance that the
      // provider keeps.
      mLatch = null;
    }

  }

  public final void reset() {
    setLatitude(0.0);
    setLongitude(0.0);
    setTimeMilliSeconds(0L);
    setAvailable(false);
    // Counting down the old latch releases any thread blocked in awaitLatch before the latch is
    // replaced, so a reset never leaves a reader waiting on a latch it can no longer see.
    if (null != mLatch) {
      mLatch.countDown();
    }
    this.mLatch = new CountDownLatch(1);
  }

  void update(Location location) {
    if (null != location) {
      setLatitude(location.getLatitude());
      setLongitude(location.getLongitude());
      setTimeMilliSeconds(location.getTime());
      // Only the first fix after a reset opens the latch; later fixes find its count already zero.
      if (0L < mLatch.getCount()) {
        mLatch.countDown();
      }
      setAvailable(true);
    }
  }

  void awaitLatch() {
    try {
      // Waits at most 1000 ms and ignores the timeout result, so the caller goes on with whatever
      // is held, possibly the reset zeros with isAvailable false.
      mLatch.await(1000, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      log.warn(e.getMessage(), e);
    }
  }

  /**
   * 時刻(秒)
   * @return 時刻(秒)
   */
  public double getTimeSeconds() {
    // Example: 1500 ms gives 1.5 seconds.
    return this.getTimeMilliSeconds() / 1000.0;
  }
}
