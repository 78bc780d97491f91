/*
 * Serves cues from parallel arrays, where times[i] is the timestamp for cues[i] and a cue slot may
 * be null. d maps a position to the index from x_2.c, turning times.length into -1. h looks an
 * index up with x_2.d and returns that single cue or an empty list.
 */
package text.cues;

import e2.e_2;

import java.util.Collections;
import java.util.List;

import q2.x_2;

final class CueTimeline implements e_2 {

    private final e2.b_2[] cues;

    private final long[] times;

    public CueTimeline(e2.b_2[] cues, long[] times) {
        this.cues = cues;
        this.times = times;
    }

    @Override
    public int d(long positionUs) {
        int index = x_2.c(times, positionUs, false, false);
        return index < times.length ? index : -1;
    }

    @Override
    public long g(int index) {
        // Both checks run before the array read, so g rejects an index outside 0 to times.length -
        // 1.
        q2.a_2.a(index >= 0);
        q2.a_2.a(index < times.length);
        return times[index];
    }

    @Override
    public List<e2.b_2> h(long timeUs) {
        int index = x_2.d(times, timeUs, true, false);
        if (index != -1 && cues[index] != null) {
            return Collections.singletonList(cues[index]);
        }
        return Collections.emptyList();
    }

    @Override
    public int r() {
        return times.length;
    }

}
