/*
 * Runs the landing screen. setupView wires a search box that takes typed, autocomplete and voice
 * input, an add-family button, and labels for the user's role, district, PHC and subcentre.
 * onViewCreated attaches the autocomplete adapter, may start an automatic sync and checks the
 * trigger-control setting. A sync starts in triggerSync, which shows a non-cancellable progress
 * dialog and runs SyncTask; its background call drives SyncManager, and results come back through
 * onSyncResult, which closes the dialogs and posts showSyncStatus to the UI thread.
 * progressDialog, landingSuccess and the two status dialogs are state shared between these steps.
 */
package app.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.TriggerOperations;

import app.events.TelemetryEncoder;
import app.log.ResponseError;
import app.sync3.SyncListener;
import app.sync3.SyncManager;
import app.sync4.IncrementalSyncUtils;
import app.util.AppHelper;
import app.util.ConfigApiManager;
import app.util.DialogHelper;
import app.util.SessionUtils;
import app.util.TxnFixer;

import analytics.Analytics;
import app.time.TimeUtils;
import txn.TxnManager;
import kotlin.Unit;

public class LandingFragment extends Fragment implements SyncListener {

    /**
     * Created by startSync and handed to SyncManager when that is first built; onSyncResult and
     * SyncTask.onPostExecute both dismiss it and set it to null, so each checks for null before
     * dismissing.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Kept as fields so that showSyncStatus reuses them across results instead of opening a new
     * popup each time, and so the OK handlers can dismiss them.
     */
    Dialog syncStatusDialog, syncSuccessDialog;
    /**
     * searchAdapter backs the autocomplete list; speechAdapter is rebuilt for each voice result
     * and read back by onSuggestionPicked.
     */
    ArrayAdapter<String> searchAdapter, speechAdapter;
    private Button addFamilyButton;
    private TextView subcentreIdText;
    /**
     * Built on the first syncLanding call and reused afterwards, so it keeps the progress dialog
     * it was given then.
     */
    private SyncManager landingLoader;
    private ProgressDialog loadingDialog;
    private AutoCompleteTextView searchInput;
    /**
     * Names for autocomplete; reassigned by refreshSearchCache or onViewCreated and also sent with
     * each typed or suggested search under AUTOFILL_DATA.
     */
    private ArrayList<String> autoFillData = new ArrayList<String>();
    /**
     * Reset at the start of each SyncTask and set only by the certificate-error callback; when it
     * is true, onPostExecute sends the user to re-registration.
     */
    private boolean landingSuccess = false;
    Bundle savedArguments = null;
    private IncrementalSyncUtils autoSync = new IncrementalSyncUtils();

    /**
     * Treats a finger lifted over the right-hand compound drawable of the search box as a tap on
     * the voice icon. Index 2 of getCompoundDrawables is the right drawable, which must be set
     * because its bounds are read directly. Returns true only for that tap, so all other touches
     * still reach the text field.
     */
    private boolean onVoiceTouch(View view, MotionEvent motionEvent) {
        final int DRAWABLE_RIGHT = 2;

        if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // The tap counts when its raw X is at or past the right edge minus the icon width; for
            // example, a right edge of 1000 and an icon 60 wide accept any release at X 940 or
            // more.
            if(motionEvent.getRawX() >= (searchInput.getRight() - searchInput.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                PackageManager pm = MainActivity.getInstance2().getPackageManager();
                // Checks that some activity resolves the speech-recognition intent before
                // launching it, and shows the not-available toast when none does.
                List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
                if (activities.size() == 0)
                    Toast.makeText(MainActivity.getInstance2(), getString(R.string.stt_not_available), Toast.LENGTH_SHORT).show();
                else {
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.pls_say));
                    try {
                        // Request code 1234 is the one onActivityResult matches to read the
                        // recognised phrases; the catch covers a recogniser that cannot be started
                        // despite the earlier check.
                        startActivityForResult(intent, 1234);
                        Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Search", "Voice Search ", "Voice Recognize", ""));
                    }
                    catch (ActivityNotFoundException anfe) {
                        Toast.makeText(MainActivity.getInstance2(), getString(R.string.stt_not_available), Toast.LENGTH_SHORT).show();
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Handles a pick from the voice-result dialog. A phrase of four or more characters goes
     * straight to search. A shorter one is put into the search box with the minimum-length toast
     * so the user can extend it. This bundle carries no AUTOFILL_DATA, unlike the one built in
     * performSearch.
     */
    private void onSuggestionPicked(DialogInterface dialogInterface, int which) {
        if (speechAdapter.getItem(which).length() >= 4) {
            Bundle bundle = new Bundle();
            bundle.putString("SEARCH_CRITERION",speechAdapter.getItem(which));
            MainActivity.getInstance2().navigateTo(4,bundle);
        }
        else {
            searchInput.setText(speechAdapter.getItem(which));
            Toast.makeText(MainActivity.getInstance2(), getResources().getString(R.string.min_letters), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes the reminder popup first, then starts a sync with code M; checkAutoSync uses A for
     * its own syncs.
     */
    private void onSyncNowClicked(Dialog syncStatusDialog, View view) {
        syncStatusDialog.dismiss();
        triggerSync("M");
    }

    /**
     * Shows a sync outcome and sets the sync icon in the activity's options menu. Request code 1
     * gets a brief success popup, or only the failed icon. Any other code gets the status dialog
     * with the message, an OK button and a possible transaction-fix button. On success both
     * branches store syncEndTime, notify MainActivity and delete old sync records, and every path
     * ends with updateSyncStatus.
     */
    private void showSyncStatus(int requestCode, boolean failure, String msg, boolean showPopup) {
        if (requestCode == 1) {
            if (!failure) {
                MainActivity.getInstance2().optionsMenu.findItem(R.id.menu_sync).setIcon(R.drawable.sync_status_success);
                if (showPopup) {
                    // A success popup that is still showing is reused rather than opened twice;
                    // its title, cancel button and OK listener are set again either way.
                    if (syncSuccessDialog == null || !syncSuccessDialog.isShowing()) {
                        syncSuccessDialog = DialogHelper.INSTANCE.showDialog(MainActivity.getInstance2().getString(R.string.sync_success_exm), R.layout.generic_pop_up, false);
                    }
                    syncSuccessDialog.findViewById(R.id.cphm_gen_title).setVisibility(View.GONE);
                    syncSuccessDialog.findViewById(R.id.button_cancel).setVisibility(View.GONE);
                    syncSuccessDialog.findViewById(R.id.button_ok).setOnClickListener(v -> onSuccessOkClicked(v));
                }
                SessionUtils.putStringPreference("syncEndTime", String.valueOf(System.currentTimeMillis()));
                MainActivity.getInstance2().onSyncSucceeded();
                AppHelper.deleteOldSyncRecords();
            } else {
                MainActivity.getInstance2().optionsMenu.findItem(R.id.menu_sync).setIcon(R.drawable.sync_status_failed);
            }
        } else {
            // The status dialog is built once and refilled only when it is not on screen. A result
            // that arrives while it is showing changes neither the dialog nor the icon; only the
            // final updateSyncStatus call runs.
            if (syncStatusDialog == null) {
                syncStatusDialog = new Dialog(MainActivity.getInstance2());
            }
            if (!syncStatusDialog.isShowing()) {
                syncStatusDialog.setContentView(R.layout.popup_message_sync_status);

                TextView text = (TextView) syncStatusDialog.findViewById(R.id.cphm_gen_title);
                TextView text1 = (TextView) syncStatusDialog.findViewById(R.id.cphm_gen_message_value);
                Button button = (Button) syncStatusDialog.findViewById(R.id.button_cphm_gen_message);
                Button buttonTxnFix = (Button) syncStatusDialog.findViewById(R.id.button_cphm_txn_fix);

                text.setText(MainActivity.getInstance2().getString(R.string.sync_status));
                if (failure) {
                    MainActivity.getInstance2().optionsMenu.findItem(R.id.menu_sync).setIcon(R.drawable.sync_status_failed);
                    // An error containing Invalid Device time is replaced by localized device-time
                    // text. Other messages have the server_error and client_error tags stripped,
                    // so server_errorTimeout shows as Timeout.
                    if(msg.contains("Invalid Device time")){
                        String messageToDisplay =MainActivity.getInstance2().getString(R.string.device_time_is_incorrect)+"\t"+MainActivity.getInstance2().getString(R.string.please_reset_device_time_to_current_time);
                        text1.setText(messageToDisplay);
                    }else {
                        text1.setText(msg.replaceAll("server_error", "").replaceAll("client_error", ""));
                    }
                } else {
                    SessionUtils.putStringPreference("syncEndTime", String.valueOf(System.currentTimeMillis()));
                    text1.setText(MainActivity.getInstance2().getString(R.string.sync_success));
                    MainActivity.getInstance2().optionsMenu.findItem(R.id.menu_sync).setIcon(R.drawable.sync_status_success);
                    MainActivity.getInstance2().onSyncSucceeded();
                    AppHelper.deleteOldSyncRecords();
                }
                button.setOnClickListener(v -> onStatusOkClicked(v));
                buttonTxnFix.setOnClickListener(v -> onTxnFixClicked(requestCode, v));
                // The fix button is made visible only when defaultTxnError is set and
                // hide_txn_fix_menu is not.
                if (SessionUtils.getBooleanPreference("defaultTxnError") && !SessionUtils.getBooleanPreference("hide_txn_fix_menu"))
                    buttonTxnFix.setVisibility(View.VISIBLE);
                // With showPopup false the dialog is filled in but not shown.
                if (showPopup) {
                    syncStatusDialog.show();
                }
            }
        }

        MainActivity.getInstance2().updateSyncStatus();
    }

    /**
     * Closes the status dialog and passes the same request code on to TxnFixer.startFix.
     */
    private void onTxnFixClicked(int requestCode, View v) {
        syncStatusDialog.dismiss();
        new TxnFixer().startFix(requestCode);
    }

    //function starting sync from LandingPage
    private void startSync(String incrementalSynctype) {
        // The spinner cannot be cancelled, so it stays until onSyncResult or
        // SyncTask.onPostExecute dismisses it.
        progressDialog = ProgressDialog.show(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.syncdata), MainActivity.getInstance2().getResources().getString(R.string.sync_in_progress_new));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);

        // The sync code is SyncTask's only argument and is read there as input[0].
        new SyncTask().execute(incrementalSynctype);

    }


    /**
     * Starts an automatic sync with code A only when syncStatusLogin is set, a positive cut-off is
     * configured, the time since lastSyncTime has reached it and someProcessRunning is not set. It
     * returns whether a sync was started, so that onViewCreated can skip its popup check.
     */
    private boolean checkAutoSync() {
        // lastSyncTime is read here as text and parsed, whereas showSyncReminder reads it as a
        // long; Long.parseLong throws NumberFormatException if the stored text is not a number.
        String text_sync_pending = SessionUtils.getStringPreference("lastSyncTime");

        long syncTimeDifference = TimeUtils.difference(Long.parseLong(text_sync_pending), System.currentTimeMillis());

        // The value TimeUtils.difference returns is compared directly with this preference, and a
        // cut-off of zero or less turns automatic sync off.
        long repeatIntervalTime = SessionUtils.getIntPreference("state_auto_sync_cut_off_time");

        boolean hitAutoSync = false;
        if (SessionUtils.getBooleanPreference("syncStatusLogin") &&
                repeatIntervalTime > 0 && syncTimeDifference >= repeatIntervalTime && !SessionUtils.getBooleanPreference("someProcessRunning")) {
            triggerSync("A");
            hitAutoSync = true;
        }

        return hitAutoSync;
    }

    /**
     * Compares the trigger-control flag stored in the local database with incr_type from the
     * loaded config. It raises the error alert only on a mismatch: stored true with type 0, or
     * stored false with type 1. Any other flag text or type value passes silently, and both alert
     * callbacks just return null.
     */
    private void checkTriggerControl() {
        String triggerControlFromServer = TriggerOperations.INSTANCE.getTriggerControl(MainActivity.getInstance2().getDatabaseHelper().getdbInstance());
        final ConfigApiManager configManager = ConfigApiManager.INSTANCE;
        int triggerControlValue = configManager.loadConfigResponse().getIncr_type();
        if (("true".equalsIgnoreCase(triggerControlFromServer) && triggerControlValue == 0) ||
                ("false".equalsIgnoreCase(triggerControlFromServer) && triggerControlValue == 1)) {
            configManager.showAlertDialog(MainActivity.getInstance2(), getString(R.string.trigger_control_error_title),
                    getString(R.string.trigger_control_error_message), getString(R.string.ok),
                    () -> onTriggerOk(), null,
                    () -> onTriggerCancel());
        }
    }

    /**
     * Runs on SyncTask's background thread and starts an incremental sync from the landing-screen
     * trigger, with this fragment as listener. An error reported through the inline listener
     * reaches onSyncResult as a failure with code 0, which takes the status-dialog branch of
     * showSyncStatus. A certificate error only sets landingSuccess for onPostExecute to act on.
     */
    private void syncLanding(String incrementalSyncType) {

        if (landingLoader == null) {
            landingLoader = new SyncManager(progressDialog, MainActivity.getInstance2());
            landingLoader.setListener(this);
        }
        try {
            // Short pause before starting the sync; if it is interrupted, the exception is passed
            // to a new ResponseError and the sync still goes ahead.
            Thread.sleep(100);
        } catch (Exception e) {
            new ResponseError("Thread Exception Landing dbPushService", e);
        }

        landingLoader.startIncrementalSync(ConfigApiManager.SyncTrigger.LANDING_SCREEN, incrementalSyncType, true, new SyncManager.SyncErrorListener() {
            @Override public void onSyncError(String message) {
                onSyncResult(true, message, true, 0);
            }

            @Override
            public void onCertificateError(String message) {
                landingSuccess = true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are wired here, so searchInput exists before onViewCreated attaches its adapter.
        View view = inflater.inflate(R.layout.landing_search, container, false);
        setupView(view);
        return view;
    }

    /**
     * Binds the views and fills in the user's details. The title depends on the healthWorkerRole
     * preference: roles 4, 9, 25 and 28 each have their own string, and every other value gets the
     * generic one.
     */
    @SuppressLint("SetTextI18n")
    private void setupView(View view) {
        TextView versionText = (TextView) view.findViewById(R.id.version_title);
        ConstraintLayout background = (ConstraintLayout) view.findViewById(R.id.llout_landing_image);
        background.setBackground(MainActivity.getInstance2().getBackground());
        versionText.setText(MainActivity.getInstance2().getString(R.string.version) + " 3.5");

        addFamilyButton = (Button) view.findViewById(R.id.add_new_family);
        setupAddFamilyButton();

        Button searchButton = (Button) view.findViewById(R.id.search);
        searchButton.setOnClickListener(v -> onSearchClicked(v));

        searchInput = (AutoCompleteTextView) view.findViewById(R.id.search_cphmId);

        // The touch listener handles the voice icon; the editor listener handles the keyboard's
        // search action.
        searchInput.setOnTouchListener((v, event) -> onVoiceTouch(v, event));
        searchInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        TextView textView = (TextView) view.findViewById(R.id.scanmtitle);
        int role = SessionUtils.getIntPreference("healthWorkerRole");
        switch (role) {
            case 4:
                textView.setText(getResources().getString(R.string.landingscr_subcenter));
                break;
            case 9:
                textView.setText(getResources().getString(R.string.landingscr_subcenter_asha));
                break;
            case 25:
                textView.setText(getResources().getString(R.string.landingscr_subcenter_cho));
                break;
            case 28:
                textView.setText(getResources().getString(R.string.landingscr_subcenter_mpw));
                break;
            default:
                textView.setText(getResources().getString(R.string.landingscr_subcenter_user));
                break;
        }

        TextView districtPHC = (TextView) view.findViewById(R.id.district_phc);
        subcentreIdText = (TextView) view.findViewById(R.id.subcentre_anm_id);
        String id = AppHelper.getCurrentUser().getId();
        // Only the text after the first hyphen is shown, so an id of AB-123 appears as 123; an id
        // without a hyphen is shown whole.
        if (id.contains("-"))
            id = id.substring(id.indexOf("-") + 1);
        String subcentreName = AppHelper.getSubcenter().getName();
        String phcName = AppHelper.getSubcenter().getPhc_id().getName();
        districtPHC.setText(" " + AppHelper.getDistrict().getName() + " / " + phcName);
        subcentreIdText.setText(" " + subcentreName + " / " + id);
    }

    /**
     * Callbacks for the trigger-control alert; like onTriggerCancel, this one only returns null.
     */
    private static Unit onTriggerOk() {
        return null;
    }

    private static Unit onTriggerCancel() {
        return null;
    }

    private static void onAddFamilyClicked(View view) {
        MainActivity.getInstance2().navigateTo(5, null);
    }

    /**
     * Sends the search box text and the autocomplete list to search. A typed query needs at least
     * four characters: abc gets the min-letters toast while abcd searches. A pick from the
     * suggestion list skips that length check. Empty text gets the minimumOneField toast.
     */
    private void performSearch( boolean isSuggestion) {
        String query = searchInput.getText().toString();
        if (query != null && !query.isEmpty()) {
            if (isSuggestion || query.length() >= 4) {
                Bundle bundle = new Bundle();
                bundle.putString("SEARCH_CRITERION", query);
                bundle.putSerializable("AUTOFILL_DATA", autoFillData);
                MainActivity.getInstance2().navigateTo(4, bundle);
            }
            else {
                Toast.makeText(MainActivity.getInstance2(), getResources().getString(R.string.min_letters), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(MainActivity.getInstance2(), getResources().getString(R.string.minimumOneField), Toast.LENGTH_SHORT).show();
        }
    }

    private void setupAddFamilyButton() {

        addFamilyButton.setOnClickListener(v -> onAddFamilyClicked(v));
    }

    /**
     * Reloads the autocomplete names and, once onViewCreated has built the adapter, replaces the
     * adapter's contents. Before that, only the field changes, and onViewCreated builds the
     * adapter from it.
     */
    public void refreshSearchCache() {
        autoFillData = AppHelper.getAutofillNames();
        if (searchAdapter != null) {
            searchAdapter.clear();
            searchAdapter.addAll(autoFillData);
            searchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows a sync reminder with the last sync time when syncStatus is unset or the time since
     * lastSyncTime exceeds the fixed limit. When showMessage is true and autoSync reports that its
     * popup is due, it returns without showing this one.
     */
    public void showSyncReminder(boolean showMessage){
        Long lastSyncTime = SessionUtils.getLongPreference("lastSyncTime");
        Long currentTime = System.currentTimeMillis();

        if (!SessionUtils.getBooleanPreference("syncStatus") || ((currentTime - lastSyncTime) > 259200000L)) { //compare in miliseconds ....3days=259200000
            if (showMessage && autoSync.isSyncPopupDue())
                return;
            long timeStamp = SessionUtils.getLongPreference("lastSyncTime");
            // Formats the time as day-month-year with a 12-hour clock and an AM/PM marker in the
            // US locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm aa", Locale.US);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeStamp);
            String syncTime = dateFormat.format(calendar.getTime());


            // A new dialog is created on each call, so each reminder's buttons act on their own
            // dialog.
            Dialog syncAlertDialog = new Dialog(MainActivity.getInstance2());
            syncAlertDialog.setContentView(R.layout.popup_message_sync);

            syncAlertDialog.setCancelable(true);

            TextView syncMessage = (TextView) syncAlertDialog.findViewById(R.id.cphm_gen_message_value);
            syncMessage.setText(MainActivity.getInstance2().getString(R.string.sync_not_completed) +" "+ syncTime+" "+MainActivity.getInstance2().getString(R.string.sync_not_completed_suffix));
            syncMessage.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
            Button syncButton = (Button) syncAlertDialog.findViewById(R.id.button_syncnow);
            Button cancelButton = (Button) syncAlertDialog.findViewById(R.id.button_sync_cancel);
            TextView syncTitle = (TextView) syncAlertDialog.findViewById(R.id.cphm_gen_title);
            syncTitle.setText(R.string.sync_details);
            syncButton.setOnClickListener(v -> onSyncNowClicked(syncAlertDialog, v));
            cancelButton.setOnClickListener(v -> onReminderDismissed(syncAlertDialog, v));
            syncAlertDialog.show();
        }
    }

    /**
     * Resets TxnManager and counts due follow-ups, then binds the autocomplete adapter with a
     * one-character threshold, so suggestions appear after the first letter. It then tries an
     * automatic sync; autoSync decides on its popup only if no sync started and incr_type is 1.
     * The trigger-control check runs in every case.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TxnManager.getInstance().reset();
        AppHelper.countFollowUpsDue();
        // Without the searchCacheLoaded flag the list keeps whatever it already held: empty on a
        // new fragment unless refreshSearchCache ran first.
        if (SessionUtils.getBooleanPreference("searchCacheLoaded"))
            autoFillData = AppHelper.getAutofillNames();
        // Create the adapter and set it to the AutoCompleteTextView

        searchAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, autoFillData);
        searchInput.setAdapter(searchAdapter);
        searchInput.setThreshold(1);
        searchInput.setOnItemClickListener((parent, view1, i, l) -> onSuggestionClick(parent, view1, i, l));
        searchAdapter.setNotifyOnChange(true);
        // Notify the adapter that data has changed
        searchAdapter.notifyDataSetChanged();

        if (!checkAutoSync()) {
            if (ConfigApiManager.INSTANCE.loadConfigResponse().getIncr_type() == 1)
                autoSync.checkAndShowSyncPopup();
        }

        checkTriggerControl();
    }

    private void onSuggestionClick(AdapterView<?> adapterView, View view, int i, long l) {
        performSearch(true);
    }

    /**
     * Acts only on request code 1234 with RESULT_OK. A non-empty list of recognised phrases is
     * offered in a picker backed by speechAdapter, and a pick goes to onSuggestionPicked. The
     * superclass is called for every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1234) {
            getActivity();
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> results = data.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);
                if (results.size() > 0) {
                    speechAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, results);
                    final AlertDialog.Builder speechSelector = new AlertDialog.Builder(getContext());
                    speechSelector.setTitle(getString(R.string.select));
                    speechSelector.setNegativeButton(getString(R.string.cancel_caps), (dialogInterface, i) -> onCancelClicked(dialogInterface, i));
                    speechSelector.setAdapter(speechAdapter, (dialogInterface, i) -> onSuggestionPicked(dialogInterface, i));
                    speechSelector.show();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records syncStartTime and starts the sync only when a network is available; otherwise it
     * shows the no-internet dialog and records nothing.
     */
    public void triggerSync(String syncCode) {
        if (AppHelper.isNetworkAvailable(MainActivity.getInstance2().getApplicationContext())) {
            SessionUtils.putStringPreference("syncStartTime", String.valueOf(System.currentTimeMillis()));
            startSync(syncCode);
        } else {
            AppHelper.showNoInternetDialog(MainActivity.getInstance2());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Stores the fragment's arguments in savedArguments before the superclass call.
        savedArguments = getArguments();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSyncResult(boolean failure, String msg, boolean showPopup, int syncCode) {
        if(progressDialog!=null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if(loadingDialog != null)
            loadingDialog.dismiss();
        MainActivity.getInstance2().runOnUiThread(() -> showSyncStatus(syncCode, failure, msg, showPopup));
    }

    /**
     * Runs syncLanding off the main thread. On the main thread, onPostExecute then clears any
     * progress dialog still open. If a certificate error set landingSuccess, it marks the app as
     * upgraded, removes the stored userPin and calls navigateTo(0) with RE-REGN set to true.
     */
    public class SyncTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... input) {
            // Cleared before each run, so an earlier certificate error cannot trigger
            // re-registration again.
            landingSuccess = false;
            syncLanding(input[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onSyncResult may already have dismissed the dialog and set it to null, hence the
            // check.
            if(progressDialog!=null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (landingSuccess) {
                SessionUtils.putBooleanPreference("isUpgraded", true);
                SessionUtils.removePreference("userPin");
                Bundle bundle = new Bundle();
                bundle.putBoolean("RE-REGN", true);
                MainActivity.getInstance2().navigateTo(0,bundle);
            }
        }
    }

    /**
     * Only the keyboard's search action starts a typed search, with the four-character minimum;
     * returning false for other actions leaves them to the default handling.
     */
    private boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == EditorInfo.IME_ACTION_SEARCH) {
            performSearch(false);
            handled = true;
        }
        return handled;
    }

    private static void onCancelClicked(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void onStatusOkClicked(View v) {
        syncStatusDialog.dismiss();
    }

    private void onSuccessOkClicked(View v) {
        syncSuccessDialog.dismiss();
    }

    private static void onReminderDismissed(Dialog syncAlertDialog, View v) {
        syncAlertDialog.dismiss();
    }

    /**
     * The search button follows the same rules as the keyboard search action.
     */
    private void onSearchClicked(View v) {
        performSearch(false);
    }
}
