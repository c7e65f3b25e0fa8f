/*
 * Drives the hypertension and diabetes screening forms for the seeded individual. Each test seeds
 * the CBAC and examination records, opens the Screening tab, taps a disease's hub button, then
 * fills the form and saves it. Results are read back from the database: the workflow action of the
 * disease's screening, the status code stored in attribute_id and, for a referral, the follow_up
 * row's type. Dialogs and toasts come from Robolectric's shadows. A null screening means the save
 * was refused.
 */
package app.alvarex;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.util.AppHelper;

/** The NCD screening forms of the Screening tab, opened by their buttons on the hub of screen 5. */
@RunWith(RobolectricTestRunner.class)
public class ScreeningFormsTest {
    /**
     * Set by openForm and read by every helper, so each test must call openForm first.
     */
    private MainActivity activity;

    /** A disease's form by its hub button, which opens it once CBAC (901) and the examination (904) are saved. */
    private void openForm(int button) throws Exception {
        activity = Seed.anm();
        // Both records are written before openPatient, so they already exist when the patient's
        // screen is built.
        Seed.healthRecord(activity.getDatabaseHelper().getdbInstance(), 901, "{}");
        Seed.healthRecord(activity.getDatabaseHelper().getdbInstance(), 904, "{}");
        Seed.openPatient(activity, "screening");
        Seed.tap(activity.findViewById(button));
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        Seed.tap(activity.findViewById(id));
    }

    /** The date field's picker, accepted as it opens (today). */
    private void pickToday(int id) {
        click(id);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A reading saved today with referral No. */
    private void saveReading(String systolic, String diastolic) {
        pickToday(R.id.hypertension_date_value);
        type(R.id.hypertension_systolic_value, systolic);
        type(R.id.hypertension_diastolic_value, diastolic);
        // Every save here chooses referral No; the high-reading test switches to yes only after
        // its referral prompt.
        click(R.id.hypertension_referral_no);
        click(R.id.hypertension_save);
    }

    /**
     * Returns the first attribute_id among the individual's screening rows as text, so it is
     * compared with a status code through String.valueOf.
     */
    private String attribute() {
        return Seed.first(activity, "SELECT attribute_id FROM screening WHERE individual_id = ?", Seed.INDIVIDUAL);
    }

    @Test
    public void hypertensionNormalReadingIsSavedWithinNormalRange() throws Exception {
        openForm(R.id.relativelayout_hyper_tension);
        saveReading("120", "80");
        // At 120/80 both values sit below the borderline ranges noted in the next test, so the
        // screening is completed with the normal-range status.
        assertEquals(AppHelper.workflowActions.get("Screening Completed").getId(), Seed.screeningOf(activity, "Hypertension"));
        assertEquals(String.valueOf(AppHelper.statusCodes.get("Within Normal Range")), attribute());
    }

    @Test
    public void hypertensionBorderlineReadingGetsLifestyleAdviceAndIsAtRisk() throws Exception {
        openForm(R.id.relativelayout_hyper_tension);
        saveReading("134", "86"); // the seed's Hypertension-ProbAtRisk/ProbRefer: 130-139 or 85-89
        // A borderline reading shows a Recommendation dialog first; the status is read only after
        // its positive button is pressed and the looper has run.
        android.app.AlertDialog advice = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Recommendation", org.robolectric.Shadows.shadowOf(advice).getTitle().toString());
        advice.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(String.valueOf(AppHelper.statusCodes.get("At Risk")), attribute());
    }

    @Test
    public void hypertensionHighReadingAsksForTheReferralAndTheSummaryShowsIt() throws Exception {
        openForm(R.id.relativelayout_hyper_tension);
        saveReading("164", "102"); // the seed's Hypertension-Refer: 140 or 90 and above
        android.app.AlertDialog refer = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // A reading this high with referral No brings up the refer_patient prompt instead of
        // saving.
        assertEquals(activity.getString(R.string.refer_patient), org.robolectric.Shadows.shadowOf(refer).getTitle().toString());
        refer.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(null, Seed.screeningOf(activity, "Hypertension")); // nothing saved without the referral
        // The form stays open after the prompt. Choosing yes and the spinner's entry at position 1
        // supplies the referral it asked for.
        click(R.id.hypertension_referral_yes);
        ((android.widget.Spinner) activity.findViewById(R.id.hypertension_referred_to_value)).setSelection(1);
        Thread.sleep(4000); // past the save button's double-click window
        click(R.id.hypertension_save);
        // Saving with a referral shows one more dialog. Its positive button completes the save,
        // and the result is only read after the main looper has run.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(AppHelper.workflowActions.get("PHC Referred").getId(), Seed.screeningOf(activity, "Hypertension"));
        // The Summary tab then reports the referred screening as suspected_and_referred.
        click(R.id.care_area_summary);
        assertEquals(activity.getString(R.string.suspected_and_referred),
                ((android.widget.TextView) activity.findViewById(R.id.summary_hypertension_patient_status)).getText().toString());
    }

    @Test
    public void hypertensionRefusesAnEmptySystolic() throws Exception {
        openForm(R.id.relativelayout_hyper_tension);
        // The date is typed rather than picked and the diastolic is filled, so the empty systolic
        // is the only missing field behind the mandatory_data toast.
        type(R.id.hypertension_date_value, new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
        type(R.id.hypertension_diastolic_value, "95");
        click(R.id.hypertension_save);
        assertEquals(activity.getString(R.string.mandatory_data), ShadowToast.getTextOfLatestToast());
        assertEquals(null, Seed.screeningOf(activity, "Hypertension"));
    }

    @Test
    public void diabetesFastingSugarSavesAScreeningRow() throws Exception {
        openForm(R.id.relativelayout_diabetes);
        pickToday(R.id.diabetes_date_value);
        type(R.id.diabetes_fasting_sugar_value, "110");
        click(R.id.diabetes_referral_no);
        click(R.id.diabetes_save);
        assertEquals(AppHelper.workflowActions.get("Screening Completed").getId(), Seed.screeningOf(activity, "Diabetes"));
        // Besides the screening row, the diabetes_updated toast confirms the save went through.
        assertEquals(activity.getString(R.string.diabetes_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void diabetesReferralToThePhcIsConfirmedAndFollowedUp() throws Exception {
        openForm(R.id.relativelayout_diabetes);
        pickToday(R.id.diabetes_date_value);
        type(R.id.diabetes_fasting_sugar_value, "250");
        click(R.id.diabetes_referral_yes);
        ((android.widget.Spinner) activity.findViewById(R.id.diabetes_referred_to_value)).setSelection(1);
        click(R.id.diabetes_save);
        // Accepts the referral confirmation; the follow-up row is queried after the looper has
        // run.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(AppHelper.workflowActions.get("PHC Referred").getId(), Seed.screeningOf(activity, "Diabetes"));
        assertEquals("S", Seed.first(activity, "SELECT type FROM follow_up WHERE individual_id = ? AND disease_type_id = ?",
                Seed.INDIVIDUAL, String.valueOf(AppHelper.diseaseCodes.get("Diabetes")))); // the referral's follow-up
    }

    @Test
    public void diabetesRefusesAnEmptyFastingSugar() throws Exception {
        openForm(R.id.relativelayout_diabetes);
        // Only the date is set, so the save must stop on the empty fasting sugar and write
        // nothing.
        pickToday(R.id.diabetes_date_value);
        click(R.id.diabetes_save);
        assertEquals(activity.getString(R.string.mandatory_data), ShadowToast.getTextOfLatestToast());
        assertEquals(null, Seed.screeningOf(activity, "Diabetes"));
    }
}
