package unnamed;

import java.util.regex.Pattern;

/**
 * A regular expression that a whole name must match.
 */
public final class NamePattern {

    private final Pattern pattern;

    public NamePattern(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    public boolean matches(String name) {
        return this.pattern.matcher(name).matches();
    }
}
