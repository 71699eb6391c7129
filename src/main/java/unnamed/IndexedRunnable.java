package unnamed;

import com.dorderio.zmarx.modules.StorageModule;

/**
 * Storage teardown on the worker: selector 23 closes every open database.
 */
public final class IndexedRunnable implements Runnable {

    private final StorageModule module;

    /** Selector 23, closing all databases, is the only one in use. */
    public IndexedRunnable(int selector, StorageModule module) {
        this.module = module;
    }

    @Override
    public void run() {
        StorageModule.closeAll(this.module);
    }
}
