/*
 * Bridges JavaScript calls to Android hardware and system features: printer discovery and raw
 * printing over bluetooth, a TCP socket or USB bulk transfer, turning images into printer raster
 * data, HTML to PDF and HTML printing, a presentation display, writing and sharing cache files,
 * and image picking. Bridge methods that need an activity reject or resolve at once when none is
 * in front. UI-bound work is posted to the main thread through UiThreadUtil. Blocking work goes
 * through background onto one of two single-thread executors, and the promise is settled from the
 * task's return value or its exception. Raw print jobs use printQueue and other blocking work uses
 * io, so each queue runs its tasks one at a time in submission order. The public static methods
 * forward to private implementations so that code outside the class can reach them.
 */
package com.dorderio.zmarx.modules;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Display;

import androidx.core.content.FileProvider;

import com.dorderio.zmarx.specs.NativeZmarxHardwareSpec;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UiThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ArraysUtil;
import unnamed.BackgroundRunnable;
import unnamed.BackgroundTask;
import unnamed.BooleanHolder;
import unnamed.CleanupRunnable;
import unnamed.CloseableUtil;
import unnamed.CollectionUtil;
import unnamed.CompatUtil;
import unnamed.CustomerDisplayController;
import unnamed.DisplayRunnable;
import unnamed.DocumentJob;
import unnamed.DocumentRenderer;
import unnamed.Failures;
import unnamed.HardwareActivityListener;
import unnamed.ModuleStringTask;
import unnamed.PdfResultCallback;
import unnamed.PrintResultCallback;
import unnamed.PrinterListTask;
import unnamed.PrinterManager;
import unnamed.ReceiverCompatApi26;
import unnamed.StringUtil;
import unnamed.TextCharsets;
import unnamed.TextUtil;
import unnamed.UiTask;
import unnamed.UsbPermissionReceiver;
import unnamed.ValueComparator;
import unnamed.ValuePair;
import unnamed.VoidResult;

/**
 * Native hardware bridge: receipt printers (bluetooth, network and USB),
 * PDF creation and printing of HTML documents, a customer-facing presentation
 * display, file sharing and image picking. Blocking work runs on background
 * executors and resolves the given promise when done.
 */
public final class HardwareModule extends NativeZmarxHardwareSpec {

    /**
     * Holds the promise of the image pick in progress as first and the maximum dimension, as an
     * Integer, as second. Each pickImage call replaces it, so at most one pick is pending at a
     * time.
     */
    public ValuePair pendingPick;

    /**
     * Shared by raw printing, printer listing and disconnecting. Bluetooth sends lock on this
     * object so that a send and its reconnect retry do not overlap with another send.
     */
    private final PrinterManager printers;

    /**
     * Renders HTML for both createPdf and printHtml; its context also supplies the cache directory
     * for PDF output.
     */
    private final DocumentRenderer documents;

    /**
     * Registered on the context in the constructor and removed again in invalidate, so activity
     * results stop reaching this module once it is torn down.
     */
    private final HardwareActivityListener activityListener;

    /**
     * Single thread for printRaw, so raw jobs reach the printers one after another in call order,
     * and a USB permission wait blocks only later print jobs.
     */
    private final ExecutorService printQueue;

    /**
     * Separate single thread for listing printers, rasterizing images and writing files, so a slow
     * or blocked print job does not delay them.
     */
    public final ExecutorService io;

    /**
     * Owns the presentation dialog; its presentation field is read and cleared by the dismiss and
     * hide helpers.
     */
    private final CustomerDisplayController display;

    public HardwareModule(ReactApplicationContext context) {
        super(context);
        this.printers = new PrinterManager(context);
        this.documents = new DocumentRenderer(context);
        this.display = new CustomerDisplayController(context);
        this.printQueue = Executors.newSingleThreadExecutor();
        this.io = Executors.newSingleThreadExecutor();
        this.activityListener = new HardwareActivityListener(this);
        context.addActivityEventListener(this.activityListener);
    }

    /**
     * Teardown order matters: the listener goes first so no activity result arrives mid-teardown,
     * and the print-queue cleanup is queued before shutdown, because an executor rejects new tasks
     * after shutdown.
     */
    @Override
    public void invalidate() {
        getReactApplicationContext().removeActivityEventListener(this.activityListener);
        UiThreadUtil.runOnUiThread(
                new CleanupRunnable(this, 0)
        );
        // Queued behind any print jobs already submitted, so it runs only after they finish.
        this.printQueue.execute(
                new CleanupRunnable(this, 1)
        );
        // shutdown lets tasks already submitted run to completion but accepts no new ones.
        this.printQueue.shutdown();
        this.io.shutdown();
        super.invalidate();
    }

    /**
     * Resolves with whatever the listing task returns; any exception it throws rejects the promise
     * with the code bluetooth_error.
     */
    @Override
    public void listBluetoothPrinters(Promise promise) {
        ExecutorService io = this.io;
        background(io, promise, "bluetooth_error", new PrinterListTask(this, 0));
    }

    /**
     * The base64 raster string is produced on the io thread; decode failures reject with
     * image_error.
     */
    @Override
    public void rasterImage(String imageBase64, double maxWidth, Promise promise) {
        ExecutorService io = this.io;
        background(io, promise, "image_error", () -> rasterize(imageBase64, maxWidth));
    }

    /**
     * Needs a foreground activity, so it rejects with no_activity when none exists. Rendering is
     * started on the UI thread, and PrintResultCallback settles the promise later, not this
     * method.
     */
    @Override
    public void printHtml(String html, String documentId, String title, Promise promise) {
        Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity == null) {
            promise.reject("no_activity", "The app is not in front");
            return;
        }
        DocumentRenderer documents = this.documents;
        PrintResultCallback available = new PrintResultCallback(1, promise);
        DocumentJob job = new DocumentJob(activity, documentId, documents, title, available);
        UiThreadUtil.runOnUiThread(new UiTask(activity, documents, html, job, 2));
    }

    /**
     * Resolves with null as soon as the chooser has been started, not when the user finishes
     * sharing. Any failure, including a path outside the cache, rejects with share_failed.
     */
    @Override
    public void shareFile(String absolutePath, String mime, String subject, Promise promise) {
        Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity == null) {
            promise.reject("no_activity", "The app is not in front");
            return;
        }
        try {
            File file = new File(absolutePath);
            // Canonical paths resolve ".." segments and symbolic links, so a path is checked by
            // where the file really lives, not by how the string looks.
            String canonicalPath = file.getCanonicalPath();
            String cacheRoot = getReactApplicationContext().getCacheDir().getCanonicalPath();
            if (!StringUtil.startsWith(canonicalPath, cacheRoot, false)) {
                throw new IllegalArgumentException("Only app documents can be shared");
            }
            // The authority is the package name followed by ".files". FileProvider.getUriForFile
            // throws IllegalArgumentException when no matching provider exists or the file lies
            // outside its configured paths, which ends up as share_failed.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content uri even
            // though it cannot open the file directly.
            Intent extra = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_SUBJECT, subject).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(extra, subject));
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("share_failed", e.getMessage(), e);
        }
    }

    /**
     * Resolves true when one of the two listed target packages accepted the intent, false when
     * neither is installed, and rejects with share_failed for path or provider errors.
     */
    @Override
    public void shareToWhatsApp(String absolutePath, String mime, String phone, String text, Promise promise) {
        Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity == null) {
            promise.reject("no_activity", "The app is not in front");
            return;
        }
        try {
            File file = new File(absolutePath);
            String canonicalPath = file.getCanonicalPath();
            String cacheRoot = getReactApplicationContext().getCacheDir().getCanonicalPath();
            if (!StringUtil.startsWith(canonicalPath, cacheRoot, false)) {
                throw new IllegalArgumentException("Only app documents can be shared");
            }
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
            StringBuilder sb = new StringBuilder();
            // Keeps digits only, for example "+49 (170) 123" becomes "49170123". With no digits
            // the string stays empty and the jid extra is skipped below.
            for (int i = 0; i < phone.length(); i++) {
                char c = phone.charAt(i);
                if (Character.isDigit(c)) {
                    sb.append(c);
                }
            }
            String digits = sb.toString();
            // Try the consumer app first, then the business app
            List<String> list = ArraysUtil.listOf(new String[]{"com.whatsapp", "com.whatsapp.w4b"});
            // Tried in list order; the first package whose activity starts wins and settles the
            // promise.
            for (String packageName : list) {
                Intent extra = new Intent(Intent.ACTION_SEND).setPackage(packageName).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, text).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (digits.length() > 0) {
                    extra.putExtra("jid", digits + "@s.whatsapp.net");
                }
                try {
                    // An ActivityNotFoundException means the package is not installed, so the loop
                    // silently moves on to the next one.
                    activity.startActivity(extra);
                    promise.resolve(true);
                    return;
                } catch (ActivityNotFoundException e) {
                }
            }
            // Reached only when every package in the list threw ActivityNotFoundException.
            promise.resolve(false);
        } catch (Exception e2) {
            promise.reject("share_failed", e2.getMessage(), e2);
        }
    }

    /**
     * The result is not delivered here. The request code PICK_IMAGE identifies it among activity
     * results, and pendingPick keeps the promise until then.
     */
    @Override
    public void pickImage(double maxDimension, Promise promise) {
        Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity == null) {
            promise.reject("no_activity", "The app is not in front");
            return;
        }
        // An earlier pick still waiting is resolved with null, so its caller is not left with a
        // promise that never settles.
        ValuePair previousPick = this.pendingPick;
        if (previousPick != null) {
            Promise previousPromise = (Promise) previousPick.first;
            if (previousPromise != null) {
                previousPromise.resolve(null);
            }
        }
        // The double is truncated to an int, for example 512.9 becomes 512.
        this.pendingPick = new ValuePair(promise, Integer.valueOf((int) maxDimension));
        // From API 33 the system photo picker action is used. Older versions use GET_CONTENT with
        // CATEGORY_OPENABLE, which restricts results to uris that can be opened as streams.
        Intent intent = Build.VERSION.SDK_INT >= 33 ? new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*") : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, PICK_IMAGE);
    }

    /**
     * The code string becomes the rejection code when the task fails, so each caller chooses a
     * code that matches its operation.
     */
    private final void background(Executor executor, Promise promise, String code, BackgroundTask block) {
        executor.execute(new BackgroundRunnable(promise, block, code, 3));
    }

    @Override
    public void listUsbPrinters(Promise promise) {
        ExecutorService io = this.io;
        background(io, promise, "usb_error", new PrinterListTask(this, 1));
    }

    /**
     * Runs on printQueue rather than io, so print jobs are ordered among themselves and kept apart
     * from listing and file work.
     */
    @Override
    public void printRaw(String target, String commandsBase64, Promise promise) {
        ExecutorService queue = this.printQueue;
        background(queue, promise, "print_failed", new ModuleStringTask(this, target, commandsBase64, 1));
    }

    /**
     * Needs no activity because it renders with the renderer's own context. The PDF lands in the
     * documents folder of the cache, and PdfResultCallback settles the promise with the file path
     * or a pdf_failed rejection.
     */
    @Override
    public void createPdf(String html, String fileName, String documentId, Promise promise) {
        DocumentRenderer documents = this.documents;
        PdfResultCallback available = new PdfResultCallback(1, promise);
        Context context = documents.context;
        File dir = new File(context.getCacheDir(), "documents");
        // mkdirs does nothing when the directory already exists, so repeated calls are harmless.
        dir.mkdirs();
        Pattern pattern = Pattern.compile("[^A-Za-z0-9._-]");
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_", for
        // example "Bill 12/3.pdf" becomes "Bill_12_3.pdf", which also keeps "/" from reaching into
        // other directories.
        String safe = pattern.matcher(fileName).replaceAll("_");
        File dest = new File(dir, safe);
        DocumentJob job = new DocumentJob(documents, documentId, fileName, dest, available);
        UiThreadUtil.runOnUiThread(new UiTask(context, documents, html, job, 2));
    }

    @Override
    public void writeTextFile(String fileName, String content, Promise promise) {
        ExecutorService io = this.io;
        background(io, promise, "write_failed", new ModuleStringTask(this, fileName, content, 0));
    }

    /**
     * The display query runs on the UI thread, and the result is a boolean.
     */
    @Override
    public void displayAvailable(Promise promise) {
        UiThreadUtil.runOnUiThread(new DisplayRunnable(promise, this));
    }

    /**
     * Without a foreground activity the call resolves with null and shows nothing, instead of
     * rejecting.
     */
    @Override
    public void displayShow(String payloadJson, Promise promise) {
        Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity == null) {
            promise.resolve(null);
            return;
        }
        UiThreadUtil.runOnUiThread(new UiTask(this, activity, payloadJson, promise, 1));
    }

    @Override
    public void displayHide(Promise promise) {
        UiThreadUtil.runOnUiThread(new DisplayRunnable(this, promise));
    }

    /**
     * Runs synchronously on the calling thread and resolves with a JSON string, not a map, so the
     * caller must parse it.
     */
    @Override
    public void deviceInfo(Promise promise) throws JSONException {
        promise.resolve(new JSONObject().put("model", Build.MODEL).put("manufacturer", Build.MANUFACTURER).put("osVersion", Build.VERSION.RELEASE).toString());
    }

    /**
     * Copies the image behind the given uri into a PNG in the cache directory,
     * scaled so that its longer side is at most maxDimension, and returns the file uri.
     */
    public final String saveScaledPng(Uri source, int maxDimension) throws IOException {
        ContentResolver resolver = getReactApplicationContext().getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size, without allocating pixel memory.
        options.inJustDecodeBounds = true;
        InputStream inputStream = resolver.openInputStream(source);
        try {
            BitmapFactory.decodeStream(inputStream, null, options);
        } catch (Throwable error) {
            CloseableUtil.closeFinally(inputStream, error);
            throw error;
        }
        CloseableUtil.closeFinally(inputStream, null);
        int sample = 1;
        // Finds the largest power of two that still leaves the long side at or above maxDimension.
        // For 4000x3000 and 1000: 4000/2 is 2000, so sample becomes 2; 4000/4 is 1000, so 4;
        // 4000/8 is 500, so it stops at 4, and the decoder yields about 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxDimension) {
            sample *= 2;
        }
        // A second stream is opened because the first one was consumed by the bounds pass and is
        // already closed.
        InputStream inputStream2 = resolver.openInputStream(source);
        Bitmap bitmap;
        try {
            BitmapFactory.Options options3 = new BitmapFactory.Options();
            options3.inSampleSize = sample;
            bitmap = BitmapFactory.decodeStream(inputStream2, null, options3);
        } catch (Throwable error) {
            CloseableUtil.closeFinally(inputStream2, error);
            throw error;
        }
        CloseableUtil.closeFinally(inputStream2, null);
        if (bitmap == null) {
            Failures.stateError("Not an image");
            return null;
        }
        // Exact scaling after the coarse sampling; the min with 1.0 means images are never
        // enlarged. For 1000x750 and 800 the factor is 0.8, giving 800x600.
        float factor = Math.min(1.0f, (float) maxDimension / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (factor < 1.0f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * factor), (int) (bitmap.getHeight() * factor), true);
        }
        // The millisecond timestamp gives each saved image its own file name in the cache
        // directory.
        File file = new File(getReactApplicationContext().getCacheDir(), "logo-" + System.currentTimeMillis() + ".png");
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (Throwable error) {
            CloseableUtil.closeFinally(outputStream, error);
            throw error;
        }
        outputStream.close();
        return Uri.fromFile(file).toString();
    }

    /**
     * The wrappers from here down to resolveBackgroundResult only forward to the private
     * implementations below, giving code outside this class access to them.
     */
    public static Object listUsbPrintersNow(HardwareModule module) {
        return usbPrintersJson(module);
    }

    public static Object listBluetoothPrintersNow(HardwareModule module) {
        return bondedPrintersJson(module);
    }

    public static void closePrinters(HardwareModule module) {
        disconnectPrinters(module);
    }

    public static Object printRawNow(HardwareModule module, String target, String commandsBase64) {
        return sendRaw(module, target, commandsBase64);
    }

    public static void hideDisplayNow(HardwareModule module, Promise promise) {
        hidePresentation(module, promise);
    }

    public static VoidResult onPdfResult(Promise promise, File pdf, Throwable error) {
        return settlePdf(promise, pdf, error);
    }

    public static void checkDisplayAvailable(HardwareModule module, Promise promise) {
        resolveDisplayAvailable(promise, module);
    }

    public static void dismissDisplayDialog(HardwareModule module) {
        dismissPresentation(module);
    }

    public static void showDisplayOnUi(HardwareModule module, Activity activity, String payloadJson, Promise promise) {
        updateDisplay(module, activity, payloadJson, promise);
    }

    public static VoidResult onPrintHtmlResult(Promise promise, Throwable error) {
        return settlePrintHtml(promise, error);
    }

    public static Object writeTextFileNow(HardwareModule module, String fileName, String content) {
        return writeDocument(module, fileName, content);
    }

    public static void resolveBackgroundResult(Promise promise, BackgroundTask block, String code) {
        settleBackground(promise, block, code);
    }

    /**
     * Same dismissal as hidePresentation but without a promise. The field is cleared even when no
     * dialog was showing.
     */
    private static final void dismissPresentation(HardwareModule module) {
        CustomerDisplayController display = module.display;
        Dialog dialog = display.presentation;
        if (dialog != null) {
            dialog.dismiss();
        }
        display.presentation = null;
    }

    private static final void disconnectPrinters(HardwareModule module) {
        module.printers.disconnect();
    }

    /**
     * Lists every bonded device; nothing here filters for printers. A device without a name is
     * shown under its address, and "[]" is returned when the manager or adapter is missing.
     */
    private static final Object bondedPrintersJson(HardwareModule module) {
        try {
            BluetoothManager manager = module.printers.context.getSystemService(BluetoothManager.class);
            if (manager != null) {
                BluetoothAdapter adapter = manager.getAdapter();
                if (adapter != null) {
                    JSONArray entries = new JSONArray();
                    Collection devices = adapter.getBondedDevices();
                    ValueComparator comparator = new ValueComparator(2);
                    Iterable sorted;
                    // With zero or one device the collection is copied as it is. Larger sets are
                    // copied into an array and sorted with the comparator before the JSON is
                    // built.
                    if (devices.size() <= 1) {
                        sorted = CollectionUtil.toList(devices);
                    } else {
                        Object[] array = devices.toArray(new Object[0]);
                        if (array.length > 1) {
                            Arrays.sort(array, comparator);
                        }
                        sorted = Arrays.asList(array);
                    }
                    for (BluetoothDevice device : (Iterable<BluetoothDevice>) sorted) {
                        String name = device.getName();
                        if (name == null) {
                            name = device.getAddress();
                        }
                        entries.put(new JSONObject().put("name", name).put("address", device.getAddress()));
                    }
                    return entries.toString();
                }
            }
            return "[]";
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * A null error means the print finished, so the promise resolves with null; otherwise it
     * rejects with print_failed.
     */
    private static final VoidResult settlePrintHtml(Promise promise, Throwable error) {
        if (error == null) {
            promise.resolve(null);
        } else {
            promise.reject("print_failed", error.getMessage(), error);
        }
        return VoidResult.INSTANCE;
    }

    /**
     * The target JSON carries a type of usb, network or bluetooth plus the fields that type needs.
     * The commands are decoded before the type is checked, so malformed base64 fails first.
     */
    private static final Object sendRaw(HardwareModule module, String target, String commandsBase64) {
        try {
            PrinterManager printers = module.printers;
            JSONObject obj = new JSONObject(target);
            byte[] decode = Base64.decode(commandsBase64, Base64.DEFAULT);
            String type = obj.getString("type");
            if (!type.equals("usb")) {
                if (!type.equals("network")) {
                    if (type.equals("bluetooth")) {
                        String address = obj.getString("address");
                        // The whole send, including the retry, holds the printers lock, so two
                        // bluetooth jobs cannot share a connection halfway through.
                        synchronized (printers) {
                            try {
                                printers.sendBluetooth(decode, address);
                            } catch (IOException e) {
                                // Reconnect once and retry
                                printers.disconnect();
                                // Only one retry after disconnecting; a second IOException
                                // propagates and rejects the job.
                                printers.sendBluetooth(decode, address);
                            }
                        }
                        return null;
                    }
                } else {
                    String host = obj.getString("host");
                    // The port defaults to 9100 when the target omits it, and the connect attempt
                    // gives up after 4000 ms instead of the system default.
                    int port = obj.optInt("port", 9100);
                    Socket socket = new Socket();
                    try {
                        socket.connect(new InetSocketAddress(host, port), 4000);
                        socket.setSoTimeout(4000);
                        OutputStream outputStream = socket.getOutputStream();
                        outputStream.write(decode);
                        outputStream.flush();
                    } catch (Throwable error) {
                        // closeFinally closes the socket while keeping the original error as the
                        // one rethrown.
                        CloseableUtil.closeFinally(socket, error);
                        throw error;
                    }
                    socket.close();
                    return null;
                }
            } else {
                // deviceId matches the value that usbPrintersJson reports for each device.
                int deviceId = obj.getInt("deviceId");
                Context context = printers.context;
                UsbManager manager = context.getSystemService(UsbManager.class);
                if (manager == null) {
                    Failures.ioError("USB is not available");
                    return null;
                }
                UsbDevice device = null;
                for (UsbDevice candidate : manager.getDeviceList().values()) {
                    if (candidate.getDeviceId() == deviceId) {
                        device = candidate;
                        break;
                    }
                }
                if (device == null) {
                    Failures.ioError("The USB printer is not connected");
                    return null;
                }
                // The worker thread blocks for up to 60 seconds waiting for the user's answer, and
                // later print jobs wait behind it. When no answer arrives, await returns at the
                // timeout and allowed.value alone decides.
                if (!manager.hasPermission(device)) {
                    // Ask for permission and wait for the user's answer
                    CountDownLatch latch = new CountDownLatch(1);
                    BooleanHolder allowed = new BooleanHolder();
                    UsbPermissionReceiver receiver = new UsbPermissionReceiver(allowed, latch);
                    IntentFilter filter = new IntentFilter("com.dorderio.zmarx.USB_PERMISSION");
                    if (Build.VERSION.SDK_INT >= 33) {
                        ReceiverCompatApi26.registerReceiver(context, receiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
                    } else if (Build.VERSION.SDK_INT >= 26) {
                        ReceiverCompatApi26.registerReceiver(context, receiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        context.registerReceiver(receiver, filter, CompatUtil.receiverPermission(context), null);
                    }
                    int flag = 0;
                    // The system adds the grant result to the broadcast intent, so the
                    // PendingIntent must be mutable, and from API 31 an explicit mutability flag
                    // is required.
                    if (Build.VERSION.SDK_INT >= 31) {
                        flag = PendingIntent.FLAG_MUTABLE;
                    }
                    try {
                        // setPackage makes the broadcast explicit, so it is delivered only to this
                        // app.
                        Intent intent = new Intent("com.dorderio.zmarx.USB_PERMISSION").setPackage(context.getPackageName());
                        manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flag));
                        latch.await(60L, TimeUnit.SECONDS);
                    } finally {
                        // Unregistered in finally, so the receiver is removed even when the wait
                        // is interrupted or the request throws.
                        context.unregisterReceiver(receiver);
                    }
                    if (!allowed.value) {
                        Failures.ioError("Permission to use the USB printer was denied");
                        return null;
                    }
                }
                // Gives the interface and endpoint to write to, or null when the device has none
                // that fits a printer.
                ValuePair pair = PrinterManager.findPrinterEndpoint(device);
                if (pair == null) {
                    Failures.ioError("This USB device is not a printer");
                    return null;
                }
                UsbInterface usbInterface = (UsbInterface) pair.first;
                UsbEndpoint usbEndpoint = (UsbEndpoint) pair.second;
                UsbDeviceConnection connection = manager.openDevice(device);
                if (connection == null) {
                    Failures.ioError("Could not open the USB printer");
                    return null;
                }
                try {
                    // Passing true forces the claim, detaching any kernel driver that holds the
                    // interface.
                    if (!connection.claimInterface(usbInterface, true)) {
                        throw new IOException("The USB printer is busy");
                    }
                    // Send in chunks of at most 16 KiB
                    int offset = 0;
                    // Each transfer sends at most 16384 bytes and waits up to 5000 ms. For 40000
                    // bytes with full transfers the chunks are 16384, 16384 and 7232. A short
                    // positive count just advances offset by that amount, while zero or a negative
                    // count aborts the job.
                    while (offset < decode.length) {
                        int sent = connection.bulkTransfer(usbEndpoint, decode, offset, Math.min(16384, decode.length - offset), 5000);
                        if (sent <= 0) {
                            throw new IOException("The USB printer stopped responding");
                        }
                        offset += sent;
                    }
                    // The interface is released only after a complete send, while close in finally
                    // always runs.
                    connection.releaseInterface(usbInterface);
                } finally {
                    connection.close();
                }
                return null;
            }
            // Reached for any other type.
            Failures.stateError("Unknown printer type");
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Lists only USB devices that have a printer endpoint, naming those without a product name
     * "USB printer". Each entry's deviceId is what a usb print target must send back.
     */
    private static final Object usbPrintersJson(HardwareModule module) {
        try {
            UsbManager manager = module.printers.context.getSystemService(UsbManager.class);
            if (manager == null) {
                return "[]";
            }
            Collection devices = manager.getDeviceList().values();
            JSONArray entries = new JSONArray();
            for (Object element : devices) {
                UsbDevice usbDevice = (UsbDevice) element;
                if (PrinterManager.findPrinterEndpoint(usbDevice) != null) {
                    String productName = usbDevice.getProductName();
                    if (productName == null) {
                        productName = "USB printer";
                    }
                    entries.put(new JSONObject().put("name", productName).put("deviceId", usbDevice.getDeviceId())
                            .put("vendorId", usbDevice.getVendorId()).put("productId", usbDevice.getProductId()));
                }
            }
            return entries.toString();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Both JSON parse errors and display failures reject with display_failed.
     */
    private static final void updateDisplay(HardwareModule module, Activity activity, String payloadJson, Promise promise) {
        try {
            module.display.updatePresentation(activity, new JSONObject(payloadJson));
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("display_failed", e.getMessage(), e);
        }
    }

    private static final void hidePresentation(HardwareModule module, Promise promise) {
        CustomerDisplayController display = module.display;
        Dialog dialog = display.presentation;
        if (dialog != null) {
            dialog.dismiss();
        }
        display.presentation = null;
        promise.resolve(null);
    }

    /**
     * Resolves true when at least one display is in the presentation category. Only the first one
     * is looked at, and only to test that it exists.
     */
    private static final void resolveDisplayAvailable(Promise promise, HardwareModule module) {
        DisplayManager manager = module.display.context.getSystemService(DisplayManager.class);
        Display display = null;
        if (manager != null) {
            Display[] displays = manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            if (displays != null && displays.length != 0) {
                display = displays[0];
            }
        }
        promise.resolve(display != null);
    }

    /**
     * A non-null file wins even if an error is also given. Without a file, the rejection message
     * is null when no error was passed.
     */
    private static final VoidResult settlePdf(Promise promise, File pdf, Throwable error) {
        if (pdf != null) {
            promise.resolve(pdf.getAbsolutePath());
        } else {
            promise.reject("pdf_failed", error != null ? error.getMessage() : null, error);
        }
        return VoidResult.INSTANCE;
    }

    /**
     * Only Exception is caught, so an Error thrown by the task escapes this method. Checked
     * exceptions rethrown through sneakyThrow arrive here unchanged and keep their own messages.
     */
    private static final void settleBackground(Promise promise, BackgroundTask block, String code) {
        try {
            promise.resolve(block.invoke());
        } catch (Exception exc) {
            String message = exc.getMessage();
            if (message == null) {
                message = "Something went wrong";
            }
            promise.reject(code, message, exc);
        }
    }

    /**
     * Converts a base64 image into ESC/POS raster commands (GS v 0), dithered
     * to black and white with Floyd-Steinberg error diffusion.
     */
    private static final Object rasterize(String imageBase64, double maxWidth) {
        try {
            byte[] data = Base64.decode(imageBase64, Base64.DEFAULT);
            // Truncates the requested width, for example 576.0 becomes 576.
            int limit = (int) maxWidth;
            Bitmap source = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (source == null) {
                Failures.stateError("Invalid image");
                return null;
            }
            // Rounds the width down to whole bytes of 8 pixels, with a minimum of 8. With maxWidth
            // 576 and a 1000x500 source the width is 576; with a 203 pixel wide source it is 200.
            int width = Math.min(limit, source.getWidth()) / 8 * 8;
            if (width < 8) {
                width = 8;
            }
            // Keeps the aspect ratio, computed in long to avoid int overflow; for 1000x500 at
            // width 576 the height is 500*576/1000 = 288.
            int height = (int) (((long) source.getHeight() * width) / source.getWidth());
            if (height < 1) {
                height = 1;
            }
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // On white, transparent source pixels read as paper instead of black after the threshold.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(Bitmap.createScaledBitmap(source, width, height, true), 0.0f, 0.0f, new Paint(Paint.FILTER_BITMAP_FLAG));
            int count = width * height;
            int[] px = new int[count];
            bmp.getPixels(px, 0, width, 0, 0, width, height);
            float[] gray = new float[px.length];
            for (int i = 0; i < px.length; i++) {
                int p = px[i];
                // Weighted luminance on a 0 to 255 scale; green counts most and blue least.
                gray[i] = (Color.red(p) * 0.299f) + (Color.green(p) * 0.587f) + (Color.blue(p) * 0.114f);
            }
            boolean[] bit = new boolean[count];
            // Pixels are visited left to right, top to bottom, and each one's rounding error is
            // spread to neighbors not yet visited: 7/16 right, 3/16 down-left, 5/16 down, 1/16
            // down-right. Shares meant for neighbors outside the image are dropped. For gray 100,
            // the pixel turns dark, its error is 100, and the right neighbor gains 43.75.
            int y = 0;
            while (y < height) {
                int x = 0;
                while (x < width) {
                    int i2 = (y * width) + x;
                    float cur = gray[i2];
                    boolean dark = cur < 128.0f;
                    bit[i2] = dark;
                    float err = cur - (dark ? 0.0f : 255.0f);
                    int x2 = x + 1;
                    if (x2 < width) {
                        int i3 = i2 + 1;
                        gray[i3] = gray[i3] + ((7.0f * err) / 16.0f);
                    }
                    if (y + 1 < height) {
                        if (x > 0) {
                            int i4 = (i2 + width) - 1;
                            gray[i4] = gray[i4] + ((3.0f * err) / 16.0f);
                        }
                        int i5 = i2 + width;
                        gray[i5] = gray[i5] + ((5.0f * err) / 16.0f);
                        if (x2 < width) {
                            int i6 = (i2 + width) + 1;
                            gray[i6] = gray[i6] + ((1.0f * err) / 16.0f);
                        }
                    }
                    x = x2;
                }
                y++;
            }
            // The header's last four bytes carry the width in bytes and the row count, each low
            // byte first. For width 576 that gives 72 and 0; for a full band, 128 and 0.
            int widthBytes = width / 8;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int y2 = 0;
            // One raster command per band of at most 128 rows
            while (y2 < height) {
                int rows = Math.min(128, height - y2);
                out.write(new byte[]{29, 118, 48, 0, (byte) (widthBytes & 255), (byte) (widthBytes >> 8), (byte) (rows & 255), (byte) (rows >> 8)});
                for (int r = y2; r < y2 + rows; r++) {
                    for (int x3 = 0; x3 < widthBytes; x3++) {
                        int byteValue = 0;
                        for (int bitIndex = 0; bitIndex < 8; bitIndex++) {
                            if (bit[(r * width) + (x3 * 8) + bitIndex]) {
                                // The leftmost pixel of each group of 8 goes into the highest bit:
                                // bitIndex 0 sets 0x80 and bitIndex 7 sets 0x01.
                                byteValue |= 128 >> bitIndex;
                            }
                        }
                        out.write(byteValue);
                    }
                }
                y2 += rows;
            }
            byte[] raster = out.toByteArray();
            // NO_WRAP keeps the base64 output on a single line, without inserted line breaks.
            return Base64.encodeToString(raster, Base64.NO_WRAP);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes into the same documents folder of the cache that createPdf uses and returns the
     * absolute path. An existing file with the same name is overwritten, because FileOutputStream
     * truncates it.
     */
    private static final Object writeDocument(HardwareModule module, String fileName, String content) {
        try {
            File dir = new File(module.getReactApplicationContext().getCacheDir(), "documents");
            dir.mkdirs();
            Pattern compile = Pattern.compile("[^A-Za-z0-9._-]");
            String replaceAll = compile.matcher(fileName).replaceAll("_");
            // The sanitized name is passed through TextUtil.take with 120; if it ends up empty,
            // export.csv is used instead.
            String safeName = TextUtil.take(120, replaceAll);
            if (safeName.length() == 0) {
                safeName = "export.csv";
            }
            File file = new File(dir, safeName);
            Charset charset = TextCharsets.DEFAULT;
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                // closeFinally closes the stream while keeping the write error as the one that is
                // rethrown.
                CompatUtil.writeText(outputStream, content, charset);
            } catch (Throwable error) {
                CloseableUtil.closeFinally(outputStream, error);
                throw error;
            }
            outputStream.close();
            return file.getAbsolutePath();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, checked or not, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so checked exceptions pass through
        // without being declared. The return type lets callers write "throw sneakyThrow(...)",
        // which tells the compiler the method ends there.
        throw (T) thrown;
    }

    /**
     * Request code for the image-pick activity, used to tell its result apart from other activity
     * results.
     */
    public static final int PICK_IMAGE = 7301;
}
