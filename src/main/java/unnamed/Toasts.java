package unnamed;

import android.content.Context;
import android.widget.Toast;

import com.facebook.react.bridge.UiThreadUtil;

/**
 * Tells the user a short message as a toast.
 */
public final class Toasts {

    /** The application's context, set when the updater module is created. */
    public static Context context;

    private Toasts() {
    }

    /** Shows the text on the UI thread, whichever thread asks. */
    public static void show(String text) {
        Context context = Toasts.context;
        UiThreadUtil.runOnUiThread(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }
}
