/*
 * Robolectric tests that take an ANM through each cancer screening up to its referral page,
 * starting from the screening hub of one seeded patient. WALKS holds the ids each cancer's walk
 * taps, in order. DISEASES names the same cancers in the same order, for assertion messages and
 * disease-code lookups. One test picks a destination, confirms, and checks the screening's
 * workflow action and a single follow-up. The other saves without a destination and checks the
 * error toast and an unchanged workflow action. Each iteration returns through screen_home, so the
 * next walk starts from the hub.
 */
package app.alvarex;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.util.AppHelper;

/** The referral pages that end the oral, breast and cervical screenings: a referral to the PHC, confirmed and followed up; a Yes without a destination refused. */
@RunWith(RobolectricTestRunner.class)
public class CancerReferralTest {
    /**
     * Set by openHub and used by every helper.
     */
    private MainActivity activity;

    /** Each cancer's hub button, its symptoms page's date field, "no symptoms" answer and save, then the save of each page before the referral. */
    private static final int[][] WALKS = {
            {R.id.relativelayout_oral_screening, R.id.oral_symptom_visit_date_input, R.id.mouth_issues_no, R.id.oral_symptoms_save,
                    R.id.oral_exam_save, R.id.cancer_oral_photo_save},
            {R.id.relativelayout_breast_cancer, R.id.breast_symptom_visit_date_input, R.id.related_symptoms_no, R.id.cancer_breast_symptoms_save,
                    R.id.cancer_breast_exam_save},
            {R.id.relativelayout_cervical_cancer, R.id.cervix_symptom_visit_date_input, R.id.cervix_symptoms_related_symptoms_no,
                    R.id.cancer_cervix_symptoms_save}};
    /**
     * Indexed in step with WALKS; each name is the key into AppHelper.diseaseCodes and the
     * assertion message.
     */
    private static final String[] DISEASES = {"Oral", "Breast", "Cervical"};

    /** The hub with CBAC (901, 902) and the examination (904) saved, which enables the cancer buttons. */
    private void openHub() throws Exception {
        activity = Seed.anm();
        for (int type : new int[]{901, 902, 904}) {
            // Written straight into the database, so the hub opens with these steps already done.
            Seed.healthRecord(activity.getDatabaseHelper().getdbInstance(), type, type == 902 ? "{'912':{}}" : "{}");
        }
        Seed.openPatient(activity, "screening");
    }

    private void click(int id) {
        View form = activity.findViewById(R.id.scrollview_non_communicable_diseases);
        // The home button is looked up on the whole activity because it lies outside the scroll
        // view; every other id is searched only inside the form.
        Seed.tap(id == R.id.screen_home ? activity.findViewById(id) : form.findViewById(id));
    }

    /** From the hub to the referral page of one cancer, with today's date and no symptoms. */
    private void walkToReferral(int[] walk) {
        Seed.tap(activity.findViewById(R.id.scrollview_non_communicable_diseases).findViewById(walk[0]));
        click(walk[1]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((CompoundButton) activity.findViewById(walk[2])).setChecked(true);
        // Entries from index 3 on are each page's save in order, so the oral walk makes three
        // saves, breast two and cervical one.
        for (int i = 3; i < walk.length; i++) {
            click(walk[i]);
        }
        ((CompoundButton) activity.findViewById(R.id.cancer_referral_yes)).setChecked(true);
        ShadowLooper.idleMainLooper();
    }

    private String valueOf(String sql, String disease) {
        // Binds the seeded individual's id and the disease's code, as a string, to the query's two
        // placeholders.
        return Seed.first(activity, sql, Seed.INDIVIDUAL, String.valueOf(AppHelper.diseaseCodes.get(disease)));
    }

    @Test
    public void referralsToThePhcAreConfirmedAndFollowedUp() throws Exception {
        openHub();
        for (int i = 0; i < 3; i++) {
            walkToReferral(WALKS[i]);
            ((Spinner) activity.findViewById(R.id.referred_to_value)).setSelection(1);
            click(R.id.referral_save);
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.are_you_sure), Shadows.shadowOf(confirm).getTitle().toString());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // Cervical, by a user without VIA training, is referred to the PHC for screening.
            assertEquals(DISEASES[i], AppHelper.workflowActions.get(i < 2 ? "PHC Referred" : "PHC Referred For Screening").getId(),
                    Seed.screeningOf(activity, DISEASES[i]));
            // Seed.first returns the first column as text, so the count is compared as "1".
            assertEquals(DISEASES[i], "1", valueOf("SELECT count(*) FROM follow_up WHERE individual_id = ? AND disease_type_id = ?", DISEASES[i]));
            // Back to the hub so the next walk starts from its buttons.
            click(R.id.screen_home);
        }
    }

    @Test
    public void referralsRefuseAYesWithoutDestination() throws Exception {
        openHub();
        for (int i = 0; i < WALKS.length; i++) {
            walkToReferral(WALKS[i]);
            click(R.id.referral_save);
            // With Yes checked and no destination, the save shows this toast, built from three
            // strings joined by spaces, and the screening stays at Screening Initiated.
            assertEquals(activity.getString(R.string.error_common) + " " + activity.getString(R.string.referred_to) + " "
                    + activity.getString(R.string.is_required), ShadowToast.getTextOfLatestToast());
            assertEquals(DISEASES[i], AppHelper.workflowActions.get("Screening Initiated").getId(),
                    Seed.screeningOf(activity, DISEASES[i]));
            click(R.id.screen_home);
        }
    }
}
