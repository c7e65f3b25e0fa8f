package app.help;

import net.sqlcipher.database.SQLiteDatabase;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.daldanex.ncd.anm.MainActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import app.util.AppHelper;
import app.util.SessionUtils;

/** Starts MainActivity, writes the stand-in's seed rows into the app's DB and logs a user in as login does. */
public final class Seed {
    private Seed() {}

    public static MainActivity loggedIn(String userId, int role) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SQLiteDatabase db = activity.getDatabaseHelper().getdbInstance();
        JSONObject tables = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json"))))
                .getJSONObject("tables");
        for (Iterator<String> t = tables.keys(); t.hasNext(); ) {
            String table = t.next();
            JSONArray rows = tables.getJSONArray(table);
            for (int i = 0; i < rows.length(); i++) row(db, table, rows.getJSONObject(i));
        }
        // The screens look workflow actions up by these names and parse their ids as numbers.
        String[] actions = {"Screening Initiated", "Screening Completed", "PHC Referred For Screening"};
        for (int i = 0; i < actions.length; i++)
            row(db, "workflow_action", "id", String.valueOf(i + 1), "action", actions[i], "tablet_status", actions[i],
                    "group_type", "NCD", "facility", 1);
        SessionUtils.putStringPreference("userName", userId.substring(userId.indexOf('-') + 1));
        SessionUtils.putStringPreference("stateKey", userId.substring(0, userId.indexOf('-')));
        SessionUtils.putStringPreference("SCKey", "5001");
        SessionUtils.putIntPreference("healthWorkerRole", role);
        SessionUtils.putBooleanPreference("syncStatus", true);
        SessionUtils.putStringPreference("lastSyncTime", String.valueOf(System.currentTimeMillis()));
        SessionUtils.putBooleanPreference("searchCacheLoaded", true);
        SessionUtils.putBooleanPreference("soundexLoaded", true);
        AppHelper.clearCachedEntities(); // a fresh process: Robolectric keeps statics between tests
        activity.setUserId(userId);
        activity.resetNavigation();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Inserts one row given as column/value pairs ("k", v, ...). */
    public static void row(SQLiteDatabase db, String table, Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        row(db, table, o);
    }

    private static void row(SQLiteDatabase db, String table, JSONObject o) {
        StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
        java.util.List<Object> args = new java.util.ArrayList<>();
        for (Iterator<String> k = o.keys(); k.hasNext(); ) {
            String key = k.next();
            cols.append(cols.length() == 0 ? "" : ",").append(key);
            marks.append(marks.length() == 0 ? "?" : ",?");
            args.add(o.opt(key));
        }
        db.execSQL("INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")", args.toArray());
    }

    /** Idles the main looper until the condition holds (background work finishes), up to ~5 s. */
    public static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
