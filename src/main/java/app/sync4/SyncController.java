/*
 * Runs one sync pass and reports how it ends to a SyncListener. startSync resets the shared
 * parameter map and shows a progress dialog unless isPostSync is set. It then builds an anonymous
 * SyncStateStore whose callbacks give a SyncRunner its configuration, auth headers and parameters,
 * and turn progress, failure and completion signals into dialog updates, trigger-control writes
 * and listener calls. The failure and no-network paths call the listener directly, and the
 * completion path calls it from finishSync, so setListener must come before startSync. setSilent
 * only changes the flag passed with each result.
 */
package app.sync4;

import app.autofill.TableKeyColumns;
import app.network.ApiClient;
import app.sync3.SyncListener;
import app.util.AppHelper;
import app.util.SessionUtils;
import kotlin.Unit;
import net.sqlcipher.database.SQLiteDatabase;
import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.choaddtreatment.App;
import org.daldanex.ncd.choaddtreatment.model.ConfigAPIResponse;
import org.daldanex.ncd.common.ormlite.TriggerOperations;
import sync.SyncConfig;
import sync.SyncParams;
import sync.SyncStateStore;
import app.time.TimeUtils;
import runner.SyncRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncController {

    private SyncListener listener;
    /**
     * Only clearUpdatedIndividualSyncs is used here, on successful completion.
     */
    private final IncrementalSyncUtils progress = new IncrementalSyncUtils();
    private final SyncDialogManager dialogs = new SyncDialogManager();
    private String syncMessage = "";

    /**
     * Passed unchanged as the third argument of each onSyncResult call; it stays true until
     * setSilent changes it.
     */
    private boolean silent = true;
    private String userKey = "";
    /**
     * Holds isPostSync and is read by getParams each time SyncParams is built.
     */
    private boolean syncFinished = false;
    private String tag = SyncController.class.getSimpleName();
    /**
     * Reused across calls: cleared at every start, filled with key columns only for a non-post
     * sync, and handed by reference into SyncParams.
     */
    private HashMap<String, String> params = new HashMap<>();

    public void setListener(SyncListener listener) {
        this.listener = listener;
    }

    /**
     * flag is stored in userKey and also passed into SyncParams; configAPIResponse supplies the
     * retry gap, maximum retries, preparation rounds and bucket sizes, which getParams reads only
     * when it is called.
     */
    public void startSync(Boolean isPostSync, ConfigAPIResponse configAPIResponse, String  flag) {
        userKey = flag;
        syncFinished = isPostSync;

        // Clearing first keeps key columns from an earlier non-post sync out of a later post sync.
        params.clear();

        if(!isPostSync){
            params.putAll(TableKeyColumns.keyColumns());
        }

        // Fetched once and shared by the store's trigger-control writes and by the SyncConfig.
        SQLiteDatabase db = MainActivity.getInstance2().getDatabaseHelper().getdbInstance();

        if(!isPostSync){
            dialogs.showProgress();
        }
        
        // Each store has its own completed and failed flags, so the success and failure handlers
        // do their work at most once per startSync call, even if signalled again.
        SyncStateStore syncStateStore = new SyncStateStore() {
            boolean completed = false;
            boolean failed = false;

            // Closes progress, refreshes the visible fragment and reports success (first argument
            // false, no tables); it returns null because it serves as the body of a lambda that
            // must yield a kotlin Unit.
            private Unit finishSync() {
                dialogs.dismissProgress();
                MainActivity.getInstance2().refreshCurrentFragment();
                listener.onSyncResult(false, "", silent,1);
                return null;
            }

            @Override
            public void reset() {
                // Only non-post syncs show the in-progress text at 0 percent, but the START event
                // is posted in both modes.
                if (!isPostSync) {
                    syncMessage = MainActivity.getInstance2().getResources().getString(R.string.sync_in_progress_new);
                    dialogs.updateProgress(syncMessage, 0);
                }
                dialogs.updateSyncStatus(SyncEvents.START_EVENT);
            }

            @Override
            public void putAll(Map<String, String> map) {
                // Only the keys are used: each table name triggers a search-index refresh, and the
                // values are ignored.
                for (String table : map.keySet()) {
                    MainActivity.getInstance2().refreshSearchIndex(table);
                }
            }

            @Override
            public boolean isSynced(String ids) {
                // Reports every push as successful whatever ids are passed.
                dialogs.updateSyncStatus(SyncEvents.PUSH_SUCCESS_EVENT);
                return true;
            }

            @Override
            public SyncParams getParams() {

                // Built fresh on each call, so it sees the current params map, syncFinished value
                // and warning_count preference.
                return new SyncParams.Builder(configAPIResponse.getPolling().getRetryTimeGap(), configAPIResponse.getPolling().getMaxRetry(),
                        configAPIResponse.getMaxPreparationRounds(), null, configAPIResponse.getMetadataBucketSize(), configAPIResponse.getIncrementalDataBucketSize()
                        , flag, syncFinished, params, SessionUtils.getIntPreference("warning_count")).build();
            }

            @Override
            public void putString(String tables, String reasons) {
                // Failure handling: the first call re-enables trigger control, posts the failure
                // event, replaces progress with an error showing reasons, and reports failure with
                // the failing tables; later calls do nothing.
                if (!failed) {
                    failed = true;

                    TriggerOperations.INSTANCE.updateTriggerControl(db, "true");

                    dialogs.updateSyncStatus(SyncEvents.FAILURE_EVENT);
                    dialogs.dismissProgress();
                    dialogs.showSyncError(reasons, 3);
                    listener.onSyncResult(true, tables, silent,1);
                }
            }

            @Override
            public Map<String, String> getAll() {
                // The header is signed over the same stateKey-userName identity that getConfig
                // passes to SyncConfig.
                Map<String, String> headers = new HashMap<>();
                // The auth header and its date come back joined by '@'
                String hmacAuthHeader = AppHelper.generateHmacHeader((SessionUtils.getStringPreference("stateKey") + "-" + SessionUtils.getStringPreference("userName")));
                String[] split = hmacAuthHeader.split("@");
                headers.put("Authorization", split[0]);
                headers.put("Date", split[1]);
                return headers;
            }

            @Override
            public SyncConfig getConfig() {
                Map<String, String> stateParams = new HashMap<>();
                stateParams.put("stateCode", SessionUtils.getStringPreference("stateKey"));
                List<Long> longList = new ArrayList<Long>();
                // SCKey is stored as a string and parsed into a one-element Long list, so it must
                // hold a number or Long.valueOf throws.
                longList.add(Long.valueOf(SessionUtils.getStringPreference("SCKey")));
                SyncConfig syncConfig = new SyncConfig.Builder(
                         MainActivity.getInstance2().getApplicationContext(),
                         MainActivity.getInstance2(),App.getInstance().getBaseUrl(),
                        stateParams,
                        (SessionUtils.getStringPreference("stateKey") + "-" + SessionUtils.getStringPreference("userName")),longList,db,
                        new ApiClient(App.getInstance().getBaseUrl()).provideRetrofit(),"74",
                        "staging"
                ).build();

                return syncConfig;
            }

            @Override
            public void setStatus(int progress, String string, String errorCode) {
                // A non-empty errorCode shows a toast but does not stop the progress update below.
                if (!errorCode.isEmpty()) {
                    dialogs.showErrorToast(errorCode);
                }
                if (!isPostSync) {
                    // A progress of 40 or more shows the downloading text and anything lower shows
                    // the uploading text, e.g. 25 reads as uploading and 40 as downloading.
                    String progressMsg = progress >= 40 ? MainActivity.getInstance2().getResources().getString(R.string.downloading_data) :
                            MainActivity.getInstance2().getResources().getString(R.string.uploading_data);
                    dialogs.updateProgress(progressMsg, progress);
                }


                // Only the exact value 90 matches; completion and failure also re-enable trigger
                // control.
                if (progress == 90){
                    TriggerOperations.INSTANCE.updateTriggerControl(db, "true");
                }

            }

            @Override
            public void remove(String key) {
                // Completion handling: the first call re-enables triggers, posts success, clears
                // the tracked individual syncs and stamps the last sync time, then runs finishSync
                // under the current user; later calls and the key argument are ignored.
                if (!completed) {
                    completed = true;

                    TriggerOperations.INSTANCE.updateTriggerControl(db, "true");

                    dialogs.updateSyncStatus(SyncEvents.SUCCESS_EVENT);
                    progress.clearUpdatedIndividualSyncs();

                    TimeUtils.updateLastSyncTime();
                    
                    MainActivity.getInstance2().getSearchViewModel().runWithUser(AppHelper.getCurrentUser(), () -> {
                        return finishSync();
                    });
                }
            }
        };


        // Without a network the runner never starts. The progress dialog is closed, the error
        // dialog is shown and the listener receives a failure with no tables.
        if (AppHelper.isNetworkAvailable(MainActivity.getInstance2().getApplicationContext())) {
            // The runner gets the store and reaches the UI and database only through its
            // callbacks.
            new SyncRunner(syncStateStore).execute();
        } else {
            dialogs.dismissProgress();
            dialogs.showErrorDialog(MainActivity.getInstance2().getString(R.string.network_error),
                    MainActivity.getInstance2().getString(R.string.internet_not_available), "", 3);
            listener.onSyncResult(true, "", silent,1);
        }
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }
}
