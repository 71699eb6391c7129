package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * Array helpers.
 */
public final class ArraysUtil {

    private ArraysUtil() {
    }

    /** A fixed-size list view of the array. */
    public static List listOf(Object[] values) {
        return Arrays.asList(values);
    }
}
