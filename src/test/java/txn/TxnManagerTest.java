/*
 * Checks TxnManager's numbering on a real MainActivity database: each save gets an individual
 * transaction number that counts per individual, and a global number that rises over all saves.
 * The rows inserted first give user u1 a subcenter and register health_record and screening as
 * table codes. After the database is closed, reopened and TxnManager reset, updateTxnCounts
 * registers two more health_record rows for indA. The next calls then hand out those registered
 * numbers before new ones.
 */
package txn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;

import app.util.AppHelper;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Transaction numbers rise per individual across saves and continue from the database after a reopen. */
@RunWith(RobolectricTestRunner.class)
public class TxnManagerTest {
    @Test
    public void numbersRiseAndPersistPerIndividual() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SQLiteDatabase db = activity.getDatabaseHelper().getdbInstance();
        db.execSQL("INSERT INTO state(id, name) VALUES(1, 'S')");
        db.execSQL("INSERT INTO district(id, name, state_id) VALUES(1, 'D', 1)");
        db.execSQL("INSERT INTO subcenter(id, name, phc_id) VALUES('sc1', 'SC', 0)");
        db.execSQL("INSERT INTO lc_user(id, subcenter_id, locked) VALUES('u1', 'sc1', 0)");
        db.execSQL("INSERT INTO db_codes(id, name, type) VALUES(14805, 'health_record', 'Table')");
        db.execSQL("INSERT INTO db_codes(id, name, type) VALUES(14806, 'screening', 'Table')");
        activity.setUserId("u1");

        // The same instance numbers saves before and after the reopen.
        TxnManager txn = TxnManager.getInstance();
        TxnNumbers a1 = txn.nextTxnNumbers("health_record", 0, "indA");
        TxnNumbers a2 = txn.nextTxnNumbers("screening", 0, "indA");
        TxnNumbers b1 = txn.nextTxnNumbers("health_record", 0, "indB");
        // indA gets 1 and then 2 across two different tables, while indB starts again at 1.
        assertEquals(1, a1.getIndvTxnNum());
        assertEquals(2, a2.getIndvTxnNum());
        assertEquals(1, b1.getIndvTxnNum());
        // Global numbers rise in call order, whichever individual asks.
        assertTrue(a1.getGlobalTxnNum() < a2.getGlobalTxnNum() && a2.getGlobalTxnNum() < b1.getGlobalTxnNum());

        // After a reopen, a later save registers its rows first; its numbers continue from those stored.
        activity.getDatabaseHelper().close();
        activity.reinitializeDatabase();
        // Reset so the numbers that follow are worked out from what the database stores.
        txn.reset();
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        counts.put("health_record", 2);
        // Registers two health_record rows for indA before they are numbered.
        txn.updateTxnCounts("indA", counts);
        // The stored maximum is 4: indA's earlier 1 and 2 plus the two rows just registered.
        assertEquals(4, AppHelper.getMaxIndvTxnNum(activity.getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), "indA", "u1"));
        TxnNumbers a3 = txn.nextTxnNumbers("health_record", 0, "indA");
        TxnNumbers a4 = txn.nextTxnNumbers("health_record", 0, "indA");
        // The two registered rows receive 3 and 4, not 5 and 6.
        assertEquals(3, a3.getIndvTxnNum());
        assertEquals(4, a4.getIndvTxnNum());
        // Global numbering keeps rising past b1 after the reopen.
        assertTrue(b1.getGlobalTxnNum() < a3.getGlobalTxnNum() && a3.getGlobalTxnNum() < a4.getGlobalTxnNum());
        // Once the registered numbers are used up, numbering resumes at 5.
        assertEquals(5, txn.nextTxnNumbers("health_record", 0, "indA").getIndvTxnNum());
    }
}
