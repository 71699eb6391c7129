package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Helpers for older Android versions and for writing text.
 */
public final class CompatUtil {

    private CompatUtil() {
    }

    /**
     * The signature permission, declared in the manifest, that keeps a runtime receiver private
     * before API 26, where registerReceiver takes no RECEIVER_NOT_EXPORTED flag.
     */
    public static String receiverPermission(Context context) {
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }

    public static void writeText(OutputStream output, String text, Charset charset) throws IOException {
        output.write(text.getBytes(charset));
    }
}
