/*
 * Opens the screening hub on the seeded individual and drives the history and examination forms it
 * hosts, checking toasts and the latest health record of each type. openHub sets the gender and
 * writes already-done records before the patient opens, since the hub's buttons reflect what is
 * done. record() reads back the newest row's JSON, or null. The CBAC form fills in after the tap
 * that opens it, so cbac() waits with Seed.until before any field is touched. Further tests cover
 * the under-age dialog, the return home from a hub that opened CBAC at once, and which hub
 * instance the forms reach after a tab switch.
 */
package app.alvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The screening hub's CBAC, menstrual and personal history and personal examination, opened by their buttons. */
@RunWith(RobolectricTestRunner.class)
public class HistoryExamFormsTest {
    private MainActivity activity;

    /** The hub on the seeded woman (a man when gender is "M"), with the health records of the given types (901 CBAC) already saved. */
    private void openHub(String gender, int... doneTypes) throws Exception {
        activity = Seed.anm();
        // No WHERE clause: every individual row gets the gender letter as given.
        activity.getDatabaseHelper().getdbInstance().execSQL("UPDATE individual SET gender_id = ?", new Object[]{gender});
        for (int type : doneTypes) {
            Seed.healthRecord(activity.getDatabaseHelper().getdbInstance(), type, "{}");
        }
        Seed.openPatient(activity, "screening");
    }

    private View form() {
        return activity.findViewById(R.id.scrollview_non_communicable_diseases);
    }

    private void click(int id) {
        Seed.tap(form().findViewById(id));
    }

    private void check(int id) {
        ((CompoundButton) form().findViewById(id)).setChecked(true);
    }

    private void type(int id, String text) {
        ((EditText) form().findViewById(id)).setText(text);
    }

    /** The data of the individual's latest health record of a type, or null. */
    private JSONObject record(int type) throws Exception {
        // Newest first, so when a type is saved more than once Seed.first yields the latest
        // record's data.
        String data = Seed.first(activity, "SELECT data FROM health_record WHERE individual_id = ? AND health_record_type_id = ? ORDER BY created_time DESC",
                Seed.INDIVIDUAL, String.valueOf(type));
        return data == null ? null : new JSONObject(data);
    }

    /** The CBAC form, once the hub's worker has posted it and its coroutine filled it in. */
    private ViewGroup cbac() throws Exception {
        Seed.tap(form().findViewById(R.id.relativelayout_general_registraion));
        // Waits until the form has a first child that itself has children: the container and its
        // questions.
        Seed.until(() -> ((ViewGroup) form()).getChildCount() > 0 && ((ViewGroup) ((ViewGroup) form()).getChildAt(0)).getChildCount() > 0);
        return (ViewGroup) ((ViewGroup) form()).getChildAt(0);
    }

    /** Part A's score (901) and part B's symptoms (902) saved together: the hub marks CBAC done, and with the examination (904) the cancer screenings open, the breast page pre-filled. */
    @Test
    public void cbacRefusesAnUnansweredQuestionThenSavesBothParts() throws Exception {
        openHub("F", 904);
        assertFalse(form().findViewById(R.id.relativelayout_oral_screening).isEnabled());
        ViewGroup cbac = cbac();
        // The save button is the CBAC container's last child.
        View save = cbac.getChildAt(cbac.getChildCount() - 1);
        save.performClick();
        // Saving with nothing answered is refused with the pending message and writes no 901.
        assertEquals(activity.getString(R.string.cbac_pending_message), ShadowToast.getTextOfLatestToast());
        assertNull(record(901));
        int[] answers = {2, 1, 1, 1, 0}; // tobacco daily, alcohol, waist mid, active, no family history
        // group counts the radio groups passed so far; the first five take the answers array's
        // child index, in form order.
        int group = 0;
        for (int i = 0; i < cbac.getChildCount(); i++) {
            if (cbac.getChildAt(i) instanceof RadioGroup) { // part B: No, but Yes to a breast lump
                // Each question's label is the view just before its group, and comparing it with
                // the breast-lump string picks out that question.
                boolean lump = ((TextView) cbac.getChildAt(i - 1)).getText().toString().equals(activity.getString(R.string.cbac_breast_lump));
                ((CompoundButton) ((RadioGroup) cbac.getChildAt(i)).getChildAt(group < answers.length ? answers[group++] : lump ? 1 : 0)).setChecked(true);
            }
        }
        save.performClick();
        // Idled so the save's posted work, including the hub's status update, runs before the
        // checks.
        ShadowLooper.idleMainLooper();
        // age 47: 2, daily tobacco 2, alcohol 1, waist 1, active 0, family 0
        assertEquals("6", record(901).getJSONObject("911").getString("score"));
        JSONObject symptoms = record(902).getJSONObject("912");
        assertTrue(symptoms.getBoolean("lmpBrst"));
        // Neither of these part B answers was Yes, so both flags are false.
        assertFalse(symptoms.getBoolean("coughingmore2weeks") || symptoms.getBoolean("faulsmellveginal"));
        assertEquals(activity.getString(R.string.cbac_saved), ShadowToast.getTextOfLatestToast());
        // Once CBAC is done, its status text reads db_closed.
        assertEquals(activity.getString(R.string.db_closed), ((TextView) form().findViewById(R.id.text_cbac_status)).getText().toString());
        assertTrue(form().findViewById(R.id.relativelayout_oral_screening).isEnabled() && form().findViewById(R.id.relativelayout_cervical_cancer).isEnabled());
        Seed.tap(form().findViewById(R.id.relativelayout_breast_cancer));
        // The breast page opens with lump_yes already checked, carried over from the part B
        // answer.
        assertTrue(((CompoundButton) form().findViewById(R.id.lump_yes)).isChecked());
    }

    @Test
    public void menstrualThenPersonalHistorySaveTheirRecords() throws Exception {
        openHub("F", 901);
        Seed.tap(form().findViewById(R.id.relative_layout_personal_history));
        type(R.id.age_at_menarche_input, "13");
        check(R.id.menopause_no);
        check(R.id.regulor_periods_yes);
        click(R.id.menstrual_history_save);
        // 905 holds the menstrual data under section 915, keyed by the name MenstrualKeys gives
        // for menarche.
        assertEquals("13", record(905).getJSONObject("915").getString(app.dialog.MenstrualKeys.getMenarche()));
        check(R.id.hypertension_yes);
        check(R.id.diabeties_no);
        // Personal history follows the menstrual save without another hub tap; its record is type
        // 903 under section 913.
        click(R.id.personal_history_save);
        JSONObject history = record(903).getJSONObject("913");
        assertTrue(history.getBoolean("prsnlBp"));
        assertEquals(false, history.getBoolean("prsnlDibts"));
    }

    @Test
    public void menstrualHistoryRefusesMenopauseWithoutDuration() throws Exception {
        openHub("F", 901);
        Seed.tap(form().findViewById(R.id.relative_layout_personal_history));
        check(R.id.menopause_yes);
        click(R.id.menstrual_history_save);
        assertEquals(activity.getString(R.string.update_menopause_duration), ShadowToast.getTextOfLatestToast());
        assertNull(record(905));
    }

    @Test
    public void personalHistoryRefusesOtherWithoutDetails() throws Exception {
        openHub("M", 901); // a man's button opens it directly
        Seed.tap(form().findViewById(R.id.relative_layout_personal_history));
        check(R.id.other_yes);
        click(R.id.personal_history_save);
        assertEquals(activity.getString(R.string.error_common) + " " + activity.getString(R.string.other_details) + " "
                + activity.getString(R.string.is_required), ShadowToast.getTextOfLatestToast());
        assertNull(record(903));
    }

    @Test
    public void personalExamSavesHeightWeightAndBmi() throws Exception {
        openHub("F", 901);
        Seed.record(activity.getDatabaseHelper().getdbInstance(), "follow_up", "id", "FU1", "individual_id", Seed.INDIVIDUAL, "type", "CBAC",
                "disease_type_id", app.util.AppHelper.diseaseCodes.get("General"), "active", 1, "completed", 0); // the open CBAC follow-up it closes
        Seed.tap(form().findViewById(R.id.relative_layout_personal_examination));
        type(R.id.personal_examination_visit_date_input, "03-01-2024");
        type(R.id.height_input, "160");
        type(R.id.weight_input, "64");
        // BMI from 160 cm and 64 kg: 64 / (1.6 × 1.6) = 64 / 2.56 = 25, expected as the text "25".
        click(R.id.personal_examination_save);
        JSONObject exam = record(904).getJSONObject("914");
        assertEquals("160", exam.getString("height"));
        assertEquals("25", exam.getString("bmi"));
        // The seeded CBAC follow-up FU1 reads completed 1 after the examination save.
        assertEquals("1", Seed.first(activity, "SELECT completed FROM follow_up WHERE id = 'FU1'"));
    }

    @Test
    public void personalExamRefusesAnEmptyWeight() throws Exception {
        openHub("F", 901);
        Seed.tap(form().findViewById(R.id.relative_layout_personal_examination));
        type(R.id.personal_examination_visit_date_input, "03-01-2024");
        type(R.id.height_input, "160");
        click(R.id.personal_examination_save);
        assertEquals(activity.getString(R.string.mandatory_data), ShadowToast.getTextOfLatestToast());
        // The refused save wrote no 904 record.
        assertNull(record(904));
    }

    /** An under-30 woman whose stored details are empty: Yes in the under-age dialog saves the flag. */
    @Test
    public void underAgeYesSavesTheFlagOverEmptyDetails() throws Exception {
        activity = Seed.anm();
        // The birth date makes her under 30, and empty additional_details means the flag must be
        // written into empty details.
        activity.getDatabaseHelper().getdbInstance().execSQL("UPDATE individual SET date_of_birth = '2005-05-01', additional_details = ''");
        Seed.openPatient(activity, "screening");
        // The under-age dialog appears as the hub opens, and its positive button is Yes.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The whole column equals the one flag, so the saved details hold nothing else.
        assertEquals("{\"screenUnderAge\":true}", Seed.first(activity, "SELECT additional_details FROM individual"));
    }

    /** A hub built to open CBAC at once still goes back to its landing page from the home button. */
    @Test
    public void autoOpenedCbacGoesHomeToTheLanding() throws Exception {
        // No records are seeded, so CBAC is not yet done when the hub is rebuilt below.
        openHub("F");
        org.daldanex.ncd.base.widgets.PatientHealthHistory history = activity.findViewById(R.id.patient_health_history);
        history.tabContainer.removeAllViews();
        // Replaces the tab's content with a hub built with true, which opens CBAC on its own; the
        // wait below is for that form to fill.
        history.tabContainer.addView(new NcdScreeningFragment(activity, true).getView());
        Seed.until(() -> ((ViewGroup) form()).getChildCount() > 0 && ((ViewGroup) ((ViewGroup) form()).getChildAt(0)).getChildCount() > 0);
        Seed.tap(activity.findViewById(R.id.screen_home));
        // Step 0 is the hub's landing page, which includes the hypertension button.
        assertEquals(0, NcdScreeningFragment.getCurrentStep());
        assertNotNull(form().findViewById(R.id.relativelayout_hyper_tension));
    }

    /** The hub opened again from its tab is the one the forms reach: its header is the one on screen. */
    @Test
    public void reopenedHubIsTheOneTheFormsReach() throws Exception {
        openHub("F");
        Seed.tap(activity.findViewById(R.id.care_area_summary));
        // Going to the summary tab and back opens the hub again; getInstance must return this new
        // hub, whose collapseName is shown.
        Seed.tap(activity.findViewById(R.id.care_area_screening));
        assertTrue(NcdScreeningFragment.getInstance().collapseName.isShown());
    }
}
