/*
 * Syncs the local SQLCipher database with a remote sync service, and also makes the related login,
 * configuration and device-recovery calls. startUploadSync pushes every individual whose
 * transactions are newer than the server's maximum, in chunks of about 1000 records. It then hands
 * over to runFullSync, which pulls the full-refresh tables, repeats pullAndApply until the server
 * lists no changed individuals, and ends with the sync_last step. startIncrementalSync first calls
 * the configuration API and uses its flags to choose between running that sync, handing over to
 * SyncController, or just committing the new configuration. Results are strings in which
 * 'server_error' or 'client_error' marks a failure, with the reason kept in errorMessage for pulls
 * or failureReason for pushes.
 */
package app.sync3;

import app.network.ServerAddress;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.login.IdleTimeoutService;

import logging.ErrorLogger;
import app.log.ResponseError;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.RealResponseBody;

import okio.GzipSource;
import okio.Okio;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.base_asha.autosync.AutoSyncScheduler;
import org.daldanex.ncd.choaddtreatment.model.ConfigAPIResponse;
import org.daldanex.ncd.common.ormlite.TriggerOperations;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.id_mgmt;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.lc_user;
import org.daldanex.ncd.common.ormlite.state;
import org.daldanex.ncd.common.ormlite.sync_status;
import org.daldanex.ncd.common.ormlite.tablet_txn_mgmt;
import org.daldanex.ncd.common.ormlite.updated_individual_sync;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import crypto.KeyManager;
import app.login.LoginFragment;

import app.util.ConfigApiManager;
import app.util.ModuleType;
import app.util.SessionUtils;
import app.util.AppHelper;
import app.util.DialogHelper;

import app.sync4.SyncController;

import app.time.TimeUtils;

public class SyncManager {
    /**
     * Content type of the JSON bodies posted by the sync, push-token, OTP, registration and
     * recovery calls. RequestBody.create with this type encodes the text as UTF-8, as the charset
     * states.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    private static final MediaType OCTET_STREAM_TYPE = MediaType.get("application/octet-stream");
    /**
     * SQLCipher database handle taken from the activity's helper at construction. The raw queries,
     * the per-individual transactions in applyPulledData and the trigger-control updates run on
     * it, while insertOrReplaceRecord and applyTableData fetch a handle again through
     * getdbInstance().
     */
    private final SQLiteDatabase database;
    private final RuntimeExceptionDao<sync_status, Integer> syncStatusDao;
    private final RuntimeExceptionDao<tablet_txn_mgmt, Integer> txnDao;
    private final RuntimeExceptionDao<updated_individual_sync, Integer> updatedIndividualSyncDao;
    private final String baseUrl;
    private final String stagingUrl;
    private final String deviceUniqueId;
    private final Context context;
    private final boolean cancelled;
    private final String logTag = getClass().getSimpleName();
    private final ProgressDialog progressDialog;
    /**
     * Set only by setSyncContext. handleSyncResult passes it to runFullSync as the login flag for
     * the first-time login trigger, where true forces the complete-data pull to be requested as
     * first-time sync.
     */
    private boolean firstTimeSync;
    /**
     * Ids found by queryDistinctIndividualIds for the current upload chunk. buildIndividualPayload
     * reads this field instead of taking an argument, so the same uploadTxnData pass that asked
     * the server for transaction numbers must have filled it.
     */
    private JSONArray pendingIndividualIds = null;
    /**
     * Set to 1 when buildIndividualPayload stopped before packing every pending individual, and 0
     * otherwise. uploadTxnData recurses while it is 1, and on those later chunks it neither resets
     * totalUploads nor resends tablet_txn_mgmt. runFullSync and startUploadSync reset it to 0.
     */
    private int chunked = 0;
    /**
     * Readable reason for the latest pull-side failure; after some successful calls it holds the
     * response text instead. runFullSync hands it to finishSync, which then clears it together
     * with failureReason.
     */
    private String errorMessage;
    /**
     * Push-side counterpart of errorMessage, filled by the upload calls and by fetchMaxGlobalTxn.
     * startUploadSync passes it to finishSync when uploadTxnData fails. Both fields start as the
     * generic sync-failure text set in the constructor.
     */
    private String failureReason;
    /**
     * Progress counters shown in the download and upload messages and written to the ALL_INDS
     * sync_status row. Each pullAndApply round recounts the downloads from individualSyncStatus.
     * startUploadSync resets the uploads, and buildIndividualPayload advances them as it packs
     * each individual.
     */
    private int totalDownloads = 0;
    private int totalUploads = 0;
    private int completedDownloads = 0;
    private int completedUploads = 0;
    /**
     * Raw body of the last fetchMaxGlobalTxn call made by uploadTxnData. After a sync, runFullSync
     * and handleSyncSuccess parse it with Integer.parseInt and compare it with the user's local
     * tablet_txn_mgmt global_txn_num.
     */
    private String serverGlobalTxnNum = "";
    /**
     * Set by postFurtherProcess before SyncController starts. onSyncStepDone acts only while it is
     * true and clears it afterwards, so it forwards a controller result at most once per
     * hand-over.
     */
    private boolean callbackPending;
    /**
     * Maps each individual id to 'Pending' or 'Done', in the order the server first listed them.
     * buildTxnMap adds ids as Pending, applyPulledData marks each committed one Done, and
     * pullAndApply counts the entries for progress. It grows across pull rounds and is cleared
     * only in runFullSync, after the first complete-data pull.
     */
    private final LinkedHashMap<String, String> individualSyncStatus = new LinkedHashMap<>();
    /**
     * Number of rows serialized by cursorToJsonArrayLimit since buildIndividualPayload last reset
     * it. The payload builder compares it with 1000 to decide where to cut a chunk.
     */
    private int recordCount;
    /**
     * Counts TLS handshake and peer-verification failures. Each failure sets the activity flag
     * that sends createHttpClient through configureClient, and the call is retried recursively.
     * Once the count reaches 3, the guarded methods return a certificate-mismatch error without
     * calling. The count is never reset, so every call on this instance shares the same three
     * retries.
     */
    private int certificateErrorCount;
    /**
     * Counts 510 responses that were followed by a successful generateSyncToken and a retry. At 3
     * the guarded methods stop and report 'Unauthorized Exception'. Like the certificate counter,
     * it lasts as long as the instance.
     */
    private int unauthorizedCount;
    private SyncListener listener;
    private String subcenterId;
    private String userId;
    /**
     * Sent URL-encoded with every data-sync request. startUploadSync sets it to the prefix, a dash
     * and a random UUID. runFullSync then sets it from its prefix argument, and startUploadSync
     * passes that same value.
     */
    private String syncIdentifier = "";
    /**
     * Read once from the syncStatusLogin preference at construction. runFullSync writes true to
     * that preference after a successful sync, but this instance keeps the value it read. The flag
     * decides whether the complete-data pull is first-time, whether empty table data counts as
     * success, and whether synced individuals refresh the search index.
     */
    private final boolean isLoginSync;

    /**
     * MainActivity.getInstance2() must already return an activity whose database helper is ready,
     * because the handle and all three DAOs are fetched here. progressDialog may be null, in which
     * case showProgressMessage does nothing. KeyManager is initialised here because pushFcmToken
     * and registerDevice use it for encryption.
     */
    public SyncManager(ProgressDialog progressDialog, Context context) {
        database = MainActivity.getInstance2().getDatabaseHelper().getdbInstance();
        syncStatusDao = MainActivity.getInstance2().getDatabaseHelper().getSyncStatusRuntimeExceptionDao();
        txnDao = MainActivity.getInstance2().getDatabaseHelper().getTxnRuntimeExceptionDao();
        updatedIndividualSyncDao = MainActivity.getInstance2().getDatabaseHelper().getUpdatedIndividualSyncIntegerRuntimeExceptionDao();
        cancelled = false;
        callbackPending = false;
        certificateErrorCount = 0;
        unauthorizedCount = 0;
        deviceUniqueId = MainActivity.getInstance2().getAndroidId();
        this.context = context;
        failureReason = this.context.getResources().getString(R.string.sync_failure);
        errorMessage = context.getResources().getString(R.string.sync_failure);
        this.progressDialog = progressDialog;
        baseUrl = ServerAddress.of("https://sync-api.example");
        stagingUrl = ServerAddress.of("https://sync-api.example");
        isLoginSync = SessionUtils.getBooleanPreference("syncStatusLogin");
        KeyManager.getInstance().init(context);
    }

    /**
     * Turns the CONFIG_API_FTIS preference into the fts value of the configuration request: true
     * gives 1 and false gives 0. onCommit clears that preference once a configuration is saved, so
     * later requests send 0.
     */
    private int getFtsFlag(ConfigApiManager.SyncTrigger trigger) {
        return SessionUtils.getBooleanPreference("CONFIG_API_FTIS") ? 1 : 0;
    }

    /**
     * A previous incr_type of -1 is never sent as is. The first-time login trigger then sends an
     * empty value, so the URL ends in 'incrType=', and every other trigger sends '0'. Any other
     * previous value is sent unchanged; for example, 2 becomes '2'.
     */
    private String getIncrTypeParam(ConfigApiManager.SyncTrigger trigger, int previousIncrType) {
        if (previousIncrType == -1)
            return trigger == ConfigApiManager.SyncTrigger.LOGIN_SCREEN_FIRST_TIME ? "" : "0";
        return String.valueOf(previousIncrType);
    }

    /**
     * Derives a client with newBuilder, which shares the original client's connection pool and
     * dispatcher, and sets the same 20 s connect, 120 s read and 20 s write timeouts.
     */
    private OkHttpClient configureClient(OkHttpClient client) {
        OkHttpClient.Builder builder = client.newBuilder();
        builder.connectTimeout(20L, TimeUnit.SECONDS);
        builder.readTimeout(120L, TimeUnit.SECONDS);
        builder.writeTimeout(20L, TimeUnit.SECONDS);
        return builder.build();
    }

    /**
     * Reads the 'error' member of a JSON object body; for example, {"error":"Sync blocked"} gives
     * 'Sync blocked'. A body that is not a JSON object, or has no such member, makes Gson or the
     * null member throw. Every caller runs this inside its try block, where the exception becomes
     * a server_error result.
     */
    private String extractErrorMessage(String responseBody) {
        return new Gson()
                .fromJson(responseBody, JsonObject.class)
                .get("error")
                .getAsString();
    }

    /**
     * Called from startIncrementalSync when after_incr is set and the previous incr_type was 1. It
     * marks a controller callback as expected before posting, so onSyncStepDone will accept the
     * result. startFurtherProcess is then run on the UI thread through the activity.
     */
    private void postFurtherProcess(ConfigApiManager.SyncTrigger triggerSource, String savePrefix,
                                     ConfigAPIResponse loadConfigResponse, SyncStepListener listener) {
        callbackPending = true;
        MainActivity.getInstance2()
                .runOnUiThread(() -> startFurtherProcess(listener, triggerSource, loadConfigResponse, savePrefix));
    }

    /**
     * Runs the sync itself once the configuration allows it. It switches off the database's
     * trigger control, fetches a fresh sync token for the app user, and lets the token result
     * choose the path. A certificate error or any other failure goes to errorListener, if one is
     * given. Success leads to the upload-then-download sync, or, for the first-time login trigger,
     * straight to runFullSync, which calls commitListener after a successful pull.
     */
    private void handleSyncResult(ConfigApiManager.SyncTrigger trigger, String syncPrefix,
                                  boolean firstTime, SyncStepListener commitListener, SyncErrorListener errorListener) {
        TriggerOperations ops = TriggerOperations.INSTANCE;
        // A stored trigger control of 'true' is set back to 'false' before the sync runs. onCommit
        // later sets it again from the new configuration's incr_type.
        if ("true".equalsIgnoreCase(ops.getTriggerControl(MainActivity.getInstance2().getDatabaseHelper().getdbInstance()))) {
            ops.updateTriggerControl(database, "false");
        }
        String syncTokenResult = generateSyncToken(MainActivity.getInstance2().getAppUserId());
        // generateSyncToken returns 'cert_error' only for an HMAC mismatch on a 401, and it also
        // removes the stored userPin in that case. This test comes before the generic one because
        // 'cert_error' also contains 'error'.
        if (syncTokenResult.equals("cert_error")) {
            if (errorListener != null) errorListener.onCertificateError(syncTokenResult);
        } else if (!syncTokenResult.contains("error")) {
            // Push-token registration is tried only on a first-time run that has not registered
            // yet. Its outcome does not stop the sync.
            if (firstTime && !SessionUtils.getBooleanPreference("fcm_registration")) {
                registerFcmToken();
            }
            // Every trigger except the first-time login uploads first and then downloads. The
            // first-time login goes straight to runFullSync with the fields set by setSyncContext,
            // so setSyncContext must have been called before.
            if (trigger != ConfigApiManager.SyncTrigger.LOGIN_SCREEN_FIRST_TIME) {
                startUploadSync(syncPrefix, commitListener);
            } else {
                runFullSync(userId, subcenterId, syncIdentifier, firstTimeSync, commitListener);
            }
        } else {
            if (errorListener != null) errorListener.onSyncError(syncTokenResult);
        }
    }

    /**
     * Builds the generic pop-up through DialogHelper with errorMessage as its message. It shows
     * the error icon and the title label, hides the cancel button and makes OK dismiss the dialog.
     * Because it touches views, it must run on the UI thread, which showErrorDialog arranges.
     */
    private static void showErrorPopup(String errorMessage, String errorCodeMessage, Context context, String label) {
        Dialog error = DialogHelper.INSTANCE.createDialog(errorMessage, R.layout.generic_pop_up, false);
        ImageView errorIcon = error.findViewById(R.id.error_icon);
        TextView syncerror = error.findViewById(R.id.cphm_gen_title);
        TextView errorcode = error.findViewById(R.id.error_code);
        errorIcon.setVisibility(View.VISIBLE);
        syncerror.setVisibility(View.VISIBLE);
        // The error-code line stays hidden when the code is empty, and showErrorDialog's callers
        // in this class always pass an empty code.
        if (!errorCodeMessage.isEmpty()) {
            errorcode.setVisibility(View.VISIBLE);
        }
        errorIcon.setImageResource(R.drawable.error_icon);
        syncerror.setTextColor(context.getResources().getColor(R.color.generic_title));
        syncerror.setText(label);
        errorcode.setText(context.getResources().getString(R.string.error_code_msg, context.getString(R.string.error_code), errorCodeMessage));
        error.findViewById(R.id.button_cancel).setVisibility(View.GONE);
        error.findViewById(R.id.button_ok).setOnClickListener(v -> error.dismiss());
    }

    /**
     * Receives SyncController's result through the listener set in startFurtherProcess. It does
     * nothing unless postFurtherProcess marked a callback as pending, and it clears the mark
     * afterwards, so repeated or late results are dropped. The result goes to the SyncListener
     * with the same success flag, message and incr type.
     */
    private void onSyncStepDone(SyncStepListener commitListener, boolean success, String message, boolean fatal, int incrType) {
        if (callbackPending) {
            if (listener != null)
                listener.onSyncResult(success, message, success ? false : fatal, incrType);
            // Only a failed controller result commits the new configuration here. onFinish also
            // runs when the configuration requires registration or enforces first-time sync.
            if (!success) {
                if (commitListener != null && commitListener.needsFurtherProcess()) {
                    commitListener.onCommit();
                    commitListener.onFinish();
                } else {
                    commitListener.onCommit();
                }
            }
        }
        callbackPending = false;
    }

    /**
     * Creates a SyncController for this hand-over and routes its single result into
     * onSyncStepDone. The first-time flag given to startSync is true only for the first-time login
     * trigger. The response and save prefix are the ones passed in from startIncrementalSync.
     */
    private void startFurtherProcess(SyncStepListener commitListener, ConfigApiManager.SyncTrigger trigger,
                                     ConfigAPIResponse response, String savePrefix) {
        SyncController controller = new SyncController();
        // The controller is silent unless the configuration asks for registration or enforced
        // first-time sync; with a null listener it is also silent.
        controller.setSilent(!(commitListener != null && commitListener.needsFurtherProcess()));
        controller.setListener((success, message, fatal, incrType) -> onSyncStepDone(commitListener, success, message, fatal, incrType));
        controller.startSync(trigger == ConfigApiManager.SyncTrigger.LOGIN_SCREEN_FIRST_TIME, response, savePrefix);
    }

    /**
     * Asks the server for the changed rows of the individuals in jsonString, which is the
     * IND_TXN_INFO and GLOBAL_TXN_INFO object built by buildTxnMap, and applies them. It returns
     * 'pull_success' when data was applied, pullAndApply's result when the body carries
     * START_STEP1, or an error string with the reason in errorMessage. Only pullAndApply calls it.
     */
    private String pullIncrementalData(String jsonString, String subcenterId, String userId, boolean firstTimeSync) {
        String responseMessage;
        // After three 510 retries on this instance, the call refuses to run and reports the
        // unauthorized state instead.
        if (unauthorizedCount >= 3) {
            errorMessage = "Unauthorized Exception. Call Administrator";
            return "server_error" + errorMessage;
        }
        try {

            // generateHmacHeader returns 'header@date'. The first part is sent as Authorization
            // and the second as the Date header, so both must come from the same call.
            String[] encodedHash = AppHelper.generateHmacHeader(userId).split("@");
            String header = encodedHash[0];
            String date = encodedHash[1];
            OkHttpClient client = createHttpClient();
            String url = baseUrl +
                    "/tab-cphc/invokePostServiceWithHeaderAndParams/com_lc_pub_cphmdatasyncservice_v1_pullIncrementalData?subCenterId=" + subcenterId + "&user=" + userId +
                    "&vNo=74&syncIdentifier=" + URLEncoder.encode(syncIdentifier,
                   "UTF-8") + "&devUniqueId=" + deviceUniqueId + "&firstTimeSync=" + firstTimeSync;
            Request.Builder b = new Request.Builder();
            // When Accept-Encoding is set by hand, OkHttp no longer unzips the body itself. That
            // is why validatePullResponse passes the response through decompressGzipResponse.
            b.addHeader("Accept-Encoding", "gzip");
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonString);
            b
                    .url(url)
                    .post(body)
                    .addHeader("txnUser", userId)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Date", date)
                    .addHeader("Authorization", header)
                    .addHeader("syncToken", SessionUtils.getSessionKey());
            Request request = b.build();
            Response response = client.newCall(request).execute();
            // validatePullResponse reads and applies the body before the status code is checked,
            // and responseMessage holds its status word rather than the raw body.
            responseMessage = validatePullResponse(response);
            if (response.code() == 200) {                           // Success

                if (responseMessage.contains("server_error") || responseMessage.contains("client_error")) {
                    return responseMessage;
                } else {
                    // START_STEP1 makes the client start the round again through pullAndApply. The
                    // individual list is fetched again from the current local transaction numbers,
                    // and that result becomes this call's result.
                    if (responseMessage.contains("START_STEP1")) {
                        //recursive

                        return pullAndApply(subcenterId, userId, firstTimeSync);
                    } else {
                        // On success validatePullResponse returns 'pull_success'. That word is
                        // kept in errorMessage and returned at the end.
                        errorMessage = responseMessage;
                    }
                }
            } else {
                if (response.code() == 417) {
                    errorMessage = "Sync is blocked. There is an incomplete or in progress sync by another anm";
                    return "server_error Sync is blocked. There is an incomplete or in progress sync by another anm";
                } else if (response.code() == 406) {
                    String error = extractErrorMessage(responseMessage);
                    if (error.contains("Enforced first time sync on the user, Clear the tablet and register again")) {
                        errorMessage = context.getString(R.string.txt_multiple_mode_change_message);
                    } else {
                        errorMessage = context.getString(R.string.txt_sync_blocked) + " 3.5 " + context.getString(R.string.txt_please_update);
                    }
                    return "server_error" + errorMessage;
                } else if (response.code() == 423) {               // Sync blocked due to user is in block list
                    errorMessage = "User is in sync block list";
                    return "server_error User is in sync block list";
                } else if (response.code() == 401) {               // Unauthorized exception
                    if (responseMessage.contains("valid date")) {
                        errorMessage = context.getString(R.string.please_reset_device_time_to_current_time);
                    } else {
                        errorMessage = responseMessage;
                    }
                    return "server_error";
                } else if (response.code() == 510) {                // Syntoken error
                    // A 510 response is handled by fetching a new sync token and retrying the same
                    // request. Each retry counts toward the limit of three checked at the top.
                    String responsemsg = generateSyncToken(userId);
                    if (!responsemsg.contains("error")) {
                        unauthorizedCount++;
                        return pullIncrementalData(jsonString, subcenterId, userId, firstTimeSync);
                    } else {
                        return "server_error";
                    }

                } else {
                    errorMessage = context.getString(R.string.default_server_error) + "\n(Error Code " + response.code() + ")";
                    return "server_error";
                }
            }
        } catch (Exception e) {
            // An exception whose message contains 'failed to connect' gets the network-fluctuation
            // text. Any other exception keeps its own message, which may be null.
            if (e.getMessage() != null && e.getMessage().contains("failed to connect")) {
                errorMessage = context.getString(R.string.network_fluctuation);
            } else {
                errorMessage = e.getMessage();
            }
            return "server_error";
        }
        return responseMessage;
    }

    /**
     * Sends the push token and, on any result without 'server_error', records the registration
     * before parsing the reply as a JSON array of channels to subscribe. A parse failure is only
     * handed to ResponseError and does not undo the flag.
     */
    private void registerFcmToken() {
        String fcmResponseMsg = pushFcmToken(MainActivity.getInstance2().getAppUserId());
        if (!fcmResponseMsg.contains("server_error")) {
            SessionUtils.putBooleanPreference("fcm_registration", true);
            JSONArray channelArray;
            try {
                channelArray = new JSONArray(fcmResponseMsg);
                MainActivity.getInstance2().subscribeFcmChannels(channelArray);
            } catch (JSONException e) {
                new ResponseError("JSON Exception fcmResponse", e);
            }
        }
    }

    /**
     * Writes one row with 'insert or replace', so a row that conflicts on a unique or primary key
     * replaces the existing one. keys holds 'column|type' names and values holds the matching
     * values, as produced by a row object's names() and toJSONArray(). It returns
     * 'InsertOrReplaceRecord_Success', also when the table does not exist, or
     * 'InsertOrReplaceRecord_Error:' with the reason in errorMessage.
     */
    private String insertOrReplaceRecord(String table_name, JSONArray keys, JSONArray values) {
        String result = "InsertOrReplaceRecord_Success";
        // A table missing from the local schema is skipped and still reported as success, so a
        // payload may carry tables this database does not have.
        if (tableExists(database, table_name)) {
            SQLiteDatabase dbInstance = MainActivity.getInstance2().getDatabaseHelper().getdbInstance();
            StringBuilder insertInto = new StringBuilder("insert or replace into " + table_name + "(");
            StringBuilder column = new StringBuilder();
            StringBuilder quest = new StringBuilder();
            JSONArray newKeys = new JSONArray();
            JSONArray newValues = new JSONArray();
            try {
                // LIMIT 0 returns no rows but still exposes the table's column names, which is all
                // that getColumnIndex needs.
                String query = "SELECT * FROM " + table_name + " LIMIT 0";
                Cursor cursor = MainActivity.getInstance2().getDatabaseHelper().getdbInstance().rawQuery(query, null);
                for (int i = 0; i < keys.length(); i++) {
                    String key = keys.get(i).toString();
                    // The column name is the part of the key before the first '|'. A key without
                    // '|' makes substring throw StringIndexOutOfBoundsException, and this method
                    // does not catch that exception.
                    key = key.substring(0, key.indexOf("|"));
                    int index = cursor.getColumnIndex(key);
                    // A column the local table lacks is dropped together with its value, so
                    // newKeys and newValues stay in step with the placeholders. For example, keys
                    // 'a|x', 'b|x' and 'c|x' with no local column c give 'insert or replace into
                    // t(a,b) values (?,?)'.
                    if (index != -1) {
                        if (column.length() > 0) {
                            column.append(",");
                            column.append(key);
                            quest.append(",?");
                        } else {
                            column.append(key);
                            quest.append("?");
                        }
                        newKeys.put(keys.get(i));
                        newValues.put(values.get(i));
                    }
                }
                cursor.close();
                insertInto.append(column);
                insertInto.append(") values (");
                insertInto.append(quest);
                insertInto.append(")");
                // The statement runs in its own transaction. Unless setTransactionSuccessful is
                // reached, endTransaction in the finally block rolls the insert back.
                dbInstance.beginTransaction();
                SQLiteStatement insertStmt = dbInstance.compileStatement(insertInto.toString());
                bindStatementParams(newKeys, newValues, insertStmt);
                insertStmt.execute();
                insertStmt.close();

                dbInstance.setTransactionSuccessful();
            } catch (JSONException e) {
                errorMessage = e.getMessage();
                // Callers look only for the 'InsertOrReplaceRecord_Error' prefix; the reason
                // itself goes to errorMessage.
                result = "InsertOrReplaceRecord_Error" + ":";
                return result;
            } finally {
                insertInto.setLength(0);
                quest.setLength(0);
                dbInstance.endTransaction();
            }
        }
        return result;
    }

    /**
     * Posts the text to the UI thread, so it can be called from the thread that makes the blocking
     * network calls. It does nothing without a dialog or when context is not the MainActivity.
     */
    private void showProgressMessage(String text) {
        if (progressDialog != null && context instanceof MainActivity)
            ((MainActivity) context).runOnUiThread(() -> setProgressMessage(text));
    }

    /**
     * Binds finalValues to the statement's placeholders in order, starting at 1. The bind type
     * comes from the type code in each matching key and from the value's Java type. For example,
     * values 'A', 5 and true with keys that have no '-4' code bind the text 'A', the integer 5 and
     * the text 'true'.
     */
    private void bindStatementParams(JSONArray finalKeys, JSONArray finalValues, SQLiteStatement stmt) {
        int i_index = 0;
        try {
            for (int i = 0; i < finalValues.length(); i++) {
                Object var = finalValues.get(i);
                if (var instanceof String) {
                    String key = finalKeys.get(i).toString();
                    // The type code is the text after the first '|'; for example, 'photo|-4' gives
                    // '-4'.
                    key = key.substring(key.indexOf("|") + 1);
                    // "-4" marks a Base64-encoded blob column
                    if (key.equals("-4")) {
                        byte[] d = Base64.decode((String) var, Base64.DEFAULT);
                        stmt.bindBlob(++i_index, d);
                    } else {
                        stmt.bindString(++i_index, (String) var);
                    }
                } else if (var instanceof Integer) {
                    // Integer and Long values both bind as 64-bit integers, Double binds as a
                    // real, and a Boolean is stored as the text 'true' or 'false'.
                    stmt.bindLong(++i_index, (Integer) var);
                } else if (var instanceof Long) {
                    stmt.bindLong(++i_index, (long) var);
                } else if (var instanceof Double) {
                    stmt.bindDouble(++i_index, (double) var);
                } else if (var instanceof Boolean) {
                    stmt.bindString(++i_index, var.toString());
                } else {
                    // Any other value binds SQL NULL, including JSONObject.NULL and nested objects
                    // or arrays.
                    stmt.bindNull(++i_index);
                }
            }
        } catch (Throwable t) {
            // A failure here is reported to ErrorReport and swallowed. The caller still executes
            // the statement, and any placeholders not yet bound stay NULL.
            Exception e = new Exception(t.getMessage(), t.getCause());
            new ErrorLogger.ErrorReport("Exception ", e);

        }

    }

    /**
     * Orders a pulled table list by the active-table list. Active tables come first in
     * SYNC_TABLE_LIST order, tables not on that list follow in payload order, and active tables
     * missing from the payload are skipped. Names match case-insensitively, and a repeated name
     * keeps its last object. For example, active family and individual with pulled INDIVIDUAL and
     * visit give INDIVIDUAL's object, then visit's.
     */
    private JSONArray filterActiveTables(JSONArray pulledTables) throws JSONException {
        JSONArray filteredTables = new JSONArray();
        LinkedHashMap<String, JSONObject> activeTables = getActiveSyncTables();
        for (int i = 0; i < pulledTables.length(); i++)
            activeTables.put(pulledTables.getJSONObject(i).getString("TABLE_NAME").toLowerCase(), pulledTables.getJSONObject(i));
        for (String key : activeTables.keySet()) {
            JSONObject obj = activeTables.get(key);
            if (obj != null) filteredTables.put(obj);
        }
        return filteredTables;
    }

    /**
     * Ends a sync run. It clears the someProcessRunning flag set by startUploadSync, stores the
     * failure message, clears both error fields and notifies the listener. Every caller in this
     * class passes statusCode true for a failure, and fatal and incrType are passed through
     * unchanged.
     */
    private void finishSync(boolean statusCode, String sysMsg, boolean fatal, int incrType) {
        SessionUtils.putBooleanPreference("someProcessRunning", false);
        // Because statusCode is true only for a failure, the message is stored as the sync fail
        // reason only in that case.
        if (statusCode && sysMsg != null) {
            saveSyncError(sysMsg);
        }
        errorMessage = null;
        failureReason = null;

        if (listener != null) listener.onSyncResult(statusCode, sysMsg, fatal, incrType);
    }

    /**
     * Wraps the per-user transaction map for pullIncrementalData as {"IND_TXN_INFO": {user:
     * [{INDIVIDUAL_ID, TXN_NUM}, ...]}, "GLOBAL_TXN_INFO": ...}, keeping the map's insertion
     * order.
     */
    private String buildTxnInfoJson(LinkedHashMap<String, LinkedHashMap<String, Integer>> txn_data) throws JSONException {
        JSONObject txnInfo = new JSONObject();
        for (String userId : txn_data.keySet()) {
            Iterator<String> iterator = txn_data.get(userId).keySet().iterator();
            JSONArray txnList = new JSONArray();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject txnInfoObj = new JSONObject();
                txnInfoObj.put("INDIVIDUAL_ID", key);
                txnInfoObj.put("TXN_NUM", txn_data.get(userId).get(key));
                txnList.put(txnInfoObj);
            }
            txnInfo.put(userId, txnList);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("IND_TXN_INFO", txnInfo);
        // GLOBAL_TXN_INFO holds getGlobalTxnInfo's text as a JSON string value rather than a
        // nested array. It uses the subcenterId field, not a parameter.
        jsonObject.put("GLOBAL_TXN_INFO", getGlobalTxnInfo("individual_txn_mgmt", subcenterId));
        return jsonObject.toString();
    }

    /**
     * Unzips a body the server marked 'Content-Encoding: gzip'. This is needed because calls that
     * set Accept-Encoding themselves receive the compressed bytes from OkHttp. A body with no
     * encoding header or a different encoding is returned untouched, and a null body returns the
     * response as it is.
     */
    private Response decompressGzipResponse(Response response) {
        if (response.body() == null) {
            return response;
        }
        String contentEncoding = response.headers().get("Content-Encoding");
        if (contentEncoding != null && contentEncoding.equals("gzip")) {
            Long length = response.body().contentLength();
            GzipSource gSource = new GzipSource(response.body().source());
            // The headers, including Content-Encoding, are copied unchanged; only the body is
            // replaced with one that inflates as it is read.
            Headers applicationHeaders = response.headers().newBuilder().build();
            response = response.newBuilder()
                    .headers(applicationHeaders)
                    .body(new RealResponseBody(response.body().contentType().toString(), length, Okio.buffer(gSource)))
                    .build();
        }
        return response;
    }

    /**
     * Keeps a single sync_status row named ALL_INDS and creates it on first use. fieldCode 1 to 4
     * set push_failed, push_success, pull_failed and pull_success, and any other code (5 in this
     * class) sets the fail reason. The 'failed' fields receive the total to transfer before the
     * transfer, and the 'success' fields the count done after it; for example, 12 pending uploads
     * write '12' to push_failed. A SQLException from the query is rethrown unchecked.
     */
    private void updateSyncStatus(String value, int fieldCode) {
        List<sync_status> syncStatusList;
        try {
            syncStatusList = syncStatusDao.queryBuilder().where().eq("TBL_NAME", "ALL_INDS").query();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        sync_status syncRecord;
        if (syncStatusList != null && syncStatusList.size() > 0)
            syncRecord = syncStatusList.get(0);
        else {
            syncRecord = new sync_status();
            syncRecord.setTBL_NAME("ALL_INDS");
        }
        switch (fieldCode) {
            case 1: // push_failure
                syncRecord.setPush_failed(value);
                break;
            case 2: // push_success
                syncRecord.setPush_success(value);
                break;
            case 3: // pull_failure
                syncRecord.setPull_failed(value);
                break;
            case 4: // pull_success
                syncRecord.setPull_success(value);
                break;
            default:
                syncRecord.setFail_reason(value);
                break;
        }
        syncStatusDao.createOrUpdate(syncRecord);
    }

    /**
     * Asks the device-recovery service whether this user is eligible, sending the rule values as
     * query parameters and the state code as a header. A 200 body is returned unless it contains
     * 'FAILED', and every failure is 'server_error' followed by the reason. Unlike the sync calls,
     * it sets no error field, has no 510 retry, and is limited only by the certificate counter.
     */
    public String checkEligibility(JSONObject eligible_rules, String state, String userId) {
        String responseMessage;
        if (certificateErrorCount >= 3) {
            return "server_errorCertificate Mismatch. Call Administrator";
        }
        try {
            String[] encodedHash = AppHelper.generateHmacHeader(userId).split("@");
            String header = encodedHash[0];
            String date = encodedHash[1];
            OkHttpClient client = createHttpClient();
            // optInt turns a missing or non-numeric rule into 0, so the request is still sent with
            // that field set to 0.
            String url = baseUrl + "/tab-cphc/devicerecovery/v1/user/checkEligible?ttmGtn=" + eligible_rules.optInt("ttmGtn") +
                    "&indCount=" + eligible_rules.optInt("indCount") + "&recordCount=" + eligible_rules.optInt("recordCount") +
                    "&subcenterId=" + eligible_rules.optInt("subcenterId") + "&itmGtn=" + eligible_rules.optInt("itmGtn");
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("txnUser", userId)
                    .addHeader("stateCode", state)
                    .addHeader("Accept-Encoding", "gzip")
                    .addHeader("Date", date)
                    .addHeader("Authorization", header)
                    .build();
            Response response = client.newCall(request).execute();
            responseMessage = decompressGzipResponse(response).body().string();
            if (response.code() == 200) {                           // Success
                // A 200 whose body contains 'FAILED' anywhere still counts as an error.
                if (responseMessage.contains("FAILED")) {
                    return "server_error" + responseMessage;
                } else {
                    return responseMessage;
                }
            } else {
                if (response.code() == 417) {
                    return "server_error Sync is blocked. There is an incomplete or in progress sync by another anm";
                } else if (response.code() == 406) {
                    String error = extractErrorMessage(responseMessage);
                    if (error.contains("Enforced first time sync on the user, Clear the tablet and register again")) {
                        return "server_error" + context.getString(R.string.txt_multiple_mode_change_message);
                    } else {
                        return "server_error" + context.getString(R.string.txt_sync_blocked) + " 3.5 " + context.getString(R.string.txt_please_update);
                    }
                } else if (response.code() == 423) {               // Sync blocked due to user is in block list
                    return "server_error User is in sync block list";
                } else if (response.code() == 401) {               // Unauthorized exception
                    return "server_error" + responseMessage;
                } else {
                    return "server_error" + context.getString(R.string.default_server_error) + "\n(Error Code " + response.code() + ")";
                }


            }

        } catch (Exception e) {
            // Failures are matched on the exception text. Each TLS peer or handshake failure sets
            // the activity flag read by createHttpClient, counts toward the limit of three, and
            // retries the same call.
            if (e.toString().contains("No peer certificate") ||
                    e.toString().contains("SSLPeerUnverifiedException") ||
                    e.toString().contains("SSLHandshakeException")) {
                MainActivity.getInstance2().setFlag(true);
                certificateErrorCount++;
                return checkEligibility(eligible_rules, state, userId);
            } else {
                return "server_error" + e.getMessage();
            }
        }

    }

    /**
     * Posts the local per-user global transaction numbers, which are getGlobalTxnInfo's JSON, and
     * returns the server's list of individuals with newer changes. Unlike pullIncrementalData it
     * applies nothing: a 200 body is returned raw unless it contains 'FAILED'. Status codes map to
     * errorMessage in the same way, and a 510 fetches a new token and retries.
     */
    public String pullIndividualList(String jsonString, String subcenterId, String userId, boolean firstTimeSync) {
        String responseMessage;
        if (unauthorizedCount >= 3) {
            errorMessage = "Unauthorized Exception. Call Administrator";
            return "server_error" + errorMessage;
        }
        // The idle timer is cancelled before the request, and nothing in this class restarts it.
        IdleTimeoutService.idleTimer.cancel();

        try {
            String[] encodedHash = AppHelper.generateHmacHeader(userId).split("@");
            String header = encodedHash[0];
            String date = encodedHash[1];
            OkHttpClient client = createHttpClient();
            String url = baseUrl +
                    "/tab-cphc/invokePostServiceWithHeaderAndParams/com_lc_pub_cphmdatasyncservice_v1_pullIndividualList?subCenterId=" + subcenterId + "&user=" + userId +
                    "&versionNo=74&syncIdentifier=" + URLEncoder.encode(syncIdentifier, "UTF-8") +
                    "&devUniqueId=" + deviceUniqueId + "&firstTimeSync=" + firstTimeSync;
            Request.Builder b = new Request.Builder();
            b.addHeader("Accept-Encoding", "gzip");
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonString);
            b
                    .url(url)
                    .post(body)
                    .addHeader("txnUser", userId)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Date", date)
                    .addHeader("Authorization", header)
                    .addHeader("syncToken", SessionUtils.getSessionKey());
            Request request = b.build();
            Response response = client.newCall(request).execute();
            responseMessage = decompressGzipResponse(response).body().string();

            if (response.code() == 200) {                           // Success
                // On a 200 the raw body is both returned and left in errorMessage. pullAndApply
                // parses it as an object that maps each user id to an array of individual ids.
                errorMessage = responseMessage;
                if (responseMessage.contains("FAILED")) {
                    return "server_error" + errorMessage;
                }
            } else {
                if (response.code() == 417) {
                    errorMessage = "Sync is blocked. There is an incomplete or in progress sync by another anm";
                    return "server_error Sync is blocked. There is an incomplete or in progress sync by another anm";
                } else if (response.code() == 406) {
                    String error = extractErrorMessage(responseMessage);
                    if (error.contains("Enforced first time sync on the user, Clear the tablet and register again")) {
                        errorMessage = context.getString(R.string.txt_multiple_mode_change_message);
                    } else {
                        errorMessage = context.getString(R.string.txt_sync_blocked) + " 3.5 " + context.getString(R.string.txt_please_update);
                    }
                    return "server_error" + errorMessage;
                } else if (response.code() == 423) {               // Sync blocked due to user is in block list
                    errorMessage = "User is in sync block list";
                    return "server_error User is in sync block list";
                } else if (response.code() == 401) {               // Unauthorized exception
                    if (responseMessage.contains("valid date")) {
                        errorMessage = context.getString(R.string.please_reset_device_time_to_current_time);
                    } else {
                        errorMessage = responseMessage;
                    }
                    return "server_error";
                } else if (response.code() == 510) {                // Syntoken error
                    String responsemsg = generateSyncToken(userId);
                    if (!responsemsg.contains("error")) {
                        unauthorizedCount++;
                        return pullIndividualList(jsonString, subcenterId, userId, firstTimeSync);
                    } else {
                        return "server_error";
                    }

                } else {
                    errorMessage = context.getString(R.string.default_server_error) + "\n(Error Code " + response.code() + ")";
                    return "server_error";
                }


            }

        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("failed to connect")) {
                errorMessage = context.getString(R.string.network_fluctuation);
            } else {
                errorMessage = e.getMessage();
            }
            return "server_error";
        }
        return responseMessage;
    }

    /**
     * Sends the ids of the individuals about to be pushed and returns the server's latest
     * transaction number for each of them. buildIndividualPayload uses each number as the lower
     * bound for that individual's rows. Failures are written to failureReason, the push-side
     * field, and a 200 body containing 'FAILED' is an error.
     */
    public String pushIndividualTxns(JSONObject jsonObject, String user_id, String subCenterId) {
        String responseMessage;
        if (unauthorizedCount >= 3) {
            failureReason = "Unauthorized Exception. Call Administrator";
            return "server_error";
        }
        IdleTimeoutService.idleTimer.cancel();
        try {
            String[] encodedHash = AppHelper.generateHmacHeader(user_id).split("@");
            String header = encodedHash[0];
            String date = encodedHash[1];
            OkHttpClient client = createHttpClient();
            String url = baseUrl +
                    "/tab-cphc/invokePostServiceWithHeaderAndParams/com_lc_pub_cphmdatasyncservice_v1_getMaxIndividualTxn?subCenterId=" + URLEncoder.encode(subCenterId,
                    "UTF-8") + "&user=" + user_id +
                    "&versionNo=74&syncIdentifier=" + URLEncoder.encode(syncIdentifier,
                   "UTF-8") +
                    "&devUniqueId=" + deviceUniqueId;
            // The body is {userId: [individual ids]}, as built by uploadTxnData, and the reply is
            // parsed there for IND_TXN_INFO.
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, String.valueOf(jsonObject));
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Date", date)
                    .addHeader("Authorization", header)
                    .addHeader("syncToken", SessionUtils.getSessionKey())
                    .build();
            Response response = client.newCall(request).execute();
            // This call sets no Accept-Encoding header, so OkHttp handles any compression itself
            // and the body is read directly.
            responseMessage = response.body().string();
            if (response.code() == 200) {                           // Success
                failureReason = responseMessage;
                if (responseMessage.contains("FAILED")) {
                    return "server_error";
                } else {
                    return responseMessage;
                }
            } else {
                if (response.code() == 417) {
                    failureReason = "Sync is blocked. There is an incomplete or in progress sync by another anm";
                    return "server_error Sync is blocked. There is an incomplete or in progress sync by another anm";
                } else if (response.code() == 406) {
                    String error = extractErrorMessage(responseMessage);
                    if (error.contains("Enforced first time sync on the user, Clear the tablet and register again")) {
                        failureReason = context.getString(R.string.txt_multiple_mode_change_message);
                    } else {
                        failureReason = context.getString(R.string.txt_sync_blocked) + " 3.5 " + context.getString(R.string.txt_please_update);
                    }
                    return "server_error" + failureReason;
                } else if (response.code() == 423) {               // Sync blocked due to user is in block list
                    failureReason = "User is in sync block list";
                    return "server_error User is in sync block list";
                } else if (response.code() == 401) {               // Unauthorized exception
                    if (responseMessage.contains("valid date")) {
                        failureReason = context.getString(R.string.please_reset_device_time_to_current_time);
                    } else {
                        failureReason = responseMessage;
                    }
                    return "server_error";
                } else if (response.code() == 510) {                // Syntoken error
                    String responsemsg = generateSyncToken(user_id);
                    if (!responsemsg.contains("error")) {
                        unauthorizedCount++;
                        return pushIndividualTxns(jsonObject, user_id, this.subcenterId);
                    } else {
                        return "server_error";
                    }
                } else {
                    failureReason = context.getString(R.string.default_server_error) + "\n(Error Code " + response.code() + ")";
                    return "server_error";
                }
            }
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("failed to connect")) {
                failureReason = context.getString(R.string.network_fluctuation);
            } else {
                failureReason = e.getMessage();
            }
            return "server_error";
        }
    }

    /**
     * Fetches the server's individual-transaction snapshot for the subcenter, user and state from
     * the device-recovery service, and returns the body on success. Errors follow
     * checkEligibility's pattern: the reason comes after 'server_error' in the returned string,
     * and no error field is touched.
     */
    public String fetchSnapshot(String subCenterId, String userId, String state) {
        String responseMessage;
        if (certificateErrorCount >= 3) {
            return "server_errorCertificate Mismatch. Call Administrator";
        }
        try {
            String[] encodedHash = AppHelper.generateHmacHeader(userId).split("@");
            String header = encodedHash[0];
            String date = encodedHash[1];
            OkHttpClient client = createHttpClient();
            String url = baseUrl + "/tab-cphc/devicerecovery/v1/indtxnmgmt/snapshot";
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("txnUser", userId)
                    .addHeader("subcenter", subCenterId)
                    .addHeader("stateCode", state)
                    .addHeader("Accept-Encoding", "gzip")
                    .addHeader("Date", date)
                    .addHeader("Authorization", header)
                    .build();
            Response response = client.newCall(request).execute();
            responseMessage = decompressGzipResponse(response).body().string();
            if (response.code() == 200) {                           // Success
                if (responseMessage.contains("FAILED")) {
                    return "server_error" + responseMessage;
                } else {
                    return responseMessage;
                }
            } else {
                if (response.code() == 417) {
                    return "server_error Sync is blocked. There is an incomplete or in progress sync by another anm";
                } else if (response.code() == 406) {
                    String error = extractErrorMessage(responseMessage);
                    if (error.contains("Enforced first time sync on the user, Clear the tablet and register again")) {
                        return "server_error" + context.getString(R.string.txt_multiple_mode_change_message);
                    } else {
                        return "server_error" + context.getString(R.string.txt_sync_blocked) + " 3.5 " + context.getString(R.string.txt_please_update);
                    }

                } else if (response.code() == 423) {               // Sync blocked due to user is in block list
                    return "server_error User is in sync block list";
                } else if (response.code() == 401) {               // Unauthorized exception
                    return "server_error" + responseMessage;
                } else {
                    return "server_error" + context.getString(R.string.default_server_error) + "\n(Error Code " + response.code() + ")";
                }
            }

        } catch (Exception e) {
            if (e.toString().contains("No peer certificate") ||
                    e.toString().contains("SSLPeerUnverifiedException") ||
                    e.toString().contains("SSLHandshakeException")) {
                MainActivity.getInstance2().setFlag(true);
                certificateErrorCount++;
                return fetchSnapshot(subCenterId, userId, state);
            } else {
                return "server_error" + e.getMessage();
            }
        }
    }

    /**
     * Returns, as JSON text in 'column|type' form, the rows of one table for one individual whose
     * indv_txn_num is above global_txn_num. is_IndividualTxn selects individual_txn_mgmt. The
     * family and individual tables are matched through the individual's own row, and every other
     * table through its individual_id column.
     */
    public String queryTxnRecords(String userId,
                                  String subCenterIds, String table_name,
                                  String global_txn_num, String pk_value, boolean is_IndividualTxn) {
        StringBuilder groupByOrderByQuery = new StringBuilder();
        if (is_IndividualTxn) {
            groupByOrderByQuery.append(" select * from  individual_txn_mgmt where txn_user_id = ? and subcenter_id IN (");
            // subCenterIds is spliced into IN (...) as SQL text, so it must already be a valid
            // comma-separated list. Only the user, the transaction number and the id are bound as
            // parameters.
            groupByOrderByQuery.append(subCenterIds);
            groupByOrderByQuery.append(")  and indv_txn_num > ? and individual_id = ?  ");
            groupByOrderByQuery.append(" order by txn_user_id, subcenter_id");
        } else if (table_name.equalsIgnoreCase("family")) {
            groupByOrderByQuery.append(" select * from ");
            groupByOrderByQuery.append(table_name);
            groupByOrderByQuery.append(" where txn_user_id = ? and subcenter_id IN (");
            groupByOrderByQuery.append(subCenterIds);
            // Family rows are selected through the family_id of the individual whose id is
            // pk_value.
            groupByOrderByQuery.append(")  and indv_txn_num > ? and id in (select family_id from individual where id = ?)  ");
            groupByOrderByQuery.append(" order by txn_user_id, subcenter_id, indv_txn_num");
        } else if (table_name.equalsIgnoreCase("individual")) {
            groupByOrderByQuery.append(" select * from ");
            groupByOrderByQuery.append(table_name);
            groupByOrderByQuery.append(" where txn_user_id = ? and subcenter_id IN (");
            groupByOrderByQuery.append(subCenterIds);
            groupByOrderByQuery.append(")  and indv_txn_num > ? and  id = ?  ");
            groupByOrderByQuery.append(" order by txn_user_id, subcenter_id, indv_txn_num");
        } else {
            groupByOrderByQuery.append(" select * from ");
            groupByOrderByQuery.append(table_name);
            groupByOrderByQuery.append(" where txn_user_id = ? and subcenter_id IN (");
            groupByOrderByQuery.append(subCenterIds);
            groupByOrderByQuery.append(")  and indv_txn_num > ? and individual_id = ? ");
            groupByOrderByQuery.append(" order by txn_user_id, subcenter_id, indv_txn_num");
        }

        String[] args = new String[]{userId, global_txn_num, pk_value};

        String data = "";
        Cursor c = database.rawQuery(groupByOrderByQuery.toString(), args);
        try {
            // A limit of -1 serializes every row but still advances recordCount, which is how
            // these queries feed buildIndividualPayload's chunk size.
            JSONArray json = cursorToJsonArrayLimit(c, -1);
            data = json.toString();
        } catch (JSONException e) {
            // On a JSON failure the method returns an empty string, which the caller's new
            // JSONArray then rejects with a JSONException.
            new ResponseError("JSON Exception", e);
        } finally {
            if (c != null)
                c.close();
        }
        return data;

    }

    /**
     * Replaces each individual's placeholder 0 with the highest local indv_txn_num for that user
     * and subcenter, then returns buildTxnInfoJson's text. The map passed in is changed in place.
     * If a query or the JSON step fails, it returns 'client_error' and sets errorMessage.
     */
    public String collectTxnCounts(String subCenterId, LinkedHashMap<String, LinkedHashMap<String, Integer>> txn_Data) {
        String retMsg = "client_error";
        Cursor c = null;
        try {
            Iterator<String> iterator = txn_Data.keySet().iterator();
            while (iterator.hasNext()) {
                String userId = iterator.next();
                List<String> quotedIds = new ArrayList<>();
                for (String individualId : txn_Data.get(userId).keySet()) {
                    // sqlEscapeString quotes each id so the ids can be joined into the IN list;
                    // for example, a'b becomes 'a''b'.
                    quotedIds.add(DatabaseUtils.sqlEscapeString(individualId));
                }
                String query = "select individual_id INDIVIDUAL_ID, max(indv_txn_num) TXN_NUM " +
                        "from  individual_txn_mgmt  " +
                        "where subcenter_id = ? " +
                        "and txn_user_id = ? " +
                        "and individual_id in (" + TextUtils.join(",", quotedIds) + ") " +
                        "group by individual_id";

                c = database.rawQuery(query, new String[]{String.valueOf(subCenterId), userId});

                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            // Only ids that have local rows are updated; an id the tablet has
                            // never recorded keeps the 0 set by buildTxnMap.
                            txn_Data.get(userId).put(c.getString(0), c.getInt(1));
                        } while (c.moveToNext());
                    }
                    c.close();
                }
            }
        } catch (Exception e) {
            c.close();
            errorMessage = e.getMessage();
            return "client_error";
        }
        try {
            retMsg = buildTxnInfoJson(txn_Data);
        } catch (JSONException e) {
            errorMessage = e.getMessage();
        }
        return retMsg;
    }

    /**
     * Lists the individuals that have any row in table_name above the given global transaction
     * number for this user. The same array is stored in pendingIndividualIds for
     * buildIndividualPayload. Rows without an individual_id are ignored, and an empty result gives
     * an empty array.
     */
    public JSONArray queryDistinctIndividualIds(String userId, String subCenterIds,
                                                String table_name, String max_global_txn_num) {
        pendingIndividualIds = null;

        pendingIndividualIds = new JSONArray();
        // Grouping by individual_id lets the ORDER BY use each individual's highest
        // global_txn_num, ascending. table_name and subCenterIds are spliced in as SQL text.
        String sqlQuery = " select distinct(individual_id) from " + table_name +
                " where txn_user_id = ? and subcenter_id in (" + subCenterIds + ") and global_txn_num > ? and individual_id IS NOT NULL" +
                "  group by individual_id order by txn_user_id, subcenter_id, max(global_txn_num)";
        String[] args = new String[]{userId, max_global_txn_num};
        Cursor c = database.rawQuery(sqlQuery, args);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        pendingIndividualIds.put(c.getString(0));
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
        return pendingIndividualIds;
    }

    /**
     * Calls the getOTP endpoint for json's userName with an empty POST body; the name goes into
     * the URL as given. It returns the body on success, 'Invalid Device time' for a date
     * complaint, 'cert_error' for an HMAC mismatch, or a 'server_error' string. Failures are also
     * stored as the sync fail reason.
     */
    public String requestOtp(JSONObject json, String sub, String user) {
        String msg;
        // Stores sub and user in the fields read by later calls; verifyOtpDeviceReg and
        // registerDevice sign their requests with this.userId.
        this.subcenterId = sub;
        this.userId = user;
        if (certificateErrorCount >= 3) {
            saveSyncError("Certificate Mismatch. Call Administrator");
            return "server_error";
        }
        if (unauthorizedCount >= 3) {
            saveSyncError("Unauthorized Exception. Call Administrator");
            return "server_error";
        }
        showProgressMessage(context.getString(R.string.get_otp));
        try {

            String[] encodedHash = AppHelper.generateHmacHeader(this.userId).split("@");
            String header = encodedHash[0];
            String date = encodedHash[1];

            OkHttpClient client = createHttpClient();

            String url = stagingUrl +
                    "/tab-cphc/invokePostServiceWithHeaderAndParams/com_emc_lc_pub_cphmpasswordmgmt_v1_getOTP?userName=" + json.getString("userName");

            RequestBody body = RequestBody.create(null, new byte[0]);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Date", date)
                    .addHeader("Authorization", header)
                    .addHeader("syncToken", SessionUtils.getSessionKey())
                    .build();
            Response response = client.newCall(request).execute();
            msg = response.body().string();
            if (response.code() == 401) {                           // Unauthorized exception
                if (msg.contains("valid date")) {
                    saveSyncError(msg);
                    msg = "Invalid Device time";
                } else if (msg.contains("HMAC signature cannot be verified") || msg.contains("HMAC signature does not match")) {
                    SessionUtils.removePreference("userPin");
                    msg = "cert_error";
                } else {
                    saveSyncError(msg);
                    msg = "server_error" + msg;
                }

            } else if (response.code() == 510) {                // Syntoken error
                String responsemsg = generateSyncToken(this.userId);
                if (!responsemsg.contains("error")) {
                    unauthorizedCount++;
                    msg = requestOtp(json, sub, user);
                } else {
                    msg = "server_error";
                }

            } else if (response.code() == 200) {                           // Success
                if (msg.contains("FAILED")) {
                    saveSyncError(msg);
                    msg = "server_error" + msg;
                }
            } else {                                                // Failure due to server and network
                saveSyncError(msg);
                msg = "server_error" + context.getString(R.string.default_server_error) + "\n(Error Code " + response.code() + ")";

            }
            return msg;
        } catch (Exception e) {
            if (e.toString().contains("No peer certificate") ||
                    e.toString().contains("SSLPeerUnverifiedException") ||
                    e.toString().contains("SSLHandshakeException")) {
                MainActivity.getInstance2().setFlag(true);
                certificateErrorCount++;
                return requestOtp(json, sub, user);
            } else {
                saveSyncError(e.getMessage());
                if (e.getMessage() != null) {
                    if (e.getMessage().contains("failed to connect")) {
                        return "server_error" + context.getString(R.string.network_fluctuation);
                    }
                }
                return "server_error" + e.getMessage();
            }
        }
    }

    /**
     * Builds a new OkHttpClient for each request, with 20 s connect, 120 s read and 20 s write
     * timeouts. Once a TLS failure has set the activity flag, the client also goes through
     * configureClient, which derives a second client with the same timeouts.
     */
    public OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(20L, TimeUnit.SECONDS);
        builder.readTimeout(120L, TimeUnit.SECONDS);
        builder.writeTimeout(20L, TimeUnit.SECONDS);

        OkHttpClient client = builder.build();

        boolean isSSLCheckFlag = MainActivity.getInstance2().isFlagSet();
        if (isSSLCheckFlag) {
            return configureClient(client);
        } else {
            return client;
        }
    }

    /**
     * Returns the lower-cased names of the active SYNC_TABLE_LIST tables that sync in any
     * direction, each mapped to null and kept in query order. filterActiveTables fills in the
     * values, so a remaining null marks a table that has nothing pulled.
     */
    LinkedHashMap<String, JSONObject> getActiveSyncTables() {
        LinkedHashMap<String, JSONObject> activeTables = new LinkedHashMap<>();
        String query = "select table_name, SYNC_REFRESH_TYPE, PRIMARY_KEY from SYNC_TABLE_LIST where SYNC_DIRECTION in ('push+pull', 'push', 'pull') and SYNC_STATUS = 'active'";
        Cursor c = database.rawQuery(query, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    activeTables.put(c.getString(c.getColumnIndexOrThrow("table_name")).toLowerCase(), null);
                } while (c.moveToNext());
            }
            c.close();
        }
        return activeTables;
    }

    /**
     * Serializes this user's tablet_txn_mgmt rows with cursorToJsonArray, giving 'column|type'
     * keys, for the first upload chunk. Any failure returns 'client_error' with the reason in
     * failureReason, and uploadTxnData compares the result with that word.
     */
    public String getTabletTxnJson(String userId) {
        String jsonStr;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select * from tablet_txn_mgmt where txn_user_id = ?", new String[]{String.valueOf(userId)});
            JSONArray results = cursorToJsonArray(cursor);
            jsonStr = results.toString();
        } catch (Exception e) {
            failureReason = e.getMessage();
            cursor.close();
            return "client_error";
        }
        if (cursor != null)
            cursor.close();
        return jsonStr;
    }

    /**
     * Fetches a new sync token and stores it as the session key that later requests send in the
     * syncToken header. It returns 'Success', 'cert_error' for an HMAC mismatch, or a string
     * containing 'server_error' or 'client_error', so callers test for 'error'. It is used before
     * each sync and whenever a call receives a 510.
     */
    public String generateSyncToken(String userId) {
        String responseMessage;
        // The syncStatus preference is cleared on every call, whatever the outcome. runFullSync
        // sets it back to true only after a successful sync.
        SessionUtils.putBooleanPreference("syncStatus", false);
        if (certificateErrorCount >= 3) {
            saveSyncError("Certificate Mismatch. Call Administrator");
            return "server_error Certificate Mismatch. Call Administrator";
        }
        try {
            String[] encodedHash = AppHelper.generateHmacHeader(userId).split("@");
            String header = encodedHash[0];
            String date = encodedHash[1];

            OkHttpClient client = createHttpClient();

            RequestBody body = RequestBody.create(null, new byte[0]);

            String url = stagingUrl +
                    "/tab-cphc/invokePostServiceWithHeaderAndParams/com_emc_lc_pub_cphmpasswordmgmt_v2_generateSyncToken";
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Date", date)
                    .addHeader("Authorization", header)
                    .addHeader("txnUser", userId)
                    .build();

            Response response = client.newCall(request).execute();
            responseMessage = response.body().string();

            if (response.code() == 401) {                           // Unauthorized exception
                if (responseMessage.contains("valid date")) {
                    saveSyncError(context.getString(R.string.device_time_is_incorrect));
                    return "server_error Invalid Device time";
                } else if (responseMessage.contains("HMAC signature cannot be verified") || responseMessage.contains("HMAC signature does not match")) {
                    SessionUtils.removePreference("userPin");
                    return "cert_error";
                } else {
                    saveSyncError(responseMessage);
                    String error = extractErrorMessage(responseMessage);
                    return "server_error " + error;
                }
            } else if (response.code() == 200) {                           // Success
                try {
                    JSONObject jsonObject = new JSONObject(responseMessage);
                    // The token read from {"token": ...} becomes the session key that
                    // SessionUtils.getSessionKey returns for the syncToken headers.
                    SessionUtils.setSessionKey(jsonObject.get("token").toString());
                    responseMessage = "Success";
                } catch (JSONException e) {
                    return "client_error " + e.getMessage();
                }
            } else {                                                // Failure due to server and network
                saveSyncError(responseMessage);
                responseMessage = "server_error" + context.getString(R.string.default_server_error) + "\n(Error Code " + response.code() + ")";
            }
        } catch (Exception e) {
            if (e.toString().contains("No peer certificate") || e.toString().contains("SSLPeerUnverifiedException") || e.toString().contains("SSLHandshakeException")) {
                MainActivity.getInstance2().setFlag(true);
                certificateErrorCount++;
                return generateSyncToken(userId);
            } else {
                saveSyncError(e.getMessage());
                if (e.getMessage() != null) {
                    if (e.getMessage().contains("failed to connect")) {
                        responseMessage = "server_error" + context.getString(R.string.network_fluctuation);
                        return responseMessage;
                    } else {
                        return "server_error" + e.getMessage();
                    }
                } else {
                    return "server_error" + e.getMessage();
                }
            }
        }
        return responseMessage;
    }

    /**
     * Returns, as JSON text, each txn_user_id's highest global_txn_num in pk_table for the
     * subcenter, for example [{"txn_user_id":"u1","subcenter_id":"s1","global_txn_num":"42"}].
     * cursorToJsonArrayRaw supplies plain column names and string values. A failure returns
     * 'client_error' with the reason in errorMessage, which pullAndApply checks for.
     */
    public String getGlobalTxnInfo(String pk_table, String subCenterId) {
        String jsonStr;
        Cursor cursor = null;
        try {
            String query = "select txn_user_id, subcenter_id, max(global_txn_num) global_txn_num " +
                    "from " + pk_table
                    + " where subcenter_id = ? group by txn_user_id";
            cursor = database.rawQuery(query, new String[]{String.valueOf(subCenterId)});
            JSONArray results = cursorToJsonArrayRaw(cursor);
            jsonStr = results.toString();
        } catch (Exception e) {
            errorMessage = e.getMessage();
            cursor.close();
            return "client_error";
        }
        if (cursor != null)
            cursor.close();
        return jsonStr;
    }

    /**
     * Posts requestStr to the device-recovery makeEligible call, with the user and state as
     * headers, and returns the body on success. Failures and TLS retries work exactly as in
     * checkEligibility, and the reason travels only in the returned string.
     */
    public String makeEligible(String requestStr, String state, String userId) {
        String responseMessage;
        if (certificateErrorCount >= 3) {
            return "server_errorCertificate Mismatch. Call Administrator";
        }
        try {
            String[] encodedHash = AppHelper.generateHmacHeader(userId).split("@");
            String header = encodedHash[0];
            String date = encodedHash[1];
            OkHttpClient client = createHttpClient();
            String url = baseUrl + "/tab-cphc/devicerecovery/v1/user/makeEligible";
            Request.Builder b = new Request.Builder();

            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, requestStr);
            b
                    .url(url)
                    .post(body)
                    .addHeader("txnUser", userId)
                    .addHeader("stateCode", state)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept-Encoding", "gzip")
                    .addHeader("Date", date)
                    .addHeader("Authorization", header);
            Request request = b.build();
            Response response = client.newCall(request).execute();
            responseMessage = decompressGzipResponse(response).body().string();
            if (response.code() == 200) {                           // Success
                if (responseMessage.contains("FAILED")) {
                    return "server_error" + responseMessage;
                } else {
                    return responseMessage;
                }
            } else {
                if (response.code() == 417) {
                    return "server_error Sync is blocked. There is an incomplete or in progress sync by another anm";
                } else if (response.code() == 406) {
                    String error = extractErrorMessage(responseMessage);
                    if (error.contains("Enforced first time sync on the user, Clear the tablet and register again")) {
                        return "server_error" + context.getString(R.string.txt_multiple_mode_change_message);
                    } else {
                        return "server_error" + context.getString(R.string.txt_sync_blocked) + " 3.5 " + context.getString(R.string.txt_please_update);
                    }
                } else if (response.code() == 423) {               // Sync blocked due to user is in block list
                    return "server_error User is in sync block list";
                } else if (response.code() == 401) {               // Unauthorized exception
                    return "server_error" + responseMessage;
                } else {
                    return "server_error" + context.getString(R.string.default_server_error) + "\n(Error Code " + response.code() + ")";
                }
            }
        } catch (Exception e) {
            if (e.toString().contains("No peer certificate") ||
                    e.toString().contains("SSLPeerUnverifiedException") ||
                    e.toString().contains("SSLHandshakeException")) {
                MainActivity.getInstance2().setFlag(true);
                certificateErrorCount++;
                return makeEligible(requestStr, state, userId);
            } else {
                return "server_error" + e.getMessage();
            }
        }
    }

    /**
     * Reads an incremental-pull body and applies it to the database. It returns 'server_error'
     * (reason in errorMessage) when the body contains 'FAILED', and 'START_STEP1' when the body
     * carries that marker. It returns 'client_error' when parsing or inserting fails, and
     * otherwise 'pull_success'.
     */
    public String validatePullResponse(Response response) throws java.io.IOException {
        String jsonObject;
        String status = decompressGzipResponse(response).body().string();
        if (status.contains("FAILED")) {
            errorMessage = status;
            return "server_error";
        } else if (status.contains("START_STEP1")) {
            return "START_STEP1";
        }
        // The payload follows the first '||' and is an object missing its opening brace, which is
        // added back before the text is wrapped in an array. For example, 'x||"data":"{}"}'
        // becomes '[{"data":"{}"}]'. Without '||', indexOf gives -1 and only the first character
        // is dropped, so a plain '{...}' body ends up in the same form.
        status = status.substring(status.indexOf("||") + 2);
        jsonObject = "[{" + status + "]";
        try {
            status =  applyPulledData(jsonObject);
        } catch (Exception e) {
            errorMessage = e.getMessage();
            return "client_error";
        }
        // applyPulledData signals a failed insert with a string containing 'Error' rather than
        // with an exception.
        if (status.contains("Error")) {
            return "client_error";
        }
        return "pull_success";
    }

    /**
     * Handles the body of a complete-data pull for pullCompleteData. The 'sync_last' step finishes
     * the sync, and any other name, including the empty one, means table data for applyTableData.
     * It returns 'pull_success', 'pull_success:' when the server reports no new data, or
     * 'server_error' or 'client_error' text with the reason in errorMessage.
     */
    public String processPullResponse(Response response, String tableName) throws java.io.IOException {
        String mainObject;
        mainObject = decompressGzipResponse(response).body().string();
        if (tableName.equalsIgnoreCase("sync_last")) {
            // The sync_last step ignores the body. It blanks id_no for one id_type, reloads the
            // code tables, rule display names and VIA training status, and then clears the stored
            // fail reason.
            database.rawExecSQL("UPDATE id_mgmt set id_no='' WHERE id_type='51'");
            AppHelper.loadCodeTables();
            //Load Rules:
            if (!AppHelper.loadRuleDisplayNames()) {
                errorMessage = "client_error:Data Parse Error in RULES";
                return "client_error:Data Parse Error in RULES";
            }
            if (!AppHelper.loadViaTrainingStatus()) {
                errorMessage = "client_error:Data Parse Error in VIA Status";
                return "client_error:Data Parse Error in VIA Status";
            }
            updateSyncStatus("", 5);
        } else {
            if (mainObject.contains("FAILED")) {
                errorMessage = mainObject;
                return "server_error" + errorMessage;
            } else if (mainObject.contains("webservice_no_new_data_to_download:")) {
                // This result keeps its trailing colon, so runFullSync's exact 'pull_success'
                // checks do not match it. After an empty first pull, runFullSync therefore skips
                // pullAndApply and sync_last, yet with no error marker it still takes the success
                // path.
                errorMessage = "pull_success:";
                return "pull_success:";
            }
            try {
                mainObject =  applyTableData(mainObject);
            } catch (Exception e) {
                errorMessage = e.getMessage();
                return "client_error " + errorMessage;
            }
            if (mainObject.contains("Error")) {
                return "client_error " + mainObject;
            }
        }
        return "pull_success";
    }

    /**
     * Runs one round of the individual-wise pull and recurses until the server lists no changed
     * individuals. A round sends the local global transaction numbers and gets back the changed
     * individuals. It then adds each one's latest local transaction number and lets
     * pullIncrementalData fetch and apply the newer rows. It returns 'pull_success' or the first
     * error string, and the recursion depth equals the number of rounds.
     */
    public String pullAndApply(String subCenterId, String userId, boolean firstTimeSync) {
        IdleTimeoutService.idleTimer.cancel();
        String message;
        String txnNumData = getGlobalTxnInfo("individual_txn_mgmt", subCenterId);
        if (txnNumData.contains("client_error")) {
            return txnNumData;
        }
        txnNumData = pullIndividualList(txnNumData, subCenterId, userId, firstTimeSync);
        if (txnNumData.contains("server_error")) {
            return txnNumData;
        } else {
            JSONObject indObject;
            try {
                indObject = new JSONObject(txnNumData);
            } catch (JSONException e) {
                errorMessage = e.getMessage();
                message = "server_error" + errorMessage;
                return message;
            }
            // An empty object means the server has no more changed individuals, which is the
            // normal end of the recursion.
            if (indObject.length() == 0) {
                return "pull_success";
            }
            txnNumData = buildTxnMap(txnNumData);
            if (txnNumData.contains("client_error")) {
                return txnNumData;
            }
            // individualSyncStatus keeps growing across rounds, so the totals include earlier
            // rounds. For example, if round one listed A and B and both were applied, a round
            // listing C gives totalDownloads 3 and completedDownloads 2.
            if (individualSyncStatus != null && individualSyncStatus.size() > 0) {
                totalDownloads = individualSyncStatus.size();
                completedDownloads = Collections.frequency(new ArrayList<>(individualSyncStatus.values()), "Done");
                updateSyncStatus(String.valueOf(totalDownloads), 3); // pull_failure
            }
            showProgressMessage(context.getString(R.string.download_in_progress, String.valueOf(completedDownloads), String.valueOf(totalDownloads)));
            message = pullIncrementalData(txnNumData, subCenterId, userId, firstTimeSync);
            if (message.contains("server_error") || message.contains("client_error"))
                return message;
            else {
                updateSyncStatus(String.valueOf(completedDownloads), 4); // pull_success
                // The next round starts from the transaction numbers just committed; only an error
                // string is passed up unchanged.
                message = pullAndApply(subCenterId, userId, firstTimeSync);     //recursive
                return message.contains("server_error") || message.contains("client_error") ? message : "pull_success";
            }
        }
    }

    /**
     * An empty tableName uses the v2 call with no tblName. A named table, "sync_last" included,
     * uses v1 with tblName. Except for 401 and 406, whose raw body is read for the reason, the
     * body is processed by processPullResponse before the code is examined, and on success that
     * processed result is returned.
     */
    public String pullCompleteData(String tableName, String subCenterId, String userId, boolean firstTimeSync) {
        String mainObject;
        if (unauthorizedCount >= 3) {
            errorMessage = "Unauthorized Exception. Call Administrator";
            return "server_error" + errorMessage;
        }
        IdleTimeoutService.idleTimer.cancel();
        Response response;
        try {
            String[] encodedHash = AppHelper.generateHmacHeader(userId).split("@");
            String header = encodedHash[0];
            String date = encodedHash[1];
            OkHttpClient client = createHttpClient();
            String url;
            if (tableName.isEmpty()) {
                url = baseUrl +
                        "/tab-cphc/invokeGetServiceWithParamAndHeader/com_lc_pub_cphmdatasyncservice_v2_pullCompleteData?" +
                        "user=" + userId +
                        "&vNo=74" +
                        "&syncIdentifier=" + URLEncoder.encode(syncIdentifier, "UTF-8") +
                        "&devUniqueId=" + deviceUniqueId +
                        "&subCenterId=" + subCenterId +
                        "&firstTimeSync=" + firstTimeSync;
            } else {
                url = baseUrl +
                        "/tab-cphc/invokeGetServiceWithParamAndHeader/com_lc_pub_cphmdatasyncservice_v1_pullCompleteData?" +
                        "user=" + userId +
                        "&vNo=74" +
                        "&syncIdentifier=" + URLEncoder.encode(syncIdentifier, "UTF-8") +
                        "&devUniqueId=" + deviceUniqueId +
                        "&subCenterId=" + subCenterId +
                        "&firstTimeSync=" + firstTimeSync +
                        "&tblName=" + tableName;
            }
            Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .addHeader("Authorization", header)
                    .addHeader("Date", date)
                    .addHeader("syncToken", SessionUtils.getSessionKey())
                    .addHeader("Content-type", "application/json")
                    .build();
            response = client.newCall(request).execute();
            if (response.code() == 401 || response.code() == 406) {
                mainObject = decompressGzipResponse(response).body().string();
            } else {
                mainObject = processPullResponse(response, tableName);
            }
            if (response.code() == 200) {                           // Success
                // On a 200, the processed result ('pull_success', 'pull_success:' or an error
                // string) is kept in errorMessage and returned at the end, where runFullSync
                // checks it for the error markers.
                errorMessage = mainObject;
            } else {
                if (response.code() == 417) {
                    errorMessage = "Sync is blocked. There is an incomplete or in progress sync by another anm";
                    return "server_error Sync is blocked. There is an incomplete or in progress sync by another anm";
                } else if (response.code() == 406) {
                    String error = extractErrorMessage(mainObject);
                    if (error.contains("Enforced first time sync on the user, Clear the tablet and register again")) {
                        errorMessage = context.getString(R.string.txt_multiple_mode_change_message);
                    } else {
                        errorMessage = context.getString(R.string.txt_sync_blocked) + " 3.5 " + context.getString(R.string.txt_please_update);
                    }
                    return "server_error" + errorMessage;
                } else if (response.code() == 423) {               // Sync blocked due to user is in block list
                    errorMessage = "User is in sync block list";
                    return "server_error User is in sync block list";
                } else if (response.code() == 401) {               // Unauthorized exception
                    if (mainObject.contains("valid date")) {
                        errorMessage = context.getString(R.string.please_reset_device_time_to_current_time);
                    } else {
                        errorMessage = mainObject;
                    }
                    return "server_error";
                } else if (response.code() == 510) {                // Syntoken error
                    String responsemsg = generateSyncToken(userId);
                    if (!responsemsg.contains("error")) {
                        unauthorizedCount++;
                        return pullCompleteData(tableName, subCenterId, userId, firstTimeSync);
                    } else {
                        return "server_error";
                    }

                } else {
                    errorMessage = context.getString(R.string.default_server_error) + "\n(Error Code " + response.code() + ")";
                    return "server_error";
                }
            }
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("failed to connect")) {
                errorMessage = context.getString(R.string.network_fluctuation);
            } else {
                errorMessage = e.getMessage();
            }
            return "server_error";
        }
        return mainObject;
    }

    /**
     * Turns every row into an object whose keys have the 'column|type' form that
     * insertOrReplaceRecord and bindStatementParams consume. Blobs are Base64-encoded, integers
     * are stored as numbers, nulls as JSON null, and everything else as text. The cursor is closed
     * here, so callers must not read it afterwards, and a null cursor gives an empty array.
     */
    public JSONArray cursorToJsonArray(Cursor cursor) throws JSONException {
        JSONArray resultSet = new JSONArray();
        if (cursor != null) {
            int totalColumn = cursor.getColumnNames().length;
            if (cursor.moveToFirst()) { //In Case of moveToFirst() failure or empty cursor false will be returned indicating empty result set.
                do {
                    JSONObject rowObject = new JSONObject();
                    for (int i = 0; i < totalColumn; i++) {
                        if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                            rowObject.put(cursor.getColumnName(i) + "|-4", Base64.encodeToString(cursor.getBlob(i), Base64.DEFAULT));
                        } else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                            // Integers are read with getInt and stored as JSON numbers, and the
                            // key carries the cursor's type code after the '|'.
                            rowObject.put(cursor.getColumnName(i) + "|" + cursor.getType(i), cursor.getInt(i));
                        } else if (cursor.getType(i) == Cursor.FIELD_TYPE_NULL) {

                            // A null column keeps its key with a JSON null value, which
                            // bindStatementParams turns back into a SQL NULL.
                            rowObject.put(cursor.getColumnName(i) + "|3", JSONObject.NULL);
                        } else {
                            rowObject.put(cursor.getColumnName(i) + "|" + cursor.getType(i), cursor.getString(i));
                        }
                    }

                    resultSet.put(rowObject);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return resultSet;
    }

    /**
     * Returns the server's highest global transaction number for table_name, subcenter and user as
     * raw text. It writes its reasons to failureReason, and a 200 body containing 'FAILED' gives a
     * bare 'server_error'.
     */
    public String fetchMaxGlobalTxn(String table_name, String subCenter, String userId) {
        // The network check runs before the unauthorized guard and before any request. With no
        // connection, the call fails at once with the no-connection text in failureReason.
        if (!AppHelper.isNetworkAvailable(context)) {
            failureReason = context.getResources().getString(R.string.internet_connection_not_found);
            return "server_error";
        }
        if (unauthorizedCount >= 3) {
            failureReason = "Unauthorized Exception. Call Administrator";
            return "server_error";
        }
        try {
            String url = baseUrl +
                    "/tab-cphc/invokeGetServiceWithParamAndHeader/com_lc_pub_cphmdatasyncservice_v1_getMaxGlobalTxn?" +
                    "tblName=" + table_name + "&subCenterId=" + URLEncoder.encode(subCenter, "UTF-8") + "&user=" + userId +
                    "&versionNo=74&syncIdentifier=" + URLEncoder.encode(syncIdentifier, "UTF-8") + "&devUniqueId=" + deviceUniqueId;

            String[] encodedHash = AppHelper.generateHmacHeader(userId).split("@");
            String header = encodedHash[0];
            String date = encodedHash[1];

            OkHttpClient client = createHttpClient();

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Date", date)
                    .addHeader("Authorization", header)
                    .addHeader("syncToken", SessionUtils.getSessionKey())
                    .build();

            Response response = client.newCall(request).execute();
            String status = response.body().string();
            if (response.code() == 200) {                           // Success
                failureReason = status;
                if (status.contains("FAILED")) {
                    return "server_error";
                } else {
                    // The raw body is the result. uploadTxnData binds it as the global_txn_num
                    // threshold and keeps it for the later mismatch check.
                    return status;
                }
            } else {
                if (response.code() == 417) {
                    failureReason = "Sync is blocked. There is an incomplete or in progress sync by another anm";
                    return "server_error Sync is blocked. There is an incomplete or in progress sync by another anm";
                } else if (response.code() == 406) {
                    String error = extractErrorMessage(status);
                    if (error.contains("Enforced first time sync on the user, Clear the tablet and register again")) {
                        failureReason = context.getString(R.string.txt_multiple_mode_change_message);
                    } else {
                        failureReason = context.getString(R.string.txt_sync_blocked) + " 3.5 " + context.getString(R.string.txt_please_update);
                    }
                    return "server_error" + failureReason;
                } else if (response.code() == 423) {               // Sync blocked due to user is in block list
                    failureReason = "User is in sync block list";
                    return "server_error User is in sync block list";
                } else if (response.code() == 401) {               // Unauthorized exception
                    if (status.contains("valid date")) {
                        failureReason = context.getString(R.string.please_reset_device_time_to_current_time);
                    } else {
                        failureReason = status;
                    }
                    return "server_error";
                } else if (response.code() == 510) {                // Syntoken error
                    String responsemsg = generateSyncToken(userId);
                    if (!responsemsg.contains("error")) {
                        unauthorizedCount++;
                        return fetchMaxGlobalTxn(table_name, subCenter, userId);
                    } else {
                        return "server_error";
                    }
                } else {
                    failureReason = context.getString(R.string.default_server_error) + "\n(Error Code " + response.code() + ")";
                    return "server_error";
                }
            }
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("failed to connect")) {
                failureReason = context.getString(R.string.network_fluctuation);
            } else {
                failureReason = e.getMessage();
            }
            return "server_error";
        }
    }

    /**
     * Works like cursorToJsonArray but stops after limit rows, where -1 means no limit. Every
     * visited row is counted in the recordCount field, which is not reset here. Empty text becomes
     * null, and the cursor is always closed.
     */
    public JSONArray cursorToJsonArrayLimit(Cursor cursor, int limit) throws JSONException {
        JSONArray resultSet = new JSONArray();
        if (cursor != null) {
            int totalColumn = cursor.getColumnNames().length;
            if (cursor.moveToFirst()) { //In Case of moveToFirst() failure or empty cursor false will be returned indicating empty result set.
                do {
                    recordCount++;

                    // The count goes up before the limit test, so the row that passes the limit is
                    // counted but not added. For example, with a limit of 2 and a count starting
                    // at 0, rows 1 and 2 are added, and row 3 raises the count to 3 and ends the
                    // loop.
                    if (recordCount > limit && limit != -1) break;
                    JSONObject rowObject = new JSONObject();
                    for (int i = 0; i < totalColumn; i++) {
                        if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                            rowObject.put(cursor.getColumnName(i) + "|-4", Base64.encodeToString(cursor.getBlob(i), Base64.DEFAULT));
                        } else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                            rowObject.put(cursor.getColumnName(i) + "|" + cursor.getType(i), cursor.getInt(i));
                        } else if (cursor.getType(i) == Cursor.FIELD_TYPE_NULL) {

                            rowObject.put(cursor.getColumnName(i) + "|3", JSONObject.NULL);
                        } else {
                            // org.json's put with a null value removes the key, so an empty text
                            // column is left out of the row object and the receiving insert will
                            // not name that column.
                            String value = (cursor.getString(i).isEmpty()) ? null : cursor.getString(i);
                            rowObject.put(cursor.getColumnName(i) + "|" + cursor.getType(i), value);
                        }
                    }

                    resultSet.put(rowObject);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return resultSet;
    }

    /**
     * Posts one upload chunk and returns the server's body on success. Failures set failureReason.
     * A 200 body containing 'FAILED' becomes 'server_error', with that body kept as the reason.
     */
    public String pushIndividualWise(String jsonObject, String subCenterId, String userId) {
        String status;
        if (unauthorizedCount >= 3) {
            failureReason = "Unauthorized Exception. Call Administrator";
            return "server_error";
        }
        IdleTimeoutService.idleTimer.cancel();
        Response response;
        try {
            String[] encodedHash = AppHelper.generateHmacHeader(userId).split("@");
            String header = encodedHash[0];
            String date = encodedHash[1];

            OkHttpClient client = createHttpClient();
            String url = baseUrl +
                    "/tab-cphc/invokePostServiceWithHeaderAndParams/com_lc_pub_cphmdatasyncservice_v1_pushDataIndividualWise?subCenterId=" + URLEncoder.encode(subCenterId,
                    "UTF-8") + "&user=" + userId +
                    "&versionNo=74&syncIdentifier=" + URLEncoder.encode(syncIdentifier,
                   "UTF-8") +
                    "&devUniqueId=" + deviceUniqueId;

            Request.Builder b = new Request.Builder();
            // The body is the object built by uploadTxnData: the tablet_txn_mgmt rows (first chunk
            // only) and INDIVIDUALS.
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonObject);
            b
                    .url(url)
                    .post(body)
                    .addHeader("txnUser", userId)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Date", date)
                    .addHeader("Authorization", header)
                    .addHeader("syncToken", SessionUtils.getSessionKey());
            RequestBody rbody = RequestBody.create(JSON_MEDIA_TYPE, String.valueOf(b));
            Request request = b.build();
            response = client.newCall(request).execute();
            status = decompressGzipResponse(response).body().string();
            if (response.code() == 200) {                           // Success
                if (status.contains("FAILED")) {
                    failureReason = status;
                    return "server_error";
                } else {
                    return status;
                }
            } else {
                if (response.code() == 417) {
                    failureReason = "Sync is blocked. There is an incomplete or in progress sync by another anm";
                    return "server_error Sync is blocked. There is an incomplete or in progress sync by another anm";
                } else if (response.code() == 406) {
                    String error = extractErrorMessage(status);
                    if (error.contains("Enforced first time sync on the user, Clear the tablet and register again")) {
                        failureReason = context.getString(R.string.txt_multiple_mode_change_message);
                    } else {
                        failureReason = context.getString(R.string.txt_sync_blocked) + " 3.5 " + context.getString(R.string.txt_please_update);
                    }
                    return "server_error" + failureReason;
                } else if (response.code() == 423) {               // Sync blocked due to user is in block list
                    failureReason = "User is in sync block list";
                    return "server_error User is in sync block list";
                } else if (response.code() == 401) {               // Unauthorized exception
                    if (status.contains("valid date")) {
                        failureReason = context.getString(R.string.please_reset_device_time_to_current_time);
                    } else {
                        failureReason = status;
                    }
                    return "server_error";
                } else if (response.code() == 510) {                // Syntoken error
                    String responsemsg = generateSyncToken(userId);
                    if (!responsemsg.contains("error")) {
                        unauthorizedCount++;
                        return pushIndividualWise(jsonObject, subCenterId, userId);
                    } else {
                        return "server_error";
                    }

                } else {
                    failureReason = context.getString(R.string.default_server_error) + "\n(Error Code " + response.code() + ")";
                    return "server_error";
                }
            }
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("failed to connect")) {
                failureReason = context.getString(R.string.network_fluctuation);
            } else {
                failureReason = e.getMessage();
            }
            return "server_error";
        }
    }

    /**
     * Serializes rows with plain column names and string values, which is the form
     * getGlobalTxnInfo sends. Only blobs (Base64) and nulls keep their own form, and integers
     * become text. A JSON error on one column is handed to ResponseError, and that column is left
     * out of the row.
     */
    public JSONArray cursorToJsonArrayRaw(Cursor cursor) {
        JSONArray resultSet = new JSONArray();
        if (cursor != null) {
            int totalColumn = cursor.getColumnNames().length;
            if (cursor.moveToFirst()) { //In Case of moveToFirst() failure or empty cursor false will be returned indicating empty result set.
                do {
                    JSONObject rowObject = new JSONObject();
                    for (int i = 0; i < totalColumn; i++) {
                        try {
                            if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                                rowObject.put(cursor.getColumnName(i), Base64.encodeToString(cursor.getBlob(i), Base64.DEFAULT));
                            } else if (cursor.getType(i) == Cursor.FIELD_TYPE_NULL) {

                                rowObject.put(cursor.getColumnName(i), JSONObject.NULL);
                            } else {
                                rowObject.put(cursor.getColumnName(i), cursor.getString(i));
                            }
                        } catch (JSONException e) {
                            new ResponseError("JSONException cursor save", e);
                        }
                    }
                    resultSet.put(rowObject);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return resultSet;
    }


    /**
     * Pushes the individuals whose local transactions are newer than the server's, one chunk per
     * call, and recurses while buildIndividualPayload reports a cut. Each chunk reads the server's
     * highest global transaction number and finds the local individuals above it. It then gets the
     * server's number for each individual, packs their newer rows and posts them. It returns
     * 'server_success:' or an error string with the reason in failureReason.
     */
    public String uploadTxnData(String subCenterId, String userId) {     //Upload to Server

        String responseMsg;
        // The server's highest global transaction number for this subcenter and user is the
        // threshold: only individuals with a newer local global_txn_num are pushed.
        serverGlobalTxnNum = fetchMaxGlobalTxn("individual_txn_mgmt", subCenterId, userId);
        if (serverGlobalTxnNum.contains("server_error")) {
            if (serverGlobalTxnNum.contains("block"))
                return serverGlobalTxnNum;
            else
                return serverGlobalTxnNum;
        }
        JSONObject pmObject = new JSONObject();

        pendingIndividualIds = queryDistinctIndividualIds(userId, subCenterId, "individual_txn_mgmt", serverGlobalTxnNum);
        // Only the first chunk sets the total and records it as push_failed; later chunks leave
        // both alone.
        if (chunked != 1) {
            totalUploads = pendingIndividualIds.length();
            updateSyncStatus(String.valueOf(totalUploads), 1); // push_failure
        }
        // 'server_success:' with nothing pending counts as success, because startUploadSync looks
        // only for the error markers.
        if (pendingIndividualIds.length() == 0) {
            failureReason = "server_success:";
            return "server_success:";
        }
        showProgressMessage(context.getString(R.string.upload_in_progress, String.valueOf(completedUploads), String.valueOf(totalUploads)));
        try {
            pmObject.put(userId, pendingIndividualIds);
        } catch (JSONException e) {
            failureReason = e.getMessage();
            return "client_error";
        }
        // The reply's IND_TXN_INFO list for this user gives a TXN_NUM for each individual, used
        // below as the lower bound for that individual's rows.
        responseMsg = pushIndividualTxns(pmObject, userId, subCenterId);
        if (responseMsg.contains("client_error") || responseMsg.contains("server_error")) {
            return responseMsg;
        }
        JSONObject pushObject = new JSONObject();
        JSONArray indArray;
        JSONObject eachObj;
        String jsonStr;
        try {
            if (chunked != 1) {
                jsonStr = getTabletTxnJson(userId);
                if (jsonStr.equalsIgnoreCase("client_error"))
                    return "client_error";
                pushObject.put("tablet_txn_mgmt", new JSONArray(jsonStr));
            }
            JSONObject pullResponse = new JSONObject(responseMsg);
            JSONObject pullIndividual = pullResponse.getJSONObject("IND_TXN_INFO");
            indArray = pullIndividual.getJSONArray(userId);

            // buildIndividualPayload returns 'client_error' when the server's list differs from
            // the pending ids in count or content.
            jsonStr = buildIndividualPayload(indArray, userId, subCenterId);
            if (jsonStr.equalsIgnoreCase("client_error"))
                return jsonStr;
            JSONArray pullIndArray = new JSONArray(jsonStr);
            pushObject.put("INDIVIDUALS", pullIndArray);
        } catch (Exception e) {
            failureReason = e.getMessage();
            return "client_error";
        }
        eachObj = pushObject;
        responseMsg = pushIndividualWise(eachObj.toString(), subCenterId, userId);
        if (responseMsg.contains("server_error")) {
            return responseMsg;
        }
        updateSyncStatus(String.valueOf(completedUploads), 2); // push_success
        failureReason = "server_success:";
        // The recursion fetches the server maximum and the pending ids again before it builds the
        // next chunk.
        if (chunked == 1) {
            // remaining individuals are pushed in the next chunk
            return uploadTxnData(subCenterId, userId);
        }
        return "server_success:";
    }

    /**
     * Writes the data of an incremental pull. Each item holds a 'data' string whose object may
     * contain tablet_txn_mgmt rows and must contain INDIVIDUALS, a list of {INDIVIDUAL_ID, DATA}.
     * DATA is in turn a list of {TABLE_NAME, TABLE_RECORDS}. Each individual is written in its own
     * transaction, so a failure rolls back only that individual. A missing member throws
     * JSONException.
     */
    public String applyPulledData(String mainObject) throws JSONException {
        JSONArray jsonArray = new JSONArray(mainObject);
        JSONArray indivArray;
        String finalMsg = "InsertOrReplaceRecord_Success";
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject itemObject = jsonArray.getJSONObject(i);
            String dataObject = itemObject.getString("data");
            JSONObject indObject = new JSONObject(dataObject);
            // An item whose data object is empty ends the method at once with success, even if
            // later items follow it.
            if (indObject.length() == 0) return "InsertOrReplaceRecord_Success";
            // tablet_txn_mgmt rows are written first, each in the short transaction opened by
            // insertOrReplaceRecord, and an insert error returns at once.
            if (indObject.has("tablet_txn_mgmt")) {
                dataObject = indObject.getString("tablet_txn_mgmt");
                indivArray = new JSONArray(dataObject);
                for (int j = 0; j < indivArray.length(); j++) {
                    JSONObject tabObject = indivArray.getJSONObject(j);
                    JSONArray keyArray = tabObject.names();
                    JSONArray valArray = tabObject.toJSONArray(keyArray);
                    finalMsg = insertOrReplaceRecord("tablet_txn_mgmt", keyArray, valArray);
                    if (finalMsg.contains("InsertOrReplaceRecord_Error")) {
                        break;
                    }
                }
                if (finalMsg.contains("InsertOrReplaceRecord_Error")) {
                    return finalMsg;
                }
            }
            dataObject = indObject.getString("INDIVIDUALS");
            indivArray = new JSONArray(dataObject);
            for (int j = 0; j < indivArray.length(); j++) {
                JSONObject bulkObject = indivArray.getJSONObject(j);
                String ind_id = bulkObject.getString("INDIVIDUAL_ID");
                boolean indTableUpdated = false;
                // One transaction covers every table of this individual and is marked successful
                // only after all of them have been written.
                database.beginTransaction();
                try {
                String ind_data = bulkObject.getString("DATA");
                JSONArray bulkInd = new JSONArray(ind_data);
                // filterActiveTables puts active tables first in SYNC_TABLE_LIST order, and tables
                // not on that list follow.
                bulkInd = filterActiveTables(bulkInd);
                for (int k = 0; k < bulkInd.length(); k++) {
                    String eachObj = bulkInd.getString(k);
                    JSONObject eachObject = new JSONObject(eachObj);
                    String table_name = eachObject.getString("TABLE_NAME");
                    String table_records = eachObject.getString("TABLE_RECORDS");
                    JSONArray recordsArray;
                    recordsArray = new JSONArray(table_records);
                    for (int l = 0; l < recordsArray.length(); l++) {
                        JSONObject valObject = recordsArray.getJSONObject(l);
                        JSONArray keyArray = valObject.names();
                        JSONArray valArray = valObject.toJSONArray(keyArray);
                        finalMsg = insertOrReplaceRecord(table_name, keyArray, valArray);
                        if (finalMsg.contains("InsertOrReplaceRecord_Error")) {
                            break;
                        }

                    }
                    if (finalMsg.contains("InsertOrReplaceRecord_Error")) {
                        // Returning here leaves the transaction unmarked, so the finally block
                        // rolls back this individual's rows, while individuals committed earlier
                        // stay.
                        return finalMsg;
                    } else {
                        // Only changes to family, individual or id_mgmt rows, whose names come
                        // from the ORMLite table configs, mark the individual for a search-index
                        // refresh.
                        if (table_name.equals(DatabaseTableConfig.extractTableName(family.class)) || table_name.equals(DatabaseTableConfig.extractTableName(individual.class)) || table_name.equals(DatabaseTableConfig.extractTableName(id_mgmt.class))) {
                            indTableUpdated = true;
                        }
                    }
                }

                // The individual is marked Done inside the transaction, just before it is
                // committed.
                individualSyncStatus.put(ind_id, "Done");
                database.setTransactionSuccessful();
                } finally {
                database.endTransaction();
                }
                // Update the UI inside runOnUiThread
                if (isLoginSync && indTableUpdated) {
                    MainActivity.getInstance2().runOnUiThread(() -> notifyIndividualSynced(ind_id));
                }
            }
        }
        return finalMsg;
    }

    /**
     * Registers the device's push token for userId and returns the server's channel list as JSON
     * text on success. userId is also stored in the field, which the 510 and TLS retries reuse.
     * Error results carry 'server_error', except the date case, which returns 'Invalid Device
     * time', and every failure is saved as the sync fail reason.
     */
    public String pushFcmToken(String userId) {
        String status;
        this.userId = userId;
        if (certificateErrorCount >= 3) {
            saveSyncError("Certificate Mismatch. Call Administrator");
            return "server_error";
        }
        if (unauthorizedCount >= 3) {
            saveSyncError("Unauthorized Exception. Call Administrator");
            return "server_error";
        }
        try {
            String dataStr = SessionUtils.getStringPreference("fcm_token");
            // The stored push token is encrypted with the public key held by KeyManager before it
            // is sent.
            String token = KeyManager.getInstance().encryptWithPublicKey(dataStr);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", token);

            String[] encodedHash = AppHelper.generateHmacHeader(this.userId).split("@");
            String header = encodedHash[0];
            String date = encodedHash[1];

            OkHttpClient client = createHttpClient();

            String url = stagingUrl + "/tab-cphc/invokePostServiceWithParamAndHeader/com_lc_pub_cphcmessagingservice_v1_pushtoken";
            RequestBody rbody = RequestBody.create(JSON_MEDIA_TYPE, String.valueOf(jsonObject));
            Request request = new Request.Builder()
                    .url(url)
                    .post(rbody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("txnUser", this.userId)
                    .addHeader("Date", date)
                    .addHeader("Authorization", header)
                    .addHeader("syncToken", SessionUtils.getSessionKey())
                    .addHeader("stateCode", String.valueOf(AppHelper.getDistrict().getState_id().getId()))
                    .build();
            Response response = client.newCall(request).execute();
            status = response.body().string();
            // 401 and 417 are handled alike. A date message becomes 'Invalid Device time', which
            // has no 'server_error' marker, and any other body is returned after the marker.
            if (response.code() == 401 || response.code() == 417) {
                if (status.contains("valid date")) {
                    saveSyncError(status);
                    status = "Invalid Device time";
                } else {
                    saveSyncError(status);
                    status = "server_error" + status;
                }

            } else if (response.code() == 510) {                // Syntoken error
                String responsemsg = generateSyncToken(this.userId);
                if (!responsemsg.contains("error")) {
                    unauthorizedCount++;
                    status = pushFcmToken(this.userId);
                } else {
                    status = "server_error";
                }
            } else if (response.code() == 200) {                           // Success
                // On success the body is returned as it is, and callers parse it as a JSON array
                // of channels to subscribe to.
                if (status.contains("FAILED")) {
                    saveSyncError(status);
                    status = "server_error" + status;
                }
            } else {                                                // Failure due to server and network
                saveSyncError(status);
                status = "server_error" + context.getString(R.string.default_server_error) + "\n(Error Code " + response.code() + ")";
            }
        } catch (Exception e) {
            if (e.toString().contains("No peer certificate") ||
                    e.toString().contains("SSLPeerUnverifiedException") ||
                    e.toString().contains("SSLHandshakeException")) {
                MainActivity.getInstance2().setFlag(true);
                certificateErrorCount++;
                return  pushFcmToken(this.userId);
            } else {
                saveSyncError(e.getMessage());
                if (e.getMessage() != null) {
                    if (e.getMessage().contains("failed to connect")) {
                        return "server_error" + context.getString(R.string.network_fluctuation);
                    }
                }
                return "server_error" + e.getMessage();
            }
        }
        return status;
    }

    /**
     * Writes the full-refresh tables of a complete-data pull. The body's 'tables' member maps
     * table names to row arrays. Only tables listed in sync_table_list as active, pull-only and
     * full refresh are written, in the list's order and each in its own transaction. A failure
     * stops the remaining tables but keeps those already committed.
     */
    public String applyTableData(String mainObject) throws JSONException {
        JSONArray indivArray;
        JSONObject bulkObject = new JSONObject(mainObject);
        JSONObject bulkTable = new JSONObject(bulkObject.getString("tables"));
        String finalMsg = "InsertOrReplaceRecord_Error";
        // An empty tables object is accepted only in a login-mode sync; in any other sync it
        // counts as an error.
        if (bulkTable.length() == 0) {
            if (isLoginSync) {
                return "InsertOrReplaceRecord_Success";
            } else {
                return "InsertOrReplaceRecord_Error";
            }
        }
        finalMsg = "InsertOrReplaceRecord_Success";
        String query = "select table_name from sync_table_list where sync_direction ='pull' and sync_status = 'active' and sync_refresh_type='full'";
        Cursor c = database.rawQuery(query, null);
        if (c != null) {
            if (c.moveToFirst()) {
                final SQLiteDatabase dbInstance = MainActivity.getInstance2().getDatabaseHelper().getdbInstance();
                do {
                    try {
                        // Begun for every listed table, also one the payload lacks, so that the
                        // finally below always has a transaction to end.
                        dbInstance.beginTransaction();
                        String table_name = c.getString(c.getColumnIndexOrThrow("table_name"));
                        // has() is case-sensitive, so the names in sync_table_list must match the
                        // payload's keys exactly. A listed table that the payload lacks writes
                        // nothing, and its empty transaction is ended unmarked.
                        if (bulkTable.has(table_name)) {
                            String eachObj = bulkTable.getString(table_name);
                            indivArray = new JSONArray(eachObj);

                            if (indivArray.length() <= 0) {
                                // An empty state table is an error outside a login-mode sync and
                                // stops the loop. The break inside try still runs the finally
                                // block, which ends the transaction unmarked.
                                if (table_name.equals(DatabaseTableConfig.extractTableName(state.class)) && !isLoginSync) {
                                    finalMsg = "InsertOrReplaceRecord_Error";
                                    break;
                                } else {
                                    dbInstance.setTransactionSuccessful();
                                    // Any other empty table is committed with no writes. continue
                                    // inside the do-while goes to the moveToNext test after the
                                    // finally block has ended the transaction.
                                    continue;
                                }
                            } else {
                                if (table_name.equalsIgnoreCase(DatabaseTableConfig.extractTableName(lc_user.class)))
                                    dbInstance.execSQL("DELETE FROM lc_user");
                                for (int j = 0; j < indivArray.length(); j++) {
                                    JSONObject valObject = indivArray.getJSONObject(j);
                                    JSONArray keyArray = valObject.names();
                                    JSONArray valArray = valObject.toJSONArray(keyArray);
                                    finalMsg = insertOrReplaceRecord(table_name, keyArray, valArray);
                                    if (finalMsg.contains("InsertOrReplaceRecord_Error")) {
                                        break;
                                    }
                                }
                                if (finalMsg.contains("InsertOrReplaceRecord_Error")) {
                                    break;
                                }
                                if (table_name.equalsIgnoreCase(DatabaseTableConfig.extractTableName(lc_user.class)))
                                    this.subcenterId = AppHelper.lockUsersExcept(userId);
                            }
                            dbInstance.setTransactionSuccessful();
                        }

                    } catch (Exception e) {
                        // the failure is recorded and the remaining tables are skipped
                        finalMsg = "InsertOrReplaceRecord_Error";
                        errorMessage = e.getMessage();
                        break;
                    } finally {
                        dbInstance.endTransaction();
                    }

                } while (c.moveToNext());
            }
            c.close();
        }
        return finalMsg;
    }

    /**
     * Posts the OTP check used during device registration and returns the server's body on
     * success. 401 and 417 share one branch, a 200 body containing 'FAILED' becomes a bare
     * 'server_error', and failures are saved as the sync fail reason.
     */
    public String verifyOtpDeviceReg(JSONObject jsonObject) {
        String status;
        if (certificateErrorCount >= 3) {
            saveSyncError("Certificate Mismatch. Call Administrator");
            return "server_error";
        }
        if (unauthorizedCount >= 3) {
            saveSyncError("Unauthorized Exception. Call Administrator");
            return "server_error";
        }
        try {
            // Signs with the userId field, which must have been set earlier, for example by
            // requestOtp or setSyncContext.
            String[] encodedHash = AppHelper.generateHmacHeader(userId).split("@");
            String header = encodedHash[0];
            String date = encodedHash[1];
            OkHttpClient client = createHttpClient();
            String url = stagingUrl + "/tab-cphc/invokePostServiceWithHeaderAndParams/com_emc_lc_pub_cphmpasswordmgmt_v1_verifyOTP_DeviceReg";
            RequestBody rbody = RequestBody.create(JSON_MEDIA_TYPE, String.valueOf(jsonObject));
            Request request = new Request.Builder()
                    .url(url)
                    .post(rbody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Date", date)
                    .addHeader("Authorization", header)
                    .addHeader("syncToken", SessionUtils.getSessionKey())
                    .build();
            Response response = client.newCall(request).execute();
            status = response.body().string();
            if (response.code() == 401 || response.code() == 417) {
                if (status.contains("valid date")) {
                    saveSyncError(status);
                    status = "Invalid Device time";
                } else {
                    saveSyncError(status);
                    status = "server_error" + status;
                }
            } else if (response.code() == 510) {                // Syntoken error
                String responsemsg = generateSyncToken(userId);
                if (!responsemsg.contains("error")) {
                    unauthorizedCount++;
                    status = verifyOtpDeviceReg(jsonObject);
                } else {
                    status = "server_error";
                }
            } else if (response.code() == 200) {                           // Success
                if (status.contains("FAILED")) {
                    saveSyncError(status);
                    status = "server_error";
                }
            } else {                                                // Failure due to server and network
                saveSyncError(status);
                status = "server_error" + context.getString(R.string.default_server_error) + "\n(Error Code " + response.code() + ")";
            }
        } catch (Exception e) {
            if (e.toString().contains("No peer certificate") ||
                    e.toString().contains("SSLPeerUnverifiedException") ||
                    e.toString().contains("SSLHandshakeException")) {
                MainActivity.getInstance2().setFlag(true);
                certificateErrorCount++;
               return verifyOtpDeviceReg(jsonObject);
            } else {
                saveSyncError(e.getMessage());
                if (e.getMessage() != null) {
                    if (e.getMessage().contains("failed to connect")) {
                        return "server_error" + context.getString(R.string.network_fluctuation);
                    }
                }
                return "server_error" + e.getMessage();
            }
        }
        return status;
    }

    /**
     * Stores the user, subcenter, sync identifier and first-time flag that handleSyncResult passes
     * to runFullSync for the first-time login trigger. For that trigger it must be called before
     * startIncrementalSync.
     */
    public void setSyncContext(String userId, String subcenterId, String syncIdentifier, boolean isFirstTime) {
        this.userId = userId;
        this.subcenterId = subcenterId;
        this.syncIdentifier = syncIdentifier;
        firstTimeSync = isFirstTime;
    }

    /**
     * Marks first-time sync as done and then compares the user's local tablet_txn_mgmt
     * global_txn_num, from the first row returned, with the last server number. A stored
     * defaultTxnError flag, or a local number below the server's, is reported as a fatal mismatch.
     * Otherwise finishSync reports success with the saved incr_type, and the success time is
     * recorded.
     */
    public void handleSyncSuccess(String userId) {
        SessionUtils.putBooleanPreference("ftsSyncStatus", true);
        SessionUtils.putBooleanPreference("isFirstTimeRegn", false);
        SessionUtils.putStringPreference("lastSyncTime", String.valueOf(System.currentTimeMillis()));
        List<tablet_txn_mgmt> txnList = null;
        try {
            txnList = txnDao.query(txnDao.queryBuilder().where().eq("txn_user_id", userId).prepare());
        } catch (SQLException e) {
            //No implementation required
            e.getMessage();
        }
        // Once defaultTxnError is set, every later call reports the mismatch again, and nothing in
        // this class clears the flag.
        if (SessionUtils.getBooleanPreference("defaultTxnError")) {
            finishSync(true, "Possible transaction number mismatch or data loss.To fix this, click on Data Recovery below. \n" +
                            "Please contact TSU team for additional support.\n" +
                            "\nClient: " + (txnList != null && !txnList.isEmpty() ? txnList.get(0).getGlobal_txn_num() : "") + "\n" +
                            "Server: " + serverGlobalTxnNum
                    , true, 0);
        } else {
            if (txnList != null && txnList.size() > 0 && serverGlobalTxnNum != null && !serverGlobalTxnNum.isEmpty()) {
                // For example, local 118 against server '120' sets the flag and reports a fatal
                // mismatch, while local 120 passes. serverGlobalTxnNum must hold integer text at
                // this point, or parseInt throws.
                if (txnList.get(0).getGlobal_txn_num() < Integer.parseInt(serverGlobalTxnNum)) {
                    String errorMsg = "Possible transaction number mismatch or data loss.To fix this, click on Data Recovery below. \n" +
                            "Please contact TSU team for additional support.\n" +
                            "\nClient: " + txnList.get(0).getGlobal_txn_num() + "\n" +
                            "Server: " + serverGlobalTxnNum;
                    SessionUtils.putBooleanPreference("defaultTxnError", true);
                    finishSync(true, errorMsg, true, 0);
                    return;
                }
            }
            ConfigAPIResponse configApiResponse = ConfigApiManager.INSTANCE.loadConfigResponse();
            // A saved incr_type of -1 is reported as 0.
            finishSync(false, "", true, configApiResponse.getIncr_type() != -1 ? configApiResponse.getIncr_type() : 0);
            SessionUtils.putStringPreference("lastSyncSuccessTime", String.valueOf(System.currentTimeMillis()));
            TimeUtils.markSyncComplete();
        }
    }

    /**
     * Fetches the user's configuration for the current location, sending the fts flag and the
     * incrType. It returns a Pair: 1 with the raw body on success, or 0 with 'cert_error',
     * 'Invalid Device time' or a 'server_error' string. It is synchronized with
     * startIncrementalSync and startUploadSync on this instance.
     */
    public synchronized Pair<Integer, String> callConfigApi(String savePrefix, String incrTypeParam, int ifFlag) {
        String status;
        if (certificateErrorCount >= 3) {
            saveSyncError("Certificate Mismatch. Call Administrator");
            return new Pair<>(0, "server_error Certificate Mismatch. Call Administrator");
        }
        if (unauthorizedCount >= 3) {
            saveSyncError("Unauthorized Exception. Call Administrator");
            return new Pair<>(0, "server_error Unauthorized Exception. Call Administrator");
        }
        try {
            String user_id = AppHelper.getCurrentUser().getId();
            String[] encodedHash = AppHelper.generateHmacHeader(user_id).split("@");
            String header = encodedHash[0];
            String date = encodedHash[1];
            int locationId = AppHelper.getCurrentUser().getLocation_id();
            String stateCode = String.valueOf(AppHelper.getDistrict().getState_id().getId());
            OkHttpClient client = createHttpClient();
            String url = stagingUrl + "/tab-cphc/invokeConfigurationCallWithHeaderAndParams/com_lc_pub_cphmdatasyncservice_v1_user_configuration?"
                    + "locationId=" + locationId
                    + "&fts=" + ifFlag
                    + "&incrType=" + incrTypeParam;

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Date", date)
                    .addHeader("Authorization", header)
                    .addHeader("stateCode", stateCode)
                    .addHeader("txnUser", user_id)
                    .build();
            Response response = client.newCall(request).execute();
            status = response.body().string();
            if (response.code() == 401) {                           // Unauthorized exception
                if (status.contains("valid date")) {
                    saveSyncError(status);
                    status = "Invalid Device time";
                    return new Pair<>(0, status);
                } else if (status.contains("HMAC signature cannot be verified") || status.contains("HMAC signature does not match")) {
                    SessionUtils.removePreference("userPin");
                    status = "cert_error";
                    return new Pair<>(0, status);
                } else {
                    saveSyncError(status);
                    status = "server_error" + status;
                    return new Pair<>(0, status);
                }
            } else if (response.code() == 510) {
                // Syntoken error
                String responsemsg = generateSyncToken(userId);
                if (!responsemsg.contains("error")) {
                    unauthorizedCount++;
                    return callConfigApi(savePrefix, incrTypeParam, ifFlag);
                } else {
                    return new Pair<>(0, responsemsg);
                }
            } else if (response.code() == 200) {
                // Success
                if (status.contains("FAILED")) {
                    saveSyncError(status);
                    status = "server_error" + status;
                    return new Pair<>(0, status);
                } else {
                    // first is 1 only here; the raw body in second is what startIncrementalSync
                    // parses and onCommit saves.
                    return new Pair<>(1, status);
                }
            } else {
                // Failure due to server and network
                saveSyncError(status);
                status = "server_error" + context.getString(R.string.default_server_error) + "\n(Error Code " + response.code() + ")";
                return new Pair<>(0, status);
            }

        } catch (Exception e) {
            if (e.toString().contains("No peer certificate") ||
                    e.toString().contains("SSLPeerUnverifiedException") ||
                    e.toString().contains("SSLHandshakeException")) {
                MainActivity.getInstance2().setFlag(true);
                certificateErrorCount++;
                return callConfigApi(savePrefix, incrTypeParam, ifFlag);
            } else {
                saveSyncError(e.getMessage());
                if (e.getMessage() != null) {
                    if (e.getMessage().contains("failed to connect")) {
                        return new Pair<>(0, "server_error" + context.getString(R.string.network_fluctuation));
                    }
                }
                return new Pair<>(0, "server_error" + e.getMessage());
            }
        }
    }

    /**
     * Entry point for a sync driven by the configuration. It calls the configuration API with the
     * previous incr_type and fts flag, and reports a failure through a dialog and the listener. On
     * success it builds commitListener, which saves the new configuration only when the chosen
     * path commits it. With after_incr set, a previous incr_type of 1 hands over to SyncController
     * and any other value runs the token check and sync; without after_incr it commits at once.
     */
    public synchronized void startIncrementalSync(ConfigApiManager.SyncTrigger triggerSource, String savePrefix, boolean firstTime,
                                                  SyncErrorListener errorListener) {
        // The saved configuration is the one committed by the last onCommit, because a new
        // configuration is saved only there.
        int previousIncrType = ConfigApiManager.INSTANCE.loadConfigResponse().getIncr_type();
        Pair<Integer, String> result = callConfigApi(savePrefix, getIncrTypeParam(triggerSource, previousIncrType), getFtsFlag(triggerSource));
        if (result.first == 0) {
            if (result.second != null) {
                if (result.second.equals("cert_error")) {
                    if (errorListener != null)
                        errorListener.onCertificateError(result.second);
                } else if (result.second.contains("server_error")) {
                    // This local errorMessage shadows the field, which keeps its value; the
                    // 'server_error' marker is removed only for display.
                    String errorMessage = result.second.replace("server_error", "");
                    showErrorDialog(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.server_error), errorMessage, "");
                } else
                    showErrorDialog(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.server_error), result.second, "");
            }
            // A failed configuration call still reaches the listener, with statusCode true,
            // non-fatal, and the previous incr_type.
            if (listener != null)
                listener.onSyncResult(true, result.second, false, previousIncrType);
        } else {
            ConfigAPIResponse configApiResponse = ConfigApiManager.INSTANCE.parseConfigResponse(result.second);
            if (configApiResponse.getLocation_lut() != null && !configApiResponse.getLocation_lut().isEmpty()) {
                SessionUtils.saveSyncStatus(MainActivity.getInstance2(), "LAST_UPDATED_TIME", configApiResponse.getLocation_lut());
            }
            // For the login triggers, a previous incr_type of -1 is replaced by the new
            // configuration's value, which then decides the branch below.
            if ((triggerSource == ConfigApiManager.SyncTrigger.LOGIN_SCREEN || triggerSource == ConfigApiManager.SyncTrigger.LOGIN_SCREEN_FIRST_TIME)
                    && previousIncrType == -1) {
                previousIncrType = configApiResponse.getIncr_type();
            }
            boolean isAfterIS = configApiResponse.getControlFlags().getAfter_incr();

            // Saving is deferred to onCommit. runFullSync calls it after a successful pull and
            // onSyncStepDone after a failed controller result, while an upload or token failure
            // leaves the previous configuration saved.
            SyncStepListener commitListener = new SyncStepListener() {
                @Override
                public boolean needsFurtherProcess() {
                    // True when the configuration demands registration or enforces first-time
                    // sync. It makes SyncController non-silent, makes runFullSync report a
                    // non-fatal result, and adds onFinish after onCommit.
                    boolean furtherProcessNeeded =
                            configApiResponse.getControlFlags().getRegistration_required()
                                    || configApiResponse.getControlFlags().getFts_enforced();
                    return furtherProcessNeeded;
                }

                @Override
                public void onCommit() {
                    ConfigApiManager configManager = ConfigApiManager.INSTANCE;
                    configManager.clearConfigResponse();
                    configManager.saveConfigResponse(result.second);
                    if (SessionUtils.getBooleanPreference("CONFIG_API_FTIS"))
                        SessionUtils.putBooleanPreference("CONFIG_API_FTIS", false);
                    // Check if incr_type is 0
                    ConfigAPIResponse scopedConfig = configManager.parseConfigResponse(result.second);
                    AutoSyncScheduler.schedule(context, scopedConfig.getAutoSync());
                    // An incr_type of 0 switches the database trigger control off, and any other
                    // value switches it on; handleSyncResult switches it off again before each
                    // sync.
                    if (scopedConfig.getIncr_type() == 0) {
                        TriggerOperations.INSTANCE.updateTriggerControl(database, "false");
                    } else {
                        TriggerOperations.INSTANCE.updateTriggerControl(database, "true");
                    }
                }

                @Override
                public void onFinish() {
                    ConfigApiManager.INSTANCE.initialize(database);
                }
            };

            if (isAfterIS) {
                if (previousIncrType == 1) {
                    postFurtherProcess(triggerSource, savePrefix, configApiResponse, commitListener);
                } else {
                    handleSyncResult(triggerSource, savePrefix, firstTime, commitListener, errorListener);
                }
            } else {
                commitListener.onCommit();
                commitListener.onFinish();
            }
        }
    }

    /**
     * Registers this device for userId with the encrypted payload from SessionUtils, sending the
     * OS API level and the application name as headers. Besides 'server_error' strings, it can
     * return 'Invalid user info', 'Invalid Device time', 'Invalid Device Id', 'User Not Found', or
     * the server's body on success. It signs with the userId field, so that field must be set
     * beforehand.
     */
    public String registerDevice(String userId, String pinEncrypt) {
        String status;
        if (certificateErrorCount >= 3) {
            saveSyncError("Certificate Mismatch. Call Administrator");
            return "server_error Certificate Mismatch. Call Administrator";
        }
        if (unauthorizedCount >= 3) {
            saveSyncError("Unauthorized Exception. Call Administrator");
            return "server_error Unauthorized Exception. Call Administrator";
        }
        showProgressMessage(context.getString(R.string.login_uservarification_valid));
        try {
            String[] encodedHash = AppHelper.generateHmacHeader(this.userId).split("@");
            String header = encodedHash[0];
            String date = encodedHash[1];
            String jsonStr = SessionUtils.buildPublicKeyEncryptedPayload(userId, pinEncrypt);
            JSONObject jsonObject = new JSONObject(jsonStr);
            // The key and IV text the OTP and the rc challenge of this registration are encrypted with.
            jsonObject.put("aesKey", KeyManager.getInstance().getAesKey()).put("iv", LoginFragment.aesKey);
            OkHttpClient client = createHttpClient();

            String url = stagingUrl +
                    "/tab-cphc/invokePostServiceWithHeaderAndParams/com_emc_lc_pub_cphmpasswordmgmt_v1_registerDevice";
            RequestBody rbody = RequestBody.create(JSON_MEDIA_TYPE, String.valueOf(jsonObject));

            Request request = new Request.Builder()
                    .url(url)
                    .post(rbody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Date", date)
                    .addHeader("Authorization", header)
                    .addHeader("syncToken", SessionUtils.getSessionKey())
                    .addHeader("OSVersion", String.valueOf(Build.VERSION.SDK_INT))
                    .addHeader("AppName", URLEncoder.encode("org.daldanex.ncd.anm.staging", "UTF-8"))
                    .build();

            Response response = client.newCall(request).execute();
            status = response.body().string();
            // The 'Invalid user info' text is checked before the status code, so it takes priority
            // whatever the code is.
            if (status.contains("Invalid user info")) {
                saveSyncError(status);
                return "Invalid user info";
            } else if (response.code() == 401 || response.code() == 417) {
                if (status.contains("valid date")) {
                    saveSyncError(status);
                    status = "Invalid Device time";
                } else {
                    saveSyncError(status);
                    status = "server_error" + status;
                }
            } else if (response.code() == 409) {   // Invalid deviceID
                saveSyncError(status);

                if (status.contains("User Id mapped to online mode")) {
                    return "server_error" + status;
                } else {
                    return "Invalid Device Id";
                }
            } else if (response.code() == 510) {                // Syntoken error
                String responsemsg = generateSyncToken(userId);
                if (!responsemsg.contains("error")) {
                    unauthorizedCount++;
                    status = registerDevice(userId, pinEncrypt);
                } else {
                    status = "server_error";
                }
            } else if (response.code() == 404) {   // Invalid User ID
                saveSyncError(status);
                status = "User Not Found";
            } else if (response.code() == 406) {
                saveSyncError(status);
                status = "server_error Sync is blocked for the version below";
            } else if (response.code() == 200) {                           // Success
                if (status.contains("FAILED")) {
                    saveSyncError(status);
                    status = "server_error" + status;
                }
            } else {                                                // Failure due to server and network
                saveSyncError(status);
                status = "server_error" + context.getString(R.string.default_server_error) + "\n(Error Code " + response.code() + ")";
            }
        } catch (Exception e) {
            if (e.toString().contains("No peer certificate") || e.toString().contains("SSLPeerUnverifiedException") ||
                    e.toString().contains("SSLHandshakeException")) {
                MainActivity.getInstance2().setFlag(true);
                certificateErrorCount++;
                return registerDevice(userId, pinEncrypt);
            } else {
                saveSyncError(e.getMessage());
                if (e.getMessage() != null) {
                    if (e.getMessage().contains("failed to connect")) {
                        return "server_error" + context.getString(R.string.network_fluctuation);
                    }
                }
                return "server_error" + e.getMessage();
            }
        }
        return status;
    }

    /**
     * Posts jsondata to the device-recovery log call and returns the server's body on success. It
     * uses checkEligibility's error mapping: 417, 406, 423, 401 and other codes each become a
     * 'server_error' string, and TLS failures are retried up to the certificate limit.
     */
    public String sendRecoveryLog(String jsondata, String state, String userId) {
        String responseMessage;
        if (certificateErrorCount >= 3) {
            return "server_errorCertificate Mismatch. Call Administrator";
        }
        try {
            String[] encodedHash = AppHelper.generateHmacHeader(userId).split("@");
            String header = encodedHash[0];
            String date = encodedHash[1];
            OkHttpClient client = createHttpClient();
            String url = baseUrl + "/tab-cphc/devicerecovery/v1/log/recovery";
            Request.Builder b = new Request.Builder();
            RequestBody rbody = RequestBody.create(JSON_MEDIA_TYPE, jsondata);

            b
                    .url(url)
                    .post(rbody)
                    .addHeader("txnUser", userId)
                    .addHeader("stateCode", state)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept-Encoding", "gzip")
                    .addHeader("Date", date)
                    .addHeader("Authorization", header);
            Request request = b.build();
            Response response = client.newCall(request).execute();
            responseMessage = decompressGzipResponse(response).body().string();
            if (response.code() == 200) {                           // Success
                if (responseMessage.contains("FAILED")) {
                    return "server_error" + responseMessage;
                } else {
                    return responseMessage;
                }
            } else {
                if (response.code() == 417) {
                    return "server_error Sync is blocked. There is an incomplete or in progress sync by another anm";
                } else if (response.code() == 406) {
                    String error = extractErrorMessage(responseMessage);
                    if (error.contains("Enforced first time sync on the user, Clear the tablet and register again")) {
                        return "server_error" + context.getString(R.string.txt_multiple_mode_change_message);
                    } else {
                        return "server_error" + context.getString(R.string.txt_sync_blocked) + " 3.5 " + context.getString(R.string.txt_please_update);
                    }
                } else if (response.code() == 423) {               // Sync blocked due to user is in block list
                    return "server_error User is in sync block list";
                } else if (response.code() == 401) {               // Unauthorized exception
                    return "server_error" + responseMessage;
                } else {
                    return "server_error" + context.getString(R.string.default_server_error) + "\n(Error Code " + response.code() + ")";
                }
            }
        } catch (Exception e) {
            if (e.toString().contains("No peer certificate") ||
                    e.toString().contains("SSLPeerUnverifiedException") ||
                    e.toString().contains("SSLHandshakeException")) {
                MainActivity.getInstance2().setFlag(true);
                certificateErrorCount++;
                return sendRecoveryLog(jsondata, state, userId);
            } else {
                return "server_error" + e.getMessage();
            }
        }
    }

    /**
     * Runs the download side of a sync: a complete-data pull of the full-refresh tables, then the
     * individual-wise rounds of pullAndApply, then the sync_last step. Each step runs only if the
     * one before returned exactly 'pull_success'. A failure reports errorMessage through
     * finishSync. Success sets the sync preferences and checks for a transaction-number mismatch;
     * if there is none, it reports success and commits through commitListener.
     */
    public void runFullSync(String user, String sub, String prefix, boolean login,
                             SyncStepListener commitListener) {
        chunked = 0;
        SessionUtils.putBooleanPreference("syncStatus", false);
        SessionUtils.putStringPreference("lastSyncTime", String.valueOf(System.currentTimeMillis()));
        // This is the firstTimeSync value sent to the server: true unless this is a login-mode
        // sync, and always true when login is passed. For example, isLoginSync true with login
        // false gives false, and isLoginSync false gives true.
        boolean pullingReqd = !isLoginSync;
        if (login) pullingReqd = true;
        syncIdentifier = prefix;

        userId = user;
        subcenterId = sub;
        totalDownloads = 0;
        completedDownloads = 0;

        showProgressMessage(context.getString(R.string.downloading_data));
        String message = pullCompleteData("", subcenterId, userId, pullingReqd);
        // Cleared after the first pull, so the progress counts in pullAndApply cover only this
        // run.
        individualSyncStatus.clear();
        if (message.equalsIgnoreCase("pull_success")) {
            // Push-token registration follows the first successful pull if it has not been done
            // yet, and its outcome does not affect the sync.
            if (!SessionUtils.getBooleanPreference("fcm_registration")) {
                String fcmResponseMsg = pushFcmToken(userId);
                if (!fcmResponseMsg.contains("server_error")) {
                    SessionUtils.putBooleanPreference("fcm_registration", true);
                    JSONArray channelArray;
                    try {
                        channelArray = new JSONArray(fcmResponseMsg);
                        MainActivity.getInstance2().subscribeFcmChannels(channelArray);
                    } catch (JSONException e) {
                        e.getMessage();
                    }
                }
            }
        }
        if (message.equalsIgnoreCase("pull_success")) {
            message = pullAndApply(subcenterId, userId, pullingReqd);
        }
        if (message.equalsIgnoreCase("pull_success")) {
            message = pullCompleteData("sync_last", subcenterId, userId, pullingReqd);
        }
        if (message.contains("server_error") || message.contains("client_error")) {
            finishSync(true, errorMessage, true, 0);
        } else {
            errorMessage = null;
            SessionUtils.putBooleanPreference("syncStatus", true);
            SessionUtils.putBooleanPreference("syncStatusLogin", true);
            SessionUtils.putBooleanPreference("isFirstTimeRegn", false);
            SessionUtils.putStringPreference("lastSyncTime", String.valueOf(System.currentTimeMillis()));
            List<tablet_txn_mgmt> txnList = null;
            try {
                txnList = txnDao.query(txnDao.queryBuilder().where().eq("txn_user_id", userId).prepare());
            } catch (SQLException e) {
                //No implementation required
                e.getMessage();
            }
            if (SessionUtils.getBooleanPreference("defaultTxnError")) {
                finishSync(true, "Possible transaction number mismatch or data loss.To fix this, click on Data Recovery below. \n" +
                                "Please contact TSU team for additional support.\n" +
                                "\nClient: " + txnList.get(0).getGlobal_txn_num() + "\n" +
                                "Server: " + serverGlobalTxnNum
                        , true, 0);
            } else {
                if (txnList != null && txnList.size() > 0 && serverGlobalTxnNum != null && !serverGlobalTxnNum.isEmpty()) {
                    if (txnList.get(0).getGlobal_txn_num() < Integer.parseInt(serverGlobalTxnNum)) {
                        String errorMsg = "Possible transaction number mismatch or data loss.To fix this, click on Data Recovery below. \n" +
                                "Please contact TSU team for additional support.\n" +
                                "\nClient: " + txnList.get(0).getGlobal_txn_num() + "\n" +
                                "Server: " + serverGlobalTxnNum;
                        SessionUtils.putBooleanPreference("defaultTxnError", true);
                        finishSync(true, errorMsg, true, 0);
                        return;
                    }
                }
                // fatal is true unless the configuration still needs registration or enforced
                // first-time sync, in which case onFinish also runs below.
                finishSync(false, "", commitListener == null || !commitListener.needsFurtherProcess(), 0);
                SessionUtils.putStringPreference("lastSyncSuccessTime", String.valueOf(System.currentTimeMillis()));

                TimeUtils.markSyncComplete();
                if (commitListener != null && commitListener.needsFurtherProcess()) {
                    commitListener.onCommit();
                    commitListener.onFinish();
                } else {
                    commitListener.onCommit();
                }
            }
        }
    }

    /**
     * Runs an upload-then-download sync for the current user. It marks a process as running,
     * creates a new sync identifier and pushes pending changes with uploadTxnData. On success it
     * clears updated_individual_sync and runs runFullSync with the same identifier and login
     * false. An upload failure ends the sync through finishSync with failureReason.
     */
    public synchronized void startUploadSync(String syncPrefix, SyncStepListener baselineListener) {
        SessionUtils.putBooleanPreference("someProcessRunning", true);
        SessionUtils.putBooleanPreference("syncStatus", false);
        SessionUtils.putStringPreference("lastSyncTime", String.valueOf(System.currentTimeMillis()));
        // Each upload run gets a fresh identifier made of the prefix, a dash and a random UUID.
        syncIdentifier = syncPrefix + "-" + UUID.randomUUID().toString();
        userId = AppHelper.getCurrentUser().getId();
        subcenterId = AppHelper.getCurrentUser().getSubcenter_id().getId();

        totalUploads = 0;
        completedUploads = 0;
        showProgressMessage(context.getString(R.string.uploading_data));
        chunked = 0;
        String message = uploadTxnData(subcenterId, userId);
        if (message.contains("server_error") || message.contains("client_error")) {
            finishSync(true, failureReason, true, 0);
        } else {
            failureReason = null;
            try {
                // After a successful upload, every updated_individual_sync row is deleted, not
                // only the rows of the pushed individuals.
                updatedIndividualSyncDao.deleteBuilder().delete();
            } catch (SQLException e) {
                //No implementation Required
                e.getMessage();
            }

            SessionUtils.putStringPreference("syncStartTime", String.valueOf(System.currentTimeMillis()));
            runFullSync(userId,subcenterId,syncIdentifier,false,baselineListener);
        }
    }

    /**
     * Posts json to the OTP verification call and returns the server's body on success. The
     * results mirror requestOtp: 'Invalid Device time', 'cert_error' after the stored userPin is
     * removed, or 'server_error' text. Failures are saved as the sync fail reason.
     */
    public String verifyOtp(JSONObject json, String userId) {
        String status;
        if (certificateErrorCount >= 3) {
            saveSyncError("Certificate Mismatch. Call Administrator");
            return "server_error";
        }
        if (unauthorizedCount >= 3) {
            saveSyncError("Unauthorized Exception. Call Administrator");
            return "server_error";
        }

        showProgressMessage(context.getString(R.string.login_verify_otp));
        try {
            String[] encodedHash = AppHelper.generateHmacHeader(userId).split("@");
            String header = encodedHash[0];
            String date = encodedHash[1];
            OkHttpClient client = createHttpClient();
            String url = stagingUrl +
                    "/tab-cphc/invokePostServiceWithHeaderAndParams/com_emc_lc_pub_cphmpasswordmgmt_v1_verifyOTP";
            RequestBody rbody = RequestBody.create(JSON_MEDIA_TYPE, String.valueOf(json));
            Request request = new Request.Builder()
                    .url(url)
                    .post(rbody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Date", date)
                    .addHeader("Authorization", header)
                    .addHeader("syncToken", SessionUtils.getSessionKey())
                    .build();
            Response response = client.newCall(request).execute();
            status = response.body().string();
            if (response.code() == 401) {                           // Unauthorized exception
                if (status.contains("valid date")) {
                    saveSyncError(status);
                    status = "Invalid Device time";
                } else if (status.contains("HMAC signature cannot be verified") || status.contains("HMAC signature does not match")) {
                    SessionUtils.removePreference("userPin");
                    status = "cert_error";
                } else {
                    saveSyncError(status);
                    status = "server_error" + status;
                }
            } else if (response.code() == 510) {                // Syntoken error
                String responsemsg = generateSyncToken(this.userId);
                if (!responsemsg.contains("error")) {
                    unauthorizedCount++;
                    status = verifyOtp(json, userId);
                } else {
                    status = "server_error";
                }
            } else if (response.code() == 200) {                           // Success
                if (status.contains("FAILED")) {
                    saveSyncError(status);
                    status = "server_error" + status;
                }
            } else {                                                // Failure due to server and network
                saveSyncError(status);
                status = "server_error" + context.getString(R.string.default_server_error) + "\n(Error Code " + response.code() + ")";
            }
        } catch (Exception e) {
            if (e.toString().contains("No peer certificate") ||
                    e.toString().contains("SSLPeerUnverifiedException") ||
                    e.toString().contains("SSLHandshakeException")) {
                MainActivity.getInstance2().setFlag(true);
                certificateErrorCount++;
                return verifyOtp(json, userId);
            } else {
                saveSyncError(e.getMessage());
                if (e.getMessage() != null) {
                    if (e.getMessage().contains("failed to connect")) {
                        return "server_error" + context.getString(R.string.network_fluctuation);
                    }
                }
                return "server_error" + e.getMessage();
            }
        }
        return status;
    }

    /**
     * Looks the name up in the tbl_name column of sqlite_master, which holds a table's own name
     * and, for its indexes and triggers, the name of that table; DISTINCT reduces these to one
     * row. The comparison is case-sensitive, and a view with that name also counts.
     */
    public boolean tableExists(SQLiteDatabase db, String table_name) {
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = db.rawQuery(query, new String[]{table_name});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Turns pullIndividualList's reply, {userId: [individual ids]}, into the request for
     * pullIncrementalData. Each id starts with transaction number 0 and is marked Pending, and
     * then collectTxnCounts fills in the local maxima and wraps the map. For example,
     * {"u1":["A","B"]} with local rows only for A, at 7, gives u1: [{A,7},{B,0}]. It returns
     * 'client_error' on failure.
     */
    public String buildTxnMap(String indTxn) {
        try {
            JSONObject individualTxns = new JSONObject(indTxn);
            LinkedHashMap<String, LinkedHashMap<String, Integer>> userWiseData = new LinkedHashMap<>();
            Iterator<String> iterator = individualTxns.keys();
            while (iterator.hasNext()) {
                LinkedHashMap<String, Integer> indData = new LinkedHashMap<>();
                String key = String.valueOf(iterator.next());
                JSONArray jsonArray = individualTxns.getJSONArray(key);
                for (int i = 0; i < jsonArray.length(); i++) {
                    indData.put(jsonArray.getString(i), 0);
                    individualSyncStatus.put(jsonArray.getString(i), "Pending");
                }
                userWiseData.put(key, indData);
            }
            indTxn = collectTxnCounts(subcenterId, userWiseData);
            if (indTxn.contains("client_error")) {
                return indTxn;
            }

        } catch (JSONException e) {
            errorMessage = e.getMessage();
            return "client_error";
        }
        return indTxn;
    }

    /**
     * Builds the INDIVIDUALS array of an upload chunk. Each pending individual gets
     * {INDIVIDUAL_ID, DATA}, where DATA lists its rows above the server's TXN_NUM table by table,
     * followed by its individual_txn_mgmt rows. Packing stops once more than 1000 records have
     * been serialized, and chunked is then set to 1. Each packed individual is removed from
     * updated_individual_sync and counted in completedUploads.
     */
    public String buildIndividualPayload(JSONArray individualTxn, String user_id, String subcenter) throws JSONException {
        LinkedHashMap<String, Integer> maxTxnMap;

        maxTxnMap = new LinkedHashMap<>();
        // The server's list must name as many individuals as were requested; a different count, or
        // an id that was not requested, returns 'client_error'.
        if (pendingIndividualIds.length() != individualTxn.length()) {
            return "client_error";
        }
        for (int index = 0; index < pendingIndividualIds.length(); index++) {
            maxTxnMap.put(pendingIndividualIds.getString(index), 0);
        }
        for (int index = 0; index < individualTxn.length(); index++) {
            JSONObject jsonObject = individualTxn.getJSONObject(index);
            if (!maxTxnMap.containsKey(jsonObject.get("INDIVIDUAL_ID"))) {
                return "client_error";
            }
            // TXN_NUM is stored under the id at the same position in pendingIndividualIds, so the
            // server's entries must come back in request order.
            maxTxnMap.put(pendingIndividualIds.getString(index), jsonObject.getInt("TXN_NUM"));
        }

        Iterator<String> iterator = maxTxnMap.keySet().iterator();
        recordCount = 0;
        JSONArray jsonArray = new JSONArray();
        int index = 0;
        while (iterator.hasNext()) {
            JSONObject indObject = new JSONObject();
            JSONArray indArray = new JSONArray();
            String individual_id = iterator.next();
            int txn_num = maxTxnMap.get(individual_id);
            String allIndvTableName, allIndvJson;
            StringBuilder allIndvSql = new StringBuilder();
            // more than 1000 records: stop here and push the rest in a further chunk
            if (recordCount > 1000 && index > 1) {
                chunked = 1;
                break;
            } else {
                chunked = 0;
                allIndvSql.append(" select table_id from individual_txn_mgmt where individual_id = ? and txn_user_id = ? and subcenter_id IN (");
                allIndvSql.append(subcenter);
                allIndvSql.append(") and indv_txn_num > ? ");
                allIndvSql.append(" order by txn_user_id, subcenter_id, indv_txn_num");
                String[] allIndvArgs = new String[]{individual_id, user_id, String.valueOf(txn_num)};
                Cursor cursor = database.rawQuery(allIndvSql.toString(), allIndvArgs);
                try {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                // Each table_id is mapped to a table name through
                                // ModuleType.findNameByCode, and every row returned adds one table
                                // entry, in transaction order.
                                allIndvTableName = ModuleType.findNameByCode(cursor.getShort(0));
                                allIndvJson = queryTxnRecords(user_id, subcenter, allIndvTableName, String.valueOf(txn_num), individual_id, false);
                                JSONArray allIndvdata = new JSONArray(allIndvJson);
                                JSONObject dataObject = new JSONObject();
                                dataObject.put("TABLE_RECORDS", allIndvdata);
                                dataObject.put("TABLE_NAME", allIndvTableName);

                                indArray.put(dataObject);
                                if (recordCount > 1000 && index > 1) {
                                    chunked = 1;
                                    break;
                                }
                            } while (cursor.moveToNext());
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }

                allIndvTableName = "individual_txn_mgmt";
                allIndvJson = queryTxnRecords(user_id, subcenter, allIndvTableName, String.valueOf(txn_num), individual_id, true);
                JSONArray allIndvdata = new JSONArray(allIndvJson);
                JSONObject dataObject = new JSONObject();
                dataObject.put("TABLE_RECORDS", allIndvdata);
                dataObject.put("TABLE_NAME", allIndvTableName);

                indArray.put(dataObject);
                // For example, if the first individual (index 0) alone serializes 1500 rows, no
                // check fires and it is packed, leaving index at 1. The second individual passes
                // the top check, since index 1 is not above 1, and its rows are queried. This
                // check, index above 0, then ends the loop without packing it. So every chunk
                // carries at least one individual.
                if (recordCount > 1000 && index > 0) {
                    chunked = 1;
                    break;
                }
                indObject.put("DATA", indArray);
                indObject.put("INDIVIDUAL_ID", individual_id);
                completedUploads++;

                try {
                    // The individual's updated_individual_sync row is deleted as soon as it is
                    // packed, before the chunk is posted, and a delete failure is ignored.
                    DeleteBuilder<updated_individual_sync, Integer> deleteBuilder = updatedIndividualSyncDao.deleteBuilder();
                    deleteBuilder.where().eq("id", individual_id);
                    deleteBuilder.delete();
                } catch (SQLException e) {
                    //No Code implementation Required
                    e.getMessage();
                }
                jsonArray.put(indObject);
                index++;
            }
        }
        return jsonArray.toString();
    }

    /**
     * Asks the activity to refresh its search index for one individual; applyPulledData posts this
     * call to the UI thread.
     */
    private static void notifyIndividualSynced(String individualId) {
        MainActivity.getInstance2().refreshSearchIndex(individualId);
    }

    /**
     * Touches the dialog, so it runs on the UI thread through showProgressMessage, which has
     * already checked that progressDialog is not null.
     */
    private void setProgressMessage(String message) {
        progressDialog.setMessage(message);
    }

    /**
     * Stores a reason as the ALL_INDS fail_reason; code 5 falls into updateSyncStatus's default
     * branch.
     */
    private void saveSyncError(String syncError) {
        updateSyncStatus(syncError, 5);
    }

    /**
     * The listener receives final results from finishSync, startIncrementalSync and
     * onSyncStepDone, and it may stay null.
     */
    public void setListener(SyncListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks that let the sync path commit the configuration fetched by startIncrementalSync.
     * onCommit saves the configuration, and onFinish follows it when needsFurtherProcess is true.
     */
    interface SyncStepListener {
        void onFinish();

        void onCommit();

        boolean needsFurtherProcess();
    }

    /**
     * Receives the token-step failures of handleSyncResult and the certificate errors of the
     * configuration call; onCertificateError always gets 'cert_error'.
     */
    public interface SyncErrorListener {
        void onCertificateError(String message);

        void onSyncError(String message);
    }

    /**
     * Posts showErrorPopup to the UI thread. The arguments are reordered so that title becomes the
     * popup's label and msg its message.
     */
    private void showErrorDialog(Context cxt, String title, String msg, String code) {
        MainActivity.getInstance2().runOnUiThread(() -> showErrorPopup(msg, code, cxt, title));
    }


}
