package unnamed;

/**
 * Work run on the storage worker; its result resolves the promise.
 */
public interface ResultSupplier {

    Object invoke();
}
