/*
 * Tests the updater module against a local HTTP server on the loopback address. The /zmarx.apk
 * handler serves a test APK from resources, honours a "bytes=N-" Range header, and records each
 * request's Range value in ranges. The tests use that list to count requests and to see resume
 * offsets. /slow.apk streams zeros without end so that a download can be stopped midway. Setup
 * marks the app debuggable, and sha256 is the uppercase hex digest passed to download; finished
 * updates land in cache/updates as zmarx-VERSION.apk.
 */
package com.dorderio.zmarx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.dorderio.zmarx.modules.UpdaterModule;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UpdaterTest extends ModuleHarness {

    /**
     * One entry per request to /zmarx.apk, null when the request carried no Range header.
     */
    private final List<String> ranges = new ArrayList<>();
    private UpdaterModule updater;
    private HttpServer server;
    private byte[] apk;
    private String url;
    private String sha256;

    @Before
    public void startUpdateServer() throws Exception {
        updater = module("ZmarxUpdater");
        // The debuggable flag is what lets the updater fetch over plain http;
        // failedChecksDeleteTheFileAndSaySo clears it and then gets the HTTPS refusal.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        apk = ModuleHarness.class.getResourceAsStream("/update-2.apk").readAllBytes();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) {
            // Uppercase hex, two digits per byte; the test that passes "00" relies on it never
            // matching.
            hex.append(String.format("%02X", b));
        }
        sha256 = hex.toString();
        // Port 0 lets the system pick a free port, which is read back when url is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool keeps the endless /slow.apk handler from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/zmarx.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Keeps only the digits of the header, so "bytes=1000-" gives 1000 and the reply is
            // the rest of the file with status 206.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
            exchange.getResponseBody().write(apk, from, apk.length - from);
            exchange.close();
        });
        server.createContext("/slow.apk", exchange -> {
            // Declares a length of 1 << 30 bytes but writes 64 KiB every 20 ms, so the download
            // never completes; the write fails once the client disconnects, which ends the loop.
            exchange.sendResponseHeaders(200, 1 << 30);
            try (OutputStream body = exchange.getResponseBody()) {
                while (true) {
                    body.write(new byte[65536]);
                    Thread.sleep(20);
                }
            } catch (Exception clientGone) {
                exchange.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/zmarx.apk";
    }

    @After
    public void stopUpdateServer() {
        server.stop(0);
    }

    private File updates(String name) {
        // With an empty name this is the updates directory itself, which the tests list.
        return new File(context.getCacheDir(), "updates/" + name);
    }

    @Test
    public void downloadsAreCheckedAndInstalled() throws Exception {
        assertEquals(updates("zmarx-2.apk").getPath(), call(p -> updater.download(url, sha256, 2, p)).value);
        // Progress is JSON with bytes received and the total; both equal the APK length once the
        // download is done.
        assertEquals("{\"received\":" + apk.length + ",\"total\":" + apk.length + "}", call(updater::downloadProgress).value);
        // A finished file with the right hash is used again without a request.
        assertEquals(updates("zmarx-2.apk").getPath(), call(p -> updater.download(url, sha256, 2, p)).value);
        // Only the first download reached the server.
        assertEquals(1, ranges.size());

        assertNull(call(p -> updater.install(updates("zmarx-2.apk").getPath(), p)).code);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The file is shared through a content URI of the com.dorderio.zmarx.files provider,
        // mapped from cache/updates, with read permission granted to the installer.
        assertEquals(Uri.parse("content://com.dorderio.zmarx.files/cache/updates/zmarx-2.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The ".." resolves to a file outside updates, so install rejects with update_install.
        String outside = context.getCacheDir() + "/updates/../zmarx-2.apk";
        assertEquals("update_install", call(p -> updater.install(outside, p)).code);

        // Robolectric reports that installing packages is not allowed, and openInstallSettings
        // opens a screen for this package's URI.
        assertEquals(false, call(updater::canInstall).value);
        call(updater::openInstallSettings);
        assertEquals(Uri.parse("package:com.dorderio.zmarx"),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }

    @Test
    public void failedChecksDeleteTheFileAndSaySo() throws Exception {
        // A wrong hash resolves with null rather than rejecting, shows a toast, and leaves the
        // updates directory empty, with no .part either.
        assertNull(call(p -> updater.download(url, "00", 2, p)).value);
        assertEquals("The downloaded update is damaged. Please try again.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[0], updates("").list());

        // The hash matches, so the refusal comes from expecting version 3 from a file that does
        // not carry it, and that file is deleted.
        assertNull(call(p -> updater.download(url, sha256, 3, p)).value);
        assertEquals("The downloaded file is not a Zmarx update", ShadowToast.getTextOfLatestToast());
        assertFalse(updates("zmarx-3.apk").exists());

        context.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // Without the debuggable flag, the http URL is refused before any request, so ranges still
        // holds only the two earlier requests.
        assertNull(call(p -> updater.download(url, sha256, 2, p)).value);
        assertEquals("Updates are only downloaded over HTTPS", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ranges.size());
    }

    @Test
    public void partialDownloadsResume() throws Exception {
        updates("").mkdirs();
        // A 1000-byte .part counts as received, so the updater asks only for "bytes=1000-" and the
        // finished file equals the whole APK.
        Files.write(updates("zmarx-2.apk.part").toPath(), Arrays.copyOf(apk, 1000));
        assertEquals(updates("zmarx-2.apk").getPath(), call(p -> updater.download(url, sha256, 2, p)).value);
        assertEquals(List.of("bytes=1000-"), ranges);
        assertArrayEquals(apk, Files.readAllBytes(updates("zmarx-2.apk").toPath()));
    }

    @Test
    public void cancelAndInvalidateStopARunningDownload() throws Exception {
        String slow = url.replace("zmarx.apk", "slow.apk");
        Settled cancelled = new Settled();
        updater.download(slow, sha256, 4, cancelled);
        // The pause lets the download start before it is stopped.
        Thread.sleep(300);
        call(updater::cancelDownload);
        // Cancelling rejects with the message "Download cancelled", while invalidate below rejects
        // with the code update_download.
        assertEquals("Download cancelled", cancelled.await(5000).message);

        Settled invalidated = new Settled();
        updater.download(slow, sha256, 4, invalidated);
        Thread.sleep(300);
        updater.invalidate();
        assertEquals("update_download", invalidated.await(5000).code);
    }

    @Test
    public void removeDownloadsKeepsNewerVersionsAndOtherFiles() throws Exception {
        updates("").mkdirs();
        // Finished and partial downloads for version 2 or lower are removed; zmarx-3.apk is newer
        // and notes.txt does not match the update name pattern, so both stay.
        for (String name : new String[]{"zmarx-1.apk", "zmarx-2.apk.part", "zmarx-3.apk", "notes.txt"}) {
            updates(name).createNewFile();
        }
        call(p -> updater.removeDownloads(2, p));
        String[] left = updates("").list();
        Arrays.sort(left);
        assertArrayEquals(new String[]{"notes.txt", "zmarx-3.apk"}, left);
    }
}
