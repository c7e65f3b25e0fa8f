/*
 * Runs the cervical referral step of a screening flow, from loading the patient's records to
 * saving the referral. buildView inflates the layout and loads the patient's newest cervical
 * screening whose ind_state is null or not 2, with its health record. It then shows the findings
 * dialog, which sets hasSymptoms and higherReferral and picks the spinner options, and restores
 * any saved referral. On save, collectReferralJson writes the form into referralJson, and
 * updateTableCounts moves the screening's workflow action, sets the *Updated flags and registers
 * transaction counts per table. saveAndExit then writes the flagged rows in one transaction
 * through saveReferralRecords.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.help.PatientLandingFragment;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.FacilityType;
import org.daldanex.ncd.common.ormlite.follow_up;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.daldanex.ncd.common.ormlite.screening_history;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.ResponseError;
import app.resources.ResourceIds;
import app.util.AppHelper;
import app.util.FollowUpConstants;
import app.util.SessionUtils;

import txn.TxnManager;
import txn.TxnNumbers;

public class CervicalReferralForm {

	private Context context;
	private individual individual;
	private screening screening;
	private health_record healthRecord;

	private RuntimeExceptionDao<screening, Integer> screeningDao;
	private RuntimeExceptionDao<screening_history, Integer> screeningHistoryDao;
	private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
	private RuntimeExceptionDao<follow_up, Integer> followUpDao;

	/**
	 * Starts as the Screening Initiated tablet status and is replaced by the loaded screening's
	 * status in buildView. It is compared with the screening's status after save to detect a
	 * workflow change, and in buildView to lock the form for users who are not VIA-trained.
	 */
	private String lastTabletStatus = AppHelper.workflowActions.get("Screening Initiated").getTablet_status();

	/**
	 * Set only by showCancerResultDialog. That method must run before loadExistingReferral and
	 * collectReferralJson, because both use these flags to pick which key array the spinner
	 * positions map to.
	 */
	private boolean hasSymptoms = false;
	private boolean higherReferral = false;
	/**
	 * Set by updateTableCounts, or by onConfirmYes for suspectedReferred, and read by
	 * saveReferralRecords to decide which rows it writes.
	 */
	boolean screeningUpdated = false;
	boolean suspectedReferred = false;
	boolean healthRecordUpdated = false;
	boolean screeningHistoryUpdated = false;

	/**
	 * Table names taken from the ORMLite table annotations serve as keys both for the counts sent
	 * to TxnManager and for the per-table txn numbers, so the two stay aligned.
	 */
	String healthRecordTable = DatabaseTableConfig.extractTableName(health_record.class);
	String screeningTable = DatabaseTableConfig.extractTableName(screening.class);
	String screeningHistoryTable = DatabaseTableConfig.extractTableName(screening_history.class);
	String followUpTable = DatabaseTableConfig.extractTableName(follow_up.class);

	private Spinner cancerReferralTo;
	private TextView cancerReferredToOther;
	private EditText cancerReferredToOtherValue;

	private Button followUpButton, saveButton;
	private EditText oralRemarksInput;
	private RadioButton cancerReferralYes, cancerReferralNo;

	/**
	 * Holds the whole health record data. When a record exists it is loaded from that record's
	 * data, and collectReferralJson replaces only its "314" key, so other keys survive a save.
	 */
	private JSONObject referralJson = new JSONObject();
	private TextView hypertensionReferredTo;

	/**
	 * The context must be an Activity, because buildView casts it to inflate the layout.
	 */
	CervicalReferralForm(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Must be called before any handler fires, since it binds the views and loads the DAOs. When
	 * no matching screening exists, screening and healthRecord stay null, the status text is not
	 * set and the follow-up button is hidden.
	 */
	public View buildView() {

		View view = ((Activity) context).getLayoutInflater().inflate(R.layout.cancer_referal, null);
		individual = PatientLandingFragment.getInstance().getCurrentIndividual();
		followUpDao = MainActivity.getInstance().getDatabaseHelper().getFollowupRuntimeDao();
		screeningHistoryDao = MainActivity.getInstance().getDatabaseHelper().getScreeningHistoryRuntimeDao();
		screeningDao = MainActivity.getInstance().getDatabaseHelper().getScreeningRuntimeDao();
		healthRecordDao = MainActivity.getInstance().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();

		bindViews(view);

		// The query is ordered by created_time descending, so index 0 is the newest matching
		// screening.
		try {
			//load screening
			List<screening> screeningList = screeningDao.queryBuilder().orderBy("created_time", false).
					where().eq("individual_id", individual.getId()).and().eq("screening_type_id", AppHelper.diseaseCodes.get("Cervical"))
					.and().raw("( ind_state IS NULL OR ind_state != " + 2 + ")").query();
			if (screeningList != null && screeningList.size() > 0) {
				this.screening = screeningList.get(0);
				// This runs before loadExistingReferral because it installs the spinner adapter
				// and sets higherReferral, which the restored spinner selection depends on.
				showCancerResultDialog();

				// The health record is matched on the screening id as well, so each screening is
				// tied to its own record.
				List<health_record> healthRecords = healthRecordDao.queryBuilder().where().eq("individual_id", individual.getId())
						.and().raw("( ind_state IS NULL OR ind_state != " + 2 + ")")
						.and().eq("screening_id", screening.getId())
						.and().eq("screening_type_id", AppHelper.diseaseCodes.get("Cervical"))
						.query();
				// Captures the status as loaded, before any save moves the screening to a new
				// workflow action.
				lastTabletStatus = screening.getWorkflow_action_id().getTablet_status();
				if((healthRecords != null && healthRecords.size() > 0)) {
					this.healthRecord = healthRecords.get(0);
					loadExistingReferral();
				}else{
					// With no record yet, a new one gets a random UUID id here; its data, txn
					// numbers and location are filled in at save.
					this.healthRecord = new health_record();
					healthRecord.setIndividual_id(individual);
					healthRecord.setId(UUID.randomUUID().toString());
					healthRecord.setScreening_type_id(AppHelper.diseaseCodes.get("Cervical"));
					healthRecord.setHealth_record_type_id(301);
					healthRecord.setCreated_user(AppHelper.getCurrentUser().getId());
					healthRecord.setCreated_time(new Date());
				}

				// Workflow actions are compared by their numeric ids. Below PHC Referred By ASHA,
				// the status text is the status name that maps to attribute_id; from that action
				// on, it is the action's tablet status.
				if(Integer.parseInt(screening.getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId()))
				{
					if(screening.getAttribute_id() >= 0) {
						String status = AppHelper.getKeyForValue(AppHelper.statusCodes, screening.getAttribute_id());
						// Users who are not VIA-trained see "referred_for_screening" in place of
						// "Suspected And Referred".
						if(status.equals("Suspected And Referred")) {
							if(!SessionUtils.getBooleanPreference("isVIATrained"))
								status = "referred_for_screening";
						}

						NcdScreeningFragment.getInstance().setStatusText(status);
					}
					else{
						NcdScreeningFragment.getInstance().setStatusText("");
					}
				}
				else{
					NcdScreeningFragment.getInstance().setStatusText(screening.getWorkflow_action_id().getTablet_status());
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		if(screening == null || !AppHelper.isScreeningCompleted(screening.getId())) {
			followUpButton.setVisibility(View.GONE);
		}

		// For users who are not VIA-trained, a screening still at Screening Initiated (or none
		// loaded, since that is the default) forces referral to Yes and locks both radio buttons.
		if(!SessionUtils.getBooleanPreference("isVIATrained")) {
			if (lastTabletStatus.equalsIgnoreCase(AppHelper.workflowActions.get("Screening Initiated").getTablet_status())) {
				cancerReferralYes.setChecked(true);
				cancerReferralYes.setEnabled(false);
				cancerReferralNo.setEnabled(false);
				cancerReferredToOther.setEnabled(true);
			}
		}

		saveButton.setText(MainActivity.getInstance().getString(R.string.save_finsih_button));

		return view;
	}

	private void bindViews(View view) {
		cancerReferralYes = view.findViewById(ResourceIds.cancer_referral_yes);
		cancerReferralNo = view.findViewById(ResourceIds.cancer_referral_no);
		hypertensionReferredTo = view.findViewById(ResourceIds.hypertension_referred_to);
		cancerReferralTo = view.findViewById(ResourceIds.referred_to_value);
		cancerReferredToOther = view.findViewById(ResourceIds.cancer_referred_to_other);
		cancerReferredToOtherValue = view.findViewById(ResourceIds.cancer_referred_to_other_value);
		oralRemarksInput = view.findViewById(ResourceIds.oral_remarks_input);
		oralRemarksInput.setOnTouchListener(this::onRemarksTouch);

		followUpButton = view.findViewById(ResourceIds.referral_followup);
		followUpButton.setOnClickListener(this::onFollowUpClicked);

		Button closeButton = view.findViewById(ResourceIds.referral_back);
		closeButton.setOnClickListener(CervicalReferralForm::onBackClicked);

		saveButton = view.findViewById(ResourceIds.referral_save);
		saveButton.setOnClickListener(this::onSaveClicked);

		// Only Yes has a listener. When it is unchecked, the spinner is reset to position 0 and
		// disabled.
		cancerReferralYes.setOnCheckedChangeListener(this::onReferralChecked);

		cancerReferralTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The selection is compared with the localized "other" text. Any other choice
				// disables and clears the free-text field, so collectReferralJson does not save a
				// stale value.
				if (String.valueOf(cancerReferralTo.getSelectedItem())
						.equalsIgnoreCase(MainActivity.getInstance().getString(R.string.other))) {
					cancerReferredToOther.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.darkgrey));
					cancerReferredToOtherValue.setEnabled(true);
				} else {
					cancerReferredToOther.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.background));
					cancerReferredToOtherValue.setEnabled(false);
					cancerReferredToOtherValue.setText("");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		cancerReferredToOtherValue.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				cancerReferredToOtherValue.setBackgroundResource(R.drawable.textfield_selector_grey_bg);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

	}

	private void onFollowUpClicked(View view){
		AppHelper.sendPriorityFollowUp(MainActivity.getInstance(), individual.getId(), AppHelper.diseaseCodes.get("Cervical"));
	}

	/**
	 * Static because it uses no form state. VIA-trained users go back to cervical step 3 and
	 * others to step 1.
	 */
	private static void onBackClicked(View view){
		if(SessionUtils.getBooleanPreference("isVIATrained"))
			NcdScreeningFragment.getInstance().showCervicalStep(3);
		else
			NcdScreeningFragment.getInstance().showCervicalStep(1);
	}

	private void onSaveClicked(View view){

		// Position 0 counts as no choice, so Yes with position 0 stops the save, shows an error
		// toast and outlines the spinner in red.
		if (cancerReferralYes.isChecked() && cancerReferralTo.getSelectedItemPosition() == 0) {
			Toast toast = Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.error_common)+" "+
					MainActivity.getInstance().getString(R.string.referred_to)+" "+
					MainActivity.getInstance().getString(R.string.is_required), Toast.LENGTH_SHORT);
			toast.show();
			// The timer shows the toast again on each tick and at finish, so it stays up longer
			// than LENGTH_SHORT.
			ReferralToastTimer tt = new ReferralToastTimer(this, 2000, 1000, toast);
			tt.start();
			cancerReferralTo.setBackgroundResource(R.drawable.textfield_selector_error);
			return;
		}

		// collectReferralJson runs before any confirmation dialog; updateTableCounts runs only once
		// the save goes ahead. It moves the screening to its new workflow action and sets the
		// *Updated flags that saveReferralRecords reads.
		collectReferralJson();
		// The action id is read before updateTableCounts changes it, so the branch below depends
		// on the screening as loaded.
		int loadedAction = Integer.parseInt(screening.getWorkflow_action_id().getId());
		// A screening already at or past PHC Referred For Screening (as loaded, before
		// updateTableCounts moved it) is saved directly, without the confirmation prompts.
		if (loadedAction < Integer.parseInt(AppHelper.workflowActions.get("PHC Referred For Screening").getId())) {
			// Yes asks for confirmation. If personal history has no records, a reminder is added
			// to the message. Only the positive button saves, through onConfirmYes.
			if (cancerReferralYes.isChecked()) {
				String message = MainActivity.getInstance().getString(R.string.referral_confirmation);
				if (NcdScreeningFragment.getInstance().getPersonalHistoryRecords() == null || NcdScreeningFragment.getInstance().getPersonalHistoryRecords().size() == 0)
					message = message + "\n" + MainActivity.getInstance().getString(R.string.personal_history_completion);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.getInstance());
				dialogBuilder.setTitle(MainActivity.getInstance().getString(R.string.are_you_sure));
				dialogBuilder.setMessage(message);
				dialogBuilder.setPositiveButton(MainActivity.getInstance().getString(R.string.yes), this::onConfirmYes);
				dialogBuilder.setNegativeButton(MainActivity.getInstance().getString(R.string.no), CervicalReferralForm::onNegativeClicked);
				dialogBuilder.create().show();

			} else {
				// With No, a save happens only when the findings dialog found nothing and the
				// recent cervical screenings number fewer than maxScreenCount. The screening is
				// then marked No Visible Symptoms. Otherwise a dialog asks the user to refer the
				// patient, and its OK button only closes it without saving.
				if (!hasSymptoms && AppHelper.countRecentScreenings(AppHelper.diseaseCodes.get("Cervical"), individual.getId()) < AppHelper.maxScreenCount) {
					screening.setAttribute_id(AppHelper.statusCodes.get("No Visible Symptoms"));
					updateTableCounts();
					saveAndExit();
				} else {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.getInstance());
					dialogBuilder.setTitle(MainActivity.getInstance().getString(R.string.refer_patient));
					dialogBuilder.setMessage(MainActivity.getInstance().getString(R.string.refer_patient_message));
					dialogBuilder.setPositiveButton(MainActivity.getInstance().getString(R.string.ok), CervicalReferralForm::onPositiveDismissed);
					dialogBuilder.create().show();
				}
			}
		} else {
			updateTableCounts();
			saveAndExit();
		}
	}

	private static void onNegativeClicked(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	/**
	 * The workflow move and counts come first. After that, the attribute is set to Suspected And
	 * Referred and suspectedReferred is raised, which makes saveReferralRecords create a
	 * follow-up.
	 */
	private void onConfirmYes(DialogInterface dialog, int which) {
		updateTableCounts();
		this.screening.setAttribute_id(AppHelper.statusCodes.get("Suspected And Referred"));
		suspectedReferred = true;
		saveAndExit();
	}

	/**
	 * Used after a saved referral section is restored, so the stored referral is shown read-only.
	 */
	private void disableInputs() {
		cancerReferralYes.setEnabled(false);
		cancerReferralNo.setEnabled(false);
		cancerReferralTo.setEnabled(false);
		cancerReferredToOtherValue.setEnabled(false);
		oralRemarksInput.setEnabled(false);
	}


	/**
	 * Below PHC Referred By ASHA, the workflow moves as follows. VIA-trained with Yes and
	 * higherReferral: position 2 goes to DH Referred, anything else to Secondary Referred, and two
	 * follow-ups are added. VIA-trained with Yes otherwise: positions 1, 2 and 3 go to PHC,
	 * Secondary and DH Referred, anything else to PHC, and one follow-up is added. Not VIA-trained
	 * with Yes: PHC Referred For Screening. VIA-trained with No: Screening Completed. For example,
	 * VIA-trained, not higher, position 2 and not suspected gives health 1, screening 1 and
	 * follow-up 2.
	 */
	private void updateTableCounts(){
		LinkedHashMap<String, Integer> tablesTxnCount = new LinkedHashMap<>();
		int screeningCount = 0;
		int healthRecordCount = 0;
		int historyCount = 0;
		int followupCount = 0;
		if(Integer.parseInt(screening.getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions.get("PHC Referred By ASHA").getId()))
		{
			if(cancerReferralYes.isChecked()) {
				if(SessionUtils.getBooleanPreference("isVIATrained"))
				{
					if(higherReferral)
					{
						if(cancerReferralTo.getSelectedItemPosition() == 1)
							screening.setWorkflow_action_id(AppHelper.workflowActions.get("Secondary Referred"));
						else if(cancerReferralTo.getSelectedItemPosition() == 2)
							screening.setWorkflow_action_id(AppHelper.workflowActions.get("DH Referred"));
						else
							screening.setWorkflow_action_id(AppHelper.workflowActions.get("Secondary Referred"));
						followupCount += 2;
					}
					else
					{
						if(cancerReferralTo.getSelectedItemPosition() == 1)
							screening.setWorkflow_action_id(AppHelper.workflowActions.get("PHC Referred"));
						else if(cancerReferralTo.getSelectedItemPosition() == 2)
							screening.setWorkflow_action_id(AppHelper.workflowActions.get("Secondary Referred"));
						else if(cancerReferralTo.getSelectedItemPosition() == 3)
							screening.setWorkflow_action_id(AppHelper.workflowActions.get("DH Referred"));
						else
							screening.setWorkflow_action_id(AppHelper.workflowActions.get("PHC Referred"));
						followupCount++;
					}
				}
				else
				{
					screening.setWorkflow_action_id(AppHelper.workflowActions.get("PHC Referred For Screening"));
					followupCount++;
				}
			}
			else
			{
				if(SessionUtils.getBooleanPreference("isVIATrained"))
				{
					screening.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Completed"));
				}
			}

			screeningUpdated = true;
			screeningCount++;
		}
		//update health_record
		healthRecordCount++;
		healthRecordUpdated = true;

		if(SessionUtils.getBooleanPreference("isVIATrained")) {
			if(!AppHelper.isScreeningCompleted(screening.getId()))
			{
				screeningHistoryUpdated = true;
				historyCount++;
			}

			// The history count is set to 1 rather than incremented, because saveReferralRecords
			// writes at most one history row. When both conditions hold, that row carries the
			// newer workflow action.
			if (!lastTabletStatus.equals(screening.getWorkflow_action_id().getTablet_status())
					&& !screening.getWorkflow_action_id().getTablet_status().equals(AppHelper.workflowActions.get("Screening Completed").getTablet_status())) {
				screeningHistoryUpdated = true;
				historyCount = 1;
			}
		}else {
			if(!AppHelper.isReferredForScreening(screening.getId()) && cancerReferralYes.isChecked()){
				screeningHistoryUpdated = true;
				historyCount++;
			}
		}

		if(suspectedReferred) {
			followupCount++;
		}
		// This unconditional increment matches the follow-up status update that
		// saveReferralRecords always makes.
		followupCount++;

		tablesTxnCount.put(healthRecordTable, healthRecordCount);
		tablesTxnCount.put(screeningTable, screeningCount);
		tablesTxnCount.put(screeningHistoryTable, historyCount);
		// The LinkedHashMap keeps insertion order: health record, screening, history, follow-up.
		tablesTxnCount.put(followUpTable, followupCount);

		// update counts
		TxnManager.getInstance().updateTxnCounts(individual.getId(), tablesTxnCount);
	}

	/**
	 * All rows are written in one transaction. On SQLException the error is passed to
	 * ResponseError, and the toast and refresh are skipped.
	 */
	private void saveAndExit() {
		try {
			// callInTransaction takes a Callable, which is why saveReferralRecords returns Void.
			TransactionManager.callInTransaction(MainActivity.getInstance().getDatabaseHelper().getConnectionSource(), this::saveReferralRecords);
		} catch (SQLException e) {
			new ResponseError(e.getMessage());
			return;
		}
		Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.cervical_referral_register_updated), Toast.LENGTH_SHORT).show();
		NcdScreeningFragment.getInstance().refreshLanding();
	}


	/**
	 * Writes run in order: health record, screening, one history row, an optional new follow-up,
	 * then the follow-up status update. Each write first takes the next global and individual txn
	 * numbers for its table from TxnManager.
	 */
	private Void saveReferralRecords()
	{
		TxnNumbers latestTnx = null;

		if(healthRecordUpdated) {
			latestTnx = TxnManager.getInstance().nextTxnNumbers(healthRecordTable, 0, individual.getId());
			// The record's data becomes the whole referralJson, including the "314" section just
			// collected.
			healthRecord.setData(referralJson.toString());
			healthRecord.setTxn_time(new Date());
			healthRecord.setGlobal_txn_num(latestTnx.getGlobalTxnNum());
			healthRecord.setIndv_txn_num(latestTnx.getIndvTxnNum());
			healthRecord.setLat_long(MainActivity.getInstance().getLocationString());
			healthRecord.setSubcenter_id(AppHelper.getSubcenter());
			healthRecord.setTxn_sub_center(AppHelper.getSubcenter().getId());
			healthRecord.setTxn_user_id(AppHelper.getCurrentUser().getId());
			healthRecordDao.createOrUpdate(healthRecord);
		}

		if(screeningUpdated) {
			latestTnx = TxnManager.getInstance().nextTxnNumbers(screeningTable, 0, individual.getId());
			screening.setGlobal_txn_num(latestTnx.getGlobalTxnNum());
			screening.setIndv_txn_num(latestTnx.getIndvTxnNum());
			screeningDao.createOrUpdate(screening);
		}

		if(screeningHistoryUpdated){

			latestTnx = TxnManager.getInstance().nextTxnNumbers(screeningHistoryTable, 0, individual.getId());

			if (SessionUtils.getBooleanPreference("isVIATrained")) {
				screening_history screeningHistory = new screening_history();
				screeningHistory.setId(UUID.randomUUID().toString());
				screeningHistory.setScreening_type_id(AppHelper.diseaseCodes.get("Cervical"));
				// The history action starts as Screening Completed when the screening was not
				// already completed. A change away from lastTabletStatus to a status other than
				// Screening Completed then overrides it with the screening's new action.
				if(!AppHelper.isScreeningCompleted(screening.getId())) {
					screeningHistory.setWorkflow_action_id(AppHelper.workflowActions.get("Screening Completed"));
				}
				if (!lastTabletStatus.equals(screening.getWorkflow_action_id().getTablet_status())
						&& !screening.getWorkflow_action_id().getTablet_status().equals(AppHelper.workflowActions.get("Screening Completed").getTablet_status())) {
					screeningHistory.setWorkflow_action_id(screening.getWorkflow_action_id());
				}
				screeningHistory.setIndividual_id(individual);
				screeningHistory.setCreated_user(AppHelper.getCurrentUser().getId());
				screeningHistory.setCreated_time(new Date());
				screeningHistory.setScreening_id(screening);
				screeningHistory.setScreened_date(screening.getScreened_date());
				screeningHistory.setForm_date(screening.getForm_date());
				screeningHistory.setLat_long(MainActivity.getInstance().getLocationString());
				screeningHistory.setSubcenter_id(AppHelper.getSubcenter());
				screeningHistory.setTxn_sub_center(AppHelper.getSubcenter().getId());
				screeningHistory.setTxn_user_id(AppHelper.getCurrentUser().getId());
				screeningHistory.setTxn_time(new Date());
				screeningHistory.setGlobal_txn_num(latestTnx.getGlobalTxnNum());
				screeningHistory.setIndv_txn_num(latestTnx.getIndvTxnNum());
				screeningHistoryDao.createOrUpdate(screeningHistory);

			}
			else{
				// For users who are not VIA-trained, a history row is written only on the first
				// referral for screening with Yes checked, and it always carries PHC Referred For
				// Screening.
				if(!AppHelper.isReferredForScreening(screening.getId())
						&& cancerReferralYes.isChecked())
				{
					screening_history screeningHistory = new screening_history();
					screeningHistory.setId(UUID.randomUUID().toString());
					screeningHistory.setScreening_type_id(AppHelper.diseaseCodes.get("Cervical"));
					screeningHistory.setWorkflow_action_id(AppHelper.workflowActions.get("PHC Referred For Screening"));
					screeningHistory.setIndividual_id(individual);
					screeningHistory.setCreated_user(AppHelper.getCurrentUser().getId());
					screeningHistory.setCreated_time(new Date());
					screeningHistory.setScreening_id(screening);
					screeningHistory.setScreened_date(screening.getScreened_date());
					screeningHistory.setForm_date(screening.getForm_date());
					screeningHistory.setLat_long(MainActivity.getInstance().getLocationString());
					screeningHistory.setSubcenter_id(AppHelper.getSubcenter());
					screeningHistory.setTxn_sub_center(AppHelper.getSubcenter().getId());
					screeningHistory.setTxn_user_id(AppHelper.getCurrentUser().getId());
					screeningHistory.setTxn_time(new Date());
					screeningHistory.setGlobal_txn_num(latestTnx.getGlobalTxnNum());
					screeningHistory.setIndv_txn_num(latestTnx.getIndvTxnNum());
					screeningHistoryDao.createOrUpdate(screeningHistory);
				}
			}
		}

		if(suspectedReferred){
			// createFollowUp takes its own txn numbers before the follow-up status update below
			// takes the next ones.
			createFollowUp(1);
		}

		latestTnx = TxnManager.getInstance().nextTxnNumbers(followUpTable, 0, individual.getId());
		// Marks this individual's cervical follow-ups of type RES with fresh follow-up txn
		// numbers.
		AppHelper.updateFollowUpStatus(individual.getId(), FollowUpConstants.FollowUpType.RES.toString(), AppHelper.diseaseCodes.get("Cervical"), latestTnx.getGlobalTxnNum(),latestTnx.getIndvTxnNum(), 1);

		return null;
	}

	/**
	 * Closing the findings dialog leads to the follow-up dialog, the same one shown directly when
	 * there are no findings.
	 */
	private static void dismissDialog(Dialog dialog_cancel, View source) {
		dialog_cancel.cancel();
		NcdScreeningFragment.getInstance().showFollowupDialog();
	}

	/**
	 * Compound drawables come in the order left, top, right, bottom, so index 2 is the right-hand
	 * icon. A release whose raw x falls within the icon's width of the field's right edge counts
	 * as a tap on it and is consumed.
	 */
	private boolean onRemarksTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Drawable drawableRight = oralRemarksInput.getCompoundDrawables()[2];
			if (event.getRawX() >= (oralRemarksInput.getRight() - drawableRight.getBounds().width())) {
				// tapping the right-hand drawable starts speech input for the remarks
				AppHelper.startSpeechRecognition(1013, context.getString(R.string.remarks), MainActivity.getInstance());
				return true;
			}
		}
		return false;
	}

	/**
	 * The dialog takes 85% of each screen dimension; for example, a screen 1080 pixels wide gives
	 * 918. It cannot be cancelled, so only the OK button closes it. The findings come from note 3
	 * parsed as JSON, and each non-empty key fills one title and value pair and sets hasSymptoms.
	 */
	private void showCancerResultDialog() {

		Dialog dr = new Dialog(MainActivity.getInstance());
		dr.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dr.setContentView(R.layout.cancer_result_dialog);

		int width = (int) (MainActivity.getInstance().getResources().getDisplayMetrics().widthPixels * 0.85);
		int height = (int) (MainActivity.getInstance().getResources().getDisplayMetrics().heightPixels * 0.85);
		dr.getWindow().setLayout(width, height);
		dr.setCancelable(false);

		try {
			String note = NcdScreeningFragment.getInstance().getNote(3);
			JSONObject json = new JSONObject(note);

			if(!json.optString("311").isEmpty()) {
				TextView title1 = dr.findViewById(ResourceIds.title1);
				TextView values1 = dr.findViewById(ResourceIds.values1);
				title1.setText(MainActivity.getInstance().getString(R.string.symptoms));
				String symptoms = json.optString("311").replaceAll("\n", "").trim();
				if (symptoms.endsWith(",")) {
					symptoms = symptoms.substring(0, symptoms.length() - 1);
				}
				values1.setText("•\u00A0" + symptoms.replaceAll(",", "\n•"));
				title1.setVisibility(View.VISIBLE);
				values1.setVisibility(View.VISIBLE);
				hasSymptoms = true;
			}

			if(!json.optString("Symptoms_Remarks").isEmpty()) {
				TextView title2 = dr.findViewById(ResourceIds.title2);
				TextView values2 = dr.findViewById(ResourceIds.values2);
				title2.setText(MainActivity.getInstance().getString(R.string.symptoms_remarks));
				values2.setText(json.optString("Symptoms_Remarks"));
				title2.setVisibility(View.VISIBLE);
				values2.setVisibility(View.VISIBLE);
				hasSymptoms = true;
			}

			if(!json.optString("312").isEmpty()) {
				TextView title3 = dr.findViewById(ResourceIds.title3);
				TextView values3 = dr.findViewById(ResourceIds.values3);
				title3.setText(MainActivity.getInstance().getString(R.string.cancer_cervical_cervical_exam));
				String exam = json.optString("312").replaceAll("\n", "").trim();
				if (exam.endsWith(",")) {
					exam = exam.substring(0, exam.length() - 1);
				}
				values3.setText("•\u00A0" + exam.replaceAll(",", "\n•"));
				title3.setVisibility(View.VISIBLE);
				values3.setVisibility(View.VISIBLE);
				// A match on the localized frank-malignancy text switches the spinner to the
				// higher-referral options.
				if(json.optString("312").contains(MainActivity.getInstance().getString(R.string.cancer_cervix_exam_frank_malignancy))) {
					higherReferral = true;
				}
				hasSymptoms = true;
			}

			if(!json.optString("Exam_Remarks").isEmpty()) {
				TextView title4 = dr.findViewById(ResourceIds.title4);
				TextView values4 = dr.findViewById(ResourceIds.values4);
				title4.setText(MainActivity.getInstance().getString(R.string.oral_examination_remarks));
				values4.setText(json.optString("Exam_Remarks"));
				title4.setVisibility(View.VISIBLE);
				values4.setVisibility(View.VISIBLE);
				hasSymptoms = true;
			}

			if(!json.optString("313").isEmpty()) {
				TextView title5 = dr.findViewById(ResourceIds.title5);
				TextView values5 = dr.findViewById(ResourceIds.values5);
				title5.setText(MainActivity.getInstance().getString(R.string.cancer_cervical_visual_inspection));
				values5.setText("•\u00A0" + json.optString("313"));
				title5.setVisibility(View.VISIBLE);
				values5.setVisibility(View.VISIBLE);
				hasSymptoms = true;
			}

			if(!json.optString("Visual_Exam_Remarks").isEmpty()) {
				TextView title6 = dr.findViewById(ResourceIds.title6);
				TextView values6 = dr.findViewById(ResourceIds.values6);
				title6.setText(MainActivity.getInstance().getString(R.string.cancer_cervical_visual_inspection_remarks));
				values6.setText(json.optString("Visual_Exam_Remarks"));
				title6.setVisibility(View.VISIBLE);
				values6.setVisibility(View.VISIBLE);
				hasSymptoms = true;
			}

		} catch (JSONException e) {
			String ERROR = e.getMessage();
			new ResponseError("JSON Exception", e);
		}

		Button dialogButton = dr.findViewById(ResourceIds.btnOk);
		dialogButton.setOnClickListener(v -> dismissDialog(dr, v));
		if(hasSymptoms)
			dr.show();
		else
			NcdScreeningFragment.getInstance().showFollowupDialog();


		// The adapter depends on higherReferral, and the spinner stays disabled until
		// onReferralChecked enables it.
		ArrayAdapter<CharSequence> adapter;
		if(higherReferral) {
			adapter = ArrayAdapter.createFromResource(
					MainActivity.getInstance(), R.array.referred_to_high, R.layout.spinner_textview);
		}
		else {
			adapter = ArrayAdapter.createFromResource(
					MainActivity.getInstance(), R.array.referred_to_options, R.layout.spinner_textview);
		}
		cancerReferralTo.setAdapter(adapter);
		cancerReferralTo.setEnabled(false);
	}

	private static void onPositiveDismissed(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	private void loadExistingReferral() {
		// Yes is checked when the workflow action is at or past PHC Referred For Screening.
		// Checking Yes fires onReferralChecked, which enables the spinner, so the controls are
		// disabled again right after.
		cancerReferralYes.setChecked(Integer.parseInt(screening.getWorkflow_action_id().getId()) >= Integer.parseInt(AppHelper.workflowActions.get("PHC Referred For Screening").getId())
			);
		if (cancerReferralYes.isChecked()) {
			cancerReferralNo.setEnabled(false);
			cancerReferralYes.setEnabled(false);
			cancerReferralTo.setEnabled(false);
			cancerReferredToOtherValue.setEnabled(false);
			cancerReferredToOtherValue.setFocusable(false);

		}
		try {
			// The saved data must parse as a JSON object; otherwise the error is passed to
			// ResponseError and the form is left as set above.
			referralJson = new JSONObject(healthRecord.getData());
			if(referralJson.has("314")) {
			JSONObject referralSection = referralJson.getJSONObject("314");
			if (referralSection.has("isRefer")) {
				if (!referralSection.optBoolean("isRefer")) {
					cancerReferralNo.setChecked(true);
					cancerReferralYes.setChecked(false);
					cancerReferralYes.setEnabled(true);
					cancerReferralTo.setEnabled(false);
					cancerReferredToOtherValue.setEnabled(false);
					cancerReferredToOtherValue.setFocusable(false);
				}
			}

			oralRemarksInput.setText(referralSection.optString("remarks"));

			// The saved key is looked up in the key array. Key and display arrays share positions,
			// so its index is also the spinner position.
			String referredTo = referralSection.optString("refTo");
			if (referredTo != null) {
				int selection;
				if(higherReferral) {
					selection = AppHelper.indexOfArrayItem(MainActivity.getInstance(), R.array.referred_to_high_key, referredTo);
					AppHelper.getStringArrayItem(MainActivity.getInstance(), R.array.referred_to_high, selection);
				}else{
					selection = AppHelper.indexOfArrayItem(MainActivity.getInstance(), R.array.referred_to_options_key, referredTo);
					AppHelper.getStringArrayItem(MainActivity.getInstance(), R.array.referred_to_options, selection);
				}

				cancerReferralTo.setSelection(selection);
			}

			cancerReferredToOtherValue.setText(referralSection.optString("refOther"));

			// Whenever section "314" exists, this leaves all inputs disabled, including the Yes
			// re-enabled above.
			disableInputs();
		}
		else
		{
			// With no saved section and Yes checked, a spinner position is picked by comparing the
			// numeric workflow id with fixed thresholds.
			if(cancerReferralYes.isChecked())
			{
				if(Integer.parseInt(screening.getWorkflow_action_id().getId()) < 3301)
					cancerReferralTo.setSelection(1);
				else if(Integer.parseInt(screening.getWorkflow_action_id().getId()) < 3401)
					cancerReferralTo.setSelection(2);
				else if(!higherReferral)
					cancerReferralTo.setSelection(3);
				else
					cancerReferralTo.setSelection(1);
			}
		}
		} catch (JSONException e) {
			new ResponseError("JSON Exception", e);
		}
	}

	/**
	 * Only non-empty fields are stored. refTo stores the key at the selected spinner position, not
	 * the displayed label. isRefer is stored only when one radio button is checked. Putting "314"
	 * replaces the previous section, so cleared fields disappear from it.
	 */
	private void collectReferralJson() {
		JSONObject referralSection = new JSONObject();
		try {

			if (!oralRemarksInput.getText().toString().isEmpty()) {
				referralSection.put("remarks", oralRemarksInput.getText().toString());
			}

			if (cancerReferralTo.getSelectedItemPosition() > 0) {
				if(higherReferral)
					referralSection.put("refTo", String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance(), R.array.referred_to_high_key, cancerReferralTo.getSelectedItemPosition())));
				else
					referralSection.put("refTo", String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance(), R.array.referred_to_options_key, cancerReferralTo.getSelectedItemPosition())));
			}

			if (!cancerReferredToOtherValue.getText().toString().isEmpty()) {
				referralSection.put("refOther", cancerReferredToOtherValue.getText().toString());
			}

		} catch (JSONException e) {
			new ResponseError("Exception", e);
		}

		try {
			if (cancerReferralYes.isChecked()) {
				referralSection.put("isRefer", true);
			} else if (cancerReferralNo.isChecked()) {
				referralSection.put("isRefer", false);
			}
			referralJson.put("314", referralSection);
		} catch (JSONException e) {
			new ResponseError("JSON Exception", e);
		}
	}

	private void onReferralChecked(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			cancerReferralTo.setEnabled(true);
			hypertensionReferredTo.setEnabled(true);
		} else {
			cancerReferralTo.setSelection(0);
			cancerReferralTo.setEnabled(false);
			hypertensionReferredTo.setEnabled(false);
		}
	}

	private void createFollowUp(int followUpId) {

		Calendar calendar = new GregorianCalendar();
		// The due date is counted from the screening date, not from today.
		calendar.setTime(screening.getScreened_date()); // Set Next FollowUp based on last screening date
		TxnNumbers txnNumbers = TxnManager.getInstance().nextTxnNumbers(followUpTable, 0, individual.getId());

		follow_up followup = new follow_up();
		followup.setId(UUID.randomUUID().toString());
		followup.setIndividual_id(individual);
		followup.setScreening_id(screening);
		followup.setDisease_type(AppHelper.diseaseCodes.get("Cervical") + "");
		followup.setCreated_user(AppHelper.getCurrentUser().getId());
		followup.setCreated_time(new Date());
		followup.setTxn_time(new Date());
		followup.setGlobal_txn_num(txnNumbers.getGlobalTxnNum());
		followup.setIndv_txn_num(txnNumbers.getIndvTxnNum());
		followup.setSubcenter_id(AppHelper.getSubcenter());
		followup.setTxn_sub_center(AppHelper.getSubcenter().getId());
		followup.setTxn_user_id(AppHelper.getCurrentUser().getId());
		followup.setCompleted(false);
		followup.setActive(true);
		followup.setFrom_level(FacilityType.SUBCENTER.getId());
		followup.setFrom_user(AppHelper.getCurrentUser().getId());
		followup.setTo_level(FacilityType.SUBCENTER.getId());

		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		// Only followUpId 1 saves a row, and 1 is the only value passed here. Existing SR
		// follow-ups for this disease are updated first, then an S follow-up (VIA-trained) or an
		// RS follow-up is due 30 days after screening. For example, day 10 of a 31-day month gives
		// day 9 of the next.
		if (followUpId == 1){
			AppHelper.updateFollowUps(AppHelper.diseaseCodes.get("Cervical"), FollowUpConstants.FollowUpType.SR.toString(), PatientLandingFragment.getInstance().getCurrentIndividual().getId(), 2);
			if (SessionUtils.getBooleanPreference("isVIATrained")) {
				followup.setType(FollowUpConstants.FollowUpType.S.toString());
				followup.setReason("Suspected And Referred");
			} else {
				followup.setType(FollowUpConstants.FollowUpType.RS.toString());
				followup.setReason("referred_for_screening");
			}
			calendar.add(Calendar.DATE, 30);
			followup.setDue_date(formatter.format(calendar.getTime()));
			followUpDao.createOrUpdate(followup);
		}
	}
}
