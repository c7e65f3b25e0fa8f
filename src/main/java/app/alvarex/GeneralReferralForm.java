/*
 * Builds the referral step of the general screening and, when a referral is confirmed, stores the
 * screening and a new follow-up for the current individual. createView must run first: it loads
 * the individual and both DAOs, binds the widgets, and picks the screening to work on, either the
 * newest stored general screening or a fresh unsaved one. If that screening already has an open
 * follow-up, the form is locked to a read-only yes answer. On save, saveScreening and
 * createFollowUp both work through the shared screening field, and navigation to screen 5 follows
 * either way.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.help.PatientLandingFragment;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.FacilityType;
import org.daldanex.ncd.common.ormlite.follow_up;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.json.JSONObject;

import app.util.FollowUpConstants;
import app.util.AppHelper;

public class GeneralReferralForm {

	/**
	 * Backs the disabled spinner with the referred_to_options array; its position is set only
	 * through the yes radio, never by the user.
	 */
	ArrayAdapter<CharSequence> referredToAdapter;
	/**
	 * Chosen in createView, reused or newly built; saveScreening writes it and createFollowUp
	 * links to it, so it must be set before save is pressed.
	 */
	screening screening;
	follow_up followUp;
	private Spinner referredToSpinner;
	private Button saveButton;
	private RadioButton yesRadio;
	private RadioButton noRadio;
	private TextView referredToText;
	private individual individual;
	private Context context;
	private RuntimeExceptionDao<follow_up, Integer> followUpDao;
	private RuntimeExceptionDao<screening, Integer> screeningDao;
	private JSONObject extras = new JSONObject();

	public GeneralReferralForm(Context context) {
		this.context = context;
	}

	/**
	 * Builds and stores a new open follow-up for the current screening, with both ends of the
	 * referral at the sub-centre level. The due date is 30 days after the screening's screened
	 * date, not after today; for example, day 10 of a 31-day month gives day 9 of the next month,
	 * written as yyyy-MM-dd.
	 */
	private void createFollowUp() {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(screening.getScreened_date());
		followUp = new follow_up();
		followUp.setId(UUID.randomUUID().toString());
		followUp.setIndividual_id(individual);
		followUp.setScreening_id(screening);
		followUp.setDisease_type(""
				+ AppHelper.diseaseCodes.get("General"));
		followUp.setCreated_user(AppHelper.getCurrentUser().getId());
		followUp.setCreated_time(new Date());
		followUp.setTxn_time(new Date());
		followUp.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
		// The per-individual number is drawn for the follow_up table after the global number, so
		// each follow-up row carries both counters.
		followUp.setIndv_txn_num(AppHelper.nextIndvTxnNum(
				DatabaseTableConfig.extractTableName(follow_up.class),
				individual.getId(), AppHelper.getCurrentUser().getId(),
				AppHelper.getSubcenter(),
				MainActivity.getInstance2().getDatabaseHelper()
						.getIndTxnTableRuntimeExcetionDao(),
				MainActivity.getInstance2().getDatabaseHelper()
						.getTxnRuntimeExceptionDao()));
		followUp.setSubcenter_id(AppHelper.getSubcenter());
		followUp.setTxn_sub_center(AppHelper.getSubcenter().getId());
		followUp.setTxn_user_id(AppHelper.getCurrentUser().getId());
		followUp.setCompleted(false);
		followUp.setActive(true);
		followUp.setFrom_level(FacilityType.SUBCENTER.getId());
		followUp.setFrom_user(AppHelper.getCurrentUser().getId());
		followUp.setTo_level(FacilityType.SUBCENTER.getId());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.ENGLISH);
		followUp.setType(FollowUpConstants.FollowUpType.S.toString());
		followUp.setReason("Suspected And Referred");
		cal.add(Calendar.DAY_OF_MONTH, 30);
		followUp.setDue_date(sdf.format(cal.getTime()));
		followUpDao.createOrUpdate(followUp);
	}

	/**
	 * Removes the follow-up, back and remarks sections from the shared referral layout and makes
	 * the referred-to fields read-only, so they only reflect the yes radio.
	 */
	private void bindViews(View view) {
		view.findViewById(R.id.referral_followup).setVisibility(
				View.GONE);
		view.findViewById(R.id.referral_back).setVisibility(View.GONE);
		view.findViewById(R.id.lytRemarks).setVisibility(View.GONE);
		yesRadio = (RadioButton) view
				.findViewById(R.id.cancer_referral_yes);
		noRadio = (RadioButton) view
				.findViewById(R.id.cancer_referral_no);
		referredToText = (TextView) view.findViewById(R.id.hypertension_referred_to);
		referredToSpinner = (Spinner) view.findViewById(R.id.referred_to_value);
		referredToAdapter = ArrayAdapter.createFromResource(MainActivity
						.getInstance2(), R.array.referred_to_options,
				R.layout.spinner_referal_textview);
		referredToSpinner.setAdapter(referredToAdapter);
		referredToSpinner.setEnabled(false);
		referredToText.setEnabled(false);

		view.findViewById(R.id.cancer_referred_to_other_value)
				.setVisibility(View.INVISIBLE);
		view.findViewById(R.id.cancer_referred_to_other).setVisibility(
				View.INVISIBLE);

		saveButton = (Button) view.findViewById(R.id.referral_save);
		saveButton.setOnClickListener((View fragView)->{
			onSaveClicked(fragView);
		});

		// Only yes has a listener; when yes is unchecked the same listener resets the spinner, so
		// the no choice needs none.
		yesRadio.setOnCheckedChangeListener((CompoundButton compoundView, boolean checked)->{
			onYesChecked(compoundView, checked);
		});

	}

	/**
	 * Writes records only when yes is checked and still enabled; the locked state from createView
	 * leaves yes checked but disabled, so pressing OK there saves nothing.
	 */
	private void onSaveClicked(View view) {
		if(yesRadio.isChecked() && yesRadio.isEnabled()){
			// Existing general follow-ups of type SR for this individual are updated first, with 2
			// as the last argument, before the new rows are written.
			AppHelper.updateFollowUps(AppHelper.diseaseCodes.get("General"),
					FollowUpConstants.FollowUpType.SR.toString(),
					PatientLandingFragment.getInstance().getCurrentIndividual()
							.getId(), 2);
			saveScreening();
			createFollowUp();
			Toast.makeText(MainActivity.getInstance2(),
					MainActivity.getInstance2().getApplicationContext().getResources().getString(R.string.general_updated), Toast.LENGTH_SHORT).show();
		}
		// Runs for both answers; the bundle carries the individual id and marks the general screen
		// as the source.
		Bundle data = new Bundle();
		data.putString("cphm_id", individual.getId());
		data.putBoolean("general_screen", true);
		MainActivity.getInstance2().navigateTo(5,
				data);
	}

	private void onYesChecked(CompoundButton buttonView, boolean checked) {
		if(checked){
			referredToSpinner.setSelection(1);
		}else{
			referredToSpinner.setSelection(0);
		}
	}

	/**
	 * Stamps the chosen screening with fresh transaction numbers, the PHC-referred workflow
	 * action, the suspected-and-referred status, location, sub-centre and user. createOrUpdate
	 * inserts a new screening or updates a reused one by id.
	 */
	private void saveScreening() {
		screening.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
		screening.setIndv_txn_num(AppHelper.nextIndvTxnNum(
				DatabaseTableConfig.extractTableName(screening.class),
				individual.getId(), AppHelper.getCurrentUser().getId(),
				AppHelper.getSubcenter(),
				MainActivity.getInstance2().getDatabaseHelper()
						.getIndTxnTableRuntimeExcetionDao(),
				MainActivity.getInstance2().getDatabaseHelper()
						.getTxnRuntimeExceptionDao()));

			screening.setWorkflow_action_id(AppHelper.workflowActions.get("PHC Referred"));
			screening.setAttribute_id(AppHelper.statusCodes.get("Suspected And Referred"));
			screening.setLat_long(MainActivity.getInstance2().getLocationString());
			screening.setSubcenter_id(AppHelper.getSubcenter());
			screening.setTxn_sub_center(AppHelper.getSubcenter().getId());
			screening.setTxn_user_id(AppHelper.getCurrentUser().getId());
			screening.setTxn_time(new Date());
			screening.setCreated_user(AppHelper.getCurrentUser().getId());
			screening.setCreated_time(new Date());
			screening.setProgram_id(AppHelper.generateScreeningId(individual.getId(), AppHelper.diseaseCodes.get("General"), 1));
			screeningDao.createOrUpdate(screening);

	}

	/**
	 * Must be called first: it fills the individual, the DAOs and the screening field that the
	 * save path reads.
	 */
	public View createView() {
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View view = inflater.inflate(R.layout.cancer_referal, null);
		individual = PatientLandingFragment.getInstance().getCurrentIndividual();
		followUpDao = MainActivity.getInstance2().getDatabaseHelper()
				.getFollowupRuntimeDao();
		screeningDao = MainActivity.getInstance2().getDatabaseHelper()
				.getScreeningRuntimeDao();
		bindViews(view);

		// Only the newest general screening, by created_time descending, with ind_state null or
		// not 2 counts.
		try {
			List<screening> screenings = screeningDao.queryBuilder()
					.orderBy("created_time", false).where()
					.eq("individual_id", individual.getId()).and()
					.eq("screening_type_id", AppHelper.diseaseCodes.get("General")).and()
					.raw("( ind_state IS NULL OR ind_state != 2)")
					.query();
			
			if (screenings != null && screenings.size() > 0) {
				screening = screenings.get(0);

				// A screening without any follow-up stays current, so the next save updates it
				// rather than creating another.
				List<follow_up> followups = followUpDao.queryBuilder().where().eq("screening_id", screening.getId()).query();
				if(followups.size()>0) {
					followUp = followups.get(0);
					// A completed follow-up closes the last cycle, so a new unsaved screening
					// dated today is prepared instead of editing the old one.
					if (followUp.isCompleted()){
						screening = new screening();
						screening.setScreening_type_id(AppHelper.diseaseCodes.get("General"));
						screening.setIndividual_id(individual);
						screening.setId(UUID.randomUUID().toString());
						screening.setCreated_user(AppHelper.getCurrentUser().getId());
						screening.setCreated_time(new Date());
						screening.setProgram_id(AppHelper.generateScreeningId(individual.getId(), AppHelper.diseaseCodes.get("General"), 1));
						screening.setScreened_date(new Date());
						screening.setForm_date(new Date());
					}else {
						// An open follow-up means the individual is already referred: the dialog
						// says so, the answer is fixed to yes, the radios are disabled and the
						// button reads OK.
						String message = MainActivity.getInstance2().getResources().getString
								(R.string.portal_screened_message);
						AlertDialog.Builder builder
								= new AlertDialog.Builder(MainActivity.getInstance2());

						builder.setMessage(message);
						builder.setPositiveButton(MainActivity.getInstance2().getApplicationContext().
										getResources().getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
						yesRadio.setChecked(true);
						noRadio.setChecked(false);
						referredToSpinner.setSelection(1);

						yesRadio.setEnabled(false);
						noRadio.setEnabled(false);
						referredToText.setEnabled(false);

						saveButton.setText(R.string.ok);
					}
				}

			} else {

				screening = new screening();
				screening.setScreening_type_id(AppHelper.diseaseCodes.get("General"));
				screening.setIndividual_id(individual);
				screening.setId(UUID.randomUUID().toString());
				screening.setCreated_user(AppHelper.getCurrentUser().getId());
				screening.setCreated_time(new Date());
				screening.setProgram_id(AppHelper.generateScreeningId(individual.getId(), AppHelper.diseaseCodes.get("General"), 1));
				screening.setScreened_date(new Date());
				screening.setForm_date(new Date());
			}
		} catch (SQLException sqle) {
			throw new RuntimeException(sqle);
		}
		// The save-and-finish label applies only when the form is editable; in the locked case the
		// OK label stays.
		if (yesRadio.isEnabled()) {
			saveButton.setText(MainActivity.getInstance2().getString(R.string.save_finsih_button));
		}
		return view;
	}
}
