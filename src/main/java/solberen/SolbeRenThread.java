/*
 * Computes dBA on its own thread, separated from the audio producer by a pool of four 4096-byte
 * slots. enqueue copies a frame into a free slot and appends it to pending. run takes the oldest
 * pending slot, computes the levels, passes them to onDbaResult and then frees the slot.
 * Subclasses also get onInterval about every intervalMs, whether or not audio arrives.
 */
package solberen;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import logging.Logger2;
import logging.LoggerFactory;

public abstract class SolbeRenThread extends Thread {
    private static final Logger2 LOG = LoggerFactory.getLogger(SolbeRenThread.class);
    private final DbaCalculator calculator;
    private final BufferSlot[] buffers;
    private final List<BufferSlot> pending;
    private final long intervalMs;
    private final long logIntervalMs;


    public SolbeRenThread(int audioFormat, int channels, int samplingRate, int sampleSize, long interval) {
        LOG.info("audioFormat=" + audioFormat + " ch= " + channels + " samplingRate=" + samplingRate + " sampleSize=" + sampleSize);
        calculator = new DbaCalculator(audioFormat, channels, samplingRate, sampleSize);
        buffers = (new BufferSlot[]{
                new BufferSlot(),
                new BufferSlot(),
                new BufferSlot(),
                new BufferSlot()
        });
        pending = new ArrayList<>();
        intervalMs = interval;
        logIntervalMs = 10000;
        setName("DBa Calc Thread.");
    }

    public void enqueue(final ByteBuffer buffer) {
        synchronized (buffers) {
            BufferSlot available = null;
            // A slot is free exactly when it is not in pending, because run resets and removes a
            // slot together under this same lock.
            for (final BufferSlot buff : buffers) {
                if (buff.isFree()) {
                    available = buff;
                    break;
                }
            }

            if (available == null) {
                // When all four slots are full, the second-oldest slot is dropped. Index 0 may be
                // in use by run outside the lock, so it must not be reset here.
                available = pending.get(1);
                pending.remove(available);
                available.reset();
            }

            // put throws BufferOverflowException for frames over 4096 bytes, and it advances the
            // source buffer's position to its limit.
            available.fill(buffer);
            pending.add(available);
            buffers.notify();
        }
    }

    protected abstract void onInterval();

    protected abstract void onDbaResult(double[] ba);

    @Override
    public void run() {
        try {
            long lastInterval = System.currentTimeMillis();
            long lastLogInterval = lastInterval;
            long sampleCount = 0;

            while (!isInterrupted()) {
                BufferSlot pc = null;

                synchronized (buffers) {
                    if (!pending.isEmpty()) {
                        pc = pending.get(0);
                    } else {
                        // The timed wait bounds idle time so that onInterval still fires without
                        // audio. An intervalMs of 0 waits until notified.
                        buffers.wait(this.intervalMs);
                    }
                }

                if (pc != null) {
                    // The slot stays in pending while it is processed. flip makes computeDba read
                    // exactly the bytes that were copied in.
                    final ByteBuffer buffer = pc.getBuffer();
                    ((Buffer) buffer).flip();

                    final double[] ba = calculator.computeDba(buffer);
                    // This runs on this thread outside the lock, so enqueue is not blocked during
                    // the callback.
                    onDbaResult(ba);

                    synchronized (buffers) {
                        pc.reset();
                        pending.remove(pc);
                        sampleCount++;
                    }
                }

                final long now = System.currentTimeMillis();

                if (intervalMs <= now - lastInterval) {
                    onInterval();

                    lastInterval = now;
                }

                if (logIntervalMs <= now - lastLogInterval) {
                    LOG.debug("calculated sample num = " + sampleCount + " in 10sec.(non drop num is about 469)");
                    sampleCount = 0;
                    lastLogInterval = now;
                }
            }
        } catch (InterruptedException e) {
            // An interrupt during the wait ends the thread at once, and an interrupt at any other
            // point ends it at the next loop check.
            LOG.debug(e.getMessage());
        }
    }

    private static class BufferSlot {
        private boolean free = true;
        private final ByteBuffer buffer = ByteBuffer.allocateDirect(4 * 1024);

        public BufferSlot() {}

        public void reset() {
            ((Buffer) buffer).clear();
            free = true;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public boolean isFree() {
            return free;
        }

        public void fill(ByteBuffer buff) {
            buffer.put(buff);
            free = false;
        }
    }
}
