package net.sqlcipher;

/**
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (the cursor type that
 * net.sqlcipher.database.SQLiteDatabase hands out). SQLCipher's native libraries do not load
 * here, so its cursors are android.database cursors over the plain SQLite that Robolectric runs.
 */
public interface Cursor extends android.database.Cursor {
}
