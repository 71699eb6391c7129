package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import java.util.concurrent.CountDownLatch;

/**
 * Receives the user's answer to a USB permission request and wakes the waiting print job.
 */
public final class UsbPermissionReceiver extends BroadcastReceiver {

    private final BooleanHolder allowed;
    private final CountDownLatch latch;

    public UsbPermissionReceiver(BooleanHolder allowed, CountDownLatch latch) {
        this.allowed = allowed;
        this.latch = latch;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.allowed.value = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        this.latch.countDown();
    }
}
