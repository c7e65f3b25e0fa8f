/*
 * Background worker that runs an incremental sync only when enough time has passed since the last
 * successful sync. It reads the last success time and the cut-off from session preferences,
 * requests a sync token for the state and user pair, and reacts to the token result. A certificate
 * error flags the app as upgraded and clears the stored PIN. Any other outcome, and any exception,
 * ends in failure.
 */
package org.daldanex.ncd.base_asha.autosync;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.sync3.SyncManager;

import app.util.ConfigApiManager;
import app.util.SessionUtils;
import app.util.AppHelper;

import app.time.TimeUtils;

public class SyncDataWorker extends Worker {


    public SyncDataWorker(Context context, WorkerParameters params) {
        super(context, params);
    }
    @Override
    public void onStopped() {
        super.onStopped();
    }
    @Override
    public Result doWork() {
        try {
            // Must hold a number in text form; if it is missing or not numeric, the parse throws
            // and the catch below returns failure.
            String lastSyncTime = SessionUtils.getStringPreference("lastSyncSuccessTime");
            long syncTimeDifference = TimeUtils.getTimeDifference(Long.parseLong(lastSyncTime),System.currentTimeMillis());
            long repeatIntervalTime = (long) SessionUtils.getIntPreference("state_auto_sync_cut_off_time");
            // A cut-off of zero or less turns auto sync off. Example: a difference of 30 with a
            // cut-off of 15 proceeds, while 10 with 15 returns failure.
            if (syncTimeDifference >= repeatIntervalTime && repeatIntervalTime>0) {
                String stateId = SessionUtils.getStringPreference("stateKey");
                String userName = SessionUtils.getStringPreference("userName");
                // Token key joins the two preferences with a hyphen, e.g. state "7" and user "u1"
                // give "7-u1".
                String stateForSync = stateId + "-" + userName;
                SyncManager syncManager =new SyncManager(null,getApplicationContext());
                String syncResult = syncManager.generateSyncToken(stateForSync);
                // Read before the cert_error branch can set it, so it holds the value stored
                // before this run.
                boolean isUpgraded = SessionUtils.getBooleanPreference("isUpgraded");
                if(syncResult.contains("cert_error")){
                    // certificate error: flag as upgraded and clear the stored PIN
                    SessionUtils.putBooleanPreference("isUpgraded",true);
                    SessionUtils.removePreference("userPin");
                }else {
                    // Sync runs only when the result contains "Success" and the app is not flagged
                    // as upgraded; an upgraded flag blocks every later run until it is cleared.
                    if (syncResult.contains("Success")) {
                        if(!isUpgraded) {
                            syncManager.startIncrementalSync(ConfigApiManager.SyncTrigger.SYNC_DATA_WORKER,"A",false, null);
                            AppHelper.deleteOldSyncRecords();
                            return Result.success();
                        }
                    }
                }
                return Result.failure();
            }
            return Result.failure();
        } catch (Throwable exp) {
            return Result.failure();
        }
    }
}
