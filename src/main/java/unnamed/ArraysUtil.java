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
    public static <T> List<T> listOf(T[] values) {
        return Arrays.asList(values);
    }
}
