package com.dorderio.zmarx;

import com.dorderio.zmarx.modules.HardwareModule;
import com.dorderio.zmarx.modules.StorageModule;
import com.dorderio.zmarx.modules.UpdaterModule;
import com.dorderio.zmarx.specs.NativeZmarxHardwareSpec;
import com.dorderio.zmarx.specs.NativeZmarxStorageSpec;
import com.dorderio.zmarx.specs.NativeZmarxUpdaterSpec;
import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The package that the app hands to React Native: it creates the three Zmarx modules by name.
 */
public class ZmarxPackage extends BaseReactPackage {

    @Override
    public NativeModule getModule(String name, ReactApplicationContext context) {
        switch (name) {
            case NativeZmarxHardwareSpec.NAME:
                return new HardwareModule(context);
            case NativeZmarxStorageSpec.NAME:
                return new StorageModule(context);
            case NativeZmarxUpdaterSpec.NAME:
                return new UpdaterModule(context);
            default:
                return null;
        }
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        return () -> {
            Map<String, ReactModuleInfo> modules = new HashMap<>();
            put(modules, NativeZmarxHardwareSpec.NAME, HardwareModule.class);
            put(modules, NativeZmarxStorageSpec.NAME, StorageModule.class);
            put(modules, NativeZmarxUpdaterSpec.NAME, UpdaterModule.class);
            return modules;
        };
    }

    private static void put(Map<String, ReactModuleInfo> modules, String name, Class<?> moduleClass) {
        // Neither overriding another module nor eager, not C++, a TurboModule.
        modules.put(name, new ReactModuleInfo(name, moduleClass.getName(), false, false, false, true));
    }
}
