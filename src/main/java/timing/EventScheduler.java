package timing;

import checks.Assertions;
import subtitle.SubtitleDecoder;
import subtitle.SubtitleInputBuffer;
import subtitle.SubtitleOutputBuffer;
import subtitle.SubtitleTimeline;

import java.util.ArrayDeque;
import java.util.PriorityQueue;

/**
 * Base class for SubtitleDecoder implementations that keeps pending input buffers and hands
 * them to the subclass in order of their time.
 */
/* package */ abstract class EventScheduler implements SubtitleDecoder {

  /** Number of input buffers in the pool. */
  private static final int MAX_EVENTS = 10;
  /** Number of output buffers in the pool. */
  private static final int NUM_OUTPUT_BUFFERS = 2;

  /** Pool of input buffers. */
  private final ArrayDeque<TimedBuffer> pool;
  /** Pool of output buffers. */
  private final ArrayDeque<SubtitleOutputBuffer> outputPool;
  /**
   * Queued input buffers, sorted by ascending {@link TimedBuffer#timeUs} then sequence;
   * end-of-stream buffers come last.
   */
  private final PriorityQueue<TimedBuffer> scheduled;

  // Shared state.
  private TimedBuffer current;
  private long timeUs;
  private long nextSequence;

  /** Creates a new instance. */
  public EventScheduler() {
    // Every input buffer comes from this fixed pool of MAX_EVENTS, so at most ten can be queued or
    // held at once.
    pool = new ArrayDeque<>();
    for (int i = 0; i < MAX_EVENTS; i++) {
      pool.add(new TimedBuffer());
    }
    outputPool = new ArrayDeque<>();
    for (int i = 0; i < NUM_OUTPUT_BUFFERS; i++) {
      outputPool.add(new RecycledOutput());
    }
    scheduled = new PriorityQueue<>();
  }

  // SubtitleDecoder implementation.

  @Override
  public void setPositionUs(long timeUs) {
    this.timeUs = timeUs;
  }

  /**
   * Returns every scheduled buffer and the one the caller holds to the pool. Output buffers
   * already handed out come back only through their own release.
   */
  @Override
  public void flush() {
    nextSequence = 0;
    timeUs = 0;
    while (!scheduled.isEmpty()) {
      recycle(scheduled.poll());
    }
    if (current != null) {
      recycle(current);
      current = null;
    }
  }

  @Override
  public void release() {}

  @Override
  public SubtitleInputBuffer dequeueInputBuffer() {
    // Only one input buffer may be out at a time. A second dequeue before queueInputBuffer fails
    // this check.
    Assertions.checkState(current == null);
    if (pool.isEmpty()) {
      return null;
    }
    current = pool.pollFirst();
    return current;
  }

  @Override
  public SubtitleOutputBuffer dequeueOutputBuffer() {
    // Checked before polling, so no scheduled input is consumed while no output buffer is free.
    if (outputPool.isEmpty()) {
      return null;
    }
    // Only buffers at or before the position from setPositionUs are handled. End-of-stream sorts
    // last, so it surfaces only when no other buffer remains.
    while (!scheduled.isEmpty() && scheduled.peek().timeUs <= timeUs) {
      TimedBuffer buffer = scheduled.poll();
      if (buffer.isEndOfStream()) {
        SubtitleOutputBuffer outputBuffer = outputPool.pollFirst();
        // End-of-stream flag.
        outputBuffer.setFlags(4);
        recycle(buffer);
        return outputBuffer;
      }
      processBuffer(buffer);
      // Buffers are always processed, but a timeline is emitted only when the subclass is ready.
      // Otherwise the buffer is recycled and the loop goes on.
      if (isReady()) {
        SubtitleTimeline timeline = getTimeline();
        if (!buffer.isDecodeOnly()) { // Drop streams of data marked as decode-only.
          SubtitleOutputBuffer outputBuffer = outputPool.pollFirst();
          outputBuffer.setContent(buffer.timeUs, timeline, Long.MAX_VALUE);
          recycle(buffer);
          return outputBuffer;
        }
      }
      recycle(buffer);
    }
    return null;
  }

  @Override
  public void queueInputBuffer(SubtitleInputBuffer inputBuffer) {
    Assertions.checkArgument(inputBuffer == current);
    // Decode-only input is returned to the pool at once and never reaches processBuffer.
    if (!inputBuffer.isDecodeOnly()) {
      // The rising sequence number breaks ties between equal times, so such buffers come out in
      // queue order.
      current.sequenceNumber = nextSequence++;
      scheduled.add(current);
    } else {
      recycle(current);
    }
    current = null;
  }

  // Methods for subclasses.

  /**
   * Returns the {@link SubtitleTimeline} for the buffers processed so far in
   * {@link #processBuffer}.
   */
  protected abstract SubtitleTimeline getTimeline();

  /** Processes an input buffer whose time has been reached. */
  protected abstract void processBuffer(SubtitleInputBuffer buffer);

  /**
   * Indicates whether the decoder can produce timelines to emit. If not, the buffers will be
   * recycled without the timeline being emitted.
   */
  protected abstract boolean isReady();

  /**
   * Recycles an output buffer.
   */
  protected void recycleOutput(SubtitleOutputBuffer outputBuffer) {
    outputBuffer.clear();
    outputPool.add(outputBuffer);
  }

  // Internal logic.

  private void recycle(TimedBuffer buffer) {
    buffer.clear();
    pool.add(buffer);
  }

  private static final class TimedBuffer extends SubtitleInputBuffer
      implements Comparable<TimedBuffer> {

    private long sequenceNumber;

    @Override
    public int compareTo(TimedBuffer that) {
      // End-of-stream sorts after every other buffer, whatever its time.
      if (isEndOfStream() != that.isEndOfStream()) {
        return isEndOfStream() ? 1 : -1;
      }
      // Only the sign of the difference is used, first by time and then by sequence.
      long result = this.timeUs - that.timeUs;
      if (result == 0) {
        result = this.sequenceNumber - that.sequenceNumber;
        if (result == 0) {
          return 0;
        }
      }
      return result > 0 ? 1 : -1;
    }
  }

  /**
   * An inner class, so that releasing the buffer puts it back into this decoder's outputPool.
   */
  private final class RecycledOutput extends SubtitleOutputBuffer {

    @Override
    public final void onRelease() {
      recycleOutput(this);
    }

  }

}
