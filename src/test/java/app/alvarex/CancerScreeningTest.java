/*
 * Drives the oral, breast and cervical screening pages under Robolectric from the screening hub,
 * checking each page's toast and what reaches the screening and health_record tables. Each test
 * builds a fresh activity through Seed, and every query is bound to Seed.INDIVIDUAL. open() writes
 * the prerequisite health records before the patient is opened, then taps a hub button. The
 * helpers look every id up inside the hub's scroll view except screen_home, which they look up on
 * the activity. They idle the main looper after a check or a dialog button, so work posted by
 * listeners finishes before the next step.
 */
package app.alvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import app.util.SessionUtils;

/** The hub's oral, breast and cervical screenings, page by page from their buttons to the referral's save. */
@RunWith(RobolectricTestRunner.class)
public class CancerScreeningTest {
    /**
     * Replaced by each test's setup; every helper below reads it, so they only work after open()
     * or Seed.anm() has run.
     */
    private MainActivity activity;

    /** The hub with CBAC (901, 902) and the examination (904) saved, which enables the cancer buttons; then the button. */
    private void open(int button) throws Exception {
        activity = Seed.anm();
        for (int type : new int[]{901, 902, 904}) {
            // Type 902 gets a body holding an empty "912" object and the other two an empty
            // object. They are written before openPatient because the button tap right after it
            // expects the cancer buttons to be enabled.
            Seed.healthRecord(activity.getDatabaseHelper().getdbInstance(), type, type == 902 ? "{'912':{}}" : "{}");
        }
        Seed.openPatient(activity, "screening");
        // With R.id.screen_home as the argument the lookup goes to the activity and the test
        // starts on the hub's landing page; any other id is a button inside the form.
        Seed.tap(button == R.id.screen_home ? activity.findViewById(button) : form().findViewById(button));
    }

    private View form() {
        // Ids are resolved inside this view, so a page's fields are found only while the hub is
        // showing that page.
        return activity.findViewById(R.id.scrollview_non_communicable_diseases);
    }

    private void click(int id) {
        Seed.tap(id == R.id.screen_home ? activity.findViewById(id) : form().findViewById(id));
    }

    private void check(int id) {
        ((CompoundButton) form().findViewById(id)).setChecked(true);
        // Setting the checked state fires the button's listeners; idling the looper lets anything
        // they post run before the next click.
        ShadowLooper.idleMainLooper();
    }

    /** The date field's picker, accepted as it opens (today). */
    private void pickToday(int id) {
        // Tapping the field shows an AlertDialog whose positive button is pressed without moving
        // the picker, then the looper is idled so the chosen date reaches the field before the
        // page is saved.
        click(id);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The individual's health records of a disease's screening, their data joined. */
    private String recordsOf(String disease) {
        // group_concat joins the data of every matching row with commas and gives null when
        // nothing matches; the screening type is the disease's code from AppHelper.diseaseCodes.
        return String.valueOf(Seed.first(activity, "SELECT group_concat(data) FROM health_record WHERE individual_id = ? AND screening_type_id = ?",
                Seed.INDIVIDUAL, String.valueOf(AppHelper.diseaseCodes.get(disease))));
    }

    @Test
    public void oralScreeningWithoutSymptomsIsCompleted() throws Exception {
        // Pages follow one another: symptoms, examination, photo, then referral. Each save is
        // expected to show the next page, so the next id is only found after that save.
        open(R.id.relativelayout_oral_screening);
        pickToday(R.id.oral_symptom_visit_date_input);
        check(R.id.mouth_issues_no);
        click(R.id.oral_symptoms_save);
        click(R.id.oral_exam_save);
        click(R.id.cancer_oral_photo_save);
        // No to referral is the path on which the test expects Screening Completed as the
        // screening's workflow action.
        check(R.id.cancer_referral_no);
        click(R.id.referral_save);
        assertEquals(activity.getString(R.string.oral_cencer_referal_register_updated), ShadowToast.getTextOfLatestToast());
        assertEquals(AppHelper.workflowActions.get("Screening Completed").getId(), Seed.screeningOf(activity, "Oral"));
        // A quoted "112" anywhere in the joined data is enough; the match does not check which key
        // or value holds it.
        assertTrue(recordsOf("Oral").contains("\"112\"")); // the examination page's section
    }

    @Test
    public void breastScreeningWithoutSymptomsIsCompleted() throws Exception {
        // Unlike oral, breast has no photo page here: the examination save leads straight to the
        // referral page.
        open(R.id.relativelayout_breast_cancer);
        pickToday(R.id.breast_symptom_visit_date_input);
        check(R.id.related_symptoms_no);
        click(R.id.cancer_breast_symptoms_save);
        click(R.id.cancer_breast_exam_save);
        check(R.id.cancer_referral_no);
        click(R.id.referral_save);
        assertEquals(activity.getString(R.string.breast_cancer_referral_register_updated), ShadowToast.getTextOfLatestToast());
        assertEquals(AppHelper.workflowActions.get("Screening Completed").getId(), Seed.screeningOf(activity, "Breast"));
        assertTrue(recordsOf("Breast").contains("\"212\"")); // the examination page's section
    }

    @Test
    public void cervicalScreeningWithoutSymptomsIsCompleted() throws Exception {
        open(R.id.relativelayout_cervical_cancer);
        // Set after the hub has opened but before the symptoms save that leads to the exam and VIA
        // pages.
        SessionUtils.putBooleanPreference("isVIATrained", true); // as the ANM's profile records it; opens the exam and VIA pages
        pickToday(R.id.cervix_symptom_visit_date_input);
        check(R.id.cervix_symptoms_related_symptoms_no);
        click(R.id.cancer_cervix_symptoms_save);
        click(R.id.cancer_cervix_exam_save);
        // VIA is answered No before the visual exam page is saved; the referral page follows it.
        check(R.id.cancer_cervix_exam_via_no);
        click(R.id.cancer_visual_exam_save);
        check(R.id.cancer_referral_no);
        click(R.id.referral_save);
        assertEquals(activity.getString(R.string.cervical_referral_register_updated), ShadowToast.getTextOfLatestToast());
        assertEquals(AppHelper.workflowActions.get("Screening Completed").getId(), Seed.screeningOf(activity, "Cervical"));
        assertTrue(recordsOf("Cervical").contains("\"312\"")); // the examination page's section
    }

    /** A woman without the CBAC symptoms record (902): each symptoms page still opens and saves its screening, and writes no 902. */
    @Test
    public void symptomPagesWorkWithoutCbacSymptomsRecord() throws Exception {
        activity = Seed.anm();
        Seed.openPatient(activity, "screening");
        // No health records are seeded here, so instead of the hub's buttons each disease's first
        // page is opened through showOralStep, showBreastStep and showCervicalStep with step 1.
        NcdScreeningFragment hub = NcdScreeningFragment.getInstance();
        Runnable[] opens = {() -> hub.showOralStep(1), () -> hub.showBreastStep(1), () -> hub.showCervicalStep(1)};
        // Each row holds a page's date field, its No answer and its save button, in the same order
        // as opens and diseases, so index i lines up across all three arrays.
        int[][] pages = {{R.id.oral_symptom_visit_date_input, R.id.mouth_issues_no, R.id.oral_symptoms_save},
                {R.id.breast_symptom_visit_date_input, R.id.related_symptoms_no, R.id.cancer_breast_symptoms_save},
                {R.id.cervix_symptom_visit_date_input, R.id.cervix_symptoms_related_symptoms_no, R.id.cancer_cervix_symptoms_save}};
        String[] diseases = {"Oral", "Breast", "Cervical"};
        for (int i = 0; i < pages.length; i++) {
            opens[i].run();
            pickToday(pages[i][0]);
            check(pages[i][1]);
            click(pages[i][2]);
            // After only the symptoms save, the screening stands at Screening Initiated. The
            // disease name is the assertion message, so a failure names the page.
            assertEquals(diseases[i], AppHelper.workflowActions.get("Screening Initiated").getId(), Seed.screeningOf(activity, diseases[i]));
        }
        // The count is read back as text, hence "0"; it shows that none of the three pages created
        // a 902 record on the way.
        assertEquals("0", Seed.first(activity, "SELECT count(*) FROM health_record WHERE health_record_type_id = 902"));
    }

    /** Each cancer's symptoms page requires its visit date: refused with the same message, and no screening is written. */
    @Test
    public void symptomPagesRefuseAnEmptyVisitDate() throws Exception {
        // Starts on the hub's landing page; each loop pass taps a disease button from there.
        open(R.id.screen_home);
        int[][] pages = {{R.id.relativelayout_oral_screening, R.id.mouth_issues_no, R.id.oral_symptoms_save},
                {R.id.relativelayout_breast_cancer, R.id.related_symptoms_no, R.id.cancer_breast_symptoms_save},
                {R.id.relativelayout_cervical_cancer, R.id.cervix_symptoms_related_symptoms_no, R.id.cancer_cervix_symptoms_save}};
        for (int[] page : pages) {
            // The date field is never filled, so each save should be refused.
            Seed.tap(form().findViewById(page[0]));
            check(page[1]);
            click(page[2]);
            // The expected toast is three strings joined by single spaces: error_common, date,
            // mandatory_common.
            assertEquals(activity.getString(R.string.error_common) + " " + activity.getString(R.string.date) + " "
                    + activity.getString(R.string.mandatory_common), ShadowToast.getTextOfLatestToast());
            // Back to the landing page so that the next row's button is inside the form again.
            click(R.id.screen_home);
        }
        // null from Seed.first means no screening row was written for that disease.
        assertNull(Seed.screeningOf(activity, "Oral"));
        assertNull(Seed.screeningOf(activity, "Breast"));
        assertNull(Seed.screeningOf(activity, "Cervical"));
    }
}
