package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook: openDatabase calls preKey
 * before and postKey after the point where SQLCipher applies the key (here there is no key to
 * apply, see SQLiteDatabase).
 */
public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
