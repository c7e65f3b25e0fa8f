/*
 * Drives MainActivity under Robolectric through two settings flows that start from HOME. The first
 * test sets anm_mobile before opening HOME, so the orientation dialog opens with portrait checked.
 * Choosing landscape and pressing OK must clear that preference, store "Landscape" in
 * device_configuration, and keep a LandingFragment under the CPHM_FRAGMENT tag. The second test
 * changes the enrollMode constant through one activity and then builds a second activity over the
 * same database. It dismisses any alert showing at start and checks that the subcenter dialog
 * refuses the spinner's first entry but closes on the second.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.util.SessionUtils;

/** The orientation setting (menu_orientation) and the camp-mode subcenter dialog on HOME. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** A phone user (portrait) who picks Landscape: both prefs switch and the activity asks for landscape. */
    @Test
    public void orientationChoiceIsStored() throws Exception {
        MainActivity activity = Seed.loggedIn("29-700001", 4);
        // Set to true before the dialog opens: the assertion below expects portrait checked for
        // this value, and the final assertion expects the landscape choice to turn it false.
        SessionUtils.putBooleanPreference("anm_mobile", true);
        activity.navigateTo(MainActivity.HOME, null);
        // Runs work posted to the main thread so HOME and its menu are in place before the menu
        // item is clicked.
        ShadowLooper.idleMainLooper();

        shadowOf(activity).clickMenuItem(R.id.menu_orientation);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup choice = dialog.findViewById(R.id.rg_choose_orientation);
        assertEquals(R.id.rd_action_portrait, choice.getCheckedRadioButtonId());
        // check() only moves the selection; nothing is stored until OK is clicked.
        choice.check(R.id.rd_action_landscape);
        dialog.findViewById(R.id.button_action_ok).performClick();
        // Flushes anything the OK handler posted before the preferences are read back.
        ShadowLooper.idleMainLooper();

        assertFalse(SessionUtils.getBooleanPreference("anm_mobile"));
        assertEquals("Landscape", SessionUtils.getStringPreference("device_configuration"));
        // The landing fragment must still be found by its CPHM_FRAGMENT tag after the orientation
        // request.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("CPHM_FRAGMENT") instanceof app.help.LandingFragment);
    }

    /** With enrollMode CAMP_MODE the first HOME asks for a subcenter: the placeholder is refused, a real one closes the dialog. */
    @Test
    public void campModeAsksForSubcenter() throws Exception {
        MainActivity first = Seed.loggedIn("29-700001", 4);
        ContentValues camp = new ContentValues();
        camp.put("value", "CAMP_MODE");
        // Only the row whose type is enrollMode is rewritten; the second activity built below
        // reads this same database.
        first.getDatabaseHelper().getdbInstance().update("constant", camp, "type = ?", new String[]{"enrollMode"});

        // the constant is read when MainActivity starts, so the app is started again on this DB
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A start-up alert may be showing; if so, its positive button is pressed so it cannot be
        // the dialog that getLatestDialog returns later.
        AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
        if (time != null && time.isShowing()) {
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The freshly built activity has no user, so the same ID as the first login is set before
        // HOME is opened.
        activity.setUserId("29-700001");
        activity.navigateTo(MainActivity.HOME, null);
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner subcenters = dialog.findViewById(R.id.popup_subcenter_value);
        // Index 1 is the first real subcenter; index 0 is the placeholder that the first save must
        // refuse.
        assertEquals("Hillside Subcenter", subcenters.getAdapter().getItem(1));
        dialog.findViewById(R.id.anc_pnc_date_save).performClick();
        assertTrue(dialog.isShowing());
        // The refusal toast ends with the is_required string, so only that suffix is compared.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.is_required)));

        subcenters.setSelection(1);
        dialog.findViewById(R.id.anc_pnc_date_save).performClick();
        // Once index 1 is selected, the same save button dismisses the dialog.
        assertFalse(dialog.isShowing());
    }
}
