/*
 * Forwards to the Context.registerReceiver overload that takes flags, passing receiver, filter,
 * permission, handler and flags through unchanged; callers must be on API 26 or later.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

/**
 * registerReceiver with flags, which Android has from API 26 on.
 */
public final class ReceiverCompatApi26 {

    private ReceiverCompatApi26() {
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter,
            String permission, Handler scheduler, int flags) {
        context.registerReceiver(receiver, filter, permission, scheduler, flags);
    }
}
