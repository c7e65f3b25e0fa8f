/*
 * Checks that a role-9 user's home screen (51) shows the number of enrolled individuals. It seeds
 * one family and one member in the user's village, then reads the count off the enrolled text
 * view.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.sqlcipher.database.SQLiteDatabase;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.daldanex.ncd.anm.Seed;
import app.util.ConfigApiManager;

@RunWith(RobolectricTestRunner.class)
public class AshaHomeTest {

    /** A role-9 user's home (51) counts the enrolled individuals of the user's villages. */
    private static final String T = "2024-01-01 00:00:00.000000";

    @Test
    public void ashaHomeCountsEnrolledIndividuals() throws Exception {
        MainActivity activity = Seed.loggedIn("29-700002", 9);
        // The config object from seed.json is saved before navigation, so the configuration is in
        // place when the home screen opens.
        ConfigApiManager.INSTANCE.saveConfigResponse(new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs/server/seed.json")))).getJSONObject("config").toString());
        SQLiteDatabase db = activity.getDatabaseHelper().getdbInstance();
        // The family is in village 500101 and subcenter 5001, the ones the logged-in user is set
        // up with, so its one individual should make the count 1.
        Seed.row(db, "family", "txn_time", T, "global_txn_num", 1, "indv_txn_num", 1,
                "id", "f1", "village_id", "500101", "subcenter_id", "5001", "ind_state", 0);
        Seed.row(db, "individual", "txn_time", T, "global_txn_num", 1, "indv_txn_num", 1,
                "id", "i1", "name", "Sita", "family_id", "f1", "date_of_birth", "1975-05-05",
                "gender_id", "2", "ind_state", 0, "subcenter_id", "5001");

        activity.navigateTo(51, null);
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertTrue(home instanceof HomeFragment);
        TextView enrolled = home.getView().findViewById(R.id.text_total_enrolled_number);
        // The count may appear after navigateTo returns, so the test waits for it before the final
        // assert.
        Seed.until(() -> "1".contentEquals(enrolled.getText()));
        assertEquals("1", enrolled.getText().toString());
    }
}
