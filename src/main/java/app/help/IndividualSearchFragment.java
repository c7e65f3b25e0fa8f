package app.help;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.id_mgmt;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.photograph;
import org.daldanex.ncd.common.ormlite.screening;

import analytics.Analytics;
import app.dialog.IdLabels;
import app.events.TelemetryEncoder;
import app.log.ResponseError;
import app.util.AppHelper;
import app.util.SessionUtils;
import app.util.Validator;
import crypto.KeyManager;

public class IndividualSearchFragment extends Fragment {

    private final int voiceRequestCode = 1234;
    RuntimeExceptionDao<individual, Integer> individualDao;
    RuntimeExceptionDao<id_mgmt, Integer> idDao;
    RuntimeExceptionDao<photograph, Integer> photoDao;
    ArrayAdapter<String> voiceResultAdapter;
    ArrayAdapter<String> suggestionAdapter;
    private AutoCompleteTextView searchInput;
    private Button searchButton;
    /**
     * This counts wrong PIN entries in a row. It resets on success, on logout and after a delete.
     */
    private int failedPinAttempts = 0;
    List<individual> individuals = new ArrayList();
    View rootView;
    private RecyclerView recyclerView;
    private int searchMode = 1;
    boolean isAshaScreen = false;
    String screenName = "";
    private Button addFamilyButton;
    private ArrayList<String> autofillList;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.individual_search, container, false);

        individualDao = MainActivity.getInstance2().getDatabaseHelper().getIndividualRuntimeExcetionDao();
        idDao = MainActivity.getInstance2().getDatabaseHelper().getIDRuntimeExcetionDao();
        photoDao = MainActivity.getInstance2().getDatabaseHelper().getCPHM_OralCancer_PhotographRegisterRuntimeDao();

        bindViews(rootView);
        SessionUtils.refreshSession();
        return rootView;
    }

    /**
     * Before onViewCreated creates the adapter, only the list is replaced. After that, the
     * adapter's contents are swapped in place.
     */
    public void refreshSuggestions() {
        autofillList = AppHelper.getAutofillNames();
        if (suggestionAdapter != null) {
            suggestionAdapter.clear();
            suggestionAdapter.addAll(autofillList);
            suggestionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle extras = getArguments();
        if (extras != null) {
            screenName = extras.getString("FOR_SCREEN");
            // The ASHA screen opens without searching. Any other caller has SEARCH_CRITERION
            // searched right away.
            if (screenName != null && screenName.equalsIgnoreCase("ASHA"))
                isAshaScreen = true;
            else {
                String searchText = extras.getString("SEARCH_CRITERION");

                // searchInput is already bound because onCreateView ran bindViews before this
                // callback.
                searchInput.setText(searchText);
                SearchTask myTask = new SearchTask();
                myTask.execute(searchText);
            }

            // Suggestions passed in AUTOFILL_DATA are used instead of loading them from AppHelper.
            if (extras.containsKey("AUTOFILL_DATA")) {
                autofillList = (ArrayList<String>) extras.getSerializable("AUTOFILL_DATA");
            } else {
                autofillList = AppHelper.getAutofillNames();
            }
        }

        if (autofillList == null) autofillList = AppHelper.getAutofillNames();
        suggestionAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_1, autofillList);
        suggestionAdapter.setNotifyOnChange(true);
        suggestionAdapter.notifyDataSetChanged();
        searchInput.setAdapter(suggestionAdapter);
        // Suggestions appear from the first typed character.
        searchInput.setThreshold(1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //get the spoken data in form of string array
        if (requestCode == voiceRequestCode) {
            getActivity();
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> suggestedWords =
                        data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Spoken alternatives are listed in a chooser. Picking one goes to
                // onSuggestionSelected.
                voiceResultAdapter =
                        new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_list_item_1,
                                suggestedWords);
                AlertDialog.Builder voiceRecoDialog = new AlertDialog.Builder(getContext());
                voiceRecoDialog.setTitle(getString(R.string.select));
                voiceRecoDialog.setNegativeButton(getString(R.string.cancel_caps), (dialog, which) -> dismissDialog(dialog, which));
                voiceRecoDialog.setAdapter(voiceResultAdapter, (dialog, which) -> onSuggestionSelected(dialog,
                        which));
                voiceRecoDialog.show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The ASHA screen goes to destination 2. Every other screen goes to 5.
     */
    private void onAddFamilyClick(View view) {
        if (isAshaScreen)
            MainActivity.getInstance2().navigateTo(2, null);
        else MainActivity.getInstance2().navigateTo(5, null);
    }

    private void onSuggestionSelected(DialogInterface dialog, int which) {
        searchInput.setText(voiceResultAdapter.getItem(which));
        // Voice picks need the same 4-character minimum as typed searches.
        if (voiceResultAdapter.getItem(which).length() >= 4) {
            new SearchTask().execute(voiceResultAdapter.getItem(which));
        } else
            Toast.makeText(MainActivity.getInstance2(),
                    getResources().getString(R.string.min_letters), Toast.LENGTH_SHORT).show();
    }

    private void showResults() {
        ResultAdapter mAdapter = new ResultAdapter(individuals);
        this.recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.getInstance2()));
        mAdapter.notifyDataSetChanged();
    }

    private void showPinDialog() {

        View titleView = MainActivity.getInstance2().getLayoutInflater().inflate(R.layout.custom_title_alert, null);
        TextView titleTextView = (TextView) titleView.findViewById(R.id.exemptionSubHeading4);
        titleTextView.setText(MainActivity.getInstance2().getString(R.string.second_step_auth) + " " + MainActivity.getInstance2().getString(R.string.individual));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getInstance2());
        alertDialogBuilder.setCustomTitle(titleView).setView(R.layout.popup_menu);
        alertDialogBuilder.setCancelable(true);

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
        EditText editText = (EditText) dialog.findViewById(R.id.cphm_verification_value);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Toast errorMessage = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.second_step_auth_failed), Toast.LENGTH_SHORT);
                // The PIN is checked only when exactly 6 characters are present. Clearing the
                // field below calls this watcher again with length 0, and that call does nothing.
                if (editText.getText().toString().length() == 6) {
                    // The typed PIN is encoded by KeyManager before it is compared with the stored
                    // "userPin" value.
                    if (Validator.matchesHashedPassword(KeyManager.getInstance().encryptValue(editText.getText().toString()), "userPin")) {
                        errorMessage.cancel();
                        dialog.dismiss();
                        failedPinAttempts = 0;
                        showResults();
                    } else {
                        editText.setText("");
                        errorMessage.show();
                        failedPinAttempts++;
                        // The count grows only on wrong 6-character entries. The sixth wrong entry
                        // in a row stores lastLoginTime, shows the count and closes the activity.
                        if (failedPinAttempts > 5) {
                            errorMessage.cancel();
                            SessionUtils.putValue("lastLoginTime", "" + System.currentTimeMillis());
                            Toast invalidTries = Toast.makeText(MainActivity.getInstance2(), getString(R.string.invalid_try_for) + " " + failedPinAttempts + " " + getString(R.string.logging_out)
                                    , Toast.LENGTH_SHORT);
                            invalidTries.show();
                            failedPinAttempts = 0;
                            dialog.dismiss();
                            //logout
                            new Timer().schedule(new TimerTask() {
                                public void run() {
                                    MainActivity.getInstance2().finish();
                                }
                            }, 2000);
                        }
                    }
                }
            }
        });
    }

    private void bindViews(View rootView) {
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerIndividuals);
        searchButton = (Button) rootView.findViewById(R.id.search_search);
        searchButton.setOnClickListener(v -> onSearchClick(v));
        searchButton.setOnClickListener(v -> onSearchButtonClick(v));
        searchInput = (AutoCompleteTextView) rootView.findViewById(R.id.search_cphmId);
        searchInput.setOnTouchListener((v, event) -> onSearchTouch(v, event));
        searchInput.setOnEditorActionListener((v, actionId, event) -> onSearchEditorAction(v, actionId, event));
        searchInput.setOnItemClickListener((parent, v, position, id) -> onItemClick(parent, v, position, id)); addFamilyButton = rootView.findViewById(R.id.add_new_family_search);

        addFamilyButton.setOnClickListener(v -> onAddFamilyClick(v));
    }


    /**
     * The query runs off the UI thread and writes the fragment's individuals list. onPostExecute
     * then shows the rows or asks for the PIN.
     */
    private class SearchTask extends AsyncTask<String, Void, Integer> {
        ProgressDialog progressDialog;

        @Override
        protected Integer doInBackground(String... params) {
            // If the search throws, individuals is emptied, and that size is
            // returned.
            try {
                individuals = searchIndividuals(params[0].trim());
            } catch (Exception e) {
                e.getMessage();
                individuals = new ArrayList();
            }
            return individuals.size();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The header reads the field when the search finishes, not the text that was searched.
            String searchResultHeader = getString(R.string.search_results_for) + " \"" + searchInput.getText() + "\"";
            MainActivity.getInstance2().setHeader(searchResultHeader);
            SessionUtils.refreshSession();
            if (progressDialog != null) progressDialog.dismiss();

            // A result of 100 rows or more is shown only after the PIN check in showPinDialog.
            // Fewer rows are shown directly.
            if (result >= 100) {
                showPinDialog();
            } else {
                showResults();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity.getInstance2());
            progressDialog.setTitle(MainActivity.getInstance2().getResources().getString(R.string.please_wait));
            progressDialog.setMessage(MainActivity.getInstance2().getResources().getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * The adapter holds the list it was given, and the photo cache is filled once when it is
     * built.
     */
    private class ResultAdapter extends RecyclerView.Adapter<ResultViewHolder> {

        List<individual> individuals;
        HashMap<String, byte[]> photoCache = new HashMap<>();

        public ResultAdapter(List<individual> contacts) {
            this.individuals = contacts;

            try {
                // This runs one query for the whole list and loads only the photo and
                // individual_id columns, for type 1 photos that are not null. A later photo for
                // the same individual replaces an earlier one in the cache. If the query fails,
                // the cache stays empty and every row gets a gender icon.
                List<photograph> photographs = photoDao.queryBuilder().selectColumns("photo", "individual_id").where().eq("type", 1).and().in("individual_id", this.individuals).and().isNotNull("photo").query();

                if (photographs != null && photographs.size() > 0) {
                    for (photograph photograph : photographs) {
                        photoCache.put(photograph.getIndividual_id().getId(), photograph.getPhoto());
                    }
                }
            } catch (SQLException ex) {
                new ResponseError(ex.getMessage());
            }
        }

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.searchindividual_row, parent, false);

            ResultViewHolder resultViewHolder = new ResultViewHolder(rootView);
            return resultViewHolder;
        }

        @Override
        public void onBindViewHolder(ResultViewHolder holder, int position) {
            final individual individual = this.individuals.get(position);
            final String individualId = individual.getId();
            final String familyId = individual.getFamily_id().getId();
            String mobile = individual.getMobile_number();
            String aadhar = individual.getEmail_id();
            String gender = individual.getGender_id();
            String name = individual.getName();

            // A name longer than 15 characters is cut to 12 characters plus "...", so at most 15
            // characters are shown. A 20-character name shows as 15.
            if (name.length() > 15) {
                name = name.substring(0, 12) + "...";
            }

            String surname = individual.getSurname();

            if (surname == null) {
                surname = "";
            } else
                surname = individual.getSurname();

            if (!surname.isEmpty()) {
                if (surname.length() > 15) {
                    surname = surname.substring(0, 12) + "...";
                }
                name += "\n" + surname;
            }
            String address = individual.getFamily_id().getAddress_details();
            // village_other wins when it is non-null. Otherwise the village name stored in
            // additional_details is shown.
            String village_details = individual.getFamily_id().getVillage_other() == null ? individual.getFamily_id().getAdditional_details() : individual.getFamily_id().getVillage_other();

            holder.villageText.setText(getResources().getString(R.string.villageName) + " : " + village_details);

            // Cached bytes are decoded, written again as JPEG at quality 100, and decoded once
            // more before display. If the first decode fails, the image view is not set here.
            if (this.photoCache != null && photoCache.containsKey(individualId) && photoCache.get(individualId).length > 0) {
                Bitmap bmp = BitmapFactory.decodeByteArray(photoCache.get(individualId), 0, photoCache.get(individualId).length);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (bmp != null) {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    Bitmap rotatedBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                    holder.photoView.setImageBitmap(rotatedBitmap);
                }
            } else {
                switch (gender == null ? "" : gender) {
                    case "M":
                        Glide.with(getActivity()).load(R.drawable.icon_male).circleCrop().placeholder(R.drawable.add_photo_new).into(holder.photoView);
                        break;
                    case "F":
                        Glide.with(getActivity()).load(R.drawable.icon_female).circleCrop().placeholder(R.drawable.add_photo_new).into(holder.photoView);
                        break;
                    default:
                        Glide.with(getActivity()).load(R.drawable.icon_transgender).circleCrop().placeholder(R.drawable.add_photo_new).into(holder.photoView);
                        break;
                }
            }

            if (name != null) {
                holder.nameText.setText(name);
            }

            holder.ageText.setText("" + individual.getApproximate_age());

            if (gender != null && !gender.isEmpty()) {
                holder.genderText.setText(gender);
            }

            // The divider is shown only when a mobile number is shown.
            if (mobile != null && !mobile.isEmpty()) {
                holder.mobileText.setText("Ph : " + mobile);
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.mobileText.setText("");
                holder.divider.setVisibility(View.GONE);
            }

            if (aadhar != null && !aadhar.isEmpty()) {

                // id_type 52 to 56 each pick a label from IdLabels. Any other value hides the
                // line.
                int idType = Integer.parseInt(individual.getAdditional_details());
                holder.aadhaarText.setVisibility(View.VISIBLE);

                if (idType == 52) {
                    holder.aadhaarText.setText(IdLabels.panLabel + ": " + aadhar);
                } else if (idType == 55) {
                    holder.aadhaarText.setText(IdLabels.voterIdLabel + ": " + aadhar);
                } else if (idType == 54) {
                    holder.aadhaarText.setText(IdLabels.licenseLabel + ": " + aadhar);
                } else if (idType == 56) {
                    holder.aadhaarText.setText(IdLabels.nprLabel + ": " + aadhar);
                } else if (idType == 53) {
                    holder.aadhaarText.setText(IdLabels.seccLabel + ": " + aadhar);
                } else holder.aadhaarText.setVisibility(View.GONE);
            } else {
                holder.aadhaarText.setVisibility(View.GONE);
            }

            String CreatedBy = individual.getCreated_user();
            // Only the part after the first dash is shown, e.g. "12-user" becomes "user" and
            // "a-b-c" becomes "b".
            if (individual.getCreated_user().contains("-")) {
                CreatedBy = individual.getCreated_user().split("-")[1];
            }
            holder.createdByText.setText(CreatedBy);

            if (address != null && !address.isEmpty()) {
                holder.addressText.setVisibility(View.VISIBLE);
                holder.addressText.setText(address);
            } else holder.addressText.setVisibility(View.GONE);

            holder.deleteIcon.setContentDescription("searchDelete");

            holder.photoView.setOnClickListener(v -> openFamilyScreen(individualId, familyId, v));
            holder.screeningButton.setOnClickListener(v -> openScreeningScreen(individualId, familyId, v));
            RuntimeExceptionDao<screening, Integer> screeningRuntimeExceptionDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningRuntimeDao();

            RuntimeExceptionDao<id_mgmt, Integer> idMgmtRuntimeExceptionDao = MainActivity.getInstance2().getDatabaseHelper().getIDRuntimeExcetionDao();
            try {
                // This counts screenings of this individual whose workflow action is neither
                // "Screening Initiated" nor "Screening Completed". Any such row counts as a
                // pending referral.
                long screeningListForReferral = screeningRuntimeExceptionDao.queryBuilder().where().eq("individual_id", individualId)
                        .and().ne("workflow_action_id", Integer.parseInt(AppHelper.workflowActions.get("Screening Initiated").getId()))
                        .and().ne("workflow_action_id", Integer.parseInt(AppHelper.workflowActions.get("Screening Completed").getId())).countOf();
                // Rows with id_type 58 supply the number shown with IdLabels.abhaLabel. The first
                // non-empty id_no is used.
                List<id_mgmt> idList = idMgmtRuntimeExceptionDao.queryBuilder().where().eq("individual_id", individualId).and().eq("id_type", 58).query();

                boolean isAbhaIdPresent = idList.size() > 0;

                boolean isPendingReferral = screeningListForReferral > 0;

                if (isAbhaIdPresent) {

                    String abhaNo = "";

                    for (id_mgmt idItem : idList) {
                        if (idItem.getId_no() != null && !idItem.getId_no().isEmpty()) {
                            abhaNo = idItem.getId_no();
                            break;
                        }
                    }

                    if (!abhaNo.isEmpty()) {
                        String existingAadhaar = holder.aadhaarText.getVisibility() == View.VISIBLE ? holder.aadhaarText.getText().toString() : "";
                        String abhaLabel = IdLabels.abhaLabel + ": " + abhaNo;

                        // If an ID line is already shown, the ABHA line is added below it rather
                        // than replacing it.
                        if (existingAadhaar != null && !existingAadhaar.isEmpty()) {
                            holder.aadhaarText.setText(existingAadhaar + "\n" + abhaLabel);
                        } else {
                            holder.aadhaarText.setText(abhaLabel);
                        }
                        holder.aadhaarText.setVisibility(View.VISIBLE);
                    }
                }

                new StringBuilder().append("individualId:").append(individualId).append(":screeningListForReferral:").append(screeningListForReferral);

                // The icon appears only when there is no id_type 58 row and no pending referral.
                // Tapping it opens the delete dialog.
                boolean showReferralIcon = !isAbhaIdPresent && !isPendingReferral;

                if (showReferralIcon) {
                    holder.referralIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.referralIcon.setVisibility(View.GONE);
                }

            } catch (SQLException ex) {
                new ResponseError(ex.getMessage());
            }

            holder.referralIcon.setOnClickListener(v -> onDeleteClick(individual, v));
        }

        private void openFamilyScreen(String cphmId, String familyId, View v) {
            Bundle bundle = new Bundle();
            bundle.putString("cphm_id", cphmId);
            bundle.putString("family_id", familyId);
            // This follows the same rule as onAddFamilyClick, with the individual and family ids
            // passed in the bundle.
            if (isAshaScreen) MainActivity.getInstance2().navigateTo(2, bundle);
            else MainActivity.getInstance2().navigateTo(5, bundle);
        }

        /**
         * Screening always goes to destination 5, with to_screen set to "screening".
         */
        private static void openScreeningScreen(String cphmId, String familyId, View v) {
            Bundle bundle = new Bundle();
            bundle.putString("cphm_id", cphmId);
            bundle.putString("family_id", familyId);
            bundle.putString("to_screen", "screening");
            MainActivity.getInstance2().navigateTo(5, bundle);
        }

        @Override
        public int getItemCount() {
            return individuals.size();
        }

        private void onDeleteClick(individual individual, View v) {
            showDeleteDialog(individual);
        }
    }

    public class ResultViewHolder extends RecyclerView.ViewHolder {

        LinearLayout layout;
        ImageView photoView;
        ImageView deleteIcon;
        TextView nameText;
        TextView ageText;
        TextView villageText;
        TextView addressText;
        TextView genderText;
        View divider;
        TextView mobileText;
        TextView createdByText;
        TextView aadhaarText;
        Button screeningButton;
        ImageView referralIcon;

        public ResultViewHolder(View itemView) {
            super(itemView);
            layout = (LinearLayout) itemView.findViewById(R.id.individualSearchLayout);
            photoView = (ImageView) itemView.findViewById(R.id.search_indv_photo);
            deleteIcon = (ImageView) itemView.findViewById(R.id.search_indv_delete);
            nameText = (TextView) itemView.findViewById(R.id.search_indv_name);
            ageText = (TextView) itemView.findViewById(R.id.age);
            villageText = (TextView) itemView.findViewById(R.id.tv_vilage);
            addressText = (TextView) itemView.findViewById(R.id.search_indv_address);
            genderText = (TextView) itemView.findViewById(R.id.searchindv_gender);
            divider = (View) itemView.findViewById(R.id.lin2);
            mobileText = (TextView) itemView.findViewById(R.id.searchindv_mobileNo);
            createdByText = (TextView) itemView.findViewById(R.id.search_indv_createdby);
            aadhaarText = (TextView) itemView.findViewById(R.id.tv_aadhar);
            screeningButton = (Button) itemView.findViewById(R.id.search_result_screening);
            referralIcon = (ImageView) itemView.findViewById(R.id.imgDelete);
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside, so the user must choose Delete or Cancel.
     * The surname is added to the title only when it is non-empty.
     */
    private void showDeleteDialog(final individual individual) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.getInstance2());
        String fullName = individual.getName();
        if (!TextUtils.isEmpty(individual.getSurname())) fullName += " " + individual.getSurname();

        LayoutInflater inflater = (LayoutInflater) MainActivity.getInstance2().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(R.layout.dialog_title, null);
        TextView tvDialogTitle = (TextView) titleView.findViewById(R.id.tvDialogTitle);
        tvDialogTitle.setText(MainActivity.getInstance2().getResources().getString(R.string.delete_beneficiary_popup_title, fullName));
        alertDialog.setCustomTitle(titleView);
        alertDialog.setMessage(MainActivity.getInstance2().getResources().getString(R.string.delete_beneficiary_popup_message));
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton(Html.fromHtml("<b>" + MainActivity.getInstance2().getResources().getString(R.string.delete) + "</b>"), (dialog, which) -> deleteIndividual(individual, dialog, which));
        alertDialog.setNegativeButton(MainActivity.getInstance2().getResources().getString(R.string.cancel), (dialog, which) -> cancelDialog(dialog, which));

        alertDialog.create().show();
    }

    private void updateRecordsState(String indId, SQLiteDatabase db) {
        // This is a soft delete: ind_state=2 hides the individual and its id_mgmt rows from
        // searchIndividuals. Each statement asks for its own individual and global transaction
        // numbers, so the two updates get different numbers. The user id and indId are bound as
        // arguments.
        db.execSQL("UPDATE individual SET ind_state=2,indv_txn_num=" + AppHelper.nextIndvTxnNum(DatabaseTableConfig.extractTableName(individual.class), indId, AppHelper.getCurrentUser().getId(), AppHelper.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), MainActivity.getInstance2().getDatabaseHelper().getTxnRuntimeExceptionDao()) + ",global_txn_num=" + AppHelper.nextGlobalTxnNum() + ",txn_user_id=? WHERE id=?", new Object[]{String.valueOf(AppHelper.getCurrentUser().getId()), indId});
        db.execSQL("UPDATE id_mgmt SET ind_state=2,indv_txn_num=" + AppHelper.nextIndvTxnNum(DatabaseTableConfig.extractTableName(individual.class), indId, AppHelper.getCurrentUser().getId(), AppHelper.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), MainActivity.getInstance2().getDatabaseHelper().getTxnRuntimeExceptionDao()) + ",global_txn_num=" + AppHelper.nextGlobalTxnNum() + ",txn_user_id=? WHERE individual_id=?", new Object[]{String.valueOf(AppHelper.getCurrentUser().getId()), indId});
    }

    /**
     * The dialog is closed first. After the rows are marked and the autofill entry is removed, the
     * same search runs again so the deleted person drops out of the list.
     */
    private void deleteIndividual(individual individual, DialogInterface dialog, int which) {
        dialog.cancel();
        SessionUtils.refreshSession();
        SQLiteDatabase db = MainActivity.getInstance2().getDatabaseHelper().getdbInstance();
        String indId = individual.getId();

        // delete association information
        updateRecordsState(indId, db);

        AppHelper.deleteAutofillData(indId);

        // Resetting the count here gives the re-run search a fresh set of PIN attempts if it
        // reaches 100 rows.
        failedPinAttempts = 0;
        SearchTask myTask = new SearchTask();
        myTask.execute(searchInput.getText().toString());
    }

    /**
     * Query errors are reported through ResponseError, and the rows read so far are returned. The
     * cursor is always closed. The soft keyboard is hidden after the query.
     */
    private List searchIndividuals(String searchText) {

        List individualsList = new ArrayList<individual>();
        String whereClause = null;
        String[] queryArgs;

        // A single digit anywhere makes this a numeric search. For example, "ram1" is matched
        // exactly against mobile, family contact and id_no, and the name is not searched at all.
        boolean isNumericStr = searchText.matches(".*\\d.*");
        //Numeric search criteria
        if (isNumericStr) {
            whereClause = "\t\t i.mobile_number = ?\n" + "\t\tOR f.contact_detail = ?\n";
            // There are three placeholders in order: i.mobile_number, f.contact_detail, then
            // im.id_no from id_condition.
            queryArgs = new String[]{searchText, searchText, searchText};
        } else {
            // Alphabetic search criteria
            whereClause = "\t\t i.name like ?\n";
            // There are two placeholders: a name prefix ("ram" becomes "ram%") and an exact match
            // on im.id_no from id_condition.
            queryArgs = new String[]{searchText + "%", searchText};
        }
        String id_condition = "\t\tOR im.id_no = ?\n";


        // Only rows with ind_state 0 or NULL are returned, so rows marked 2 by updateRecordsState
        // drop out. The inner joins also drop anyone without a family, a village or an id_mgmt row
        // with a non-null id_no. GROUP BY i.id leaves one row per individual; when several id_mgmt
        // rows match, SQLite picks which id_no and id_type come back. The age column subtracts two
        // 'YYYY.MMDD' strings as numbers, and the INT cast drops the fraction, giving completed
        // years. For example, X.0315 minus .0620 is 9.9695, which becomes 9 because that
        // month-day is not yet reached.
        String query = "SELECT i.id AS ind_id\n\t,f.id AS fam_id\n\t,i.name\n\t,surname\n\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n\t,gender_id\n\t,mobile_number\n\t,i.created_user\n\t,id_no\n\t,id_type\n\t,address_details\n\t,v.name as vil_name\n\t,village_other\nFROM individual i\n" + "INNER JOIN family f ON i.family_id = f.id\n" + "INNER JOIN id_mgmt im ON im.individual_id = i.id\n" + "INNER JOIN village v ON f.village_id = v.id\n" + "WHERE (i.ind_state = 0 or i.ind_state is NULL)\n" + "\tAND im.id_no IS NOT NULL\n" + "\tAND (\n" + whereClause + id_condition + ")\n\t\t" + "GROUP BY i.id";
        Cursor cursor = null;

        try {
            SQLiteDatabase db = MainActivity.getInstance2().getDatabaseHelper().getdbInstance();
            cursor = db.rawQuery(query, queryArgs);

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    individual individual = new individual();
                    family family = new family();

                    individual.setId(cursor.getString(cursor.getColumnIndexOrThrow("ind_id")));
                    individual.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    individual.setSurname(cursor.getString(cursor.getColumnIndexOrThrow("surname")));
                    individual.setApproximate_age(cursor.getInt(cursor.getColumnIndexOrThrow("age")));
                    individual.setGender_id(cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    individual.setMobile_number(cursor.getString(cursor.getColumnIndexOrThrow("mobile_number")));
                    // These setters reuse unrelated fields: id_type goes into additional_details
                    // and id_no into email_id. onBindViewHolder reads them back from those same
                    // fields.
                    individual.setAdditional_details(cursor.getString(cursor.getColumnIndexOrThrow("id_type")));
                    individual.setEmail_id(cursor.getString(cursor.getColumnIndexOrThrow("id_no")));
                    individual.setCreated_user(cursor.getString(cursor.getColumnIndexOrThrow("created_user")));


                    family.setId(cursor.getString(cursor.getColumnIndexOrThrow("fam_id")));
                    family.setAddress_details(cursor.getString(cursor.getColumnIndexOrThrow("address_details")));
                    // The village name is kept in the family's additional_details.
                    // onBindViewHolder shows it only when village_other is null.
                    family.setAdditional_details(cursor.getString(cursor.getColumnIndexOrThrow("vil_name")));
                    family.setVillage_other(cursor.getString(cursor.getColumnIndexOrThrow("village_other")));
                    individual.setFamily_id(family);
                    individualsList.add(individual);
                }
            }
        } catch (Exception e) {
            new ResponseError(e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        InputMethodManager inputManager = (InputMethodManager) MainActivity.getInstance2().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (MainActivity.getInstance2().getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(MainActivity.getInstance2().getCurrentFocus().getWindowToken(), 0);
        }
        return individualsList;
    }

    private void onSearchClick(View v) {
        Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Individual Search", "Search Initiated ", "Button Pressed", ""));
        String searchText = searchInput.getText().toString();
        if (searchText != null && !searchText.isEmpty()) {
            if (searchText.length() >= 4) {
                new SearchTask().execute(searchText);
            } else
                Toast.makeText(MainActivity.getInstance2(),
                        getResources().getString(R.string.min_letters), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(MainActivity.getInstance2(), getResources().getString(R.string.minimumOneField), Toast.LENGTH_SHORT).show();
        }
    }

    private void onSearchButtonClick(View v) {
        Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Individual Search", "Search Initiated ", "Button Pressed", ""));
        String searchText = searchInput.getText().toString();
        if (searchText != null && !searchText.isEmpty()) {
            if (searchText.length() >= 4) {
                new SearchTask().execute(searchText);
            } else
                Toast.makeText(MainActivity.getInstance2(),
                        getResources().getString(R.string.min_letters), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(MainActivity.getInstance2(), getResources().getString(R.string.minimumOneField), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean onSearchTouch(View v, MotionEvent event) {
        final int DRAWABLE_RIGHT = 2;
        final int DRAWABLE_LEFT = 0;

        // A tap released over the right compound drawable starts voice input. Both checks read the
        // compound drawables, so the field must have a left and a right one.
        if (event.getAction() == MotionEvent.ACTION_UP
                && event.getRawX() >= (searchInput.getRight() - searchInput.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
            PackageManager pm = MainActivity.getInstance2().getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(
                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

            // The app checks for a speech recognizer before launching. ActivityNotFoundException
            // is still caught below, with the same message.
            if (activities.size() == 0) {
                Toast.makeText(MainActivity.getInstance2(), getString(R.string.stt_not_available),
                        Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.pls_say));

                try {
                    startActivityForResult(intent, voiceRequestCode);
                    Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Individual Search", "Voice Search ", "Voice Recognize", ""));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.getInstance2(),
                            getString(R.string.stt_not_available),
                            Toast.LENGTH_SHORT).show();
                }
            }
            // Returning true consumes the touch, so the field does not also handle it as a normal
            // tap.
            return true;
        }
        // A touch over the left drawable clears the field and consumes the event.
        if (event.getRawX() <= (searchInput.getCompoundDrawables()[DRAWABLE_LEFT].getBounds().width())) {
            searchInput.setText("");
            return true;
        }
        return false;
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {

            String searchText = searchInput.getText().toString();
            if (searchText != null && !searchText.isEmpty()) {
                // The keyboard search action needs the same rules as the button: a non-empty entry
                // of at least 4 characters.
                if (searchText.length() >= 4) {
                    new SearchTask().execute(searchText);
                } else
                    Toast.makeText(MainActivity.getInstance2(),
                            getResources().getString(R.string.min_letters), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MainActivity.getInstance2(), getResources().getString(R.string.minimumOneField), Toast.LENGTH_SHORT).show();
            }
            handled = true;
        }
        return handled;
    }

    private void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
        // A chosen suggestion is searched at once, with no length check.
        new SearchTask().execute(suggestionAdapter.getItem(position));
    }
}
