package unnamed;

/**
 * The sequence that a OnceSequence holds and hands on once.
 */
public interface SequenceSupplier extends Sequence {
}
