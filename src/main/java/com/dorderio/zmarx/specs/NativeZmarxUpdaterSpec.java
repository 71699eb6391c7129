package com.dorderio.zmarx.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import org.json.JSONException;

/**
 * The JavaScript interface of ZmarxUpdater, as React Native's codegen writes it.
 */
public abstract class NativeZmarxUpdaterSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ZmarxUpdater";

  public NativeZmarxUpdaterSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void download(String url, String sha256, double version, Promise promise);

  @ReactMethod
  public abstract void downloadProgress(Promise promise) throws JSONException;

  @ReactMethod
  public abstract void cancelDownload(Promise promise);

  @ReactMethod
  public abstract void canInstall(Promise promise);

  @ReactMethod
  public abstract void install(String path, Promise promise);

  @ReactMethod
  public abstract void openInstallSettings(Promise promise);

  @ReactMethod
  public abstract void removeDownloads(double version, Promise promise);
}
