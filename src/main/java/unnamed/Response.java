package unnamed;

/**
 * The answer to a Call.
 */
public interface Response {
}
