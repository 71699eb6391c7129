/*
 * Renders a JSON sale snapshot on a presentation dialog shown on a secondary display.
 * updatePresentation decodes the logo only when logoKey changes and caches the key and bitmap in
 * fields. It then picks the first presentation-category display and keeps the existing dialog if
 * it is still showing there, or replaces it. Finally it rebuilds the logo, texts, line rows and
 * total rows. With no such display nothing is drawn, though the logo cache still updates, and any
 * exception, including a checked JSON one, propagates unchecked.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.util.Base64;
import android.view.Display;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CustomerDisplayController {

    public final Context context;

    /**
     * Key of the logo held in logo; comparing against it avoids re-decoding the same base64 image
     * on every update.
     */
    public String logoKey;
    public Bitmap logo;
    /**
     * Dialog last shown, or null; it is replaced when it stops showing or the first presentation
     * display has a different id.
     */
    public PresentationDialog presentation;

    public CustomerDisplayController(final ReactApplicationContext context) {
        this.context = context;
    }

    public final void updatePresentation(final Activity activity, JSONObject objData) {
        try {
            String logoKey = objData.optString("logoKey");
            if (!Intrinsics.areEqual(logoKey, this.logoKey)) {
                String logoBase64 = objData.optString("logo");
                Bitmap bitmap;
                // An empty or missing logo string clears the cached bitmap instead of decoding.
                if (logoBase64.length() > 0) {
                    byte[] bytes = Base64.decode(logoBase64, Base64.DEFAULT);
                    // decodeByteArray yields null for bytes that are not an image, so the logo
                    // view is then hidden below.
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } else {
                    bitmap = null;
                }
                this.logo = bitmap;
                // Kept after decoding, so a key whose logo failed to decode is tried again.
                this.logoKey = logoKey;
            }
            DisplayManager displayManager = this.context.getSystemService(DisplayManager.class);
            Display[] displays = displayManager != null
                    ? displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
                    : null;
            // Only the first presentation display is used; a null manager or an empty array means
            // nothing is shown.
            Display display = displays != null && displays.length != 0 ? displays[0] : null;
            if (display != null) {
                PresentationDialog presentation = this.presentation;
                // A dismissed dialog or a display change, for example a different display now
                // listed first, forces a fresh dialog on the new display.
                if (presentation == null || !presentation.isShowing() || presentation.getDisplay().getDisplayId() != display.getDisplayId()) {
                    if (presentation != null) {
                        presentation.dismiss();
                    }
                    presentation = new PresentationDialog(activity, display);
                    presentation.show();
                    this.presentation = presentation;
                }

                Bitmap logo = this.logo;
                presentation.logoView.setImageBitmap(logo);
                presentation.logoView.setVisibility(logo == null ? View.GONE : View.VISIBLE);
                presentation.storeName.setText(objData.optString("storeName"));
                presentation.message.setText(objData.optString("message"));

                // Rows are cleared and rebuilt on each call, so lines removed from the JSON
                // disappear too.
                presentation.lines.removeAllViews();
                JSONArray lines = objData.optJSONArray("lines");
                boolean hasLines = lines != null && lines.length() > 0;
                // INVISIBLE rather than GONE keeps the scroll area's space in the layout when
                // there are no lines.
                presentation.linesScroll.setVisibility(hasLines ? View.VISIBLE : View.INVISIBLE);
                if (lines != null) {
                    int length = lines.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject line = lines.getJSONObject(i);
                        presentation.lines.addView(presentation.createRow(
                                line.optString("name"),
                                line.optString("total"),
                                line.optString("detail"),
                                20.0F,
                                0xFF0F172A));
                    }
                    // Posted to the scroll view's queue, so it runs after this update has added
                    // all rows.
                    presentation.linesScroll.post(new DispatchRunnable(4, presentation));
                }

                presentation.summary.removeAllViews();
                JSONArray totals = objData.optJSONArray("totals");
                if (totals != null) {
                    int length = totals.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject total = totals.getJSONObject(i);
                        boolean strong = total.optBoolean("strong");
                        // Strong totals use size 34 and a second colour; the rest use size 20 and
                        // the same colour as line rows.
                        presentation.summary.addView(presentation.createRow(
                                total.optString("label"),
                                total.optString("value"),
                                null,
                                strong ? 34.0F : 20.0F,
                                strong ? 0xFF0F766E : 0xFF0F172A));
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
