/*
 * Edits the seeded woman's name on the profile form and checks, with SQL on the individual table,
 * what the save stores or refuses. saveWithName starts a fresh activity each time, so every test
 * sees only its own edit.
 */
package app.alvarex;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Profile tab of screen 5: editing the seeded woman's profile and saving it. */
@RunWith(RobolectricTestRunner.class)
public class EnrolmentTest {
    private MainActivity activity;

    private void saveWithName(String name) throws Exception {
        activity = Seed.anm();
        Seed.openPatient(activity, null);
        ((EditText) activity.findViewById(R.id.enrollment_individual_name)).setText(name);
        activity.findViewById(R.id.image_button_quick_enrolment_save).performClick();
        // The looper is idled so that work the save posts has run before the table is read.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void editedProfileIsSaved() throws Exception {
        // The name has a doubled inner space and a trailing space; the expected "Sita Rani" shows
        // that the save trims and collapses spaces. json_extract returns 1 for a JSON true or the
        // number 1 in anmEdited.
        saveWithName("Sita  Rani ");
        assertEquals("Sita Rani", Seed.first(activity, "SELECT name FROM individual WHERE id = ?", Seed.INDIVIDUAL));
        assertEquals("1", Seed.first(activity, "SELECT json_extract(additional_details, '$.anmEdited') FROM individual WHERE id = ?", Seed.INDIVIDUAL));
    }

    @Test
    public void emptyNameIsRefused() throws Exception {
        saveWithName("");
        assertEquals(activity.getString(R.string.mandatory_data), ShadowToast.getTextOfLatestToast());
        // Sita is the seeded name, left unchanged after the refusal.
        assertEquals("Sita", Seed.first(activity, "SELECT name FROM individual WHERE id = ?", Seed.INDIVIDUAL));
    }
}
