/*
 * Tests the subcentre profile and VIA-trained menu entries on HOME, reading results back from the
 * subcenter_profile table. setUp logs in and opens HOME before each test. addVillage opens the
 * profile, picks the first real village in the dialog and types the population. profile returns
 * the data column of the first row for a given type_of_update. Type 2 rows hold a village JSON
 * with NAME, POP and an ASHA array; type 1 rows hold JSON with anmId and isVIATrained. Each test
 * checks its result through one of these row types.
 */
package app.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.util.SessionUtils;

/** The subcentre profile saves a village with its population, the village's ASHA list, and the VIA-trained flag. */
@RunWith(RobolectricTestRunner.class)
public class SubcenterProfileTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Seed.loggedIn("29-700001", 4);
        activity.navigateTo(MainActivity.HOME, null);
    }

    /** The data JSON of the profile rows of one type_of_update, "" when there is none. */
    private String profile(int type) {
        // try-with-resources closes the cursor even when no row matches.
        try (Cursor c = activity.getDatabaseHelper().getdbInstance().rawQuery(
                "SELECT data FROM subcenter_profile WHERE type_of_update = ?", new String[]{String.valueOf(type)})) {
            // Only the first matching row is read; "" for no row is what the refusal test compares
            // against.
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    /** Opens the profile from the menu and adds village Amrapur with the population typed. */
    private void addVillage(String population) {
        // Each call reopens the profile from the menu before tapping add.
        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.menu_anm_profile));
        Seed.tap(activity.findViewById(R.id.add_village_txt));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_villname)).setSelection(1); // Amrapur
        ((EditText) dialog.findViewById(R.id.edittext_population)).setText(population);
        Seed.tap(dialog.findViewById(R.id.button_add));
    }

    @Test
    public void villageWithPopulationIsSaved() throws Exception {
        addVillage("250");
        // Saving a village also writes a type 1 row carrying the user's ID, so both types are
        // checked.
        assertEquals(activity.getString(R.string.subcenter_successupdated_message), ShadowToast.getTextOfLatestToast());
        JSONObject village = new JSONObject(profile(2));
        assertEquals("Amrapur", village.getString("NAME"));
        // POP is stored as the string "250", exactly as typed.
        assertEquals("250", village.getString("POP"));
        assertEquals("29-700001", new JSONObject(profile(1)).getString("anmId"));
    }

    @Test
    public void villageWithoutPopulationIsRefused() throws Exception {
        addVillage("");
        assertEquals(activity.getString(R.string.zero_population), ShadowToast.getTextOfLatestToast());
        // An empty population is refused with the zero_population toast and leaves no type 2 row.
        assertEquals("", profile(2));
    }

    @Test
    public void ashaAddedToTheVillageIsSavedInItsList() throws Exception {
        addVillage("250");
        ListView villages = activity.findViewById(R.id.subcenter_listview);
        // The first row view is built from the adapter and clicked directly, opening the village
        // that addVillage saved.
        villages.getAdapter().getView(0, null, villages).performClick();
        ShadowLooper.idleMainLooper();

        Seed.tap(activity.findViewById(R.id.add_asha_txt));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Add is tapped first with every field empty; it must be refused with the literal "Name
        // Cant be empty" toast.
        Seed.tap(dialog.findViewById(R.id.button_add));
        assertEquals("Name Cant be empty", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.edittext_asha_name)).setText("Gita");
        ((EditText) dialog.findViewById(R.id.edittext_asha_id)).setText("123");
        ((EditText) dialog.findViewById(R.id.edittext_asha_phone)).setText("9800000022");
        Seed.tap(dialog.findViewById(R.id.button_add));

        // The ASHA is stored inside the village's type 2 JSON, as element 0 of its ASHA array.
        JSONObject asha = new JSONObject(profile(2)).getJSONArray("ASHA").getJSONObject(0);
        assertEquals("Gita", asha.getString("NAME"));
        // The typed ID 123 is saved as "29-123", gaining the same 29- prefix that the logged-in
        // user's ID has.
        assertEquals("29-123", asha.getString("ID"));
        assertEquals("9800000022", asha.getString("PHONE"));
    }

    @Test
    public void viaTrainedAnswerIsSaved() throws Exception {
        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.menu_via_trained));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.popup_via_yes).performClick();
        Seed.tap(dialog.findViewById(R.id.button_via_ok));

        // The yes answer must land both in the isVIATrained preference and in the type 1 profile
        // JSON.
        assertTrue(SessionUtils.getBooleanPreference("isVIATrained"));
        assertTrue(new JSONObject(profile(1)).getBoolean("isVIATrained"));
    }
}
