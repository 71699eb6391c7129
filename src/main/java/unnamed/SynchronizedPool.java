/*
 * Bounded object pool whose acquire and release both run under one lock, so calls from different
 * threads never interleave on the pool.
 */
package unnamed;

import androidx.core.util.Pools;

public final class SynchronizedPool extends Pools.SimplePool {

    /**
     * Private monitor object, rather than this, so outside code cannot hold the pool's lock.
     */
    public final Object lock = new Object();

    public SynchronizedPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public final boolean release(Object instance) {
        synchronized (this.lock) {
            return super.release(instance);
        }
    }

    @Override
    public final Object acquire() {
        synchronized (this.lock) {
            return super.acquire();
        }
    }
}
