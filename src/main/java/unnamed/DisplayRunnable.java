package unnamed;

import com.dorderio.zmarx.modules.HardwareModule;
import com.facebook.react.bridge.Promise;

/**
 * Customer display work on the UI thread: (promise, module) tells whether a display is
 * attached, (module, promise) hides the presentation.
 */
public final class DisplayRunnable implements Runnable {

    private final HardwareModule module;
    private final Promise promise;
    private final boolean hide;

    public DisplayRunnable(Promise promise, HardwareModule module) {
        this(module, promise, false);
    }

    public DisplayRunnable(HardwareModule module, Promise promise) {
        this(module, promise, true);
    }

    private DisplayRunnable(HardwareModule module, Promise promise, boolean hide) {
        this.module = module;
        this.promise = promise;
        this.hide = hide;
    }

    @Override
    public void run() {
        if (this.hide) {
            HardwareModule.hideDisplayNow(this.module, this.promise);
        } else {
            HardwareModule.checkDisplayAvailable(this.module, this.promise);
        }
    }
}
