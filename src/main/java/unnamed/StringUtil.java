package unnamed;

/**
 * String tests shared by the modules.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** Whether text begins with prefix, optionally ignoring case. */
    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }
}
