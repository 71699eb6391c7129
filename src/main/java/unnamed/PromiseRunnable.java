package unnamed;

import com.dorderio.zmarx.modules.StorageModule;
import com.facebook.react.bridge.Promise;

/**
 * Runs a storage task on the worker and settles its promise.
 */
public final class PromiseRunnable implements Runnable {

    private final Promise promise;
    private final ResultSupplier task;

    public PromiseRunnable(Promise promise, int selector, ResultSupplier task) {
        this.promise = promise;
        this.task = task;
    }

    @Override
    public void run() {
        StorageModule.settle(this.promise, this.task);
    }
}
