/*
 * Shows counts of screenings per disease, split into those created by the current user and the
 * overall total. It also shows push and pull sync counts, the last failure reason and the last
 * sync time, with a button that starts a sync. onCreateView calls setupViews, which finds the
 * views, writes the last-sync label at once and starts SyncStatusTask. The task shows a progress
 * dialog, runs loadCounts on a background thread, then writes the results to the views on the main
 * thread. The count fields and failReason carry the results between the two steps.
 */
package app.dashboard;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.help.LandingFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;

import app.util.AppHelper;
import app.util.SessionUtils;

public class SyncStatusFragment extends Fragment {

    /**
     * Assigned in setupViews and used by loadCounts for raw SQL. setupViews therefore starts the
     * task only after assigning it.
     */
    private SQLiteDatabase database;
    private TextView hypertensionSelfView, diabetesSelfView, oralSelfView, breastSelfView, cervicalSelfView, hypertensionTotalView, diabetesTotalView, oralTotalView, breastTotalView, cervicalTotalView, pushSuccessView, pushFailedView, pullSuccessView, pullFailedView, lastSyncView, failReasonView;
    /**
     * The sync button of this instance's view.
     */
    private Button syncButton;
    private ProgressDialog progressDialog;
    private String userId;
    /**
     * "Self" counts are screenings created by userId and "Other" counts are those created by
     * anyone else. Each total view shows the sum of its pair.
     */
    private int hypertensionSelfCount, diabetesSelfCount, oralSelfCount, breastSelfCount, cervicalSelfCount, hypertensionOtherCount, diabetesOtherCount, oralOtherCount, breastOtherCount, cervicalOtherCount, pushSuccessCount, pushFailedCount, pullSuccessCount, pullFailedCount;
    private String failReason;
    View rootView;

    /**
     * loadCounts zeroes every count again before querying, so these starting values matter only if
     * a field is read before the first load finishes.
     */
    public SyncStatusFragment() {
        database = null;
        userId = "";
        hypertensionSelfCount = diabetesSelfCount = oralSelfCount = breastSelfCount = cervicalSelfCount = hypertensionOtherCount = diabetesOtherCount = oralOtherCount = breastOtherCount = cervicalOtherCount = pushSuccessCount = pushFailedCount = pullSuccessCount = pullFailedCount = 0;
        failReason = "";
    }


    private void setupViews(View rootView) {
        this.rootView = rootView;
        database = MainActivity.getInstance2().getDatabaseHelper().getdbInstance();
        // Captured once here and bound as the query argument in both screening queries, so a
        // change of user takes effect only when the view is created again.
        userId = AppHelper.getCurrentUser().getId();
        syncButton = (Button) rootView.findViewById(R.id.buttonSyncService);
        syncButton.setOnClickListener(new View.OnClickListener() {

                                          public void onClick(View v) {
                                              SyncStatusFragment.onSyncClicked(v);
                                          }
                                      }
        );

        // lastSyncTime is read as epoch milliseconds and formatted day first in 12-hour form with
        // an AM/PM marker. The label is set here directly, not by the task.
        long lastSync = SessionUtils.getLongPreference("lastSyncTime");
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm aa");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastSync);
        String dateString = dateFormat.format(calendar.getTime());
        lastSyncView = rootView.findViewById(R.id.last_sync_label);
        // The label is the sync_not_completed string followed by a space and the formatted time.
        lastSyncView.setText(MainActivity.getInstance2().getString(org.daldanex.ncd.anm.staging.R.string.sync_not_completed) + " " + dateString);
        hypertensionSelfView = (TextView) rootView.findViewById(R.id.textview_hypertension_current_self);
        diabetesSelfView = (TextView) rootView.findViewById(R.id.textview_diabetes_current_self);
        oralSelfView = (TextView) rootView.findViewById(R.id.textview_oral_current_self);
        breastSelfView = (TextView) rootView.findViewById(R.id.textview_breast_current_self);
        cervicalSelfView = (TextView) rootView.findViewById(R.id.textview_cervical_current_self);
        hypertensionTotalView = (TextView) rootView.findViewById(R.id.textview_hypertension_current_total);
        diabetesTotalView = (TextView) rootView.findViewById(R.id.textview_diabetes_current_total);
        oralTotalView = (TextView) rootView.findViewById(R.id.textview_oral_current_total);
        breastTotalView = (TextView) rootView.findViewById(R.id.textview_breast_current_total);
        cervicalTotalView = (TextView) rootView.findViewById(R.id.textview_cervical_current_total);

        pushSuccessView = (TextView) rootView.findViewById(R.id.textview_ind_push_success);
        pushFailedView = (TextView) rootView.findViewById(R.id.textview_ind_push_failed);
        pullSuccessView = (TextView) rootView.findViewById(R.id.textview_ind_pull_success);
        pullFailedView = (TextView) rootView.findViewById(R.id.textview_ind_pull_failed);
        failReasonView = (TextView) rootView.findViewById(R.id.textview_fail_reason);


        // Started last so every view field is assigned before onPostExecute writes to it.
        // doInBackground ignores the argument.
        new SyncStatusTask().execute(0l);
    }


    private class SyncStatusTask extends AsyncTask<Long, Void, Cursor> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses MainActivity.getInstance2() as the dialog's context. The dialog is cancelable,
            // so a back press can close it before the counts arrive.
            progressDialog = new ProgressDialog(MainActivity.getInstance2());
            progressDialog.setTitle(MainActivity.getInstance2().getResources().getString(R.string.please_wait));
            progressDialog.setMessage(MainActivity.getInstance2().getResources().getString(R.string.loading));
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected Cursor doInBackground(final Long... params) {
            // Runs off the main thread and returns null. The results travel through the fragment's
            // fields, and AsyncTask makes what doInBackground wrote visible to onPostExecute.
            loadCounts();
            return null;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);

            hypertensionSelfView.setText((hypertensionSelfCount + ""));
            diabetesSelfView.setText((diabetesSelfCount + ""));
            oralSelfView.setText(((oralSelfCount + "")));
            breastSelfView.setText((breastSelfCount + ""));
            cervicalSelfView.setText((cervicalSelfCount + ""));
            // Each total is self plus other for the same disease, e.g. 4 own hypertension
            // screenings and 6 by others show 10.
            hypertensionTotalView.setText((Integer.toString(hypertensionSelfCount + hypertensionOtherCount)));
            diabetesTotalView.setText((Integer.toString(diabetesSelfCount + diabetesOtherCount)));
            oralTotalView.setText((Integer.toString(oralSelfCount + oralOtherCount)));
            breastTotalView.setText((Integer.toString(breastSelfCount + breastOtherCount)));
            cervicalTotalView.setText((Integer.toString(cervicalSelfCount + cervicalOtherCount)));

            // The shown failure figure is failed minus success, floored at zero. With push_failed
            // 5 and push_success 3 it shows 2; with push_failed 2 and push_success 3 the
            // difference is -1 and it shows 0. The success figures are shown as stored.
            int config_push_failed = (pushFailedCount - pushSuccessCount);
            int config_pull_failed = (pullFailedCount - pullSuccessCount);

            pushSuccessView.setText(Integer.toString(pushSuccessCount));
            pushFailedView.setText(Integer.toString(config_push_failed < 0 ? 0 : config_push_failed));
            pullSuccessView.setText(Integer.toString(pullSuccessCount));
            pullFailedView.setText((Integer.toString(config_pull_failed < 0 ? 0 : config_pull_failed)));
            failReasonView.setText(failReason != null ? failReason : "");

            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The dialog's window is already gone with its activity.
            }
        }
    }


    /**
     * Builds a new LandingFragment that is never attached to the screen and calls triggerSync("M")
     * on it. The counts here are reloaded only when this view is created again.
     */
    private static void onSyncClicked(View rootView) {
        LandingFragment landingFragment = new LandingFragment();
        landingFragment.triggerSync("M");
    }


    private void loadCounts() {
        // Every count is reset first, so a disease with no rows in this run reads 0 instead of
        // keeping an earlier value.
        hypertensionSelfCount = diabetesSelfCount = oralSelfCount = breastSelfCount = cervicalSelfCount = hypertensionOtherCount = diabetesOtherCount = oralOtherCount = breastOtherCount = cervicalOtherCount = pushSuccessCount = pushFailedCount = pullSuccessCount = pullFailedCount = 0;
        // Counts distinct screening ids per screening_type_id for screenings created by the
        // current user. A row is dropped when the individual or the screening has IND_STATE 2. The
        // explicit IS NULL test is needed because NULL <> 2 is not true in SQL, so rows without a
        // state would otherwise fall out.
        String countSelfQueryActive = "SELECT screening_type_id,count(distinct screening.id) as cancerCount" +
                " FROM screening,individual i" +
                " WHERE individual_id=i.id AND screening.CREATED_USER=? AND " +
                "(i.IND_STATE <> " + 2 + " or i.IND_STATE is NULL)" + "AND " +
                " (screening.IND_STATE <> " + 2 + " or screening.IND_STATE is NULL)" +
                " GROUP BY screening.screening_type_id";

        Cursor cursorSelfActive = database.rawQuery(countSelfQueryActive, new String[]{String.valueOf(userId)});
        if (cursorSelfActive != null && cursorSelfActive.moveToFirst()) {
            do {
                // A NULL type id is skipped instead of being read as a number. Each other id is
                // compared with the codes in AppHelper.diseaseCodes, and a type matching none of
                // the five names adds to no count.
                if (cursorSelfActive.getString(cursorSelfActive.getColumnIndexOrThrow("screening_type_id")) != null) {
                    if (cursorSelfActive.getInt(cursorSelfActive.getColumnIndexOrThrow("screening_type_id")) == AppHelper.diseaseCodes.get("Breast")) {
                        breastSelfCount = cursorSelfActive.getInt(cursorSelfActive.getColumnIndexOrThrow("cancerCount"));
                    } else if (cursorSelfActive.getInt(cursorSelfActive.getColumnIndexOrThrow("screening_type_id")) == AppHelper.diseaseCodes.get("Cervical")) {
                        cervicalSelfCount = cursorSelfActive.getInt(cursorSelfActive.getColumnIndexOrThrow("cancerCount"));
                    } else if (cursorSelfActive.getInt(cursorSelfActive.getColumnIndexOrThrow("screening_type_id")) == AppHelper.diseaseCodes.get("Oral")) {
                        oralSelfCount = cursorSelfActive.getInt(cursorSelfActive.getColumnIndexOrThrow("cancerCount"));
                    } else if (cursorSelfActive.getInt(cursorSelfActive.getColumnIndexOrThrow("screening_type_id")) == AppHelper.diseaseCodes.get("Hypertension")) {
                        hypertensionSelfCount = cursorSelfActive.getInt(cursorSelfActive.getColumnIndexOrThrow("cancerCount"));
                    } else if (cursorSelfActive.getInt(cursorSelfActive.getColumnIndexOrThrow("screening_type_id")) == AppHelper.diseaseCodes.get("Diabetes")) {
                        diabetesSelfCount = cursorSelfActive.getInt(cursorSelfActive.getColumnIndexOrThrow("cancerCount"));
                    }
                }
            } while (cursorSelfActive.moveToNext());
        }

        cursorSelfActive.close();

        // The same count as the self query with the creator test inverted. A screening whose
        // CREATED_USER is NULL matches neither = nor <>, so it appears in no total.
        String countOtherQueryActive = "SELECT screening_type_id,count(distinct screening.id) as cancerCount" +
                " FROM screening,individual i" +
                " WHERE individual_id=i.id AND screening.CREATED_USER <> ? AND " +
                "(i.IND_STATE <> " + 2 + " or i.IND_STATE is NULL)" + " AND " +
                "(screening.IND_STATE <> " + 2 + " or screening.IND_STATE is NULL)" +
                " GROUP BY screening.screening_type_id";

        Cursor cursorOtherActive = database.rawQuery(countOtherQueryActive, new String[]{String.valueOf(userId)});
        if (cursorOtherActive != null && cursorOtherActive.moveToFirst()) {
            do {
                if (cursorOtherActive.getString(cursorOtherActive.getColumnIndexOrThrow("screening_type_id")) != null) {
                    if (cursorOtherActive.getInt(cursorOtherActive.getColumnIndexOrThrow("screening_type_id")) == AppHelper.diseaseCodes.get("Breast")) {
                        breastOtherCount = cursorOtherActive.getInt(cursorOtherActive.getColumnIndexOrThrow("cancerCount"));
                    } else if (cursorOtherActive.getInt(cursorOtherActive.getColumnIndexOrThrow("screening_type_id")) == AppHelper.diseaseCodes.get("Cervical")) {
                        cervicalOtherCount = cursorOtherActive.getInt(cursorOtherActive.getColumnIndexOrThrow("cancerCount"));
                    } else if (cursorOtherActive.getInt(cursorOtherActive.getColumnIndexOrThrow("screening_type_id")) == AppHelper.diseaseCodes.get("Oral")) {
                        oralOtherCount = cursorOtherActive.getInt(cursorOtherActive.getColumnIndexOrThrow("cancerCount"));
                    } else if (cursorOtherActive.getInt(cursorOtherActive.getColumnIndexOrThrow("screening_type_id")) == AppHelper.diseaseCodes.get("Hypertension")) {
                        hypertensionOtherCount = cursorOtherActive.getInt(cursorOtherActive.getColumnIndexOrThrow("cancerCount"));
                    } else if (cursorOtherActive.getInt(cursorOtherActive.getColumnIndexOrThrow("screening_type_id")) == AppHelper.diseaseCodes.get("Diabetes")) {
                        diabetesOtherCount = cursorOtherActive.getInt(cursorOtherActive.getColumnIndexOrThrow("cancerCount"));
                    }
                }
            } while (cursorOtherActive.moveToNext());
        }

        cursorOtherActive.close();

        // Reads the sync bookkeeping row stored under TBL_NAME ALL_INDS. If several rows match,
        // each pass overwrites the fields and the last row returned wins. With no row, the counts
        // keep the zeros set at the top of the method and failReason keeps its previous text.
        String getConfig = "SELECT push_success,push_failed,pull_success,pull_failed,fail_reason FROM sync_status WHERE TBL_NAME='ALL_INDS'";

        Cursor cursorConfig = database.rawQuery(getConfig, null);
        if (cursorConfig != null && cursorConfig.moveToFirst()) {
            do {
                // A NULL column is read as 0, or as "" for fail_reason, rather than relying on
                // what getInt returns for NULL.
                pushFailedCount = cursorConfig.getString(cursorConfig.getColumnIndexOrThrow("push_failed")) == null ? 0 : cursorConfig.getInt(cursorConfig.getColumnIndexOrThrow("push_failed"));
                pushSuccessCount = cursorConfig.getString(cursorConfig.getColumnIndexOrThrow("push_success")) == null ? 0 : cursorConfig.getInt(cursorConfig.getColumnIndexOrThrow("push_success"));
                pullFailedCount = cursorConfig.getString(cursorConfig.getColumnIndexOrThrow("pull_failed")) == null ? 0 : cursorConfig.getInt(cursorConfig.getColumnIndexOrThrow("pull_failed"));
                pullSuccessCount = cursorConfig.getString(cursorConfig.getColumnIndexOrThrow("pull_success")) == null ? 0 : cursorConfig.getInt(cursorConfig.getColumnIndexOrThrow("pull_success"));
                failReason = cursorConfig.getString(cursorConfig.getColumnIndexOrThrow("fail_reason")) == null ? "" : cursorConfig.getString(cursorConfig.getColumnIndexOrThrow("fail_reason"));
            } while (cursorConfig.moveToNext());
        }

        cursorConfig.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sync_status, container, false);

        setupViews(view);
        // Calls showSyncReminder(false) on a fresh, unattached LandingFragment each time this view
        // is created.
        new LandingFragment().showSyncReminder(false);

        return view;
    }
}
