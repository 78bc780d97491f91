/*
 * Mutable bitrate range holder; Lombok generates prefix-less accessors, equals, hashCode and
 * toString, and the no-arg constructor leaves every field false or zero.
 */
package jp.co.draratro.promobile.streamingsdk;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(prefix = "m")
public class StmtBitrateRange {
   private boolean mEnabled;
   private int mMinValue;
   private int mMaxValue;
   private int mStep;

   public StmtBitrateRange(boolean enabled, int minValue, int maxValue, int step) {
      this.mEnabled = enabled;
      this.mMinValue = minValue;
      this.mMaxValue = maxValue;
      this.mStep = step;
   }
}
