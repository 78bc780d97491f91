package app.encoder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * Every live buffer is in allocatedBuffers and in exactly one of freeBuffers or inUseBuffers. All
 * list changes run under the pool's lock.
 */
public class BufferPool {

    private static final Logger2 log = LoggerFactory.getLogger(BufferPool.class);
    private List<PooledBuffer> allocatedBuffers;
    private List<PooledBuffer> freeBuffers;
    private List<PooledBuffer> inUseBuffers;
    private String name;
    private int nextId;
    private int removeCount;

    public class PooledBuffer {
        private ByteBuffer buffer;
        private int id;

        public PooledBuffer(int i, ByteBuffer byteBuffer) {
            this.id = i;
            this.buffer = byteBuffer;
        }

        public ByteBuffer getBuffer() {
            return this.buffer;
        }

        public int getId() {
            return this.id;
        }

        /**
         * A buffer not currently in use returns false and changes nothing, so a second release is
         * a no-op.
         */
        public boolean release() {
            return BufferPool.doRelease(BufferPool.this, this.id);
        }
    }

    /**
     * Creates i2 buffers of i bytes each, with ids 0 to i2 - 1, all free.
     */
    public BufferPool(String str, int i, int i2) {
        int i3 = 0;
        this.allocatedBuffers = new LinkedList();
        this.inUseBuffers = new LinkedList();
        this.freeBuffers = new LinkedList();
        this.removeCount = 0;
        this.name = str;
        while (i3 < i2) {
            PooledBuffer pooledBuffer = new PooledBuffer(this.nextId, ByteBuffer.allocateDirect(i));
            this.allocatedBuffers.add(pooledBuffer);
            this.nextId++;
            this.freeBuffers.add(pooledBuffer);
            i3++;
        }
    }

    static  boolean doRelease(BufferPool bufferPool, int i) {
        return bufferPool.releaseById(i);
    }

    private synchronized boolean releaseById(int i) {
        PooledBuffer pooledBuffer = null;
        Iterator it = this.inUseBuffers.iterator();
        while (it.hasNext()) {
            PooledBuffer pooledBuffer2 = (PooledBuffer) it.next();
            if (pooledBuffer2.getId() == i) {
                // buffers owed from earlier over-allocation are dropped instead of reused
                if (this.removeCount <= 0) {
                    this.freeBuffers.add(pooledBuffer2);
                } else {
                    this.allocatedBuffers.remove(pooledBuffer2);
                    this.removeCount--;
                    log.info("### [{}] Remove Buffer at release. id[{}]size[{}] ###", this.name, Integer.valueOf(pooledBuffer2.getId()), Integer.valueOf(pooledBuffer2.getBuffer().capacity()));
                }
                pooledBuffer = pooledBuffer2;
                break;
            }
        }
        if (pooledBuffer != null) {
            this.inUseBuffers.remove(pooledBuffer);
        }
        return pooledBuffer != null;
    }

    public synchronized PooledBuffer acquire(int i) {
        PooledBuffer pooledBuffer = null;
        Iterator it = this.freeBuffers.iterator();
        while (it.hasNext()) {
            PooledBuffer pooledBuffer2 = (PooledBuffer) it.next();
            // First fit: takes the first free buffer large enough, not the smallest.
            if (pooledBuffer2.getBuffer().capacity() >= i) {
                pooledBuffer = pooledBuffer2;
                break;
            }
        }
        // No fit: allocates a buffer of exactly i bytes and drops the oldest free buffer to keep
        // the count. Example: 30 × 4096 plus a 4110 request still totals 30. With none free,
        // removeCount owes a drop at a later release.
        if (pooledBuffer == null) {
            pooledBuffer = new PooledBuffer(this.nextId, ByteBuffer.allocateDirect(i));
            this.allocatedBuffers.add(pooledBuffer);
            this.nextId++;
            log.info("### [{}] New allocate Buffer. id[{}]size[{}] ###", this.name, Integer.valueOf(pooledBuffer.getId()), Integer.valueOf(i));
            if (!this.freeBuffers.isEmpty()) {
                PooledBuffer pooledBuffer3 = (PooledBuffer) this.freeBuffers.remove(0);
                this.allocatedBuffers.remove(pooledBuffer3);
                log.info("### [{}] Remove Buffer at alloc. id[{}]size[{}] ###", this.name, Integer.valueOf(pooledBuffer3.getId()), Integer.valueOf(pooledBuffer3.getBuffer().capacity()));
            } else {
                int i2 = this.removeCount + 1;
                this.removeCount = i2;
                log.warn("### [{}] Remove Buffer NextTime... count[{}] ###", this.name, Integer.valueOf(i2));
            }
        } else {
            this.freeBuffers.remove(pooledBuffer);
        }
        // The buffer is marked in use before clear resets position to 0 and limit to capacity for
        // refilling.
        this.inUseBuffers.add(pooledBuffer);
        ((Buffer) pooledBuffer.getBuffer()).clear();
        return pooledBuffer;
    }

    /**
     * Returns in-use buffers to the free list without consulting removeCount, so owed drops stay
     * pending.
     */
    public synchronized void reclaimAll() {
        if (!this.inUseBuffers.isEmpty()) {
            this.freeBuffers.addAll(this.inUseBuffers);
            this.inUseBuffers.clear();
        }
    }
}
