package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collection helpers.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /** A new list holding the collection's elements in iteration order. */
    public static List toList(Collection values) {
        return new ArrayList(values);
    }
}
