package unnamed;

/**
 * Builds a message from its parts.
 */
public final class StringFormatter {

    private StringFormatter() {
    }

    /** The parts joined with nothing between them. */
    public static String format(String... parts) {
        return String.join("", parts);
    }
}
