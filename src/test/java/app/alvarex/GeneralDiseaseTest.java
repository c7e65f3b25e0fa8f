/*
 * Exercises the General tab: a complaint saved as a type 906 health record or refused when empty,
 * and the referral Yes path writing a screening and a follow-up. It also covers the remarks field,
 * where a touch on the text focuses it and a touch on its right-hand icon starts speech
 * recognition. touch() sends real down and up events at a point inside a field, so the field's own
 * touch handler decides which of the two happens. The last test inflates each layout whose field
 * has such a handler on a plain themed activity and checks that the drawable the handler reads is
 * there.
 */
package app.alvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.util.AppHelper;

/** The General tab of screen 5: other diseases saved as a health record, the general referral, and voice input into its remarks. */
@RunWith(RobolectricTestRunner.class)
public class GeneralDiseaseTest {
    /**
     * Replaced by openGeneralTab in each test except the last, which inflates layouts on its own
     * activity.
     */
    private MainActivity activity;

    private void openGeneralTab() throws Exception {
        activity = Seed.anm();
        Seed.openPatient(activity, null);
        click(R.id.care_area_general);
    }

    private void click(int id) {
        Seed.tap(activity.findViewById(id));
    }

    /**
     * Every query passed here binds the seeded individual as its only parameter.
     */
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
        // Counts all of the individual's health records, not only type 906, so nothing at all was
        // written.
        assertEquals("0", first("SELECT count(*) FROM health_record WHERE individual_id = ?"));
    }

    @Test
    public void referralYesWritesAReferredScreeningAndA30DayFollowUp() throws Exception {
        openGeneralTab();
        // Opens the general referral page; Yes and save follow on that page.
        click(R.id.general_referral);
        click(R.id.cancer_referral_yes);
        click(R.id.referral_save);
        // The screening row for the General code is expected at the PHC Referred workflow action.
        assertEquals(AppHelper.workflowActions.get("PHC Referred").getId(),
                first("SELECT workflow_action_id FROM screening WHERE individual_id = ? AND screening_type_id = " + AppHelper.diseaseCodes.get("General")));
        // The expected due date is 30 days after today, formatted yyyy-MM-dd with the English
        // locale so it matches the stored text whatever the default locale.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 30);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(due.getTime()),
                first("SELECT due_date FROM follow_up WHERE individual_id = ? AND completed = 0"));
    }

    /** A finger's down and up at x from the field's left edge, dispatched to the window as a touch on the screen. */
    private void touch(View field, float x) {
        // Scrolls the field fully into view at once, so the window location read next is where the
        // field actually sits.
        field.requestRectangleOnScreen(new Rect(0, 0, field.getWidth(), field.getHeight()), true);
        ShadowLooper.idleMainLooper();
        int[] at = new int[2];
        field.getLocationInWindow(at);
        long time = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // x is offset from the field's left edge and y is its vertical middle; for a field at
            // window x 40 and a touch 100 px in, the event lands at window x 140.
            MotionEvent event = MotionEvent.obtain(time, time, action, at[0] + x, at[1] + field.getHeight() / 2f, 0);
            // Sent through the activity so the window routes it like a real touch to whatever view
            // lies under that point.
            activity.dispatchTouchEvent(event);
            // Events from obtain come from a pool, so each is recycled once dispatched.
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void remarksMicrophoneStartsVoiceInputAndThePhraseLandsInTheField() throws Exception {
        openGeneralTab();
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "speech.recognizer";
        recognizer.activityInfo.name = "speech.recognizer.Recognize";
        // Registers an activity for ACTION_RECOGNIZE_SPEECH so the package manager can resolve a
        // recognizer; the package and class names only need to be consistent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        EditText remarks = activity.findViewById(R.id.general_disease_remarks_value);
        // Empties the queue of started activities so the checks below see only what the touches
        // start.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) { } // the start's permission requests

        touch(remarks, remarks.getWidth() / 4f); // the text part: the field takes the focus to type
        assertTrue(remarks.hasFocus());
        // A touch on the text only focuses the field and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // the microphone: the middle of the right-hand drawable, inside the field's right padding
        touch(remarks, remarks.getWidth() - remarks.getPaddingRight() - remarks.getCompoundDrawables()[2].getBounds().width() / 2f);
        // With, say, a 600 px field, 20 px of right padding and a 48 px icon, the touch lands at x
        // 556, the icon's centre.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        // The request code must match what the field's handler expects, or the result below would
        // not reach it.
        assertEquals(1016, started.requestCode);

        // Returns one recognized phrase as the recognizer's result list.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Mild cough since a week"))));
        // The results are offered in a list dialog; choosing item 0 puts that phrase into the
        // field.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Mild cough since a week", remarks.getText().toString());
    }

    /** Every field whose touch handler reads getCompoundDrawables()[index] has that drawable (0 left, 2 right), so a touch on it does not throw. */
    @Test
    public void everyTouchedFieldHasTheDrawableItsHandlerReads() {
        // A bare Activity given the app theme is enough to inflate these layouts without any
        // fragment or data.
        Activity themed = Robolectric.buildActivity(Activity.class).create().get();
        themed.setTheme(R.style.AppTheme);
        // Each row is a layout, a field id inside it, and the drawable index its handler reads;
        // search_cphmId in individual_search appears twice, once for each side.
        int[][] fields = {
                {R.layout.general_disease, R.id.general_disease_remarks_value, 2}, {R.layout.hypertension, R.id.hypertension_remarks_value, 2},
                {R.layout.diabetes, R.id.diabetes_remarks_value, 2}, {R.layout.cancer_oral_symptoms, R.id.oral_remarks, 2},
                {R.layout.cancer_referal, R.id.oral_remarks_input, 2}, {R.layout.cancer_breast_symptoms, R.id.breast_remarks, 2},
                {R.layout.cancer_breast_examination, R.id.breast_exam_remarks_input, 2}, {R.layout.cancer_cervix_symptoms, R.id.cervical_symptoms_remarks, 2},
                {R.layout.cancer_cervix_examination, R.id.cervical_exam_remarks, 2}, {R.layout.cancer_cervix_visual_exam, R.id.cervical_remarks, 2},
                {R.layout.menstrual_history, R.id.menstrual_history_remarks, 2}, {R.layout.personal_history, R.id.personal_history_other, 2},
                {R.layout.landing_search, R.id.search_cphmId, 2}, {R.layout.individual_search, R.id.search_cphmId, 2}, {R.layout.individual_search, R.id.search_cphmId, 0},
                {R.layout.dashboard, R.id.cancer_db_start_date_value, 2}, {R.layout.dashboard, R.id.cancer_db_end_date_value, 2},
                {R.layout.fragment_dashboard_filters, R.id.start_date_value, 2}, {R.layout.fragment_dashboard_filters, R.id.end_date_value, 2}};
        for (int[] field : fields) {
            // Inflated against a throwaway FrameLayout parent without attaching, so the root's
            // layout params are resolved.
            View root = themed.getLayoutInflater().inflate(field[0], new FrameLayout(themed), false);
            // The message names layout, field and index, such as
            // general_disease/general_disease_remarks_value [2], so a failure points at its row.
            assertNotNull(themed.getResources().getResourceEntryName(field[0]) + "/" + themed.getResources().getResourceEntryName(field[1]) + " [" + field[2] + "]",
                    ((TextView) root.findViewById(field[1])).getCompoundDrawables()[field[2]]);
        }
    }
}
