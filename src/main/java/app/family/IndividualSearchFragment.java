/*
 * Searches locally stored individuals by a text criterion passed in the fragment arguments and
 * lists the matches in a RecyclerView. onCreateView reads "SEARCH_CRITERION" and, when it is
 * non-empty, starts SearchTask. The task's background step runs queryIndividuals and then posts
 * showResults to the UI thread. queryIndividuals fills the shared individuals field from two SQL
 * queries: one matches name, surname, mobile number or family contact, and the other matches an ID
 * number. It also attaches a score from health records to each match. When 100 or more matches
 * come back, showPinDialog must accept the user's six-digit PIN before the list is bound, and
 * repeated failures finish the activity.
 */
package app.family;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import search.IndividualSearchAdapter;
import app.log.ResponseError;
import model.Individual;
import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.individual;
import org.json.JSONException;
import org.json.JSONObject;

import crypto.KeyManager;
import app.util.AppHelper;
import app.util.SessionUtils;
import app.util.Validator;

public class IndividualSearchFragment extends Fragment {

    private Bundle arguments;
    /**
     * Static, so the count is shared by every instance of this fragment in the process and
     * survives re-creating it. It is reset to 0 on a correct PIN and again when the failure limit
     * triggers logout.
     */
    private static int failedPinAttempts = 0;
    RuntimeExceptionDao<individual, Integer> individualDao;
    /**
     * Parses date_of_birth strings such as "1990-04-17" into Date objects. Locale.ENGLISH keeps
     * the parsing independent of the device locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private String searchCriterion;
    /**
     * Written by queryIndividuals on the background thread and then read by showResults and by the
     * PIN dialog's success path. Each search replaces it with a fresh list.
     */
    private List<IndividualSearchAdapter.ListItem> individuals;
    private TextView resultCountText;
    private RecyclerView recyclerView;
    private IndividualSearchAdapter resultAdapter;

    /**
     * Shows a cancelable dialog that gates the result list for large result sets. The adapter is
     * only created and bound after a correct PIN, so cancelling leaves the list unbound.
     */
    private void showPinDialog() {
        final Dialog dialog = new Dialog(MainActivity.getInstance2());
        dialog.setContentView(R.layout.popup_menu);
        dialog.setTitle(MainActivity.getInstance2().getString(R.string.second_step_auth));
        dialog.setCancelable(true);
        final EditText pinField = (EditText) dialog.findViewById(R.id.cphm_verification_value);
        pinField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Built on every edit so that the same instance can be shown on a wrong PIN or
                // cancelled on a correct one.
                final Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.second_step_auth_failed), Toast.LENGTH_SHORT);
                // the PIN is checked once all six digits are entered
                if (pinField.getText().toString().length() == 6) {
                    // The typed PIN is passed through KeyManager's encryptValue, and only that
                    // output is compared by Validator with the value kept under "userPin".
                    String hashedInputPassword = KeyManager.getInstance().encryptValue(pinField.getText().toString());
                    if (Validator.matchesHashedPassword(hashedInputPassword, "userPin")) {
                        toast.cancel();
                        dialog.dismiss();
                        failedPinAttempts = 0;
                        // Binds results the same way as the short path in showResults: set the
                        // count text first, then attach a new adapter over the individuals list.
                        resultCountText.setText(MainActivity.getInstance2().getResources().getString(R.string.search_results_for) + " " + individuals.size());
                        resultAdapter = new IndividualSearchAdapter(individuals, new IndividualSearchAdapter.OnIndividualClickListener() {
                            @Override
                            public void onItemClick(String individualId) {
                                Bundle bundle = new Bundle();
                                bundle.putString("cphm_id", individualId);
                                // Opens destination 55 with the tapped individual's id in the
                                // bundle under "cphm_id".
                                MainActivity.getInstance2().navigateTo(55, bundle);
                            }

                            @Override
                            public void onPhoneClick(String name) {

                            }
                        }, getActivity());
                        resultAdapter.notifyDataSetChanged();
                        recyclerView.setAdapter(resultAdapter);
                    } else {
                        // Clearing the field fires afterTextChanged again with length 0, which
                        // skips the check, so the reset does not count as another attempt.
                        pinField.setText("");
                        toast.show();
                        failedPinAttempts++;
                        // The limit is reached on the sixth consecutive wrong PIN: attempts 1 to 5
                        // only show the failure toast, and at 6 the logout path runs and its
                        // message reports 6.
                        if (failedPinAttempts > 5) {
                            toast.cancel();
                            // Stores the current time in milliseconds as a string under
                            // "lastLoginTime" before the activity is closed.
                            SessionUtils.putStringPreference("lastLoginTime", String.valueOf(System.currentTimeMillis()));
                            Toast.makeText(MainActivity.getInstance2(), getString(R.string.invalid_try_for) + " " + failedPinAttempts + " " + getString(R.string.logging_out), Toast.LENGTH_SHORT).show();
                            failedPinAttempts = 0;
                            dialog.dismiss();
                            // finish() runs on the Timer's own thread after 2000 ms, which leaves
                            // time for the logout toast to appear first.
                            Timer t = new Timer();
                            t.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    MainActivity.getInstance2().finish();
                                }
                            }, 2000);
                        }
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Runs two queries in sequence and appends the rows of both to one fresh list. There is no
     * de-duplication between them, so an individual matched by both criteria appears twice.
     */
    private List<IndividualSearchAdapter.ListItem> queryIndividuals(String searchCriterion) {
        // Assigns the field as well, so the field and the returned value are the same list object.
        individuals = new ArrayList<>();

        // Restricts rows to villages mapped to the current user and to the current subcenter, and
        // excludes ind_state 1. The inner join on photograph with p.type = 1 drops individuals
        // without such a photo. Individuals without a family row are also dropped, because
        // f.village_id is NULL for them and fails the IN test. GROUP BY i.id collapses several
        // photograph rows into one row per individual. The name and surname tests are substring
        // matches, while the mobile and contact tests need an exact match.
        String query = "SELECT i.id\n" +
                "\t,i.name\n" +
                "\t,i.date_of_birth AS age\n" +
                "\t,i.gender_id\n" +
                "\t,photo\n" +
                "\t,i.mobile_number\n" +
                "FROM individual i\n" +
                "LEFT JOIN family f ON i.family_id = f.id\n" +
                "JOIN photograph p ON i.id = p.individual_id\n" +
                "WHERE f.village_id IN (\n" +
                "\t\tSELECT village_id\n" +
                "\t\tFROM lc_user_village_mapping\n" +
                "\t\tWHERE lc_user_id = '" + AppHelper.getCurrentUser().getId() + "'\n" +
                "\t\t)\n" +
                "\tAND (i.name LIKE '%' || ? || '%'\n" +
                "\tOR i.surname LIKE '%' || ? || '%'\n" +
                "\tOR i.mobile_number = ?\n" +
                "\tOR f.contact_detail = ?\n" +
                "\t\t)\n" +
                "\tAND i.subcenter_id = '" + AppHelper.getSubcenter().getId() + "'\n" +
                "\tAND i.id IS NOT NULL\n" +
                "\tAND (i.ind_state <> 1 or i.ind_state is NULL)\n" +
                "\tAND p.type = 1\n" +
                "GROUP BY i.id";
        // The same criterion is bound to all four placeholders in order. For example, "ram"
        // matches the name "Ramesh" through LIKE, which in SQLite is case-insensitive for ASCII,
        // and matches a mobile number only if the whole number equals "ram".
        Cursor c = MainActivity.getInstance2().getDatabaseHelper().getdbInstance().rawQuery(query,
                new String[]{searchCriterion, searchCriterion, searchCriterion, searchCriterion});
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    Individual individual = new Individual();
                    individual.setName(c.getString(c.getColumnIndexOrThrow("name")));
                    try {
                        // A NULL date of birth leaves the date unset. An unparseable string is
                        // reported through ResponseError, and the individual is still added
                        // without a date.
                        if (!c.isNull(c.getColumnIndexOrThrow("age"))) {
                            individual.setDateOfBirth(dateFormat.parse(c.getString(c.getColumnIndexOrThrow("age"))));
                        }
                    } catch (ParseException e) {
                        new ResponseError("Date ParseException age", e);
                    }
                    individual.setGenderId(c.getString(c.getColumnIndexOrThrow("gender_id")));
                    individual.setPhoto(c.getBlob(c.getColumnIndexOrThrow("photo")));
                    individual.setMobileNumber(c.getString(c.getColumnIndexOrThrow("mobile_number")));
                    String cphmId = c.getString(c.getColumnIndexOrThrow("id"));
                    individual.setId(cphmId);

                    // score stored under key 911 of health record type 901
                    String qr = "select h.data from health_record h where h.health_record_type_id = 901 AND h.individual_id = '" + cphmId + "'";
                    // One extra query runs per matched individual to look up its health records of
                    // type 901.
                    Cursor scorecursor = MainActivity.getInstance2().getDatabaseHelper().getdbInstance().rawQuery(qr, null);
                    if (scorecursor != null) {
                        if (scorecursor.moveToFirst()) {
                            // Every returned record is inspected in order, and the last one
                            // decides the score. For example, if the first record holds
                            // {"911":{"score":"7"}} and a later one lacks "911", the final score
                            // is "-". With no records the score is never set. Invalid JSON is
                            // reported and leaves the score as it was.
                            do {
                                if (scorecursor.getString(scorecursor.getColumnIndexOrThrow("data")) != null) {
                                    try {
                                        JSONObject data = new JSONObject(scorecursor.getString(scorecursor.getColumnIndexOrThrow("data")));
                                        if (data.has("911")) {
                                            JSONObject datanode1 = data.getJSONObject("911");
                                            if (datanode1.has("score")) {
                                                // optString returns the value as text, so a numeric
                                                // score 12 becomes "12".
                                                individual.setScore(datanode1.optString("score"));
                                            } else {
                                                individual.setScore("-");
                                            }
                                        } else {
                                            individual.setScore("-");
                                        }
                                    } catch (JSONException e) {
                                        new ResponseError("JSONException health data", e);
                                    }
                                } else {
                                    individual.setScore("-");
                                }
                            } while (scorecursor.moveToNext());
                        }
                        // Closed once for each individual, before the next outer row is read.
                        scorecursor.close();
                    }

                    // The record is wrapped as an IndividualItem because the adapter takes
                    // ListItem entries.
                    IndividualSearchAdapter.IndividualItem individualItem = new IndividualSearchAdapter.IndividualItem();
                    individualItem.setRecord(individual);
                    individuals.add(individualItem);
                }
                while (c.moveToNext());
            }
            c.close();
        }

        // match by identity document number
        String query1 = "select i.id,i.name,i.date_of_birth AS age,i.gender_id,photo, i.mobile_number " +
                "from individual i left join family f on i.family_id = f.id  join id_mgmt id on i.id = id.individual_id " +
                " join photograph p on i.id = p.individual_id where f.village_id in (select village_id from lc_user_village_mapping where lc_user_id =  '" + AppHelper.getCurrentUser().getId() + "') AND id.id_no = ? AND (id.ind_state = 0 or id.ind_state is NULL) and i.subcenter_id ='" + AppHelper.getSubcenter().getId() + "' AND i.id is NOT NULL AND (i.ind_state <> 1 or i.ind_state is NULL) AND  p.type = 1 group by i.id;";
        // A single placeholder, bound to the same criterion used for the first query.
        Cursor c1 = MainActivity.getInstance2().getDatabaseHelper().getdbInstance().rawQuery(query1, new String[]{searchCriterion});
        if (c1 != null) {
            if (c1.moveToFirst()) {
                // Each row is built exactly as in the first loop, including the per-individual
                // score lookup, and is appended after the first query's matches.
                do {
                    Individual individual = new Individual();
                    individual.setName(c1.getString(c1.getColumnIndexOrThrow("name")));
                    try {
                        if (!c1.isNull(c1.getColumnIndexOrThrow("age"))) {
                            individual.setDateOfBirth(dateFormat.parse(c1.getString(c1.getColumnIndexOrThrow("age"))));
                        }
                    } catch (ParseException e) {
                        new ResponseError("Date ParseException age", e);
                    }
                    individual.setGenderId(c1.getString(c1.getColumnIndexOrThrow("gender_id")));
                    individual.setPhoto(c1.getBlob(c1.getColumnIndexOrThrow("photo")));
                    individual.setMobileNumber(c1.getString(c1.getColumnIndexOrThrow("mobile_number")));
                    String cphmId = c1.getString(c1.getColumnIndexOrThrow("id"));
                    individual.setId(cphmId);

                    // score stored under key 911 of health record type 901
                    String qr1 = "select h.data from health_record h where h.health_record_type_id = 901 AND h.individual_id = '" + cphmId + "'";
                    Cursor scorecursor1 = MainActivity.getInstance2().getDatabaseHelper().getdbInstance().rawQuery(qr1, null);
                    if (scorecursor1 != null) {
                        if (scorecursor1.moveToFirst()) {
                            do {
                                if (scorecursor1.getString(scorecursor1.getColumnIndexOrThrow("data")) != null) {
                                    try {
                                        JSONObject data = new JSONObject(scorecursor1.getString(scorecursor1.getColumnIndexOrThrow("data")));
                                        if (data.has("911")) {
                                            JSONObject datanode1 = data.getJSONObject("911");
                                            if (datanode1.has("score")) {
                                                individual.setScore(datanode1.optString("score"));
                                            } else {
                                                individual.setScore("-");
                                            }
                                        } else {
                                            individual.setScore("-");
                                        }
                                    } catch (JSONException e) {
                                        new ResponseError("JSONException health data", e);
                                    }
                                } else {
                                    individual.setScore("-");
                                }
                            } while (scorecursor1.moveToNext());
                        }
                        scorecursor1.close();
                    }

                    IndividualSearchAdapter.IndividualItem individualItem = new IndividualSearchAdapter.IndividualItem();
                    individualItem.setRecord(individual);
                    individuals.add(individualItem);
                }
                while (c1.moveToNext());
            }
            c1.close();
        }

        // Returns first-query matches followed by ID-number matches.
        return individuals;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.individual_search_asha, container, false);
        arguments = getArguments();
        // initViews must run before SearchTask starts, because showResults writes to
        // resultCountText and recyclerView.
        initViews(v);
        if (arguments != null) {
            searchCriterion = arguments.getString("SEARCH_CRITERION");
            // A missing or empty criterion starts no search, so the count text keeps whatever the
            // layout sets.
            if (searchCriterion != null && searchCriterion.length() > 0) {
                new SearchTask().execute(searchCriterion);
            }
        }
        return v;
    }

    /**
     * Looks up the DAO and the result views and gives the list a LinearLayoutManager, which lays
     * items out vertically by default.
     */
    public void initViews(View v) {
        individualDao = MainActivity.getInstance2().getDatabaseHelper().getIndividualRuntimeExcetionDao();
        resultCountText = v.findViewById(R.id.ind_search_cnt);
        recyclerView = v.findViewById(R.id.ind_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(MainActivity.getInstance2());
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    class SearchTask extends AsyncTask<String, Void, Integer> {
        ProgressDialog progressDialog;

        private SearchTask() {
        }

        /**
         * Chooses among three outcomes by result size. A null or empty list shows the no-match
         * text. A list of 1 to 99 matches is bound directly. A list of 100 or more first goes
         * through showPinDialog, so 99 matches show at once while 100 need the PIN.
         */
        private void showResults() {
            if (individuals != null && individuals.size() > 0) {
                // large result sets require a second-step PIN check
                if(individuals.size() >= 100){
                    showPinDialog();
                } else {
                    resultCountText.setText(MainActivity.getInstance2().getResources().getString(R.string.search_results_for) + " " + individuals.size());
                    resultAdapter = new IndividualSearchAdapter(individuals, new IndividualSearchAdapter.OnIndividualClickListener() {
                        @Override
                        public void onItemClick(String cphm_id) {
                            // Taps with a null or empty id are ignored rather than navigating.
                            if (cphm_id != null && cphm_id.length() > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putString("cphm_id", cphm_id);
                                MainActivity.getInstance2().navigateTo(55, bundle);
                            }
                        }

                        @Override
                        public void onPhoneClick(String name) {
                        }
                    }, getActivity());
                    resultAdapter.notifyDataSetChanged();
                    recyclerView.setAdapter(resultAdapter);
                }
            } else {
                resultCountText.setText(MainActivity.getInstance2().getResources().getString(R.string.family_search_screen_no_matching_results));
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected Integer doInBackground(String... params) {
            individuals = new ArrayList<>();
            // Trimming means " 9876543210 " is searched as "9876543210", so the exact-match tests
            // on mobile number, contact detail and ID number can still succeed.
            individuals = queryIndividuals(params[0].trim());
            // showResults touches views, so it is posted to the UI thread instead of being called
            // from the background thread. The returned 0 carries no information.
            MainActivity.getInstance2().runOnUiThread(() -> showResults());
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Only closes the progress dialog; displaying results is left to showResults.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity.getInstance2());
            progressDialog.setTitle(MainActivity.getInstance2().getResources().getString(R.string.please_wait));
            progressDialog.setMessage(MainActivity.getInstance2().getResources().getString(R.string.loading));
            // Dismissing the dialog with back does not stop the task, so results are still shown
            // when the query finishes.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }
}
