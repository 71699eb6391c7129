package unnamed;

/**
 * Companion of HardwareModule; it holds no state.
 */
public final class HardwareModuleCompanion {
}
