/*
 * Checks that ZmarxPackage registers the hardware, storage and updater modules as TurboModules and
 * returns null for other names. Each module answers one simple call through the harness. Two small
 * helpers from the unnamed package are also checked: OnceSequence gives out its iterator only
 * once, and SynchronizedPool hands back what was released to it.
 */
package com.dorderio.zmarx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dorderio.zmarx.modules.HardwareModule;
import com.dorderio.zmarx.modules.StorageModule;
import com.dorderio.zmarx.modules.UpdaterModule;
import com.facebook.react.module.model.ReactModuleInfo;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import unnamed.OnceSequence;
import unnamed.SynchronizedPool;

public class ZmarxPackageTest extends ModuleHarness {

    @Test
    public void handsEachModuleToReactNativeAndSettlesItsCalls() throws Exception {
        Map<String, ReactModuleInfo> infos = new ZmarxPackage().getReactModuleInfoProvider().getReactModuleInfos();
        for (String name : Arrays.asList("ZmarxHardware", "ZmarxStorage", "ZmarxUpdater")) {
            // The name doubles as the assertion message, so a failure says which module is
            // missing.
            assertTrue(name, infos.get(name).isTurboModule());
        }
        HardwareModule hardware = module("ZmarxHardware");
        StorageModule storage = module("ZmarxStorage");
        UpdaterModule updater = module("ZmarxUpdater");
        assertEquals("ZmarxHardware", hardware.getName());

        JSONObject device = new JSONObject((String) call(hardware::deviceInfo).value);
        assertTrue(device.has("model") && device.has("osVersion"));
        Settled missing = call(p -> storage.secureGet("nothing", p));
        assertTrue(missing.done);
        assertNull(missing.value);
        // Before any download, progress reports 0 received and a total of -1.
        assertEquals("{\"received\":0,\"total\":-1}", call(updater::downloadProgress).value);
        assertNull(new ZmarxPackage().getModule("Other", context));
    }

    @Test
    public void onceSequenceHandsOutItsIteratorOnce() {
        OnceSequence sequence = new OnceSequence(() -> Arrays.asList(1, 2).iterator());
        assertEquals(1, sequence.iterator().next());
        // A second call to iterator throws IllegalStateException.
        assertThrows(IllegalStateException.class, sequence::iterator);
    }

    @Test
    public void synchronizedPoolHandsBackWhatWasReleased() {
        SynchronizedPool pool = new SynchronizedPool(1);
        Object item = new Object();
        // Release returns true while the capacity-1 pool has room; acquire then gives back the
        // same object, and null once the pool is empty.
        assertTrue(pool.release(item));
        assertSame(item, pool.acquire());
        assertNull(pool.acquire());
    }
}
