package unnamed;

/**
 * Work run on a background executor; its result resolves the promise.
 */
public interface BackgroundTask {

    Object invoke();
}
