package unnamed;

import java.util.regex.Matcher;

/**
 * One match of a Regex in a text; its groups are made when first asked for.
 */
public final class MatchResult {

    public final Matcher matcher;
    public final CharSequence input;
    public MatchGroups groups;

    public MatchResult(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }
}
