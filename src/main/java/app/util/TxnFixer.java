/*
 * Repairs a user's local transaction numbering against a server snapshot. startFix shows a
 * non-cancelable progress dialog and runs FixTask, whose background step sets the shared
 * "someProcessRunning" flag and calls runEligibilityCheck. When "defaultTxnError" is set, that
 * check marks the user eligible on the server; otherwise it asks the server whether the user is
 * eligible. An eligible user goes on to recoverTransactions, which renumbers every local row the
 * server lacks after the current maximum, stores the new maximum, sends a recovery log and starts
 * an incremental sync. Errors and sync outcomes come back through onSyncResult, which clears the
 * busy flag and shows the result on the UI thread.
 */
package app.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.events.TelemetryEncoder;
import app.login.IdleTimeoutService;
import app.sync3.SyncListener;
import app.sync3.SyncManager;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.BaseActivity;
import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.individual_txn_mgmt;
import org.daldanex.ncd.common.ormlite.tablet_txn_mgmt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TxnFixer implements SyncListener {
    /**
     * Set by startFix, and dismissed and nulled by onSyncResult or onPostExecute, whichever runs
     * first; the null checks in both keep it from being dismissed twice.
     */
    ProgressDialog progressDialog = null;
    /**
     * Created lazily in runEligibilityCheck with this object as its listener, then reused by later
     * fixes on the same instance.
     */
    SyncManager syncClient = null;
    /**
     * Kept so that a success popup that is still showing is reused rather than stacked under a new
     * one.
     */
    private Dialog popupDialog;
    /**
     * Stored by startFix and passed with every onSyncResult call made here; showSyncResult uses it
     * to choose between the popup path (1) and the status dialog path.
     */
    private int resultCode = 0;

    // Renumbers the given transactions after the current maximum and returns the number of distinct individuals touched.
    private int assignGlobalTxnNumbers(List<individual_txn_mgmt> unrecoveredTxns, String userId) {
        // Numbering continues after the current maximum: with a maximum of 40 and three rows, the
        // rows get 41, 42 and 43 in list order, and 43 becomes the new maximum.
        int lastTxnAssigned = AppHelper.getMaxGlobalTxnNum(userId);
        SQLiteDatabase db = MainActivity.getInstance2().getDatabaseHelper().getdbInstance();
        Set<String> uniqueIndIds = new HashSet<>();
        // All updates share one database transaction; setTransactionSuccessful must come before
        // endTransaction or the whole renumbering is rolled back.
        db.beginTransaction();
        for (individual_txn_mgmt indTxnTableToBeRecovered : unrecoveredTxns) {
            lastTxnAssigned++;
            db.execSQL("UPDATE individual_txn_mgmt SET global_txn_num = ? WHERE id = ?",
                    new Object[]{lastTxnAssigned, indTxnTableToBeRecovered.getId()});
            // The set counts each individual once, however many of its rows are renumbered; rows
            // for A, A and B give 2.
            uniqueIndIds.add(indTxnTableToBeRecovered.getIndividual_id());
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // Saves the last number handed out in the user's tablet_txn_mgmt row, after the
        // transaction has ended.
        updateMaxGlobalTxn(userId, lastTxnAssigned);
        return uniqueIndIds.size();
    }

    /**
     * Returns the user's rows whose id is not among the ids the server reported. The order by
     * individual_id and then table_id decides the order in which assignGlobalTxnNumbers hands out
     * numbers.
     */
    private List<individual_txn_mgmt> queryUnrecoveredTxns(RuntimeExceptionDao<individual_txn_mgmt, Integer> indTxnTableRDao, List<String> successTxnList, String userId) throws SQLException {
        List<individual_txn_mgmt> indTxnTableToBeRecovered = indTxnTableRDao.queryBuilder()
                .orderBy("individual_id", true)
                .orderBy("table_id", true)
                .where()
                .notIn("id", successTxnList)
                .and()
                .eq("txn_user_id", userId)
                .query();
        return indTxnTableToBeRecovered;
    }

    /**
     * A resultCode other than 1 builds a status dialog for both errors and success; resultCode 1
     * shows only a success popup and shows nothing on error. Dialogs appear only when isForeground
     * is true, but on success both paths still save syncEndTime, refresh the incentive menu and
     * delete old sync records. updateSyncStatus runs in every case.
     */
    private void showSyncResult(int resultCode, boolean isError, final String message, boolean isForeground) {
        if (resultCode != 1) {
            final Dialog msgDialog;
            msgDialog = new Dialog(MainActivity.getInstance2());
            msgDialog.setContentView(R.layout.popup_message_sync_status);
            TextView textTitle = (TextView) msgDialog.findViewById(R.id.cphm_gen_title);
            TextView textMsg = (TextView) msgDialog.findViewById(R.id.cphm_gen_message_value);
            Button okButton = (Button) msgDialog.findViewById(R.id.button_cphm_gen_message);
            textTitle.setText(MainActivity.getInstance2().getString(R.string.sync_status));
            if (isError) {
                // A device time error is replaced by two localized strings joined with a tab,
                // instead of the raw server text.
                if (message.contains("Invalid Device time")) {
                    textMsg.setText(MainActivity.getInstance2().getString(R.string.device_time_is_incorrect) + "\t" + MainActivity.getInstance2().getString(R.string.please_reset_device_time_to_current_time));
                } else {
                    // Removes the "server_error" and "client_error" markers so that only the rest
                    // of the message is shown.
                    String updatedMessage = message.replaceAll("server_error", "");
                    updatedMessage = updatedMessage.replaceAll("client_error", "");
                    textMsg.setText(updatedMessage);
                }
            } else {
                SessionUtils.putStringPreference("syncEndTime", String.valueOf(System.currentTimeMillis()));
                textMsg.setText(MainActivity.getInstance2().getString(R.string.sync_success));
                MainActivity.getInstance2().updateIncentiveMenuItem();
                AppHelper.deleteOldSyncRecords();
            }
            okButton.setOnClickListener(v -> dismissMessageDialog(msgDialog, v));
            if (isForeground) {
                msgDialog.show();
            }
        } else {
            if (!isError) {
                if (isForeground) {
                    // A new popup is created only when none is showing; the title, cancel and ok
                    // setup below is applied again either way.
                    if (popupDialog == null || !popupDialog.isShowing()) {
                        popupDialog = DialogHelper.instance.showPopup(MainActivity.getInstance2().getString(R.string.sync_success), R.layout.generic_pop_up, false);
                    }
                    popupDialog.findViewById(R.id.cphm_gen_title).setVisibility(View.GONE);
                    popupDialog.findViewById(R.id.button_cancel).setVisibility(View.GONE);
                    popupDialog.findViewById(R.id.button_ok).setOnClickListener(v -> dismissPopupView(v));
                }
                SessionUtils.putStringPreference("syncEndTime", String.valueOf(System.currentTimeMillis()));
                MainActivity.getInstance2().updateIncentiveMenuItem();
                AppHelper.deleteOldSyncRecords();
            }
        }
        MainActivity.getInstance2().updateSyncStatus();
    }

    /**
     * The unused View parameter lets this be called from a click-listener lambda.
     */
    private static void dismissMessageDialog(Dialog progressDialog, View v) {
        progressDialog.dismiss();
    }

    private static void dismissDialog(Dialog progressDialog, View v) {
        progressDialog.dismiss();
    }

    /**
     * Shown when the server reports the user as not eligible; unlike showSyncResult, it is always
     * shown, with no foreground check.
     */
    private void showTxnErrorDialog() {
        final Dialog msgDialog;
        msgDialog = new Dialog(MainActivity.getInstance2());
        msgDialog.setContentView(R.layout.popup_message_sync_status);
        TextView textTitle = (TextView) msgDialog.findViewById(R.id.cphm_gen_title);
        textTitle.setText(MainActivity.getInstance2().getString(R.string.txn_error_title));
        TextView textMsg = msgDialog.findViewById(R.id.cphm_gen_message_value);
        textMsg.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        textMsg.setText(MainActivity.getInstance2().getString(R.string.txn_error_message));
        msgDialog.findViewById(R.id.button_cphm_gen_message).setOnClickListener(v -> dismissDialog(msgDialog, v));
        msgDialog.show();
    }

    private void dismissPopupView(View v) {
        popupDialog.dismiss();
    }

    /**
     * Called by SyncManager as this object's listener, and directly by this class on any failure,
     * including from FixTask's background step; the dialog itself is posted to the UI thread.
     */
    @Override
    public void onSyncResult(boolean isError, String message, boolean isForeground, int resultCode) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Clears the busy flag so that another fix or sync can start.
        SessionUtils.putBooleanPreference("someProcessRunning", false);
        MainActivity.getInstance2().runOnUiThread(() -> showSyncResult(resultCode, isError, message, isForeground));
    }

    /**
     * Starts nothing without a network connection; in that case only the no-internet dialog is
     * shown.
     */
    public void startFix(int resultCode) {
        this.resultCode = resultCode;
        Context mContext = MainActivity.getInstance2().getApplicationContext();
        boolean isConn = AppHelper.isNetworkAvailable(mContext);
        if (isConn) {
            // Not cancelable, so the fix cannot be abandoned midway. It is dismissed by onSyncResult
            // or onPostExecute.
            progressDialog = ProgressDialog.show(MainActivity.getInstance2(), "Txn Data Fix", "Fixing the transaction data, Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            FixTask fixTask = new FixTask();
            fixTask.execute();
        } else {
            AppHelper.showNoInternetDialog(MainActivity.getInstance2());
        }
    }

    /**
     * Runs on FixTask's background thread. The order of steps is: fetch the snapshot, renumber the
     * missing rows, send the recovery log, hide the fix menu item, then start an incremental sync.
     */
    private void recoverTransactions(String errorCode, String userId) throws JSONException, SQLException {
        String errorJson = syncClient.fetchSnapshot(AppHelper.getSubcenter().getId(), userId, errorCode);
        // A response containing "server_error" is reported as an error, and nothing local is
        // changed.
        if (errorJson.contains("server_error")) {
            onSyncResult(true, errorJson, true, resultCode);
            return;
        }
        List<individual_txn_mgmt> totalRecordsToBeRecovered;
        List<String> successTxnList = new ArrayList<>();
        RuntimeExceptionDao<individual_txn_mgmt, Integer> indTxnTableRDao = MainActivity.getInstance2().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao();
        // Builds the recovery log that is sent after the renumbering; its status and details
        // depend on whether any rows were found.
        JSONObject mainRecoveryObject = new JSONObject();
        JSONObject payloadObject = new JSONObject();
        mainRecoveryObject.put("user_id", userId);
        mainRecoveryObject.put("subcenter_id", AppHelper.getSubcenter().getId());
        mainRecoveryObject.put("recovery_start_time", TelemetryEncoder.currentTimestamp());
        // Throws JSONException when the response lacks ind_txn_mgmt, and the caller reports it
        // through onSyncResult.
        JSONObject responseObject = new JSONObject(errorJson);
        JSONObject indTxnMgmtObject;
        indTxnMgmtObject = responseObject.getJSONObject("ind_txn_mgmt");
        // Each key of ind_txn_mgmt is an id the server already holds, and only those rows are
        // excluded from renumbering.
        Iterator<String> keys = indTxnMgmtObject.keys();
        while (keys.hasNext()) {
            successTxnList.add(keys.next());
        }
        totalRecordsToBeRecovered = queryUnrecoveredTxns(indTxnTableRDao, successTxnList, userId);
        // If no rows are missing, the current maximum is written back unchanged, which also
        // creates the user's tablet_txn_mgmt row when there is none, and the log status is
        // "failed".
        if (totalRecordsToBeRecovered != null && totalRecordsToBeRecovered.size() > 0) {
            payloadObject.put("no_of_records", totalRecordsToBeRecovered.size());
            payloadObject.put("no_of_new_indv", assignGlobalTxnNumbers(totalRecordsToBeRecovered, userId));
            mainRecoveryObject.put("recovery_status", "success");
        } else {
            int lastTxnAssigned = AppHelper.getMaxGlobalTxnNum(userId);
            updateMaxGlobalTxn(userId, lastTxnAssigned);
            mainRecoveryObject.put("recovery_status", "failed");
            payloadObject.put("fail_reason", "no records to fix");
        }
        mainRecoveryObject.put("recovery_end_time", TelemetryEncoder.currentTimestamp());
        // The details object is nested as a JSON string rather than as an object.
        mainRecoveryObject.put("other_detail", payloadObject.toString());
        syncClient.sendRecoveryLog(String.valueOf(mainRecoveryObject), errorCode, userId);
        // After the log is sent, both preferences are set so the fix menu item stays hidden and
        // the next check does not take the defaultTxnError path; hiding the item has to run on the
        // UI thread.
        SessionUtils.putBooleanPreference("hide_txn_fix_menu", true);
        SessionUtils.putBooleanPreference("defaultTxnError", false);
        MainActivity.getInstance2().runOnUiThread(() -> BaseActivity.getInstance().hideTxnFixItem());
        // Both the sync error and the certificate error callbacks are reported through
        // onSyncResult as foreground errors with the stored resultCode.
        syncClient.startIncrementalSync(ConfigApiManager.SyncTrigger.FIX_TRANSACTION, "M", false, new SyncManager.SyncErrorListener() {
            @Override
            public void onSyncError(String message) {
                onSyncResult(true, message, true, resultCode);
            }


            @Override
            public void onCertificateError(String message) {
                onSyncResult(true, message, true, resultCode);
            }
        });
    }

    private void showTxnError() {
        showTxnErrorDialog();
    }

    /**
     * Chooses the route: "defaultTxnError" skips the server eligibility question and recovers at
     * once; otherwise local numbers and counts are sent to the server, and its is_eligible answer
     * decides between recovery and the error dialog.
     */
    private void runEligibilityCheck() {
        final String userId = MainActivity.getInstance2().getAppUserId();
        // The district's state id, as text, is passed as errorCode to every server call made
        // during the fix.
        final String errorCode = String.valueOf(AppHelper.getDistrict().getState_id().getId());
        List<tablet_txn_mgmt> currentTxnData = new ArrayList<>();
        long totalIndCount = 0;
        long totalRecordCount = 0;
        // The SyncManager receives the progress dialog that startFix created.
        if (syncClient == null) {
            syncClient = new SyncManager(progressDialog, MainActivity.getInstance2());
            syncClient.setListener(this);
        }
        if (SessionUtils.getBooleanPreference("defaultTxnError")) {
            JSONObject requestObject = new JSONObject();
            JSONArray requestArray = new JSONArray();
            try {
                requestObject.put("user", userId);
                requestObject.put("isEligible", true);
                requestArray.put(requestObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The eligibility request is sent even if building the JSON failed, in which case the
            // array may be empty.
            syncClient.makeEligible(String.valueOf(requestArray), errorCode, userId);
            try {
                recoverTransactions(errorCode, userId);
            } catch (JSONException | SQLException e) {
                onSyncResult(true, e.getMessage(), true, resultCode);
            }
        } else {
            RuntimeExceptionDao<tablet_txn_mgmt, Integer> txnTableRDao = MainActivity.getInstance2().getDatabaseHelper().getTxnRuntimeExceptionDao();
            RuntimeExceptionDao<individual, Integer> indTableRDao =  MainActivity.getInstance2().getDatabaseHelper().getIndividualRuntimeExcetionDao();
            RuntimeExceptionDao<individual_txn_mgmt, Integer> indTxnTableRDao = MainActivity.getInstance2().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao();
            // If a query fails, the error is only printed; the list stays empty and the counts
            // stay 0, and the request is still sent.
            try {
                currentTxnData = txnTableRDao.query(txnTableRDao.queryBuilder().where().eq("txn_user_id", userId).prepare());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                totalIndCount = indTableRDao.queryBuilder().where().eq("created_user", userId).countOf();
                totalRecordCount = indTxnTableRDao.queryBuilder().where().eq("txn_user_id", userId).countOf();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            int localTxnTableTxn = AppHelper.getMaxGlobalTxnNum(userId);
            JSONObject requestObject = new JSONObject();
            try {
                // ttmGtn is the global number from the user's first tablet_txn_mgmt row, or 0 when
                // there is none; itmGtn comes from getMaxGlobalTxnNum.
                if (currentTxnData != null && currentTxnData.size() > 0) {
                    requestObject.put("ttmGtn", currentTxnData.get(0).getGlobal_txn_num());
                } else {
                    requestObject.put("ttmGtn", 0);
                }
                requestObject.put("itmGtn", localTxnTableTxn);
                requestObject.put("indCount", totalIndCount);
                requestObject.put("recordCount", totalRecordCount);
                requestObject.put("subcenterId", AppHelper.getSubcenter().getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String eligibilityJson = syncClient.checkEligibility(requestObject, errorCode, userId);
            if (!eligibilityJson.contains("server_error")) {
                try {
                    JSONObject responseObject = new JSONObject(eligibilityJson);
                    // optBoolean returns false when is_eligible is missing or not a boolean, so
                    // such a response leads to the error dialog.
                    boolean isEligible = responseObject.optBoolean("is_eligible");
                    if (isEligible) {
                        recoverTransactions(errorCode, userId);
                    } else {
                        // The dialog is shown without calling onSyncResult. onPostExecute still
                        // clears the busy flag and the progress dialog.
                        MainActivity.getInstance2().runOnUiThread(() -> showTxnError());
                    }
                } catch (JSONException | SQLException e) {
                    onSyncResult(true, e.getMessage(), true, resultCode);
                }
            } else {
                onSyncResult(true, eligibilityJson, true, resultCode);
            }
        }
    }

    /**
     * Updates the user's first tablet_txn_mgmt row. If there is none, or the query failed, it
     * builds a new row with the user, the subcenter and a cphm_id_count of 0. createOrUpdate then
     * stores the row either way.
     */
    private void updateMaxGlobalTxn(String userId, int lastTxnAssigned) {
        RuntimeExceptionDao<tablet_txn_mgmt, Integer> txnTableRDao = MainActivity.getInstance2().getDatabaseHelper().getTxnRuntimeExceptionDao();
        List<tablet_txn_mgmt> txnDataList;
        try {
            txnDataList = txnTableRDao.query(txnTableRDao.queryBuilder().where().eq("txn_user_id", userId).prepare());
        } catch (SQLException e) {
            txnDataList = null;
            e.printStackTrace();
        }
        tablet_txn_mgmt currentTxnData = new tablet_txn_mgmt();
        if (txnDataList != null && txnDataList.size() > 0) {
            currentTxnData = txnDataList.get(0);
        } else {
            currentTxnData.setTxn_user_id(userId);
            currentTxnData.setSubcenter_id(AppHelper.getSubcenter());
            currentTxnData.setCphm_id_count(0L);
        }
        currentTxnData.setGlobal_txn_num(lastTxnAssigned);
        txnTableRDao.createOrUpdate(currentTxnData);
    }

    /**
     * Runs runEligibilityCheck off the UI thread, stops the idle timer while it runs and tidies up
     * afterwards.
     */
    public class FixTask extends AsyncTask<Void, Void, Void> {
        /**
         * Records whether this task set the busy flag, so onPostExecute never clears a flag owned
         * by another process.
         */
        private boolean startedWork = false;

        @Override
        protected Void doInBackground(Void... params) {
            // Skips the work when the flag is already set. onPostExecute clears the flag only when
            // this task set it.
            if (!SessionUtils.getBooleanPreference("someProcessRunning")) {
                SessionUtils.putBooleanPreference("someProcessRunning", true);
                startedWork = true;
                runEligibilityCheck();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The idle timer is cancelled here on the UI thread before the work starts, and
            // onPostExecute restarts it.
            IdleTimeoutService.idleTimer.cancel();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Covers paths that never call onSyncResult, such as the not-eligible dialog or a
            // skipped run.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (startedWork) {
                SessionUtils.putBooleanPreference("someProcessRunning", false);
            }
            IdleTimeoutService.idleTimer.start();
        }
    }
}
