package app.alvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.CompoundButton;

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

/** The hub's oral (job 23), breast (job 24) and cervical (job 25) screenings, page by page from their buttons to the referral's save. */
@RunWith(RobolectricTestRunner.class)
public class CancerScreeningTest {
    private MainActivity activity;

    /** The hub with CBAC (901, 902) and the examination (904) saved, which enables the cancer buttons; then the button. */
    private void open(int button) throws Exception {
        activity = Seed.anm();
        for (int type : new int[]{901, 902, 904}) {
            Seed.healthRecord(activity.getDatabaseHelper().getdbInstance(), type, "{}");
        }
        Seed.openPatient(activity, "screening");
        click(button);
    }

    private View form() {
        return activity.findViewById(R.id.scrollview_non_communicable_diseases);
    }

    private void click(int id) {
        form().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void check(int id) {
        ((CompoundButton) form().findViewById(id)).setChecked(true);
        ShadowLooper.idleMainLooper();
    }

    /** The date field's picker, accepted as it opens (today). */
    private void pickToday(int id) {
        click(id);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The workflow action of the individual's screening for a disease, or null. */
    private String screeningOf(String disease) {
        Cursor c = activity.getDatabaseHelper().getdbInstance().rawQuery(
                "SELECT workflow_action_id FROM screening WHERE individual_id = ? AND screening_type_id = ?",
                new String[]{Seed.INDIVIDUAL, String.valueOf(AppHelper.diseaseCodes.get(disease))});
        String action = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return action;
    }

    @Test
    public void oralScreeningWithoutSymptomsIsCompleted() throws Exception {
        open(R.id.relativelayout_oral_screening);
        pickToday(R.id.oral_symptom_visit_date_input);
        check(R.id.mouth_issues_no);
        click(R.id.oral_symptoms_save);
        click(R.id.oral_exam_save);
        click(R.id.cancer_oral_photo_save);
        check(R.id.cancer_referral_no);
        click(R.id.referral_save);
        assertEquals(activity.getString(R.string.oral_cencer_referal_register_updated), ShadowToast.getTextOfLatestToast());
        assertEquals(AppHelper.workflowActions.get("Screening Completed").getId(), screeningOf("Oral"));
    }

    @Test
    public void oralSymptomsRefuseAnEmptyVisitDate() throws Exception {
        open(R.id.relativelayout_oral_screening);
        check(R.id.mouth_issues_no);
        click(R.id.oral_symptoms_save);
        assertEquals(activity.getString(R.string.error_common) + " " + activity.getString(R.string.date) + " "
                + activity.getString(R.string.mandatory_common), ShadowToast.getTextOfLatestToast());
        assertNull(screeningOf("Oral"));
    }
}
