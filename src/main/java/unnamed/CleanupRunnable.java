package unnamed;

import com.dorderio.zmarx.modules.HardwareModule;

/**
 * Teardown of the hardware module: selector 0 dismisses the customer display, 1 closes the
 * printer connection.
 */
public final class CleanupRunnable implements Runnable {

    private final HardwareModule module;
    private final int selector;

    public CleanupRunnable(HardwareModule module, int selector) {
        this.module = module;
        this.selector = selector;
    }

    @Override
    public void run() {
        if (this.selector == 0) {
            HardwareModule.dismissDisplayDialog(this.module);
        } else {
            HardwareModule.closePrinters(this.module);
        }
    }
}
