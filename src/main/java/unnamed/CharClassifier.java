package unnamed;

/**
 * Character classes.
 */
public final class CharClassifier {

    private CharClassifier() {
    }

    public static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
