package com.dorderio.zmarx.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import org.json.JSONException;

/**
 * The JavaScript interface of ZmarxHardware, as React Native's codegen writes it.
 */
public abstract class NativeZmarxHardwareSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ZmarxHardware";

  public NativeZmarxHardwareSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void listBluetoothPrinters(Promise promise);

  @ReactMethod
  public abstract void listUsbPrinters(Promise promise);

  @ReactMethod
  public abstract void printRaw(String target, String commandsBase64, Promise promise);

  @ReactMethod
  public abstract void rasterImage(String imageBase64, double maxWidth, Promise promise);

  @ReactMethod
  public abstract void printHtml(String html, String documentId, String title, Promise promise);

  @ReactMethod
  public abstract void createPdf(String html, String fileName, String documentId, Promise promise);

  @ReactMethod
  public abstract void writeTextFile(String fileName, String content, Promise promise);

  @ReactMethod
  public abstract void shareFile(String absolutePath, String mime, String subject, Promise promise);

  @ReactMethod
  public abstract void shareToWhatsApp(String absolutePath, String mime, String phone, String text, Promise promise);

  @ReactMethod
  public abstract void pickImage(double maxDimension, Promise promise);

  @ReactMethod
  public abstract void displayAvailable(Promise promise);

  @ReactMethod
  public abstract void displayShow(String payloadJson, Promise promise);

  @ReactMethod
  public abstract void displayHide(Promise promise);

  @ReactMethod
  public abstract void deviceInfo(Promise promise) throws JSONException;
}
