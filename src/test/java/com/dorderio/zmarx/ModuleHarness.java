package com.dorderio.zmarx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableMap;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreStandIn;

/**
 * Plays React Native's part for the tests and the example host: the context with a resumed
 * activity, the modules from ZmarxPackage, and promises that are waited for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleHarness {

    protected Activity activity;
    protected BridgeReactContext context;

    @Before
    public void startHost() throws ReflectiveOperationException {
        AndroidKeyStoreStandIn.install();
        // FileProvider keeps the paths of the first app it served; each test has its own data folder.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new BridgeReactContext(RuntimeEnvironment.getApplication());
        context.onHostResume(activity);
    }

    @SuppressWarnings("unchecked")
    protected <T> T module(String name) {
        return (T) new ZmarxPackage().getModule(name, context);
    }

    /** A bridge call that takes a promise. */
    public interface Invocation {
        void call(Promise promise) throws Exception;
    }

    /** Makes the call and waits up to five seconds for its promise. */
    protected static Settled call(Invocation invocation) throws Exception {
        Settled promise = new Settled();
        invocation.call(promise);
        return promise.await(5000);
    }

    /** A promise as React Native hands one in; it records how it settled. */
    public static class Settled extends PromiseImpl {
        public volatile boolean done;
        public volatile Object value;
        public volatile String code;
        public volatile String message;

        public Settled() {
            super(null, null);
        }

        @Override
        public void resolve(Object value) {
            this.value = value;
            this.done = true;
            settled();
        }

        @Override
        public void reject(String code, String message, Throwable error, WritableMap userInfo) {
            this.code = code;
            this.message = message;
            this.done = true;
            settled();
        }

        /** Called once the promise has settled. */
        protected void settled() {
        }

        /** Runs the main looper until the promise settles or the time is up. */
        public Settled await(long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            shadowOf(Looper.getMainLooper()).idle();
            return this;
        }
    }
}
