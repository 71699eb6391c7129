package unnamed;

import com.dorderio.zmarx.modules.HardwareModule;
import com.facebook.react.bridge.Promise;

/**
 * Settles a printHtml promise once the document was handed to the print framework, or failed.
 */
public final class PrintResultCallback {

    private final Promise promise;

    public PrintResultCallback(int selector, Promise promise) {
        this.promise = promise;
    }

    public VoidResult invoke(Throwable error) {
        return HardwareModule.onPrintHtmlResult(this.promise, error);
    }
}
