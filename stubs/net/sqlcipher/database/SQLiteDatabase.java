package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;
import android.database.MatrixCursor;

import java.util.regex.Pattern;

import net.sqlcipher.Cursor;

/**
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase, with the members the app calls.
 * SQLCipher's served AAR holds only Android native libraries, which do not load here, so this
 * runs every statement on android.database.sqlite.SQLiteDatabase, the plain SQLite that
 * Robolectric runs for real. The file is not encrypted: the password is taken and not used, and
 * PRAGMA key, rekey, kdf_iter and cipher_* have nothing to act on, so rawExecSQL skips them and
 * rawQuery answers PRAGMA cipher_migrate with SQLCipher's "0" (nothing failed to migrate).
 */
public class SQLiteDatabase {
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    private static final Pattern CIPHER_PRAGMA =
            Pattern.compile("^\\s*PRAGMA\\s+(key|rekey|kdf_iter|cipher_\\w*)\\b.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CIPHER_MIGRATE =
            Pattern.compile("^\\s*PRAGMA\\s+cipher_migrate\\s*;?\\s*$", Pattern.CASE_INSENSITIVE);

    private final android.database.sqlite.SQLiteDatabase db;

    /** The stand-in's bridge: wraps an open plain-SQLite database (used by OrmLiteSqliteOpenHelper). */
    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native libraries here; the plain SQLite used instead needs nothing. */
    public static void loadLibs(Context context) {
    }

    /** Opens the file at path; the hook's preKey and postKey run where SQLCipher would key it. */
    public static SQLiteDatabase openDatabase(String path, String password,
                                              android.database.sqlite.SQLiteDatabase.CursorFactory factory,
                                              int flags, SQLiteDatabaseHook hook) {
        SQLiteDatabase database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
        if (hook != null) {
            hook.preKey(database);
            hook.postKey(database);
        }
        return database;
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        if (CIPHER_MIGRATE.matcher(sql).matches()) {
            MatrixCursor result = new MatrixCursor(new String[]{"cipher_migrate"});
            result.addRow(new Object[]{"0"});
            return new CipherCursor(result);
        }
        return new CipherCursor(db.rawQuery(sql, selectionArgs));
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    /** Runs sql as given; the SQLCipher pragmas are skipped (see the class comment). */
    public void rawExecSQL(String sql) {
        if (CIPHER_PRAGMA.matcher(sql).matches()) {
            return;
        }
        db.execSQL(sql);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return new CipherCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return new CipherCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return new CipherCursor(db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    /**
     * SQLCipher closes its native handle, which rolls back a transaction left open (one begun with
     * rawExecSQL and not ended); android keeps the connection of an open transaction, and with it
     * the file lock, so that transaction is rolled back first.
     */
    public void close() {
        while (db.inTransaction()) {
            db.endTransaction();
        }
        db.close();
    }

    private static final class CipherCursor extends CursorWrapper implements Cursor {
        CipherCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
