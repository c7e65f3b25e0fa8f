/*
 * Drives one cervical examination screen: createView inflates the layout, binds its controls,
 * reads a pregnancy flag from the individual's registration record, and finds the newest cervical
 * screening whose ind_state is not 2, together with its health record. When that record already
 * holds an exam, the screen is filled in from it and locked. On save, submitExam turns the nine
 * yes/no answers, the refusal box and the remarks into a JSON object stored under key "312" of
 * formData, and writes a readable findings note back to the screening fragment. updateSyncStatus
 * compares that object with the loaded examData to set needsSave, saveRecord writes the record
 * inside a database transaction, and the screen then moves to a further cervical step chosen from
 * the answers. createView must run before any other method, because it binds the views and sets
 * individual, healthRecordDao, healthRecord, currentScreening and encrypted, which the later
 * methods share.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.help.PatientLandingFragment;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.dialog.MenstrualKeys;
import app.dialog.SnomedMapper;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.SessionUtils;
import app.util.AppHelper;

import app.log.ResponseError;

import txn.TxnNumbers;
import txn.TxnManager;

public class CervicalExamForm {

  /**
   * Newest matching cervical screening found in createView; saveRecord links the health record to
   * it, and createView reads its workflow action for the status text.
   */
  private screening currentScreening;
  private individual individual;
  /**
   * Either the record loaded for currentScreening or a fresh one built in createView; saveRecord
   * writes it with createOrUpdate, so the same object serves both insert and update.
   */
  private health_record healthRecord;
  /**
   * The stored exam section (key "312") read in populateForm; it stays null when no earlier exam
   * exists, and updateSyncStatus compares the new answers against it.
   */
  private JSONObject examData;
  /**
   * Comma-separated names of the findings answered Yes, built in submitExam and put into the
   * report note under "312".
   */
  private String findingsText = "";

  private TextView polypLabel;
  private TextView erosionLabel;
  private TextView hypertrophyLabel;
  private TextView bleedLabel;
  private TextView unhealthyLabel;
  private TextView suspiciousLabel;
  private TextView frankLabel;
  private TextView prolapseLabel;
  private TextView dischargeLabel;
  private TextView remarksLabel;
  private CheckBox refusedCheckBox;

  private RadioGroup polypGroup;
  private RadioGroup ectopyGroup;
  private RadioGroup hypertrophyGroup;
  private RadioGroup bleedsGroup;
  private RadioGroup unhealthyGroup;
  private RadioGroup suspiciousGroup;
  private RadioGroup frankGroup;
  private RadioGroup prolapseGroup;
  private RadioGroup dischargeGroup;

  private RadioButton polypYes;
  private RadioButton polypNo;
  private RadioButton ectopyYes;
  private RadioButton ectopyNo;
  private RadioButton hypertrophyYes;
  private RadioButton hypertrophyNo;
  private RadioButton bleedsYes;
  private RadioButton bleedsNo;
  private RadioButton unhealthyYes;
  private RadioButton unhealthyNo;
  private RadioButton suspiciousYes;
  private RadioButton suspiciousNo;
  private RadioButton frankMalignancyYes;
  private RadioButton frankMalignancyNo;
  private RadioButton prolapseYes;
  private RadioButton prolapseNo;
  private RadioButton dischargeYes;
  private RadioButton dischargeNo;

  private EditText remarksInput;
  private Button saveButton;
  /**
   * Read from key "915" of the registration record in createView; when true and no frank
   * malignancy was found, submitExam asks the pregnancy question before moving on.
   */
  private boolean pregnant = false;
  /**
   * Whole data object of the health record: populateForm replaces it with the stored data so that
   * other keys survive, and submitExam puts the new exam under "312" before saveRecord serialises
   * it.
   */
  private JSONObject formData = new JSONObject();
  /**
   * Must be an Activity, since createView casts it to inflate the layout; it also supplies strings
   * and the toast.
   */
  private Context context;
  private RuntimeExceptionDao<health_record, Integer> healthRecordDao;

  /**
   * Only keeps the context; nothing else is ready until createView has run.
   */
  CervicalExamForm(Context context) {
    this.context = context;
  }

  /**
   * Locks the refusal box, every yes/no button and the remarks field after a stored exam is
   * loaded; the labels, the groups and the save button keep their current state.
   */
  private void disableInputs() {
    refusedCheckBox.setEnabled(false);
    refusedCheckBox.setClickable(false);

    polypYes.setEnabled(false);
    polypNo.setEnabled(false);
    ectopyYes.setEnabled(false);
    ectopyNo.setEnabled(false);
    hypertrophyYes.setEnabled(false);
    hypertrophyNo.setEnabled(false);
    bleedsYes.setEnabled(false);
    bleedsNo.setEnabled(false);
    unhealthyYes.setEnabled(false);
    unhealthyNo.setEnabled(false);
    suspiciousYes.setEnabled(false);
    suspiciousNo.setEnabled(false);
    frankMalignancyYes.setEnabled(false);
    frankMalignancyNo.setEnabled(false);
    prolapseYes.setEnabled(false);
    prolapseNo.setEnabled(false);
    dischargeYes.setEnabled(false);
    dischargeNo.setEnabled(false);
    remarksInput.setEnabled(false);

  }

  /**
   * Looks up every control in the inflated layout and attaches the back, save, refusal and
   * remarks-touch listeners, so it must run before populateForm or submitExam touch any field.
   */
  private void bindViews(View view) {
    polypYes = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_polyp_yes);
    polypNo = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_polyp_no);
    ectopyYes = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_ectopy_yes);
    ectopyNo = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_ectopy_no);
    hypertrophyYes = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_hypertrophy_yes);
    hypertrophyNo = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_hypertrophy_no);
    bleedsYes = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_bleeds_yes);
    bleedsNo = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_bleeds_no);
    unhealthyYes = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_unhealthy_cervix_yes);
    unhealthyNo = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_unhealthy_cervix_no);
    suspiciousYes = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_suspicious_yes);
    suspiciousNo = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_suspicious_no);
    frankMalignancyYes = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_frank_malignancy_yes);
    frankMalignancyNo = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_frank_malignancy_no);
    prolapseYes = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_prolapse_yes);
    prolapseNo = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_prolapse_no);
    dischargeYes = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_discharge_yes);
    dischargeNo = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_discharge_no);

    polypLabel = view.findViewById(org.daldanex.ncd.anm.staging.R.id.txtPolyp);
    erosionLabel = view.findViewById(org.daldanex.ncd.anm.staging.R.id.txtErsoion);
    hypertrophyLabel = view.findViewById(org.daldanex.ncd.anm.staging.R.id.txtHypertrophy);
    bleedLabel = view.findViewById(org.daldanex.ncd.anm.staging.R.id.txtBleed);
    unhealthyLabel = view.findViewById(org.daldanex.ncd.anm.staging.R.id.txtUnhealthy);
    suspiciousLabel = view.findViewById(org.daldanex.ncd.anm.staging.R.id.txtSuspicious);
    frankLabel = view.findViewById(org.daldanex.ncd.anm.staging.R.id.txtFrank);
    prolapseLabel = view.findViewById(org.daldanex.ncd.anm.staging.R.id.txtProlapse);
    dischargeLabel = view.findViewById(org.daldanex.ncd.anm.staging.R.id.txtDischarge);
    remarksLabel = view.findViewById(org.daldanex.ncd.anm.staging.R.id.txtRemarks);

    polypGroup = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_polyp_yes_no);
    ectopyGroup = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_ectopy_yes_no);
    hypertrophyGroup = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_hypertrophy_yes_no);
    bleedsGroup = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_bleeds_yes_no);
    unhealthyGroup = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_unhealthy_cervix_yes_no);
    suspiciousGroup = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_suspicious_yes_no);
    frankGroup = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_frank_malignancy_yes_no);
    prolapseGroup = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_prolapse_yes_no);
    dischargeGroup = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_discharge_yes_no);


    remarksInput = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cervical_exam_remarks);
    // A tap on the right-hand drawable of the remarks field starts voice input
    remarksInput.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Index of the right drawable in the left, top, right, bottom array that
        // getCompoundDrawables returns.
        final int DRAWABLE_RIGHT = 2;
        // Only the finger-up event is tested; a touch outside the drawable width, measured from
        // the field's right edge, returns false so normal text editing still happens.
        if (event.getAction() == MotionEvent.ACTION_UP) {
          if (event.getRawX() >= (remarksInput.getRight() - remarksInput.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
            String speechPrompt = context.getString(org.daldanex.ncd.anm.staging.R.string.remarks);
            // 1011 is the request code handed to the speech call; returning true consumes the
            // event, so the EditText does not handle this tap itself.
            AppHelper.startSpeechRecognition(1011, speechPrompt, MainActivity.getInstance2());
            return true;
          }
        }
        return false;
      }
    });

    Button backButton = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_back);
    backButton.setOnClickListener(v -> onBackClicked(v));

    saveButton = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervix_exam_save);
    saveButton.setOnClickListener(v -> onSaveClicked(v));


    refusedCheckBox = view.findViewById(org.daldanex.ncd.anm.staging.R.id.cancer_cervical_exam_refused);
    // Toggling the refusal box switches the whole form between refused and answerable;
    // populateForm relies on this listener firing when it checks the box.
    refusedCheckBox.setOnCheckedChangeListener((compoundButton, b) -> onRefusedChanged(compoundButton, b));

  }

  /**
   * b is the new checked state. When it is checked, every answer control and label is disabled,
   * the remarks text is emptied and all nine groups are cleared, so submitExam then stores only
   * exam_refused. Unchecking re-enables the controls but restores none of the cleared answers.
   */
  private void onRefusedChanged(CompoundButton compoundButton, boolean b) {
    if (b) {
      polypYes.setEnabled(false);
      polypNo.setEnabled(false);
      ectopyYes.setEnabled(false);
      ectopyNo.setEnabled(false);
      hypertrophyYes.setEnabled(false);
      hypertrophyNo.setEnabled(false);
      bleedsYes.setEnabled(false);
      bleedsNo.setEnabled(false);
      unhealthyYes.setEnabled(false);
      unhealthyNo.setEnabled(false);
      suspiciousYes.setEnabled(false);
      suspiciousNo.setEnabled(false);
      frankMalignancyYes.setEnabled(false);
      frankMalignancyNo.setEnabled(false);
      prolapseYes.setEnabled(false);
      prolapseNo.setEnabled(false);
      dischargeYes.setEnabled(false);
      dischargeNo.setEnabled(false);
      remarksInput.setText("");
      remarksInput.setEnabled(false);

      polypLabel.setEnabled(false);
      erosionLabel.setEnabled(false);
      hypertrophyLabel.setEnabled(false);
      bleedLabel.setEnabled(false);
      unhealthyLabel.setEnabled(false);
      suspiciousLabel.setEnabled(false);
      frankLabel.setEnabled(false);
      prolapseLabel.setEnabled(false);
      dischargeLabel.setEnabled(false);
      remarksLabel.setEnabled(false);

      polypGroup.clearCheck();
      ectopyGroup.clearCheck();
      hypertrophyGroup.clearCheck();
      bleedsGroup.clearCheck();
      unhealthyGroup.clearCheck();
      suspiciousGroup.clearCheck();
      frankGroup.clearCheck();
      prolapseGroup.clearCheck();
      dischargeGroup.clearCheck();
    } else {
      polypYes.setEnabled(true);
      polypNo.setEnabled(true);
      ectopyYes.setEnabled(true);
      ectopyNo.setEnabled(true);
      hypertrophyYes.setEnabled(true);
      hypertrophyNo.setEnabled(true);
      bleedsYes.setEnabled(true);
      bleedsNo.setEnabled(true);
      unhealthyYes.setEnabled(true);
      unhealthyNo.setEnabled(true);
      suspiciousYes.setEnabled(true);
      suspiciousNo.setEnabled(true);
      frankMalignancyYes.setEnabled(true);
      frankMalignancyNo.setEnabled(true);
      prolapseYes.setEnabled(true);
      prolapseNo.setEnabled(true);
      dischargeYes.setEnabled(true);
      dischargeNo.setEnabled(true);
      remarksInput.setEnabled(true);

      polypLabel.setEnabled(true);
      erosionLabel.setEnabled(true);
      hypertrophyLabel.setEnabled(true);
      bleedLabel.setEnabled(true);
      unhealthyLabel.setEnabled(true);
      suspiciousLabel.setEnabled(true);
      frankLabel.setEnabled(true);
      prolapseLabel.setEnabled(true);
      dischargeLabel.setEnabled(true);
      remarksLabel.setEnabled(true);
    }
  }

  /**
   * Set from SnomedMapper.isEhrEnabled in createView; when true, exam JSON passes through
   * SnomedMapper's code map on load and its term map on save, and the remarks note key is looked
   * up as well.
   */
  boolean encrypted = false;
  /**
   * Returns Void so it can serve as the callable for TransactionManager.callInTransaction. Nothing
   * is written unless updateSyncStatus set needsSave, so saving unchanged answers draws no
   * transaction numbers and writes no row.
   */
  private Void saveRecord() {
    if (needsSave) {
      // Transaction numbers are drawn only for a real write, keyed by this table and the
      // individual; the record takes both the global and the per-individual number.
      TxnNumbers nums = TxnManager.getInstance().nextTxnNumbers(tableName, 0, individual.getId());
      // The full formData is stored, including any keys other than "312" that came from the loaded
      // record.
      healthRecord.setData(formData.toString());
      healthRecord.setSubcenter_id(AppHelper.getSubcenter());
      healthRecord.setTxn_time(new Date());
      healthRecord.setLat_long(MainActivity.getInstance2().getLocationString());
      healthRecord.setSubcenter_id(AppHelper.getSubcenter());
      healthRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
      healthRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
      healthRecord.setGlobal_txn_num(nums.getGlobalTxnNum());
      healthRecord.setIndv_txn_num(nums.getIndvTxnNum());
      healthRecord.setScreening_id(currentScreening);
      // createOrUpdate inserts the new record built in createView or updates the loaded one,
      // matched by its id.
      healthRecordDao.createOrUpdate(healthRecord);
    }

    return null;
  }

  /**
   * OK on the frank malignancy dialog always moves to step 4, the same target as No on the
   * pregnancy question.
   */
  private static void onFrankAcknowledged(DialogInterface dialog, int which) {
    NcdScreeningFragment.getInstance().showCervicalStep(4);
    dialog.cancel();
  }

  /**
   * Yes on the pregnancy dialog goes to step 3, the step that is also shown directly for
   * VIA-trained users.
   */
  private static void onPregnantYes(DialogInterface dialog, int which) {
    NcdScreeningFragment.getInstance().showCervicalStep(3);
    dialog.cancel();
  }

  private static void onPregnantNo(DialogInterface dialog, int which) {
    NcdScreeningFragment.getInstance().showCervicalStep(4);
    dialog.cancel();
  }

  /**
   * Restores a stored exam into the controls. formData is replaced by the record's data; when no
   * "312" section exists the method returns early and the inputs stay editable. Otherwise each key
   * that is present checks its Yes or No button, and an absent key leaves both buttons unchecked.
   */
  private void populateForm() {
		try {
			formData = new JSONObject(healthRecord.getData());
			if (!formData.has("312")) {
				return;
			}

			examData = formData.getJSONObject("312");

			if (encrypted) {
				try {
					// The stored exam keys go through the code map here; if mapping throws,
					// examData stays as it was read and loading continues.
					examData = SnomedMapper.applyCodeMap(examData);
				} catch (Exception e1) {
					e1.getMessage();
				}
			}

			// A refused exam restores only the refusal box; checking it fires onRefusedChanged,
			// which clears and disables every answer, and the stored answer keys are not read in
			// this branch.
			if (examData.has("exam_refused")) {
				if (examData.optBoolean("exam_refused")) {
					refusedCheckBox.setChecked(true);
				}
			} else {
				if (examData.has("polyp")) {
					if (examData.optBoolean("polyp")) {
						polypYes.setChecked(true);
					} else {
						polypNo.setChecked(true);
					}
				}

				if (examData.has("ectopy")) {
					if (examData.optBoolean("ectopy")) {
						ectopyYes.setChecked(true);
					} else {
						ectopyNo.setChecked(true);
					}
				}

				if (examData.has("hypertrophy")) {
					if (examData.optBoolean("hypertrophy")) {
						hypertrophyYes.setChecked(true);
					} else {
						hypertrophyNo.setChecked(true);
					}
				}

				if (examData.has("bleeds")) {
					if (examData.optBoolean("bleeds")) {
						bleedsYes.setChecked(true);
					} else {
						bleedsNo.setChecked(true);
					}
				}

				if (examData.has("unhealthy")) {
					if (examData.optBoolean("unhealthy")) {
						unhealthyYes.setChecked(true);
					} else {
						unhealthyNo.setChecked(true);
					}
				}

				// The key is spelled suspecious here and in submitExam; both spellings must match
				// for stored answers to reload.
				if (examData.has("suspecious")) {
					if (examData.optBoolean("suspecious")) {
						suspiciousYes.setChecked(true);
					} else {
						suspiciousNo.setChecked(true);
					}
				}

				if (examData.has("frankMalig")) {
					if (examData.optBoolean("frankMalig")) {
						frankMalignancyYes.setChecked(true);
					} else {
						frankMalignancyNo.setChecked(true);
					}
				}

				if (examData.has("prolapse")) {
					if (examData.optBoolean("prolapse")) {
						prolapseYes.setChecked(true);
					} else {
						prolapseNo.setChecked(true);
					}
				}

				if (examData.has("excessDis")) {
					if (examData.optBoolean("excessDis")) {
						dischargeYes.setChecked(true);
					} else {
						dischargeNo.setChecked(true);
					}
				}

				if (examData.has("remarks")) {
					remarksInput.setText(examData.optString("remarks"));
				}
			}

			// Reached only when a "312" section was found, so any stored exam, refused or not, is
			// shown locked.
			disableInputs();

		} catch (JSONException e) {
			// A JSON error stops the prefill where it happened; if that is before disableInputs,
			// the controls stay editable.
			e.getMessage();
		}
	}

		/**
		 * ORMLite table name of health_record, used as the key for both the transaction counts and
		 * the transaction numbers.
		 */
		String tableName = DatabaseTableConfig.extractTableName(health_record.class);
  /**
   * Set by updateSyncStatus when the new answers differ from the stored ones; saveRecord writes
   * only while it is true.
   */
  boolean needsSave = false;

  /**
   * Compares the new exam object with the loaded one and reports the result per table. The count
   * for tableName is 1 when they differ and 0 when they match; for example, a changed polyp answer
   * sends {tableName: 1} and sets needsSave.
   */
  private void updateSyncStatus(JSONObject jsonObject, JSONObject examData) {
    Map<String, Integer> tableNames = new LinkedHashMap<>();
    int tableValue = 0;

    try {
      if (encrypted) {
        try {
          // The parameter is replaced by the term-mapped field value, matching the term map
          // applied to jsonObject in submitExam, so both sides are compared in the same form.
          examData = SnomedMapper.applyTermMap(this.examData);
        } catch (Exception e1) {
          e1.getMessage();
        }
      }

      // A JSONException from the comparison leaves needsSave and the count unchanged, so the table
      // is still reported with 0.
      if (!(AppHelper.jsonEquals(jsonObject ,examData))) {
        needsSave = true;
        tableValue = 1;
      }

    } catch (JSONException e) {
      e.getMessage();
    }
    tableNames.put(tableName, tableValue);
    // Counts are sent for this individual even when nothing changed.
    TxnManager.getInstance().updateTxnCounts(individual.getId(), tableNames);
  }

  /** False when the transaction failed, so the caller stops. */
  private boolean saveInTransaction() {
    // The whole saveRecord body, including drawing the transaction numbers, runs in one
    // transaction on the app's database connection.
    try {
      TransactionManager.callInTransaction(MainActivity.getInstance2()
        .getDatabaseHelper().getConnectionSource(), () ->  saveRecord());
    } catch (java.sql.SQLException e) {
      // The error is only wrapped in a ResponseError; the caller then shows no toast and does not
      // change step.
      new ResponseError(e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * Save path: reads the controls into a new exam object, merges the readable note, checks for
   * changes, saves, confirms with a toast and then picks the next cervical step. Each question
   * adds its key only when one of its buttons is checked, so an unanswered question is absent
   * rather than false.
   */
  private void submitExam() {
    JSONObject jsonObject = new JSONObject();
    JSONObject reportData;
		// This local String hides the remarksLabel TextView field for the rest of this method; it
		// is the note key for the remarks text.
		String remarksLabel = "Exam_Remarks";

    try {
      // Note 3 holds the report as JSON text; an empty note starts a new object, and the exam
      // entries below are added to whatever the note already holds.
      if (!NcdScreeningFragment.getInstance().getNote(3).isEmpty()) {
        reportData = new JSONObject(NcdScreeningFragment.getInstance().getNote(3));
      } else {
        reportData = new JSONObject();
      }

      if (refusedCheckBox.isChecked()) {
        jsonObject.put("exam_refused", true);
      } else {
        if (polypYes.isChecked()) {
          jsonObject.put("polyp", true);
          // Polyp assigns findingsText while each later Yes appends to it; with only polyp and
          // bleeds answered Yes, the result is "<polyp text>, <bleeds text>, " with a trailing
          // separator.
          findingsText = MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.cancer_cervix_exam_polyp) + ", ";
        } else if (polypNo.isChecked()) {
          jsonObject.put("polyp", false);
        }

        if (ectopyYes.isChecked()) {
          jsonObject.put("ectopy", true);
          findingsText += MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.cancer_cervix_exam_ectopy) + ", ";
        } else if (ectopyNo.isChecked()) {
          jsonObject.put("ectopy", false);
        }

        if (hypertrophyYes.isChecked()) {
          jsonObject.put("hypertrophy", true);
          findingsText += MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.cancer_cervix_exam_hypertrophy) + ", ";
        } else if (hypertrophyNo.isChecked()) {
          jsonObject.put("hypertrophy", false);
        }

        if (bleedsYes.isChecked()) {
          jsonObject.put("bleeds", true);
          findingsText += MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.cancer_cervix_exam_bleeds) + ", ";
        } else if (bleedsNo.isChecked()) {
          jsonObject.put("bleeds", false);
        }

        if (unhealthyYes.isChecked()) {
          jsonObject.put("unhealthy", true);
          findingsText += MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.cancer_cervix_exam_unhealthy_cervix) + ", ";
        } else if (unhealthyNo.isChecked()) {
          jsonObject.put("unhealthy", false);
        }

        if (suspiciousYes.isChecked()) {
          jsonObject.put("suspecious", true);
          findingsText += MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.cancer_cervix_exam_suspicious) + ", ";
        } else if (suspiciousNo.isChecked()) {
          jsonObject.put("suspecious", false);
        }

        if (frankMalignancyYes.isChecked()) {
          jsonObject.put("frankMalig", true);
          findingsText += MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.cancer_cervix_exam_frank_malignancy) + ", ";
        } else if (frankMalignancyNo.isChecked()) {
          jsonObject.put("frankMalig", false);
        }

        if (prolapseYes.isChecked()) {
          jsonObject.put("prolapse", true);
          findingsText += MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.cancer_cervix_exam_prolapse) + ", ";
        } else if (prolapseNo.isChecked()) {
          jsonObject.put("prolapse", false);
        }

        if (dischargeYes.isChecked()) {
          jsonObject.put("excessDis", true);
          findingsText += MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.cancer_cervix_exam_discharge) + ", ";
        } else if (dischargeNo.isChecked()) {
          jsonObject.put("excessDis", false);
        }

        // Remarks go into the exam object only when non-empty, but the note below always receives
        // the remarks text, even when it is empty.
        if (!remarksInput.getText().toString().isEmpty()) {
          jsonObject.put("remarks", remarksInput.getText().toString());
        }
      }

			// With the mapping on, the exam keys are translated before storing; a mapping failure
			// keeps the untranslated object.
			if (encrypted) {
				try {
					jsonObject = SnomedMapper.applyTermMap(jsonObject);
				} catch (Exception e) {
					e.getMessage();
				}
				remarksLabel = SnomedMapper.lookupTerm(remarksLabel);
			}

      // Replaces any earlier "312" section in formData; the record itself is written only later,
      // by saveRecord.
      formData.put("312", jsonObject);
      int key = 3;
      reportData.put("312", findingsText);
      // For a refused exam this stores an empty string, because onRefusedChanged cleared the
      // field.
      reportData.put(remarksLabel, remarksInput.getText().toString());
      NcdScreeningFragment.getInstance().setNote(reportData.toString(), key);

    } catch (JSONException e) {
      // A JSON error skips the rest of the building above, yet the change check and the save below
      // still run with whatever was built.
      e.getMessage();
    }

    // Must run before saveInTransaction, because saveRecord writes only when this call has set
    // needsSave.
    updateSyncStatus(jsonObject, this.examData);
    if (!saveInTransaction()) {
      return;
    }
    Toast.makeText(context, MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.cervical_exam_register_updated), Toast.LENGTH_SHORT).show();

    // The next step is chosen in this order: frank malignancy first, then pregnancy, then VIA
    // training. For example, a pregnant woman with frank malignancy gets only the referral dialog
    // and then goes to step 4.
    if (frankMalignancyYes.isChecked()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
      builder.setTitle(MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.frank_malignancy_found));
      builder.setMessage(MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.refer_patient_message));
      builder.setPositiveButton(MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.ok), (dialogInterface, i1) -> onFrankAcknowledged(dialogInterface, i1));

      AlertDialog alert = builder.create();
      alert.show();
    } else if (pregnant) {
      AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
      builder.setMessage(MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.cancer_pregnant));
      builder.setPositiveButton(MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.yes), (dialogInterface, i) -> onPregnantYes(dialogInterface, i));
      builder.setNegativeButton(MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.staging.R.string.no), (dialogInterface, i1) -> onPregnantNo(dialogInterface, i1));

      AlertDialog alert = builder.create();
      alert.show();
    } else if (SessionUtils.getBooleanPreference("isVIATrained") && !refusedCheckBox.isChecked()) {
      NcdScreeningFragment.getInstance().showCervicalStep(3);
    } else {
      NcdScreeningFragment.getInstance().showCervicalStep(4);
    }
  }

  /**
   * Builds and returns the screen. encrypted is set first because populateForm, called from here,
   * reads it, and bindViews runs before the queries so the prefill has controls to set.
   */
  public View createView() {
    encrypted = SnomedMapper.isEhrEnabled();
    View view = ((Activity) context).getLayoutInflater().inflate(org.daldanex.ncd.anm.staging.R.layout.cancer_cervix_examination, null);

    individual = PatientLandingFragment.getInstance().getCurrentIndividual();
    bindViews(view);

    healthRecordDao =
      MainActivity.getInstance2().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();
    RuntimeExceptionDao<screening, Integer> screeningDao =
      MainActivity.getInstance2().getDatabaseHelper().getScreeningRuntimeDao();

    try {
      QueryBuilder<health_record, Integer> healthRecordQB = healthRecordDao.queryBuilder();
      Where<health_record, Integer> recordWhere = healthRecordQB.where();
      // Registration record of type 905 for this individual with ind_state not 2; only the first
      // result is read, for the pregnancy flag.
      recordWhere.eq("individual_id", PatientLandingFragment.getInstance().getCurrentIndividual().getId());
      recordWhere.and();
      recordWhere.raw("( ind_state IS NULL OR ind_state != 2)");
      recordWhere.and();
      recordWhere.eq("health_record_type_id", 905);
      List<health_record> existingRecord = recordWhere.query();

      if (existingRecord != null && existingRecord.size() > 0) {
        // pregnant stays false when there is no such record, no "915" section or no pregnancy key.
        JSONObject regData = new JSONObject(existingRecord.get(0).getData());
        if (regData.has("915")) {
          JSONObject woman = regData.getJSONObject("915");
          if (woman.has(MenstrualKeys.getPregnant())) {
            pregnant = woman.optBoolean(MenstrualKeys.getPregnant());
          }
        }
      }

      QueryBuilder<screening, Integer> screeningQB = screeningDao.queryBuilder();
      // Descending created_time makes get(0) below the newest matching cervical screening.
      screeningQB.orderBy("created_time", false);

      Where<screening, Integer> screeningWhere = screeningQB.where();
      screeningWhere.eq("individual_id", individual.getId());
      screeningWhere.and();
      screeningWhere.eq("screening_type_id", AppHelper.diseaseCodes.get("Cervical"));
      screeningWhere.and();
      screeningWhere.raw("( ind_state IS NULL OR ind_state != 2)");
      List<screening> screeningList = screeningWhere.query();

      // With no matching screening, currentScreening and healthRecord stay unset and no status
      // text is written.
      if (screeningList != null && screeningList.size() > 0) {
        currentScreening = screeningList.get(0);

        QueryBuilder<health_record, Integer> healthRecordQueryBuilder = healthRecordDao.queryBuilder();
        Where<health_record, Integer> healthRecordWhere = healthRecordQueryBuilder.where();
        healthRecordWhere.eq("individual_id", individual.getId());
        healthRecordWhere.and();
        healthRecordWhere.raw("( ind_state IS NULL OR ind_state != 2)");
        healthRecordWhere.and();
        healthRecordWhere.eq("screening_id", currentScreening.getId());
        healthRecordWhere.and();
        healthRecordWhere.eq("screening_type_id", AppHelper.diseaseCodes.get("Cervical"));
        // The health record is matched to the chosen screening by its id and to the cervical
        // screening type.
        List<health_record> healthRecordList = healthRecordWhere.query();

        if (healthRecordList != null && healthRecordList.size() > 0) {
          healthRecord = healthRecordList.get(0);
          populateForm();
        } else {
          // A new record gets a random UUID id, the cervical screening type and record type 301;
          // it is not written until saveRecord runs with needsSave set.
          healthRecord = new health_record();
          healthRecord.setIndividual_id(individual);
          healthRecord.setId(UUID.randomUUID().toString());
          healthRecord.setScreening_type_id(AppHelper.diseaseCodes.get("Cervical"));
          healthRecord.setHealth_record_type_id(301);
          healthRecord.setCreated_user(AppHelper.getCurrentUser().getId());
          healthRecord.setCreated_time(new Date());
        }

        // Workflow action ids are parsed as integers and compared by order: an action before "PHC
        // Referred By ASHA" shows a status derived from the screening's attribute, while a later
        // one shows the action's own tablet status.
        int thisAction = Integer.parseInt(currentScreening.getWorkflow_action_id().getId());
        int refAction = Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId());
        if (thisAction < refAction) {
          // A negative attribute id shows an empty status.
          if (currentScreening.getAttribute_id() >= 0) {
            String status = AppHelper.getKeyForValue(AppHelper.statusCodes, currentScreening.getAttribute_id());
            // For users who are not VIA trained, the "Suspected And Referred" status is shown as
            // referred_for_screening instead.
            if (status.equals("Suspected And Referred") && !SessionUtils.getBooleanPreference("isVIATrained")) {
              status = "referred_for_screening";
            }
            NcdScreeningFragment.getInstance().setStatusText(status);
          } else {
            NcdScreeningFragment.getInstance().setStatusText("");
          }
        } else {
          NcdScreeningFragment.getInstance().setStatusText(currentScreening.getWorkflow_action_id().getTablet_status());
        }
      }

    } catch (java.sql.SQLException e) {
      e.getMessage();
      // Database errors are rethrown unchecked, so no view is returned; a JSON error is wrapped in
      // a ResponseError, and the view is still returned with the save button relabelled.
      throw new RuntimeException(e);
    } catch (JSONException e) {
      new ResponseError("JSON Exception", e);
    }

    saveButton.setText(MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.save_next_button));
    return view;
  }

  /**
   * Back returns to cervical step 1 without saving anything.
   */
  private static void onBackClicked(View view) {
    NcdScreeningFragment.getInstance().showCervicalStep(1);
  }


  /**
   * Saving is handled entirely by submitExam.
   */
  private void onSaveClicked(View view) {
    submitExam();
  }

}
