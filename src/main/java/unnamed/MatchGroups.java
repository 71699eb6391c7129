package unnamed;

/**
 * The groups of a MatchResult.
 */
public final class MatchGroups {

    private final MatchResult result;

    public MatchGroups(MatchResult result) {
        this.result = result;
    }

    /** The text that group index matched, or null when it took no part in the match. */
    public String get(int index) {
        return this.result.matcher.group(index);
    }
}
