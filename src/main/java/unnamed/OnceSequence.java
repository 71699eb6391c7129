/*
 * Wraps a source so it can be iterated only once: the first iterator() call takes and clears the
 * stored source, and every later call fails.
 */
package unnamed;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class OnceSequence implements Sequence {

    public final AtomicReference<SequenceSupplier> sourceRef;

    public OnceSequence(final SequenceSupplier source) {
        this.sourceRef = new AtomicReference<>(source);
    }

    @Override
    public final Iterator iterator() {
        // getAndSet reads and clears in one atomic step, so two racing callers cannot both obtain
        // the source.
        final Sequence sequence = (Sequence) this.sourceRef.getAndSet(null);
        if (sequence != null) {
            return sequence.iterator();
        } else {
            Failures.stateError("This sequence can be consumed only once.");
            return null;
        }
    }
}
