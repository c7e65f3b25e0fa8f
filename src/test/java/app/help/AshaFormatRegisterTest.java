/*
 * Drives the ANM's ASHA-format register from the options menu to the add-member dialog of a new
 * family. openMemberDialog starts from Seed.anm and picks the village at spinner index 2. It types
 * the head's name, opens the dialog, and fills age and sex, leaving the prefilled name alone. It
 * also sets the activity field that click and the SQL checks use. One test saves and reads the
 * family's village back through a join; the other clears the name and expects an error toast and
 * no saved individual.
 */
package app.help;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The ANM's ASHA-format register (menu → screen 4 → new family on screen 2 → member dialog). */
@RunWith(RobolectricTestRunner.class)
public class AshaFormatRegisterTest {
    private MainActivity activity;

    /** Opens the member dialog of a new family in Bela headed by Ram Lal; its name comes prefilled with the head's. */
    private Dialog openMemberDialog() throws Exception {
        activity = Seed.anm();
        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.menu_asha_format));
        ShadowLooper.idleMainLooper();
        click(R.id.add_new_family_search);
        ((Spinner) activity.findViewById(R.id.asha_f1_village_name)).setSelection(2);
        ((EditText) activity.findViewById(R.id.asha_f1_name_head)).setText("Ram Lal");
        // Adding an individual opens the member dialog, which getLatestDialog then picks up.
        click(R.id.btn_addindividual);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.indiv_age)).setText("45");
        dialog.findViewById(R.id.indiv_sex_male).performClick();
        return dialog;
    }

    private void click(int id) {
        Seed.tap(activity.findViewById(id));
    }

    @Test
    public void newFamilyAndMemberAreSaved() throws Exception {
        Dialog dialog = openMemberDialog();
        dialog.findViewById(R.id.btn_addindi_save).performClick();
        ShadowLooper.idleMainLooper();
        // Village index 2 chosen earlier must come back as 500102 on the family joined to the male
        // member Ram Lal.
        assertEquals("500102", Seed.first(activity, "SELECT f.village_id FROM family f JOIN individual i ON i.family_id = f.id "
                + "WHERE i.name = 'Ram Lal' AND i.gender_id = 'M'"));
    }

    @Test
    public void memberWithoutANameIsRefused() throws Exception {
        Dialog dialog = openMemberDialog();
        ((EditText) dialog.findViewById(R.id.indv_name)).setText("");
        dialog.findViewById(R.id.btn_addindi_save).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.error_common) + " " + activity.getString(R.string.individualNameWithoutStar)
                + " " + activity.getString(R.string.empty_common), ShadowToast.getTextOfLatestToast());
        // count(*) is read as the string "0": the refused member left no row.
        assertEquals("0", Seed.first(activity, "SELECT count(*) FROM individual WHERE name = 'Ram Lal'"));
    }
}
