/*
 * Seeds one hypertension screening S1 with the "Secondary Referred" action and one health record
 * H1 holding a systolic of 150 and a diastolic of 95 in its data JSON. It then opens the patient
 * with no tab and switches to Summary. The test checks that both readings and the translated
 * referred status are shown.
 */
package app.alvarex;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.util.AppHelper;

/** The Summary tab of screen 5: the latest hypertension screening with its readings. */
@RunWith(RobolectricTestRunner.class)
public class SummaryTest {
    /**
     * One fixed timestamp serves as txn_time for both rows and as the screening's created_time.
     */
    private static final String T = "2024-01-03 10:00:00";

    @Test
    public void summaryShowsTheLatestReadings() throws Exception {
        MainActivity activity = Seed.anm();
        SQLiteDatabase db = activity.getDatabaseHelper().getdbInstance();
        int htn = AppHelper.diseaseCodes.get("Hypertension");
        Seed.row(db, "screening", "txn_time", T, "global_txn_num", 1, "indv_txn_num", 1,
                "id", "S1", "individual_id", Seed.INDIVIDUAL, "screening_type_id", htn,
                "workflow_action_id", AppHelper.workflowActions.get("Secondary Referred").getId(), "subcenter_id", "5001",
                "created_time", T);
        // screening_id "S1" ties this record to the screening row seeded just above; the readings
        // sit inside the data JSON under key "511" as systlc and dystlc.
        Seed.row(db, "health_record", "txn_time", T, "global_txn_num", 1, "indv_txn_num", 1,
                "id", "H1", "individual_id", Seed.INDIVIDUAL, "screening_id", "S1", "screening_type_id", htn,
                "health_record_type_id", 501, "subcenter_id", "5001", "data", "{\"511\":{\"systlc\":\"150\",\"dystlc\":\"95\"}}");
        Seed.openPatient(activity, null);
        activity.findViewById(R.id.care_area_summary).performClick();
        // Runs the tab switch's pending main-looper work before any summary view is read.
        ShadowLooper.idleMainLooper();
        assertEquals("150", ((TextView) activity.findViewById(R.id.summary_hypertension_systolic)).getText().toString());
        assertEquals("95", ((TextView) activity.findViewById(R.id.summary_hypertension_diastolic)).getText().toString());
        TextView status = activity.findViewById(R.id.summary_hypertension_patient_status);
        // The status line must be visible as well as filled for the referred screening.
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(activity.getString(R.string.referred), status.getText().toString()); // its tablet status, translated
    }
}
