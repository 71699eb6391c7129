package com.dorderio.zmarx.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * The JavaScript interface of ZmarxStorage, as React Native's codegen writes it.
 */
public abstract class NativeZmarxStorageSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ZmarxStorage";

  public NativeZmarxStorageSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void dbOpen(String name, Promise promise);

  @ReactMethod
  public abstract void dbExecute(String name, String sql, String argsJson, Promise promise);

  @ReactMethod
  public abstract void dbBatch(String name, String operationsJson, Promise promise);

  @ReactMethod
  public abstract void dbClose(String name, Promise promise);

  @ReactMethod
  public abstract void dbDelete(String name, Promise promise);

  @ReactMethod
  public abstract void secureSet(String key, String value, Promise promise);

  @ReactMethod
  public abstract void secureGet(String key, Promise promise);

  @ReactMethod
  public abstract void secureRemove(String key, Promise promise);
}
