/*
 * Drives the hardware module's customer-display and image-picking calls through the harness and
 * checks the views and files they produce. The presentation tests add a virtual display flagged
 * for presentations, then inspect the PresentationDialog the module shows: its logo, row texts and
 * totals styling. The image tests write PNGs into the cache, deliver picker results through
 * onActivityResult with the module's request code, and read back the files whose URIs the promises
 * resolve with. invalidate is checked to dismiss the dialog and to drop a pending pick.
 */
package com.dorderio.zmarx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorderio.zmarx.modules.HardwareModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import unnamed.PresentationDialog;

public class DisplayTest extends ModuleHarness {

    private HardwareModule hardware;

    @Before
    public void createModule() {
        hardware = module("ZmarxHardware");
    }

    /**
     * Encodes a blank ARGB_8888 bitmap of the given size as PNG bytes, so the tests control only
     * the dimensions the module sees.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** The texts of a view and its children, in order. */
    private static List<String> texts(View view) {
        // Walks the tree depth first: a TextView adds its text, a ViewGroup adds its children's
        // texts in child order, and any other view adds nothing, so image views such as the logo
        // are skipped.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void thePresentationShowsWhatThePayloadSays() throws Exception {
        // No presentation display exists yet, so displayAvailable resolves false; creating a
        // virtual display with VIRTUAL_DISPLAY_FLAG_PRESENTATION is what makes it resolve true.
        assertEquals(false, call(hardware::displayAvailable).value);
        context.getSystemService(DisplayManager.class).createVirtualDisplay("customer", 800, 480, 160, null,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        assertEquals(true, call(hardware::displayAvailable).value);

        String logo = Base64.encodeToString(png(40, 20), Base64.NO_WRAP);
        // The payload sets every field: a base64 logo under key a, a store name, a message, two
        // lines of which only Coffee has a detail, and two totals, the second marked strong.
        assertNull(call(p -> hardware.displayShow("{\"logoKey\":\"a\",\"logo\":\"" + logo + "\",\"storeName\":\"Corner Cafe\","
                + "\"message\":\"Welcome\",\"lines\":[{\"name\":\"Coffee\",\"total\":\"3.50\",\"detail\":\"2 x 1.75\"},"
                + "{\"name\":\"Cake\",\"total\":\"2.00\"}],\"totals\":[{\"label\":\"Tax\",\"value\":\"0.50\"},"
                + "{\"label\":\"Total\",\"value\":\"5.50\",\"strong\":true}]}", p)).code);
        PresentationDialog shown = (PresentationDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        Bitmap decoded = ((BitmapDrawable) shown.logoView.getDrawable()).getBitmap();
        assertEquals(40, decoded.getWidth());
        // Texts come out in layout order; Cake has no detail, so its detail view is still there
        // but empty, which gives the empty string between Cake and 2.00.
        assertEquals(List.of("Corner Cafe", "Welcome", "Coffee", "2 x 1.75", "3.50", "Cake", "", "2.00",
                "Tax", "0.50", "Total", "5.50"), texts(shown.getWindow().getDecorView()));
        // Summary row 1 is the strong Total row and row 0 the plain Tax row; child 1 of each row
        // is its value view, so the strong value must use color 0xFF0F766E and a larger text size.
        TextView strong = (TextView) ((ViewGroup) shown.summary.getChildAt(1)).getChildAt(1);
        TextView plain = (TextView) ((ViewGroup) shown.summary.getChildAt(0)).getChildAt(1);
        assertEquals(0xFF0F766E, strong.getCurrentTextColor());
        assertTrue(strong.getTextSize() > plain.getTextSize());

        // The next update replaces rows and totals; the same logoKey keeps the decoded logo.
        assertNull(call(p -> hardware.displayShow("{\"logoKey\":\"a\",\"logo\":\"" + Base64.encodeToString(png(8, 8), 0)
                + "\",\"lines\":[],\"totals\":[{\"label\":\"Total\",\"value\":\"0.00\"}]}", p)).code);
        assertSame(decoded, ((BitmapDrawable) shown.logoView.getDrawable()).getBitmap());
        // An empty lines array clears every row and hides the scroller with INVISIBLE rather than
        // GONE, while the summary holds only the single new total.
        assertEquals(0, shown.lines.getChildCount());
        assertEquals(View.INVISIBLE, shown.linesScroll.getVisibility());
        assertEquals(List.of("Total", "0.00"), texts(shown.summary));

        // A lines entry that is a bare string instead of an object makes the call reject with
        // display_failed.
        assertEquals("display_failed", call(p -> hardware.displayShow("{\"lines\":[\"Coffee\"]}", p)).code);
        // displayHide dismisses the same dialog that the earlier calls updated.
        call(hardware::displayHide);
        assertFalse(shown.isShowing());
    }

    @Test
    public void pickedImagesAreScaledIntoTheCache() throws Exception {
        // One source image is larger than the 500 limit used below (2000x1000) and one is smaller
        // (100x50).
        File large = new File(context.getCacheDir(), "large.png");
        File small = new File(context.getCacheDir(), "small.png");
        try (FileOutputStream out = new FileOutputStream(large)) {
            out.write(png(2000, 1000));
        }
        try (FileOutputStream out = new FileOutputStream(small)) {
            out.write(png(100, 50));
        }
        Settled first = new Settled();
        // pickImage starts a picker for a result with request code 7301, so every later result is
        // delivered with that code.
        hardware.pickImage(500, first);
        assertEquals(7301, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Settled second = new Settled();
        // A second pick while the first is still pending resolves the first promise with null,
        // leaving only the newest promise waiting for the picker.
        hardware.pickImage(500, second);
        assertTrue(first.done);
        assertNull(first.value);

        context.onActivityResult(activity, 7301, Activity.RESULT_OK, new android.content.Intent().setData(Uri.fromFile(large)));
        // The result for the large image resolves the second promise with a URI string; the file
        // behind it is scaled to fit 500 while keeping the 2:1 ratio, so 2000x1000 becomes
        // 500x250.
        Bitmap scaled = BitmapFactory.decodeFile(Uri.parse((String) second.await(5000).value).getPath());
        assertEquals(500, scaled.getWidth());
        assertEquals(250, scaled.getHeight());

        Settled kept = new Settled();
        hardware.pickImage(500, kept);
        context.onActivityResult(activity, 7301, Activity.RESULT_OK, new android.content.Intent().setData(Uri.fromFile(small)));
        // An image already within the limit is not enlarged: 100x50 keeps its width of 100.
        assertEquals(100, BitmapFactory.decodeFile(Uri.parse((String) kept.await(5000).value).getPath()).getWidth());

        Settled cancelled = new Settled();
        hardware.pickImage(500, cancelled);
        // A cancelled picker resolves the pending promise with null rather than rejecting it.
        context.onActivityResult(activity, 7301, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.done);
        assertNull(cancelled.value);
    }

    @Test
    public void invalidateEndsThePresentationAndTheListener() throws Exception {
        context.getSystemService(DisplayManager.class).createVirtualDisplay("customer", 800, 480, 160, null,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        // Shows a presentation and leaves a pick pending, so invalidate has both to tear down.
        call(p -> hardware.displayShow("{\"storeName\":\"Corner Cafe\"}", p));
        Settled pick = new Settled();
        hardware.pickImage(500, pick);
        hardware.invalidate();
        // A fresh promise never settles, so this only runs the main looper for about 100 ms and
        // lets posted teardown work finish.
        new Settled().await(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A result that arrives after invalidate no longer reaches the dropped pick, which stays
        // unsettled.
        context.onActivityResult(activity, 7301, Activity.RESULT_CANCELED, null);
        assertFalse(pick.done);
    }
}
