package unnamed;

import com.dorderio.zmarx.modules.StorageModule;

/**
 * A storage task on two strings: (module, name, operations) runs a batch in one transaction,
 * (value, module, key) stores an encrypted value.
 */
public final class BatchTask implements ResultSupplier {

    private final StorageModule module;
    private final String first;
    private final String second;
    private final boolean secure;

    public BatchTask(StorageModule module, String name, String operationsJson) {
        this.module = module;
        this.first = name;
        this.second = operationsJson;
        this.secure = false;
    }

    public BatchTask(String value, StorageModule module, String key) {
        this.module = module;
        this.first = value;
        this.second = key;
        this.secure = true;
    }

    @Override
    public Object invoke() {
        return this.secure
                ? StorageModule.writeSecure(this.module, this.first, this.second)
                : StorageModule.runBatch(this.module, this.first, this.second);
    }
}
