/*
 * Tests the storage module through the harness. Each test starts from a freshly opened "shop"
 * database that holds an empty items table. The tests cover statements, batches, close and delete,
 * the encrypted key-value store, and invalidate. Each module call gets a promise and hands back a
 * Settled; the assertions read its value, or its code and message when the promise is rejected.
 */
package com.dorderio.zmarx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.dorderio.zmarx.modules.StorageModule;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class StorageTest extends ModuleHarness {

    private StorageModule storage;

    @Before
    public void openShop() throws Exception {
        storage = module("ZmarxStorage");
        call(p -> storage.dbOpen("shop", p));
        // The tests rely on items starting empty; failingBatchLeavesNothingBehind expects a count
        // of zero after its rolled-back insert.
        call(p -> storage.dbExecute("shop", "CREATE TABLE items (name TEXT, price REAL)", "[]", p));
    }

    /**
     * Returns only the resolved value, so a rejection shows up as a null that fails the
     * comparison.
     */
    private Object execute(String sql, String args) throws Exception {
        return call(p -> storage.dbExecute("shop", sql, args, p)).value;
    }

    @Test
    public void databaseJobs() throws Exception {
        // A batch is a JSON array of statements, each an array of SQL followed by an optional
        // argument array; the whole batch resolves with null.
        assertNull(call(p -> storage.dbBatch("shop",
                "[[\"INSERT INTO items VALUES (?, ?)\", [\"coffee\", 3.5]], [\"INSERT INTO items VALUES ('tea', 2)\"]]", p)).value);
        // Result rows come back as a JSON array of objects keyed by column name; ORDER BY fixes
        // their order for the string comparison.
        assertEquals("[{\"name\":\"coffee\"},{\"name\":\"tea\"}]", execute("SELECT name FROM items ORDER BY name", "[]"));
        // A statement that returns no rows still resolves, with an empty array.
        assertEquals("[]", execute("DELETE FROM items WHERE name = ?", "[\"tea\"]"));
        // Leading white space and lower case still make a query.
        assertEquals("[{\"user_version\":0}]", execute("\n  pragma user_version", "[]"));
        // One row is left after tea was deleted, so the WITH query gives n = 1.
        assertEquals("[{\"n\":1}]", execute(" with t as (select count(*) n from items) select n from t", "[]"));

        call(p -> storage.dbClose("shop", p));
        // After close, the name is unknown to the module and execute rejects with a message naming
        // the database.
        assertEquals("Database shop is not open", call(p -> storage.dbExecute("shop", "SELECT 1", "[]", p)).message);
        // The database file is the name plus ".db" in the app's database directory; closing keeps
        // the file, and dbDelete removes it.
        File file = context.getDatabasePath("shop.db");
        assertTrue(file.exists());
        call(p -> storage.dbDelete("shop", p));
        assertFalse(file.exists());
    }

    @Test
    public void columnsComeBackAsTheirJsonTypesAndArgumentsBind() throws Exception {
        // Binding and reading map null to null, true to 1, 5 to an integer, 2.5 to a real and "x"
        // to text, and the blob x'00ff' comes back as the Base64 text "AP8=".
        assertEquals("[{\"n\":null,\"b\":1,\"i\":5,\"r\":2.5,\"s\":\"x\",\"blob\":\"AP8=\"}]", execute(
                "SELECT ? n, ? b, ? i, ? r, ? s, x'00ff' blob", "[null, true, 5, 2.5, \"x\"]"));
    }

    @Test
    public void failingBatchLeavesNothingBehind() throws Exception {
        Settled batch = call(p -> storage.dbBatch("shop",
                "[[\"INSERT INTO items VALUES ('coffee', 3)\"], [\"INSERT INTO missing VALUES (1)\"]]", p));
        // The second statement fails on a missing table, and the zero count below shows that the
        // first insert was rolled back with it.
        assertEquals("storage_error", batch.code);
        assertEquals("[{\"n\":0}]", execute("SELECT count(*) n FROM items", "[]"));
    }

    @Test
    public void badNamesAndClosedDatabasesReject() throws Exception {
        // A name that climbs out of the database directory is refused before anything is opened.
        Settled open = call(p -> storage.dbOpen("../shop", p));
        assertEquals("storage_error", open.code);
        assertEquals("Invalid database name", open.message);
        // A batch on a database that was never opened rejects even when its statement list is
        // empty.
        assertEquals("Database other is not open",
                call(p -> storage.dbBatch("other", "[]", p)).message);
    }

    @Test
    public void secureValues() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("zmarx.secure", 0);
        call(p -> storage.secureSet("token", "s3cret ü", p));
        call(p -> storage.secureSet("pin", "1234", p));
        // The value sits in the "zmarx.secure" preferences under the same key but not as plain
        // text.
        assertFalse(prefs.getString("token", "").contains("s3cret"));
        assertEquals("s3cret ü", call(p -> storage.secureGet("token", p)).value);
        call(p -> storage.secureRemove("token", p));
        assertNull(call(p -> storage.secureGet("token", p)).value);

        // A stored value that no longer decrypts reads as null and is removed.
        prefs.edit().putString("pin", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit();
        Settled damaged = call(p -> storage.secureGet("pin", p));
        assertTrue(damaged.done);
        assertNull(damaged.value);
        assertFalse(prefs.contains("pin"));
    }

    @Test
    public void invalidateClosesTheDatabasesAfterQueuedTasks() throws Exception {
        File wal = new File(context.getDatabasePath("shop.db").getPath() + "-wal");
        Settled insert = new Settled();
        // The promise is passed in directly and not awaited, so the insert is still queued when
        // invalidate runs; its "[]" result below shows that queued work finishes first.
        storage.dbExecute("shop", "INSERT INTO items VALUES ('tea', 2)", "[]", insert);
        storage.invalidate();
        assertEquals("[]", insert.await(5000).value);
        // The write-ahead log goes away when the last connection closes.
        for (int i = 0; i < 500 && wal.exists(); i++) {
            // Polls every 10 ms at most 500 times, which is about five seconds, for the log file
            // to disappear.
            Thread.sleep(10);
        }
        assertFalse(wal.exists());
    }
}
