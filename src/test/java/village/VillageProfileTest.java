/*
 * Logs in as a seeded user, saves the server seed's config into ConfigApiManager and stores one
 * subcenter_profile row whose data JSON records POP 1500 for village 500101. It then taps the
 * village card on the home screen and expects the profile list to show one line with the village's
 * name and population, plus a total line with the same number.
 */
package village;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.ConfigApiManager;

/** The ASHA home's village card opens her village profile (58) with the recorded population. */
@RunWith(RobolectricTestRunner.class)
public class VillageProfileTest {

    @Test
    public void villageCardShowsThePopulation() throws Exception {
        MainActivity activity = Seed.loggedIn("29-700002", 9);
        // The config section of the seed file is saved as the app's config response before any
        // screen opens.
        ConfigApiManager.INSTANCE.saveConfigResponse(new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs/server/seed.json")))).getJSONObject("config").toString());
        SQLiteDatabase db = activity.getDatabaseHelper().getdbInstance();
        // The POP value in the data JSON supplies the 1500 both assertions expect.
        Seed.row(db, "subcenter_profile", "id", "sp1", "subcenter_id", "5001", "village_id", "500101", "data", "{\"POP\":1500}",
                "created_time", "2024-01-01 00:00:00", "txn_time", "2024-01-01 00:00:00", "global_txn_num", 1, "indv_txn_num", 1);
        activity.navigateTo(51, null);
        Seed.tap(activity.findViewById(R.id.card_village_profile));
        ListView villages = activity.findViewById(R.id.village_profile_list);
        // One stored profile row yields one list line.
        assertEquals(1, villages.getAdapter().getCount());
        assertEquals("Amrapur: 1500", villages.getAdapter().getItem(0));
        // With a single village the total equals that village's 1500.
        assertEquals(activity.getString(R.string.village_profile_total_population) + ": 1500",
                ((TextView) activity.findViewById(R.id.village_profile_total)).getText().toString());
    }
}
