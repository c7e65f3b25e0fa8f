/*
 * Upgrades an existing SQLCipher database file in place. It opens the file with a hook that
 * applies the older cipher parameters and then runs cipher_migrate. The result is kept in a shared
 * preference, and that preference is what stops later calls from repeating the work.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;

import app.log.ResponseError;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class DatabaseMigrator {
    /**
     * Runs the SQLCipher migration on the encrypted database once and stores
     * whether it succeeded in the "migrationStatus" preference.
     *
     * @param context               context used to resolve the database path
     * @param databaseName          name of the database file
     * @param databaseEncryptionKey key used to open the database
     */
    public static void migrateDatabase(Context context, final String databaseName, String databaseEncryptionKey) {
        if (!SessionUtils.getBooleanPreference("migrationStatus")) {
            String dbPath = context.getDatabasePath(databaseName).getPath();
            SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
                public void preKey(SQLiteDatabase database) {
                }

                public void postKey(SQLiteDatabase database) {
                    database.rawExecSQL("PRAGMA cipher_page_size = 1024;");
                    database.rawExecSQL("PRAGMA kdf_iter = 64000;");
                    database.rawExecSQL("PRAGMA cipher_hmac_algorithm = HMAC_SHA1;");
                    database.rawExecSQL("PRAGMA cipher_kdf_algorithm = PBKDF2_HMAC_SHA1;");
                    boolean upgraded = false;
                    Cursor cursor = database.rawQuery("PRAGMA cipher_migrate", null);
                    int count = cursor.getCount();
                    // cipher_migrate returns a single row whose value is "0" on success; any other
                    // row count or value leaves upgraded false.
                    if (count == 1) {
                        cursor.moveToFirst();
                        String result = cursor.getString(0);
                        upgraded = result.equals("0");
                    }
                    cursor.close();
                    // The result is stored from inside the hook, so a failed migration records
                    // false and the next call tries again. If opening throws before the hook runs,
                    // nothing is stored.
                    SessionUtils.putBooleanPreference("migrationStatus",upgraded);
                }
            };
            SQLiteDatabase database = null;
            try {
                database = SQLiteDatabase.openDatabase(dbPath,
                        databaseEncryptionKey, null,
                        SQLiteDatabase.CREATE_IF_NECESSARY, hook);
                database.close();
            } catch (Exception e) {
                new ResponseError("Exception ", e);
            }
        }
    }
}
