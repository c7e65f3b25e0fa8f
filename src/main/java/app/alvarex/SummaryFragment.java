/*
 * Builds a read-only summary of a patient's newest hypertension, diabetes, oral, breast and
 * cervical screenings. getView reads the current patient, then calls bindViews, which fetches the
 * two DAOs, looks up every widget, wires the listeners and applies the gender and age rules.
 * getView then queries the newest screening of each type and its health_record, and fills the
 * status, treatment, diagnosis, reading and finding labels. The oral and breast sections can
 * expand into body maps, where highlightMouthPatches and highlightBreastDetails mark the regions
 * listed in stored findings. Tapping a marked region briefly shows its full finding list.
 */
package app.alvarex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import app.help.PatientLandingFragment;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.log.ResponseError;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DateUtils2;
import app.util.AppHelper;

/**
 * Takes a Context in its constructor, and getView casts it to Activity, so only an Activity works
 * here. The screen is built by the overridden getView rather than by onCreateView. Each getView
 * call inflates a new summary layout and repeats every database query, so state from an earlier
 * call is replaced rather than reused.
 */
public class SummaryFragment extends Fragment {
    /**
     * Used only in getView, to reach the activity's LayoutInflater.
     */
    private Context context;
    /**
     * Comma-separated region codes for the red-patch oral finding, copied from the stored record
     * by highlightMouthPatches. It is assigned only when the matching flag is true, and being a
     * field it keeps its value between calls.
     */
    private String rpDetails;
    /**
     * The patient's breast screenings, newest first, filled by getView. highlightBreastDetails
     * reads element 0, so it does nothing until getView has found at least one row.
     */
    List<screening> breastScreenings;

    /**
     * The individual on screen, taken from PatientLandingFragment at the start of getView and
     * before bindViews, because bindViews uses it for the age check.
     */
    private individual patient;
    /**
     * Labels filled by getView and the show helpers. showMore and showLess for each map are a pair
     * of expand and collapse labels, and only one of each pair is visible at a time.
     */
    private TextView hypertensionStatus, hypertensionSystolic, hypertensionDiastolic, diabetesStatus, diabetesRbs, oralStatus,
            oralSymptoms, oralExamination, showMoreOral, showLessOral, showMoreBreast, showLessBreast, hypertensionTreatment, hypertensionDiagnosis, diabetesTreatment, diabetesDiagnosis, oralTreatment, oralDiagnosis, breastTreatment, breastDiagnosis, cervicalTreatment, cervicalDiagnosis, breastStatus, breastSymptoms, breastExamination, cervicalStatus, cervicalSymptoms, cervicalExamination, cervicalVia;

    /**
     * The sixteen regions of the mouth map. Each can be reached by region code through
     * mouthPatchMap and by position through mouthPatches.
     */
    private ToggleButton mouthPatch1, mouthPatch2, mouthPatch3, mouthPatch4, mouthPatch5,
            mouthPatch6, mouthPatch7, mouthPatch8, mouthPatch9, mouthPatch10, mouthPatch11,
            mouthPatch12, mouthPatch13, mouthPatch14, mouthPatch15, mouthPatch16;

    /**
     * Kept in the same order as mouthDetails: the label for mouthPatches[i] is mouthDetails[i],
     * and the check listener depends on this.
     */
    private ToggleButton[] mouthPatches;

    private TextView mouthPatch1Detail, mouthPatch2Detail, mouthPatch3Detail, mouthPatch4Detail,
            mouthPatch5Detail, mouthPatch6Detail, mouthPatch7Detail, mouthPatch8Detail,
            mouthPatch9Detail, mouthPatch10Detail, mouthPatch11Detail, mouthPatch12Detail,
            mouthPatch13Detail, mouthPatch14Detail, mouthPatch15Detail, mouthPatch16Detail;

    /**
     * Detail labels by position, aligned with mouthPatches, and cleared in bulk by
     * highlightMouthPatches before it rebuilds them.
     */
    private TextView[] mouthDetails;

    /**
     * Maps region codes from the oral findings' detail strings to toggles, e.g. "Tongue" to
     * mouthPatch14. A code that is not a key here is ignored when highlighting.
     */
    private Map<String, ToggleButton> mouthPatchMap = new HashMap<>();
    /**
     * The same region codes mapped to their labels. The keys must stay identical to mouthPatchMap,
     * because highlighting checks containsKey on the toggle map and then calls get on this one.
     */
    private Map<String, TextView> mouthDetailMap = new HashMap<>();

    /**
     * Thirteen points on each side of the breast map. They are keyed "R1".."R13" and "L1".."L13"
     * in rightLeftToggleMap.
     */
    private ToggleButton rightToggle1, rightToggle2, rightToggle3, rightToggle4, rightToggle5,
            rightToggle6, rightToggle7, rightToggle8, rightToggle9, rightToggle10, rightToggle11,
            rightToggle12, rightToggle13, leftToggle1, leftToggle2, leftToggle3, leftToggle4, leftToggle5,
            leftToggle6, leftToggle7, leftToggle8, leftToggle9, leftToggle10, leftToggle11, leftToggle12, leftToggle13;

    private TextView
            rightDetail1, rightDetail2,
            rightDetail3, rightDetail4, rightDetail5, rightDetail6, rightDetail7,
            rightDetail8, rightDetail9, rightDetail10, rightDetail11, rightDetail12,
            rightDetail13, leftDetail1, leftDetail2, leftDetail3, leftDetail4,
            leftDetail5, leftDetail6, leftDetail7, leftDetail8, leftDetail9,
            leftDetail10, leftDetail11, leftDetail12, leftDetail13;

    /**
     * Holds the right labels at indexes 0–12 and the left labels at 13–25, matching rightToggles
     * position for position.
     */
    private TextView[] rightDetails;

    /**
     * Right points first and then left, so leftToggle1 is at index 13. indexOfRightToggle returns
     * this position, and it selects the label in rightDetails.
     */
    private ToggleButton[] rightToggles;
    /**
     * Set in getView from the gender id before bindViews reads it to hide or show the breast and
     * cervical sections.
     */
    private boolean isMale = false;
    /**
     * Section containers. bindViews may hide all five for patients under the age threshold, and
     * the gender rule affects only breast and cervical.
     */
    private LinearLayout hypertensionLayout, diabetesLayout, breastCancerLayout, oralCancerLayout, cervicalCancerLayout;

    /**
     * Point code to toggle for the breast map. Codes come from the *_details strings of the breast
     * findings.
     */
    private Map<String, ToggleButton> rightLeftToggleMap = new HashMap<>();
    /**
     * Point code to label, with the same keys as rightLeftToggleMap.
     */
    private Map<String, TextView> rightLeftDetailMap = new HashMap<>();

    /**
     * Both DAOs are obtained from MainActivity's database helper in bindViews. Every query in this
     * class goes through them, so bindViews must run before any query.
     */
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    private RuntimeExceptionDao<screening, Integer> screeningDao;

    /**
     * The patient's oral screenings, newest first, stored by getView so that the oral expand
     * button can later highlight the newest one.
     */
    private List<screening> oralScreenings;
    /**
     * Region-code strings for the ulcer, growth and white-patch oral findings, filled the same way
     * as rpDetails and read only by highlightMouthPatches.
     */
    private String ulcerDetails, growthDetails, wpDetails;

    /**
     * Finds the position of a toggle by equals, which for views compares identity. Listeners are
     * attached only to entries of mouthPatches, so the pressed button is found. If nothing
     * matches, the loop ends and mouthPatches.length is returned.
     */
    private int indexOfMouthPatch(CompoundButton cb) {
        int i = 0;
        for (i = 0; i < mouthPatches.length; i++) {
            if (mouthPatches[i].equals(cb)) {
                return i;
            }
        }
        return i;
    }

    /**
     * Same lookup over all 26 breast toggles. A right point gives 0–12 and a left point gives
     * 13–25, and 26 is returned when nothing matches.
     */
    private int indexOfRightToggle(CompoundButton cb) {
        int i = 0;
        for (i = 0; i < rightToggles.length; i++) {
            if (rightToggles[i].equals(cb)) {
                return i;
            }
        }
        return i;
    }

    /**
     * Requires patient and isMale to be set: the age check dereferences patient and the visibility
     * rule reads isMale. It assigns the DAOs, looks up widgets, builds arrays and maps in matching
     * order, attaches listeners, applies the gender and age rules, and installs colour watchers on
     * the readings.
     */
    private void bindViews(View view) {
        // Taken first because getView starts querying with these as soon as this method returns.
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();
        screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningRuntimeDao();
        hypertensionStatus = (TextView) view.findViewById(R.id.summary_hypertension_patient_status);
        hypertensionSystolic = (TextView) view.findViewById(R.id.summary_hypertension_systolic);
        hypertensionDiastolic = (TextView) view.findViewById(R.id.summary_hypertension_diastolic);
        oralImageLayout = (LinearLayout) view.findViewById(R.id.summary_oral_image_layout);
        diabetesStatus = (TextView) view.findViewById(R.id.summary_diabetes_patient_status);
        diabetesRbs = (TextView) view.findViewById(R.id.summary_diabetes_rbs);
        oralStatus = (TextView) view.findViewById(R.id.summary_oral_patient_status);
        oralSymptoms = (TextView) view.findViewById(R.id.summary_oral_symptoms);
        oralExamination = (TextView) view.findViewById(R.id.summary_oral_examination);
        // Each map has an expand label and a collapse label, and their click handlers swap which
        // of the pair is visible.
        showMoreOral = (TextView) view.findViewById(R.id.summary_show_more);
        showLessOral = (TextView) view.findViewById(R.id.summary_show_less_oral);
        showMoreBreast = (TextView) view.findViewById(R.id.summary_b_show_more);
        showLessBreast = (TextView) view.findViewById(R.id.summary_show_less_breast);

        hypertensionTreatment = (TextView) view.findViewById(R.id.summary_hypertension_treatment);
        hypertensionDiagnosis = (TextView) view.findViewById(R.id.summary_hypertension_diagnosis);
        diabetesTreatment = (TextView) view.findViewById(R.id.summary_diabetes_treatment);
        diabetesDiagnosis = (TextView) view.findViewById(R.id.summary_diabetes_diagnosis);
        oralTreatment = (TextView) view.findViewById(R.id.summary_oral_treatment);
        oralDiagnosis = (TextView) view.findViewById(R.id.summary_oral_diagnosis);
        breastTreatment = (TextView) view.findViewById(R.id.summary_breast_treatment);
        breastDiagnosis = (TextView) view.findViewById(R.id.summary_breast_diagnosis);
        cervicalTreatment = (TextView) view.findViewById(R.id.summary_cervical_treatment);
        cervicalDiagnosis = (TextView) view.findViewById(R.id.summary_cervical_diagnosis);

        // The breast map container, shown by the expand label and hidden by the collapse label;
        // oralImageLayout above plays the same role for the mouth map.
        breastImageLayout = (LinearLayout) view.findViewById(R.id.summary_breast_image_layout);
        // Every expansion recomputes the mouth highlights from the newest oral screening stored by
        // getView. highlightMouthPatches clears the labels first, so repeated expansions do not
        // stack text.
        showMoreOral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightMouthPatches();
                oralImageLayout.setVisibility(View.VISIBLE);
                showLessOral.setVisibility(View.VISIBLE);
                showMoreOral.setVisibility(View.GONE);
            }
        });


        // Collapsing only hides the map. Highlights and label text stay as they are until the next
        // expansion rebuilds them.
        showLessOral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oralImageLayout.setVisibility(View.GONE);
                showLessOral.setVisibility(View.GONE);
                showMoreOral.setVisibility(View.VISIBLE);
            }
        });

        // Adds bottom padding of margin_bw_contents to the breast section while the map is open,
        // then rebuilds the point highlights before showing the map.
        showMoreBreast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int padding = MainActivity.getInstance2().getResources().getDimensionPixelOffset(R.dimen.margin_bw_contents);
                breastCancerLayout.setPadding(0, 0, 0, padding);
                highlightBreastDetails();
                breastImageLayout.setVisibility(View.VISIBLE);
                showMoreBreast.setVisibility(View.GONE);
                showLessBreast.setVisibility(View.VISIBLE);
            }
        });

        // Collapsing sets the breast section's padding back to zero and hides the map. The
        // highlighted points are kept.
        showLessBreast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int mar = MainActivity.getInstance2().getResources().getDimensionPixelOffset(R.dimen.margin_top);
                breastCancerLayout.setPadding(0, 0, 0, 0);
                breastImageLayout.setVisibility(View.GONE);
                showMoreBreast.setVisibility(View.VISIBLE);
                showLessBreast.setVisibility(View.GONE);
            }
        });


        // Breast and cervical finding labels, written by showBreastSymptoms and
        // showCervicalSymptoms. cervicalVia receives the third, VIA-related part of the cervical
        // notes.
        breastStatus = (TextView) view.findViewById(R.id.summary_breast_patient_status);
        breastSymptoms = (TextView) view.findViewById(R.id.summary_breast_symptoms);
        breastExamination = (TextView) view.findViewById(R.id.summary_breast_examination);

        cervicalStatus = (TextView) view.findViewById(R.id.summary_cervical_patient_status);
        cervicalSymptoms = (TextView) view.findViewById(R.id.summary_cervical_symptoms);
        cervicalExamination = (TextView) view.findViewById(R.id.summary_cervical_examination);
        cervicalVia = (TextView) view.findViewById(R.id.summary_cervical_via);
        // Mouth-map toggles, looked up one by one; each id must exist in summary_screen, or the
        // field stays null and the listener loop stops at it.
        mouthPatch1 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_1);
        mouthPatch2 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_2);
        mouthPatch3 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_3);
        mouthPatch4 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_4);
        mouthPatch5 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_5);
        mouthPatch6 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_6);
        mouthPatch7 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_7);
        mouthPatch8 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_8);
        mouthPatch9 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_9);
        mouthPatch10 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_10);
        mouthPatch11 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_11);
        mouthPatch12 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_12);
        mouthPatch13 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_13);
        mouthPatch14 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_14);
        mouthPatch15 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_15);
        mouthPatch16 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_16);

        // Labels paired with the toggles above, numbered the same way.
        mouthPatch1Detail = (TextView) view.findViewById(R.id.summary_mouth_patch_1_detail);
        mouthPatch2Detail = (TextView) view.findViewById(R.id.summary_mouth_patch_2_detail);
        mouthPatch3Detail = (TextView) view.findViewById(R.id.summary_mouth_patch_3_detail);
        mouthPatch4Detail = (TextView) view.findViewById(R.id.summary_mouth_patch_4_detail);
        mouthPatch5Detail = (TextView) view.findViewById(R.id.summary_mouth_patch_5_detail);
        mouthPatch6Detail = (TextView) view.findViewById(R.id.summary_mouth_patch_6_detail);
        mouthPatch7Detail = (TextView) view.findViewById(R.id.summary_mouth_patch_7_detail);
        mouthPatch8Detail = (TextView) view.findViewById(R.id.summary_mouth_patch_8_detail);
        mouthPatch9Detail = (TextView) view.findViewById(R.id.summary_mouth_patch_9_detail);
        mouthPatch10Detail = (TextView) view.findViewById(R.id.summary_mouth_patch_10_detail);
        mouthPatch11Detail = (TextView) view.findViewById(R.id.summary_mouth_patch_11_detail);
        mouthPatch12Detail = (TextView) view.findViewById(R.id.summary_mouth_patch_12_detail);
        mouthPatch13Detail = (TextView) view.findViewById(R.id.summary_mouth_patch_13_detail);
        mouthPatch14Detail = (TextView) view.findViewById(R.id.summary_mouth_patch_14_detail);
        mouthPatch15Detail = (TextView) view.findViewById(R.id.summary_mouth_patch_15_detail);
        mouthPatch16Detail = (TextView) view.findViewById(R.id.summary_mouth_patch_16_detail);

        // This order must match mouthDetails below. The check listener maps a pressed toggle to
        // its label through the shared index.
        mouthPatches = new ToggleButton[]{
                mouthPatch1, mouthPatch2, mouthPatch3,
                mouthPatch4, mouthPatch5, mouthPatch6,
                mouthPatch7, mouthPatch8, mouthPatch9,
                mouthPatch10, mouthPatch11, mouthPatch12,
                mouthPatch13, mouthPatch14, mouthPatch15,
                mouthPatch16
        };

        // Same order as mouthPatches: position 13 is both the Palate toggle and the Palate label.
        mouthDetails = new TextView[]{
                mouthPatch1Detail, mouthPatch2Detail, mouthPatch3Detail,
                mouthPatch4Detail, mouthPatch5Detail, mouthPatch6Detail,
                mouthPatch7Detail, mouthPatch8Detail, mouthPatch9Detail,
                mouthPatch10Detail, mouthPatch11Detail, mouthPatch12Detail,
                mouthPatch13Detail, mouthPatch14Detail, mouthPatch15Detail,
                mouthPatch16Detail
        };

        // Called only after both arrays exist. If it ran earlier, the null check in its loop would
        // attach no listeners.
        setupMouthPatchListeners();

        // Region codes as they appear in the oral finding details. The order matches
        // mouthDetailMap below, e.g. "Palate" is patch 13 in both maps.
        mouthPatchMap.put("RUT", mouthPatch1);
        mouthPatchMap.put("FUT", mouthPatch2);
        mouthPatchMap.put("LFT", mouthPatch3);
        mouthPatchMap.put("LLT", mouthPatch4);
        mouthPatchMap.put("FLT", mouthPatch5);
        mouthPatchMap.put("RLT", mouthPatch6);
        mouthPatchMap.put("RUSoftT", mouthPatch7);
        mouthPatchMap.put("FUSoftTis", mouthPatch8);
        mouthPatchMap.put("LUSoftTis", mouthPatch9);
        mouthPatchMap.put("LLSoftTis", mouthPatch10);
        mouthPatchMap.put("FLSoftTis", mouthPatch11);
        mouthPatchMap.put("RLSoftTis", mouthPatch12);
        mouthPatchMap.put("Palate", mouthPatch13);
        mouthPatchMap.put("Tongue", mouthPatch14);
        mouthPatchMap.put("LICheek", mouthPatch15);
        mouthPatchMap.put("RICheek", mouthPatch16);

        // Codes here must stay identical to the toggle map above.
        mouthDetailMap.put("RUT", mouthPatch1Detail);
        mouthDetailMap.put("FUT", mouthPatch2Detail);
        mouthDetailMap.put("LFT", mouthPatch3Detail);
        mouthDetailMap.put("LLT", mouthPatch4Detail);
        mouthDetailMap.put("FLT", mouthPatch5Detail);
        mouthDetailMap.put("RLT", mouthPatch6Detail);
        mouthDetailMap.put("RUSoftT", mouthPatch7Detail);
        mouthDetailMap.put("FUSoftTis", mouthPatch8Detail);
        mouthDetailMap.put("LUSoftTis", mouthPatch9Detail);
        mouthDetailMap.put("LLSoftTis", mouthPatch10Detail);
        mouthDetailMap.put("FLSoftTis", mouthPatch11Detail);
        mouthDetailMap.put("RLSoftTis", mouthPatch12Detail);
        mouthDetailMap.put("Palate", mouthPatch13Detail);
        mouthDetailMap.put("Tongue", mouthPatch14Detail);
        mouthDetailMap.put("LICheek", mouthPatch15Detail);
        mouthDetailMap.put("RICheek", mouthPatch16Detail);

        // Right-side breast points, ids summary_right_1 to summary_right_13.
        rightToggle1 = (ToggleButton) view.findViewById(R.id.summary_right_1);
        rightToggle2 = (ToggleButton) view.findViewById(R.id.summary_right_2);
        rightToggle3 = (ToggleButton) view.findViewById(R.id.summary_right_3);
        rightToggle4 = (ToggleButton) view.findViewById(R.id.summary_right_4);
        rightToggle5 = (ToggleButton) view.findViewById(R.id.summary_right_5);
        rightToggle6 = (ToggleButton) view.findViewById(R.id.summary_right_6);
        rightToggle7 = (ToggleButton) view.findViewById(R.id.summary_right_7);
        rightToggle8 = (ToggleButton) view.findViewById(R.id.summary_right_8);
        rightToggle9 = (ToggleButton) view.findViewById(R.id.summary_right_9);
        rightToggle10 = (ToggleButton) view.findViewById(R.id.summary_right_10);
        rightToggle11 = (ToggleButton) view.findViewById(R.id.summary_right_11);
        rightToggle12 = (ToggleButton) view.findViewById(R.id.summary_right_12);
        rightToggle13 = (ToggleButton) view.findViewById(R.id.summary_right_13);

        // Left-side breast points, placed after the right ones in the arrays below.
        leftToggle1 = (ToggleButton) view.findViewById(R.id.summary_left_1);
        leftToggle2 = (ToggleButton) view.findViewById(R.id.summary_left_2);
        leftToggle3 = (ToggleButton) view.findViewById(R.id.summary_left_3);
        leftToggle4 = (ToggleButton) view.findViewById(R.id.summary_left_4);
        leftToggle5 = (ToggleButton) view.findViewById(R.id.summary_left_5);
        leftToggle6 = (ToggleButton) view.findViewById(R.id.summary_left_6);
        leftToggle7 = (ToggleButton) view.findViewById(R.id.summary_left_7);
        leftToggle8 = (ToggleButton) view.findViewById(R.id.summary_left_8);
        leftToggle9 = (ToggleButton) view.findViewById(R.id.summary_left_9);
        leftToggle10 = (ToggleButton) view.findViewById(R.id.summary_left_10);
        leftToggle11 = (ToggleButton) view.findViewById(R.id.summary_left_11);
        leftToggle12 = (ToggleButton) view.findViewById(R.id.summary_left_12);
        leftToggle13 = (ToggleButton) view.findViewById(R.id.summary_left_13);

        // Labels for the right points, indexed like the toggles.
        rightDetail1 = (TextView) view.findViewById(R.id.summary_right_1_detail);
        rightDetail2 = (TextView) view.findViewById(R.id.summary_right_2_detail);
        rightDetail3 = (TextView) view.findViewById(R.id.summary_right_3_detail);
        rightDetail4 = (TextView) view.findViewById(R.id.summary_right_4_detail);
        rightDetail5 = (TextView) view.findViewById(R.id.summary_right_5_detail);
        rightDetail6 = (TextView) view.findViewById(R.id.summary_right_6_detail);
        rightDetail7 = (TextView) view.findViewById(R.id.summary_right_7_detail);
        rightDetail8 = (TextView) view.findViewById(R.id.summary_right_8_detail);
        rightDetail9 = (TextView) view.findViewById(R.id.summary_right_9_detail);
        rightDetail10 = (TextView) view.findViewById(R.id.summary_right_10_detail);
        rightDetail11 = (TextView) view.findViewById(R.id.summary_right_11_detail);
        rightDetail12 = (TextView) view.findViewById(R.id.summary_right_12_detail);
        rightDetail13 = (TextView) view.findViewById(R.id.summary_right_13_detail);

        // Labels for the left points.
        leftDetail1 = (TextView) view.findViewById(R.id.summary_left_1_detail);
        leftDetail2 = (TextView) view.findViewById(R.id.summary_left_2_detail);
        leftDetail3 = (TextView) view.findViewById(R.id.summary_left_3_detail);
        leftDetail4 = (TextView) view.findViewById(R.id.summary_left_4_detail);
        leftDetail5 = (TextView) view.findViewById(R.id.summary_left_5_detail);
        leftDetail6 = (TextView) view.findViewById(R.id.summary_left_6_detail);
        leftDetail7 = (TextView) view.findViewById(R.id.summary_left_7_detail);
        leftDetail8 = (TextView) view.findViewById(R.id.summary_left_8_detail);
        leftDetail9 = (TextView) view.findViewById(R.id.summary_left_9_detail);
        leftDetail10 = (TextView) view.findViewById(R.id.summary_left_10_detail);
        leftDetail11 = (TextView) view.findViewById(R.id.summary_left_11_detail);
        leftDetail12 = (TextView) view.findViewById(R.id.summary_left_12_detail);
        leftDetail13 = (TextView) view.findViewById(R.id.summary_left_13_detail);

        // Right points first, then left, so leftToggle1 is index 13. rightDetails uses the same
        // layout.
        rightToggles = new ToggleButton[]{rightToggle1, rightToggle2, rightToggle3, rightToggle4, rightToggle5, rightToggle6, rightToggle7,
                rightToggle8, rightToggle9, rightToggle10, rightToggle11, rightToggle12, rightToggle13,
                leftToggle1, leftToggle2, leftToggle3, leftToggle4, leftToggle5, leftToggle6, leftToggle7,
                leftToggle8, leftToggle9, leftToggle10, leftToggle11, leftToggle12, leftToggle13};

        // Must list labels in exactly the order of rightToggles, because the toggle listener uses
        // one index for both arrays.
        rightDetails = new TextView[]{
                rightDetail1, rightDetail2, rightDetail3, rightDetail4, rightDetail5, rightDetail6, rightDetail7,
                rightDetail8, rightDetail9, rightDetail10, rightDetail11, rightDetail12, rightDetail13,
                leftDetail1, leftDetail2, leftDetail3, leftDetail4, leftDetail5, leftDetail6, leftDetail7,
                leftDetail8, leftDetail9, leftDetail10, leftDetail11, leftDetail12, leftDetail13
        };

        // "R" codes go to right points and "L" codes to left points, numbered 1–13 as in the view
        // ids.
        rightLeftToggleMap.put("R1", rightToggle1);
        rightLeftToggleMap.put("R2", rightToggle2);
        rightLeftToggleMap.put("R3", rightToggle3);
        rightLeftToggleMap.put("R4", rightToggle4);
        rightLeftToggleMap.put("R5", rightToggle5);
        rightLeftToggleMap.put("R6", rightToggle6);
        rightLeftToggleMap.put("R7", rightToggle7);
        rightLeftToggleMap.put("R8", rightToggle8);
        rightLeftToggleMap.put("R9", rightToggle9);
        rightLeftToggleMap.put("R10", rightToggle10);
        rightLeftToggleMap.put("R11", rightToggle11);
        rightLeftToggleMap.put("R12", rightToggle12);
        rightLeftToggleMap.put("R13", rightToggle13);
        rightLeftToggleMap.put("L1", leftToggle1);
        rightLeftToggleMap.put("L2", leftToggle2);
        rightLeftToggleMap.put("L3", leftToggle3);
        rightLeftToggleMap.put("L4", leftToggle4);
        rightLeftToggleMap.put("L5", leftToggle5);
        rightLeftToggleMap.put("L6", leftToggle6);
        rightLeftToggleMap.put("L7", leftToggle7);
        rightLeftToggleMap.put("L8", leftToggle8);
        rightLeftToggleMap.put("L9", leftToggle9);
        rightLeftToggleMap.put("L10", leftToggle10);
        rightLeftToggleMap.put("L11", leftToggle11);
        rightLeftToggleMap.put("L12", leftToggle12);
        rightLeftToggleMap.put("L13", leftToggle13);

        // Same keys as the toggle map, so a code found in the toggle map always has a label here.
        rightLeftDetailMap.put("R1", rightDetail1);
        rightLeftDetailMap.put("R2", rightDetail2);
        rightLeftDetailMap.put("R3", rightDetail3);
        rightLeftDetailMap.put("R4", rightDetail4);
        rightLeftDetailMap.put("R5", rightDetail5);
        rightLeftDetailMap.put("R6", rightDetail6);
        rightLeftDetailMap.put("R7", rightDetail7);
        rightLeftDetailMap.put("R8", rightDetail8);
        rightLeftDetailMap.put("R9", rightDetail9);
        rightLeftDetailMap.put("R10", rightDetail10);
        rightLeftDetailMap.put("R11", rightDetail11);
        rightLeftDetailMap.put("R12", rightDetail12);
        rightLeftDetailMap.put("R13", rightDetail13);
        rightLeftDetailMap.put("L1", leftDetail1);
        rightLeftDetailMap.put("L2", leftDetail2);
        rightLeftDetailMap.put("L3", leftDetail3);
        rightLeftDetailMap.put("L4", leftDetail4);
        rightLeftDetailMap.put("L5", leftDetail5);
        rightLeftDetailMap.put("L6", leftDetail6);
        rightLeftDetailMap.put("L7", leftDetail7);
        rightLeftDetailMap.put("L8", leftDetail8);
        rightLeftDetailMap.put("L9", leftDetail9);
        rightLeftDetailMap.put("L10", leftDetail10);
        rightLeftDetailMap.put("L11", leftDetail11);
        rightLeftDetailMap.put("L12", leftDetail12);
        rightLeftDetailMap.put("L13", leftDetail13);

        // Both setups iterate rightToggles and rightDetails, so they must follow the array
        // assignments above.
        setupRightToggleListeners();
        setupRightDetailClickListeners();

        // Section containers, needed by the gender and age rules below and by the breast padding
        // change.
        hypertensionLayout = (LinearLayout) view.findViewById(R.id.summary_hypertension_layout);
        diabetesLayout = (LinearLayout) view.findViewById(R.id.summary_diabetes_layout);
        breastCancerLayout = (LinearLayout) view.findViewById(R.id.summary_b_cancer_layout);
        oralCancerLayout = (LinearLayout) view.findViewById(R.id.summary_o_cancer_layout);
        cervicalCancerLayout = (LinearLayout) view.findViewById(R.id.summary_cervical_cancer_layout);
        // The breast section is shown first, and then the gender branch sets both female-only
        // sections. The age check after it may hide everything again, so it must stay after this
        // branch.
        breastCancerLayout.setVisibility(View.VISIBLE);
        int pad = MainActivity.getInstance2().getResources().getDimensionPixelOffset(R.dimen.margin_top);
        if (isMale) {
            breastCancerLayout.setVisibility(View.GONE);
            cervicalCancerLayout.setVisibility(View.GONE);
        } else {
            breastCancerLayout.setVisibility(View.VISIBLE);
            cervicalCancerLayout.setVisibility(View.VISIBLE);
        }

        //check for minimum age
        int age = DateUtils2.getAge(patient.getDate_of_birth());
        // Age comes from the patient's date of birth through DateUtils2. Under 30, the sections
        // stay only when the current individual's additional_details JSON has screenUnderAge set
        // to true. For example, age 25 with {"screenUnderAge":true} keeps them. A missing key,
        // false, or unparseable JSON hides them.
        if (age < 30) {
            JSONObject agejso;
            boolean doScreening = false;
            try {
                agejso = new JSONObject(PatientLandingFragment.getInstance().getCurrentIndividual().getAdditional_details());
                if (agejso.has("screenUnderAge")) {
                    doScreening = agejso.optBoolean("screenUnderAge");
                }
            } catch (JSONException e) {
                // A parse failure is passed to ResponseError and leaves doScreening false, so the
                // sections are hidden.
                new ResponseError("JSON Exception ", e);
            }
            // Hides all five sections, including those the gender branch showed, and asks
            // PatientLandingFragment to show its age notice.
            if (!doScreening) {
                hypertensionLayout.setVisibility(View.GONE);
                diabetesLayout.setVisibility(View.GONE);
                oralCancerLayout.setVisibility(View.GONE);
                breastCancerLayout.setVisibility(View.GONE);
                cervicalCancerLayout.setVisibility(View.GONE);
                PatientLandingFragment.getInstance().setAgeLessInfoVisible(true);
            }
        }


        // Recolours after every text change, including the setText in showBloodPressure. Values of
        // 90 or less, or 140 or more, turn red: 120 stays black and 140 is red. Text that does not
        // parse, such as the empty string optString returns for a missing key, counts as 0 and so
        // is red.
        hypertensionSystolic.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Float value;
                try {
                    // The value is read from the view again rather than from the Editable, which
                    // gives the same text after the change.
                    value = Float.valueOf(hypertensionSystolic.getText().toString());
                } catch (NumberFormatException ex) {
                    value = 0f;
                }
                if (value <= 90 || value >= 140) {
                    hypertensionSystolic.setTextColor(Color.RED);
                } else {
                    hypertensionSystolic.setTextColor(Color.BLACK);
                }
            }
        });
        // Same scheme with bounds 60 and 90: 75 stays black, while 60, 90 and empty text are red.
        hypertensionDiastolic.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Float value;
                try {
                    value = Float.valueOf(hypertensionDiastolic.getText().toString());
                } catch (NumberFormatException ex) {
                    value = 0f;
                }
                if (value <= 60 || value >= 90) {
                    hypertensionDiastolic.setTextColor(Color.RED);
                } else {
                    hypertensionDiastolic.setTextColor(Color.BLACK);
                }
            }
        });

        // Only an upper bound applies here: 120 or more is red. Unparseable text becomes 0, which
        // is below 120, so an empty reading stays black, unlike the pressure fields.
        diabetesRbs.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Float value;
                try {
                    value = Float.valueOf(diabetesRbs.getText().toString());
                } catch (NumberFormatException ex) {
                    value = 0f;
                }
                if (value >= 120) {
                    diabetesRbs.setTextColor(Color.RED);
                } else {
                    diabetesRbs.setTextColor(Color.BLACK);
                }
            }
        });
    }

    /**
     * With isObj true, keys "211" and "212" hold ready-made strings that are formatted directly;
     * getView passes that form from NcdScreeningFragment notes. With isObj false, each key holds
     * an object of boolean flags, and each true flag adds a localized phrase. The symptom label is
     * left unchanged when there is nothing to show. The examination label is hidden in the string
     * form.
     */
    private void showBreastSymptoms(JSONObject selectedNotes, boolean isObj) {
        if (isObj) {
            // optString returns "" for a missing key, so a missing key and an empty string both
            // skip the label.
            String findings = selectedNotes.optString("211");
            if (!findings.isEmpty()) {
                breastSymptoms.setText(formatList(selectedNotes.optString("211")));
                breastSymptoms.setVisibility(View.VISIBLE);
            }
            findings = selectedNotes.optString("212");
            if (!findings.isEmpty()) {
                breastExamination.setVisibility(View.VISIBLE);
                breastExamination.setText(formatList(selectedNotes.optString("212")));
            } else
                breastExamination.setVisibility(View.GONE);

        } else {
            // Both keys are optional. A key holding something other than an object makes
            // getJSONObject throw before any label is written, so both labels stay unchanged and
            // the error goes to ResponseError.
            try {
                String symptoms = "", findings = "";
                if (selectedNotes.has("211")) {
                    // Also overwrites the shared examJson, which afterwards holds the last nested
                    // object read.
                    JSONObject symptomsDet = examJson = selectedNotes.getJSONObject("211");
                    // has and optBoolean together mean that a missing key, false, or any value
                    // that is not true adds nothing.
                    if (symptomsDet.has("lump") && symptomsDet.optBoolean("lump")) {
                        symptoms += MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_lump_breast) + ", ";
                    }
                    if (symptomsDet.has("size") && symptomsDet.optBoolean("size")) {
                        symptoms += MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_change_size) + ", ";
                    }
                    if (symptomsDet.has("shape") && symptomsDet.optBoolean("shape")) {
                        symptoms += MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_change_nipple_shape_position) + ", ";
                    }
                    if (symptomsDet.has("discharge") && symptomsDet.optBoolean("discharge")) {
                        symptoms += MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_discharge) + ", ";
                    }
                    if (symptomsDet.has("pain") && symptomsDet.optBoolean("pain")) {
                        symptoms += ", " + MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_constant_pain);
                    }
                    if (symptomsDet.has("retraction") && symptomsDet.optBoolean("retraction")) {
                        symptoms += MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_retraction_nipple) + ", ";
                    }
                    if (symptomsDet.has("puckering") && symptomsDet.optBoolean("puckering")) {
                        symptoms += MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_puckering) + ", ";
                    }
                    if (symptomsDet.has("swell") && symptomsDet.optBoolean("swell")) {
                        // The last flag adds no separator. formatList removes a trailing comma
                        // anyway, so both forms end cleanly.
                        symptoms += MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_swelling);
                    }
                }

                // Examination flags are handled like the symptoms, each true one appending its
                // phrase and ", ".
                if (selectedNotes.has("212")) {
                    JSONObject findingsDet = examJson = selectedNotes.getJSONObject("212");
                    if (findingsDet.has("lump") && findingsDet.optBoolean("lump")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_breast_exam_lump) + ", ";
                    }
                    if (findingsDet.has("swelling") && findingsDet.optBoolean("swelling")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_breast_exam_swelling) + ", ";
                    }
                    if (findingsDet.has("retraction") && findingsDet.optBoolean("retraction")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_breast_exam_nipple_retraction) + ", ";
                    }
                    if (findingsDet.has("dimpling") && findingsDet.optBoolean("dimpling")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_breast_exam_skin_dimpling) + ", ";
                    }
                    if (findingsDet.has("ulcer") && findingsDet.optBoolean("ulcer")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_breast_exam_ulcer) + ", ";
                    }
                    if (findingsDet.has("discharge") && findingsDet.optBoolean("discharge")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_breast_exam_discharge);
                    }
                }
                // Example: lump and size set give "A, B, ". formatList makes "A\n• B", and the
                // label shows "• A\n• B", because the first bullet is added here.
                if (!symptoms.isEmpty()) {
                    breastSymptoms.setText("\u2022" + " " + formatList(symptoms));
                    breastSymptoms.setVisibility(View.VISIBLE);
                }
                // Written only when at least one examination flag was true; otherwise the label
                // keeps its earlier text and visibility.
                if (!findings.isEmpty()) {
                    breastExamination.setText("\u2022" + " " + formatList(findings));
                    breastExamination.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                new ResponseError("JSON Exception ", e);
            }
        }
    }

    /**
     * Same two-form scheme as the breast version, over keys "311", "312" and "313". The third key
     * feeds cervicalVia. The string form prefixes a bullet with no following space, while the flag
     * form adds one.
     */
    private void showCervicalSymptoms(JSONObject selectedNotes, boolean isObj) {
        if (isObj) {
            String findings = selectedNotes.optString("311");
            if (!findings.isEmpty()) {
                // Bullet with no space, unlike the flag branch below.
                cervicalSymptoms.setText("\u2022" + formatList(selectedNotes.optString("311")));
                cervicalSymptoms.setVisibility(View.VISIBLE);
            }
            findings = selectedNotes.optString("312");
            if (!findings.isEmpty()) {
                cervicalExamination.setText("\u2022" + formatList(selectedNotes.optString("312")));
                cervicalExamination.setVisibility(View.VISIBLE);
            }
            // The VIA text is shown as stored, without bullets or formatList, and the label is
            // hidden when it is empty.
            findings = selectedNotes.optString("313");
            if (!findings.isEmpty()) {
                cervicalVia.setVisibility(View.VISIBLE);
                cervicalVia.setText(selectedNotes.optString("313"));
            } else
                cervicalVia.setVisibility(View.GONE);
        } else {
            try {
                String symptoms = "", findings = "", via = "";
                // Symptom flags, each true one adding its phrase and ", ".
                if (selectedNotes.has("311")) {
                    JSONObject symptomsDet = examJson = selectedNotes.getJSONObject("311");
                    if (symptomsDet.has("excessive") && symptomsDet.optBoolean("excessive")) {
                        symptoms += MainActivity.getInstance2().getString(R.string.cancer_cervix_symptoms_excessive_bleeding_period) + ", ";
                    }
                    if (symptomsDet.has("postMeno") && symptomsDet.optBoolean("postMeno")) {
                        symptoms += MainActivity.getInstance2().getString(R.string.cancer_cervix_symptoms_postmenopausal_bleeding) + ", ";
                    }
                    if (symptomsDet.has("intercourse") && symptomsDet.optBoolean("intercourse")) {
                        symptoms += MainActivity.getInstance2().getString(R.string.cancer_cervix_symptoms_bleeding_after_intercourse) + ", ";
                    }
                    if (symptomsDet.has("foulSmell") && symptomsDet.optBoolean("foulSmell")) {
                        symptoms += MainActivity.getInstance2().getString(R.string.cancer_cervix_symptoms_foul_smelling_discharge) + ", ";
                    }
                    if (symptomsDet.has("bwPeriod") && symptomsDet.optBoolean("bwPeriod")) {
                        symptoms += MainActivity.getInstance2().getString(R.string.cancer_cervix_symptoms_bleeding_between_period) + ", ";
                    }
                    // Free text is appended as is, without a separator. If it contains commas,
                    // formatList splits it into more bullets.
                    if (symptomsDet.has("other")) {
                        symptoms += symptomsDet.optString("other");
                    }
                }

                // Examination flags, with the same "other" handling at the end.
                if (selectedNotes.has("312")) {
                    JSONObject findingsDet = examJson = selectedNotes.getJSONObject("312");
                    if (findingsDet.has("polyp") && findingsDet.optBoolean("polyp")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_polyp) + ", ";
                    }
                    if (findingsDet.has("ectopy") && findingsDet.optBoolean("ectopy")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_ectopy) + ", ";
                    }
                    if (findingsDet.has("hypertrophy") && findingsDet.optBoolean("hypertrophy")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_hypertrophy) + ", ";
                    }
                    if (findingsDet.has("bleeds") && findingsDet.optBoolean("bleeds")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_bleeds) + ", ";
                    }
                    if (findingsDet.has("ulcer") && findingsDet.optBoolean("ulcer")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_breast_exam_ulcer) + ", ";
                    }
                    if (findingsDet.has("unhealthy") && findingsDet.optBoolean("unhealthy")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_unhealthy_cervix) + ", ";
                    }
                    if (findingsDet.has("suspecious") && findingsDet.optBoolean("suspecious")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_suspicious) + ", ";
                    }
                    if (findingsDet.has("frankMalig") && findingsDet.optBoolean("frankMalig")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_frank_malignancy) + ", ";
                    }
                    if (findingsDet.has("prolapse") && findingsDet.optBoolean("prolapse")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_prolapse) + ", ";
                    }
                    if (findingsDet.has("cervicitis") && findingsDet.optBoolean("cervicitis")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_cervicitis) + ", ";
                    }
                    if (findingsDet.has("excessDis") && findingsDet.optBoolean("excessDis")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_discharge) + ", ";
                    }
                    if (findingsDet.has("other")) {
                        findings += findingsDet.optString("other");
                    }
                }

                // The VIA object: each true flag adds its phrase. The result is written raw below,
                // and the label's visibility is not changed in this branch.
                if (selectedNotes.has("313")) {
                    JSONObject viaDet = examJson = selectedNotes.getJSONObject("313");
                    if (viaDet.has("via") && viaDet.optBoolean("via")) {
                        via += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_via) + ", ";
                    }
                    if (viaDet.has("suspecious") && viaDet.optBoolean("suspecious")) {
                        via += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_suspicious_cancer);
                    }
                }
                // Labels are only updated when their list is non-empty.
                if (!symptoms.isEmpty()) {
                    cervicalSymptoms.setText("\u2022" + " " + formatList(symptoms));
                    cervicalSymptoms.setVisibility(View.VISIBLE);
                }
                if (!findings.isEmpty()) {
                    cervicalExamination.setText("\u2022" + " " + formatList(findings));
                    cervicalExamination.setVisibility(View.VISIBLE);
                }

                cervicalVia.setText(via);
            } catch (JSONException e) {
                new ResponseError("JSON Exception ", e);
            }
        }
    }

    /**
     * Receives the object under "511" of the newest hypertension record. optString yields "" for a
     * missing key, and each setText fires the watcher from bindViews, which colours the value.
     */
    private void showBloodPressure(JSONObject bloodPressureJson) {
        hypertensionSystolic.setText(bloodPressureJson.optString("systlc"));
        hypertensionDiastolic.setText(bloodPressureJson.optString("dystlc"));
    }

    /**
     * Scratch object reassigned by the show*Symptoms methods. After a call it holds the last
     * nested finding object parsed.
     */
    JSONObject examJson;

    /**
     * Same two-form scheme as the breast version, with keys "111" (symptoms) and "112"
     * (examination), and a non-breaking space after each leading bullet.
     */
    private void showOralSymptoms(JSONObject selectedNotes, boolean isObj) {
        if (isObj) {
            // String form: the note text is formatted as it is.
            String findings = selectedNotes.optString("111");
            if (!findings.isEmpty()) {
                oralSymptoms.setText(formatList(selectedNotes.optString("111")));
                oralSymptoms.setVisibility(View.VISIBLE);
            }
            findings = selectedNotes.optString("112");
            if (!findings.isEmpty()) {
                oralExamination.setVisibility(View.VISIBLE);
                oralExamination.setText(formatList(selectedNotes.optString("112")));
            } else
                oralExamination.setVisibility(View.GONE);
        } else {
            try {
                String symptoms = "", findings = "";
                // Flag form: each true symptom flag adds its phrase, and the last one adds no
                // separator.
                if (selectedNotes.has("111")) {
                    examJson = selectedNotes.getJSONObject("111");
                    if (examJson.has("voice") && examJson.optBoolean("voice")) {
                        symptoms += MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_change_voice) + ", ";
                    }
                    if (examJson.has("diffOpening") && examJson.optBoolean("diffOpening")) {
                        symptoms += MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_difficulty_open_mouth) + ", ";
                    }
                    if (examJson.has("ulcer") && examJson.optBoolean("ulcer")) {
                        symptoms += MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_sour_ulcer) + ", ";
                    }
                    if (examJson.has("redPatch") && examJson.optBoolean("redPatch")) {
                        symptoms += MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_white_redpatch) + ", ";
                    }
                    if (examJson.has("spicyFood") && examJson.optBoolean("spicyFood")) {
                        symptoms += MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_spicy_food);
                    }
                }
                // The "112" object holds the examination flags. highlightMouthPatches reads the
                // matching *_details strings from the same object.
                if (selectedNotes.has("112")) {
                    examJson = selectedNotes.getJSONObject("112");
                    if (examJson.has("locked_jaw") && examJson.optBoolean("locked_jaw")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_oral_exam_lockedjaw) + ", ";
                    }
                    if (examJson.has("ulcer") && examJson.optBoolean("ulcer")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_oral_exam_ulcer) + ", ";
                    }
                    if (examJson.has("wpatch") && examJson.optBoolean("wpatch")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_oral_exam_patch_white) + ", ";
                    }
                    if (examJson.has("rpatch") && examJson.optBoolean("rpatch")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_oral_exam_patch_red) + ", ";
                    }
                    if (examJson.has("growth") && examJson.optBoolean("growth")) {
                        findings += MainActivity.getInstance2().getString(R.string.cancer_oral_exam_growth) + ", ";
                    }
                }
                if (!symptoms.isEmpty()) {
                    oralSymptoms.setVisibility(View.VISIBLE);
                    oralSymptoms.setText("\u2022" + "\u00A0" + formatList(symptoms));
                }
                // The trailing + "" changes nothing in the text.
                if (!findings.isEmpty()) {
                    oralExamination.setText("\u2022" + "\u00A0" + formatList(findings) + "");
                    oralExamination.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                new ResponseError("JSON Exception ", e);
            }
        }
    }

    /**
     * Turns a comma list into bullet lines, and callers add the first bullet. Example: "A, ,B,\n"
     * loses newlines and is trimmed to "A, ,B,". The sequence comma, whitespace, comma collapses
     * to "A,B,". The trailing comma is dropped, giving "A,B". Remaining commas become newline plus
     * bullet, so the result is "A\n•B".
     */
    private String formatList(String symptoms) {
        // Newlines are removed first so that text which already spans lines cannot add extra line
        // breaks beside the ones made below.
        symptoms = symptoms.replaceAll("\n", "").trim().replaceAll(",\\s+,", ",");
        if (symptoms.endsWith(","))
            symptoms = symptoms.substring(0, symptoms.length() - 1);
        // Spaces after a comma stay in place, so "X, Y" becomes "X\n• Y".
        return symptoms.replaceAll(",", "\n\u2022");
    }

    // Marks the mouth regions named in the latest oral examination and fills their detail labels
    private void highlightMouthPatches() {
        // Does nothing unless getView found an oral screening. Labels and descriptions are cleared
        // first, so a repeated expansion rebuilds the text instead of appending to the old text.
        try {
            if ((oralScreenings != null && oralScreenings.size() > 0)) {
                for (TextView detail : mouthDetails) {
                    detail.setText("");
                    detail.setContentDescription(null);
                }
                // Finds the health_record of the newest oral screening. Rows with ind_state 2 are
                // excluded. The explicit IS NULL keeps rows with no state, because in SQL a
                // comparison such as NULL != 2 is not true. Each trailing and() joins a clause to
                // the one added next.
                QueryBuilder<health_record, Integer> healthRecordQB = healthRecordDao.queryBuilder();
                Where<health_record, Integer> where = healthRecordQB.where();
                where.eq("individual_id", patient.getId()).and();
                where.raw("( ind_state IS NULL OR ind_state != 2)").and();
                where.eq("screening_id", oralScreenings.get(0).getId()).and();
                where.eq("screening_type_id", AppHelper.diseaseCodes.get("Oral"));
                List<health_record> healthRecords = healthRecordQB.query();
                // Only the first matching record is read. If the data column is null, the detail
                // fields keep their previous values.
                if (healthRecords != null && healthRecords.size() > 0) {
                    if (healthRecords.get(0).getData() != null) {
                        JSONObject healthJson = new JSONObject(healthRecords.get(0).getData());
                        if (healthJson.has("112")) {
                            JSONObject findingsJson = healthJson.getJSONObject("112");
                            // A details string is taken only when its flag is true. For example,
                            // {"ulcer":true,"ulcer_details":"Tongue, Palate"} sets ulcerDetails,
                            // while "ulcer":false leaves it as it was.
                            if (findingsJson.has("ulcer") && findingsJson.optBoolean("ulcer")) {
                                if (findingsJson.has("ulcer_details"))
                                    ulcerDetails = findingsJson.optString("ulcer_details");
                            }
                            if (findingsJson.has("wpatch") && findingsJson.optBoolean("wpatch")) {
                                if (findingsJson.has("wp_details"))
                                    wpDetails = findingsJson.optString("wp_details");
                            }
                            if (findingsJson.has("rpatch") && findingsJson.optBoolean("rpatch")) {
                                if (findingsJson.has("rp_details"))
                                    rpDetails = findingsJson.optString("rp_details");
                            }
                            if (findingsJson.has("growth") && findingsJson.optBoolean("growth")) {
                                if (findingsJson.has("growth_details"))
                                    growthDetails = findingsJson.optString("growth_details");
                            }
                        }
                    }
                }

                // Splits on commas; entries are trimmed in the loops below. For example, "Tongue,
                // Palate" becomes ["Tongue", " Palate"], and both match map keys after trimming.
                String[] ulcerArr = null, growthArr = null, wpArr = null, rpArr = null;
                if (ulcerDetails != null)
                    ulcerArr = ulcerDetails.trim().split(",");
                if (growthDetails != null)
                    growthArr = growthDetails.trim().split(",");
                if (wpDetails != null)
                    wpArr = wpDetails.trim().split(",");
                if (rpDetails != null)
                    rpArr = rpDetails.trim().split(",");

                // Findings are processed in the order ulcer, growth, red patch, white patch. Each
                // known code gets the red-dot background. An empty label takes the finding name as
                // both text and description. A filled label keeps its first name, gains " ..."
                // once, and its description grows. Example for Tongue with ulcer U and growth G:
                // "U"/"U", then "U ..."/"U ,G".
                if (ulcerArr != null && ulcerArr.length > 0) {
                    for (String point : ulcerArr) {
                        point = point.trim();
                        // Codes missing from the map, including an empty string from an empty
                        // details value, are skipped.
                        if (mouthPatchMap.containsKey(point)) {
                            mouthPatchMap.get(point).setBackgroundResource(R.drawable.lf1_red_dot);
                            if ((mouthDetailMap.get(point).getText().toString() != null && !mouthDetailMap.get(point).getText().toString().isEmpty())) {
                                String toBeSet = mouthDetailMap.get(point).getText().toString();
                                String fullString = mouthDetailMap.get(point).getContentDescription() == null ? "" : mouthDetailMap.get(point).getContentDescription().toString();
                                if (toBeSet.length() > 0) {
                                    // The "..." marker is also what the mouth-patch listener
                                    // checks before it shows the full description.
                                    if (!toBeSet.contains("...")) {
                                        mouthDetailMap.get(point).setContentDescription(fullString + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_ulcer));
                                        mouthDetailMap.get(point).setText(toBeSet + " ...");
                                    } else {
                                        mouthDetailMap.get(point).setContentDescription(fullString + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_ulcer));
                                    }
                                }
                            } else {
                                mouthDetailMap.get(point).setText(MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_ulcer));
                                mouthDetailMap.get(point).setContentDescription(MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_ulcer));
                            }
                            // Label visibility is set only for marked regions; unmarked labels
                            // keep their layout visibility.
                            mouthDetailMap.get(point).setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Same update as for ulcers, using the growth phrase.
                if (growthArr != null && growthArr.length > 0) {
                    for (String point : growthArr) {
                        point = point.trim();
                        if (mouthPatchMap.containsKey(point)) {
                            mouthPatchMap.get(point).setBackgroundResource(R.drawable.lf1_red_dot);
                            if ((mouthDetailMap.get(point).getText().toString() != null && !mouthDetailMap.get(point).getText().toString().isEmpty())) {
                                String toBeSet = mouthDetailMap.get(point).getText().toString();
                                String fullString = mouthDetailMap.get(point).getContentDescription() == null ? "" : mouthDetailMap.get(point).getContentDescription().toString();
                                if (toBeSet.length() > 0) {
                                    if (!toBeSet.contains("...")) {
                                        mouthDetailMap.get(point).setContentDescription(fullString + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_growth));
                                        mouthDetailMap.get(point).setText(toBeSet + " ...");
                                    } else {
                                        mouthDetailMap.get(point).setContentDescription(fullString + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_growth));
                                    }
                                }
                            } else {
                                mouthDetailMap.get(point).setText(MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_growth));
                                mouthDetailMap.get(point).setContentDescription(MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_growth));
                            }
                            mouthDetailMap.get(point).setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Same update, using the red-patch phrase.
                if (rpArr != null && rpArr.length > 0) {
                    for (String point : rpArr) {
                        point = point.trim();
                        if (mouthPatchMap.containsKey(point)) {
                            mouthPatchMap.get(point).setBackgroundResource(R.drawable.lf1_red_dot);
                            if ((mouthDetailMap.get(point).getText().toString() != null && !mouthDetailMap.get(point).getText().toString().isEmpty())) {
                                String toBeSet = mouthDetailMap.get(point).getText().toString();
                                String fullString = mouthDetailMap.get(point).getContentDescription() == null ? "" : mouthDetailMap.get(point).getContentDescription().toString();
                                if (toBeSet.length() > 0) {
                                    if (!toBeSet.contains("...")) {
                                        mouthDetailMap.get(point).setContentDescription(fullString + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_red));
                                        mouthDetailMap.get(point).setText(toBeSet + " ...");
                                    } else {
                                        mouthDetailMap.get(point).setContentDescription(fullString + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_red));
                                    }
                                }
                            } else {
                                mouthDetailMap.get(point).setText(MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_red));
                                mouthDetailMap.get(point).setContentDescription(MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_red));
                            }
                            mouthDetailMap.get(point).setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Same update, using the white-patch phrase, processed last so it never becomes a
                // region's visible first name unless it is the region's only finding.
                if (wpArr != null && wpArr.length > 0) {
                    for (String point : wpArr) {
                        point = point.trim();
                        if (mouthPatchMap.containsKey(point)) {
                            mouthPatchMap.get(point).setBackgroundResource(R.drawable.lf1_red_dot);
                            if ((mouthDetailMap.get(point).getText().toString() != null && !mouthDetailMap.get(point).getText().toString().isEmpty())) {
                                String toBeSet = mouthDetailMap.get(point).getText().toString();
                                String fullString = mouthDetailMap.get(point).getContentDescription() == null ? "" : mouthDetailMap.get(point).getContentDescription().toString();
                                if (toBeSet.length() > 0) {
                                    if (!toBeSet.contains("...")) {
                                        mouthDetailMap.get(point).setContentDescription(fullString + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_white));
                                        mouthDetailMap.get(point).setText(toBeSet + " ...");
                                    } else {
                                        mouthDetailMap.get(point).setContentDescription(fullString + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_white));
                                    }
                                }
                            } else {
                                mouthDetailMap.get(point).setText(MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_white));
                                mouthDetailMap.get(point).setContentDescription(MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_white));
                            }
                            mouthDetailMap.get(point).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Database errors are rethrown unchecked. A JSON error is passed to ResponseError, and
            // labels already updated keep their content.
            throw new RuntimeException(e);
        } catch (JSONException e) {
            new ResponseError("JSON Exception ", e);
        }
    }

    /**
     * Any check change on a breast point, on or off, shows that label's full description on a
     * raised translucent overlay with white text. After 4000 ms, elevation 0, a width of 2 ems, a
     * transparent background, black text and the short text are restored. The loop stops at the
     * first null toggle, so later points would get no listener.
     */
    private void setupRightToggleListeners() {
        for (int i = 0; rightToggles != null && i < rightToggles.length; i++) {
            if (rightToggles[i] == null) break;
            rightToggles[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The same index selects the label in rightDetails, which depends on both
                    // arrays sharing one order.
                    int index = indexOfRightToggle(buttonView);
                    String fulltext = null;
                    if (rightDetails[index].getText().toString() != null)
                        fulltext = rightDetails[index].getText().toString();
                    if (fulltext != null) {
                        String toTextSet = fulltext;
                        androidx.core.view.ViewCompat.setElevation(rightDetails[index], 10);
                        // While the description is shown, the label is widened to as many ems as
                        // the short text has characters.
                        rightDetails[index].setEms(fulltext.length());
                        rightDetails[index].setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.transculent));
                        rightDetails[index].setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
                        // For a point without findings the description was cleared by
                        // highlightBreastDetails, so the overlay shows empty text for the delay.
                        rightDetails[index].setText(rightDetails[index].getContentDescription());
                        // new Handler() binds to the looper of the calling thread, here the UI
                        // thread delivering the check event, so run() also executes on that
                        // thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                androidx.core.view.ViewCompat.setElevation(rightDetails[index], 0);
                                rightDetails[index].setEms(2);
                                rightDetails[index].setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.transparent));
                                rightDetails[index].setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
                                rightDetails[index].setText(toTextSet);
                            }
                        }, 4000);
                    }

                }
            });
        }
    }

    /**
     * Only labels with more than one finding, marked by "...", react. Their full description
     * replaces the text for 4000 ms, and then the short text returns. Single-finding labels
     * already show everything, so nothing changes for them.
     */
    private void setupMouthPatchListeners() {
        for (int i = 0; mouthPatches != null && i < mouthPatches.length; i++) {
            if (mouthPatches[i] == null) break;
            mouthPatches[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int index = indexOfMouthPatch(buttonView);
                    String fulltext = null;
                    if (mouthDetails[index].getText().toString() != null)
                        fulltext = mouthDetails[index].getText().toString();
                    // The "..." check also skips labels that are empty because no finding touched
                    // their region.
                    if (fulltext != null && fulltext.contains("...")) {
                        String toTextSet = mouthDetails[index].getText().toString();
                        // The description holds every finding joined by " ,", as built in
                        // highlightMouthPatches.
                        mouthDetails[index].setText(mouthDetails[index].getContentDescription());
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Restores the text captured when the toggle changed.
                                mouthDetails[index].setText(toTextSet);
                            }
                        }, 4000);
                    }
                }
            });
        }
    }

    /**
     * The context must be an Activity, because getView casts it to reach the layout inflater.
     */
    public SummaryFragment(Context context) {
        this.context = context;
    }

    // Builds the summary screen from the latest screening of each disease type
    @Override
    public View getView() {
        // Inflated with a null parent, so the view is returned unattached. patient and isMale are
        // set next because bindViews reads both.
        View summaryView = ((Activity) context).getLayoutInflater().inflate(R.layout.summary_screen, null);
        patient = PatientLandingFragment.getInstance().getCurrentIndividual();
        // A gender id of "M", in any letter case, marks a male; any other value keeps the
        // female-only sections.
        isMale = patient.getGender_id().equalsIgnoreCase("M") ? true : false;

        // Must come before the queries: it assigns screeningDao and healthRecordDao and the labels
        // the queries fill.
        bindViews(summaryView);
        try {
            // Sorted newest first by created_time descending, so element 0 is the latest
            // hypertension screening. Rows with ind_state 2 are left out, as in every query here.
            QueryBuilder<screening, Integer> screeningQB = screeningDao.queryBuilder();
            screeningQB.orderBy("created_time", false);
            Where<screening, Integer> where = screeningQB.where();
            where.eq("individual_id", patient.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Hypertension")).and().raw("( ind_state IS NULL OR ind_state != 2)");
            List<screening> hypertensionScreenings = screeningQB.query();

            // An empty result leaves the whole hypertension section at its layout defaults.
            if (hypertensionScreenings != null && hypertensionScreenings.size() > 0) {
                // Workflow action ids are compared as numbers with the "PHC Referred" action. Up
                // to and including it, the status comes from the screening's attribute id, mapped
                // back to its key in statusCodes. Beyond it, the status is the action's tablet
                // status. Both go through translateStatus. Example: if the referred id were 5, an
                // action id of 3 would use the attribute and 6 the tablet status.
                if (Integer.parseInt(hypertensionScreenings.get(0).getWorkflow_action_id().getId()) <= Integer.parseInt(AppHelper.workflowActions.get("PHC Referred").getId())) {
                    hypertensionStatus.setText(AppHelper.getInstance().translateStatus(AppHelper.getKeyForValue(AppHelper.statusCodes, hypertensionScreenings.get(0).getAttribute_id())));
                } else {
                    hypertensionStatus.setText(AppHelper.getInstance().translateStatus(hypertensionScreenings.get(0).getWorkflow_action_id().getTablet_status()));
                }
                hypertensionStatus.setVisibility(View.VISIBLE);
                String diagnosis, medicines = "";
                // A history of "0" is treated like no history, so treatment and diagnosis stay
                // blank.
                if (hypertensionScreenings.get(0).getAttribute_history() != null && !hypertensionScreenings.get(0).getAttribute_history().equals("0")) {
                    JSONObject inquiryNotes = new JSONObject(hypertensionScreenings.get(0).getAttribute_history());
                    JSONObject medication;
                    if (inquiryNotes.has("medicine")) {
                        JSONArray medicine = inquiryNotes.getJSONArray("medicine");
                        if (medicine != null) {
                            // Names are joined with trailing commas. For example,
                            // [{"name":"X"},{"name":"Y"}] gives "X,Y,". formatList turns that into
                            // "X\n•Y", shown as "•X\n•Y". Entries without a name are skipped.
                            for (int med = 0; med < medicine.length(); med++) {
                                medication = medicine.getJSONObject(med);
                                if (medication.has("name")) {
                                    medicines += medication.optString("name") + ",";
                                }
                            }
                        }
                    }
                    if (medicines != null && !medicines.isEmpty()) {
                        hypertensionTreatment.setText("\u2022" + formatList(medicines));
                    }
                    if (inquiryNotes.has("diagnosis")) {
                        diagnosis = inquiryNotes.optString("diagnosis");
                        // Commas in the diagnosis text become separate bullet lines.
                        hypertensionDiagnosis.setText("\u2022" + formatList(diagnosis));
                    }
                }
                // Loads the health_record belonging to this exact screening, with the same
                // ind_state filter as the screening query.
                QueryBuilder<health_record, Integer> healthRecordQB = healthRecordDao.queryBuilder();
                Where<health_record, Integer> recordWhere = healthRecordQB.where();
                recordWhere.eq("individual_id", patient.getId()).and();
                recordWhere.raw("( ind_state IS NULL OR ind_state != 2)").and();
                recordWhere.eq("screening_id", hypertensionScreenings.get(0).getId()).and();
                recordWhere.eq("screening_type_id", AppHelper.diseaseCodes.get("Hypertension"));
                List<health_record> healthRecords = healthRecordQB.query();
                if (healthRecords != null && healthRecords.size() > 0) {
                    JSONObject healthJson = new JSONObject(healthRecords.get(0).getData());
                    // getJSONObject throws if "511" is missing. That ends the shared try: the
                    // remaining disease sections are skipped, but the view is still returned.
                    showBloodPressure(healthJson.getJSONObject("511"));
                }
            }

            // A fresh builder is taken for each disease, so the previous where clause is not
            // carried over.
            screeningQB = screeningDao.queryBuilder();
            screeningQB.orderBy("created_time", false);
            where = screeningQB.where();
            where.eq("individual_id", patient.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Diabetes")).and().raw("( ind_state IS NULL OR ind_state != 2)");
            List<screening> diabetesScreenings = screeningQB.query();
            // Diabetes uses the same status, treatment and diagnosis steps as hypertension.
            if (diabetesScreenings != null && diabetesScreenings.size() > 0) {
                if (Integer.parseInt(diabetesScreenings.get(0).getWorkflow_action_id().getId()) <= Integer.parseInt(AppHelper.workflowActions.get("PHC Referred").getId())) {
                    diabetesStatus.setText(AppHelper.getInstance().translateStatus(AppHelper.getKeyForValue(AppHelper.statusCodes, diabetesScreenings.get(0).getAttribute_id())));
                } else {
                    diabetesStatus.setText(AppHelper.getInstance().translateStatus(diabetesScreenings.get(0).getWorkflow_action_id().getTablet_status()));
                }
                diabetesStatus.setVisibility(View.VISIBLE);
                String diagnosis, medicines = "";
                if (diabetesScreenings.get(0).getAttribute_history() != null && !diabetesScreenings.get(0).getAttribute_history().equals("0")) {
                    JSONObject inquiryNotes = new JSONObject(diabetesScreenings.get(0).getAttribute_history());
                    JSONObject medication;
                    if (inquiryNotes.has("medicine")) {
                        JSONArray medicine = inquiryNotes.getJSONArray("medicine");
                        if (medicine != null) {
                            for (int med = 0; med < medicine.length(); med++) {
                                medication = medicine.getJSONObject(med);
                                if (medication.has("name")) {
                                    medicines += medication.optString("name") + ",";
                                }
                            }
                        }
                    }
                    if (medicines != null && !medicines.isEmpty()) {
                        diabetesTreatment.setText("\u2022" + formatList(medicines));
                    }
                    if (inquiryNotes.has("diagnosis")) {
                        diagnosis = inquiryNotes.optString("diagnosis");
                        diabetesDiagnosis.setText("\u2022" + formatList(diagnosis));
                    }
                }
                QueryBuilder<health_record, Integer> healthRecordQB = healthRecordDao.queryBuilder();
                Where<health_record, Integer> recordWhere = healthRecordQB.where();
                recordWhere.eq("individual_id", patient.getId()).and();
                recordWhere.raw("( ind_state IS NULL OR ind_state != 2)").and();
                recordWhere.eq("screening_id", diabetesScreenings.get(0).getId()).and();
                recordWhere.eq("screening_type_id", AppHelper.diseaseCodes.get("Diabetes"));
                List<health_record> healthRecords = healthRecordQB.query();
                if (healthRecords != null && healthRecords.size() > 0) {
                    JSONObject healthJson = new JSONObject(healthRecords.get(0).getData());
                    // As with "511" above, a missing "611" stops the sections that follow.
                    showBloodGlucose(healthJson.getJSONObject("611"));
                }
            }

            screeningQB = screeningDao.queryBuilder();
            screeningQB.orderBy("created_time", false);
            where = screeningQB.where();
            where.eq("individual_id", patient.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Oral")).and().raw("( ind_state IS NULL OR ind_state != 2)");
            // Kept in a field because the oral expand button later highlights element 0.
            oralScreenings = screeningQB.query();
            if (oralScreenings != null && oralScreenings.size() > 0) {
                if (Integer.parseInt(oralScreenings.get(0).getWorkflow_action_id().getId()) <= Integer.parseInt(AppHelper.workflowActions.get("PHC Referred").getId())) {
                    oralStatus.setText(AppHelper.getInstance().translateStatus(AppHelper.getKeyForValue(AppHelper.statusCodes, oralScreenings.get(0).getAttribute_id())));
                } else {
                    oralStatus.setText(AppHelper.getInstance().translateStatus(oralScreenings.get(0).getWorkflow_action_id().getTablet_status()));
                }
                oralStatus.setVisibility(View.VISIBLE);
                String diagnosis, medicines = "";
                if (oralScreenings.get(0).getAttribute_history() != null && !oralScreenings.get(0).getAttribute_history().equals("0")) {
                    JSONObject inquiryNotes = new JSONObject(oralScreenings.get(0).getAttribute_history());
                    JSONObject medication;
                    if (inquiryNotes.has("medicine")) {
                        JSONArray medicine = inquiryNotes.getJSONArray("medicine");
                        if (medicine != null) {
                            for (int med = 0; med < medicine.length(); med++) {
                                medication = medicine.getJSONObject(med);
                                if (medication.has("name")) {
                                    medicines += medication.optString("name") + ",";
                                }
                            }
                        }
                    }
                    if (medicines != null && !medicines.isEmpty()) {
                        oralTreatment.setText("\u2022" + formatList(medicines));
                    }
                    if (inquiryNotes.has("diagnosis")) {
                        diagnosis = inquiryNotes.optString("diagnosis");
                        oralDiagnosis.setText("\u2022" + formatList(diagnosis));
                    }
                }

                // Notes from NcdScreeningFragment take precedence. A non-empty note 1 is parsed
                // and shown in string form, and the stored health_record is not read. The newest
                // oral record is loaded and its flag objects rendered only when no note exists.
                if (NcdScreeningFragment.getInstance() != null && NcdScreeningFragment.getInstance().getNote(1) != null && !NcdScreeningFragment.getInstance().getNote(1).isEmpty()) {
                    showOralSymptoms(new JSONObject(NcdScreeningFragment.getInstance().getNote(1)), true);
                } else {
                    QueryBuilder<health_record, Integer> healthRecordQB = healthRecordDao.queryBuilder();
                    Where<health_record, Integer> recordWhere = healthRecordQB.where();
                    recordWhere.eq("individual_id", patient.getId()).and();
                    recordWhere.raw("( ind_state IS NULL OR ind_state != 2)").and();
                    recordWhere.eq("screening_id", oralScreenings.get(0).getId()).and();
                    recordWhere.eq("screening_type_id", AppHelper.diseaseCodes.get("Oral"));
                    List<health_record> healthRecords = healthRecordQB.query();
                    if (healthRecords != null && healthRecords.size() > 0) {
                        JSONObject healthJson = new JSONObject(healthRecords.get(0).getData());
                        showOralSymptoms((JSONObject) healthJson, false);
                    }
                }
            }

            screeningQB = screeningDao.queryBuilder();
            screeningQB.orderBy("created_time", false);
            where = screeningQB.where();
            where.eq("individual_id", patient.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Breast")).and().raw("( ind_state IS NULL OR ind_state != 2)");
            // Kept in a field for highlightBreastDetails, which the breast expand button calls.
            breastScreenings = screeningQB.query();
            if (breastScreenings != null && breastScreenings.size() > 0) {
                if (Integer.parseInt(breastScreenings.get(0).getWorkflow_action_id().getId()) <= Integer.parseInt(AppHelper.workflowActions.get("PHC Referred").getId())) {
                    breastStatus.setText(AppHelper.getInstance().translateStatus(AppHelper.getKeyForValue(AppHelper.statusCodes, breastScreenings.get(0).getAttribute_id())));
                } else {
                    breastStatus.setText(AppHelper.getInstance().translateStatus(breastScreenings.get(0).getWorkflow_action_id().getTablet_status()));
                }
                breastStatus.setVisibility(View.VISIBLE);
                String diagnosis, medicines = "";
                if (breastScreenings.get(0).getAttribute_history() != null && !breastScreenings.get(0).getAttribute_history().equals("0")) {
                    JSONObject inquiryNotes = new JSONObject(breastScreenings.get(0).getAttribute_history());
                    JSONObject medication;
                    if (inquiryNotes.has("medicine")) {
                        JSONArray medicine = inquiryNotes.getJSONArray("medicine");
                        if (medicine != null) {
                            for (int med = 0; med < medicine.length(); med++) {
                                medication = medicine.getJSONObject(med);
                                if (medication.has("name")) {
                                    medicines += medication.optString("name") + ",";
                                }
                            }
                        }
                    }
                    if (medicines != null && !medicines.isEmpty()) {
                        breastTreatment.setText("\u2022" + formatList(medicines));
                    }
                    if (inquiryNotes.has("diagnosis")) {
                        diagnosis = inquiryNotes.optString("diagnosis");
                        breastDiagnosis.setText("\u2022" + formatList(diagnosis));
                    }
                }

                // Note 2 plays the same role for the breast section as note 1 does for oral.
                if (NcdScreeningFragment.getInstance() != null && NcdScreeningFragment.getInstance().getNote(2) != null && !NcdScreeningFragment.getInstance().getNote(2).isEmpty()) {
                    showBreastSymptoms(new JSONObject(NcdScreeningFragment.getInstance().getNote(2)), true);
                } else {

                    // Fallback to the stored breast record, rendered from its flag objects.
                    QueryBuilder<health_record, Integer> healthRecordQB = healthRecordDao.queryBuilder();
                    Where<health_record, Integer> recordWhere = healthRecordQB.where();
                    recordWhere.eq("individual_id", patient.getId()).and();
                    recordWhere.raw("( ind_state IS NULL OR ind_state != 2)").and();
                    recordWhere.eq("screening_id", breastScreenings.get(0).getId()).and();
                    recordWhere.eq("screening_type_id", AppHelper.diseaseCodes.get("Breast"));
                    List<health_record> healthRecords = healthRecordQB.query();
                    if (healthRecords != null && healthRecords.size() > 0) {
                        JSONObject healthJson = new JSONObject(healthRecords.get(0).getData());
                        showBreastSymptoms((JSONObject) healthJson, false);
                    }
                }
            }

            screeningQB = screeningDao.queryBuilder();
            screeningQB.orderBy("created_time", false);
            where = screeningQB.where();
            where.eq("individual_id", patient.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Cervical")).and().raw("( ind_state IS NULL OR ind_state != 2)");
            // Cervical screenings are only needed here, so they stay local.
            List<screening> cervicalScreenings = screeningQB.query();
            if (cervicalScreenings != null && cervicalScreenings.size() > 0) {
                if (Integer.parseInt(cervicalScreenings.get(0).getWorkflow_action_id().getId()) <= Integer.parseInt(AppHelper.workflowActions.get("PHC Referred").getId())) {
                    cervicalStatus.setText(AppHelper.getInstance().translateStatus(AppHelper.getKeyForValue(AppHelper.statusCodes, cervicalScreenings.get(0).getAttribute_id())));
                } else {
                    cervicalStatus.setText(AppHelper.getInstance().translateStatus(cervicalScreenings.get(0).getWorkflow_action_id().getTablet_status()));
                }
                cervicalStatus.setVisibility(View.VISIBLE);
                String diagnosis, medicines = "";
                if (cervicalScreenings.get(0).getAttribute_history() != null && !cervicalScreenings.get(0).getAttribute_history().equals("0")) {
                    JSONObject inquiryNotes = new JSONObject(cervicalScreenings.get(0).getAttribute_history());
                    JSONObject medication;
                    if (inquiryNotes.has("medicine")) {
                        JSONArray medicine = inquiryNotes.getJSONArray("medicine");
                        if (medicine != null) {
                            for (int med = 0; med < medicine.length(); med++) {
                                medication = medicine.getJSONObject(med);
                                if (medication.has("name")) {
                                    medicines += medication.optString("name") + ",";
                                }
                            }
                        }
                    }
                    if (medicines != null && !medicines.isEmpty()) {
                        cervicalTreatment.setText("\u2022" + formatList(medicines));
                    }
                    if (inquiryNotes.has("diagnosis")) {
                        diagnosis = inquiryNotes.optString("diagnosis");
                        cervicalDiagnosis.setText("\u2022" + formatList(diagnosis));
                    }
                }

                // Note 3 covers the cervical section in the same way.
                if (NcdScreeningFragment.getInstance() != null && NcdScreeningFragment.getInstance().getNote(3) != null && !NcdScreeningFragment.getInstance().getNote(3).isEmpty()) {
                    showCervicalSymptoms(new JSONObject(NcdScreeningFragment.getInstance().getNote(3)), true);
                } else {

                    QueryBuilder<health_record, Integer> healthRecordQB = healthRecordDao.queryBuilder();
                    Where<health_record, Integer> recordWhere = healthRecordQB.where();
                    recordWhere.eq("individual_id", patient.getId()).and();
                    recordWhere.raw("( ind_state IS NULL OR ind_state != 2)").and();
                    recordWhere.eq("screening_id", cervicalScreenings.get(0).getId()).and();
                    recordWhere.eq("screening_type_id", AppHelper.diseaseCodes.get("Cervical"));
                    List<health_record> healthRecords = healthRecordQB.query();
                    if (healthRecords != null && healthRecords.size() > 0) {
                        JSONObject healthJson = new JSONObject(healthRecords.get(0).getData());
                        showCervicalSymptoms((JSONObject) healthJson, false);
                    }
                }
            }

        } catch (SQLException e) {
            // Database errors propagate unchecked. A JSON error is passed to ResponseError and the
            // partly filled view is still returned.
            throw new RuntimeException(e);
        } catch (JSONException e) {
            new ResponseError("JSON Exception ", e);
        }
        return summaryView;
    }

    /**
     * Called by the breast expand button; needs getView to have filled breastScreenings. Clears
     * all 26 labels and reads the newest breast record's "212" findings. It then marks the listed
     * points for retraction, dimpling, ulcer, discharge and lump, in that order, using the same
     * text scheme as the mouth map.
     */
    public void highlightBreastDetails() {
        try {
            if ((breastScreenings != null && breastScreenings.size() > 0)) {
                // Clearing text and description here prevents repeated expansions from appending
                // findings twice.
                for (TextView detail : rightDetails) {
                    detail.setText("");
                    detail.setContentDescription(null);
                }
                QueryBuilder<health_record, Integer> healthRecordQB = healthRecordDao.queryBuilder();
                Where<health_record, Integer> where = healthRecordQB.where();
                where.eq("individual_id", patient.getId()).and();
                where.raw("( ind_state IS NULL OR ind_state != 2)").and();
                where.eq("screening_id", breastScreenings.get(0).getId()).and();
                where.eq("screening_type_id", AppHelper.diseaseCodes.get("Breast"));
                List<health_record> healthRecords = healthRecordQB.query();
                // Each array stays null unless its flag is true and its details key exists. For
                // example, {"lump":true,"lump_details":"R3, L1"} gives ["R3", " L1"], which is
                // trimmed below to R3 and L1.
                String[] lumpArr = null, retractionArr = null, dimplingArr = null, ulcerArr = null, dischargeArr = null;
                if ((healthRecords != null && healthRecords.size() > 0)) {
                    // A record with null data marks nothing, and the labels stay cleared.
                    if (healthRecords.get(0).getData() != null) {
                        JSONObject healthJson = new JSONObject(healthRecords.get(0).getData());
                        if (healthJson.has("212")) {
                            JSONObject findingsJson = healthJson.getJSONObject("212");

                            if (findingsJson.has("lump") && findingsJson.optBoolean("lump")) {
                                if (findingsJson.has("lump_details"))
                                    lumpArr = findingsJson.optString("lump_details").trim().split(",");
                            }
                            if (findingsJson.has("retraction") && findingsJson.optBoolean("retraction")) {
                                if (findingsJson.has("retraction_details"))
                                    retractionArr = findingsJson.optString("retraction_details").trim().split(",");
                            }
                            if (findingsJson.has("dimpling") && findingsJson.optBoolean("dimpling")) {
                                if (findingsJson.has("dimpling_details"))
                                    dimplingArr = findingsJson.optString("dimpling_details").trim().split(",");
                            }
                            if (findingsJson.has("ulcer") && findingsJson.optBoolean("ulcer")) {
                                if (findingsJson.has("ulcer_details"))
                                    ulcerArr = findingsJson.optString("ulcer_details").trim().split(",");
                            }
                            if (findingsJson.has("discharge") && findingsJson.optBoolean("discharge")) {
                                if (findingsJson.has("discharge_details"))
                                    dischargeArr = findingsJson.optString("discharge_details").trim().split(",");
                            }
                        }
                    }
                }

                // Retraction comes first, so a point with both retraction and lump shows the
                // retraction name plus " ..." and lists both in its description.
                if (retractionArr != null && retractionArr.length > 0) {
                    for (String point : retractionArr) {
                        point = point.trim();
                        if (rightLeftToggleMap.containsKey(point)) {
                            rightLeftToggleMap.get(point).setBackgroundResource(R.drawable.lf1_red_dot);
                            // An empty label takes this finding as its first name; a filled one
                            // only gains " ..." once and a longer description.
                            if ((rightLeftDetailMap.get(point).getText().toString() != null && rightLeftDetailMap.get(point).getText().toString().length() > 0)) {
                                String toBeSet = rightLeftDetailMap.get(point).getText().toString();
                                String fullString = rightLeftDetailMap.get(point).getContentDescription() == null ? "" : rightLeftDetailMap.get(point).getContentDescription().toString();
                                if (toBeSet.length() > 0) {
                                    if (!toBeSet.contains("...")) {
                                        rightLeftDetailMap.get(point).setContentDescription(fullString + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction));
                                        rightLeftDetailMap.get(point).setText(toBeSet + " ...");
                                    } else {
                                        rightLeftDetailMap.get(point).setContentDescription(fullString + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction));
                                    }
                                }
                            } else {
                                rightLeftDetailMap.get(point).setText(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction));
                                rightLeftDetailMap.get(point).setContentDescription(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction));
                            }
                            rightLeftDetailMap.get(point).setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Same update, using the dimpling phrase.
                if (dimplingArr != null && dimplingArr.length > 0) {
                    for (String point : dimplingArr) {
                        point = point.trim();
                        if (rightLeftToggleMap.containsKey(point)) {
                            rightLeftToggleMap.get(point).setBackgroundResource(R.drawable.lf1_red_dot);
                            if ((rightLeftDetailMap.get(point).getText().toString() != null && rightLeftDetailMap.get(point).getText().toString().length() > 0)) {
                                String toBeSet = rightLeftDetailMap.get(point).getText().toString();
                                String fullString = rightLeftDetailMap.get(point).getContentDescription() == null ? "" : rightLeftDetailMap.get(point).getContentDescription().toString();
                                if (toBeSet.length() > 0) {
                                    if (!toBeSet.contains("...")) {
                                        rightLeftDetailMap.get(point).setContentDescription(fullString + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling));
                                        rightLeftDetailMap.get(point).setText(toBeSet + " ...");
                                    } else {
                                        rightLeftDetailMap.get(point).setContentDescription(fullString + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling));
                                    }
                                }
                            } else {
                                rightLeftDetailMap.get(point).setText(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling));
                                rightLeftDetailMap.get(point).setContentDescription(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling));
                            }
                            rightLeftDetailMap.get(point).setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Same update, using the breast ulcer phrase.
                if (ulcerArr != null && ulcerArr.length > 0) {
                    for (String point : ulcerArr) {
                        point = point.trim();
                        if (rightLeftToggleMap.containsKey(point)) {
                            rightLeftToggleMap.get(point).setBackgroundResource(R.drawable.lf1_red_dot);
                            if ((rightLeftDetailMap.get(point).getText().toString() != null && rightLeftDetailMap.get(point).getText().toString().length() > 0)) {
                                String toBeSet = rightLeftDetailMap.get(point).getText().toString();
                                String fullString = rightLeftDetailMap.get(point).getContentDescription() == null ? "" : rightLeftDetailMap.get(point).getContentDescription().toString();
                                if (toBeSet.length() > 0) {
                                    if (!toBeSet.contains("...")) {
                                        rightLeftDetailMap.get(point).setContentDescription(fullString + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer));
                                        rightLeftDetailMap.get(point).setText(toBeSet + " ...");
                                    } else {
                                        rightLeftDetailMap.get(point).setContentDescription(fullString + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer));
                                    }
                                }
                            } else {
                                rightLeftDetailMap.get(point).setText(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer));
                                rightLeftDetailMap.get(point).setContentDescription(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer));
                            }
                            rightLeftDetailMap.get(point).setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Same update, using the discharge phrase.
                if (dischargeArr != null && dischargeArr.length > 0) {
                    for (String point : dischargeArr) {
                        point = point.trim();
                        if (rightLeftToggleMap.containsKey(point)) {
                            rightLeftToggleMap.get(point).setBackgroundResource(R.drawable.lf1_red_dot);
                            if ((rightLeftDetailMap.get(point).getText().toString() != null && rightLeftDetailMap.get(point).getText().toString().length() > 0)) {
                                String toBeSet = rightLeftDetailMap.get(point).getText().toString();
                                String fullString = rightLeftDetailMap.get(point).getContentDescription() == null ? "" : rightLeftDetailMap.get(point).getContentDescription().toString();
                                if (toBeSet.length() > 0) {
                                    if (!toBeSet.contains("...")) {
                                        rightLeftDetailMap.get(point).setContentDescription(fullString + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge));
                                        rightLeftDetailMap.get(point).setText(toBeSet + " ...");
                                    } else {
                                        rightLeftDetailMap.get(point).setContentDescription(fullString + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge));
                                    }
                                }
                            } else {
                                rightLeftDetailMap.get(point).setText(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge));
                                rightLeftDetailMap.get(point).setContentDescription(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge));
                            }
                            rightLeftDetailMap.get(point).setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Lump is applied last, so it is the visible name only on points with no other
                // finding.
                if (lumpArr != null && lumpArr.length > 0) {
                    for (String point : lumpArr) {
                        point = point.trim();
                        if (rightLeftToggleMap.containsKey(point)) {
                            rightLeftToggleMap.get(point).setBackgroundResource(R.drawable.lf1_red_dot);
                            if ((rightLeftDetailMap.get(point).getText().toString() != null && rightLeftDetailMap.get(point).getText().toString().length() > 0)) {
                                String toBeSet = rightLeftDetailMap.get(point).getText().toString();
                                String fullString = rightLeftDetailMap.get(point).getContentDescription() == null ? "" : rightLeftDetailMap.get(point).getContentDescription().toString();
                                if (toBeSet.length() > 0) {
                                    if (!toBeSet.contains("...")) {
                                        rightLeftDetailMap.get(point).setContentDescription(fullString + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump));
                                        rightLeftDetailMap.get(point).setText(toBeSet + " ...");
                                    } else {
                                        rightLeftDetailMap.get(point).setContentDescription(fullString + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump));
                                    }
                                }
                            } else {
                                rightLeftDetailMap.get(point).setText(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump));
                                rightLeftDetailMap.get(point).setContentDescription(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump));
                            }
                            rightLeftDetailMap.get(point).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Both exception types end the method without rethrowing; labels updated before the
            // failure keep their new content.
            e.getMessage();
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * Tapping a label directly gives the same 4-second overlay as toggling its point. Each
     * listener captures its own TextView, so no index lookup is needed. The loop stops at the
     * first null label.
     */
    public void setupRightDetailClickListeners() {
        for (int i = 0; rightDetails != null && i < rightDetails.length; i++) {
            if (rightDetails[i] == null) break;
            TextView view = rightDetails[i];
            rightDetails[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String fulltext = null;
                    if (view.getText().toString() != null)
                        fulltext = view.getText().toString();
                    if (fulltext != null) {
                        String toTextSet = fulltext;
                        androidx.core.view.ViewCompat.setElevation(view, 10);
                        view.setEms(fulltext.length());
                        view.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.transculent));
                        view.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
                        // Shows the full finding list stored as the content description by
                        // highlightBreastDetails.
                        view.setText(view.getContentDescription());
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                androidx.core.view.ViewCompat.setElevation(view, 0);
                                view.setEms(2);
                                // After 4000 ms the label's normal look returns, and the short
                                // text captured at tap time is written back.
                                view.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.transparent));
                                view.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
                                view.setText(toTextSet);
                            }
                        }, 4000);
                    }
                }
            });
        }
    }

    /**
     * Containers for the two maps, shown and hidden by the expand and collapse labels set up in
     * bindViews.
     */
    LinearLayout oralImageLayout, breastImageLayout;

    /**
     * Receives the object under "611" of the newest diabetes record. The "fstngBldSgr" value goes
     * into diabetesRbs, where the watcher colours 120 or more red.
     */
    private void showBloodGlucose(JSONObject bloodGlucose) {
        diabetesRbs.setText(bloodGlucose.optString("fstngBldSgr"));
    }

    /**
     * Inflates patient_landing_page into the given container; the summary layout is produced
     * separately by getView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.patient_landing_page, container, false);
    }
}
