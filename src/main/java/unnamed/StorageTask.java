package unnamed;

import com.dorderio.zmarx.modules.StorageModule;

/**
 * A storage task on one name or key: 0 removes a secure value, 1 opens a database, 2 deletes
 * one, 3 reads a secure value, 4 closes a database.
 */
public final class StorageTask implements ResultSupplier {

    private final StorageModule module;
    private final String name;
    private final int selector;

    public StorageTask(StorageModule module, String name, int selector) {
        this.module = module;
        this.name = name;
        this.selector = selector;
    }

    @Override
    public Object invoke() {
        switch (this.selector) {
            case 0:
                return StorageModule.removeSecure(this.module, this.name);
            case 1:
                return StorageModule.openDatabase(this.module, this.name);
            case 2:
                return StorageModule.deleteDatabase(this.module, this.name);
            case 3:
                return StorageModule.readSecure(this.module, this.name);
            default:
                return StorageModule.closeDatabase(this.module, this.name);
        }
    }
}
