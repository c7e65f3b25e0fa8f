/*
 * Runs the breast-examination step of a screening flow. It inflates the layout, loads the newest
 * breast screening and its health record for the current individual, restores any saved findings
 * into radio buttons and body-patch toggles, and writes them back as JSON on save. Each finding
 * answered yes is added to a spinner, and the spinner's selection decides which finding a tapped
 * patch belongs to; the shared field currentExamType names that finding while the small per-patch
 * summary markers are updated. Patch taps append or remove labels such as "R3" in one detail text
 * view per finding, and those detail texts are both saved and used to re-check patches. createView
 * must run first, because bindViews fills every field and wires every listener the other methods
 * rely on. Saving validates, builds JSON, compares it with the loaded data, and persists inside a
 * database transaction only when something changed.
 */
package app.alvarex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.help.PatientLandingFragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.SwipeTouchListener;
import app.util.AppHelper;

import app.dialog.SnomedMapper;

import app.log.ResponseError;

import txn.TxnNumbers;
import txn.TxnManager;

/**
 * Not an Android View subclass: it holds references into one inflated layout plus the loaded
 * database rows, so one instance serves one screen and is usable only after createView.
 */
public class AlvaRexView{

    /**
     * Cast to Activity in createView to reach its layout inflater, so the context passed in must
     * be an Activity; it is also used for toasts and string lookups.
     */
    private Context context;
    private Button saveButton;
    /**
     * Yes/No pairs, one per finding, each pair sitting in one RadioGroup, plus the sbe pair;
     * checking No unchecks Yes, so both listeners of a pair fire on one tap.
     */
    private RadioButton lumpYes, lumpNo, ulcerYes, ulcerNo, dischargeYes, dischargeNo,
            retractionYes, retractionNo, dimplingYes, dimplingNo, sbeYes, sbeNo;
    /**
     * refusedBox clears and disables every finding input when checked; the swelling boxes are
     * plain on/off flags saved as "L" and "R".
     */
    private CheckBox refusedBox, swellingLeft, swellingRight;
    /**
     * The *Value views hold a comma-separated list of patch labels per finding, such as "R1,L2";
     * saveRecord stores them as the *_details fields and validationError requires them to be
     * non-empty for a yes answer.
     */
    private TextView lumpValue, ulcerValue, dischargeValue, retractionValue, dimplingValue, lumpLabel,
            retractionLabel, dimplingLabel, ulcerLabel, dischargeLabel, swellingLabel, remarksLabel;
    private TextView leftTab, rightTab;
    private ConstraintLayout leftPanel, rightPanel, imageLayout;
    private RadioGroup lumpGroup, retractionGroup, ulcerGroup, dischargeGroup, dimplingGroup;
    /**
     * 26 toggles: right patches 1 to 13 at indexes 0 to 12 and left patches 1 to 13 at indexes 13
     * to 25. Index i here matches index i in summaryButtons and summaryViews.
     */
    private ToggleButton[] patchButtons;
    /**
     * Each view's text shows one finding, or the first one followed by " ...", while its content
     * description holds the full comma-separated list of findings marked on that patch.
     */
    private TextView[] summaryViews;
    private ToggleButton[] summaryButtons;
    /**
     * Kept as fields because resetPatches makes these two visible again after hiding all the
     * others.
     */
    private ToggleButton rightPatch13,leftPatch13;
    /**
     * Maps each patch toggle to its label ("R1".."R13", "L1".."L13"); onPatchClicked writes these
     * labels into detail text and checkPatches maps them back to toggles.
     */
    private Map<ToggleButton, String> patchLabels = new HashMap<>();

    // Data from DB to UI
    private JSONObject examData;
    /**
     * Either the newest stored record for the screening or a new one built in createView; it stays
     * null when no matching screening is found.
     */
    private health_record healthRecord;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    /**
     * The newest non-excluded breast screening for the individual; its workflow action also drives
     * the status text shown in createView.
     */
    private screening screening;
    private individual individual;
    /**
     * True only while restoreExam runs, so the finding handlers that fire from its setChecked
     * calls skip their "currently showing" toasts.
     */
    private boolean restoring = false;
    /**
     * Built by saveRecord from the checked findings, joined with commas, and stored in the
     * screening note under "212"; the lump branch assigns it and each later branch appends to it.
     */
    private String summaryText = "";
    //Data from UI to DB
    private JSONObject examRecord = new JSONObject();
    // Spinner for updating UI
    private Spinner examSpinner;
    /**
     * Backed by a mutable ArrayList so add, remove and sort work. Position 0 always holds
     * "--Select--", and each finding answered yes is inserted and sorted behind it.
     */
    private ArrayAdapter<String> spinnerAdapter;
    /**
     * Set while populatePatches unchecks toggles for display, so onPatchStateChanged consumes the
     * flag instead of removing the finding from that patch's summary marker.
     */
    private boolean suppressSelection = false;
    private View rightBar;
    private View leftBar;
    private EditText remarksInput;
    /**
     * The finding name that summary marker updates apply to; set by the spinner listener and by
     * every yes/no handler, and "" while the placeholder is selected.
     */
    private String currentExamType = "";
    /**
     * Taken from SnomedMapper.isEhrEnabled in createView; when true, loaded data passes through
     * the code map and saved data through the term map.
     */
    private boolean legacyMode = false;

    /**
     * Table names read from the ORMLite entity configuration; healthRecordTable is the key
     * syncRecord reports to TxnManager and the table passed to nextTxnNumbers.
     */
    String screeningTable = DatabaseTableConfig.extractTableName(screening.class);
    String healthRecordTable = DatabaseTableConfig.extractTableName(health_record.class);
    boolean reserved = false;
    /**
     * Set by syncRecord when the new JSON differs from the loaded exam data; persistExam writes
     * nothing while it is false.
     */
    boolean dirty = false;

    /**
     * Only stores the context; views, DAOs and records are set up later in createView.
     */
    AlvaRexView(Context ctx){
        context = ctx;
    }

    /**
     * Compares the JSON built from the UI with the loaded exam data and reports 1 for the
     * health-record table when they differ, 0 otherwise, then hands that count to TxnManager for
     * this individual. If the comparison throws JSONException, the count stays 0 and dirty is left
     * unchanged. Example: an unchanged exam reports {healthRecordTable: 0} and leaves dirty false.
     */
    private void syncRecord(JSONObject local, JSONObject remote) {
        LinkedHashMap<String, Integer> localTxn = new LinkedHashMap<>();
        int changed = 0;
        try {
            if (!AppHelper.jsonEquals(local, remote)) {
                dirty = true;
                changed = 1;
            }
        } catch (JSONException e) {
            e.getMessage();
        }
        // The map holds one entry; the LinkedHashMap type matches what updateTxnCounts takes.
        localTxn.put(healthRecordTable, changed);
        TxnManager.getInstance().updateTxnCounts(individual.getId(), localTxn);
    }

    /**
     * Returns the display name of the first finding answered yes that has no patch selected,
     * checking lump, retraction, dimpling, ulcer and discharge in that order, or "" when all are
     * complete. Example: lump answered yes with lumpValue "," strips to "" and returns the lump
     * string even if other findings are also incomplete.
     */
    private String validationError() {
        if (lumpYes.isChecked() && lumpValue.getText().toString().replaceAll(",","").isEmpty()) {
            return MainActivity.getInstance2().getString(R.string.cancer_breast_exam_lump);
        }
        if (retractionYes.isChecked() && retractionValue.getText().toString().replaceAll(",","").isEmpty()) {
            return MainActivity.getInstance2().getString(R.string.cancer_breast_exam_nipple_retraction);
        }
        if (dimplingYes.isChecked() && dimplingValue.getText().toString().replaceAll(",","").isEmpty()) {
            return MainActivity.getInstance2().getString(R.string.cancer_breast_exam_skin_dimpling);
        }
        if (ulcerYes.isChecked() && ulcerValue.getText().toString().replaceAll(",","").isEmpty()) {
            return MainActivity.getInstance2().getString(R.string.cancer_breast_exam_ulcer);
        }
        if (dischargeYes.isChecked() && dischargeValue.getText().toString().replaceAll(",","").isEmpty()) {
            return MainActivity.getInstance2().getString(R.string.cancer_breast_exam_discharge);
        }
        // onSaveClicked treats this empty string as success and saves.
        return "";
    }

    /**
     * Makes a restored exam read-only: disables every input, the refused box and the spinner.
     * Selecting position 0 makes the spinner listener hide all patches. The save and back buttons
     * are not touched here.
     */
    private void disableFields() {
        refusedBox.setEnabled(false);
        refusedBox.setClickable(false);
        sbeYes.setEnabled(false);
        sbeNo.setEnabled(false);
        examSpinner.setEnabled(false);
        examSpinner.setSelection(0);
        lumpYes.setEnabled(false);
        lumpNo.setEnabled(false);
        swellingLeft.setEnabled(false);
        swellingLeft.setClickable(false);
        swellingRight.setEnabled(false);
        swellingRight.setClickable(false);
        retractionYes.setEnabled(false);
        retractionNo.setEnabled(false);
        ulcerYes.setEnabled(false);
        ulcerNo.setEnabled(false);
        dischargeYes.setEnabled(false);
        dischargeNo.setEnabled(false);
        dimplingYes.setEnabled(false);
        dimplingNo.setEnabled(false);
        remarksInput.setEnabled(false);
    }

    /**
     * Shows one breast panel and hides the other, switching the tab text colour and underline bar
     * colour to match; true selects the right side.
     */
    private void showTab(boolean rightVisible) {
        if(rightVisible) {
            leftPanel.setVisibility(View.GONE);
            leftTab.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.lebel_color));
            leftBar.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
            rightPanel.setVisibility(View.VISIBLE);
            rightTab.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
            rightBar.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        } else {
            rightPanel.setVisibility(View.GONE);
            rightTab.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.lebel_color));
            rightBar.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
            leftPanel.setVisibility(View.VISIBLE);
            leftTab.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
            leftBar.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        }
    }

    /**
     * Hides and unchecks all 26 patches, then shows only the two patch-13 toggles. When called
     * from populatePatches the toggles are already unchecked, so no change listener fires here.
     */
    private void resetPatches() {
        for (ToggleButton button : patchButtons) {
            button.setVisibility(View.INVISIBLE);
            button.setChecked(false);
        }
        rightPatch13.setVisibility(View.VISIBLE);
        leftPatch13.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up every view in the inflated layout and wires all listeners. The patch and summary
     * arrays must be built before bindPatchListeners and bindSummaryListeners run, and the detail
     * views are cleared before any check listener can fire. remarksInput and refusedBox are bound
     * last and used only from later callbacks.
     */
    private void bindViews(View root) {
        rightTab = root.findViewById(R.id.txtRight);
        rightBar = root.findViewById(R.id.rightBar);
        // Touch listeners return true, consuming the event, so the tab switches on the first touch
        // event of the gesture rather than on a click.
        rightTab.setOnTouchListener((view, event) -> {
            showTab(true);
            return true;
        });
        leftTab = root.findViewById(R.id.txtLeft);
        leftBar = root.findViewById(R.id.leftBar);
        leftTab.setOnTouchListener((view, event) -> {
            showTab(false);
            return true;
        });
        rightPanel = root.findViewById(R.id.cancer_exam_right);
        leftPanel = root.findViewById(R.id.cancer_exam_left);
        imageLayout = root.findViewById(R.id.breast_exam_image_layout);
        // A right swipe on the image area shows the right panel and a left swipe shows the left
        // one.
        imageLayout.setOnTouchListener(new SwipeTouchListener(MainActivity.getInstance2()) {
            @Override
            public void onSwipeRight() {
                showTab(true);
            }
            @Override
            public void onSwipeLeft() {
                showTab(false);
            }
        });

        ToggleButton rightPatch1 = root.findViewById(R.id.right_patch_1);
        ToggleButton rightPatch2 = root.findViewById(R.id.right_patch_2);
        ToggleButton rightPatch3 = root.findViewById(R.id.right_patch_3);
        ToggleButton rightPatch4 = root.findViewById(R.id.right_patch_4);
        ToggleButton rightPatch5 = root.findViewById(R.id.right_patch_5);
        ToggleButton rightPatch6 = root.findViewById(R.id.right_patch_6);
        ToggleButton rightPatch7 = root.findViewById(R.id.right_patch_7);
        ToggleButton rightPatch8 = root.findViewById(R.id.right_patch_8);
        ToggleButton rightPatch9 = root.findViewById(R.id.right_patch_9);
        ToggleButton rightPatch10 = root.findViewById(R.id.right_patch_10);
        ToggleButton rightPatch11 = root.findViewById(R.id.right_patch_11);
        ToggleButton rightPatch12 = root.findViewById(R.id.right_patch_12);
        rightPatch13 = root.findViewById(R.id.right_patch_13);
        ToggleButton leftPatch1 = root.findViewById(R.id.left_patch_1);
        ToggleButton leftPatch2 = root.findViewById(R.id.left_patch_2);
        ToggleButton leftPatch3 = root.findViewById(R.id.left_patch_3);
        ToggleButton leftPatch4 = root.findViewById(R.id.left_patch_4);
        ToggleButton leftPatch5 = root.findViewById(R.id.left_patch_5);
        ToggleButton leftPatch6 = root.findViewById(R.id.left_patch_6);
        ToggleButton leftPatch7 = root.findViewById(R.id.left_patch_7);
        ToggleButton leftPatch8 = root.findViewById(R.id.left_patch_8);
        ToggleButton leftPatch9 = root.findViewById(R.id.left_patch_9);
        ToggleButton leftPatch10 = root.findViewById(R.id.left_patch_10);
        ToggleButton leftPatch11 = root.findViewById(R.id.left_patch_11);
        ToggleButton leftPatch12 = root.findViewById(R.id.left_patch_12);
        leftPatch13 = root.findViewById(R.id.left_patch_13);

        // This order fixes the index mapping: index 12 is right patch 13 and index 25 is left
        // patch 13, matching the summary arrays below.
        patchButtons = new ToggleButton[]{
                rightPatch1, rightPatch2, rightPatch3, rightPatch4, rightPatch5, rightPatch6, rightPatch7, rightPatch8, rightPatch9, rightPatch10, rightPatch11, rightPatch12, rightPatch13,
                leftPatch1, leftPatch2, leftPatch3, leftPatch4, leftPatch5, leftPatch6, leftPatch7, leftPatch8, leftPatch9, leftPatch10, leftPatch11, leftPatch12, leftPatch13
        };

        ToggleButton summaryButton0 = root.findViewById(R.id.summary_right_1);
        ToggleButton summaryButton1 = root.findViewById(R.id.summary_right_2);
        ToggleButton summaryButton2 = root.findViewById(R.id.summary_right_3);
        ToggleButton summaryButton3 = root.findViewById(R.id.summary_right_4);
        ToggleButton summaryButton4 = root.findViewById(R.id.summary_right_5);
        ToggleButton summaryButton5 = root.findViewById(R.id.summary_right_6);
        ToggleButton summaryButton6 = root.findViewById(R.id.summary_right_7);
        ToggleButton summaryButton7 = root.findViewById(R.id.summary_right_8);
        ToggleButton summaryButton8 = root.findViewById(R.id.summary_right_9);
        ToggleButton summaryButton9 = root.findViewById(R.id.summary_right_10);
        ToggleButton summaryButton10 = root.findViewById(R.id.summary_right_11);
        ToggleButton summaryButton11 = root.findViewById(R.id.summary_right_12);
        ToggleButton summaryButton12 = root.findViewById(R.id.summary_right_13);
        ToggleButton summaryButton13 = root.findViewById(R.id.summary_left_1);
        ToggleButton summaryButton14 = root.findViewById(R.id.summary_left_2);
        ToggleButton summaryButton15 = root.findViewById(R.id.summary_left_3);
        ToggleButton summaryButton16 = root.findViewById(R.id.summary_left_4);
        ToggleButton summaryButton17 = root.findViewById(R.id.summary_left_5);
        ToggleButton summaryButton18 = root.findViewById(R.id.summary_left_6);
        ToggleButton summaryButton19 = root.findViewById(R.id.summary_left_7);
        ToggleButton summaryButton20 = root.findViewById(R.id.summary_left_8);
        ToggleButton summaryButton21 = root.findViewById(R.id.summary_left_9);
        ToggleButton summaryButton22 = root.findViewById(R.id.summary_left_10);
        ToggleButton summaryButton23 = root.findViewById(R.id.summary_left_11);
        ToggleButton summaryButton24 = root.findViewById(R.id.summary_left_12);
        ToggleButton summaryButton25 = root.findViewById(R.id.summary_left_13);

        TextView summaryButton0_val = root.findViewById(R.id.summary_right_1_detail);
        TextView summaryButton1_val = root.findViewById(R.id.summary_right_2_detail);
        TextView summaryButton2_val = root.findViewById(R.id.summary_right_3_detail);
        TextView summaryButton3_val = root.findViewById(R.id.summary_right_4_detail);
        TextView summaryButton4_val = root.findViewById(R.id.summary_right_5_detail);
        TextView summaryButton5_val = root.findViewById(R.id.summary_right_6_detail);
        TextView summaryButton6_val = root.findViewById(R.id.summary_right_7_detail);
        TextView summaryButton7_val = root.findViewById(R.id.summary_right_8_detail);
        TextView summaryButton8_val = root.findViewById(R.id.summary_right_9_detail);
        TextView summaryButton9_val = root.findViewById(R.id.summary_right_10_detail);
        TextView summaryButton10_val = root.findViewById(R.id.summary_right_11_detail);
        TextView summaryButton11_val = root.findViewById(R.id.summary_right_12_detail);
        TextView summaryButton12_val = root.findViewById(R.id.summary_right_13_detail);
        TextView summaryButton13_val = root.findViewById(R.id.summary_left_1_detail);
        TextView summaryButton14_val = root.findViewById(R.id.summary_left_2_detail);
        TextView summaryButton15_val = root.findViewById(R.id.summary_left_3_detail);
        TextView summaryButton16_val = root.findViewById(R.id.summary_left_4_detail);
        TextView summaryButton17_val = root.findViewById(R.id.summary_left_5_detail);
        TextView summaryButton18_val = root.findViewById(R.id.summary_left_6_detail);
        TextView summaryButton19_val = root.findViewById(R.id.summary_left_7_detail);
        TextView summaryButton20_val = root.findViewById(R.id.summary_left_8_detail);
        TextView summaryButton21_val = root.findViewById(R.id.summary_left_9_detail);
        TextView summaryButton22_val = root.findViewById(R.id.summary_left_10_detail);
        TextView summaryButton23_val = root.findViewById(R.id.summary_left_11_detail);
        TextView summaryButton24_val = root.findViewById(R.id.summary_left_12_detail);
        TextView summaryButton25_val = root.findViewById(R.id.summary_left_13_detail);
        // Built in the same right-then-left order as patchButtons, so patch i updates summary
        // marker i in onPatchStateChanged.
        summaryButtons = new ToggleButton[]{summaryButton0, summaryButton1, summaryButton2, summaryButton3, summaryButton4, summaryButton5, summaryButton6, summaryButton7, summaryButton8, summaryButton9, summaryButton10, summaryButton11, summaryButton12, summaryButton13, summaryButton14, summaryButton15, summaryButton16, summaryButton17, summaryButton18, summaryButton19, summaryButton20, summaryButton21, summaryButton22, summaryButton23, summaryButton24, summaryButton25};
        summaryViews = new TextView[]{summaryButton0_val, summaryButton1_val, summaryButton2_val, summaryButton3_val, summaryButton4_val, summaryButton5_val, summaryButton6_val, summaryButton7_val, summaryButton8_val, summaryButton9_val, summaryButton10_val, summaryButton11_val, summaryButton12_val, summaryButton13_val, summaryButton14_val, summaryButton15_val, summaryButton16_val, summaryButton17_val, summaryButton18_val, summaryButton19_val, summaryButton20_val, summaryButton21_val, summaryButton22_val, summaryButton23_val, summaryButton24_val, summaryButton25_val};
        // Both binders return early on a null array, so they must run after the arrays above are
        // assigned.
        bindPatchListeners();
        bindSummaryListeners();
        lumpValue = root.findViewById(R.id.cancer_breast_exam_lump_selected_value);
        retractionValue = root.findViewById(R.id.cancer_breast_exam_retraction_selected_value);
        dimplingValue = root.findViewById(R.id.cancer_breast_exam_skin_dimpling_selected_value);
        ulcerValue = root.findViewById(R.id.cancer_breast_exam_ulcer_selected_value);
        dischargeValue = root.findViewById(R.id.cancer_breast_exam_discharge_selected_value);
        lumpLabel = root.findViewById(R.id.txtLump);
        retractionLabel = root.findViewById(R.id.txtRetraction);
        dimplingLabel = root.findViewById(R.id.txtDimpling);
        ulcerLabel = root.findViewById(R.id.txtUlcer);
        dischargeLabel = root.findViewById(R.id.txtDischarge);
        swellingLabel = root.findViewById(R.id.txtSwelling);
        remarksLabel = root.findViewById(R.id.txtRemarks);
        lumpGroup = root.findViewById(R.id.radiogroup_breast_exam_lump_yes_no);
        retractionGroup = root.findViewById(R.id.radiogroup_breast_exam_nipple_retraction_yes_no);
        ulcerGroup = root.findViewById(R.id.radiogroup_breast_exam_ulcer_yes_no);
        dischargeGroup = root.findViewById(R.id.radiogroup_breast_exam_discharge_yes_no);
        dimplingGroup = root.findViewById(R.id.radiogroup_breast_exam_skin_dimpling_yes_no);

        // Cleared before the check listeners are wired, so validation and checkPatches start from
        // empty detail text.
        lumpValue.setText("");
        retractionValue.setText("");
        dimplingValue.setText("");
        ulcerValue.setText("");
        dischargeValue.setText("");

        lumpYes = root.findViewById(R.id.radiogroup_breast_exam_lump_yes);
        swellingLeft = root.findViewById(R.id.chk_breast_exam_swelling_left);
        retractionYes = root.findViewById(R.id.radiogroup_breast_exam_nipple_retraction_yes);
        dimplingYes = root.findViewById(R.id.radiogroup_breast_exam_skin_dimpling_yes);
        ulcerYes = root.findViewById(R.id.radiogroup_breast_exam_ulcer_yes);
        dischargeYes = root.findViewById(R.id.radiogroup_breast_exam_discharge_yes);
        lumpNo = root.findViewById(R.id.radiogroup_breast_exam_lump_no);
        swellingRight = root.findViewById(R.id.chk_breast_exam_swelling_right);
        retractionNo = root.findViewById(R.id.radiogroup_breast_exam_nipple_retraction_no);
        dimplingNo = root.findViewById(R.id.radiogroup_breast_exam_skin_dimpling_no);
        ulcerNo = root.findViewById(R.id.radiogroup_breast_exam_ulcer_no);
        dischargeNo = root.findViewById(R.id.radiogroup_breast_exam_discharge_no);
        sbeYes = root.findViewById(R.id.radio_sbe_yes);
        sbeNo = root.findViewById(R.id.radio_sbe_no);

        examSpinner = root.findViewById(R.id.cancer_breast_examination_spinner);
        // Position 0 is the placeholder: it hides every patch and clears currentExamType. Any
        // other position makes that finding current and redraws the patches from its detail text
        // through populatePatches.
        examSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    for (ToggleButton button : patchButtons) button.setVisibility(View.INVISIBLE);
                    currentExamType = "";
                } else {
                    String selection = parent.getItemAtPosition(position).toString();
                    currentExamType = selection;
                    populatePatches(selection);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                currentExamType = "";
                // Clearing the flag here prevents a leftover suppression from swallowing the next
                // real uncheck.
                suppressSelection = false;
            }
        });

        // The adapter is created with an empty ArrayList; the placeholder is added right after, so
        // the spinner always has at least one entry.
        spinnerAdapter = new ArrayAdapter<>(MainActivity.getInstance2(), R.layout.spinner_textview_grey, new ArrayList<>());
        spinnerAdapter.add("--Select--");
        examSpinner.setAdapter(spinnerAdapter);
        // Yes listeners add the finding to the spinner or remove it again; No listeners strip the
        // finding from every summary marker. Because a RadioGroup unchecks Yes when No is chosen,
        // both handlers run for one tap.
        dimplingYes.setOnCheckedChangeListener((buttonView, isChecked) -> onDimplingChecked(buttonView, isChecked));
        dimplingNo.setOnCheckedChangeListener((buttonView, isChecked) -> clearDimplingSummary(buttonView, isChecked));
        dischargeYes.setOnCheckedChangeListener((buttonView, isChecked) -> onDischargeChecked(buttonView, isChecked));
        dischargeNo.setOnCheckedChangeListener((buttonView, isChecked) -> clearDischargeSummary(buttonView, isChecked));
        lumpYes.setOnCheckedChangeListener((buttonView, isChecked) -> onLumpChecked(buttonView, isChecked));
        lumpNo.setOnCheckedChangeListener((buttonView, isChecked) -> clearLumpSummary(buttonView, isChecked));
        ulcerYes.setOnCheckedChangeListener((buttonView, isChecked) -> onUlcerChecked(buttonView, isChecked));
        ulcerNo.setOnCheckedChangeListener((buttonView, isChecked) -> clearUlcerSummary(buttonView, isChecked));
        retractionYes.setOnCheckedChangeListener((buttonView, isChecked) -> onRetractionChecked(buttonView, isChecked));
        retractionNo.setOnCheckedChangeListener((buttonView, isChecked) -> clearRetractionSummary(buttonView, isChecked));
        // Changing swelling or sbe only resets the spinner to the placeholder, which hides the
        // patches.
        swellingLeft.setOnCheckedChangeListener((buttonView, isChecked) -> onSwellingLeftChecked(buttonView, isChecked));
        swellingRight.setOnCheckedChangeListener((buttonView, isChecked) -> onSwellingRightChecked(buttonView, isChecked));
        sbeYes.setOnCheckedChangeListener((buttonView, isChecked) -> onSbeYesChecked(buttonView, isChecked));
        sbeNo.setOnCheckedChangeListener((buttonView, isChecked) -> onSbeNoChecked(buttonView, isChecked));

        Button back = root.findViewById(R.id.cancer_breast_exam_back);
        back.setOnClickListener(view -> onBackClicked(view));
        saveButton = root.findViewById(R.id.cancer_breast_exam_save);
        saveButton.setOnClickListener(view -> onSaveClicked(view));


        // These strings are exactly what onPatchClicked writes into detail text and what
        // checkPatches looks for when re-checking patches.
        patchLabels.put(rightPatch1, "R1");patchLabels.put(rightPatch2, "R2");
        patchLabels.put(rightPatch3, "R3");patchLabels.put(rightPatch4, "R4");
        patchLabels.put(rightPatch5, "R5");patchLabels.put(rightPatch6, "R6");
        patchLabels.put(rightPatch7, "R7");patchLabels.put(rightPatch8, "R8");
        patchLabels.put(rightPatch9, "R9");patchLabels.put(rightPatch10, "R10");
        patchLabels.put(rightPatch11, "R11");patchLabels.put(rightPatch12, "R12");
        patchLabels.put(rightPatch13, "R13");
        patchLabels.put(leftPatch1, "L1");patchLabels.put(leftPatch2, "L2");
        patchLabels.put(leftPatch3, "L3");patchLabels.put(leftPatch4, "L4");
        patchLabels.put(leftPatch5, "L5");patchLabels.put(leftPatch6, "L6");
        patchLabels.put(leftPatch7, "L7");patchLabels.put(leftPatch8, "L8");
        patchLabels.put(leftPatch9, "L9");patchLabels.put(leftPatch10, "L10");
        patchLabels.put(leftPatch11, "L11");patchLabels.put(leftPatch12, "L12");
        patchLabels.put(leftPatch13, "L13");

        // On a user tap the toggle's checked-change listener (set in bindPatchListeners) runs
        // before this click listener, since CompoundButton toggles state before dispatching the
        // click. Programmatic setChecked calls fire only the change listener, so restoring or
        // redrawing patches never rewrites detail text.
        for (ToggleButton patch : patchButtons) {
            patch.setOnClickListener(view -> onPatchClicked(patch, view));
        }
        remarksInput = root.findViewById(R.id.breast_exam_remarks_input);
        // Touches on the remarks field are checked for a tap on its right-hand drawable, which
        // starts speech input.
        remarksInput.setOnTouchListener((view, event) -> onRemarksTouch(view, event));
        refusedBox = root.findViewById(R.id.cancer_breast_exam_refused);
        // Checking this box clears and locks the finding inputs; unchecking only unlocks them.
        refusedBox.setOnCheckedChangeListener((buttonView, isChecked) -> onRefusedChecked(buttonView, isChecked));
    }

    /**
     * On yes: enables the spinner, adds the finding, re-sorts so the placeholder stays first,
     * selects it and redraws its patches. On unchecking: removes the finding, clears its detail
     * text and keeps the previous spinner choice where possible. Example: with ["--Select--",
     * "Lump", "Retraction"] and Lump selected, unchecking gives ["--Select--", "Lump"] and
     * reselects position 1.
     */
    private void onRetractionChecked(CompoundButton buttonView, boolean isChecked) {
        String value = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction);
        // Set before either branch so summary marker updates made while redrawing patches are
        // attributed to retraction.
        currentExamType = value;
        if (isChecked) {
            examSpinner.setEnabled(true);
            spinnerAdapter.add(value);
            sortSpinner();
            spinnerAdapter.notifyDataSetChanged();
            int spinnerPosition = spinnerAdapter.getPosition(value);
            examSpinner.setSelection(spinnerPosition);
            // Skipped while restoring so loading a saved exam does not show one toast per finding.
            if (!restoring) Toast.makeText(context, MainActivity.getInstance2().getResources().getString(R.string.currently_showing) + " " + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction), Toast.LENGTH_SHORT).show();
            populatePatches(value);
        } else {
            // A count of 2 means only the placeholder and this finding remain, so the spinner has
            // nothing left to choose after the removal.
            if (spinnerAdapter.getCount() == 2) {
                examSpinner.setEnabled(false);
            }
            // Read before the removal, because removing an item can shift positions and change
            // what is selected.
            String oldValue = examSpinner.getSelectedItem().toString();
            spinnerAdapter.remove(value);
            spinnerAdapter.notifyDataSetChanged();
            // Clearing the labels keeps validationError and saveRecord from using patches of a
            // finding that is now unchecked.
            retractionValue.setText("");
            if (oldValue.equalsIgnoreCase(value)){
                examSpinner.setSelection(0);
            } else {
                int position = spinnerAdapter.getPosition(oldValue);
                examSpinner.setSelection(position);
            }
        }
    }

    /**
     * Runs whenever the No button's state changes, checked or not; it sets retraction as current
     * and removes it from all 26 summary markers, hiding markers that hold no other finding.
     */
    private void clearRetractionSummary(CompoundButton buttonView, boolean isChecked) {
        currentExamType = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction);
        for (int index = 0; index < summaryButtons.length; index++) {
            ToggleButton summaryButton = summaryButtons[index];
            TextView summaryView = summaryViews[index];
            resetSummaryCell(summaryView, summaryButton);
        }
    }

    /**
     * Returns to breast step 1 without saving.
     */
    private static void onBackClicked(View view) {
        NcdScreeningFragment.getInstance().showBreastStep(1);
    }

    /**
     * Saves only when every yes-finding has at least one patch; otherwise the toast names the
     * incomplete finding after the cancer_patch prefix.
     */
    private void onSaveClicked(View view) {
        String validationError = validationError();
        if (validationError.equals("")) {
            saveRecord();
        } else {
            Toast.makeText(context, MainActivity.getInstance2().getString(R.string.cancer_patch)+" "+validationError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs after the toggle has flipped. A check appends the patch label to the detail text of the
     * finding selected in the spinner, for example "R1" plus L2 gives "R1,L2"; an uncheck removes
     * it. With the placeholder selected no branch matches and the detail text is left alone.
     */
    private void onPatchClicked(ToggleButton patch, View view) {
        if (patch.isChecked()) {
            if(examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump))) {
                lumpValue.setText(lumpValue.getText().toString().isEmpty() ? patchLabels.get(patch) : lumpValue.getText().toString()+","+patchLabels.get(patch));
            }
            else if(examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction))) {
                retractionValue.setText(retractionValue.getText().toString().isEmpty() ? patchLabels.get(patch) : retractionValue.getText().toString()+","+patchLabels.get(patch));
            }
            else if(examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling))) {
                dimplingValue.setText(dimplingValue.getText().toString().isEmpty() ? patchLabels.get(patch) : dimplingValue.getText().toString()+","+patchLabels.get(patch));
            }
            else if(examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer))) {
                ulcerValue.setText(ulcerValue.getText().toString().isEmpty() ? patchLabels.get(patch) : ulcerValue.getText().toString()+","+patchLabels.get(patch));
            }
            else if(examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge))) {
                dischargeValue.setText(dischargeValue.getText().toString().isEmpty() ? patchLabels.get(patch) : dischargeValue.getText().toString()+","+patchLabels.get(patch));
            }
        } else {
            if(examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump))) {
                // The label is removed only where it is a whole comma-separated entry and a comma
                // is prepended, so the text collects stray commas. Unchecking R2 from "R1,R2" gives
                // ",R1,", and unchecking R1 from "R1" gives ",". validationError strips commas
                // before its emptiness check for this reason.
                lumpValue.setText(String.format(",%s", lumpValue.getText().toString().replaceAll("(?<![^,])" + patchLabels.get(patch) + "(?![^,])", "")));
            }
            else if(examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction))) {
                retractionValue.setText(String.format(",%s", retractionValue.getText().toString().replaceAll("(?<![^,])" + patchLabels.get(patch) + "(?![^,])", "")));
            }
            else if(examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling))) {
                dimplingValue.setText(String.format(",%s", dimplingValue.getText().toString().replaceAll("(?<![^,])" + patchLabels.get(patch) + "(?![^,])", "")));
            }
            else if(examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer))) {
                ulcerValue.setText(String.format(",%s", ulcerValue.getText().toString().replaceAll("(?<![^,])" + patchLabels.get(patch) + "(?![^,])", "")));
            }
            else if(examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge))) {
                dischargeValue.setText(String.format(",%s", dischargeValue.getText().toString().replaceAll("(?<![^,])" + patchLabels.get(patch) + "(?![^,])", "")));
            }
        }
    }

    /**
     * Index 2 of getCompoundDrawables is the right drawable. On finger-up, a raw x position within
     * that drawable's width of the field's right edge starts speech recognition with request code
     * 1008 and consumes the event; any other touch returns false so the field handles it normally.
     */
    private boolean onRemarksTouch(View view, MotionEvent motionEvent) {
        final int drawableRight = 2;
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (motionEvent.getRawX() >= (remarksInput.getRight() - remarksInput.getCompoundDrawables()[drawableRight].getBounds().width())) {
                AppHelper.startSpeechRecognition(1008, context.getString(R.string.remarks), MainActivity.getInstance2());
                return true;
            }
        }
        return false;
    }

    /**
     * Same add, sort, select and redraw sequence as onRetractionChecked, for skin dimpling; on
     * unchecking it clears dimplingValue and keeps the previous spinner choice where possible.
     */
    private void onDimplingChecked(CompoundButton buttonView, boolean isChecked) {
        String value = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling);
        currentExamType = value;
        if (isChecked) {
            examSpinner.setEnabled(true);
            spinnerAdapter.add(value);
            sortSpinner();
            spinnerAdapter.notifyDataSetChanged();
            int spinnerPosition = spinnerAdapter.getPosition(value);
            examSpinner.setSelection(spinnerPosition);
            if (!restoring) Toast.makeText(context, MainActivity.getInstance2().getResources().getString(R.string.currently_showing) + " " + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling), Toast.LENGTH_SHORT).show();
            populatePatches(value);
        } else {
            if (spinnerAdapter.getCount() == 2) {
                examSpinner.setEnabled(false);
            }
            String oldValue = examSpinner.getSelectedItem().toString();
            spinnerAdapter.remove(value);
            spinnerAdapter.notifyDataSetChanged();
            dimplingValue.setText("");
            if (oldValue.equalsIgnoreCase(value)){
                examSpinner.setSelection(0);
            } else {
                int position = spinnerAdapter.getPosition(oldValue);
                examSpinner.setSelection(position);
            }
        }
    }

    /**
     * On check, makes each of the five findings current in turn and strips it from all 26 summary
     * markers, then clears the finding answers, swelling and remarks and disables their inputs and
     * labels. On uncheck, it only re-enables them; cleared values are not restored. The sbe
     * buttons stay enabled in both cases.
     */
    private void onRefusedChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // resetSummaryCell removes only currentExamType, so the field is set before each loop;
            // after the five loops it is left at retraction.
            currentExamType = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling);
            for (int i = 0; i < summaryButtons.length; i++) {
                ToggleButton summaryButton = summaryButtons[i];
                TextView summaryView = summaryViews[i];
                resetSummaryCell(summaryView, summaryButton);
            }
            currentExamType = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge);
            for (int i = 0; i < summaryButtons.length; i++) {
                ToggleButton summaryButton = summaryButtons[i];
                TextView summaryView = summaryViews[i];
                resetSummaryCell(summaryView, summaryButton);
            }
            currentExamType = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump);
            for (int i = 0; i < summaryButtons.length; i++) {
                ToggleButton summaryButton = summaryButtons[i];
                TextView summaryView = summaryViews[i];
                resetSummaryCell(summaryView, summaryButton);
            }
            currentExamType = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer);
            for (int i = 0; i < summaryButtons.length; i++) {
                ToggleButton summaryButton = summaryButtons[i];
                TextView summaryView = summaryViews[i];
                resetSummaryCell(summaryView, summaryButton);
            }
            currentExamType = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction);
            for (int i = 0; i < summaryButtons.length; i++) {
                ToggleButton summaryButton = summaryButtons[i];
                TextView summaryView = summaryViews[i];
                resetSummaryCell(summaryView, summaryButton);
            }

            // Clearing a group whose Yes was checked fires that finding's yes handler with false,
            // which removes the finding from the spinner and clears its detail text.
            lumpGroup.clearCheck();
            retractionGroup.clearCheck();
            ulcerGroup.clearCheck();
            dischargeGroup.clearCheck();
            dimplingGroup.clearCheck();
            swellingLeft.setChecked(false);
            swellingRight.setChecked(false);
            remarksInput.setText("");
            lumpYes.setEnabled(false);
            swellingLeft.setEnabled(false);
            retractionYes.setEnabled(false);
            dimplingYes.setEnabled(false);
            ulcerYes.setEnabled(false);
            dischargeYes.setEnabled(false);
            lumpNo.setEnabled(false);
            swellingRight.setEnabled(false);
            retractionNo.setEnabled(false);
            dimplingNo.setEnabled(false);
            ulcerNo.setEnabled(false);
            dischargeNo.setEnabled(false);
            remarksInput.setEnabled(false);
            lumpLabel.setEnabled(false);
            retractionLabel.setEnabled(false);
            dimplingLabel.setEnabled(false);
            ulcerLabel.setEnabled(false);
            dischargeLabel.setEnabled(false);
            swellingLabel.setEnabled(false);
            remarksLabel.setEnabled(false);
        } else {
            lumpYes.setEnabled(true);
            swellingLeft.setEnabled(true);
            retractionYes.setEnabled(true);
            dimplingYes.setEnabled(true);
            ulcerYes.setEnabled(true);
            dischargeYes.setEnabled(true);
            lumpNo.setEnabled(true);
            swellingRight.setEnabled(true);
            retractionNo.setEnabled(true);
            dimplingNo.setEnabled(true);
            ulcerNo.setEnabled(true);
            dischargeNo.setEnabled(true);
            remarksInput.setEnabled(true);
            lumpLabel.setEnabled(true);
            retractionLabel.setEnabled(true);
            dimplingLabel.setEnabled(true);
            ulcerLabel.setEnabled(true);
            dischargeLabel.setEnabled(true);
            swellingLabel.setEnabled(true);
            remarksLabel.setEnabled(true);
        }
    }

    /**
     * Strips skin dimpling from every summary marker whenever its No button changes state.
     */
    private void clearDimplingSummary(CompoundButton buttonView, boolean isChecked) {
        currentExamType = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling);
        for (int index = 0; index < summaryButtons.length; index++) {
            ToggleButton summaryButton = summaryButtons[index];
            TextView summaryView = summaryViews[index];
            resetSummaryCell(summaryView, summaryButton);
        }
    }

    /**
     * Same add, sort, select and redraw sequence as onRetractionChecked, for discharge; unchecking
     * clears dischargeValue and keeps the previous spinner choice where possible.
     */
    private void onDischargeChecked(CompoundButton buttonView, boolean isChecked) {
        String value = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge);
        currentExamType = value;
        if (isChecked) {
            examSpinner.setEnabled(true);
            spinnerAdapter.add(value);
            sortSpinner();
            spinnerAdapter.notifyDataSetChanged();
            int spinnerPosition = spinnerAdapter.getPosition(value);
            examSpinner.setSelection(spinnerPosition);
            if (!restoring) Toast.makeText(context, MainActivity.getInstance2().getResources().getString(R.string.currently_showing) + " " + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge), Toast.LENGTH_SHORT).show();
            populatePatches(value);
        } else {
            if (spinnerAdapter.getCount() == 2) {
                examSpinner.setEnabled(false);
            }
            String oldValue = examSpinner.getSelectedItem().toString();
            spinnerAdapter.remove(value);
            spinnerAdapter.notifyDataSetChanged();
            dischargeValue.setText("");
            if (oldValue.equalsIgnoreCase(value)){
                examSpinner.setSelection(0);
            } else {
                int position = spinnerAdapter.getPosition(oldValue);
                examSpinner.setSelection(position);
            }
        }
    }

    /**
     * Strips discharge from every summary marker whenever its No button changes state.
     */
    private void clearDischargeSummary(CompoundButton buttonView, boolean isChecked) {
        currentExamType = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge);
        for (int index = 0; index < summaryButtons.length; index++) {
            ToggleButton summaryButton = summaryButtons[index];
            TextView summaryView = summaryViews[index];
            resetSummaryCell(summaryView, summaryButton);
        }
    }

    /**
     * Same add, sort, select and redraw sequence as onRetractionChecked, for lump; unchecking
     * clears lumpValue and keeps the previous spinner choice where possible.
     */
    private void onLumpChecked(CompoundButton buttonView, boolean isChecked) {
        String value = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump);
        currentExamType = value;
        if (isChecked) {
            examSpinner.setEnabled(true);
            spinnerAdapter.add(value);
            sortSpinner();
            spinnerAdapter.notifyDataSetChanged();
            int spinnerPosition = spinnerAdapter.getPosition(value);
            examSpinner.setSelection(spinnerPosition);
            if (!restoring) Toast.makeText(context, MainActivity.getInstance2().getResources().getString(R.string.currently_showing) + " " + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump), Toast.LENGTH_SHORT).show();
            populatePatches(value);
        } else {
            if (spinnerAdapter.getCount() == 2) {
                examSpinner.setEnabled(false);
            }
            String oldValue = examSpinner.getSelectedItem().toString();
            spinnerAdapter.remove(value);
            spinnerAdapter.notifyDataSetChanged();
            lumpValue.setText("");
            if (oldValue.equalsIgnoreCase(value)){
                examSpinner.setSelection(0);
            } else {
                int position = spinnerAdapter.getPosition(oldValue);
                examSpinner.setSelection(position);
            }
        }
    }

    /**
     * Strips lump from every summary marker whenever its No button changes state.
     */
    private void clearLumpSummary(CompoundButton buttonView, boolean isChecked) {
        currentExamType = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump);
        for (int index = 0; index < summaryButtons.length; index++) {
            ToggleButton summaryButton = summaryButtons[index];
            TextView summaryView = summaryViews[index];
            resetSummaryCell(summaryView, summaryButton);
        }
    }

    /**
     * Same add, sort, select and redraw sequence as onRetractionChecked, for ulcer; unchecking
     * clears ulcerValue and keeps the previous spinner choice where possible.
     */
    private void onUlcerChecked(CompoundButton buttonView, boolean isChecked) {
        String value = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer);
        currentExamType = value;
        if (isChecked) {
            examSpinner.setEnabled(true);
            spinnerAdapter.add(value);
            sortSpinner();
            spinnerAdapter.notifyDataSetChanged();
            int spinnerPosition = spinnerAdapter.getPosition(value);
            examSpinner.setSelection(spinnerPosition);
            if (!restoring) Toast.makeText(context, MainActivity.getInstance2().getResources().getString(R.string.currently_showing) + " " + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer), Toast.LENGTH_SHORT).show();
            populatePatches(value);
        } else {
            if (spinnerAdapter.getCount() == 2) {
                examSpinner.setEnabled(false);
            }
            String oldValue = examSpinner.getSelectedItem().toString();
            spinnerAdapter.remove(value);
            spinnerAdapter.notifyDataSetChanged();
            ulcerValue.setText("");
            if (oldValue.equalsIgnoreCase(value)){
                examSpinner.setSelection(0);
            } else {
                int position = spinnerAdapter.getPosition(oldValue);
                examSpinner.setSelection(position);
            }
        }
    }

    /**
     * Strips ulcer from every summary marker whenever its No button changes state.
     */
    private void clearUlcerSummary(CompoundButton buttonView, boolean isChecked) {
        currentExamType = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer);
        for (int index = 0; index < summaryButtons.length; index++) {
            ToggleButton summaryButton = summaryButtons[index];
            TextView summaryView = summaryViews[index];
            resetSummaryCell(summaryView, summaryButton);
        }
    }

    /**
     * Shrinks an expanded marker back to compact form. One finding is shown whole; with several,
     * only the first character of the first is kept, followed by " ...". Example: "Lump,Ulcer"
     * becomes "L ...". Width returns to 2 ems with no elevation, a transparent background and
     * black text.
     */
    private static void shortenSummary(TextView summaryView) {
        String[] summaryTokens = summaryView.getText().toString().split(",");
        if (summaryTokens != null && summaryTokens.length > 0) {
            String displayText = summaryTokens[0];
            if (summaryTokens.length > 1){
                displayText = displayText.substring(0, 1) + " ...";
            }
            summaryView.setEms(2);
            ViewCompat.setElevation(summaryView, 0.0F);
            summaryView.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.transparent));
            summaryView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
            summaryView.setText(displayText);
        }
    }

    /**
     * Returns Void so it can be passed as the Callable to callInTransaction. When dirty is false
     * it returns at once and writes nothing; otherwise it stamps the record with the serialized
     * examRecord, time, screening, transaction numbers, location, subcenter and user, then creates
     * or updates it.
     */
    private Void persistExam() {
        if (!dirty) {
            return null;
        }
        // Transaction numbers are requested only on the path that writes the record.
        TxnNumbers txnNumbers = TxnManager.getInstance().nextTxnNumbers(healthRecordTable, 0, individual.getId());

        healthRecord.setData(examRecord.toString());
        healthRecord.setTxn_time(new Date());
        healthRecord.setScreening_id(screening);
        healthRecord.setGlobal_txn_num(txnNumbers.getGlobalTxnNum());
        healthRecord.setIndv_txn_num(txnNumbers.getIndvTxnNum());
        healthRecord.setLat_long(MainActivity.getInstance2().getLocationString());
        healthRecord.setSubcenter_id(AppHelper.getSubcenter());
        healthRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
        healthRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
        // createOrUpdate matches on the record id, which createView sets to a random UUID for a
        // new record.
        healthRecordDao.createOrUpdate(healthRecord);
        return null;
    }

    /**
     * On check, the marker turns to the red dot and its text is shown. Empty text takes the
     * current finding; otherwise a finding not yet listed is appended to the content description
     * and " ..." is added once. Example: "Lump" with Ulcer current becomes text "Lump ..." and
     * content description "Lump,Ulcer". On uncheck, a pending suppression is consumed; otherwise
     * the current finding is removed.
     */
    private void onPatchStateChanged(int index, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            summaryButtons[index].setBackgroundResource(R.drawable.lf1_red_dot);
            summaryViews[index].setVisibility(View.VISIBLE);

            String currentText = summaryViews[index].getText().toString();
            String contentDescription = (summaryViews[index].getContentDescription() == null) ? "" : summaryViews[index].getContentDescription().toString();
            // The contains test keeps a finding from being listed twice when populatePatches
            // re-checks patches already marked for it.
            if(currentText.length()>0 && !contentDescription.contains(currentExamType)) {
                if(!currentText.contains("...")) {
                    summaryViews[index].setContentDescription(contentDescription + "," + currentExamType);
                    summaryViews[index].setText(String.format("%s ...", currentText));
                } else {
                    summaryViews[index].setContentDescription(contentDescription + "," + currentExamType);
                }
            } else if(currentText.length()<=0) {
                summaryViews[index].setText(String.format("%s", currentExamType));
                // The content description is taken from the spinner's selected item, whereas the
                // text uses currentExamType.
                summaryViews[index].setContentDescription(""+examSpinner.getSelectedItem());
            }
        } else if (suppressSelection) {
            suppressSelection = false;
        } else {
            resetSummaryCell(summaryViews[index], summaryButtons[index]);
        }
    }

    /**
     * Keeps the "--Select--" placeholder first in any comparison and orders the other entries with
     * case-sensitive String.compareTo.
     */
    private static int compareSelections(String first, String second) {
        if (first.equalsIgnoreCase("--Select--")) {
            return -1;
        }
        if (second.equalsIgnoreCase("--Select--")) {
            return 1;
        }
        return first.compareTo(second);
    }

    // Shows all findings of a patch for a few seconds, then shrinks the label again
    private void showSummary(TextView summaryView) {
        // Expanded form: width in ems equal to the content description's length (for "Lump,Ulcer",
        // 10), elevation 10, white text on a translucent background. A new Handler on the calling
        // thread then posts shortenSummary after 4000 ms; each tap posts its own callback.
        boolean hasText = !TextUtils.isEmpty(summaryView.getText().toString());
        if (hasText) {
            String contentDescription = (summaryView.getContentDescription() == null) ? "" : summaryView.getContentDescription().toString();
            if(contentDescription != null && contentDescription.length() > 0) {
                ViewCompat.setElevation(summaryView, 10.0F);
                summaryView.setEms(contentDescription.length());
                summaryView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
                summaryView.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.transculent));
                summaryView.setText(contentDescription);
            }
            new Handler().postDelayed(() -> shortenSummary(summaryView), 4000L);
        }
    }

    /**
     * Makes all 26 patches visible and unchecks them with suppression so summary markers survive,
     * then re-checks the patches listed in the matching finding's detail text. For retraction and
     * discharge, resetPatches first hides every patch except the two patch-13 toggles. Any other
     * string is read as a label list itself.
     */
    private void populatePatches(String examSelection) {
        for (ToggleButton patch : patchButtons) {
            patch.setVisibility(View.VISIBLE);
            suppressSelection = true;
            patch.setChecked(false);
        }
        // Unchecking a toggle that is already unchecked fires no listener and leaves the flag set,
        // so it is cleared once after the loop.
        suppressSelection = false;
        if (examSelection.equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump))) {
            checkPatches(lumpValue.getText().toString());
        } else if(examSelection.equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction))) {
            resetPatches();
            checkPatches(retractionValue.getText().toString());
        } else if(examSelection.equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling))) {
            checkPatches(dimplingValue.getText().toString());
        } else if(examSelection.equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer))) {
            checkPatches(ulcerValue.getText().toString());
        } else if(examSelection.equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge))) {
            resetPatches();
            checkPatches(dischargeValue.getText().toString());
        } else {
            // restoreExam passes detail text such as "R1,L2" instead of a finding name; it lands
            // here and those labels are checked directly.
            checkPatches(examSelection);
        }
    }

    /**
     * Loads the record's JSON into examRecord and, only when key "212" exists, replays it into the
     * UI, then makes everything read-only. Setting a Yes button first runs that finding's handler,
     * which redraws patches while the detail text is still empty; the detail text is set
     * afterwards and populatePatches is called again so the patches show. A refused exam restores
     * only the refusal and sbe. A JSONException skips the rest.
     */
    private void restoreExam() {
        restoring = true;
        try {
            examRecord = new JSONObject(healthRecord.getData());
            // Other keys in examRecord are kept as loaded and written back unchanged by
            // saveRecord.
            if (examRecord.has("212")) {
                examData = examRecord.getJSONObject("212");
                if (legacyMode) {
                    try {
                        // If the code map throws, the unmapped data is used as loaded.
                        examData = SnomedMapper.applyCodeMap(examData);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
                if(examData.has("exam_refused")) {
                    final boolean flag = examData.optBoolean("exam_refused");
                    if (flag) {
                        // Checking refused fires onRefusedChecked, which clears and disables the
                        // finding inputs; no findings are read in this branch.
                        refusedBox.setChecked(true);
                    }
                } else {
                    if (examData.has("lump")) {
                        final boolean flag = examData.optBoolean("lump");
                        if (flag) {
                            lumpYes.setChecked(true);
                            // optString returns "" for a missing key, and that empty text checks
                            // no patches.
                            lumpValue.setText(examData.optString("lump_details"));
                            populatePatches(lumpValue.getText().toString());
                        } else {
                            lumpNo.setChecked(true);
                        }
                    }
                    if (examData.has("ulcer")) {
                        final boolean flag = examData.optBoolean("ulcer");
                        if (flag) {
                            ulcerYes.setChecked(true);
                            ulcerValue.setText(examData.optString("ulcer_details"));
                            populatePatches(ulcerValue.getText().toString());
                        } else {
                            ulcerNo.setChecked(true);
                        }
                    }
                    if (examData.has("discharge")) {
                        final boolean flag = examData.optBoolean("discharge");
                        if (flag) {
                            dischargeYes.setChecked(true);
                            dischargeValue.setText(examData.optString("discharge_details"));
                            populatePatches(dischargeValue.getText().toString());
                        } else {
                            dischargeNo.setChecked(true);
                        }
                    }
                    // Swelling is stored as the strings "L" and "R", not booleans; any other value
                    // leaves the box unchecked.
                    if (examData.has("swelling_left")) {
                        final String side = examData.optString("swelling_left");
                        if (side.equalsIgnoreCase("L")) {
                            swellingLeft.setChecked(true);
                        }
                    }
                    if (examData.has("swelling_right")) {
                        final String side = examData.optString("swelling_right");
                        if (side.equalsIgnoreCase("R")) {
                            swellingRight.setChecked(true);
                        }
                    }
                    if (examData.has("retraction")) {
                        final boolean flag = examData.optBoolean("retraction");
                        if (flag) {
                            retractionYes.setChecked(true);
                            retractionValue.setText(examData.optString("retraction_details"));
                            populatePatches(retractionValue.getText().toString());
                        } else {
                            retractionNo.setChecked(true);
                        }
                    }
                    if (examData.has("dimpling")) {
                        final boolean flag = examData.optBoolean("dimpling");
                        if (flag) {
                            dimplingYes.setChecked(true);
                            dimplingValue.setText(examData.optString("dimpling_details"));
                            populatePatches(dimplingValue.getText().toString());
                        } else {
                            dimplingNo.setChecked(true);
                        }
                    }
                    if (examData.has("remarks")) {
                        remarksInput.setText(examData.optString("remarks"));
                    }
                }
                // Read for refused and non-refused exams alike, matching saveRecord, which writes
                // sbe in both cases.
                if (examData.has("sbe")) {
                    final boolean flag = examData.optBoolean("sbe");
                    if(flag){
                        sbeYes.setChecked(true);
                    } else {
                        sbeNo.setChecked(true);
                    }
                }
                // Runs whenever "212" is present, so every saved exam opens read-only.
                disableFields();
            }
        } catch (JSONException ex) {
            ex.getMessage();
        }
        // Reset after the try block so a parse failure still turns the toasts back on.
        restoring = false;
    }

    // Removes the current finding from a patch's summary and hides the patch when nothing is left
    private void resetSummaryCell(TextView summaryView, ToggleButton summaryButton) {
        // With several findings, removes the current one in either position, tidies leftover
        // separators and leading or trailing commas, and shows the first remaining one plus " ..."
        // when more remain. Example: "Lump,Ulcer" with Ulcer current leaves "Lump" as both text
        // and description. currentExamType is used as a regular expression in replaceAll.
        String contentDescription = (summaryView.getContentDescription() == null) ? "" : summaryView.getContentDescription().toString();
        if(contentDescription.contains(",")){
            contentDescription = contentDescription.replaceAll(currentExamType+",","").replaceAll(","+currentExamType,"");
            if(contentDescription.contains(", ,")) {
                contentDescription = contentDescription.replace(" ,","");
            }
            if(contentDescription.trim().endsWith(",")) {
                contentDescription = contentDescription.substring(0, contentDescription.length()-1);
            }
            if(contentDescription.trim().startsWith(",")) {
                contentDescription = contentDescription.substring(1);
            }
            String split = ",";
            int length = contentDescription.split(split).length;
            if (length > 1) {
                String[] tokens = contentDescription.split(",");
                summaryView.setContentDescription(contentDescription);
                summaryView.setText(String.format("%s ...", tokens[0]));
            } else if(length <= 1) {
                String finalValue = contentDescription.replace(",","");
                summaryView.setText(finalValue);
                summaryView.setContentDescription(finalValue);
            }
        } else if(contentDescription.isEmpty() || contentDescription.equals(currentExamType)){
            summaryButton.setChecked(false);
            summaryButton.setBackgroundResource(R.drawable.lf1_blue_dot);
            summaryView.setVisibility(View.GONE);
            summaryView.setText("");
            summaryView.setContentDescription("");
        }
    }

    /**
     * Gives each patch a change listener bound to its own index, which is copied into a final
     * local for the lambda. The loop stops at the first missing toggle.
     */
    private void bindPatchListeners() {
        if (patchButtons == null) {
            return;
        }
        for (int index = 0; index < patchButtons.length; index++) {
            ToggleButton patch = patchButtons[index];
            if (patch == null) {
                break;
            }
            final int currentIndex = index;
            patch.setOnCheckedChangeListener((buttonView, isChecked) -> onPatchStateChanged(currentIndex, buttonView, isChecked));
        }
    }

    /**
     * The marker toggle and its text view both expand the same summary. The loop stops at the
     * first missing marker toggle.
     */
    private void bindSummaryListeners() {
        if (summaryButtons == null) {
            return;
        }
        for (int index = 0; index < summaryButtons.length; index++) {
            View summaryButton = summaryButtons[index];
            if (summaryButton == null) {
                break;
            }
            final int currentIndex = index;
            summaryButton.setOnClickListener(view -> onSummaryClicked(currentIndex, view));
            summaryViews[index].setOnClickListener(view -> onSummaryDetailClicked(view));
        }
    }

    /**
     * Splits the label list on commas and checks each toggle that AppHelper finds for a token,
     * skipping tokens it returns null for, such as empty ones from stray commas. Each check fires
     * onPatchStateChanged, updating markers for the current finding.
     */
    private void checkPatches(String patchValues) {
        if (patchValues == null || patchValues.isEmpty()) {
            return;
        }
        String[] split = patchValues.split(",");
        for (String value : split) {
            ToggleButton toggleButton = AppHelper.findToggleButtonByValue(patchLabels, value);
            if (toggleButton != null) {
                toggleButton.setChecked(true);
            }
        }
    }

    /**
     * Rebuilds the "212" JSON from the UI. A refusal stores only exam_refused; otherwise each
     * finding gets true with its patch details, false when No is checked, or no key when neither
     * is. sbe is added either way. In legacy mode both the new and loaded JSON go through the term
     * map, so syncRecord compares like with like. Notes, change tracking and the transaction
     * follow.
     */
    private void saveRecord() {
        JSONObject newJson = new JSONObject();
        try {
            JSONObject notes;
            // Note slot 2 holds a JSON object as text; an empty note starts a fresh object.
            if (!NcdScreeningFragment.getInstance().getNote(2).isEmpty()) {
                notes = new JSONObject(NcdScreeningFragment.getInstance().getNote(2));
            } else {
                notes = new JSONObject();
            }
            if (refusedBox.isChecked()) {
                newJson.put("exam_refused", true);
            } else {
                if (lumpYes.isChecked()) {
                    newJson.put("lump", true);
                    newJson.put("lump_details", lumpValue.getText().toString());
                    summaryText = MainActivity.getInstance2().getString(R.string.cancer_breast_exam_lump) + ",";
                } else if (lumpNo.isChecked()) {
                    newJson.put("lump", false);
                }
                if (swellingLeft.isChecked()) {
                    newJson.put("swelling_left", "L");
                    summaryText = summaryText + MainActivity.getInstance2().getString(R.string.swelling) + " " + MainActivity.getInstance2().getString(R.string.left) + " " + MainActivity.getInstance2().getString(R.string.armpit) + ",";
                }
                if (swellingRight.isChecked()) {
                    newJson.put("swelling_right", "R");
                    summaryText = summaryText + MainActivity.getInstance2().getString(R.string.swelling) + " " + MainActivity.getInstance2().getString(R.string.right) + " " + MainActivity.getInstance2().getString(R.string.armpit) + ",";
                }
                if (retractionYes.isChecked()) {
                    newJson.put("retraction", true);
                    newJson.put("retraction_details", retractionValue.getText().toString());
                    summaryText = summaryText + MainActivity.getInstance2().getString(R.string.cancer_breast_exam_nipple_retraction) + ",";
                } else if (retractionNo.isChecked()) {
                    newJson.put("retraction", false);
                }
                if (dimplingYes.isChecked()) {
                    newJson.put("dimpling", true);
                    newJson.put("dimpling_details", dimplingValue.getText().toString());
                    summaryText = summaryText + MainActivity.getInstance2().getString(R.string.cancer_breast_exam_skin_dimpling) + ",";
                } else if (dimplingNo.isChecked()) {
                    newJson.put("dimpling", false);
                }
                if (ulcerYes.isChecked()) {
                    newJson.put("ulcer", true);
                    newJson.put("ulcer_details", ulcerValue.getText().toString());
                    summaryText = summaryText + MainActivity.getInstance2().getString(R.string.cancer_breast_exam_ulcer) + ",";
                } else if (ulcerNo.isChecked()) {
                    newJson.put("ulcer", false);
                }
                if (dischargeYes.isChecked()) {
                    newJson.put("discharge", true);
                    newJson.put("discharge_details", dischargeValue.getText().toString());
                    summaryText = summaryText + MainActivity.getInstance2().getString(R.string.cancer_breast_exam_discharge);
                } else if (dischargeNo.isChecked()) {
                    newJson.put("discharge", false);
                }
                String remarks = remarksInput.getText().toString();
                if (!remarks.isEmpty()) {
                    newJson.put("remarks", remarks);
                }
            }
            if (sbeYes.isChecked()) {
                newJson.put("sbe", true);
            } else if (sbeNo.isChecked()) {
                newJson.put("sbe", false);
            }
            // The remarks note key is translated through SnomedMapper in legacy mode as well.
            String key = "Exam_Remarks";
            if (legacyMode) {
                try {
                    newJson = SnomedMapper.applyTermMap(newJson);
                } catch (Exception e) {
                    e.getMessage();
                }
                try {
                    examData = SnomedMapper.applyTermMap(examData);
                } catch (Exception e) {
                    e.getMessage();
                }
                key = SnomedMapper.lookupTerm(key);
            }
            // Only "212" is replaced; any other keys loaded into examRecord are kept and written
            // back with it.
            examRecord.put("212", newJson);
            notes.put("212", summaryText);
            // Remarks are always written to the note, even when empty or refused.
            notes.put(key, remarksInput.getText().toString());
            NcdScreeningFragment.getInstance().setNote(notes.toString(), 2);
        } catch (JSONException ex) {
            ex.getMessage();
        }
        // Runs even after a JSONException, comparing whatever had been built by then; this call
        // decides whether persistExam writes anything.
        syncRecord(newJson, examData);
        // A failed transaction has already shown its error, so the success toast and the step
        // change are skipped.
        if (!saveInTransaction()) {
            return;
        }
        // The toast and step change follow whether or not anything was written, once the
        // transaction has not failed.
        Toast.makeText(context, MainActivity.getInstance2().getResources().getString(R.string.breast_exam_register_updated), Toast.LENGTH_SHORT).show();
        NcdScreeningFragment.getInstance().showBreastStep(3);
    }

    /**
     * legacyMode and the individual are set before the views are bound. The newest breast
     * screening is looked up and its health record is either restored or created empty, and the
     * status text is set from the screening's workflow action. If no screening matches,
     * healthRecord stays null. A SQLException is rethrown as a RuntimeException.
     */
    public View createView() {
        legacyMode = SnomedMapper.isEhrEnabled();
        View root = ((Activity) context).getLayoutInflater().inflate(R.layout.cancer_breast_examination, null);
        individual = PatientLandingFragment.getInstance().getCurrentIndividual();
        bindViews(root);
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();
        RuntimeExceptionDao<screening, Integer> screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningRuntimeDao();
        try {
            // Ordered by created_time descending, so element 0 is the newest. The raw clause drops
            // rows whose ind_state is 2 while keeping those where it is null.
            List<screening> screenings = screeningDao.queryBuilder().orderBy("created_time", false).where().eq("individual_id", individual.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Breast")).and().raw("( ind_state IS NULL OR ind_state != 2)").query();
            if (screenings != null) {
                if (screenings.size() > 0) {
                    screening = screenings.get(0);
                    List<health_record> healthRecords = healthRecordDao.queryBuilder().where().eq("individual_id", individual.getId()).and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("screening_id", screening.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Breast")).query();
                    if (healthRecords != null && healthRecords.size() > 0) {
                        healthRecord = healthRecords.get(0);
                        // restoreExam runs only after bindViews, because it drives the same views
                        // and listeners.
                        restoreExam();
                    } else {
                        healthRecord = new health_record();
                        healthRecord.setIndividual_id(individual);
                        healthRecord.setId(UUID.randomUUID().toString());
                        healthRecord.setScreening_type_id(AppHelper.diseaseCodes.get("Breast"));
                        // New records get the fixed type id 201; creator and creation time are set
                        // only here, never when restoring.
                        healthRecord.setHealth_record_type_id(201);
                        healthRecord.setCreated_user(AppHelper.getCurrentUser().getId());
                        healthRecord.setCreated_time(new Date());
                    }
                    // Workflow action ids are stored as strings and parsed to ints. Below the "PHC
                    // Referred By ASHA" action, the status comes from statusCodes by attribute id,
                    // or is blank when the id is negative; otherwise the action's tablet status is
                    // shown.
                    if (Integer.parseInt(screening.getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId())) {
                        if (screening.getAttribute_id() >= 0) {
                            NcdScreeningFragment.getInstance().setStatusText(AppHelper.getKeyForValue(AppHelper.statusCodes, screening.getAttribute_id()));
                        } else {
                            NcdScreeningFragment.getInstance().setStatusText("");
                        }
                    } else {
                        NcdScreeningFragment.getInstance().setStatusText(screening.getWorkflow_action_id().getTablet_status());
                    }
                }
            }
        } catch (SQLException e) {
            e.getMessage();
            throw new RuntimeException(e);
        }
        // The button is relabelled after setup, so the layout's own label is never shown.
        saveButton.setText(MainActivity.getInstance2().getString(R.string.save_next_button));
        return root;
    }

    /**
     * Any swelling change returns the spinner to the placeholder, which hides the patches.
     */
    private void onSwellingLeftChecked(CompoundButton buttonView, boolean isChecked) {
        examSpinner.setSelection(0);
    }

    private void onSwellingRightChecked(CompoundButton buttonView, boolean isChecked) {
        examSpinner.setSelection(0);
    }

    /**
     * Any sbe change returns the spinner to the placeholder, which hides the patches.
     */
    private void onSbeYesChecked(CompoundButton buttonView, boolean isChecked) {
        examSpinner.setSelection(0);
    }

    private void onSbeNoChecked(CompoundButton buttonView, boolean isChecked) {
        examSpinner.setSelection(0);
    }

    /**
     * Tapping a marker dot expands the text view at the same index.
     */
    private void onSummaryClicked(int index, View view) {
        showSummary(summaryViews[index]);
    }

    /**
     * Tapping the text itself expands it as well.
     */
    private void onSummaryDetailClicked(View view) {
        showSummary((TextView) view);
    }

    /**
     * A failing transaction is wrapped in a ResponseError and not rethrown; false tells the
     * caller to stop.
     */
    private boolean saveInTransaction() {
        try {
            // Runs persistExam inside one transaction on the database helper's connection source.
            // Since persistExam returns early when nothing changed, an unchanged exam still
            // returns true.
            TransactionManager.callInTransaction(MainActivity.getInstance2().getDatabaseHelper().getConnectionSource(), this::persistExam);
        } catch (SQLException e) {
            new ResponseError(e.getMessage());
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Re-sorted after each add so the placeholder stays at position 0 and findings stay in string
     * order.
     */
    private void sortSpinner() {
        spinnerAdapter.sort((first, second) -> compareSelections(first, second));
    }
}
