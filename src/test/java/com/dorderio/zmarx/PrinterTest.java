/*
 * Exercises the hardware module's printer calls over Bluetooth, TCP and USB, plus the raster
 * conversion of images. Bluetooth uses bonded shadow devices and reads the printed bytes from the
 * socket's output sink. The network test listens on a loopback server socket. The USB test
 * installs RecordingConnection as the shadow for UsbDeviceConnection so that it captures every
 * bulk transfer. The tests also cover listing order, waiting for permission, chunking, error codes
 * and messages, and that invalidate closes a Bluetooth connection after the prints already queued.
 */
package com.dorderio.zmarx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.dorderio.zmarx.modules.HardwareModule;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

public class PrinterTest extends ModuleHarness {

    /** Records what a USB print sends, one bulk transfer after another. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingConnection extends ShadowUsbDeviceConnection {
        /**
         * Static so that the shadow instance and the test share them; they are never reset and
         * collect every transfer made while this shadow is installed.
         */
        static final ByteArrayOutputStream SENT = new ByteArrayOutputStream();
        static int largestTransfer;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // Records each chunk in order and returns its full length, which is how a complete
            // bulk transfer reports success.
            SENT.write(buffer, offset, length);
            largestTransfer = Math.max(largestTransfer, length);
            return length;
        }
    }

    private HardwareModule hardware;

    @Before
    public void createModule() {
        // Grants BLUETOOTH_CONNECT before the module is created, since newer Android needs it for
        // bonded devices and their names.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        hardware = module("ZmarxHardware");
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Builds a device with one interface of the given class and a single bulk OUT endpoint
     * (address 0x01, attribute 2, 64-byte packets); vendor 0x0416 and product 0x5011 appear in
     * listings as 1046 and 20497.
     */
    private static UsbDevice usbDevice(String name, int interfaceClass) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder(name, 0x0416, 0x5011, 0, 0, 0, "Maker", "POS-80", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Test
    public void bluetoothPrintersAreListedByNameAndPrinted() throws Exception {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        // Devices are bonded in the order Kitchen, unnamed, Bar. The listing sorts by name, using
        // the address when a device has no name, and 00:11:22:33:44:01 sorts before Bar because
        // digits come before capital letters.
        for (String[] device : new String[][]{{"00:11:22:33:44:03", "Kitchen"}, {"00:11:22:33:44:01", null}, {"00:11:22:33:44:02", "Bar"}}) {
            BluetoothDevice remote = adapter.getRemoteDevice(device[0]);
            shadowOf(remote).setName(device[1]);
            bonded.add(remote);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        assertEquals("[{\"name\":\"00:11:22:33:44:01\",\"address\":\"00:11:22:33:44:01\"},"
                + "{\"name\":\"Bar\",\"address\":\"00:11:22:33:44:02\"},"
                + "{\"name\":\"Kitchen\",\"address\":\"00:11:22:33:44:03\"}]", call(hardware::listBluetoothPrinters).value);

        String target = "{\"type\":\"bluetooth\",\"address\":\"00:11:22:33:44:02\"}";
        // printRaw takes the bytes base64 encoded and resolves without a code once they are
        // written.
        assertNull(call(p -> hardware.printRaw(target, base64(new byte[]{27, 64, 65}), p)).code);
        BluetoothSocket socket = adapter.getRemoteDevice("00:11:22:33:44:02")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        byte[] sent = new byte[3];
        // readFully blocks until exactly the three printed bytes have arrived on the output side
        // of the device's RFCOMM socket.
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(sent);
        assertArrayEquals(new byte[]{27, 64, 65}, sent);

        // invalidate closes the connection after the prints already queued.
        Settled queued = new Settled();
        // Queued without waiting, and then invalidate runs at once; the print must still resolve
        // without an error.
        hardware.printRaw(target, base64(new byte[]{10}), queued);
        hardware.invalidate();
        assertNull(queued.await(5000).code);
        // Polls for up to five seconds (500 times 10 ms) for the connection to close.
        for (int i = 0; i < 500 && socket.isConnected(); i++) {
            Thread.sleep(10);
        }
        assertFalse(socket.isConnected());
    }

    @Test
    public void networkPrintArrivesAtTheListener() throws Exception {
        // Port 0 picks a free port, backlog 1 leaves room for the single print connection, and
        // binding to loopback keeps it local.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String target = "{\"type\":\"network\",\"host\":\"127.0.0.1\",\"port\":" + listener.getLocalPort() + "}";
            // The call can resolve before accept, because the connection is already complete once
            // it sits in the backlog.
            assertNull(call(p -> hardware.printRaw(target, base64("Receipt\n".getBytes()), p)).code);
            try (Socket printer = listener.accept(); InputStream in = printer.getInputStream()) {
                // readAllBytes returns only at end of stream, so this also shows that the module
                // closed its socket after writing.
                assertEquals("Receipt\n", new String(in.readAllBytes()));
            }
        }
        // A type the module does not know rejects with print_failed and an explanatory message.
        Settled unknown = call(p -> hardware.printRaw("{\"type\":\"serial\"}", "", p));
        assertEquals("print_failed", unknown.code);
        assertEquals("Unknown printer type", unknown.message);
    }

    @Test
    @Config(shadows = RecordingConnection.class)
    public void usbPrintersAreListedAndSentInWhole() throws Exception {
        ShadowUsbManager usb = shadowOf(context.getSystemService(UsbManager.class));
        // Robolectric gives every USB device id 0.
        UsbDevice keyboard = usbDevice("/dev/bus/usb/001/003", 3);
        usb.addOrUpdateUsbDevice(keyboard, true);
        assertEquals("[]", call(hardware::listUsbPrinters).value);
        // Printing to its id finds the device but rejects it as not a printer.
        assertEquals("This USB device is not a printer",
                call(p -> hardware.printRaw("{\"type\":\"usb\",\"deviceId\":0}", "", p)).message);
        usb.removeUsbDevice(keyboard);

        UsbDevice printer = usbDevice("/dev/bus/usb/001/002", 7);
        // The printer is added without permission, and the listing still includes it.
        usb.addOrUpdateUsbDevice(printer, false);
        assertEquals("[{\"name\":\"POS-80\",\"deviceId\":0,\"vendorId\":1046,\"productId\":20497}]",
                call(hardware::listUsbPrinters).value);
        // 40000 bytes follow a varying pattern (i * 31), so a dropped, repeated or reordered chunk
        // would change the received bytes.
        byte[] payload = new byte[40000];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 31);
        }
        Settled print = new Settled();
        // Started without waiting, because it cannot settle until the permission answer arrives.
        hardware.printRaw("{\"type\":\"usb\",\"deviceId\":0}", base64(payload), print);
        // Without permission the print asks for it and waits for the user's answer.
        for (int i = 0; i < 500 && shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty(); i++) {
            Thread.sleep(10);
        }
        // The broadcast carries the permission action, is scoped to the app's package, and
        // includes the granted extra that the receiver reads.
        context.sendBroadcast(new Intent("com.dorderio.zmarx.USB_PERMISSION").setPackage("com.dorderio.zmarx")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertNull(print.await(5000).code);
        assertArrayEquals(payload, RecordingConnection.SENT.toByteArray());
        // No single transfer was larger than 16384 bytes, so the 40000 bytes took at least three
        // transfers, for example 16384 + 16384 + 7232.
        assertEquals(16384, RecordingConnection.largestTransfer);

        usb.removeUsbDevice(printer);
        // Once the device is gone, the same id rejects as not connected.
        assertEquals("The USB printer is not connected",
                call(p -> hardware.printRaw("{\"type\":\"usb\",\"deviceId\":0}", "", p)).message);
    }

    @Test
    public void imagesBecomeRasterCommands() throws Exception {
        // A 16x2 image, white except for the left 8 pixels of each row, which are black.
        Bitmap image = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 8; x++) {
                image.setPixel(x, y, Color.BLACK);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        String raster = (String) call(p -> hardware.rasterImage(base64(png.toByteArray()), 576, p)).value;
        // GS v 0, mode 0, 2 bytes wide, 2 rows high, then each row: 8 black pixels and 8 white.
        assertArrayEquals(new byte[]{29, 118, 48, 0, 2, 0, 2, 0, (byte) 0xFF, 0, (byte) 0xFF, 0}, Base64.decode(raster, 0));

        Settled notImage = call(p -> hardware.rasterImage(base64("text".getBytes()), 576, p));
        // Bytes that do not decode as an image reject with image_error.
        assertEquals("image_error", notImage.code);
    }
}
