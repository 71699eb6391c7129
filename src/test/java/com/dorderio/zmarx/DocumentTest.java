/*
 * Checks the hardware module's document calls: HTML rendered to PDF files and to print spool
 * files, text exports, sharing through a FileProvider chooser, and a direct share to a messaging
 * app's business package. Each test resolves paths under the app cache and reads the files back to
 * verify their names and contents.
 */
package com.dorderio.zmarx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.dorderio.zmarx.modules.HardwareModule;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class DocumentTest extends ModuleHarness {

    /**
     * The &amp; entity lets the tests check that rendered text holds the decoded ampersand.
     */
    private static final String HTML = "<h1>Invoice 12</h1><p>Coffee &amp; cake</p>";

    private HardwareModule hardware;

    @Before
    public void createModule() {
        hardware = module("ZmarxHardware");
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char, so binary PDF bytes can be searched as a
     * string without decoding errors.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
    }

    @Test
    public void pdfsAndPrintsHoldThePageText() throws Exception {
        // The space and the slash in the file name each become an underscore, so Invoice 12/3.pdf
        // is written as documents/Invoice_12_3.pdf in the cache.
        File pdf = new File((String) call(p -> hardware.createPdf(HTML, "Invoice 12/3.pdf", "invoice-12", p)).value);
        assertEquals(new File(context.getCacheDir(), "documents/Invoice_12_3.pdf"), pdf);
        // The rendered page keeps both HTML blocks as PDF text strings, with the entity decoded to
        // a plain ampersand.
        assertTrue(read(pdf).startsWith("%PDF") && read(pdf).contains("(Invoice 12) ' (Coffee & cake)"));

        // Printing spools a PDF named after the job title, so Invoice 12 becomes
        // print-spool/Invoice_12.pdf.
        assertNull(call(p -> hardware.printHtml(HTML, "invoice-12", "Invoice 12", p)).code);
        assertTrue(read(new File(context.getCacheDir(), "print-spool/Invoice_12.pdf")).contains("(Coffee & cake)"));

        // Once the host is destroyed the context has no current activity, and printHtml rejects
        // with no_activity.
        context.onHostDestroy();
        assertEquals("no_activity", call(p -> hardware.printHtml(HTML, "invoice-12", "Invoice 12", p)).code);
    }

    @Test
    public void textFilesGetSafeNames() throws Exception {
        File file = new File((String) call(p -> hardware.writeTextFile("Sales 12/3.csv", "a,b\n", p)).value);
        assertEquals(new File(context.getCacheDir(), "documents/Sales_12_3.csv"), file);
        assertEquals("a,b\n", read(file));
        String longName = "x".repeat(130);
        // A 130-character name is cut down to 120 characters.
        assertEquals(120, new File((String) call(p -> hardware.writeTextFile(longName, "", p)).value).getName().length());
        // An empty name falls back to export.csv.
        assertEquals("export.csv", new File((String) call(p -> hardware.writeTextFile("", "", p)).value).getName());
    }

    @Test
    public void filesInTheCacheAreShared() throws Exception {
        String path = (String) call(p -> hardware.writeTextFile("list.csv", "a", p)).value;
        // shareFile starts a chooser whose EXTRA_INTENT is the send intent that carries the file.
        call(p -> hardware.shareFile(path, "text/csv", "List", p));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The stream is a content URI under the app's file provider authority that maps
        // cache/documents/list.csv, and it carries a read grant so the receiving app can open it.
        assertEquals(Uri.parse("content://com.dorderio.zmarx.files/cache/documents/list.csv"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A path that climbs out of the cache with .. is rejected with share_failed.
        String outside = context.getCacheDir() + "/../shared_prefs/x.xml";
        assertEquals("share_failed", call(p -> hardware.shareFile(outside, "text/xml", "X", p)).code);
    }

    @Test
    public void whatsAppGetsTheFileAndThePhoneDigits() throws Exception {
        String path = (String) call(p -> hardware.writeTextFile("bill.pdf", "a", p)).value;
        // checkActivities(true) makes startActivity fail when nothing resolves, so with no target
        // installed the share resolves false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(false, call(p -> hardware.shareToWhatsApp(path, "application/pdf", "+49 170-123", "Bill", p)).value);

        ComponentName business = new ComponentName("com.whatsapp.w4b", "com.whatsapp.Share");
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        // Registering the business package's share activity with a SEND filter for any type and
        // the DEFAULT category lets the intent resolve, and the call then resolves true.
        packages.addActivityIfNotPresent(business);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(business, filter);
        assertEquals(true, call(p -> hardware.shareToWhatsApp(path, "application/pdf", "+49 170-123", "Bill", p)).value);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.whatsapp.w4b", sent.getPackage());
        // The jid keeps only the digits of the phone number, so +49 170-123 becomes 49170123
        // followed by the fixed suffix.
        assertEquals("49170123@s.whatsapp.net", sent.getStringExtra("jid"));
        assertEquals("Bill", sent.getStringExtra(Intent.EXTRA_TEXT));

        // A phone value with no digits sends no jid extra at all.
        call(p -> hardware.shareToWhatsApp(path, "application/pdf", "none", "Bill", p));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasExtra("jid"));
    }
}
