/*
 * Tests the SQLCipher database as MainActivity opens it. A fresh activity is built before each
 * test and its database helper closed after it. One test reads sqlite_master and sync_table_list
 * to check that every expected table exists, which tables are registered for push or pull, and
 * that each pushed table has insert and update triggers. The other writes a state row, closes the
 * database, reopens it and reads the row back.
 */
package org.daldanex.ncd.common.ormlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** cphc_ncd.db as MainActivity opens it: tables, sync registry, change triggers, reopening. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /**
     * Tables expected under a push direction, each with an insert and an update trigger.
     */
    private static final List<String> PUSHED = Arrays.asList("id_data_dump", "tablet_txn_mgmt",
            "individual_txn_mgmt", "subcenter_profile", "family", "individual", "id_mgmt", "screening",
            "screening_history", "health_record", "portal_health_record", "portal_health_record_history",
            "tele_consult_proofs", "photograph", "follow_up", "sync_last");
    /**
     * Tables expected with the direction exactly "pull".
     */
    private static final List<String> PULLED = Arrays.asList("state", "district", "taluka", "block", "phc",
            "subcenter", "village", "lc_user", "program", "workflow_action", "constant", "rule", "db_codes",
            "content_page", "medicine_general", "lc_user_village_mapping", "incentive_indicators",
            "incentive_configure_details", "workflow_action_id_priority");
    /**
     * Tables only checked to exist.
     */
    private static final List<String> LOCAL = Arrays.asList("health_record_type", "hospital", "sync_status",
            "sync_table_list", "help_tickets", "soundex_individual", "autofill_data", "fcm_messages",
            "updated_individual_sync", "change_marker", "trigger_control");

    private MainActivity activity;

    @Before
    public void startActivity() {
        // setup() takes the activity through create, start and resume, which opens the database.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void close() {
        activity.getDatabaseHelper().close();
    }

    /**
     * Collects the first column of every result row into a sorted set, so the comparisons ignore
     * order and repeated values collapse; try-with-resources closes the cursor.
     */
    private static Set<String> column(SQLiteDatabase db, String sql, String... args) {
        Set<String> values = new TreeSet<>();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    @Test
    public void onCreateMakesEveryTableRegistersSyncTablesAndTheirTriggers() {
        SQLiteDatabase db = activity.getDatabaseHelper().getdbInstance();
        Set<String> tables = column(db, "select name from sqlite_master where type = ?", "table");
        for (List<String> group : Arrays.asList(PUSHED, PULLED, LOCAL)) {
            // containsAll allows extra tables; on failure the message lists every table found.
            assertTrue(tables.toString(), tables.containsAll(group));
        }
        // LIKE '%push%' matches any direction that contains push, while pull must match exactly;
        // comparing whole sets means no other table may be registered.
        assertEquals(new TreeSet<>(PUSHED), column(db, "select table_name from sync_table_list where sync_direction like ?", "%push%"));
        assertEquals(new TreeSet<>(PULLED), column(db, "select table_name from sync_table_list where sync_direction = ?", "pull"));
        // Two trigger names per pushed table gives 16 × 2 = 32 names, and set equality means no
        // other trigger may exist.
        Set<String> triggers = new TreeSet<>();
        for (String table : PUSHED) {
            triggers.add("INSERT_trigger_" + table);
            triggers.add("UPDATE_trigger_" + table);
        }
        assertEquals(triggers, column(db, "select name from sqlite_master where type = ?", "trigger"));
    }

    @Test
    public void rowWrittenThroughDaoReadsBackAfterReopenWithSamePassword() {
        state kerala = new state();
        kerala.setId(32L);
        kerala.setName("Kerala");
        activity.getDatabaseHelper().getStateRuntimeExceptionDao().create(kerala);
        // Closing and then reinitializing reopens the encrypted file, so reading the row back
        // shows the reopen opens it with the same key.
        activity.getDatabaseHelper().close();
        activity.reinitializeDatabase();
        List<state> states = activity.getDatabaseHelper().getStateRuntimeExceptionDao().queryForAll();
        assertEquals(1, states.size());
        assertEquals("Kerala", states.get(0).getName());
    }
}
