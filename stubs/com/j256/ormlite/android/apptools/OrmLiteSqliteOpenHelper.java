package com.j256.ormlite.android.apptools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Stand-in for OrmLiteSqliteOpenHelper of ORMLite's SQLCipher flavour (ormlite-android over
 * SQLCipher, not served): the constructor takes the database password, onCreate and onUpgrade get
 * a net.sqlcipher.database.SQLiteDatabase, and getWritableDatabase takes the password. It has the
 * name of ormlite-android 4.48's own class and shadows it: javac compiles this source instead of
 * reading the jar's class, and target/classes comes before the jar on every class path (the jar's
 * OpenHelperManager then runs on this class). The served ormlite-android classes do the work:
 * AndroidConnectionSource and AndroidDatabaseConnection over an android SQLiteOpenHelper that
 * opens the plain SQLite file (the password is not used: see net.sqlcipher.database.SQLiteDatabase).
 */
public abstract class OrmLiteSqliteOpenHelper {

    protected AndroidConnectionSource connectionSource;
    protected boolean cancelQueriesEnabled;
    private final SQLiteOpenHelper openHelper;
    private android.database.sqlite.SQLiteDatabase openedDatabase;
    private SQLiteDatabase cipherDatabase;

    public OrmLiteSqliteOpenHelper(Context context, String databaseName, CursorFactory factory, int databaseVersion,
                                   String password) {
        openHelper = new SQLiteOpenHelper(context, databaseName, factory, databaseVersion) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                create(db);
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                upgrade(db, oldVersion, newVersion);
            }
        };
        connectionSource = new AndroidConnectionSource(openHelper);
    }

    public abstract void onCreate(SQLiteDatabase database, ConnectionSource connectionSource);

    public abstract void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
                                   int newVersion);

    public SQLiteDatabase getWritableDatabase(String password) {
        return cipher(openHelper.getWritableDatabase());
    }

    public ConnectionSource getConnectionSource() {
        return connectionSource;
    }

    public void close() {
        openHelper.close();
        connectionSource.close();
    }

    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        @SuppressWarnings("unchecked")
        D dao = (D) DaoManager.createDao(getConnectionSource(), clazz);
        return dao;
    }

    @SuppressWarnings("unchecked")
    public <D extends RuntimeExceptionDao<T, ?>, T> D getRuntimeExceptionDao(Class<T> clazz) {
        try {
            Dao<T, Object> dao = getDao(clazz);
            return (D) new RuntimeExceptionDao<T, Object>(dao);
        } catch (SQLException e) {
            throw new RuntimeException("Could not create RuntimeExcepitionDao for class " + clazz, e);
        }
    }

    /** One wrapper per opened database, so every caller gets the same handle until it is reopened. */
    private synchronized SQLiteDatabase cipher(android.database.sqlite.SQLiteDatabase db) {
        if (db != openedDatabase) {
            openedDatabase = db;
            cipherDatabase = new SQLiteDatabase(db);
        }
        return cipherDatabase;
    }

    /** As ormlite-android: DAOs used inside onCreate run on the database being created. */
    private void create(android.database.sqlite.SQLiteDatabase db) {
        DatabaseConnection conn = connectionSource.getSpecialConnection();
        boolean clearSpecial = false;
        if (conn == null) {
            conn = new AndroidDatabaseConnection(db, true, cancelQueriesEnabled);
            try {
                connectionSource.saveSpecialConnection(conn);
                clearSpecial = true;
            } catch (SQLException e) {
                throw new IllegalStateException("Could not save special connection", e);
            }
        }
        try {
            onCreate(cipher(db), connectionSource);
        } finally {
            if (clearSpecial) {
                connectionSource.clearSpecialConnection(conn);
            }
        }
    }

    private void upgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
        DatabaseConnection conn = connectionSource.getSpecialConnection();
        boolean clearSpecial = false;
        if (conn == null) {
            conn = new AndroidDatabaseConnection(db, true, cancelQueriesEnabled);
            try {
                connectionSource.saveSpecialConnection(conn);
                clearSpecial = true;
            } catch (SQLException e) {
                throw new IllegalStateException("Could not save special connection", e);
            }
        }
        try {
            onUpgrade(cipher(db), connectionSource, oldVersion, newVersion);
        } finally {
            if (clearSpecial) {
                connectionSource.clearSpecialConnection(conn);
            }
        }
    }
}
