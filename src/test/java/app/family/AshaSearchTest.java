/*
 * Seeds one family, one individual named Sita and a photograph row for her straight into the
 * database, then submits a query in the toolbar SearchView of an ASHA login. The search helper
 * does all of this and sets the activity field, so both tests call it first. A four-letter query
 * must open IndividualSearchFragment with one result and a count label. A three-letter query must
 * only raise the min_letters toast.
 */
package app.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The ASHA's toolbar search finds the individuals of her villages (screen 52). */
@RunWith(RobolectricTestRunner.class)
public class AshaSearchTest {
    private MainActivity activity;

    private void search(String text) throws Exception {
        activity = Seed.loggedIn("29-700002", 9);
        SQLiteDatabase db = activity.getDatabaseHelper().getdbInstance();
        // Family and individual share subcenter 5001 and the same transaction fields, and the
        // individual points to family f1 through family_id.
        Seed.row(db, "family", "id", "f1", "village_id", "500101", "subcenter_id", "5001", "txn_time", "2024-01-01 00:00:00",
                "global_txn_num", 1, "indv_txn_num", 1);
        Seed.row(db, "individual", "id", "i1", "name", "Sita", "family_id", "f1", "date_of_birth", "1975-05-05", "gender_id", "F",
                "subcenter_id", "5001", "txn_time", "2024-01-01 00:00:00", "global_txn_num", 1, "indv_txn_num", 1);
        // The photograph row is tied to i1 through individual_id.
        Seed.row(db, "photograph", "id", "p1", "individual_id", "i1", "type", 1, "photo", "-", "subcenter_id", "5001",
                "txn_time", "2024-01-01 00:00:00", "global_txn_num", 1, "indv_txn_num", 1);
        SearchView searchView = (SearchView) activity.optionsMenu.findItem(R.id.menu_asha_search).getActionView();
        // Passing true submits the query, firing the submit listener as if the user pressed
        // search.
        searchView.setQuery(text, true);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void searchListsTheMatchingIndividual() throws Exception {
        search("Sita");
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertTrue(shown instanceof IndividualSearchFragment);
        RecyclerView results = shown.getView().findViewById(R.id.ind_recycler_view);
        // Waits until the adapter is set, since the counts below would fail on a null adapter.
        Seed.until(() -> results.getAdapter() != null);
        assertEquals(1, results.getAdapter().getItemCount());
        // The label is search_results_for, a space, then the count: here " 1".
        assertEquals(activity.getString(R.string.search_results_for) + " 1",
                ((TextView) shown.getView().findViewById(R.id.ind_search_cnt)).getText().toString());
    }

    @Test
    public void searchRefusesFewerThanFourLetters() throws Exception {
        // "Sit" is one letter short of the four the search needs.
        search("Sit");
        assertEquals(activity.getString(R.string.min_letters), ShadowToast.getTextOfLatestToast());
    }
}
