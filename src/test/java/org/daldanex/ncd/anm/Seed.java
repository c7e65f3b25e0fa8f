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
 * A logged-in ANM (29-700001 of the stand-in's seed) with one enrolled woman, I1 of family F1:
 * the seed's tables written into the app's DB, the session prefs login writes, and setUserId.
 */
public final class Seed {
    public static final String INDIVIDUAL = "I1";

    public static MainActivity anm() throws Exception {
        SessionUtils.putStringPreference("language", "en");
        SessionUtils.putStringPreference("userName", "700001");
        SessionUtils.putStringPreference("stateKey", "29");
        SessionUtils.putStringPreference("SCKey", "5001");
        SessionUtils.putIntPreference("healthWorkerRole", 4);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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
        // The code tables login loads (AppHelper.loadCodeTables): the disease codes and the
        // workflow actions the screening forms look up by name.
        String[] diseases = {"Hypertension", "Diabetes", "Oral", "Breast", "Cervical", "General"};
        for (int i = 0; i < diseases.length; i++) {
            insert(db, "db_codes", JsonParser.parseString("{id:" + (101 + i) + ",name:'" + diseases[i] + "',type:'Disease'}").getAsJsonObject());
        }
        String[] actions = {"Screening Initiated", "Screening Completed", "PHC Referred", "PHC Referred By ASHA",
                "PHC Referred For Screening", "SHC Examination Initiated", "Secondary Referred", "Tertiary Referred", "DH Referred"};
        for (int i = 0; i < actions.length; i++) {
            insert(db, "workflow_action", JsonParser.parseString("{id:'a" + i + "',action:'" + actions[i] + "',tablet_status:'"
                    + actions[i] + "',group_type:'NCD',facility:" + (i < 2 ? 1 : 2) + "}").getAsJsonObject());
        }
        insert(db, "family", JsonParser.parseString("{id:'F1',head_name:'Sita Devi',additional_details:'{}',village_id:'500101',subcenter_id:'5001',"
                + "ind_state:1,created_time:'2024-01-02 10:00:00',txn_time:'2024-01-02 10:00:00',txn_user_id:'29-700001',global_txn_num:1,indv_txn_num:1}").getAsJsonObject());
        insert(db, "individual", JsonParser.parseString("{id:'I1',name:'Sita',surname:'Devi',gender_id:'F',date_of_birth:'1979-05-01',"
                + "family_id:'F1',subcenter_id:'5001',head:1,marital_status:'Married',mobile_number:'9800000011',ind_state:1,additional_details:'{}',"
                + "created_time:'2024-01-02 10:00:00',txn_time:'2024-01-02 10:00:00',txn_user_id:'29-700001',global_txn_num:1,indv_txn_num:1}").getAsJsonObject());
        activity.setUserId("29-700001");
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
