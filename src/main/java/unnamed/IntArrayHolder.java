/*
 * Holds one shared SparseIntArray mapping ints to ints, created empty.
 */
package unnamed;

import android.util.SparseIntArray;

public abstract class IntArrayHolder {
    public static final SparseIntArray sparseIntCache = new SparseIntArray(0);
}
