/*
 * Seeds a completed hypertension screening with an open follow-up, opens it through PatientOpener
 * as a report row does, and checks the visit form's save against the follow_up row. openFollowUp
 * leaves the form with the picker's date, a height and a weight filled in, so each test only adds
 * or withholds the blood pressure. The last test instead seeds a controlled screening with a
 * special follow-up and checks the action text the landing fragment holds after
 * sendPriorityFollowUp.
 */
package app.alvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.util.AppHelper;
import app.util.PatientOpener;

/** A hypertension follow-up visit, opened on screen 5 the way the task reports open it. */
@RunWith(RobolectricTestRunner.class)
public class FollowUpTest {
    /**
     * Shared txn and created time for the seeded rows, so every row carries the same fixed value.
     */
    private static final String T = "2024-01-03 10:00:00";
    private MainActivity activity;

    /** A referred hypertension screening of I1 with its open follow-up FU1, opened as a report row does. */
    private void openFollowUp() throws Exception {
        activity = Seed.anm();
        SQLiteDatabase db = activity.getDatabaseHelper().getdbInstance();
        // Screening S1 is already at Screening Completed; the follow-up below refers to it through
        // screening_id.
        Seed.row(db, "screening", "txn_time", T, "global_txn_num", 1, "indv_txn_num", 1,
                "id", "S1", "individual_id", Seed.INDIVIDUAL, "screening_type_id", AppHelper.diseaseCodes.get("Hypertension"),
                "workflow_action_id", AppHelper.workflowActions.get("Screening Completed").getId(), "subcenter_id", "5001",
                "created_time", T, "screened_date", "2024-01-03");
        // Type S, due one month after the screening, active and not completed; completed is the
        // column a valid save is expected to turn to 1.
        Seed.row(db, "follow_up", "txn_time", T, "global_txn_num", 1, "indv_txn_num", 1,
                "id", "FU1", "screening_id", "S1", "individual_id", Seed.INDIVIDUAL, "subcenter_id", "5001",
                "disease_type_id", AppHelper.diseaseCodes.get("Hypertension"), "type", "S", "due_date", "2024-02-02", "active", 1, "completed", 0);
        // Opens the individual on follow-up FU1 of hypertension; the looper is idled so that the
        // form is shown before its fields are looked up.
        PatientOpener.open(Seed.INDIVIDUAL, "Hypertension", "FU1", "", "", 0, 0);
        ShadowLooper.idleMainLooper();
        // The visit date picker is accepted as it opens, then the looper is idled so the date
        // lands in the field.
        click(R.id.followup_date_value);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        type(R.id.edittext_measurment_height, "155");
        type(R.id.edittext_measurment_weight, "60");
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        Seed.tap(activity.findViewById(id));
    }

    /**
     * Reads both columns of FU1 as text; completed comes back as "0" or "1", and response holds
     * the visit's saved data.
     */
    private String[] followUp() {
        Cursor c = activity.getDatabaseHelper().getdbInstance().rawQuery(
                "SELECT completed, response FROM follow_up WHERE id = 'FU1'", null);
        c.moveToFirst();
        String[] row = {c.getString(0), c.getString(1)};
        c.close();
        return row;
    }

    @Test
    public void visitCompletesTheFollowUp() throws Exception {
        openFollowUp();
        type(R.id.edittext_measurment_blood_pressure_systolic, "150");
        type(R.id.edittext_measurment_blood_pressure_diastolic, "95");
        click(R.id.followup_save);
        assertEquals("1", followUp()[0]);
        // The systolic reading is expected as the string "150" under systlc in the response JSON;
        // the response text itself is the failure message.
        assertTrue(followUp()[1], followUp()[1].contains("\"systlc\":\"150\""));
    }

    @Test
    public void emptySystolicIsRefused() throws Exception {
        openFollowUp();
        type(R.id.edittext_measurment_blood_pressure_diastolic, "95");
        click(R.id.followup_save);
        // The expected toast joins error_common, hyper_tension_systolic and is_required with
        // single spaces.
        assertEquals(activity.getString(R.string.error_common) + " " + activity.getString(R.string.hyper_tension_systolic) + " "
                + activity.getString(R.string.is_required), ShadowToast.getTextOfLatestToast());
        // Still 0: the refused save left the follow-up open.
        assertEquals("0", followUp()[0]);
    }

    /** A special (E) follow-up of a controlled screening, due today, opens with its reason in the action. */
    @Test
    public void specialFollowUpOfAControlledScreeningShowsItsReason() throws Exception {
        activity = Seed.anm();
        SQLiteDatabase db = activity.getDatabaseHelper().getdbInstance();
        // Today in yyyy-MM-dd, the form these columns use, so the follow-up is due today.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        int hypertension = AppHelper.diseaseCodes.get("Hypertension");
        // controlled 1 and lost_follow 0 describe the screening whose follow-up is special;
        // Seed.record is used here instead of Seed.row and omits the txn columns.
        Seed.record(db, "screening", "id", "S1", "individual_id", Seed.INDIVIDUAL, "screening_type_id", hypertension, "controlled", 1, "lost_follow", 0,
                "workflow_action_id", AppHelper.workflowActions.get("Screening Completed").getId(), "created_time", T, "screened_date", today);
        // Type E with a reason and a to_facility; the reason is what the expected action text ends
        // with.
        Seed.record(db, "follow_up", "id", "FU1", "screening_id", "S1", "individual_id", Seed.INDIVIDUAL, "disease_type_id", hypertension,
                "type", "E", "reason", "Chest pain", "to_facility", 3100, "due_date", today, "active", 1, "completed", 0);
        Seed.record(db, "photograph", "id", "P1", "individual_id", Seed.INDIVIDUAL, "type", 1); // the photo the query joins
        AppHelper.sendPriorityFollowUp(activity, Seed.INDIVIDUAL, hypertension);
        ShadowLooper.idleMainLooper();
        // Expected: the special-action string, one space, then the reason, giving that string
        // followed by " Chest pain".
        assertEquals(activity.getString(R.string.priority_follow_special_action) + " Chest pain",
                app.help.PatientLandingFragment.getInstance().followAction);
    }
}
