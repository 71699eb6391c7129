package unnamed;

import com.dorderio.zmarx.modules.HardwareModule;

/**
 * Lists printers: selector 0 the bonded Bluetooth devices, 1 the attached USB printers.
 */
public final class PrinterListTask implements BackgroundTask {

    private final HardwareModule module;
    private final int selector;

    public PrinterListTask(HardwareModule module, int selector) {
        this.module = module;
        this.selector = selector;
    }

    @Override
    public Object invoke() {
        return this.selector == 0
                ? HardwareModule.listBluetoothPrintersNow(this.module)
                : HardwareModule.listUsbPrintersNow(this.module);
    }
}
