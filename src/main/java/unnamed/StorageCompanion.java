package unnamed;

/**
 * Companion of StorageModule; it holds no state.
 */
public final class StorageCompanion {
}
