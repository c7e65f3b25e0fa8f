package initializer;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * What the app needs before any of its code runs: the SQLCipher libraries, so that a worker or
 * service started without an activity (MainActivity loads them too) can open the encrypted
 * database.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void init(Context context) {
        SQLiteDatabase.loadLibs(context);
    }
}
