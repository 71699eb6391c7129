/*
 * Backs a React Native storage spec with two stores: named SQLite databases kept open in a map,
 * and string values encrypted with an AES-GCM key from the Android Keystore and saved as Base64 in
 * shared preferences. Every bridge method only queues a task on one single-thread executor, which
 * runs the database and preference work one task at a time in submission order and settles the
 * promise. A database must be opened by name before dbExecute or dbBatch can use it. Queries
 * resolve with their rows as a JSON array string, and other statements resolve with "[]".
 */
package com.dorderio.zmarx.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.dorderio.zmarx.specs.NativeZmarxStorageSpec;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BatchTask;
import unnamed.CharClassifier;
import unnamed.CloseableUtil;
import unnamed.ErrorReporter;
import unnamed.Failures;
import unnamed.IndexedRunnable;
import unnamed.Intrinsics;
import unnamed.NamePattern;
import unnamed.PromiseRunnable;
import unnamed.ResultSupplier;
import unnamed.StorageTask;
import unnamed.StringFormatter;
import unnamed.StringUtil;
import unnamed.TextCharsets;
import unnamed.TextUtil;

public final class StorageModule extends NativeZmarxStorageSpec {
   public static final String KEYSTORE = "AndroidKeyStore";
   public static final String KEY_ALIAS = "zmarx.secure.v1";
   public static final String TRANSFORMATION = "AES/GCM/NoPadding";
   public static final int IV_BYTES = 12;
   /**
    * Holds open handles keyed by database name. openDatabaseNow adds entries, close and delete
    * remove them, and closeAllNow clears the whole map.
    */
   private final ConcurrentHashMap<String, SQLiteDatabase> databases = new ConcurrentHashMap<>();
   /**
    * Maps each caller key to Base64 text holding the IV followed by the ciphertext, in the private
    * preferences file "zmarx.secure".
    */
   private final SharedPreferences securePrefs;
   /**
    * A single thread means SQLite calls, map changes and preference edits never overlap, and they
    * happen in the order the bridge calls arrived.
    */
   private final ExecutorService worker = Executors.newSingleThreadExecutor();
   /**
    * Allows only 1 to 64 letters, digits, underscores or hyphens, so a name can't carry a dot or a
    * path separator out of the databases directory.
    */
   private static final NamePattern NAME_PATTERN = new NamePattern("^[A-Za-z0-9_-]{1,64}$");

   public StorageModule(ReactApplicationContext context) {
      super(context);
      this.securePrefs = context.getSharedPreferences("zmarx.secure", Context.MODE_PRIVATE);
   }

   /**
    * The promise is settled on the worker thread, not on the caller's thread.
    */
   private final void run(Promise promise, ResultSupplier task) {
      this.worker.execute(new PromiseRunnable(promise, 6, task));
   }

   /**
    * Reuses the key stored under the alias if one exists. If the alias is missing or holds some
    * other kind of entry, it generates a new 256-bit AES key restricted to GCM with no padding.
    * The key material stays inside the Keystore, and only a handle is returned.
    */
   private final SecretKey secretKey() throws IOException,
      InvalidAlgorithmParameterException,
      KeyStoreException,
      NoSuchAlgorithmException,
      NoSuchProviderException,
      UnrecoverableEntryException,
      CertificateException {
      KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
      // A keystore instance must be loaded before use, and the Android Keystore takes no input
      // stream.
      keyStore.load(null);
      KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
      KeyStore.SecretKeyEntry secretEntry = entry instanceof KeyStore.SecretKeyEntry ? (KeyStore.SecretKeyEntry)entry : null;
      if (secretEntry != null) {
         return secretEntry.getSecretKey();
      } else {
         KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build();
         KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
         generator.init(spec);
         return generator.generateKey();
      }
   }

   /**
    * Turns each cursor row into an object keyed by column name and adds it to an array. For
    * example, columns id=1 (INTEGER), n="a" (TEXT) and x=NULL give [{"id":1,"n":"a","x":null}]. A
    * result with no rows gives "[]", and a repeated column name keeps only its last value.
    */
   private final String rowsJson(Cursor cursor) throws JSONException {
      JSONArray rows = new JSONArray();
      String[] columnNames = cursor.getColumnNames();

      while (cursor.moveToNext()) {
         JSONObject row = new JSONObject();
         int columnCount = columnNames.length;

         for (int i = 0; i < columnCount; i++) {
            String column = columnNames[i];
            int type = cursor.getType(i);
            Object value;
            switch (type) {
               case Cursor.FIELD_TYPE_INTEGER:
                  value = cursor.getLong(i);
                  break;
               case Cursor.FIELD_TYPE_FLOAT:
                  value = cursor.getDouble(i);
                  break;
               case Cursor.FIELD_TYPE_STRING:
                  value = cursor.getString(i);
                  break;
               case Cursor.FIELD_TYPE_BLOB:
                  // JSON has no binary type, so blob values become Base64 strings with no line
                  // breaks.
                  value = Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP);
                  break;
               default:
                  value = JSONObject.NULL;
            }

            row.put(column, value);
         }

         rows.put(row);
      }

      return rows.toString();
   }

   /**
    * SQLite parameters are numbered from 1, so JSON index i binds to parameter i+1. For example,
    * [null,true,5,2.5,"x"] becomes bindNull(1), bindLong(2,1), bindLong(3,5), bindDouble(4,2.5)
    * and bindString(5,"x").
    */
   private final void bind(SQLiteProgram program, JSONArray args) {
      try {
         int length = args.length();

         for (int i = 0; i < length; i++) {
            int index = i + 1;
            Object value = args.get(i);
            if (Intrinsics.areEqual(value, JSONObject.NULL)) {
               program.bindNull(index);
            } else if (value instanceof Boolean) {
               program.bindLong(index, ((Boolean)value).booleanValue() ? 1L : 0L);
            } else if (value instanceof Integer) {
               program.bindLong(index, ((Number)value).intValue());
            } else if (value instanceof Long) {
               program.bindLong(index, ((Number)value).longValue());
            } else if (value instanceof Number) {
               program.bindDouble(index, ((Number)value).doubleValue());
            } else {
               // Strings, and any nested JSON array or object, are bound as their text form.
               program.bindString(index, value.toString());
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Whether the statement produces a result set, judged by its leading keyword.
   private final boolean returnsRows(String sql) {
      int length = sql.length();
      int i = 0;
      CharSequence trimmed;

      // Skips leading whitespace. Text that is blank or all whitespace leaves an empty string,
      // which matches no keyword, so it is sent down the statement path.
      while (true) {
         if (i >= length) {
            trimmed = "";
            break;
         }

         if (!CharClassifier.isWhitespace(sql.charAt(i))) {
            trimmed = sql.subSequence(i, sql.length());
            break;
         }

         i++;
      }

      // The text is uppercased with Locale.ROOT so that the device locale can't change how the
      // keywords compare.
      String prefix = TextUtil.take(7, trimmed.toString()).toUpperCase(Locale.ROOT);
      return StringUtil.startsWith(prefix, "SELECT", false)
         || StringUtil.startsWith(prefix, "WITH", false)
         || StringUtil.startsWith(prefix, "PRAGMA", false);
   }

   private final File fileFor(String name) {
      if (NAME_PATTERN.matches(name)) {
         // For example, "notes" resolves to notes.db in the app's databases directory.
         return this.getReactApplicationContext().getDatabasePath(name + ".db");
      }

      ErrorReporter.report("Invalid database name");
      return null;
   }

   private final SQLiteDatabase database(String name) {
      // Only a handle that openDatabaseNow stored under this exact name is found here.
      SQLiteDatabase database = this.databases.get(name);
      if (database != null) {
         return database;
      }

      Failures.stateError(StringFormatter.format("Database ", name, " is not open"));
      return null;
   }

   /**
    * Resolves the promise with whatever the task returns. Any Exception rejects it with code
    * "storage_error" and the exception's message.
    */
   private static final void resolveResult(Promise promise, ResultSupplier task) {
      try {
         promise.resolve(task.invoke());
      } catch (Exception e) {
         promise.reject("storage_error", e.getMessage(), e);
      }
   }

   @Override
   public void invalidate() {
      // This task is queued after every earlier task, and shutdown still lets queued tasks finish.
      // Any call submitted after shutdown is refused by the executor.
      this.worker.execute(new IndexedRunnable(23, this));
      this.worker.shutdown();
      super.invalidate();
   }

   @Override
   public void dbBatch(String name, String operationsJson, Promise promise) {
      run(promise, new BatchTask(this, name, operationsJson));
   }

   @Override
   public void dbClose(String name, Promise promise) {
      run(promise, new StorageTask(this, name, 4));
   }

   @Override
   public void dbDelete(String name, Promise promise) {
      run(promise, new StorageTask(this, name, 2));
   }

   @Override
   public void dbExecute(String name, String sql, String argsJson, Promise promise) {
      run(promise, () -> executeNow(this, name, argsJson, sql));
   }

   @Override
   public void dbOpen(String name, Promise promise) {
      run(promise, new StorageTask(this, name, 1));
   }

   @Override
   public void secureGet(String key, Promise promise) {
      run(promise, new StorageTask(this, key, 3));
   }

   @Override
   public void secureRemove(String key, Promise promise) {
      run(promise, new StorageTask(this, key, 0));
   }

   @Override
   public void secureSet(String key, String value, Promise promise) {
      run(promise, new BatchTask(value, this, key));
   }

   /**
    * operationsJson is an array of [sql, args] pairs, for example [["INSERT INTO t
    * VALUES(?)",[1]],["DELETE FROM t"]]. The whole batch runs in one transaction.
    */
   private static final Object batchInTransaction(StorageModule module, String name, String operationsJson) {
      try {
         SQLiteDatabase database = module.database(name);
         JSONArray operations = new JSONArray(operationsJson);
         database.beginTransaction();

         try {
            int length = operations.length();

            for (int i = 0; i < length; i++) {
               JSONArray operation = operations.getJSONArray(i);
               SQLiteStatement statement = database.compileStatement(operation.getString(0));

               try {
                  // The args element is optional. If it is missing or not an array, the statement
                  // runs with no parameters.
                  JSONArray args = operation.optJSONArray(1);
                  if (args == null) {
                     args = new JSONArray();
                  }

                  module.bind(statement, args);
                  statement.execute();
               } catch (Throwable e) {
                  // The statement is closed before the failure is rethrown, so a failed operation
                  // doesn't leave a compiled statement open.
                  CloseableUtil.closeFinally(statement, e);
                  throw e;
               }

               CloseableUtil.closeFinally(statement, null);
            }

            // This line is reached only if every operation succeeded. Otherwise endTransaction
            // rolls the whole batch back, and the promise rejects.
            database.setTransactionSuccessful();
         } finally {
            database.endTransaction();
         }

         // A successful batch resolves the promise with null.
         return null;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static final Object executeNow(StorageModule module, String name, String argsJson, String sql) {
      try {
         SQLiteDatabase database = module.database(name);
         // argsJson must be JSON array text. Anything else throws a JSONException, which rejects
         // the promise.
         JSONArray args = new JSONArray(argsJson);
         if (module.returnsRows(sql)) {
            // The factory binds the typed arguments into the query before the cursor is built.
            // That is why the string-only selectionArgs parameter is passed as null.
            Cursor cursor = database.rawQueryWithFactory(
               (db, driver, editTable, query) -> bindQueryCursor(module, args, db, driver, editTable, query), sql, null, "");
            String json;

            try {
               json = module.rowsJson(cursor);
            } catch (Throwable e) {
               CloseableUtil.closeFinally(cursor, e);
               throw e;
            }

            // The cursor is closed only after every row has been copied into the JSON text.
            cursor.close();
            return json;
         }

         SQLiteStatement statement = database.compileStatement(sql);

         try {
            module.bind(statement, args);
            statement.execute();
         } catch (Throwable e) {
            CloseableUtil.closeFinally(statement, e);
            throw e;
         }

         statement.close();
         // Non-query statements resolve with an empty JSON array, so the caller always gets array
         // text back.
         return "[]";
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Called by SQLite while it builds the query cursor; it binds the JSON arguments and wraps the
    * query in a standard cursor.
    */
   private static final Cursor bindQueryCursor(StorageModule module, JSONArray args,
         SQLiteDatabase database, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
      module.bind(query, args);
      return new SQLiteCursor(driver, editTable, query);
   }

   private static final void closeAllNow(StorageModule module) {
      // Each handle is closed before the map is cleared, so no entry is dropped while its database
      // is still open.
      for (SQLiteDatabase database : module.databases.values()) {
         database.close();
      }

      module.databases.clear();
   }

   private static final Object closeDatabaseNow(StorageModule module, String name) {
      // The entry is removed before the handle is closed, so a later lookup can't get a closed
      // handle. Closing an unknown name does nothing and resolves with null.
      SQLiteDatabase database = module.databases.remove(name);
      if (database != null) {
         database.close();
      }

      return null;
   }

   private static final Object deleteDatabaseNow(StorageModule module, String name) {
      // The handle is closed before the file is deleted. SQLiteDatabase.deleteDatabase also
      // removes the journal and WAL side files.
      SQLiteDatabase database = module.databases.remove(name);
      if (database != null) {
         database.close();
      }

      SQLiteDatabase.deleteDatabase(module.fileFor(name));
      return null;
   }

   private static final Object openDatabaseNow(StorageModule module, String name) {
      ConcurrentHashMap<String, SQLiteDatabase> databases = module.databases;
      // Opening a name that is already open does nothing, so dbOpen can be repeated.
      if (databases.get(name) == null) {
         File file = module.fileFor(name);
         File parent = file.getParentFile();
         if (parent != null) {
            // Creates the databases directory if it doesn't exist yet, because
            // openOrCreateDatabase doesn't create parent folders.
            parent.mkdirs();
         }

         SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
         // Write-ahead logging lets readers run while a write is in progress.
         database.enableWriteAheadLogging();
         databases.putIfAbsent(name, database);
      }

      return null;
   }

   private static final Object readSecureValue(StorageModule module, String key) {
      String stored = module.securePrefs.getString(key, null);
      if (stored == null) {
         return null;
      } else {
         try {
            // Stored layout: 12-byte IV followed by the ciphertext.
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first IV_BYTES bytes are the IV, and 128 is the GCM tag length in bits. The tag
            // sits at the end of the ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, module.secretKey(), new GCMParameterSpec(128, data, 0, IV_BYTES));
            byte[] plain = cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
            Charset charset = TextCharsets.UTF_8;
            return new String(plain, charset);
         } catch (Exception e) {
            // If decoding or decryption fails for any reason, for example the data doesn't
            // authenticate under the current key, the entry is deleted. The caller then sees a
            // missing value instead of an error.
            module.securePrefs.edit().remove(key).commit();
            return null;
         }
      }
   }

   private static final Object removeSecureNow(StorageModule module, String key) {
      module.securePrefs.edit().remove(key).commit();
      return null;
   }

   private static final Object writeSecureValue(String value, StorageModule module, String key) {
      try {
         Cipher cipher = Cipher.getInstance(TRANSFORMATION);
         // Starting the cipher with no IV lets the Keystore pick a fresh random one for each
         // write. readSecureValue assumes that IV is 12 bytes long.
         cipher.init(Cipher.ENCRYPT_MODE, module.secretKey());
         byte[] iv = cipher.getIV();
         byte[] bytes = value.getBytes(TextCharsets.UTF_8);
         byte[] encrypted = cipher.doFinal(bytes);
         int ivLength = iv.length;
         int encryptedLength = encrypted.length;
         // Lays out the stored bytes as the IV, then the ciphertext with its tag. For example,
         // "hello" gives 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
         byte[] combined = Arrays.copyOf(iv, ivLength + encryptedLength);
         System.arraycopy(encrypted, 0, combined, ivLength, encryptedLength);
         module.securePrefs.edit().putString(key, Base64.encodeToString(combined, Base64.NO_WRAP)).commit();
         return null;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Entry points used by the task classes.
   public static Object runBatch(StorageModule module, String name, String operationsJson) {
      return batchInTransaction(module, name, operationsJson);
   }

   public static void settle(Promise promise, ResultSupplier task) {
      resolveResult(promise, task);
   }

   public static Object readSecure(StorageModule module, String key) {
      return readSecureValue(module, key);
   }

   public static Object writeSecure(StorageModule module, String value, String key) {
      return writeSecureValue(value, module, key);
   }

   public static void closeAll(StorageModule module) {
      closeAllNow(module);
   }

   public static Object removeSecure(StorageModule module, String key) {
      return removeSecureNow(module, key);
   }

   public static Object openDatabase(StorageModule module, String name) {
      return openDatabaseNow(module, name);
   }

   public static Object closeDatabase(StorageModule module, String name) {
      return closeDatabaseNow(module, name);
   }

   public static Object deleteDatabase(StorageModule module, String name) {
      return deleteDatabaseNow(module, name);
   }

   /**
    * Gives other classes the shared name pattern.
    */
   public static final NamePattern namePattern() {
      return NAME_PATTERN;
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
