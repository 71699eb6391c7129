package unnamed;

/**
 * Parses numbers from text.
 */
public final class StringNumbers {

    private StringNumbers() {
    }

    /** The decimal number in text, or null when text is not one. */
    public static Long toLongOrNull(String text) {
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
