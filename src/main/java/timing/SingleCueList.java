package timing;

import java.util.Collections;
import java.util.List;

import checks.Assertions;
import subtitle.Cue;
import subtitle.SubtitleTimeline;

/**
 * A {@link SubtitleTimeline} with a single event at time zero, from which on the same list of
 * {@link Cue}s is returned.
 */
/* package */ final class SingleCueList implements SubtitleTimeline {

  private final List<Cue> cues;

  /** @param cues The cues returned for every non-negative time. */
  public SingleCueList(List<Cue> cues) {
    this.cues = cues;
  }

  /**
   * The only event is index 0 at time zero. It is "next" only for negative times.
   */
  @Override
  public int getNextEventTimeIndex(long timeUs) {
    // -1: no later event.
    return timeUs < 0 ? 0 : -1;
  }

  @Override
  public long getEventTime(int index) {
    Assertions.checkArgument(index == 0);
    return 0;
  }

  @Override
  public int getEventCount() {
    return 1;
  }

  @Override
  public List<Cue> getCues(long timeUs) {
    // Before time zero there are no cues. From zero on, the same list is always returned.
    return timeUs >= 0 ? cues : Collections.emptyList();
  }

}
