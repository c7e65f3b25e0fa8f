package org.daldanex.ncd.anm;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.util.SessionUtils;

/**
 * A logged-in user of the stand-in's seed (anm(): the ANM 29-700001 with one enrolled woman, I1 of family F1):
 * the seed's tables written into the app's DB, the session prefs login writes, and setUserId.
 */
public final class Seed {
    public static final String INDIVIDUAL = "I1";
    private static org.robolectric.android.controller.ActivityController<MainActivity> shown;

    public static MainActivity anm() throws Exception {
        MainActivity activity = loggedIn("29-700001", 4);
        SQLiteDatabase db = activity.getDatabaseHelper().getdbInstance();
        insert(db, "family", JsonParser.parseString("{id:'F1',head_name:'Sita Devi',additional_details:'{}',village_id:'500101',subcenter_id:'5001',"
                + "ind_state:0,created_time:'2024-01-02 10:00:00',txn_time:'2024-01-02 10:00:00',txn_user_id:'29-700001',global_txn_num:1,indv_txn_num:1}").getAsJsonObject());
        insert(db, "individual", JsonParser.parseString("{id:'I1',name:'Sita',surname:'Devi',gender_id:'F',date_of_birth:'1979-05-01',"
                + "family_id:'F1',subcenter_id:'5001',head:1,marital_status:'Married',mobile_number:'9800000011',ind_state:0,additional_details:'{}',"
                + "created_time:'2024-01-02 10:00:00',txn_time:'2024-01-02 10:00:00',txn_user_id:'29-700001',global_txn_num:1,indv_txn_num:1}").getAsJsonObject());
        return activity;
    }

    /** Starts MainActivity, writes the seed's tables (with its code tables: db_codes, workflow_action) into its DB and logs userId in with the prefs login writes. */
    public static MainActivity loggedIn(String userId, int role) throws Exception {
        app.util.AppHelper.clearCachedEntities(); // a fresh process: Robolectric keeps statics between tests
        if (shown != null) {
            shown.pause(); // the last test's activity leaves the screen, so its fragments drop their static instances
        }
        shown = Robolectric.buildActivity(MainActivity.class);
        SessionUtils.setCurrentActivity(shown.get()); // the prefs below go to this test's application, not the last one's
        SessionUtils.putStringPreference("language", "en");
        SessionUtils.putStringPreference("userName", userId.substring(userId.indexOf('-') + 1));
        SessionUtils.putStringPreference("stateKey", userId.substring(0, userId.indexOf('-')));
        SessionUtils.putStringPreference("SCKey", "5001");
        SessionUtils.putIntPreference("healthWorkerRole", role);
        MainActivity activity = shown.setup().get();
        android.app.AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
        if (time != null && time.isShowing()) {
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        SQLiteDatabase db = activity.getDatabaseHelper().getdbInstance();
        JsonObject tables = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8"))
                .getAsJsonObject().getAsJsonObject("tables");
        for (Map.Entry<String, JsonElement> table : tables.entrySet()) {
            for (JsonElement row : table.getValue().getAsJsonArray()) {
                insert(db, table.getKey(), row.getAsJsonObject());
            }
        }
        SessionUtils.putBooleanPreference("syncStatus", true);
        SessionUtils.putStringPreference("lastSyncTime", String.valueOf(System.currentTimeMillis()));
        SessionUtils.putBooleanPreference("searchCacheLoaded", true);
        SessionUtils.putBooleanPreference("soundexLoaded", true);
        activity.setUserId(userId);
        activity.resetNavigation();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Opens screen 5 on the seeded woman, on the tab to_screen names (profile when null). */
    public static void openPatient(MainActivity activity, String toScreen) {
        Bundle args = new Bundle();
        args.putString("cphm_id", INDIVIDUAL);
        if (toScreen != null) {
            args.putString("to_screen", toScreen);
        }
        activity.navigateTo(MainActivity.INDIVIDUAL, args);
        ShadowLooper.idleMainLooper();
    }

    /** Inserts one row given as column/value pairs ("k", v, ...). */
    public static void row(SQLiteDatabase db, String table, Object... kv) {
        JsonObject row = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            row.addProperty((String) kv[i], String.valueOf(kv[i + 1]));
        }
        insert(db, table, row);
    }

    /** row() for the synced tables, which also need subcenter 5001 and txn columns: given values win. */
    public static void record(SQLiteDatabase db, String table, Object... kv) {
        Object[] all = java.util.Arrays.copyOf(new Object[]{"subcenter_id", "5001", "txn_time", "2024-01-02 10:00:00",
                "global_txn_num", 1, "indv_txn_num", 1}, 8 + kv.length);
        System.arraycopy(kv, 0, all, 8, kv.length);
        row(db, table, all);
    }

    /** A health_record of the given type (901 CBAC, 904 personal examination, ...) for the seeded woman, as the hub's gates read it. */
    public static void healthRecord(SQLiteDatabase db, int type, String data) {
        record(db, "health_record", "id", "HR" + type, "individual_id", INDIVIDUAL, "health_record_type_id", type, "data", data,
                "created_time", "2024-01-03 10:00:00");
    }

    /** The first column of the query's first row in the activity's DB, or null. */
    public static String first(MainActivity activity, String sql, String... args) {
        try (android.database.Cursor c = activity.getDatabaseHelper().getdbInstance().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The workflow action of the seeded woman's screening for a disease, or null. */
    public static String screeningOf(MainActivity activity, String disease) {
        return first(activity, "SELECT workflow_action_id FROM screening WHERE individual_id = ? AND screening_type_id = ?",
                INDIVIDUAL, String.valueOf(app.util.AppHelper.diseaseCodes.get(disease)));
    }

    /** Taps a control as a user can: once laid out it must be shown, with a size, before its click. */
    public static void tap(android.view.View control) {
        ShadowLooper.idleMainLooper();
        String name = control.getId() > 0 ? control.getResources().getResourceEntryName(control.getId()) : control.toString();
        org.junit.Assert.assertTrue(name + " is not shown", control.isShown());
        org.junit.Assert.assertTrue(name + " is " + control.getWidth() + "x" + control.getHeight(),
                control.getWidth() > 0 && control.getHeight() > 0);
        control.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the condition holds (background work finishes), up to ~5 s. */
    public static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void insert(SQLiteDatabase db, String table, JsonObject row) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
            values.put(e.getKey(), e.getValue().getAsString());
        }
        if (db.insert(table, null, values) < 0) {
            throw new IllegalStateException("not inserted into " + table + ": " + row);
        }
    }
}
