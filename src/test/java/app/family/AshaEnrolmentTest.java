/*
 * Walks an ASHA user through enrolling a family and its head in MainActivity. openIndividualForm
 * sets the activity field and loads the config section of the stub seed.json into
 * ConfigApiManager. It then fills the family form and the individual form but leaves the
 * individual save unpressed, so each test can finish the form its own way. The type and click
 * helpers read views through that field, so every test calls openIndividualForm first. One test
 * checks the saved rows through a SQL join and the member list; the other checks the error toast
 * and that no row was written.
 */
package app.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.util.ConfigApiManager;

/** From the ASHA home, a new family (53), its first member (54), and the family landing (56). */
@RunWith(RobolectricTestRunner.class)
public class AshaEnrolmentTest {
    private MainActivity activity;

    /** Home card → family form: village and head saved → the individual form, name prefilled with the head's. */
    private void openIndividualForm() throws Exception {
        activity = Seed.loggedIn("29-700002", 9);
        // The config is saved before navigating, so the forms opened next can be built from it.
        ConfigApiManager.INSTANCE.saveConfigResponse(new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs/server/seed.json")))).getJSONObject("config").toString());
        activity.navigateTo(51, null);
        Seed.tap(activity.findViewById(R.id.card_enrollment));
        ((Spinner) activity.findViewById(R.id.village_name_spinner)).setSelection(1);
        type(R.id.hof_edittext, "Ram Lal");
        click(R.id.save_family_btn);
        // Saving the family must lead straight to the individual form; the name is not typed
        // because it comes prefilled.
        assertTrue(shown() instanceof IndividualEnrolmentFragment);
        // Today's date, written in the dd-MM-yyyy pattern the form date field is filled with.
        type(R.id.edit_text_enrollment_form_date, new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
        type(R.id.age_value_edittext, "40");
        click(R.id.enrolment_gender_male);
        type(R.id.mobile_edittext, "9800000021");
    }

    private Fragment shown() {
        // Whatever fragment currently fills the R.id.frame container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after each click lets fragment transactions posted by the click handler finish
        // before the next step reads the screen.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void familyAndHeadAreEnrolledAndListed() throws Exception {
        openIndividualForm();
        click(R.id.save_ind_btn);
        assertTrue(shown() instanceof FamilyLandingFragment);
        // The join matches the family by head name and the member by name and gender, so one value
        // proves the head was saved as a male member of a family in village 500101.
        assertEquals("500101", Seed.first(activity, "SELECT f.village_id FROM family f JOIN individual i ON i.family_id = f.id "
                + "WHERE f.head_name = 'Ram Lal' AND i.name = 'Ram Lal' AND i.gender_id = 'M'"));
        RecyclerView members = activity.findViewById(R.id.family_info_recycler);
        // One item, because the head is the only member so far.
        assertEquals(1, members.getAdapter().getItemCount());
    }

    @Test
    public void individualFormRefusesAnEmptyName() throws Exception {
        openIndividualForm();
        // Clears the name that was prefilled from the head.
        type(R.id.ind_name_edittext, "");
        click(R.id.save_ind_btn);
        assertEquals(activity.getString(R.string.error_common) + " " + activity.getString(R.string.individualNameWithoutStar)
                + " " + activity.getString(R.string.empty_common), ShadowToast.getTextOfLatestToast());
        // count(*) comes back as the string "0", meaning no individual named Ram Lal was written.
        assertEquals("0", Seed.first(activity, "SELECT count(*) FROM individual WHERE name = 'Ram Lal'"));
    }
}
