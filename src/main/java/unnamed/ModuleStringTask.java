package unnamed;

import com.dorderio.zmarx.modules.HardwareModule;

/**
 * A hardware job on two strings: selector 0 writes a text file (name, content), 1 prints raw
 * commands (target, Base64 commands).
 */
public final class ModuleStringTask implements BackgroundTask {

    private final HardwareModule module;
    private final String first;
    private final String second;
    private final int selector;

    public ModuleStringTask(HardwareModule module, String first, String second, int selector) {
        this.module = module;
        this.first = first;
        this.second = second;
        this.selector = selector;
    }

    @Override
    public Object invoke() {
        return this.selector == 0
                ? HardwareModule.writeTextFileNow(this.module, this.first, this.second)
                : HardwareModule.printRawNow(this.module, this.first, this.second);
    }
}
