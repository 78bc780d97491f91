/*
 * Hands out direct ByteBuffers and takes them back by id. allocatedBuffers tracks every live
 * buffer, and each one sits in exactly one of freeBuffers or inUseBuffers. acquire takes the first
 * free buffer large enough, or else allocates an exact-size one and drops a buffer to keep the
 * count. release through PooledBuffer returns a buffer by id, and reclaimAll moves all in-use
 * buffers back to free. After construction, the lists change only in methods synchronized on the
 * pool.
 */
package app.encoder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import logging.Logger2;
import logging.LoggerFactory;

public class BufferPool {

    private static final Logger2 log = LoggerFactory.getLogger(BufferPool.class);
    private List<PooledBuffer> allocatedBuffers;
    private List<PooledBuffer> freeBuffers;
    private List<PooledBuffer> inUseBuffers;
    private String name;
    private int nextId;
    /**
     * Number of buffers still owed for dropping at later releases. It grows when acquire allocates
     * while no free buffer can be dropped.
     */
    private int removeCount;

    public class PooledBuffer {
        private ByteBuffer buffer;
        private int id;

        public PooledBuffer(int id, ByteBuffer buffer) {
            this.id = id;
            this.buffer = buffer;
        }

        public ByteBuffer getBuffer() {
            return this.buffer;
        }

        public int getId() {
            return this.id;
        }

        /**
         * Returns false when this id is not currently in use, for example after a second release
         * or after reclaimAll.
         */
        public boolean release() {
            return BufferPool.doRelease(BufferPool.this, this.id);
        }
    }

    /**
     * Creates bufferCount buffers of bufferSize bytes each, with ids 0 to bufferCount - 1, all
     * free.
     */
    public BufferPool(String name, int bufferSize, int bufferCount) {
        int created = 0;
        this.allocatedBuffers = new LinkedList();
        this.inUseBuffers = new LinkedList();
        this.freeBuffers = new LinkedList();
        this.removeCount = 0;
        this.name = name;
        while (created < bufferCount) {
            PooledBuffer pooledBuffer = new PooledBuffer(this.nextId, ByteBuffer.allocateDirect(bufferSize));
            this.allocatedBuffers.add(pooledBuffer);
            this.nextId++;
            this.freeBuffers.add(pooledBuffer);
            created++;
        }
    }

    /**
     * Static bridge that PooledBuffer.release uses to reach the synchronized releaseById.
     */
    static  boolean doRelease(BufferPool bufferPool, int id) {
        return bufferPool.releaseById(id);
    }

    private synchronized boolean releaseById(int id) {
        PooledBuffer pooledBuffer = null;
        Iterator<PooledBuffer> it = this.inUseBuffers.iterator();
        while (it.hasNext()) {
            PooledBuffer candidate = it.next();
            if (candidate.getId() == id) {
                // buffers owed from earlier over-allocation are dropped instead of reused
                if (this.removeCount <= 0) {
                    this.freeBuffers.add(candidate);
                } else {
                    this.allocatedBuffers.remove(candidate);
                    this.removeCount--;
                    log.info("### [{}] Remove Buffer at release. id[{}]size[{}] ###", this.name, Integer.valueOf(candidate.getId()), Integer.valueOf(candidate.getBuffer().capacity()));
                }
                pooledBuffer = candidate;
                break;
            }
        }
        // The removal comes after the loop, so the list is not modified while it is being
        // iterated.
        if (pooledBuffer != null) {
            this.inUseBuffers.remove(pooledBuffer);
        }
        return pooledBuffer != null;
    }

    public synchronized PooledBuffer acquire(int size) {
        PooledBuffer pooledBuffer = null;
        Iterator<PooledBuffer> it = this.freeBuffers.iterator();
        while (it.hasNext()) {
            PooledBuffer candidate = it.next();
            // First fit in free-list order, so a small request may take a larger buffer.
            if (candidate.getBuffer().capacity() >= size) {
                pooledBuffer = candidate;
                break;
            }
        }
        // No fit: allocates a buffer of exactly size bytes and drops the oldest free buffer to keep
        // the count. Example: 30 × 4096 plus a 4110 request still totals 30. With none free,
        // removeCount owes a drop at a later release.
        if (pooledBuffer == null) {
            pooledBuffer = new PooledBuffer(this.nextId, ByteBuffer.allocateDirect(size));
            this.allocatedBuffers.add(pooledBuffer);
            this.nextId++;
            log.info("### [{}] New allocate Buffer. id[{}]size[{}] ###", this.name, Integer.valueOf(pooledBuffer.getId()), Integer.valueOf(size));
            if (!this.freeBuffers.isEmpty()) {
                PooledBuffer oldest = this.freeBuffers.remove(0);
                this.allocatedBuffers.remove(oldest);
                log.info("### [{}] Remove Buffer at alloc. id[{}]size[{}] ###", this.name, Integer.valueOf(oldest.getId()), Integer.valueOf(oldest.getBuffer().capacity()));
            } else {
                int count = this.removeCount + 1;
                this.removeCount = count;
                log.warn("### [{}] Remove Buffer NextTime... count[{}] ###", this.name, Integer.valueOf(count));
            }
        } else {
            this.freeBuffers.remove(pooledBuffer);
        }
        this.inUseBuffers.add(pooledBuffer);
        ((Buffer) pooledBuffer.getBuffer()).clear();
        return pooledBuffer;
    }

    /**
     * Does not look at removeCount. Later PooledBuffer.release calls on the moved buffers return
     * false.
     */
    public synchronized void reclaimAll() {
        if (!this.inUseBuffers.isEmpty()) {
            this.freeBuffers.addAll(this.inUseBuffers);
            this.inUseBuffers.clear();
        }
    }
}
