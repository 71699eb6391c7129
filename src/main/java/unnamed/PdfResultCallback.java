package unnamed;

import com.dorderio.zmarx.modules.HardwareModule;
import com.facebook.react.bridge.Promise;

import java.io.File;

/**
 * Settles a createPdf promise with the written file, or with the error when there is none.
 */
public final class PdfResultCallback {

    private final Promise promise;

    public PdfResultCallback(int selector, Promise promise) {
        this.promise = promise;
    }

    public VoidResult invoke(File pdf, Throwable error) {
        return HardwareModule.onPdfResult(this.promise, pdf, error);
    }
}
