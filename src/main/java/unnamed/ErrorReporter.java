package unnamed;

/**
 * Throws the error for an argument that is not allowed; callers return after the call.
 */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    public static void report(String message) {
        throw new IllegalArgumentException(message);
    }
}
