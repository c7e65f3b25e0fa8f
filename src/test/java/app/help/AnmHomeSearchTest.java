/*
 * Seeds a family, an individual named Ramesh Kumar and an ID row for him, all in subcenter 5001
 * and sharing the same txn_time and transaction numbers, then opens screen 1. The test checks that
 * the place label on LandingFragment names the subcenter. It then types "Rame" and taps search,
 * which must swap the frame to IndividualSearchFragment with exactly one row.
 */
package app.help;

import org.daldanex.ncd.anm.Seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AnmHomeSearchTest {

    /** The ANM home shows the user's PHC and subcentre; 4 typed letters find the seeded person. */
    private static final String T = "2024-01-01 00:00:00.000000";

    @Test
    public void homeSearchFindsSeededIndividualByName() throws Exception {
        MainActivity activity = Seed.loggedIn("29-700001", 4);
        SQLiteDatabase db = activity.getDatabaseHelper().getdbInstance();
        // T supplies the same timestamp, with microsecond digits, to all three seeded rows.
        Seed.row(db, "family", "txn_time", T, "global_txn_num", 1, "indv_txn_num", 1,
                "id", "f1", "village_id", "500101", "subcenter_id", "5001", "ind_state", 0);
        Seed.row(db, "individual", "txn_time", T, "global_txn_num", 1, "indv_txn_num", 1,
                "id", "i1", "name", "Ramesh", "surname", "Kumar", "family_id", "f1", "created_user", "29-700001",
                "date_of_birth", "1980-01-01", "gender_id", "1", "ind_state", 0, "subcenter_id", "5001");
        // The id_mgmt row attaches the ID number ID-1 to i1.
        Seed.row(db, "id_mgmt", "txn_time", T, "global_txn_num", 1, "indv_txn_num", 1,
                "id", "m1", "individual_id", "i1", "id_no", "ID-1", "id_type", 1, "ind_state", 0, "subcenter_id", "5001");

        // The screen is opened by number; the next assertion expects a LandingFragment in the
        // frame.
        activity.navigateTo(1, null);
        ShadowLooper.idleMainLooper();
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertTrue(home instanceof LandingFragment);
        TextView place = home.getView().findViewById(R.id.subcentre_anm_id);
        assertTrue(place.getText().toString().contains("Hillside Subcenter / 700001"));

        ((AutoCompleteTextView) home.getView().findViewById(R.id.search_cphmId)).setText("Rame");
        // Tapping search replaces the fragment, so the frame is read again afterwards.
        Seed.tap(home.getView().findViewById(R.id.search));
        Fragment search = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertTrue(search instanceof IndividualSearchFragment);
        RecyclerView list = search.getView().findViewById(R.id.recyclerIndividuals);
        // Waits until the adapter is set before counting its items.
        Seed.until(() -> list.getAdapter() != null);
        // Exactly one row, since only i1 matches "Rame".
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
