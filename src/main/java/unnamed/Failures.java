package unnamed;

import java.io.IOException;

/**
 * Throws the errors that end a job with a message; callers return after the call.
 */
public final class Failures {

    private Failures() {
    }

    public static void stateError(String message) {
        throw new IllegalStateException(message);
    }

    public static void ioError(String message) throws IOException {
        throw new IOException(message);
    }
}
