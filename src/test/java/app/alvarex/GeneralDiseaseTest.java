package app.alvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.util.AppHelper;

/** The General tab of screen 5 (job 16): other diseases saved as a health record, and the general referral. */
@RunWith(RobolectricTestRunner.class)
public class GeneralDiseaseTest {
    private MainActivity activity;

    private void openGeneralTab() throws Exception {
        activity = Seed.anm();
        Seed.openPatient(activity, null);
        click(R.id.care_area_general);
    }

    private void click(int id) {
        Seed.tap(activity.findViewById(id));
        ShadowLooper.idleMainLooper();
    }

    private String first(String sql) {
        return Seed.first(activity, sql, Seed.INDIVIDUAL);
    }

    private void saveComplaint(String complaint) throws Exception {
        openGeneralTab();
        ((EditText) activity.findViewById(R.id.general_disease_date_value)).setText("02-01-2024");
        ((EditText) activity.findViewById(R.id.general_disease_complaint_value)).setText(complaint);
        click(R.id.general_disease_save);
    }

    @Test
    public void complaintIsSavedAsAHealthRecord() throws Exception {
        saveComplaint("Asthma");
        String data = first("SELECT data FROM health_record WHERE individual_id = ? AND health_record_type_id = 906");
        assertTrue(data, data.contains("\"complaints\":\"Asthma\""));
    }

    @Test
    public void emptyComplaintIsRefused() throws Exception {
        saveComplaint("");
        assertEquals(activity.getString(R.string.mandatory_data), ShadowToast.getTextOfLatestToast());
        assertEquals("0", first("SELECT count(*) FROM health_record WHERE individual_id = ?"));
    }

    @Test
    public void referralYesWritesAReferredScreeningAndA30DayFollowUp() throws Exception {
        openGeneralTab();
        click(R.id.general_referral);
        click(R.id.cancer_referral_yes);
        click(R.id.referral_save);
        assertEquals(AppHelper.workflowActions.get("PHC Referred").getId(),
                first("SELECT workflow_action_id FROM screening WHERE individual_id = ? AND screening_type_id = " + AppHelper.diseaseCodes.get("General")));
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 30);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(due.getTime()),
                first("SELECT due_date FROM follow_up WHERE individual_id = ? AND completed = 0"));
    }
}
