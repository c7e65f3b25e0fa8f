/*
 * Captures up to four oral-cavity photographs for the current individual and stores each one, with
 * its oral screening, as soon as the camera returns it. createView loads the newest oral screening
 * and any photographs already linked to it; found photographs are shown and all photo buttons are
 * locked. Each capture arrives through the callback registered with PatientLandingFragment;
 * updateScreeningFlags then sets isNew or isEdit and records transaction counts, and
 * savePhotoInTransaction writes the rows. The arrays photographs, photoBytes, hasPhoto and
 * photoButtons share the same 0-based slot index.
 */
package app.alvarex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.help.PatientLandingFragment;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import app.log.ResponseError;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.photograph;
import org.daldanex.ncd.common.ormlite.screening;

import app.util.AppHelper;

import txn.TxnNumbers;
import txn.TxnManager;

public class OralPhotographForm {

	private Button saveButton;
	private Context context;
	private individual currentIndividual;
	private RuntimeExceptionDao<photograph, Integer> photographDao;
	private RuntimeExceptionDao<screening, Integer> screeningDao;
	/**
	 * Parallel per-slot arrays of length maxPhotos, allocated in bindViews: slot i holds the
	 * stored row, the image bytes and whether an image is present.
	 */
	photograph photographs[];
	boolean hasPhoto[];
	byte photoBytes[][];
	/**
	 * Counts restored photographs; only restoreSavedPhotos increases it.
	 */
	int savedCount = 0;
	private List<photograph> savedPhotographs;
	private final int maxPhotos = 4;
	screening screening;
	private ImageButton photoButtons[];
	private String statusText = "Screened";
	String photographTable = DatabaseTableConfig
			.extractTableName(photograph.class);
	String screeningTable = DatabaseTableConfig
			.extractTableName(screening.class);
	/**
	 * Set in updateScreeningFlags and never cleared, so once set they hold for every later capture
	 * in this form.
	 */
	boolean isEdit = false, isNew = false;

	public OralPhotographForm(Context context) {
		this.context = context;
	}

	/**
	 * Locks all four slots, so neither viewing nor capturing can start from them.
	 */
	private void disablePhotoButtons(){
		for (int i = 0; i < maxPhotos; i++) {
			photoButtons[i].setEnabled(false);
			photoButtons[i].setClickable(false);
		}
	}
	private void bindViews(View view) {

		Button backButton = (Button) view
				.findViewById(R.id.cancer_oral_photo_back);
		backButton.setOnClickListener(fragView->{
			onBackClicked(fragView);
		});

		saveButton = (Button) view.findViewById(R.id.cancer_oral_photo_save);
		saveButton.setOnClickListener(fragView->{
			onSaveClicked(fragView);
		});

		photographs = new photograph[maxPhotos];
		photoBytes = new byte[maxPhotos][];
		photoButtons = new ImageButton[maxPhotos];
		hasPhoto = new boolean[maxPhotos];

		// The callback passes a 1-based slot number, which onPhotoCaptured turns into an array
		// index.
		PatientLandingFragment.getInstance().setPhotoCallback((photoByteArray, index)->{
			onPhotoCaptured(photoByteArray, index);
		});


		photoButtons[0] = (ImageButton) view.findViewById(R.id.register_photoClickButton1);
		photoButtons[0].setOnClickListener((View fragView) -> {
			onPhotoButton1Click(fragView);
		});

		photoButtons[1] = (ImageButton) view.findViewById(R.id.register_photoClickButton2);
		photoButtons[1].setOnClickListener((View fragView)->{
			onPhotoButton2Click(fragView);
		});

		photoButtons[2] = (ImageButton) view.findViewById(R.id.register_photoClickButton3);
		photoButtons[2].setOnClickListener((View fragView)->{
			onPhotoButton3Click(fragView);
		});

		photoButtons[3] = (ImageButton) view.findViewById(R.id.register_photoClickButton4);
		photoButtons[3].setOnClickListener((View fragView)->{
			onPhotoButton4Click(fragView);
		});





	}

	/**
	 * Shows the toast only when the button label contains the save_button string, then always
	 * moves the oral flow to step 4; photographs are already stored at capture time.
	 */
	private void onSaveClicked(View view) {
		if (saveButton.getText().toString()
				.contains(MainActivity.getInstance2().getString(R.string.save_button))) {
			String oralMessage = MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_screening_photograph) +
					" " +
					MainActivity.getInstance2().getResources().getString(R.string.saved_successfully);
			Toast.makeText(context, oralMessage, Toast.LENGTH_SHORT).show();

		}
		NcdScreeningFragment.getInstance().showOralStep(4);
	}

	/**
	 * Example: slot number 2 becomes index 1; its bytes are shown, the third button is revealed,
	 * and the row is saved with photo number 2. An index past the last slot is ignored.
	 */
	private void onPhotoCaptured(byte[] photoByteArray, int index) {
		index = index - 1;
		if (index < maxPhotos) {
			photoBytes[index] = photoByteArray;
			showPhoto(photoButtons[index], photoByteArray);
			hasPhoto[index] = true;
			// The last slot has no following button to reveal.
			if ((index + 1) < maxPhotos) {
				photoButtons[index + 1].setVisibility(View.VISIBLE);
			}
			// Must run before the save because it sets isNew or isEdit, which savePhotoRecord
			// reads. It also checks photographs[index] before savePhotoRecord fills it.
			updateScreeningFlags(index + 1);
			savePhotoInTransaction(photoByteArray, index + 1);
		}
	}

	/**
	 * A filled slot opens the photo dialog with its bytes; an empty one starts the camera with
	 * this slot's request code. The next three handlers follow the same pattern.
	 */
	private void onPhotoButton1Click(View view) {
		if (hasPhoto[0]) {
			PatientLandingFragment.getInstance().showPhotoDialog(photoBytes[0], 1);

		} else {
			PatientLandingFragment.getInstance().launchCamera(591);
		}

	}
	private void onPhotoButton2Click(View view) {
		if (hasPhoto[1]) {
			PatientLandingFragment.getInstance().showPhotoDialog(photoBytes[1], 2);
		} else {
			PatientLandingFragment.getInstance().launchCamera(592);
		}

	}
	private void onPhotoButton3Click(View view) {
		if (hasPhoto[2]) {
			PatientLandingFragment.getInstance().showPhotoDialog(photoBytes[2], 3);
		} else {
			PatientLandingFragment.getInstance().launchCamera(593);
		}

	}
	private void onPhotoButton4Click(View view) {
		if (hasPhoto[3]) {
			PatientLandingFragment.getInstance().showPhotoDialog(photoBytes[3], 4);
		} else {
			PatientLandingFragment.getInstance().launchCamera(594);
		}

	}

	/**
	 * Builds a new photograph for an empty slot and reuses the existing one otherwise, and
	 * screeningType is the 1-based photo number. When isNew is set, the screening row is written
	 * first in the same transaction, so the photograph's screening reference points at a stored
	 * row.
	 */
	private Void savePhotoRecord(int index, byte[] photoByteArray, int screeningType) {
		// Transaction numbers for the photograph table are taken before any write, with 0 as the
		// second argument.
		final TxnNumbers txnNumbers = TxnManager.getInstance().nextTxnNumbers(photographTable,
				0, currentIndividual.getId());

		boolean existing = photographs[index] != null;
		if (!existing) {
			photographs[index] = new photograph();
		}

		// Because isNew is never cleared, the screening row is written again on every later call.
		if (isNew) {
			screeningDao.createOrUpdate(screening);
		}
		if (isNew && !existing) {
			photographs[index].setId(UUID.randomUUID().toString());
			photographs[index].setPhoto(photoByteArray);
			photographs[index].setIndividual_id(currentIndividual);
			photographs[index].setPhoto_number(screeningType);

			photographs[index].setCreated_user(AppHelper.getCurrentUser()
					.getId());
			photographs[index].setCreated_time(new Date());
		}
		// For a slot that already held a row, only the image and photo number change; the id and
		// creation fields stay.
		if (isEdit) {
			photographs[index].setPhoto(photoByteArray);
			photographs[index].setPhoto_number(screeningType);

		}
		// These fields are refreshed on every save, new or edited, so the row points at the
		// current screening and carries the latest transaction stamp.
		photographs[index].setType(AppHelper.diseaseCodes.get("Oral"));
		photographs[index].setScreening_id(screening);
		photographs[index].setSubcenter_id(AppHelper.getSubcenter());
		photographs[index].setLat_long(MainActivity.getInstance2().getLocationString());
		photographs[index].setTxn_sub_center(AppHelper.getSubcenter().getId());
		photographs[index].setTxn_user_id(AppHelper.getCurrentUser().getId());
		photographs[index].setTxn_time(new Date());
		photographs[index].setGlobal_txn_num(txnNumbers.getGlobalTxnNum());
		photographs[index].setIndv_txn_num(txnNumbers.getIndvTxnNum());

		photographDao.createOrUpdate(photographs[index]);
		return null;
	}

	/**
	 * Fills slots from the rows loaded in createView, up to four, and reveals the button after the
	 * last filled one. Example: two stored rows fill slots 0 and 1, i ends at 2, and
	 * photoButtons[2] becomes visible. It relies on photographs having been replaced by the loaded
	 * list first.
	 */
	private void restoreSavedPhotos() {
		int i;
		for (i = 0; i < savedPhotographs.size() && i < maxPhotos; i++) {
			photoButtons[i].setVisibility(View.VISIBLE);
			photoBytes[i] = photographs[i].getPhoto();
			showPhoto(photoButtons[i], photoBytes[i]);
			hasPhoto[i] = true;
			savedCount++;
		}
		// With all four filled, savedCount equals maxPhotos and the check keeps i from indexing
		// past the array.
		if (savedCount < maxPhotos)
			photoButtons[i].setVisibility(View.VISIBLE);
	}

	// Records which tables this photo touches for the individual's transaction tracking
	private void updateScreeningFlags(int screeningType) {
		LinkedHashMap<String, Integer> map = new LinkedHashMap<String, Integer>();
		int val=1,sval=0;
		// Example: a first capture into empty slot 1 sets isNew and sends 0 for the photograph
		// table and 1 for the screening table; an empty later slot sends 0 and 0; a filled slot
		// sets isEdit and sends 1 and 0.
		if (photographs[screeningType - 1] == null) {
			if (screeningType - 1 == 0) {
				isNew = true;
				val=0;
				sval=1;
			} else {
				val=0;
			}
		} else {
			isEdit = true;
		}
		map.put(photographTable, val);
		map.put(screeningTable, sval);

		TxnManager.getInstance().updateTxnCounts(
				currentIndividual.getId(), map);
	}

	/**
	 * decodeByteArray returns null for bytes it cannot decode, which leaves the button without an
	 * image.
	 */
	private void showPhoto(ImageButton button, byte[] imgBytes) {
		Bitmap bmp = BitmapFactory.decodeByteArray(imgBytes, 0,
				imgBytes.length);
		button.setImageBitmap(bmp);
	}

	/**
	 * Must run before any capture: bindViews allocates the slot arrays and registers the callback,
	 * and the DAOs and screening set here are read when a photo is saved.
	 */
	public View createView() {
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View view = inflater.inflate(R.layout.cancer_oral_photograph, null);
		currentIndividual = PatientLandingFragment.getInstance().getCurrentIndividual();
		bindViews(view);
		photographDao = MainActivity.getInstance2().getDatabaseHelper()
				.getCPHM_OralCancer_PhotographRegisterRuntimeDao();
		screeningDao = MainActivity.getInstance2().getDatabaseHelper()
				.getScreeningRuntimeDao();

		try {
			List<screening> screenings = screeningDao.queryBuilder()
					.orderBy("created_time", false).where()
					.eq("individual_id", currentIndividual.getId()).and()
					.eq("screening_type_id", AppHelper.diseaseCodes.get("Oral"))
					.and()
					.raw("( ind_state IS NULL OR ind_state != 2)")
					.query();
			if (screenings != null && screenings.size() > 0) {
				screening = screenings.get(0);

				// statusText is empty when the workflow action has no tablet status.
				if (screening.getWorkflow_action_id().getTablet_status() == null) {
					statusText = "";
				} else {
					statusText = screening.getWorkflow_action_id()
							.getTablet_status();
				}

				savedPhotographs = photographDao
						.queryBuilder()
						.where()
						.eq("individual_id", currentIndividual.getId())
						.and()
						.raw("( ind_state IS NULL OR ind_state != 2)")
						.and()
						.eq("type", AppHelper.diseaseCodes.get("Oral"))
						.and().eq("screening_id",screening.getId()).query();
				if (savedPhotographs != null && savedPhotographs.size() > 0) {
					// Passing a maxPhotos-length array keeps the four-slot shape when at most four
					// rows come back; unused slots stay null.
					photographs = savedPhotographs.toArray(new photograph[maxPhotos]);
					restoreSavedPhotos();
					disablePhotoButtons();

				}

				// Workflow action ids compare as numbers: below the PHC Referred By ASHA action,
				// the status comes from the screening's attribute code, with a negative code shown
				// as blank; from that action on, the action's tablet status is shown.
				if(Integer.parseInt(screening.getWorkflow_action_id().getId()) < Integer.parseInt(AppHelper.workflowActions
						.get("PHC Referred By ASHA").getId())) {
					if(screening.getAttribute_id()>=0){
						NcdScreeningFragment.getInstance().
								setStatusText(AppHelper.getKeyForValue(AppHelper.statusCodes,
										screening.getAttribute_id()));
					}else{
						NcdScreeningFragment.getInstance().setStatusText("");
					}
				} else {
					NcdScreeningFragment.getInstance().setStatusText(screening.getWorkflow_action_id().getTablet_status());
				}

			}
		} catch (SQLException sqle) {
			throw new RuntimeException(sqle);
		}
		saveButton.setText(MainActivity.getInstance2().getString(R.string.save_next_button));
		return view;
	}

	/**
	 * Runs savePhotoRecord in one database transaction, so the screening write and the photograph
	 * write commit or roll back together. A SQLException is passed to ResponseError with its
	 * message and not rethrown.
	 */
	protected void savePhotoInTransaction(final byte[] photoByteArray,
			int screeningType) {
		final int index = screeningType - 1;

		try {

			TransactionManager.callInTransaction(MainActivity.getInstance2()
							.getDatabaseHelper().getConnectionSource(),
					()->{
					savePhotoRecord(index, photoByteArray,
							screeningType);
					return null;
					} );
		} catch (SQLException e1) {
			new ResponseError(e1.getMessage());
		}

	}

	/**
	 * Returns the oral flow to step 2 without saving anything.
	 */
	private static void onBackClicked(View view) {
		NcdScreeningFragment.getInstance().showOralStep(2);
	}


}
