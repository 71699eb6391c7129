package unnamed;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes a resource after its use ended, normally or with an error.
 */
public final class CloseableUtil {

    private CloseableUtil() {
    }

    /**
     * Closes the resource. When the use failed with cause, a failure to close is added to cause
     * as suppressed, so the first error stays the one thrown; without a cause it is thrown.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
