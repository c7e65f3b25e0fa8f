/*
 * Shows, validates and saves one follow-up visit for the patient that PatientLandingFragment
 * currently holds. getView inflates the form and calls bindViews, which wires every widget and
 * hides sections according to the landing fragment's followType. getView then loads the follow-up
 * row named by the landing fragment's followKey together with its screening, whose medicine list
 * and doctor message prefill the form; when no such row exists, a new general follow-up due today
 * is built instead. While the user edits, radio listeners keep the visit, private-care and
 * lost-reason answers consistent. The save button runs saveFollowUp, which checks fields in a
 * fixed order, updates the screening, writes the follow-up as JSON, may schedule two more
 * follow-ups 30 days out, and then navigates back.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.help.PatientLandingFragment;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.log.ResponseError;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.FacilityType;
import org.daldanex.ncd.common.ormlite.follow_up;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.daldanex.ncd.common.ormlite.screening_history;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.general.MedicineRowView;

import app.util.AppHelper;
import app.util.DateListener;
import app.util.DateUtils2;
import app.util.DecimalDigitsInputFilter;
import app.util.FollowUpConstants;

/**
 * Keeps widget references filled by bindViews and records filled by getView. saveFollowUp reads
 * both, so getView must have run before the save button can do anything.
 */
public class FollowUpFragment extends Fragment {
    private Context context;
    /**
     * Null until getView fetches it from the database helper. saveFollowUp writes the edited
     * follow-up, and any follow-ups it schedules, through this DAO.
     */
    private RuntimeExceptionDao<follow_up,Integer> followUpDao = null;
    /**
     * The patient this form belongs to, taken from the landing fragment in getView. Its id filters
     * the health-record query and keys the per-individual transaction numbers and the duplicate
     * check for scheduled follow-ups.
     */
    private individual individual;
    /**
     * Fetched in getView and used only by saveFollowUp to write back the screening linked to the
     * follow-up.
     */
    private RuntimeExceptionDao<screening,Integer> screeningDao = null;
    private RuntimeExceptionDao<health_record,Integer> healthRecordDao;
    private EditText dateField;
    private TextView doctorMessageText;
    private RadioButton medicineAtPhcYes;
    private RadioButton medicineCollectedYes;
    private RadioButton medicineGivenYes;
    private LinearLayout medicineRowHolder;
    private ImageButton addNewButton;
    private EditText heightField;
    private EditText weightField;
    private EditText bmiField;
    private EditText systolicField;
    private EditText diastolicField;
    private EditText rbsField;
    private EditText hba1cField;
    private RadioButton referralYes;
    private EditText remarkField;
    private RadioButton exerciseYes;
    private RadioButton dietYes;
    private RadioButton smokingYes;
    private RadioButton alcoholYes;
    /**
     * Raw photo bytes from the most recent camera callback. A single value serves every medicine
     * row. saveFollowUp stores it Base64-encoded under doctor_prescription, or stores an empty
     * string when no photo was taken.
     */
    private byte[] prescriptionImage;
    private Button saveButton;
    private RadioButton adviseVisitYes;
    /**
     * Set only by the date picker's callback. saveFollowUp stores it as the completed date, but
     * its required-date check tests the text field rather than this value.
     */
    private Date selectedDate;
    private TextView reasonText;
    private TextView facilityText;
    private RadioButton visitedMoYes;
    private RadioButton visitedMoNo;
    private RadioButton privateYes;
    private RadioButton privateNo;
    private RadioButton privateTreatmentYes;
    private RadioButton privateTreatmentNo;
    private RadioButton privateNodYes;
    private RadioButton privateNodNo;
    private RadioButton notAvailableYes;
    private RadioButton notAvailableNo;
    private RadioButton notWillingYes;
    private RadioButton notWillingNo;

    /**
     * Section containers whose visibility bindViews sets from followUpType. saveFollowUp tests
     * whether vitalsLayout is visible to decide if height and weight are required.
     */
    LinearLayout medicineLayout;
    LinearLayout vitalsLayout;
    LinearLayout consultationLayout;
    LinearLayout lifeStyleLayout;
    LinearLayout lostReasonLayout;
    LinearLayout lostReasonPartOneLayout;
    LinearLayout lostReasonPartTwoLayout;

    /**
     * Result of the id lookup in getView; only the first element is ever used.
     */
    List<follow_up> followUps = new ArrayList<>();
    /**
     * The record being edited: either the stored row found in getView or a fresh general
     * follow-up. saveFollowUp dereferences it without a null check, reading its disease type for
     * the hypertension and diabetes rules.
     */
    follow_up followUp=null;
    /**
     * The screening linked to followUp, or null for a new follow-up. When it is null, saveFollowUp
     * skips the screening update and any follow-ups it schedules are created with a null
     * screening.
     */
    screening screening=null;
    /**
     * Static, so every instance of the fragment shares it, and it keeps the last record loaded by
     * any of them.
     */
    static health_record latestHealthRecord;
    /**
     * Cleared after addMedicineRow builds its first row, so only that one row gets the
     * prescription capture controls.
     */
    private boolean firstMedicineRow = true;
    SQLiteDatabase database= MainActivity.getInstance2().getDatabaseHelper().getdbInstance();
    /**
     * Copied from the landing fragment at the start of bindViews. Values 1 to 4 hide form
     * sections, and 0 or 5 make blood pressure and sugar readings mandatory for matching disease
     * types. The private-treatment block in saveFollowUp declares a local with the same name,
     * which shadows this field there.
     */
    int followUpType=0;
    /**
     * Created with each fragment instance, tied to the activity current at that moment.
     */
    final Dialog dialog=new Dialog(MainActivity.getInstance2());
    /**
     * The context must be an Activity, because getView casts it to one to reach its layout
     * inflater. Medicine rows are also built with this context.
     */
    public FollowUpFragment(Context context) {
        this.context = context;
    }

    /**
     * Appends an empty, editable medicine row. It refuses once the holder already has ten
     * children, and rows prefilled from the screening count toward that limit because they sit in
     * the same holder.
     */
    private void addMedicineRow() {
        int rowCount = medicineRowHolder.getChildCount();
        if (rowCount >= 10) {
            final Toast toast = Toast.makeText(MainActivity.getInstance2(), "Error: Cannot add more than 10 medicines", Toast.LENGTH_SHORT);
            toast.show();
            // Shows the same toast again on every one-second tick and once more when the
            // two-second timer ends, so the message stays up longer than one short toast would.
            // Most messages in saveFollowUp repeat this pattern.
            new CountDownTimer(2000, 1000) {
                public void onFinish() {
                    toast.show();
                }

                public void onTick(long millisUntilFinished) {
                    toast.show();
                }
            }.start();
            return;
        }

        MedicineRowView medicineRowInflater = new MedicineRowView(context);
        View newMedicineRow = medicineRowInflater.inflateRow();

        // Only the first row added here gets visible capture controls. The button and the caption
        // each open a confirmation dialog that launches the camera, and both paths end by showing
        // the photo on this button and hiding the caption.
        if (firstMedicineRow) {
            firstMedicineRow = false;
            final TextView captureText = (TextView) newMedicineRow.findViewById(R.id.capture_prescription_text);
            final ImageButton captureButton = (ImageButton) newMedicineRow.findViewById(R.id.capture_prescription);
            captureButton.setVisibility(View.VISIBLE);
            captureText.setVisibility(View.VISIBLE);
            captureButton.setOnClickListener((view) -> { showCapturePrescriptionDialog(captureButton, captureText, view); });
            captureText.setOnClickListener((view) -> { showUploadPrescriptionDialog(captureButton, captureText, view); });
        }
        medicineRowHolder.addView(newMedicineRow);
    }

    /**
     * Looks up every widget in the inflated form, attaches watchers and listeners, and hides
     * sections by follow-up type. It must run before anything reads the view fields, which is why
     * getView calls it straight after inflating.
     */
    private void bindViews(View view) {

        // Read first, because the visibility rules near the end of this method depend on it.
        followUpType=PatientLandingFragment.getInstance().followType;
        dateField = (EditText)view.findViewById(R.id.followup_date_value);
        // Made non-focusable so that a tap reaches the click listener and opens the picker instead
        // of the keyboard.
        dateField.setFocusable(false);
        dateField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dateField.setBackgroundResource(R.drawable.textfield_selector);

                final DateListener dateListener=new DateListener(){

                    @Override
                    public void onDateSelected(Date date) {

                        selectedDate=date;

                    }
                };
                // Registers the callback that stores the picked date, then shows the picker with
                // the field and the current selection. selectedDate changes only when that
                // callback fires, so cancelling the picker leaves the earlier value in place.
                DateUtils2.pickDate(dateListener);
                DateUtils2.showDatePickerDialog(MainActivity.getInstance2(), true,dateField,selectedDate);
                dateField.setBackgroundResource(R.drawable.textfield_selector);
            }
        });
        doctorMessageText = (TextView)view.findViewById(R.id.followup_doc_message);
        medicineAtPhcYes = (RadioButton)view.findViewById(R.id.follow_medicine_phc_yes);
        medicineCollectedYes = (RadioButton)view.findViewById(R.id.follow_medicine_collected_yes);
        medicineGivenYes = (RadioButton)view.findViewById(R.id.follow_medicine_given_yes);
        medicineRowHolder = (LinearLayout)view.findViewById(R.id.linearlayout_followup_rowholder);
        addNewButton = (ImageButton)view.findViewById(R.id.button_followup_addnew);
        addNewButton.setOnClickListener(v -> onAddNewClicked(v));
        heightField = (EditText) view.findViewById(R.id.edittext_measurment_height);
        heightField.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(4,2)});
        heightField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // The text is tested before parsing, so an empty field never reaches parseFloat.
                String chars=s.toString();

                // BMI is recomputed only for a value of at least 50 that starts with neither a dot
                // nor a zero. For example, 170 clears the error background and updates BMI, 45
                // does nothing, and clearing the field shows the 50 cm hint.
                if(!chars.isEmpty()&&!chars.startsWith(".")&&!chars.startsWith("0")&&Float.parseFloat(chars) >= 50.0f) {

                    heightField.setBackgroundResource(R.drawable.textfield_selector);
                    updateBmi();
                }
                else if (chars.isEmpty()) {
                    Toast.makeText(context, context.getString(R.string.height_50_cm),Toast.LENGTH_SHORT).show();
                }

            }
        });
        weightField = (EditText) view.findViewById(R.id.edittext_measurment_weight);
        weightField.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(4,2)});
        weightField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                String chars=s.toString();

                // Same rule as height, with a 2 kg floor. For example, 65 updates BMI, while 1.5
                // (below 2) and 0.8 (leading zero) leave the BMI field as it was.
                if(!chars.isEmpty()&&!chars.startsWith(".")&&!chars.startsWith("0")&&Float.parseFloat(chars) >= 2.0f) {

                    weightField.setBackgroundResource(R.drawable.textfield_selector);
                    updateBmi();
                }
                else if (chars.isEmpty()) {
                    Toast.makeText(context, context.getString(R.string.weight_2_kg), Toast.LENGTH_SHORT).show();
                }
            }
        });
        bmiField = (EditText) view.findViewById(R.id.edittext_measurment_bmi);
        bmiField.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(4,2)});
        bmiField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {

                // Empty or unparsable text counts as 0 and is shown in black. Any value above 23,
                // such as 24.5, turns the text red; this fires both for typing and for updateBmi
                // writing the field.
                Float num;
                try {
                    num = Float.valueOf(bmiField.getText().toString());
                } catch (NumberFormatException nex) {
                    num = 0f;
                }
                if (num > 23f) {
                    bmiField.setTextColor(Color.RED);
                } else {
                    bmiField.setTextColor(Color.BLACK);
                }
            }
        });

        systolicField = (EditText) view.findViewById(R.id.edittext_measurment_blood_pressure_systolic);
        systolicField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing clears any error background left by a failed save.
                systolicField.setBackgroundResource(R.drawable.textfield_selector);
                Float num;
                try {
                    num = Float.valueOf(systolicField.getText().toString());
                } catch (NumberFormatException nex) {
                    num = 0f;
                }

                // Values outside 90 to 140 turn red, so 150 and 85 are red and 120 is black. Empty
                // text parses as 0 and therefore also shows red.
                if((num<90)||(num>140)){
                    systolicField.setTextColor(Color.RED);
                } else {
                systolicField.setTextColor(Color.BLACK);
                }
            }
        });
        diastolicField = (EditText) view.findViewById(R.id.edittext_measurment_blood_pressure_diastolic);
        diastolicField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                diastolicField.setBackgroundResource(R.drawable.textfield_selector);
                Float num;
                try {
                    num = Float.valueOf(diastolicField.getText().toString());
                } catch (NumberFormatException nex) {
                    num = 0f;
                }
                // Values outside 60 to 90 turn red: 95 and 55 are red, 80 is black, and an empty
                // field counts as 0 and shows red.
                if((num<60)||(num>90)){
                    diastolicField.setTextColor(Color.RED);
                } else {
                    diastolicField.setTextColor(Color.BLACK);
                }
            }
        });
        rbsField = (EditText) view.findViewById(R.id.followup_rbs_value);
        rbsField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                rbsField.setBackgroundResource(R.drawable.textfield_selector);
                Float num;
                try {
                    num = Float.valueOf(rbsField.getText().toString());
                } catch (NumberFormatException nex) {
                    num = 0f;
                }
                // Only values above 100 turn red, so 140 is red while 90 is black. Empty text
                // counts as 0 and stays black.
                if (num > 100f) {
                    rbsField.setTextColor(Color.RED);
                } else {
                    rbsField.setTextColor(Color.BLACK);
                }
            }
        });

        hba1cField = (EditText) view.findViewById(R.id.followup_hbac_value);
        hba1cField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // HbA1c has no colour rule; typing only clears an error background. Its range
                // check happens at save time.
                hba1cField.setBackgroundResource(R.drawable.textfield_selector);
            }
        });

        referralYes = (RadioButton)view.findViewById(R.id.radiobutton_followup_referral_yes);
        remarkField = (EditText)view.findViewById(R.id.followup_remark_editfield);
        exerciseYes = (RadioButton)view.findViewById(R.id.followup_exercise_yes);
        dietYes = (RadioButton)view.findViewById(R.id.radiogroup_followup_diet_yes);
        smokingYes = (RadioButton)view.findViewById(R.id.followup_rb_smoking_yes);
        alcoholYes = (RadioButton)view.findViewById(R.id.followup_rb_alcohal_yes);
        adviseVisitYes = (RadioButton)view.findViewById(R.id.radio_advise_visit_yes);
        reasonText = (TextView)view.findViewById(R.id.follow_reason_text);
        facilityText = (TextView)view.findViewById(R.id.follow_facility_text);

        visitedMoYes = (RadioButton)view.findViewById(R.id.followup_visited_mo_yes);
        visitedMoNo = (RadioButton)view.findViewById(R.id.followup_visited_mo_no);
        privateYes = (RadioButton)view.findViewById(R.id.followup_private_yes);
        privateNo = (RadioButton)view.findViewById(R.id.followup_private_no);
        privateTreatmentYes = (RadioButton)view.findViewById(R.id.followup_private_treatment_yes);
        privateTreatmentNo = (RadioButton)view.findViewById(R.id.followup_private_treatment_no);
        privateNodYes = (RadioButton)view.findViewById(R.id.followup_private_nod_yes);
        privateNodNo = (RadioButton)view.findViewById(R.id.followup_private_nod_no);
        notAvailableYes = (RadioButton)view.findViewById(R.id.followup_not_available_yes);
        notAvailableNo = (RadioButton)view.findViewById(R.id.followup_not_available_no);
        notWillingYes = (RadioButton)view.findViewById(R.id.followup_not_willing_yes);
        notWillingNo = (RadioButton)view.findViewById(R.id.followup_not_willing_no);

        saveButton = (Button) view.findViewById(R.id.followup_save);
        saveButton.setOnClickListener(v -> onSaveClicked(v));
        medicineLayout = (LinearLayout) view.findViewById(R.id.medicine_layout);
        vitalsLayout = (LinearLayout) view.findViewById(R.id.vitals_layout);
        consultationLayout = (LinearLayout) view.findViewById(R.id.consultation_layout);
        lifeStyleLayout = (LinearLayout) view.findViewById(R.id.lifeStyle_layout);
        lostReasonLayout = (LinearLayout) view.findViewById(R.id.lost_reason_layout);
        lostReasonPartOneLayout = (LinearLayout) view.findViewById(R.id.lost_reason_layout_part_one);
        lostReasonPartTwoLayout = (LinearLayout) view.findViewById(R.id.lost_reason_layout_part_two);
        LinearLayout privateTreatmentLayout = (LinearLayout) view.findViewById(R.id.private_treatment_layout);

        // Types 0 and 5 show every section except the lost-reason one.
        if (followUpType == 0 || followUpType == 5) {
            lostReasonLayout.setVisibility(View.GONE);
        }

        // Among these containers, type 1 leaves only lifestyle visible. Types 2 and 3 each show
        // one half of the lost-reason section, and type 4 hides lifestyle and lost reason. Hiding
        // vitals also lifts the height and weight requirement in saveFollowUp.
        if(followUpType==1){
            medicineLayout.setVisibility(View.GONE);
            vitalsLayout.setVisibility(View.GONE);
            consultationLayout.setVisibility(View.GONE);
            lostReasonLayout.setVisibility(View.GONE);
        }
        else if(followUpType==2){
            medicineLayout.setVisibility(View.GONE);
            vitalsLayout.setVisibility(View.GONE);
            consultationLayout.setVisibility(View.GONE);
            lifeStyleLayout.setVisibility(View.GONE);
            lostReasonPartOneLayout.setVisibility(View.GONE);
        }
        else if(followUpType==3){
            medicineLayout.setVisibility(View.GONE);
            vitalsLayout.setVisibility(View.GONE);
            consultationLayout.setVisibility(View.GONE);
            lifeStyleLayout.setVisibility(View.GONE);
            lostReasonPartTwoLayout.setVisibility(View.GONE);
        }else if(followUpType==4){
            lifeStyleLayout.setVisibility(View.GONE);
            lostReasonLayout.setVisibility(View.GONE);
        }

        // Check listeners also fire on programmatic setChecked when the state changes, so clearing
        // a button inside one handler can run another handler with checked false. The handlers
        // rely on this cascade to re-enable groups. privateTreatmentLayout is a local variable, so
        // the private listener carries it in its lambda.
        visitedMoYes.setOnCheckedChangeListener((compoundButton, checked) -> { onVisitedMoChanged(compoundButton, checked); });
        privateYes.setOnCheckedChangeListener((compoundButton, checked) -> { onPrivateChanged(privateTreatmentLayout, compoundButton, checked); });
        privateTreatmentYes.setOnCheckedChangeListener((compoundButton, checked) -> { onPrivateTreatmentChanged(compoundButton, checked); });
        privateNodYes.setOnCheckedChangeListener((compoundButton, checked) -> { onPrivateNodChanged(compoundButton, checked); });
        // notAvailableYes runs onNotWillingChanged and notWillingYes runs onNotAvailableChanged.
        // On uncheck, each handler tests the other lost-reason Yes button before re-enabling the
        // visit and private answers.
        notAvailableYes.setOnCheckedChangeListener((compoundButton, checked) -> { onNotWillingChanged(compoundButton, checked); });
        notWillingYes.setOnCheckedChangeListener((compoundButton, checked) -> { onNotAvailableChanged(compoundButton, checked); });
    }

    /**
     * Confirmation dialog for the capture button. OK goes to capturePrescription, whose camera
     * callback shows the photo through showUploadedPrescription.
     */
    private void showCapturePrescriptionDialog(ImageButton captureButton, TextView captureText, View v) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getInstance2());
        alertDialogBuilder.setTitle("");
        alertDialogBuilder
                .setMessage(MainActivity.getInstance2().getResources().getString(R.string.take_photo_prescrip));
        alertDialogBuilder.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.ok),(dialog,id) -> {capturePrescription(captureButton, captureText, dialog, id); });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Keeps the raw bytes for saveFollowUp, shows a copy scaled to 240 by 320 on the button, and
     * hides the caption so the preview replaces it.
     */
    private void showCapturedPrescription(ImageButton captureButton, TextView captureText, byte[] data, int height) {
        prescriptionImage = data;
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        bmp = Bitmap.createScaledBitmap(bmp, 240, 320, true);
        BitmapDrawable bmd = new BitmapDrawable(bmp);
        captureButton.setImageDrawable(bmd);
        captureText.setVisibility(View.INVISIBLE);
    }

    /**
     * Reached from the caption's dialog. It closes the dialog, registers the display callback with
     * the landing fragment, then asks it to launch the camera with request code 591, so the photo
     * arrives later through that callback.
     */
    private void uploadPrescription(ImageButton captureButton, TextView captureText, DialogInterface dialog, int id) {
        dialog.cancel();
        // The callback is registered before the launch so the camera result has a handler waiting
        // for it.
        PatientLandingFragment.getInstance().setPhotoCallback((byte[] data, int height) -> { showCapturedPrescription(captureButton, captureText, data, height); });
        PatientLandingFragment.getInstance().launchCamera(591);
    }

    /**
     * Confirmation dialog for the caption text, with the same message as the button's dialog. OK
     * goes to uploadPrescription.
     */
    private void showUploadPrescriptionDialog(ImageButton captureButton, TextView captureText, View v) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getInstance2());
        alertDialogBuilder.setTitle("");
        alertDialogBuilder
                .setMessage(MainActivity.getInstance2().getResources().getString(R.string.take_photo_prescrip));
        alertDialogBuilder.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.ok),(dialog,id) -> {uploadPrescription(captureButton, captureText, dialog, id); });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Same steps as showCapturedPrescription: store the bytes, scale the preview to 240 by 320
     * onto the button, and hide the caption.
     */
    private void showUploadedPrescription(ImageButton captureButton, TextView captureText, byte[] data,
                                         int height) {
                                            prescriptionImage = data;
                                            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                                            bmp = Bitmap.createScaledBitmap(bmp, 240, 320, true);
                                            BitmapDrawable bmd = new BitmapDrawable(bmp);
                                            captureButton.setImageDrawable(bmd);
                                            captureText.setVisibility(View.INVISIBLE);
                                        }

    /**
     * Reached from the capture button's dialog. It closes the dialog, registers
     * showUploadedPrescription as the photo callback, and launches the camera with the same
     * request code.
     */
    private void capturePrescription(ImageButton captureButton, TextView captureText, DialogInterface dialog, int id) {
        dialog.cancel();
        PatientLandingFragment.getInstance().setPhotoCallback((byte[] data, int height) -> { showUploadedPrescription(captureButton, captureText, data, height); });
        PatientLandingFragment.getInstance().launchCamera(591);
    }

    /**
     * A visit to the medical officer rules out the lost-reason answers, so checking it clears and
     * disables both lost-reason pairs. Unchecking re-enables them only while private Yes is also
     * unchecked, because either answer on its own keeps them locked.
     */
    private void onVisitedMoChanged(CompoundButton compoundButton, boolean checked) {

        if(checked) {
            notAvailableYes.setChecked(false);
            notAvailableNo.setChecked(false);
            notWillingYes.setChecked(false);
            notWillingNo.setChecked(false);
            notAvailableYes.setEnabled(false);
            notAvailableNo.setEnabled(false);
            notWillingYes.setEnabled(false);
            notWillingNo.setEnabled(false);
        } else if(!privateYes.isChecked()){
            notAvailableYes.setEnabled(true);
            notAvailableNo.setEnabled(true);
            notWillingYes.setEnabled(true);
            notWillingNo.setEnabled(true);
        }
    }

    /**
     * Checking private Yes reveals the treatment section and locks the lost-reason answers, just
     * as a medical officer visit does. Unchecking it clears all four treatment answers before
     * hiding the section, so a hidden choice is never saved as pTreat; the lost-reason answers
     * return only when the medical officer visit is also unchecked.
     */
    private void onPrivateChanged(LinearLayout privateTreatmentLayout, CompoundButton compoundButton, boolean checked) {

        if(checked) {
            privateTreatmentLayout.setVisibility(View.VISIBLE);

            notAvailableYes.setChecked(false);
            notAvailableNo.setChecked(false);
            notWillingYes.setChecked(false);
            notWillingNo.setChecked(false);
            notAvailableYes.setEnabled(false);
            notAvailableNo.setEnabled(false);
            notWillingYes.setEnabled(false);
            notWillingNo.setEnabled(false);
        } else {
            privateTreatmentYes.setChecked(false);
            privateTreatmentNo.setChecked(false);
            privateNodYes.setChecked(false);
            privateNodNo.setChecked(false);

            privateTreatmentLayout.setVisibility(View.GONE);

            if(!visitedMoYes.isChecked()){
                notAvailableYes.setEnabled(true);
                notAvailableNo.setEnabled(true);
                notWillingYes.setEnabled(true);
                notWillingNo.setEnabled(true);
            }
        }
    }

    /**
     * Checking privateTreatmentYes clears privateNodYes, so the two Yes answers never stand
     * together. The No buttons are left alone.
     */
    private void onPrivateTreatmentChanged(CompoundButton compoundButton, boolean checked) {

        if(checked) {
            privateNodYes.setChecked(false);
        }
    }

    /**
     * Mirror of onPrivateTreatmentChanged: checking privateNodYes clears privateTreatmentYes.
     */
    private void onPrivateNodChanged(CompoundButton compoundButton, boolean checked) {

        if(checked) {
            privateTreatmentYes.setChecked(false);
        }
    }

    /**
     * Wired to notAvailableYes. Checking it clears and disables both visit and private pairs, and
     * clearing privateYes also runs onPrivateChanged, which hides the treatment section. On
     * uncheck, the pairs return only if notWillingYes is unchecked too.
     */
    private void onNotWillingChanged(CompoundButton compoundButton, boolean checked) {

        if(checked) {
            visitedMoYes.setChecked(false);
            visitedMoNo.setChecked(false);
            privateYes.setChecked(false);
            privateNo.setChecked(false);
            visitedMoYes.setEnabled(false);
            visitedMoNo.setEnabled(false);
            privateYes.setEnabled(false);
            privateNo.setEnabled(false);
        } else if(!notWillingYes.isChecked()){
            visitedMoYes.setEnabled(true);
            visitedMoNo.setEnabled(true);
            privateYes.setEnabled(true);
            privateNo.setEnabled(true);
        }
    }

    /**
     * Wired to notWillingYes, with the same effect as onNotWillingChanged. On uncheck it
     * re-enables the visit and private pairs only when notAvailableYes is unchecked.
     */
    private void onNotAvailableChanged(CompoundButton compoundButton, boolean checked) {

        if(checked) {
            visitedMoYes.setChecked(false);
            visitedMoNo.setChecked(false);
            privateYes.setChecked(false);
            privateNo.setChecked(false);
            visitedMoYes.setEnabled(false);
            visitedMoNo.setEnabled(false);
            privateYes.setEnabled(false);
            privateNo.setEnabled(false);
        } else if(!notAvailableYes.isChecked()){
            visitedMoYes.setEnabled(true);
            visitedMoNo.setEnabled(true);
            privateYes.setEnabled(true);
            privateNo.setEnabled(true);
        }
    }

    /**
     * Builds a row for a medicine already recorded on the screening. With a non-empty name it
     * fills and locks the name spinner, duration and frequency; with an empty name the row stays
     * blank. Capture controls are always hidden here, so saveFollowUp never asks for a photo on
     * these rows.
     */
    private View createMedicineRow(String name, String freq, String dur) {
        MedicineRowView medicineRowInflater = new MedicineRowView(context);
        View newMedicineRow = medicineRowInflater.inflateRow();

        if (name != null && !name.isEmpty()) {
            Spinner medicineNameSpinner = (Spinner) newMedicineRow.findViewById(R.id.medicine_name);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.getInstance2().getApplicationContext(), R.layout.spinner_textview, PatientLandingFragment.getInstance().getMedicineNames());
            // A null comparator sorts the names in their natural string order.
            adapter.sort(null);
            medicineNameSpinner.setAdapter(adapter);
            int pos = Arrays.asList(PatientLandingFragment.getInstance().getMedicineNames()).indexOf(name);
            medicineNameSpinner.setSelection(pos);
            medicineNameSpinner.setEnabled(false);
            medicineNameSpinner.setFocusable(false);

            EditText medicineDurationText = (EditText) newMedicineRow.findViewById(R.id.edittext_managment_duration);
            // getView passes optString results, which are empty strings for missing keys. From
            // that caller, duration and frequency are therefore never null, and both end up locked
            // even when empty.
            if (dur != null) {
                medicineDurationText.setText(dur);
                medicineDurationText.setEnabled(false);
                medicineDurationText.setFocusable(false);
            } else {
                medicineDurationText.setText("");
            }

            Spinner medicineFrequencySpinner = (Spinner) newMedicineRow.findViewById(R.id.spinner_managment_timing);
            medicineFrequencySpinner.setAdapter(ArrayAdapter.createFromResource(MainActivity.getInstance2().getApplicationContext(), R.array.medicine_frequency_array, R.layout.spinner_textview));
            if (freq != null) {
                // The stored frequency is a key; its index in the key array selects the matching
                // entry in the display array, which is the same index saveFollowUp uses to read
                // the key back.
                int freqIndex = AppHelper.indexOfArrayItem(MainActivity.getInstance2(), R.array.medicine_frequency_array_key, freq);
                medicineFrequencySpinner.setSelection(freqIndex);
                medicineFrequencySpinner.setEnabled(false);
                medicineFrequencySpinner.setFocusable(false);
            } else {
                medicineFrequencySpinner.setSelection(0);
            }
        }

        ImageButton medicineImage = (ImageButton) newMedicineRow.findViewById(R.id.capture_prescription);
        medicineImage.setVisibility(View.INVISIBLE);
        TextView medicineImageTxt = (TextView) newMedicineRow.findViewById(R.id.capture_prescription_text);
        medicineImageTxt.setVisibility(View.INVISIBLE);

        return newMedicineRow;
    }

    /**
     * Computes weight divided by height in metres, squared. A missing value stays -1 and
     * unparsable text returns early, so the field is written only when both values are positive.
     * For example, 70 kg and 175 cm give 70 / (1.75 × 1.75) = 22.857, shown as 22.86.
     */
    private void updateBmi() {
        float w = -1;
        float h = -1;
        String wStr = weightField.getText().toString();
        String hStr = heightField.getText().toString();
        try {
            if (wStr != null && wStr.length() > 0) w = Float.parseFloat(wStr);
            if (hStr != null && hStr.length() > 0) h = Float.parseFloat(hStr);
        } catch (NumberFormatException e) {
            return;
        }
        // Height is entered in centimetres, hence the division by 100.
        float h2 = h / 100.0f;
        float bmi = w / (h2 * h2);
        if (w > 0 && h > 0) {
            DecimalFormat df = new DecimalFormat( "#.00" );
            bmiField.setText(df.format(bmi));
        }
    }

    /**
     * Validates in a fixed order and stops at the first failure, with a message and, for most
     * fields, an error background. Nothing is written to the database until every check has
     * passed; only then does it update the screening, save the follow-up, possibly schedule more,
     * and navigate back.
     */
    private void saveFollowUp() {
        // Tests the visible date text, not selectedDate.
        if (dateField.getText().toString() == null || dateField.getText().toString().equalsIgnoreCase("")) {
            final Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.error_common) + " " +
                    MainActivity.getInstance2().getResources().getString(R.string.date) + " "
                    + MainActivity.getInstance2().getResources().getString(R.string.is_required), Toast.LENGTH_SHORT);
            toast.show();
            new CountDownTimer(2000, 1000) {
                public void onFinish() {
                    toast.show();
                }

                public void onTick(long millisUntilFinished) {
                    toast.show();
                }
            }.start();

            dateField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }
        // Height and weight are required only while the vitals section is shown; types 1, 2 and 3
        // hide it and skip this check.
        if (vitalsLayout.getVisibility() == View.VISIBLE) {
            if (heightField.getText().toString() == null || heightField.getText().toString().equalsIgnoreCase("")) {

                final Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.error_common) + " " +
                        MainActivity.getInstance2().getResources().getString(R.string.height) + " "
                        + MainActivity.getInstance2().getResources().getString(R.string.is_required), Toast.LENGTH_SHORT);
                toast.show();
                new CountDownTimer(2000, 1000) {
                    public void onFinish() {
                        toast.show();
                    }

                    public void onTick(long millisUntilFinished) {
                        toast.show();
                    }
                }.start();

                heightField.setBackgroundResource(R.drawable.textfield_selector_error);
                return;
            }
            if (weightField.getText().toString() == null || weightField.getText().toString().equalsIgnoreCase("")) {

                final Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.error_common) + " " +
                        MainActivity.getInstance2().getResources().getString(R.string.weight) + " "
                        + MainActivity.getInstance2().getResources().getString(R.string.is_required), Toast.LENGTH_SHORT);
                toast.show();
                new CountDownTimer(2000, 1000) {
                    public void onFinish() {
                        toast.show();
                    }

                    public void onTick(long millisUntilFinished) {
                        toast.show();
                    }
                }.start();

                weightField.setBackgroundResource(R.drawable.textfield_selector_error);
                return;
            }

        }

        // When private care is answered Yes, at least one of the four privateTreatment or
        // privateNod buttons must be set. This message uses a long toast with no repeat timer.
        if (privateYes.isChecked()) {
            if (!privateTreatmentYes.isChecked() && !privateTreatmentNo.isChecked() && !privateNodYes.isChecked() && !privateNodNo.isChecked()) {

                Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.follow_private_hospital), Toast.LENGTH_LONG);
                toast.show();
                return;
            }
        }

        // For hypertension follow-ups of type 0 or 5, both systolic and diastolic values are
        // required. Other types may leave them empty, and the range checks below then skip them.
        if (Integer.parseInt(followUp.getDisease_type()) == AppHelper.diseaseCodes.get("Hypertension")) {
            if (systolicField.getText().toString().isEmpty() && (followUpType==5||followUpType==0)) {
                final Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.error_common) + " " +
                        MainActivity.getInstance2().getResources().getString(R.string.hyper_tension_systolic) + " "
                        + MainActivity.getInstance2().getResources().getString(R.string.is_required), Toast.LENGTH_SHORT);
                toast.show();
                new CountDownTimer(2000, 1000) {
                    public void onFinish() {
                        toast.show();
                    }

                    public void onTick(long millisUntilFinished) {
                        toast.show();
                    }
                }.start();
                systolicField.setBackgroundResource(R.drawable.textfield_selector_error);
                return;
            }
            if (diastolicField.getText().toString().isEmpty()&&(followUpType==5||followUpType==0)) {
                final Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.error_common) + " " +
                        MainActivity.getInstance2().getResources().getString(R.string.hyper_tension_dystolic) + " "
                        + MainActivity.getInstance2().getResources().getString(R.string.is_required), Toast.LENGTH_SHORT);
                toast.show();
                new CountDownTimer(2000, 1000) {
                    public void onFinish() {
                        toast.show();
                    }

                    public void onTick(long millisUntilFinished) {
                        toast.show();
                    }
                }.start();
                diastolicField.setBackgroundResource(R.drawable.textfield_selector_error);
                return;
            }

        }

        // The range checks apply to any value entered, whatever the disease or type. Systolic and
        // diastolic must each lie between 30 and 300 inclusive, so 25 or 310 fails.
        if(!systolicField.getText().toString().isEmpty() && Integer.parseInt(systolicField.getText().toString())<30){
            final Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.error_common) + " " +
                    MainActivity.getInstance2().getResources().getString(R.string.hyper_tension_systolic) + " "
                    + MainActivity.getInstance2().getResources().getString(R.string.cannot_be_less) + " 30", Toast.LENGTH_SHORT);
            toast.show();
            new CountDownTimer(2000, 1000) {
                public void onFinish() {
                    toast.show();
                }

                public void onTick(long millisUntilFinished) {
                    toast.show();
                }
            }.start();
            systolicField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }

        if(!systolicField.getText().toString().isEmpty() && Integer.parseInt(systolicField.getText().toString())>300){
            final Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.error_common) + " " +
                    MainActivity.getInstance2().getResources().getString(R.string.hyper_tension_systolic) + " "
                    + MainActivity.getInstance2().getResources().getString(R.string.cannot_be_more) + " 300", Toast.LENGTH_SHORT);
            toast.show();
            new CountDownTimer(2000, 1000) {
                public void onFinish() {
                    toast.show();
                }

                public void onTick(long millisUntilFinished) {
                    toast.show();
                }
            }.start();
            systolicField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }

        if(!diastolicField.getText().toString().isEmpty() && Integer.parseInt(diastolicField.getText().toString())<30){
            final Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.error_common) + " " +
                    MainActivity.getInstance2().getResources().getString(R.string.hyper_tension_dystolic) + " "
                    + MainActivity.getInstance2().getResources().getString(R.string.cannot_be_less) + " 30", Toast.LENGTH_SHORT);
            toast.show();
            new CountDownTimer(2000, 1000) {
                public void onFinish() {
                    toast.show();
                }

                public void onTick(long millisUntilFinished) {
                    toast.show();
                }
            }.start();
            diastolicField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }

        if(!diastolicField.getText().toString().isEmpty() && Integer.parseInt(diastolicField.getText().toString())>300){
            final Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.error_common) + " " +
                    MainActivity.getInstance2().getResources().getString(R.string.hyper_tension_dystolic) + " "
                    + MainActivity.getInstance2().getResources().getString(R.string.cannot_be_more) + " 300", Toast.LENGTH_SHORT);
            toast.show();
            new CountDownTimer(2000, 1000) {
                public void onFinish() {
                    toast.show();
                }

                public void onTick(long millisUntilFinished) {
                    toast.show();
                }
            }.start();

            diastolicField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }

        // Diastolic may equal systolic but not exceed it: 120 over 80 passes, while 80 over 90
        // fails.
        if(!systolicField.getText().toString().isEmpty() && !diastolicField.getText().toString().isEmpty() &&
                Integer.parseInt(diastolicField.getText().toString())>Integer.parseInt(systolicField.getText().toString())) {
            final Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.error_common) + " " +
                    MainActivity.getInstance2().getResources().getString(R.string.hyper_tension_dystolic) + " "
                    + MainActivity.getInstance2().getResources().getString(R.string.cannot_be_more) + " " +
                    MainActivity.getInstance2().getResources().getString(R.string.hyper_tension_systolic), Toast.LENGTH_SHORT);
            toast.show();
            new CountDownTimer(2000, 1000) {
                public void onFinish() {
                    toast.show();
                }

                public void onTick(long millisUntilFinished) {
                    toast.show();
                }
            }.start();
            diastolicField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }

        // For diabetes follow-ups of type 0 or 5, a sugar reading is required.
        if (Integer.parseInt(followUp.getDisease_type()) == AppHelper.diseaseCodes.get("Diabetes")) {
            if (rbsField.getText().toString().isEmpty()&&(followUpType==5||followUpType==0)) {
                final Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.error_common) + " " +
                        MainActivity.getInstance2().getResources().getString(R.string.diabetes_fasting_sugar) + " "
                        + MainActivity.getInstance2().getResources().getString(R.string.is_required), Toast.LENGTH_SHORT);
                toast.show();
                new CountDownTimer(2000, 1000) {
                    public void onFinish() {
                        toast.show();
                    }

                    public void onTick(long millisUntilFinished) {
                        toast.show();
                    }
                }.start();
                rbsField.setBackgroundResource(R.drawable.textfield_selector_error);
                return;
            }
        }

        // An entered sugar value must lie between 40 and 600 inclusive: 39 fails, and 600 passes.
        if (!rbsField.getText().toString().isEmpty() && Integer.parseInt(rbsField.getText().toString())<40) {
            final Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.error_common) + " " +
                    MainActivity.getInstance2().getResources().getString(R.string.diabetes_fasting_sugar) + " "
                    + MainActivity.getInstance2().getResources().getString(R.string.cannot_be_less) + " 40", Toast.LENGTH_SHORT);
            toast.show();
            new CountDownTimer(2000, 1000) {
                public void onFinish() {
                    toast.show();
                }

                public void onTick(long millisUntilFinished) {
                    toast.show();
                }
            }.start();
            rbsField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }

        if (!rbsField.getText().toString().isEmpty() && Integer.parseInt(rbsField.getText().toString())>600) {
            final Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.error_common) + " " +
                    MainActivity.getInstance2().getResources().getString(R.string.diabetes_fasting_sugar) + " "
                    + MainActivity.getInstance2().getResources().getString(R.string.cannot_be_more) + " 600", Toast.LENGTH_SHORT);
            toast.show();
            new CountDownTimer(2000, 1000) {
                public void onFinish() {
                    toast.show();
                }

                public void onTick(long millisUntilFinished) {
                    toast.show();
                }
            }.start();
            rbsField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }

        // HbA1c is parsed as a float and must lie between 0 and 100 inclusive, so 7.5 passes and
        // 101 fails.
        if (!hba1cField.getText().toString().isEmpty() && (Float.parseFloat(hba1cField.getText().toString())>100||Float.parseFloat(hba1cField.getText().toString())<0)) {
            final Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.error_common) + " " +
                    MainActivity.getInstance2().getResources().getString(R.string.diabetes_hbac_error), Toast.LENGTH_SHORT);
            toast.show();
            new CountDownTimer(2000, 1000) {
                public void onFinish() {
                    toast.show();
                }

                public void onTick(long millisUntilFinished) {
                    toast.show();
                }
            }.start();

            hba1cField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }
        String medicines = "";
        // Gets one object per filled medicine row; it is stored under medicine_list only when at
        // least one row was filled.
        JSONArray jsonValues = new JSONArray();
        // Rows are checked in holder order. A row with no medicine chosen is skipped, but the
        // first chosen row that lacks frequency, duration or quantity aborts the save. The row
        // number in the message is the zero-based child index, so the first row reports as row 0.
        for (int i = 0; i < medicineRowHolder.getChildCount(); i++) {
            JSONObject jsonHospital = new JSONObject();
            View childRow = medicineRowHolder.getChildAt(i);
            Spinner medicineNameText = (Spinner) childRow.findViewById(R.id.medicine_name);
            Spinner medicineFrequencySpinner = (Spinner) childRow.findViewById(R.id.spinner_managment_timing);
            EditText medicineDurationText = (EditText) childRow.findViewById(R.id.edittext_managment_duration);
            EditText quantityGiven = (EditText) childRow.findViewById(R.id.medicine_quantity_given);

            ImageButton medicineCapture = (ImageButton) childRow.findViewById(R.id.capture_prescription);

            if (medicineNameText.getSelectedItem().toString().isEmpty() || medicineNameText.getSelectedItem().toString().equals("--Select--")) {
                continue;
            }
            medicineNameText.setBackgroundResource(R.color.white);

            // Position 0 of the frequency spinner counts as not chosen.
            if (medicineFrequencySpinner.getSelectedItem().toString().isEmpty() || medicineFrequencySpinner.getSelectedItemPosition() <= 0) {
                final Toast toast = Toast.makeText(MainActivity.getInstance2(), "Error: Enter medicine frequency at row " + i, Toast.LENGTH_SHORT);
                toast.show();
                medicineFrequencySpinner.setBackgroundResource(R.drawable.textfield_selector_error);
                return;
            }
            medicineFrequencySpinner.setBackgroundResource(R.color.white);

            if (medicineDurationText.getText().toString().isEmpty()) {
                final Toast toast = Toast.makeText(MainActivity.getInstance2(), "Error: Enter  medicine duration at row " + i, Toast.LENGTH_SHORT);
                toast.show();
                medicineDurationText.setBackgroundResource(R.drawable.textfield_selector_error);
                return;
            }
            medicineDurationText.setBackgroundResource(R.color.white);
            if (quantityGiven.getText().toString().isEmpty()) {
                final Toast toast = Toast.makeText(MainActivity.getInstance2(), "Error: Enter medicine quantity at row " + i, Toast.LENGTH_SHORT);
                toast.show();
                quantityGiven.setBackgroundResource(R.drawable.textfield_selector_error);
                return;
            }
            quantityGiven.setBackgroundResource(R.color.white);

            // A row whose capture button is visible needs a photo. Because one image serves all
            // rows, any captured photo satisfies every such row.
            if (medicineCapture.getVisibility() == View.VISIBLE && (prescriptionImage == null || prescriptionImage.length == 0)) {
                final Toast toast = Toast.makeText(MainActivity.getInstance2(), "Error: Upload prescription", Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            if (medicineNameText.getSelectedItem() != null && medicineNameText.getSelectedItem().toString().length() > 0) {
                medicines +=medicineNameText.getSelectedItem().toString()+";";
                try {
                    jsonHospital.put("medicine_name", medicineNameText.getSelectedItem().toString());
                } catch (JSONException e) {
                    new ResponseError("JSON Exception ", e);
                }
            }
            else {
                medicines +=";";
            }
            if (medicineFrequencySpinner.getSelectedItemPosition() > 0) {
                // Stores the key at the spinner's position in the key array, not the displayed
                // text.
                String medFreq = String.valueOf(AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.medicine_frequency_array_key, medicineFrequencySpinner.getSelectedItemPosition()));
                medicines +=medFreq+";";
                try {
                    jsonHospital.put("medicine_freq", medFreq);
                } catch (JSONException e) {
                    new ResponseError("JSON Exception ", e);
                }
            }
            else {
                medicines +=";";
            }
            if (!medicineDurationText.getText().toString().isEmpty()) {
                medicines +=medicineDurationText.getText().toString()+";";
                try {
                    jsonHospital.put("medicine_duration", medicineDurationText.getText().toString());
                } catch (JSONException e) {
                    new ResponseError("JSON Exception ", e);
                }
            }
            else {
                medicines +=";";
            }

            if (quantityGiven.getText() != null && quantityGiven.getText().toString().length() > 0) {
                medicines +=quantityGiven.getText().toString()+";";
                try {
                    jsonHospital.put("medicine_issued", quantityGiven.getText().toString());
                } catch (JSONException e) {
                    new ResponseError("JSON Exception ", e);
                }
            }
            else {
                medicines +=";";
            }
            if (prescriptionImage != null) {
                medicines +=prescriptionImage.toString();
            }
            jsonValues.put(jsonHospital);
        }

        // A brand-new follow-up has no screening, so this block runs only for a stored follow-up
        // that has one.
        if (screening != null) {

            // A lost_follow of 3 becomes 2; any other value becomes 0.
            if (screening.getLost_follow() == 3)
                screening.setLost_follow(2);
            else
                screening.setLost_follow(0);
            // Only a reading with both values can mark the screening uncontrolled. 150 over 80 or
            // 130 over 95 sets controlled to 0, while 130 over 85 leaves the stored value
            // unchanged; this code never sets it back.
            if (!systolicField.getText().toString().isEmpty() && !diastolicField.getText().toString().isEmpty()) {
                if (Integer.parseInt(systolicField.getText().toString()) > 140 || Integer.parseInt(diastolicField.getText().toString()) > 90) {
                    screening.setControlled(0);
                }
            }
            // Stamps location, subcenter, user, time and both transaction numbers before the
            // write. The per-individual number is drawn against the screening history table name.
            screening.setLat_long(MainActivity.getInstance2().getLocationString());
            screening.setSubcenter_id(AppHelper.getSubcenter());
            screening.setTxn_sub_center(AppHelper.getSubcenter().getId());
            screening.setTxn_user_id(AppHelper.getCurrentUser().getId());
            screening.setTxn_time(new Date(System.currentTimeMillis()));
            screening.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
            screening.setIndv_txn_num(AppHelper.nextIndvTxnNum(
                    DatabaseTableConfig.extractTableName(screening_history.class), individual.getId(), AppHelper.getCurrentUser().getId(),
                    AppHelper.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), MainActivity.getInstance2()
                            .getDatabaseHelper().getTxnRuntimeExceptionDao()));
            screeningDao.createOrUpdate(screening);
            // Links the follow-up to the screening just written.
            followUp.setScreening_id(screening);
        }

        // The response payload holds the raw text of the date and readings, plus the checked state
        // of the Yes buttons. The key reachable holds notAvailableYes and willing holds
        // notWillingYes.
        JSONObject jsonSave = new JSONObject();
        try {

            jsonSave.put("date", dateField.getText().toString());
            jsonSave.put("systlc", systolicField.getText().toString());
            jsonSave.put("dystlc", diastolicField.getText().toString());
            jsonSave.put("rbs", rbsField.getText().toString());
            jsonSave.put("hba1c", hba1cField.getText().toString());
            jsonSave.put("mo", visitedMoYes.isChecked());
            jsonSave.put("private", privateYes.isChecked());
            jsonSave.put("pTreat", privateTreatmentYes.isChecked());
            jsonSave.put("reachable", notAvailableYes.isChecked());
            jsonSave.put("willing", notWillingYes.isChecked());

            if (prescriptionImage != null) {
                // Flag 0 is Base64.DEFAULT.
                jsonSave.put("doctor_prescription", Base64.encodeToString(prescriptionImage, 0));
            }
            else {
                jsonSave.put("doctor_prescription", "");
            }
            if (jsonValues.length() > 0) {
                jsonSave.put("medicine_list", jsonValues);
            }
        }catch (JSONException e) {
        new ResponseError("JSON Exception ", e);
    }
        // A JSON error above is only logged, so the response may lack later keys, but the save
        // still goes on.
        followUp.setResponse(jsonSave.toString());
        // The completed date comes from the picker callback, not from parsing the field text.
        followUp.setCompleted_date(selectedDate);
        followUp.setTxn_time(new Date(System.currentTimeMillis()));
        followUp.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
        // The per-individual transaction number is drawn against the follow_up table name, as it
        // is for the follow-ups scheduled below.
        followUp.setIndv_txn_num(AppHelper.nextIndvTxnNum(
                DatabaseTableConfig.extractTableName(follow_up.class), individual.getId(), AppHelper.getCurrentUser().getId(),
                AppHelper.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), MainActivity.getInstance2()
                        .getDatabaseHelper().getTxnRuntimeExceptionDao()));
        followUp.setSubcenter_id(AppHelper.getSubcenter());
        followUp.setTxn_sub_center(AppHelper.getSubcenter().getId());
        followUp.setTxn_user_id(AppHelper.getCurrentUser().getId());
        followUp.setCompleted(true);
        // With ORMLite createOrUpdate, a new follow-up with its fresh UUID is inserted and a
        // stored one is updated in place.
        followUpDao.createOrUpdate(followUp);

        // When private treatment was taken, schedule a doctor and an ASHA follow-up 30 days ahead unless one of this type already exists
        if (privateTreatmentYes.isChecked()) {
            Date Current_Date = new Date();
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(Current_Date);
            // From here to the end of the block, this local shadows the int field of the same
            // name.
            FollowUpConstants.FollowUpType followUpType = FollowUpConstants.FollowUpType.M;
            // Counts only type M rows for this disease and patient, so an existing ASHA row on its
            // own does not stop scheduling.
            String queryFollowup = "SELECT COUNT(*) FROM follow_up WHERE type = ?"+
                    " AND disease_type_id=?"+" AND individual_id=?";
            Cursor cur = MainActivity.getInstance2().getDatabaseHelper().getdbInstance().rawQuery(queryFollowup,
                    new String[]{followUpType.toString(), followUp.getDisease_type(), String.valueOf(individual.getId())});
            // The cursor is closed straight after reading the single count.
            cur.moveToFirst();
            int existingCount = cur.getInt(0);
            cur.close();
            if (existingCount <= 0) {
                follow_up followUpDoctor = new follow_up();
                // The calendar is advanced once, and both new rows take that date formatted as
                // yyyy-MM-dd: saving on day D gives both a due date of D plus 30 days.
                calendar.add(Calendar.DATE, 30);
                followUpDoctor.setId(UUID.randomUUID().toString());
                followUpDoctor.setIndividual_id(individual);
                followUpDoctor.setScreening_id(screening);
                followUpDoctor.setDisease_type(followUp.getDisease_type());
                followUpDoctor.setCreated_user(AppHelper.getCurrentUser().getId());
                followUpDoctor.setCreated_time(new Date(System.currentTimeMillis()));
                followUpDoctor.setTxn_time(new Date(System.currentTimeMillis()));
                followUpDoctor.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
                followUpDoctor.setIndv_txn_num(AppHelper.nextIndvTxnNum(
                        DatabaseTableConfig.extractTableName(follow_up.class), individual.getId(), AppHelper.getCurrentUser().getId(),
                        AppHelper.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), MainActivity.getInstance2()
                                .getDatabaseHelper().getTxnRuntimeExceptionDao()));
                followUpDoctor.setSubcenter_id(AppHelper.getSubcenter());
                followUpDoctor.setTxn_sub_center(AppHelper.getSubcenter().getId());
                followUpDoctor.setTxn_user_id(AppHelper.getCurrentUser().getId());
                // Open and active, created by the current user, with both from and to levels set
                // to subcenter.
                followUpDoctor.setCompleted(false);
                followUpDoctor.setActive(true);
                followUpDoctor.setType(followUpType.toString());
                followUpDoctor.setReason("");
                FacilityType facilityType = FacilityType.SUBCENTER;
                followUpDoctor.setFrom_level(facilityType.getId());
                followUpDoctor.setFrom_user(AppHelper.getCurrentUser().getId());
                followUpDoctor.setTo_level(facilityType.getId());
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                followUpDoctor.setDue_date(formatter.format(calendar.getTime()));
                followUpDao.createOrUpdate(followUpDoctor);

                // Same fields as the doctor row, except that its type is the M_ASHA role code and
                // it gets its own UUID and transaction numbers.
                follow_up followUpAsha = new follow_up();
                followUpAsha.setId(UUID.randomUUID().toString());
                followUpAsha.setIndividual_id(individual);
                followUpAsha.setScreening_id(screening);
                followUpAsha.setDisease_type(followUp.getDisease_type());
                followUpAsha.setCreated_user(AppHelper.getCurrentUser().getId());
                followUpAsha.setCreated_time(new Date(System.currentTimeMillis()));
                followUpAsha.setTxn_time(new Date(System.currentTimeMillis()));
                followUpAsha.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
                followUpAsha.setIndv_txn_num(AppHelper.nextIndvTxnNum(
                        DatabaseTableConfig.extractTableName(follow_up.class), individual.getId(), AppHelper.getCurrentUser().getId(),
                        AppHelper.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), MainActivity.getInstance2()
                                .getDatabaseHelper().getTxnRuntimeExceptionDao()));
                followUpAsha.setSubcenter_id(AppHelper.getSubcenter());
                followUpAsha.setTxn_sub_center(AppHelper.getSubcenter().getId());
                followUpAsha.setTxn_user_id(AppHelper.getCurrentUser().getId());
                followUpAsha.setCompleted(false);
                followUpAsha.setActive(true);
                followUpAsha.setType(FollowUpConstants.FollowUpRole.M_ASHA.getCode());
                followUpAsha.setReason("");
                followUpAsha.setFrom_level(facilityType.getId());
                followUpAsha.setFrom_user(AppHelper.getCurrentUser().getId());
                followUpAsha.setTo_level(facilityType.getId());
                followUpAsha.setDue_date(formatter.format(calendar.getTime()));
                followUpDao.createOrUpdate(followUpAsha);
            }
        }

        // Confirms the save and leaves the screen. The repeating toast keeps showing after
        // navigation because it is tied to the activity.
        final Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.follow_updated), Toast.LENGTH_SHORT);
        toast.show();
        new CountDownTimer(2000, 1000) {
            public void onFinish() {
                toast.show();
            }

            public void onTick(long millisUntilFinished) {
                toast.show();
            }
        }.start();
        MainActivity.getInstance2().navigateBack();
    }

    /**
     * Overrides Fragment.getView to build the whole form. Each call inflates a new layout, binds
     * it, loads DAOs and data, and returns it, so repeated calls replace every view field with new
     * widgets and prefilled rows.
     */
    @Override
    public View getView() {


        // Inflated with no parent, so the caller decides where the view is attached.
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.followup, null);
        individual = PatientLandingFragment.getInstance().getCurrentIndividual();

        bindViews(view);

        // The DAOs are fetched after bindViews but before the queries below, and saveFollowUp
        // depends on them later.
        healthRecordDao= MainActivity.getInstance2().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();
        followUpDao = MainActivity.getInstance2().getDatabaseHelper().getFollowupRuntimeDao();
        screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningRuntimeDao();

        List<health_record> records;
        try {
            // Newest first by TXN_TIME, limited to this patient, to records whose ind_state is
            // null or not 2, and to record type 904. Only the first result is used.
            records = healthRecordDao.queryBuilder().orderBy("TXN_TIME",false).where().eq("individual_id", individual.getId()).and().
                    raw("( ind_state IS NULL OR ind_state != 2)").and().eq("health_record_type_id", 904).query();
        } catch (SQLException e) {
            // A failure here is rethrown unchecked, whereas the follow-up lookup below only logs.
            throw new RuntimeException(e);
        }
        if (records != null && records.size() > 0) {
            latestHealthRecord = records.get(0);
            try {
                // Prefill data sits in the nested object under key 914; a parse or number error
                // only logs, leaving the fields as they were.
                JSONObject data = new JSONObject(latestHealthRecord.getData());

                if (data.has("914")) {
                    JSONObject apiSave = data.getJSONObject("914");

                    // Setting height and then weight fires their watchers. Height alone cannot
                    // produce a BMI while weight is still empty; setting weight then runs
                    // updateBmi, and the stored bmi written afterwards replaces that result.
                    if (apiSave.has("height")) {
                        heightField.setText(apiSave.optString("height"));
                    }
                    if (apiSave.has("weight")) {
                        weightField.setText(apiSave.optString("weight"));
                    }
                    if (apiSave.has("bmi")) {
                        bmiField.setText(apiSave.optString("bmi"));
                        // This colour is applied after the field's watcher has used its own
                        // threshold of 23. A stored 24 therefore ends up black, and 26 ends up
                        // red.
                        if (Float.parseFloat(apiSave.optString("bmi")) >= 25) {
                            bmiField.setTextColor(Color.RED);
                        } else {
                            bmiField.setTextColor(Color.BLACK);
                        }
                    }
                }
            } catch (JSONException | NumberFormatException e) {
                new ResponseError("JSON Exception ", e);
            }
        }

        try {
            // followKey comes from the landing fragment; a failed query leaves followUps as it
            // was, so the new-follow-up branch runs.
            followUps = followUpDao.queryBuilder().where().eq("id", PatientLandingFragment.getInstance().followKey).query();
        } catch (SQLException e) {
            new ResponseError("JSON Exception ", e);
        }

        if(followUps!=null && followUps.size()>0) {
            followUp=followUps.get(0);
            screening = followUp.getScreening_id();
            // A history string of two characters or fewer, such as {}, is treated as empty.
            if (screening != null && screening.getAttribute_history() != null && screening.getAttribute_history().length() > 2) {
                // Starts as an empty object, so a parse failure simply skips both prefill steps
                // below.
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj = new JSONObject(screening.getAttribute_history());
                } catch (JSONException e) {
                    new ResponseError("JSON Exception", e);
                }

                if (jsonObj.has("medicine")) {
                    try {
                        JSONArray jsonVal = jsonObj.getJSONArray("medicine");
                        if(jsonVal!=null) {
                            for (int j = 0; j < jsonVal.length(); j++) {
                                JSONObject row = jsonVal.getJSONObject(j);
                                if (row.has("name")) {
                                    // Rows without a name key are skipped. freq and dur fall back
                                    // to empty strings, which createMedicineRow then locks.
                                    medicineRowHolder.addView(createMedicineRow(row.optString("name"), row.optString("freq"), row.optString("dur")));
                                }
                            }
                        }
                    }catch(JSONException e){
                            new ResponseError("JSON Exception ", e);
                        }
                }
                if (jsonObj.has("docInput")) {
                    try {
                        JSONObject jsonDoc = jsonObj.getJSONObject("docInput");
                        // The doctor's message is read from the resultJsonObject key inside
                        // docInput.
                        doctorMessageText.setText(jsonDoc.optString("resultJsonObject"));
                    } catch (JSONException e) {
                        new ResponseError("JSON Exception ", e);
                    }
                }
            }

        }
        else {
            // No stored row was found, so a general follow-up of type G is built in memory. It is
            // due today, has no screening, and runs from the subcenter to the subcenter; it
            // reaches the database only through saveFollowUp.
            followUp = new follow_up();
            followUp.setId(UUID.randomUUID().toString());
            followUp.setIndividual_id(individual);
            followUp.setScreening_id(null);
            followUp.setDisease_type(String.valueOf(AppHelper.diseaseCodes.get("General")));
            followUp.setType(FollowUpConstants.FollowUpType.G.toString());
            followUp.setCreated_user(AppHelper.getCurrentUser().getId());
            followUp.setCreated_time(new Date(System.currentTimeMillis()));
            FacilityType facilityType = FacilityType.SUBCENTER;
            followUp.setFrom_level(facilityType.getId());
            followUp.setFrom_user(AppHelper.getCurrentUser().getId());
            followUp.setTo_level(facilityType.getId());

            Date Current_Date = new Date();
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(Current_Date);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            followUp.setDue_date(formatter.format(calendar.getTime()));
        }
        // Only type 3 shows the follow-up's reason and its target level.
        if (followUpType == 3) {
            reasonText.setText(followUp.getReason());
            facilityText.setText(followUp.getTo_level());
        }
        // Runs after the form is fully built and prefilled, asking the screening fragment to show
        // its follow-up dialog.
        NcdScreeningFragment.getInstance().showFollowupDialog();
        return view;
    }

    private void onAddNewClicked(View view) {
        // All row-limit and capture-control logic lives in addMedicineRow.
        addMedicineRow();
    }

    private void onSaveClicked(View view) {
        // All validation and writing happen in saveFollowUp.
        saveFollowUp();
    }
}
