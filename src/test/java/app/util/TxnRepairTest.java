/*
 * Drives the Data Recovery menu item against the StandIn server, with two of the woman's
 * transaction rows numbered 5 and 6. The first test sets the sync's error flag and expects the
 * rows renumbered and a success dialog. The second seeds a device counter of 100, already past
 * those rows, and expects a refusal with the rows untouched. Both tests use dialogMessage to wait
 * for the result and globalTxn to read numbers back.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.widget.TextView;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;
import sync.StandIn;

/** "Data Recovery" (menu_txn_fix) renumbers the transactions the server lacks, or refuses a device that is not eligible. */
@RunWith(RobolectricTestRunner.class)
public class TxnRepairTest {
    private MainActivity activity;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // The server URL is set before the activity is created, so the app uses it from the start.
        System.setProperty("ncd.server", StandIn.url());
        activity = Seed.anm();
        db = activity.getDatabaseHelper().getdbInstance();
        // global_txn_num 4 + i gives 5 and 6, which the recovery test expects to become 7 and 8.
        for (int i = 1; i <= 2; i++) { // the woman's family and individual rows (ModuleType codes 14801, 14802)
            Seed.record(db, "individual_txn_mgmt", "id", "t-" + i, "table_id", 14800 + i, "txn_user_id", "29-700001",
                    "individual_id", Seed.INDIVIDUAL, "global_txn_num", 4 + i);
        }
        activity.navigateTo(MainActivity.HOME, null);
    }

    @After
    public void tearDown() {
        System.clearProperty("ncd.server");
    }

    /** The message of the latest dialog, once one with a message shows. */
    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null until a dialog is showing with the message view, so Seed.until keeps
        // polling while no dialog or a dialog without that view is shown.
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.cphm_gen_message_value);
        return text == null ? null : text.getText().toString();
    }

    private int globalTxn(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            // -1 marks a missing row, so it cannot be mistaken for a real transaction number.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    @Test
    public void recoveryRenumbersTheTransactionsTheServerLacks() throws Exception {
        // The flag the sync sets when the device's number is behind the server's.
        SessionUtils.putBooleanPreference("defaultTxnError", true);
        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.menu_txn_fix));

        // The test waits for both the hidden-menu preference and a shown message, so the asserts
        // run only after recovery has finished and reported.
        Seed.until(() -> SessionUtils.getBooleanPreference("hide_txn_fix_menu") && dialogMessage() != null);
        assertEquals(7, globalTxn("SELECT global_txn_num FROM individual_txn_mgmt WHERE id = 't-1'"));
        assertEquals(8, globalTxn("SELECT global_txn_num FROM individual_txn_mgmt WHERE id = 't-2'"));
        // The device's counter ends at 8, the highest number given to the renumbered rows.
        assertEquals(8, globalTxn("SELECT global_txn_num FROM tablet_txn_mgmt WHERE txn_user_id = '29-700001'"));
        assertTrue(StubServer.logText().contains("recovery log from 29-700001"));
        assertEquals(activity.getString(R.string.sync_success), dialogMessage());
    }

    @Test
    public void deviceNotBehindTheServerIsRefused() throws Exception {
        // A device counter of 100 is past both seeded rows, so the device is not behind and
        // recovery is refused.
        Seed.row(db, "tablet_txn_mgmt", "txn_user_id", "29-700001", "subcenter_id", "5001", "cphm_id_count", 0, "global_txn_num", 100);
        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.menu_txn_fix));

        Seed.until(() -> dialogMessage() != null);
        assertEquals(activity.getString(R.string.txn_error_message), dialogMessage());
        // t-1 still holds 5, so nothing was renumbered.
        assertEquals(5, globalTxn("SELECT global_txn_num FROM individual_txn_mgmt WHERE id = 't-1'"));
    }
}
