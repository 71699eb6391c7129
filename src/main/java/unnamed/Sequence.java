package unnamed;

import java.util.Iterator;

/**
 * Values handed out one after another by an iterator.
 */
public interface Sequence {

    Iterator iterator();
}
