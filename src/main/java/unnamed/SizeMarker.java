package unnamed;

/**
 * Marks a span that sets a text size.
 */
public interface SizeMarker {
}
