/*
 * Compiles the given pattern once and exposes the compiled Pattern for reuse.
 */
package unnamed;

import java.util.regex.Pattern;

/**
 * A compiled regular expression.
 */
public final class Regex {

    public final Pattern pattern;

    public Regex(String regex) {
        this.pattern = Pattern.compile(regex);
    }
}
