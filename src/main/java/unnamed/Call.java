package unnamed;

/**
 * A request whose result a ResponseCallback receives.
 */
public interface Call {
}
