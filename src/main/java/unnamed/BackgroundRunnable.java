package unnamed;

import com.dorderio.zmarx.modules.HardwareModule;
import com.facebook.react.bridge.Promise;

/**
 * Runs a hardware task on its executor and settles the promise with its result, rejecting with
 * code when it fails.
 */
public final class BackgroundRunnable implements Runnable {

    private final Promise promise;
    private final BackgroundTask block;
    private final String code;

    public BackgroundRunnable(Promise promise, BackgroundTask block, String code, int selector) {
        this.promise = promise;
        this.block = block;
        this.code = code;
    }

    @Override
    public void run() {
        HardwareModule.resolveBackgroundResult(this.promise, this.block, this.code);
    }
}
