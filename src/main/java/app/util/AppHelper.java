/*
 * Static helpers that the app's screens call for database lookups, transaction numbering,
 * follow-up and rescreen decisions, rule evaluation, dialogs and small formatting jobs, reaching
 * the SQLCipher database through MainActivity.getInstance2().getDatabaseHelper(). loadCodeTables
 * has to run first, because it fills the shared code maps (tableIds, workflowActions, statusCodes
 * and the rest) and the rescreen and follow-up settings that later methods read, and several of
 * them dereference a looked-up entry without checking it. District, taluka, program, subcenter and
 * the current user are read once, cached in static fields and cleared by clearCachedEntities.
 * Health record and follow-up writes are stamped through nextGlobalTxnNum and nextIndvTxnNum,
 * which keep counters in tablet_txn_mgmt and individual_txn_mgmt and flag the individual in
 * updated_individual_sync. applyRules splits stored rule conditions, tests each one with
 * evaluateCondition and saves the outcome through upsertHealthRecord.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.dialog.SoundexMatcher;
import app.log.ResponseError;
import okhttp3.OkHttpClient;
import logging.ErrorLogger;
import dates.DayCounter;
import app.rescreen.ReportQueryBuilder;
import crypto.KeyManager;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.FacilityType;
import org.daldanex.ncd.common.ormlite.autofill_data;
import org.daldanex.ncd.common.ormlite.content_page;
import org.daldanex.ncd.common.ormlite.district;
import org.daldanex.ncd.common.ormlite.follow_up;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.individual_txn_mgmt;
import org.daldanex.ncd.common.ormlite.lc_user;
import org.daldanex.ncd.common.ormlite.portal_health_record_history;
import org.daldanex.ncd.common.ormlite.program;
import org.daldanex.ncd.common.ormlite.rule;
import org.daldanex.ncd.common.ormlite.screening;
import org.daldanex.ncd.common.ormlite.screening_history;
import org.daldanex.ncd.common.ormlite.subcenter;
import org.daldanex.ncd.common.ormlite.tablet_txn_mgmt;
import org.daldanex.ncd.common.ormlite.taluka;
import org.daldanex.ncd.common.ormlite.tele_consult_proofs;
import org.daldanex.ncd.common.ormlite.updated_individual_sync;
import org.daldanex.ncd.common.ormlite.village;
import org.daldanex.ncd.common.ormlite.workflow_action;
import org.daldanex.ncd.common.utils.MultiSelectionSpinner;
import org.json.JSONException;
import org.json.JSONObject;

import app.alvarex.NcdScreeningFragment;

public class AppHelper {

    /**
     * Used only in generateHmacHeader, as the prefix of a local error message.
     */
    private static final String TAG = "y";
    /**
     * Assigned by every constructor call as well as by getInstance, so it always refers to the
     * AppHelper created most recently.
     */
    private static AppHelper instance = null;

    /**
     * Lazily loaded entities shared by the static getters below. Each one stays null until its
     * getter finds a row, and clearCachedEntities sets all five back to null so the next call
     * reads the database again.
     */
    private static district cachedDistrict = null;
    private static taluka cachedTaluka = null;
    private static program cachedProgram = null;
    private static subcenter cachedSubcenter = null;
    private static lc_user cachedUser = null;

    /**
     * Maps a rule name to its display name. loadRuleDisplayNames fills it; entries are added or
     * overwritten but never removed in this class.
     */
    public static LinkedHashMap<String, String> ruleDisplayNames = new LinkedHashMap();
    /**
     * Filled by loadCodeTables from db_codes rows of type Table, mapping an ORMLite table name to
     * its code. nextIndvTxnNum stores that code as table_id, so a table name missing here gives a
     * null table id.
     */
    public static LinkedHashMap<String, Integer> tableIds = new LinkedHashMap();
    public static LinkedHashMap<String, Integer> idCodes = new LinkedHashMap();
    public static LinkedHashMap<String, Integer> diseaseCodes = new LinkedHashMap();
    /**
     * Keyed by workflow action text and filled by loadCodeTables. Callers look up fixed keys such
     * as "Screening Completed" or "PHC Referred For Screening" and call getId on the result
     * directly, so these keys must exist before those methods run.
     */
    public static LinkedHashMap<String, workflow_action> workflowActions = new LinkedHashMap();
    /**
     * Fixed label-to-code table set in loadCodeTables (0 to 7). getKeyForValue turns a screening's
     * attribute code back into its label.
     */
    public static LinkedHashMap<String, Integer> statusCodes = new LinkedHashMap();
    public static LinkedHashMap<String, Integer> helpSupportCodes = new LinkedHashMap();
    /**
     * extIdTypes and extIdNames hold the same ExtIDTypes rows in opposite directions, name to id
     * and id to name.
     */
    public static LinkedHashMap<String, Integer> extIdTypes = new LinkedHashMap();
    public static LinkedHashMap<Integer, String> extIdNames = new LinkedHashMap();
    /**
     * Defaults kept until loadCodeTables finds db_codes rows named rescreenDuration,
     * maxScreenCount or rescreenNAD. For these rows the setting is stored in the row's id column
     * rather than in a value column.
     */
    public static int rescreenDuration = 180;
    public static int maxScreenCount = 2;
    /**
     * Becomes true only when a rescreenNAD row has an id above zero. shouldRescreen then uses the
     * rescreenDuration rule instead of the use-case rules.
     */
    public static boolean rescreenNadEnabled = false;
    /**
     * Holds the last array built by getVillageNames, with the "--Select--" placeholder at index 0.
     */
    private static String[] villageNames = null;
    /**
     * The dialog most recently shown by showAlert on this instance.
     */
    public Dialog dialog = null;

    /**
     * Registers the new object as the shared instance, replacing any earlier one.
     */
    public AppHelper() {
        instance = this;
    }

    /**
     * Returns the first taluka row, read once and then cached. While the table is empty the query
     * runs again on every call and null is returned.
     */
    public static taluka getTaluka() {
        if (cachedTaluka == null) {
            List<taluka> talukas = MainActivity.getInstance2().getDatabaseHelper().getTalukRuntimeExceptionDao().queryForAll();
            if (talukas != null && !talukas.isEmpty())
                cachedTaluka = talukas.get(0);
        }

        return cachedTaluka;
    }


    /**
     * Matches the value case-insensitively against the map's values and returns the button of the
     * first entry met in the map's iteration order. Returns null when nothing matches; a null
     * value throws NullPointerException at equalsIgnoreCase.
     */
    public static ToggleButton findToggleButtonByValue(Map<ToggleButton, String> options, String value) {
        for (Map.Entry<ToggleButton, String> entry : options.entrySet()) {
            if (value.equalsIgnoreCase(entry.getValue()))
                return entry.getKey();
        }

        return null;
    }

    /**
     * value holds stored codes taken from the array resource; each code is mapped to the entry at
     * the same index in arrayDisplay before selection. Example: array {a,b,c}, arrayDisplay
     * {A,B,C} and value "b,c" builds "B,C," and selects {B,C}. A value without a comma is selected
     * by index instead. A null value throws IllegalArgumentException.
     */
    public static void setSpinnerValues(Activity activity, String value, MultiSelectionSpinner spinner, int array, int arrayDisplay) {
        if (value != null) {
            String selectedItems = "";
            if (value.contains(",")) {
                String[] items = value.split(",");
                int length = items.length;

                for (int i = 0; i < length; ++i) {
                    selectedItems = selectedItems + getStringArrayItem(activity, arrayDisplay,
                            indexOfArrayItem(activity, array, items[i])) + ",";
                }

                // String.split drops the trailing empty piece left by the final comma, so
                // preferences holds only the labels.
                String[] preferences = selectedItems.split(",");
                spinner.setSelection(preferences);
            } else {
                int selection = indexOfArrayItem(activity, array, value);
                spinner.setSelection(selection);
            }
        } else {
            throw new IllegalArgumentException("String " + value + " does not contain ,");
        }
    }

    /**
     * Returns the position of the first entry equal to item after both sides are trimmed, so "
     * Yes" matches "Yes". Empty text, the literal "null" and a single space count as no selection
     * and give 0.
     */
    public static int indexOfArrayItem(Context context, int arrayId, String item) {
        if (!TextUtils.isEmpty(item) && !item.equals("null") && !item.equals(" ")) {
            int ctr = -1;
            String[] array = context.getResources().getStringArray(arrayId);
            int length = array.length;

            for (int index = 0; index < length; ++index) {
                String s = array[index];
                ++ctr;
                if (s != null && s.trim().equals(item.trim())) {
                    return ctr;
                }
            }
            // Reached only when nothing matched. ctr has then advanced to length - 1, so the last
            // position is returned, or -1 for an empty array.
            return ctr;
        } else {
            return 0;
        }
    }

    /**
     * Rewrites text shaped yyyy-MM-dd into dd-MM-yyyy. Any other text, including null, is returned
     * unchanged.
     */
    public static String reformatDate(String dateString) {
        if (dateString != null && dateString.matches("\\d{4}-\\d{2}-\\d{2}")) {
            SimpleDateFormat originalFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            SimpleDateFormat provideDetailsFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            try {
                // SimpleDateFormat parses leniently by default, so an out-of-range part such as
                // month 13 rolls into the next year instead of raising ParseException.
                Date e = provideDetailsFormat.parse(dateString);
                String reformattedDate = originalFormat.format(e);
                return reformattedDate;
            } catch (ParseException ignored) {
                return dateString;
            }
        } else {
            return dateString;
        }
    }


    /**
     * Shows a confirmation on MainActivity. OK closes the dialog and moves the screening fragment
     * to step 1 through onRescreenConfirm; Cancel only closes it.
     */
    public static void showRescreenCbacDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getInstance2());

        alertDialogBuilder.setMessage(MainActivity.getInstance2().getResources().getString(R.string.rescreen_cbac));
        alertDialogBuilder.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.ok), (dialog, id) -> onRescreenConfirm(dialog, id));
        alertDialogBuilder.setNegativeButton(MainActivity.getInstance2().getResources().getString(R.string.cancel), (dialog, id) -> onRescreenCancel(dialog, id));

        AlertDialog alertDialog = alertDialogBuilder.create();
        // With cancelling turned off, Back and taps outside do nothing, so the user has to choose
        // one of the two buttons.
        alertDialog.setCancelable(false);

        alertDialog.show();
    }

    /**
     * Parses dd-MM-yyyy text. Returns null for null, empty text, placeholder text that still
     * contains DD or dd, and for parse failures, where the ResponseError built is the only trace.
     */
    public static Date parseDisplayDate(String displayDate) {
        if (displayDate != null && !displayDate.contains("DD") && !displayDate.contains("dd") && displayDate.length() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

            try {
                return sdf.parse(displayDate);
            } catch (ParseException e) {
                ResponseError error = new ResponseError("Parse Exception", e);
            }
        }

        return null;
    }

    /**
     * Estimates the screen diagonal in inches from pixel size and density, rounded to two
     * decimals. Example: 1080 x 1920 pixels at density 3.0 gives 480 dpi, 2.25² + 4.0² = 21.0625,
     * a square root of about 4.589, and 4.59 is returned. Returns 0.0 if reading the metrics
     * throws.
     */
    public static Double getScreenSizeInches(Activity activity) {
        double x = 0, y = 0;
        double screenSizeInches = 0;

        try {
            DisplayMetrics dm = new DisplayMetrics();

            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            // On Android a density of 1.0 is the 160 dpi baseline, so density × 160 gives the dots
            // per inch used for both axes.
            double dpi = dm.density * 160.0F;
            x = Math.pow(dm.widthPixels / dpi, 2);
            y = Math.pow(dm.heightPixels / dpi, 2);

            screenSizeInches = Math.sqrt(x + y);
        } catch (Exception e) {
            ResponseError error = new ResponseError("Method Not Found", e);
        }

        // Rounding happens by formatting to two places and parsing back. Locale.ENGLISH keeps the
        // decimal mark a dot, which parseDouble needs.
        String s = String.format(Locale.ENGLISH, "%.2f", screenSizeInches);

        double roundedSize = 0;
        try {
            roundedSize = Double.parseDouble(s);
        } catch (NumberFormatException ignored) {
            String ex = ignored.getMessage();
        }

        String v = String.valueOf(roundedSize);

        return roundedSize;
    }

    /**
     * While the screening's workflow action id is at or below the "Screening Completed" id, the
     * label comes from statusCodes via the attribute code; past it, the action's own tablet status
     * is shown. Action ids are compared as numbers parsed from strings.
     */
    public static void showScreeningStatus(screening screeningEntry) {
        if (Integer.parseInt(screeningEntry.getWorkflow_action_id().getId()) <= Integer.parseInt(workflowActions.get("Screening Completed").getId())) {
            NcdScreeningFragment.getInstance().setStatusText(getKeyForValue(AppHelper.statusCodes, screeningEntry.getAttribute_id()));
        } else {
            NcdScreeningFragment.getInstance().setStatusText(screeningEntry.getWorkflow_action_id().getTablet_status());
        }
    }

    /**
     * Reverse lookup from a code to its label, for example statusCodes with value 1 gives "At
     * Risk". The loop does not stop early, so with duplicate values the last key in insertion
     * order wins; no match returns the empty string.
     */
    public static String getKeyForValue(LinkedHashMap<String, Integer> codes, int value) {
        String key = "";

        for (Map.Entry<String, Integer> stringIntegerEntry : codes.entrySet()) {
            if (((int) ((Map.Entry) stringIntegerEntry).getValue()) == value) {
                key = (String) ((Map.Entry) stringIntegerEntry).getKey();
            }
        }

        return key;
    }

    /**
     * Returns the encoding produced by a new SoundexMatcher for each call.
     */
    public static String encodeString(String s) {
        SoundexMatcher matcher = new SoundexMatcher();
        return matcher.encode(s);
    }

    /**
     * Returns the name of the first content_page with the given screen_num and category, or
     * "No_File" when none exists. A SQLException is reported to ErrorLogger and then rethrown
     * unchecked.
     */
    public static String getVideoFileName(int number, String type) {
        String fileName = "No_File";
        try {
            RuntimeExceptionDao<content_page, Integer> dao = MainActivity.getInstance2().getDatabaseHelper().getContentPageRuntimeDao();
            List<content_page> cns = dao.queryBuilder().where().eq("screen_num", number).and().eq("category", type).query();
            if (cns != null && !cns.isEmpty()) {
                content_page cn = cns.get(0);
                fileName = cn.getName();
            }
        } catch (SQLException e) {
            new ErrorLogger.ErrorReport("SQLException ", new SQLException(e.getMessage(), e.getCause()));
            throw new RuntimeException(e);
        }
        return fileName;
    }

    /**
     * Shows a non-cancelable message with a single Ok button that only dismisses it. The text
     * comes from the application context's resources.
     */
    public static void showNoInternetDialog(Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getApplicationContext().getResources().getString(R.string.internet_connection_not_found)).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.show();

    }

    /**
     * The flag chooses between two code sets in which "M" means different things: male for gender,
     * married for marital status. Unknown gender codes get the "other" label; unknown marital
     * codes and null give the empty string.
     */
    public static String getLabelForCode(String genderMaritalStatus, boolean isGenderNotMaritalStatus) {
        String codeText = "";
        if (genderMaritalStatus != null) {
            if (isGenderNotMaritalStatus) {
                if (genderMaritalStatus.equals("M")) {
                    codeText = MainActivity.getInstance2().getResources().getString(R.string.gender_male);
                } else if (genderMaritalStatus.equals("F")) {
                    codeText = MainActivity.getInstance2().getResources().getString(R.string.gender_female);
                } else {
                    codeText = MainActivity.getInstance2().getResources().getString(R.string.gender_other);
                }
            } else if (genderMaritalStatus.equals("S")) {
                codeText = MainActivity.getInstance2().getResources().getString(R.string.marital_status_single);
            } else if (genderMaritalStatus.equals("M")) {
                codeText = MainActivity.getInstance2().getResources().getString(R.string.marital_status_married);
            } else if (genderMaritalStatus.equals("D")) {
                codeText = MainActivity.getInstance2().getResources().getString(R.string.marital_status_separated_divorced);
            } else if (genderMaritalStatus.equals("W")) {
                codeText = MainActivity.getInstance2().getResources().getString(R.string.marital_status_widow);
            }
        }
        return codeText;
    }

    /**
     * Same pattern as showRescreenCbacDialog, but OK moves the screening fragment to step 17
     * through onExamConfirm.
     */
    public static void showRescreenExamDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getInstance2());

        alertDialogBuilder.setMessage(MainActivity.getInstance2().getResources().getString(R.string.rescreen_personal_examination));
        alertDialogBuilder.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.ok), (dialog, id) -> onExamConfirm(dialog, id));
        alertDialogBuilder.setNegativeButton(MainActivity.getInstance2().getResources().getString(R.string.cancel), (dialog, id) -> onExamCancel(dialog, id));

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);

        alertDialog.show();
    }

    /**
     * Maps role codes 9, 4, 25 and 28 to their own ID labels; any other role keeps the generic
     * user_id label.
     */
    public static String getHealthWorkerIdLabel(int healthWorkerRole) {
        String label = MainActivity.getInstance2().getResources().getString(R.string.user_id);

        if (healthWorkerRole == 9) {
            label = MainActivity.getInstance2().getResources().getString(R.string.asha_id);
        } else if (healthWorkerRole == 4) {
            label = MainActivity.getInstance2().getResources().getString(R.string.anm_id);
        } else if (healthWorkerRole == 25) {
            label = MainActivity.getInstance2().getResources().getString(R.string.cho_id);
        } else if (healthWorkerRole == 28) {
            label = MainActivity.getInstance2().getResources().getString(R.string.mpw_id);
        }
        return label;
    }

    /**
     * Keeps one health_record per individual with screening_type_id 10, and its data field is a
     * JSON object keyed by rule group. A new record gets a random UUID, type 1001, and the current
     * user as creator. JSON errors are only wrapped in a ResponseError and nothing is saved; SQL
     * errors are rethrown.
     */
    private static void upsertHealthRecord(String ruleGroup, individual individual, String ruleName, boolean result) {

        RuntimeExceptionDao<health_record, Integer> dao = MainActivity.getInstance2().getDatabaseHelper().getHEALTH_RECORD_REGISTER_RegisterRuntimeDao();

        try {
            JSONObject data = new JSONObject();
            List<health_record> entities = dao.queryBuilder().where().eq("screening_type_id", 10).and().eq("individual_id", individual.getId()).query();
            health_record entry;
            if (entities != null && !entities.isEmpty()) {
                entry = entities.get(0);
                data = new JSONObject(entry.getData());
            } else {
                entry = new health_record();
                entry.setId(UUID.randomUUID().toString());
                entry.setIndividual_id(individual);
                entry.setScreening_type_id(10);
                entry.setHealth_record_type_id(1001);
                entry.setCreated_user(getCurrentUser().getId());
                entry.setCreated_time(new Date());
            }
            // Only an existing "General" group is merged: the rule's flag is set, then
            // <group>Count is recomputed as the number of flags equal to 1. Example: {A:1, B:0,
            // GeneralCount:1} with B now true becomes {A:1, B:1, GeneralCount:2}.
            if (data.has(ruleGroup) && ruleGroup.equals("General")) {
                JSONObject group = data.getJSONObject(ruleGroup);
                group.put(ruleName, result ? 1 : 0);

                int groupCount = 0;
                for (Iterator<String> ids = group.keys(); ids.hasNext(); ) {
                    String name = ids.next();

                    // The count key lives in the same object as the flags, so it is skipped;
                    // otherwise the old count would be read as a flag.
                    if(name.equalsIgnoreCase(ruleGroup + "Count"))
                        continue;

                    int selection = group.getInt(name);
                    if (selection == 1)
                        groupCount++;
                }
                group.put(ruleGroup + "Count", groupCount);
                data.put(ruleGroup, group);
            } else {
                // Any other group, or a General group not yet present, is replaced by an object
                // holding just this rule and a count of 1 or 0. Flags written earlier for that
                // group are dropped.
                JSONObject rule = new JSONObject();
                rule.put(ruleName, result ? 1 : 0);
                rule.put(ruleGroup + "Count", result ? 1 : 0);

                data.put(ruleGroup, rule);
            }

            entry.setData(data.toString());

            entry.setTxn_time(new Date());
            // Both numbers come from the maximum global_txn_num in individual_txn_mgmt.
            // nextIndvTxnNum calls nextGlobalTxnNum again before writing its own row, so with a
            // current maximum of 41 this record and its individual_txn_mgmt row both get 42.
            entry.setGlobal_txn_num(nextGlobalTxnNum());
            entry.setIndv_txn_num(nextIndvTxnNum(DatabaseTableConfig.extractTableName(health_record.class), individual.getId(), getCurrentUser().getId(),
                    getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), MainActivity.getInstance2().getDatabaseHelper().getTxnRuntimeExceptionDao()));
            entry.setLat_long(MainActivity.getInstance2().getLocationString());
            entry.setSubcenter_id(AppHelper.getSubcenter());
            entry.setTxn_sub_center(AppHelper.getSubcenter().getId());
            entry.setTxn_user_id(AppHelper.getCurrentUser().getId());

            dao.createOrUpdate(entry);
        } catch (JSONException e) {
            ResponseError error = new ResponseError("Exception", e);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Number of individuals flagged by markIndividualUpdated, counted by loading every row.
     */
    public static int getUpdatedIndividualSyncCount() {
        RuntimeExceptionDao<updated_individual_sync, Integer> dao = MainActivity.getInstance2().getDatabaseHelper().getUpdatedIndividualSyncIntegerRuntimeExceptionDao();

        List<updated_individual_sync> entities = dao.queryForAll();
        return entities != null ? entities.size() : 0;
    }

    /**
     * Accepts two layouts chosen by length: 10 characters as three letters plus seven digits, or
     * 16 characters as letters/digits/digits/digits in groups of 2, 2, 3 and 6 with three slashes
     * (2+1+2+1+3+1+6 = 16). A null id throws NullPointerException.
     */
    public static boolean isValidHealthId(String hid) {
        int length = hid.length();

        if (length == 10) {
            return hid.matches("[A-Za-z]{3}[0-9]{7}");
        } else if (length == 16) {
            return hid.matches("[A-Za-z]{2}[\\/]{1}[0-9]{2}[\\/]{1}[0-9]{3}[\\/]{1}[0-9]{6}");
        } else {
            return false;
        }
    }

    /**
     * Lazily creates the shared instance. The constructor also assigns it, so a later new
     * AppHelper() replaces what this returns.
     */
    public static AppHelper getInstance() {
        if (instance == null)
            instance = new AppHelper();

        return instance;
    }

    /**
     * Formats the stored lastSyncTime, epoch milliseconds, as dd-MM-yyyy HH:mm:ss in the device's
     * time zone.
     */
    public static String getLastSyncTimeText() {
        Long lastSyncTime = SessionUtils.getLongPreference("lastSyncTime");

        return android.text.format.DateFormat.format("dd-MM-yyyy HH:mm:ss", new Date(lastSyncTime)).toString();
    }

    /**
     * Loads the lc_user row for MainActivity's app user id on first use and caches it. If no row
     * matches, null is returned and the query runs again next time.
     */
    public static lc_user getCurrentUser() {
        if (cachedUser == null) {
            List<lc_user> entities = MainActivity.getInstance2().getDatabaseHelper().getLoginRuntimeExcetionDao().queryForEq("id", MainActivity.getInstance2().getAppUserId());

            if (!entities.isEmpty())
                cachedUser = entities.get(0);
        }

        return cachedUser;
    }

    /**
     * Returns the highest indv_txn_num recorded for this individual and user across every table.
     * MAX over no rows yields SQL NULL, which arrives as a null string and leaves the result at 0.
     */
    public static int getMaxIndvTxnNum(RuntimeExceptionDao<individual_txn_mgmt, Integer> DaoObj, String individualId, String tctId) {
        int indv_txn_num = 0;
        String str_qury = "select max(indv_txn_num) from individual_txn_mgmt " + "where individual_id = ? and txn_user_id = ?";

        GenericRawResults<String[]> rawResult = DaoObj.queryRaw(str_qury, String.valueOf(individualId), String.valueOf(tctId));
        try {
            List<String[]> results = rawResult.getResults();
            if (results != null && results.size() > 0) {
                String[] i_item = results.get(0);
                if (i_item != null && i_item.length > 0) {
                    String int_item = i_item[0];
                    if (int_item != null) {
                        indv_txn_num = Integer.parseInt(int_item);
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return indv_txn_num;
    }

    /**
     * Reverse of setSpinnerValues: each comma-separated value, trimmed, is looked up in
     * arrayDisplay and replaced by the entry at the same index in array. Example: arrayDisplay
     * {A,B}, array {a,b} and value "A, B" gives "a,b". A null value throws
     * IllegalArgumentException.
     */
    public static String getDisplayValues(Activity activity, String value, int array, int arrayDisplay) {
        String selectedItems = "";
        if (value != null) {
            if (value.contains(",")) {
                String[] items = value.split(",");
                for (int i = 0; i < items.length; i++) {
                    String val = items[i];
                    if (val != null) {
                        selectedItems = selectedItems + getStringArrayItem(activity, array,
                                indexOfArrayItem(activity, arrayDisplay, val.trim())) + ",";
                    } else {
                        break;
                    }
                }
            } else {
                selectedItems = getStringArrayItem(activity, array, indexOfArrayItem(activity, arrayDisplay, value)) + ",";
            }
        } else {
            throw new IllegalArgumentException("String " + value + " does not contain ,");
        }
        // The loop adds a comma after every item, including the last, and this strips that final
        // one.
        if (selectedItems != null && selectedItems.endsWith(",")) {
            selectedItems = selectedItems.substring(0, selectedItems.length() - 1);
        }
        return selectedItems;
    }

    /**
     * Finds the individual's most urgent open sub-centre follow-up for the disease, trying three
     * queries in order, and opens destination 5 with the result in a Bundle. type is 0 for monthly
     * or uncontrolled, 4 for special, 5 for treatment review, 2 for lost to follow-up and 1 for
     * risk. When nothing matches, type is 0 and followKey is empty.
     */
    public static void sendPriorityFollowUp(Activity activity, String individualId, int diseaseTypeId) {
        String dueDate, rawDate, bufferDate;
        Date date = new Date();
        Calendar c = new GregorianCalendar();
        c.setTime(date);
        // The window runs from today - 24 days (bufferDate, which is +7 then -31) up to today + 7
        // days (dueDate); rawDate is today. All three are yyyy-MM-dd strings, so they compare
        // correctly with DATE(due_date).
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        rawDate = dateFormat.format(c.getTime());
        c.add(Calendar.DAY_OF_MONTH, 7);
        dueDate = dateFormat.format(c.getTime());
        c.add(Calendar.DAY_OF_MONTH, -31);
        bufferDate = dateFormat.format(c.getTime());
        boolean bFlag = false;
        int type = 0;
        String action = "";
        String[] args = {String.valueOf(individualId)};

        int consultation = FacilityType.SUBCENTER.getId();
        // The age column subtracts two year.monthday numbers and truncates, so a year counts only
        // once its month and day are reached. Example: now at month-day 0301 and a birth 30 years
        // back at 0601 gives 29.97, cast to 29.
        String query = "select i.id as indId,f.id as uKey,i.name,v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', due_date) AS INT) as DIFF_DATE,s.controlled,f.type,f.reason " +
                "from individual i left join follow_up f on f.individual_id = i.id left join screening s on f.screening_id = s.id left join photograph p on p.individual_id = i.id " +
                "left join id_mgmt im on im.individual_id = i.id left join family fm on i.family_id = fm.id left join village v on fm.village_id = v.id " +
                "WHERE to_facility='" + consultation + "' AND " + "f.disease_type_id = '" + diseaseTypeId + "' AND indId = ? AND completed=0 AND active=1 AND " +
                "DATE(due_date) >= '" + bufferDate + "' AND DATE(due_date) <= '" + dueDate + "' AND p.type=1 AND (s.lost_follow=0 or s.lost_follow=2) AND " +
                "f.type IN ('" + FollowUpConstants.FollowUpType.M + "','" + FollowUpConstants.FollowUpType.E + "','" + FollowUpConstants.FollowUpType.T + "')";

        Cursor dbC = MainActivity.getInstance2().getDatabaseHelper().getdbInstance().rawQuery(query, args);

        Bundle param = new Bundle();
        param.putString("cphm_id", individualId);
        param.putBoolean("followup", true);
        param.putString("followDisease", AppHelper.getKeyForValue(diseaseCodes, diseaseTypeId));

        // First tier: monthly, special and treatment follow-ups for this disease due inside the
        // window, where lost_follow is 0 or 2.
        if (dbC != null && dbC.moveToFirst()) {
            if (dbC.moveToFirst()) {
                bFlag = true;
                int controlled = dbC.getInt(dbC.getColumnIndexOrThrow("controlled"));
                // An uncontrolled screening takes priority over the follow-up's own type. Only
                // controlled screenings are split by type: E adds the stored reason to the action
                // text, T is a treatment review, and anything else is monthly.
                if (controlled == 0) {
                    action = activity.getString(R.string.priority_follow_uncontrolled_action);
                    type = 0;
                } else {
                    if (dbC.getString(dbC.getColumnIndexOrThrow("f.type")).equalsIgnoreCase(FollowUpConstants.FollowUpType.E.toString())) {
                        action = activity.getString(R.string.priority_follow_special_action) + " "
                                + dbC.getString(dbC.getColumnIndexOrThrow("reason"));
                        type = 4;
                    } else if (dbC.getString(dbC.getColumnIndexOrThrow("f.type")).equalsIgnoreCase(FollowUpConstants.FollowUpType.T.toString())) {
                        action = activity.getString(R.string.general_follow_treatment_review);
                        type = 5;
                    } else {
                        action = activity.getString(R.string.general_follow_monthly_action);
                        type = 0;
                    }
                }
                param.putString("followKey", dbC.getString(dbC.getColumnIndexOrThrow("uKey")));
                param.putString("followAction", action);
                param.putInt("type", type);
            }
        } else {
            // Second tier, tried only when the first found nothing: LA and LM follow-ups with
            // lost_follow above 0 and due any time up to dueDate, with no lower bound.
            if (dbC != null) dbC.close();
            query = "select i.id as indId,f.id as uKey,i.name,v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo,s.lost_follow " +
                    "from individual i left join follow_up f on f.individual_id = i.id left join screening s on f.screening_id = s.id left join photograph p on p.individual_id = i.id " +
                    "left join id_mgmt im on im.individual_id = i.id left join family fm on i.family_id = fm.id left join village v on fm.village_id = v.id " +
                    "WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' AND " + "f.disease_type_id = '" + diseaseTypeId + "' AND indId = ? AND completed=0 AND active=1 AND " +
                    "DATE(due_date) <= '" + dueDate + "' AND p.type=1 AND s.lost_follow > 0 AND " +
                    "f.type IN ('" + FollowUpConstants.FollowUpType.LA + "','" + FollowUpConstants.FollowUpType.LM + "')";

            dbC = MainActivity.getInstance2().getDatabaseHelper().getdbInstance().rawQuery(query, args);

            if (dbC != null && dbC.moveToFirst()) {
                if (dbC.moveToFirst()) {
                    bFlag = true;

                    // A lost_follow of 2 picks the MO action text, and any other positive value
                    // picks the ANM text.
                    int status = dbC.getInt(dbC.getColumnIndexOrThrow("s.lost_follow"));
                    if (status == 2) {
                        action = activity.getString(R.string.priority_follow_lost_mo_action);
                    } else {
                        action = activity.getString(R.string.priority_follow_lost_anm_action);
                    }

                    param.putString("followKey", dbC.getString(dbC.getColumnIndexOrThrow("uKey")));
                    param.putString("followAction", action);

                    type = 2;
                    param.putInt("type", type);
                }
            } else {
                if (dbC != null) dbC.close();
                // Third tier: risk-type follow-ups due between today and dueDate. This query does
                // not filter on disease_type_id.
                query = "select i.id as indId,f.id as uKey,i.name,v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo " +
                        "from individual i left join follow_up f on f.individual_id = i.id left join screening s on f.screening_id = s.id left join photograph p on p.individual_id = i.id " +
                        "left join id_mgmt im on im.individual_id = i.id left join family fm on i.family_id = fm.id left join village v on fm.village_id = v.id " +
                        "WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' AND " + "indId = ? AND completed=0 AND active=1 AND " +
                        "DATE(due_date) >= '" + rawDate + "' AND DATE(due_date) <= '" + dueDate + "' AND p.type=1 AND " +
                        "f.type = '" + FollowUpConstants.FollowUpType.R + "'";


                dbC = MainActivity.getInstance2().getDatabaseHelper().getdbInstance().rawQuery(query, args);
                if (dbC != null && dbC.moveToFirst()) {
                    bFlag = true;
                    action = activity.getString(R.string.general_follow_risk_action);
                    param.putString("followKey", dbC.getString(dbC.getColumnIndexOrThrow("uKey")));
                    param.putString("followAction", action);

                    type = 1;
                    param.putInt("type", type);
                }
            }
        }
        dbC.close();
        // Both branches navigate. The fallback only sets type 0 and an empty followKey, so the
        // target screen still gets cphm_id and followDisease.
        if (bFlag) {
            MainActivity.getInstance2().navigateTo(5, param);
        } else {
            param.putInt("type", 0);
            param.putString("followKey", "");
            MainActivity.getInstance2().navigateTo(5, param);
        }
    }

    /**
     * Next global transaction number for the current user: the highest global_txn_num in
     * individual_txn_mgmt plus one, saved on the user's tablet_txn_mgmt row, which is created with
     * count 0 on first use. Repeated calls return the same number until an individual_txn_mgmt row
     * with that number is written.
     */
    public static int nextGlobalTxnNum() {
        String tctId = AppHelper.getCurrentUser().getId();
        RuntimeExceptionDao<tablet_txn_mgmt, Integer> dao = MainActivity.getInstance2().getDatabaseHelper().getTxnRuntimeExceptionDao();
        int global_txn_num_max = getMaxGlobalTxnNum(tctId);
        int gtxn = 0;

        try {
            List<tablet_txn_mgmt> entities = dao.queryBuilder().limit(1).where().eq("txn_user_id", tctId).query();
            tablet_txn_mgmt entry;

            if (entities != null && entities.size() > 0) {
                entry = entities.get(0);
            } else {
                entry = new tablet_txn_mgmt();
                entry.setTxn_user_id(tctId);
                entry.setSubcenter_id(AppHelper.getSubcenter());
                entry.setCphm_id_count(0L);
            }

            gtxn = global_txn_num_max + 1;
            entry.setGlobal_txn_num(gtxn);

            dao.createOrUpdate(entry);

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return gtxn;
    }

    /**
     * Screening Id Format:
     * <sequence number for the program>-
     * <sequence number for the report for that program for the individual>-
     * visit number for this screening for that program for that individual
     */

    public static String generateScreeningId(String individual_id, int screeningTypeId, int visitNumber) {
        // Builds "<program>-<report>-<visit>" with the first two parts zero-padded to three
        // digits. Example: program sequence 2 and a latest program_id of "002-004-1" gives
        // reportIndex 5, so visit 3 yields "002-005-3".
        int programIndex = 0;
        int reportIndex = 0;
        screening lastScreening = null;

        programIndex = getProgramSequence(screeningTypeId);

        try {
            QueryBuilder<screening, Integer> screeningQueryBuilder = MainActivity.getInstance2().getDatabaseHelper().getScreeningRuntimeDao().queryBuilder();
            Where<screening, Integer> screeningWhere = screeningQueryBuilder.where();
            // program_id is text sorted in descending order. The zero padding keeps text order
            // equal to numeric order for values below 1000.
            screeningQueryBuilder.orderBy("program_id", false);
            screeningWhere.eq("individual_id", individual_id);
            screeningWhere.and().eq("screening_type_id", screeningTypeId);
            screeningQueryBuilder.selectColumns("program_id");
            PreparedQuery<screening> screeningPreparedQuery = screeningQueryBuilder.prepare();
            RuntimeExceptionDao<screening, Integer> screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningRuntimeDao();
            lastScreening = screeningDao.queryForFirst(screeningPreparedQuery);

            if (lastScreening != null) {
                String[] lastScreeningId = lastScreening.getProgram_id().split("-");

                // The report counter continues only when the latest id belongs to the same program
                // sequence; a different or malformed id restarts it at 1.
                if (lastScreeningId.length > 1 && Integer.parseInt(lastScreeningId[0]) == programIndex) {
                    reportIndex = Integer.parseInt(lastScreeningId[1]) + 1;
                } else {
                    reportIndex = 1;
                }
            } else {
                reportIndex = 1;
            }
        } catch (SQLException e) {
            new ErrorLogger.ErrorReport("SQL Exception ", new SQLException(e.getMessage(), e.getCause()));
            throw new RuntimeException(e);
        }

        String result = String.format(Locale.ENGLISH, "%s-%s-%d", String.format(Locale.ENGLISH, "%03d", programIndex), String.format(Locale.ENGLISH, "%03d", reportIndex), (visitNumber));
        return result;
    }

    /**
     * Assigns the next per-individual transaction number for this user and records it, with the
     * shared global number, in individual_txn_mgmt under (user, individual, table code). Example:
     * a current maximum of 7 across all tables stores and returns 8. It finishes by flagging the
     * individual for sync.
     */
    public static int nextIndvTxnNum(String tblName, String individualId, String tctId,
                                     subcenter mSubCenter, RuntimeExceptionDao<individual_txn_mgmt, Integer> itemdao,
                                     RuntimeExceptionDao<tablet_txn_mgmt, Integer> txndao) {

        // The maximum is read before any row is written, so the new number is one above every
        // table's entries for this individual and user, not just this table's.
        int indv_txn_num_max = getMaxIndvTxnNum(itemdao, individualId, tctId);

        int gtxn = nextGlobalTxnNum();
        individual_txn_mgmt entry;

        try {
            // Reuses the existing row for this user, individual and table when there is one, so
            // each table keeps a single row holding its latest numbers.
            List<individual_txn_mgmt> entities = itemdao.queryBuilder().where().eq("txn_user_id", tctId).and().eq("individual_id", individualId).and().eq("table_id", tableIds.get(tblName)).query();

            if (entities != null && !entities.isEmpty()) {
                entry = entities.get(0);
            } else {
                entry = new individual_txn_mgmt();
                entry.setId(UUID.randomUUID().toString());
                entry.setTable_id(tableIds.get(tblName));
            }

            indv_txn_num_max = indv_txn_num_max + 1;
            entry.setIndv_txn_num(indv_txn_num_max);
            entry.setIndividual_id(individualId);
            entry.setGlobal_txn_num(gtxn);

            entry.setSubcenter_id(mSubCenter);
            entry.setTxn_user_id(tctId);
            entry.setTxn_time(new Date());

            itemdao.createOrUpdate(entry);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        markIndividualUpdated(individualId);

        return indv_txn_num_max;
    }

    /**
     * Counts screenings of the type whose screened_date falls between today - 181 days and
     * tomorrow. The upper bound is moved a day ahead so screenings dated later today are included.
     */
    public static int countRecentScreenings(int screeningType, String individualId) {
        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, +1);
        Date screenedDate = calendar.getTime();

        // The -182 is applied after the +1, so the lower bound ends up 181 days before today.
        calendar.add(Calendar.DAY_OF_MONTH, -182);
        Date sixMonthsOldDate = calendar.getTime();

        RuntimeExceptionDao<screening, Integer> dao = null;
        List<screening> entities = null;

        try {
            dao = MainActivity.getInstance2().getDatabaseHelper().getScreeningRuntimeDao();

            entities = dao.queryBuilder().where().eq("individual_id", individualId).and().eq("screening_type_id", screeningType)
                    .and().between("screened_date", DateUtils2.toDbDate(sixMonthsOldDate),
                            DateUtils2.toDbDate(screenedDate)).query();

            return entities != null ? entities.size() : 0;
        } catch (SQLException e) {
            new ErrorLogger.ErrorReport("SQLException", new SQLException(e.getMessage(), e.getCause()));
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the index of the first exact, case-sensitive match. "Others", in any case, is looked
     * up as "Other" first. No match and a null item both return 0; a null array throws
     * NullPointerException.
     */
    public static int indexOfValue(String[] array, String item) {
        int length = array.length;
        int fallback = 0;
        if (item != null) {
            if (item.equalsIgnoreCase("Others")) {
                item = "Other";
            }

            for (int index = 0; index < length; ++index) {
                String value = array[index];
                if (item.equals(value)) {
                    if (index <= array.length) {
                        return index;
                    }

                    return fallback;
                }
            }
        }

        if (0 <= array.length) {
            return 0;
        } else {
            return fallback;
        }
    }

    /**
     * Builds a socket factory from a context initialised with no key or trust managers, so
     * defaults apply. Returns null after reporting to ErrorLogger if the protocol or
     * initialisation fails.
     */
    public static SSLSocketFactory getSslSocketFactory() {
        try {
            // No trust managers given: the platform's default certificate validation is used
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, new SecureRandom());

            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            return sslSocketFactory;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            new ErrorLogger.ErrorReport("NoSuchAlgorithmException", new KeyException(e.getMessage(), e.getCause()));
        }

        return null;
    }

    public static OkHttpClient.Builder applySslSocketFactory(OkHttpClient.Builder builder) {
        SSLSocketFactory sslSocketFactory = null;
        X509TrustManager trustManager = null;
        try {
            // Use the platform's default trust store to validate certificate chains
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            // The first manager from a factory built on the default key store is taken as the
            // X509TrustManager that OkHttp needs together with the socket factory.
            trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            new ErrorLogger.ErrorReport("NoSuchAlgorithmException", new KeyException(e.getMessage(), e.getCause()));
        }

        // On any failure the builder is returned untouched, so the client keeps OkHttp's own TLS
        // setup.
        if (sslSocketFactory != null) {
            builder.sslSocketFactory(sslSocketFactory, trustManager);
        }
        return builder;
    }

    /**
     * Returns the full printed stack trace of e, including causes, as one string.
     */
    public static String stackTraceToString(Exception e) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();

        String msg = e.getMessage();

        return sw.toString();
    }

    /**
     * Ids of every lc_user whose locked flag is false, in query order; the array is empty when
     * none are unlocked.
     */
    public static String[] getUnlockedUserIds() {
        List<lc_user> results = MainActivity.getInstance2().getDatabaseHelper().getLoginRuntimeExcetionDao().queryForEq("locked", Boolean.FALSE);
        String[] ids = new String[results.size()];

        for (int i = 0; i < results.size(); i++) {
            ids[i] = results.get(i).getId();
        }

        return ids;
    }

    /**
     * Same role codes as getHealthWorkerIdLabel, but the role is read from session preferences and
     * mapped to role names. Unknown roles fall back to user_id.
     */
    public static String getHealthWorkerRoleLabel(Context context) {

        if (SessionUtils.getIntPreference("healthWorkerRole").intValue() == 9) {
            return context.getResources().getString(R.string.lbl_health_worker_asha_label);
        } else if (SessionUtils.getIntPreference("healthWorkerRole").intValue() == 4) {
            return context.getResources().getString(R.string.lbl_health_worker_anm_label);
        } else if (SessionUtils.getIntPreference("healthWorkerRole").intValue() == 25) {
            return context.getResources().getString(R.string.lbl_health_worker_cho_label);
        } else if (SessionUtils.getIntPreference("healthWorkerRole").intValue() == 28) {
            return context.getResources().getString(R.string.lbl_health_worker_mpw_label);
        } else {
            return context.getResources().getString(R.string.user_id);
        }
    }

    /**
     * Reads the first subcenter_profile row with type_of_update 1 whose JSON anmId equals the app
     * user id, and copies its isVIATrained flag into preferences. Returns true when no row or no
     * flag is found, leaving the preference as it was, and false only when the stored JSON cannot
     * be parsed.
     */
    public static boolean loadViaTrainingStatus() {
        String query = "";
        Cursor dbCursor = null;
        JSONObject data = new JSONObject();
        try {
            query = "SELECT *\n" +
                    "FROM subcenter_profile s\n" +
                    "WHERE s.type_of_update = 1\n" +
                    "\tAND json_extract(s.data, '$.anmId') = ?";
            String[] args = {String.valueOf(MainActivity.getInstance2().getAppUserId())};
            dbCursor = MainActivity.getInstance2().getDatabaseHelper().getdbInstance().rawQuery(query, args);
            if (dbCursor != null) {
                if (dbCursor.moveToFirst()) {
                    data = new JSONObject(dbCursor.getString(
                            dbCursor.getColumnIndexOrThrow("data")));
                }
                dbCursor.close();
            }

            if (data.has("isVIATrained")) {
                SessionUtils.putBooleanPreference("isVIATrained",
                        data.getBoolean("isVIATrained"));
            }
            return true;

        } catch (JSONException e) {
            String val = AppHelper.stackTraceToString(e);
            if (dbCursor != null)
                dbCursor.close();
            ResponseError error = new ResponseError("Exception occur", e);
            return false;
        }
    }

    /**
     * The individual id is used as the row id, so createOrUpdate rewrites an existing row instead
     * of adding another, and getUpdatedIndividualSyncCount counts each individual once.
     */
    public static void markIndividualUpdated(String individualId) {
        RuntimeExceptionDao<updated_individual_sync, Integer> dao = MainActivity.getInstance2().getDatabaseHelper().getUpdatedIndividualSyncIntegerRuntimeExceptionDao();

        updated_individual_sync entry = new updated_individual_sync();
        entry.setId(individualId);

        dao.createOrUpdate(entry);
    }

    /**
     * Picks the largest power of two that keeps both halved dimensions at or above the request.
     * Example: a 2000 x 1500 image with a 500 x 500 request halves to 1000 x 750; 2 passes the
     * test, 4 does not (375 < 500), so 2 is returned and decoding gives 1000 x 750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            /*
             * Calculate the largest inSampleSize value that is a power of 2 and keeps both height and width larger than the requested height and width.
             */
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns the first village with exactly this name, otherwise the village named "Other". If
     * neither exists, get(0) throws IndexOutOfBoundsException; null or empty names return null.
     */
    public static village findVillageByName(String name) {
        if (name != null && !name.isEmpty()) {
            List<village> villages = null;
            villages = MainActivity.getInstance2().getDatabaseHelper().getVillageRuntimeExcetionDao().queryForEq("name", name);

            if (villages == null || villages.size() <= 0)
                villages = MainActivity.getInstance2().getDatabaseHelper().getVillageRuntimeExcetionDao().queryForEq("name", "Other");

            return villages.get(0);
        }

        return null;
    }

    /**
     * Runs active rules for one screen in ascending priority and stores each outcome through
     * upsertHealthRecord. Rules apply when their gender is "ALL" or equals the individual's gender
     * id. Every path that finishes returns false, so callers see outcomes only in the saved health
     * record.
     */
    public static boolean applyRules(individual individual, JSONObject dataObject, String ruleScreen) {
        RuntimeExceptionDao<rule, Integer> dao = MainActivity.getInstance2().getDatabaseHelper().getRulesRuntimeDao();
        try {
            List<rule> rules = dao.queryBuilder().orderBy("priority", true).where().eq("rule_screen", ruleScreen).and().eq("status", 1).query();

            if (rules == null || rules.isEmpty())
                return false;

            for (rule rule : rules) {
                if (rule.getWhichgender().equalsIgnoreCase("ALL") || rule.getWhichgender().equalsIgnoreCase(individual.getGender_id())) {
                    // Conditions are separated by "#" and each reads field@operator@value@type.
                    // Example: "age@>=@30@1#and^gender@==@F@0" with age 45 and gender F gives
                    // true, then true && true.
                    String[] conditions = rule.getRule_condition().split("#");
                    boolean result = false;

                    for (String condition : conditions) {
                        String[] terms = condition.split("@");

                        // Malformed conditions and fields missing from dataObject are skipped
                        // without changing result.
                        if (terms.length != 4)
                            continue;

                        String val = terms[0];

                        // A prefix before "^" names the combining operator: "and" joins with &&,
                        // anything else with ||. A condition without a prefix overwrites result,
                        // so it belongs first.
                        if (condition.contains("^"))
                            val = val.substring(val.indexOf('^') + 1);

                        if (!dataObject.has(val))
                            continue;

                        // A non-numeric type or a value that does not parse throws
                        // NumberFormatException, which this method does not catch.
                        boolean compare = evaluateCondition(dataObject.getString(val), terms[1], terms[2], Integer.parseInt(terms[3]));

                        if (condition.contains("^")) {
                            String type = condition.substring(0, condition.indexOf('^'));
                            result = type.equalsIgnoreCase("and") ? result && compare : result || compare;
                        } else {
                            result = compare;
                        }
                    }

                    upsertHealthRecord(rule.getRule_group(), individual, rule.getRule_name(), result);

                    // A true result in any group other than General stops the loop, so
                    // lower-priority rules are neither evaluated nor stored.
                    if (!rule.getRule_group().equals("General") && result)
                        return false;
                }
            }

        } catch (JSONException e) {
            String val = AppHelper.stackTraceToString(e);
            ResponseError responseError = new ResponseError("Exception occur", e);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return false;
    }

    // type: 0 text, 1 integer, 2 decimal, 3 boolean
    public static boolean evaluateCondition(String val1, String operator, String val2, int type) {
        // An operator or type not listed below reaches the final return and gives false. Integer
        // and decimal types parse both sides, so non-numeric text throws NumberFormatException.
        switch (type) {
            case 0:
                if (operator.equalsIgnoreCase("=="))
                    return val1.equalsIgnoreCase(val2);
                else if (operator.equalsIgnoreCase("!="))
                    return !val1.equalsIgnoreCase(val2);
                break;
            case 1:
                if (operator.equalsIgnoreCase("=="))
                    return Integer.parseInt(val1) == Integer.parseInt(val2);
                else if (operator.equalsIgnoreCase("!="))
                    return Integer.parseInt(val1) != Integer.parseInt(val2);
                else if (operator.equalsIgnoreCase(">"))
                    return Integer.parseInt(val1) > Integer.parseInt(val2);
                else if (operator.equalsIgnoreCase("<"))
                    return Integer.parseInt(val1) < Integer.parseInt(val2);
                else if (operator.equalsIgnoreCase(">="))
                    return Integer.parseInt(val1) >= Integer.parseInt(val2);
                else if (operator.equalsIgnoreCase("<="))
                    return Integer.parseInt(val1) <= Integer.parseInt(val2);
                break;
            case 2:
                if (operator.equalsIgnoreCase("=="))
                    return Float.parseFloat(val1) == Float.parseFloat(val2);
                else if (operator.equalsIgnoreCase("!="))
                    return Float.parseFloat(val1) != Float.parseFloat(val2);
                else if (operator.equalsIgnoreCase(">"))
                    return Float.parseFloat(val1) > Float.parseFloat(val2);
                else if (operator.equalsIgnoreCase("<"))
                    return Float.parseFloat(val1) < Float.parseFloat(val2);
                else if (operator.equalsIgnoreCase(">="))
                    return Float.parseFloat(val1) >= Float.parseFloat(val2);
                else if (operator.equalsIgnoreCase("<="))
                    return Float.parseFloat(val1) <= Float.parseFloat(val2);
                break;
            case 3:
                // Boolean.valueOf returns the shared TRUE or FALSE constants, so == compares the
                // values. Text other than "true", in any case, reads as false.
                if (operator.equalsIgnoreCase("=="))
                    return Boolean.valueOf(val1) == Boolean.valueOf(val2);
                else if (operator.equalsIgnoreCase("!="))
                    return Boolean.valueOf(val1) != Boolean.valueOf(val2);
                break;
        }

        return false;
    }

    /**
     * Villages of the cached subcenter in ascending id order, optionally without "Other". Index 0
     * holds "--Select--", so village i sits at i + 1. The result is also kept in villageNames.
     */
    public static String[] getVillageNames(boolean excludeOther) {
        // getSubcenter fills cachedSubcenter. If the current user has no row it stays null and the
        // query below throws NullPointerException.
        if (cachedSubcenter == null) {
            getSubcenter();
        }

        List<village> villages;
        try {
            Where<village, Integer> where = MainActivity.getInstance2().getDatabaseHelper().getVillageRuntimeExcetionDao().queryBuilder()
                    .orderBy("id", true).where().eq("subcenter_id", cachedSubcenter.getId());
            if (excludeOther) {
                where.and().ne("name", "Other");
            }
            villages = where.query();
        } catch (SQLException e) {
            new ErrorLogger.ErrorReport("SQL Exception", e);
            throw new RuntimeException(e);
        }

        villageNames = new String[villages.size() + 1];
        villageNames[0] = "--Select--";
        for (int i = 0; i < villages.size(); i++) {
            villageNames[i + 1] = villages.get(i).getName();
        }
        return villageNames;
    }

    /**
     * True when the screening has a history row whose workflow action is "Screening Completed".
     */
    public static boolean isScreeningCompleted(String screeningId) {
        RuntimeExceptionDao<screening_history, Integer> dao = MainActivity.getInstance2().getDatabaseHelper().getScreeningHistoryRuntimeDao();

        try {
            List<screening_history> entities = dao.queryBuilder().where().eq("screening_id", screeningId).and().eq("workflow_action_id", AppHelper.workflowActions.get("Screening Completed").getId()).query();

            return entities != null && !entities.isEmpty();
        } catch (SQLException e) {
            String val = AppHelper.stackTraceToString(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * True when the screening has a history row for the "PHC Referred For Screening" action.
     */
    public static boolean isReferredForScreening(String screeningId) {
        RuntimeExceptionDao<screening_history, Integer> dao = MainActivity.getInstance2().getDatabaseHelper().getScreeningHistoryRuntimeDao();

        try {
            List<screening_history> entities = dao.queryBuilder().where().eq("screening_id", screeningId).and().eq("workflow_action_id", workflowActions.get("PHC Referred For Screening").getId()).query();

            return entities != null && !entities.isEmpty();
        } catch (SQLException e) {
            String val = AppHelper.stackTraceToString(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Decides whether a screening may be repeated. Any history row whose action has tablet_status
     * "Under Treatment" blocks it. Otherwise the screening must be at or past "Screening
     * Completed" and created no later than the last sync; its created_time must parse as
     * yyyy-MM-dd HH:mm:ss or ParseException is thrown.
     */
    public static boolean shouldRescreen(screening screening, int useCase) throws SQLException, ParseException {
        QueryBuilder<screening_history, Integer> shbuilder =
                MainActivity.getInstance2().getDatabaseHelper().getScreeningHistoryRuntimeDao().queryBuilder();
        Where<screening_history, Integer> shwhere = shbuilder.where();
        shwhere.eq("screening_id", screening.getId());
        QueryBuilder<workflow_action, Integer> wfbuilder =
                MainActivity.getInstance2().getDatabaseHelper().getWorkflowActionRuntimeDao().queryBuilder();
        Where<workflow_action, Integer> wfwhere = wfbuilder.where();
        wfwhere.eq("tablet_status", "Under Treatment");
        List<screening_history> histories =
                shbuilder.distinct().join(wfbuilder).query();
        if (histories == null || histories.isEmpty()) {
            if (Integer.parseInt(screening.getWorkflow_action_id().getId()) >= Integer.parseInt(workflowActions.get("Screening Completed").getId())) {

                Long lastSyncTime = SessionUtils.getLongPreference("lastSyncTime");
                SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                Date d = s.parse(screening.getCreated_time());

                if (d.getTime() <= lastSyncTime) {
                    // When rescreenNAD is on, a screening past completion whose status is not
                    // "Completed" waits rescreenDuration days; a status of "Completed" can be
                    // rescreened at once. Example: 200 whole days since screening against the
                    // default 180 returns true.
                    if (AppHelper.rescreenNadEnabled) {
                        if (Integer.parseInt(screening.getWorkflow_action_id().getId()) > Integer.parseInt(workflowActions.get("Screening Completed").getId()) && !screening.getWorkflow_action_id().getTablet_status().equals("Completed")) {
                            // Elapsed milliseconds divided by 86,400,000, the milliseconds in a
                            // day, truncated to whole days.
                            long days = (new Date().getTime() - screening.getScreened_date().getTime()) / 86400000L;
                            return days >= AppHelper.rescreenDuration;
                        } else {
                            return true;
                        }
                    } else {
                        // Use case 1 needs a referral history row (action 3102). A TRUE from
                        // ReportQueryBuilder.lookup then blocks rescreening; a null or FALSE lets
                        // DayCounter.isWithinWindow decide.
                        if (useCase == 1) {
                            if (AppHelper.hasReferralHistory(screening.getIndividual_id().getId(), screening.getScreening_type_id())) {
                                if (Boolean.TRUE.equals(ReportQueryBuilder.lookup(screening.getIndividual_id().getId(),
                                        screening.getScreening_type_id())))
                                    return false;

                                return DayCounter.isWithinWindow(screening.getScreened_date().getTime(), useCase);
                            } else {
                                return false;
                            }
                        } else {
                            // Every other use case waits 1825 days, that is 5 × 365.
                            long days = (new Date().getTime() - screening.getScreened_date().getTime()) / 86400000L;
                            return days >= 1825;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Deletes portal health record history and tele-consult proofs created at or before the stored
     * sync start time. Runs only for healthWorkerRole 25 once syncStartTime is above 0; SQL errors
     * are only printed.
     */
    public static void deleteOldSyncRecords() {
        RuntimeExceptionDao<portal_health_record_history, Integer> portalHealthRecordHistoryRuntimeDao = MainActivity.getInstance2().getDatabaseHelper().getPortalHealthRecordHistoryRuntimeDao();
        RuntimeExceptionDao<tele_consult_proofs, Integer> teleConsultProofRuntimeDao = MainActivity.getInstance2().getDatabaseHelper().getTeleConsultProofRuntimeDao();

        String lastTimeStamp = "";

        if (SessionUtils.getIntPreference("healthWorkerRole").intValue() == 25 && SessionUtils.getLongPreference("syncStartTime") > 0) {
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(SessionUtils.getLongPreference("syncStartTime"));

                // yyyy-MM-dd HH:mm:ss sorts the same as text and as time, so the string comparison
                // in le() matches chronological order.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                lastTimeStamp = formatter.format(calendar.getTime());

                DeleteBuilder<portal_health_record_history, Integer> dha = portalHealthRecordHistoryRuntimeDao.deleteBuilder();
                dha.where().le("created_time", lastTimeStamp);
                dha.delete();

                DeleteBuilder<tele_consult_proofs, Integer> tpa = teleConsultProofRuntimeDao.deleteBuilder();
                tpa.where().le("created_time", lastTimeStamp);
                tpa.delete();

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops every cached entity so the next getter reads the database again, for example after
     * another user signs in.
     */
    public static void clearCachedEntities() {
        cachedDistrict = null;
        cachedTaluka = null;
        cachedProgram = null;
        cachedSubcenter = null;
        cachedUser = null;
    }

    /**
     * Builds the header text hmac username="<id>", algorithm="hmac-sha256", headers="date",
     * signature="<sig>" followed by "@" and the signed date. The signature covers the string
     * "date: " plus that same date.
     */
    public static String generateHmacHeader(String userId) {
        // The day and month name pattern in GMT, followed by a literal " GMT", gives the HTTP date
        // layout. Locale.ENGLISH keeps the names in English whatever the device language is.
        DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String sDate = dateFormat.format(new Date()) + " GMT";

        String username = "hmac username=\"" + userId + "\"";
        String signature = null;
        try {
            signature = " signature=\"" + KeyManager.getInstance().sign(KeyManager.getInstance().getPrivateKey(), "date: " + sDate) + "\"";
        } catch (Exception e) {
            String message = TAG + "-Error";
            stackTraceToString(e);
            new ErrorLogger.ErrorReport("Exception ", e);
        }

        String auth_header = username + ", algorithm=\"hmac-sha256\", headers=\"date\"," + signature;
        auth_header = auth_header + "@" + sDate;

        return auth_header;
    }

    /**
     * Distinct autofill names. Only the name column is selected, so other fields of the returned
     * entities are unset. SQL errors are rethrown wrapping their cause.
     */
    public static ArrayList getAutofillNames() {
        ArrayList<String> autofillNames = new ArrayList<>();
        RuntimeExceptionDao<autofill_data, Integer> dao = null;
        dao = MainActivity.getInstance2().getDatabaseHelper().getAutoFillRuntimeDao();
        QueryBuilder<autofill_data, Integer> queryBuilder = null;
        try {
            queryBuilder = dao.queryBuilder();
            queryBuilder.distinct().selectColumns("name");
            List<autofill_data> entities = queryBuilder.query();
            if (entities != null && entities.size() > 0) {
                for (autofill_data item : entities) {
                    autofillNames.add(item.getName());
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getCause());
        }
        return autofillNames;
    }

    /**
     * Removes every autofill_data row belonging to the individual.
     */
    public static void deleteAutofillData(String individual_id) {
        RuntimeExceptionDao<autofill_data, Integer> dao = null;
        dao = MainActivity.getInstance2().getDatabaseHelper().getAutoFillRuntimeDao();
        DeleteBuilder<autofill_data, Integer> queryBuilder = null;
        try {
            queryBuilder = dao.deleteBuilder();
            queryBuilder.where().eq("individual_id", individual_id);
            queryBuilder.delete();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies display names of active rules into ruleDisplayNames without clearing it first.
     * Returns true whether or not any rule exists; SQL errors are rethrown.
     */
    public static boolean loadRuleDisplayNames() {
        RuntimeExceptionDao<rule, Integer> dao = MainActivity.getInstance2().getDatabaseHelper().getRulesRuntimeDao();

        try {
            List<rule> rules = dao.queryBuilder().where().eq("status", 1).query();

            if (rules == null || rules.isEmpty())
                return true;

            for (rule rule : rules) {
                ruleDisplayNames.put(rule.getRule_name(), rule.getDisplay_rule_name());
            }

        } catch (SQLException e) {
            String val = AppHelper.stackTraceToString(e);
            throw new RuntimeException(e);
        }

        return true;
    }

    /**
     * Highest global_txn_num recorded in individual_txn_mgmt for this user, or 0 when there are
     * none. nextGlobalTxnNum adds one to it. SQL errors are printed and leave 0.
     */
    public static int getMaxGlobalTxnNum(String tctId) {
        RuntimeExceptionDao<individual_txn_mgmt, Integer> dao = MainActivity.getInstance2().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao();

        String str_qury = "select max(global_txn_num) from individual_txn_mgmt " + "where txn_user_id = ?";

        GenericRawResults<String[]> rawResult = dao.queryRaw(str_qury, String.valueOf(tctId));
        int gtxnnum = 0;
        try {
            List<String[]> results = rawResult.getResults();

            if (results != null && results.size() > 0) {
                String[] i_item = results.get(0);
                if (i_item != null && i_item.length > 0) {
                    String int_item = i_item[0];
                    if (int_item != null) {
                        gtxnnum = Integer.parseInt(int_item);
                    }

                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return gtxnnum;
    }

    /**
     * Returns the subcenter id of the user with this id, or the empty string when no such row
     * exists.
     */
    public static String lockUsersExcept(String id) {
        RuntimeExceptionDao<lc_user, Integer> dao = MainActivity.getInstance2().getDatabaseHelper().getLoginRuntimeExcetionDao();
        UpdateBuilder<lc_user, Integer> builder = dao.updateBuilder();

        try {
            // The first update targets every user except id and sets locked to true.
            builder.where().ne("id", id);
            builder.updateColumnValue("locked", Boolean.TRUE);

            builder.update();

            // The same builder then gets a new where clause targeting only id before the second
            // update runs.
            builder.where().eq("id", id);
            builder.updateColumnValue("locked", Boolean.FALSE);

            builder.update();

            List<lc_user> entities = dao.queryForEq("id", id);

            return entities != null && !entities.isEmpty() ? entities.get(0).getSubcenter_id().getId() : "";
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first district row, read once and then cached. loadCodeTables reads its state
     * id, so the table must not be empty by then.
     */
    public static district getDistrict() {
        if (cachedDistrict == null) {
            List<district> districts = MainActivity.getInstance2().getDatabaseHelper().getDistrictRuntimeExceptionDao().queryForAll();

            if (districts != null && !districts.isEmpty())
                cachedDistrict = districts.get(0);
        }

        return cachedDistrict;
    }

    /**
     * The dialog is built on MainActivity while its texts come from the given context. It cannot
     * be cancelled and OK dismisses it.
     */
    public static void showFileUnavailableDialog(Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getInstance2());

        alertDialogBuilder.setTitle(context.getResources().getString(R.string.file_unavailable));
        alertDialogBuilder.setCancelable(false).setPositiveButton(context.getResources().getString(R.string.ok), (dialog, id) -> onFileUnavailableOk(dialog, id));

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Sequence of the newest program for the screening type. The cache is not keyed by type, so
     * the first program loaded answers every later call until clearCachedEntities; with no
     * program, an empty one is cached.
     */
    public static int getProgramSequence(int screeningTypeId) {
        try {
            if (cachedProgram == null) {
                List<program> cancerPrograms = MainActivity.getInstance2().getDatabaseHelper().getCancerProgramRuntimeExceptionDao().queryBuilder().orderBy("created_time", false).where().eq("screening_type_id", screeningTypeId).query();

                if (cancerPrograms != null && cancerPrograms.size() > 0)
                    cachedProgram = cancerPrograms.get(0);
                else
                    cachedProgram = new program();
            }
            return cachedProgram.getSequence();
        } catch (SQLException e) {
            new ErrorLogger.ErrorReport("SQLException ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sizes the list to show every row at once: each row is measured unconstrained, and dividers
     * are added between rows. Example: three rows of 100 px with 2 px dividers give 300 + 2 × 2 =
     * 304. The adapter taken from the list is used, and an unset adapter returns early.
     */
    public static void setListViewHeight(ListView list, BaseAdapter adapter) {
        BaseAdapter mAdapter = (BaseAdapter) list.getAdapter();
        if (mAdapter == null) {
            return;
        }

        int height = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View listItem = mAdapter.getView(i, null, list);
            listItem.measure(0, 0);
            height += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = list.getLayoutParams();
        params.height = height + (list.getDividerHeight() * (mAdapter.getCount() - 1));
        list.setLayoutParams(params);
        list.requestLayout();
    }

    /**
     * Subcenter of the current app user's lc_user row, cached after the first hit; stays null
     * while no row matches.
     */
    public static subcenter getSubcenter() {
        if (cachedSubcenter == null) {
            List<lc_user> entities = MainActivity.getInstance2().getDatabaseHelper().getLoginRuntimeExcetionDao().queryForEq("id", MainActivity.getInstance2().getAppUserId());

            if (entities != null && !entities.isEmpty())
                cachedSubcenter = entities.get(0).getSubcenter_id();
        }

        return cachedSubcenter;
    }

    /**
     * Same mapping as setSpinnerValues, but a null value throws NullPointerException at contains
     * instead of IllegalArgumentException.
     */
    public static void setFormattedSpinnerValues(Activity activity, String value, MultiSelectionSpinner spinner, int array, int arrayDisplay) {
        if (value.contains(",")) {
            String selectedItemsString = "";
            String[] items = value.split(",");

            for (String item : items) {
                int itemIndex = indexOfArrayItem(activity, array, item);
                selectedItemsString = String.format("%s%s,", selectedItemsString, getStringArrayItem(activity, arrayDisplay, itemIndex));
            }

            String[] preferences = selectedItemsString.split(",");
            spinner.setSelection(preferences);
        } else {
            int selection = indexOfArrayItem(activity, array, value);
            spinner.setSelection(selection);
        }
    }

    /**
     * True when the individual has any screening_history row of this type with workflow action
     * 3102. The cursor is closed in finally even though only the first row is checked.
     */
    public static boolean hasReferralHistory(String individualId, int screeningType) {
        String query = " SELECT `screening_history`.* \n" +
                " FROM `screening_history` \n" +
                " WHERE `screening_history`.`individual_id` = ? " +
                "AND `screening_history`.`screening_type_id` = '" + screeningType + "' " +
                "AND `screening_history`.`workflow_action_id` IN ( 3102 ) \n";
        String[] args = {String.valueOf(individualId)};

        Cursor cursor = MainActivity.getInstance2().getDatabaseHelper().getdbInstance().rawQuery(query, args);

        if (cursor != null) {
            try {
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Loads the shared lookup data every other method relies on. Maps are filled with put and
     * never cleared, so a second run overwrites the same keys. The constant lookups at the end
     * call getDistrict, so a district row must exist.
     */
    public static void loadCodeTables() {
        String query = "";
        SQLiteDatabase db = MainActivity.getInstance2().getDatabaseHelper().getdbInstance();
        Cursor dbCursor = null;
        query = "SELECT id,name FROM db_codes WHERE type = 'Table'";
        dbCursor = db.rawQuery(query, null);
        if (dbCursor != null && dbCursor.moveToFirst()) {
            do {
                int id = dbCursor.getInt(0);
                String name = dbCursor.getString(1);
                tableIds.put(name, id);
            } while (dbCursor.moveToNext());
        }
        dbCursor.close();

        query = "SELECT id,name FROM db_codes WHERE type = 'ID'";
        dbCursor = db.rawQuery(query, null);
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                do {
                    int id = dbCursor.getInt(0);
                    String name = dbCursor.getString(1);
                    idCodes.put(name, id);
                } while (dbCursor.moveToNext());
            }
            dbCursor.close();
        }

        query = "SELECT id,name FROM db_codes WHERE type = 'Disease'";
        dbCursor = db.rawQuery(query, null);
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                do {
                    int id = dbCursor.getInt(0);
                    String name = dbCursor.getString(1);
                    diseaseCodes.put(name, id);
                } while (dbCursor.moveToNext());
            }
            dbCursor.close();
        }

        query = "SELECT id,name FROM db_codes WHERE type = 'HelpSupport'";
        dbCursor = db.rawQuery(query, null);
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                do {
                    int id = dbCursor.getInt(0);
                    String name = dbCursor.getString(1);
                    helpSupportCodes.put(name, id);
                } while (dbCursor.moveToNext());
            }
            dbCursor.close();
        }
        // "Other" is added with code 3300 after the database rows, overriding any "Other" row
        // loaded just above.
        helpSupportCodes.put("Other", 3300);

        List<workflow_action> workflowActionSet = MainActivity.getInstance2().getDatabaseHelper().getWorkflowActionRuntimeDao().queryForAll();
        if (workflowActionSet != null && workflowActionSet.size() > 0) {
            for (workflow_action item : workflowActionSet) {
                workflowActions.put(item.getAction(), item);
            }
        }

        // If the database has no "PHC Referred By ASHA" action, an in-memory one with id 3200 is
        // added so lookups by that key still work.
        if (!workflowActions.containsKey("PHC Referred By ASHA")) {
            workflow_action item = new workflow_action();
            item.setId("3200");
            item.setAction("PHC Referred By ASHA");
            item.setTablet_status("Referred By Symptoms");
            workflowActions.put("PHC Referred By ASHA", item);
        }

        statusCodes.put("Within Normal Range", 0);
        statusCodes.put("At Risk", 1);
        statusCodes.put("Suspected Not Referred", 2);
        statusCodes.put("Suspected And Referred", 3);
        statusCodes.put("Controlled", 4);
        statusCodes.put("Uncontrolled", 5);
        statusCodes.put("No Visible Symptoms", 6);
        statusCodes.put("suspected_asha_referred", 7);

        // Ordered by id so extIdNames and extIdTypes follow ascending code order.
        query = "SELECT id,name FROM db_codes WHERE type = 'ExtIDTypes' order by id asc";
        dbCursor = db.rawQuery(query, null);
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                do {
                    int id = dbCursor.getInt(0);
                    String name = dbCursor.getString(1);
                    extIdTypes.put(name, id);
                    extIdNames.put(id, name);
                } while (dbCursor.moveToNext());
            }
            dbCursor.close();
        }

        query = "SELECT id FROM db_codes WHERE name = 'rescreenDuration' order by id asc";
        dbCursor = db.rawQuery(query, null);
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                rescreenDuration = dbCursor.getInt(dbCursor.getColumnIndexOrThrow("id"));
            }
            dbCursor.close();
        }

        query = "SELECT id FROM db_codes WHERE name = 'maxScreenCount' order by id asc";
        dbCursor = db.rawQuery(query, null);
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                maxScreenCount = dbCursor.getInt(dbCursor.getColumnIndexOrThrow("id"));
            }
            dbCursor.close();
        }

        query = "SELECT id FROM db_codes WHERE name = 'rescreenNAD' order by id asc";
        dbCursor = db.rawQuery(query, null);
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                if (dbCursor.getInt(dbCursor.getColumnIndexOrThrow("id")) > 0)
                    rescreenNadEnabled = true;
            }
            dbCursor.close();
        }

        // The constant table is matched on its indv_txn_num column against the district's state
        // id. Each value found replaces a default in FollowUpConstants.
        query = "SELECT value FROM constant WHERE type = 'maxTeleConsultFile' and " +
                "indv_txn_num = " + AppHelper.getDistrict().getState_id().getId();
        dbCursor = db.rawQuery(query, null);
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                FollowUpConstants.maxTeleConsultFile = dbCursor.getInt(dbCursor.getColumnIndexOrThrow("value"));
            }
            dbCursor.close();
        }

        query = "SELECT value FROM constant WHERE type = 'hideEDT' and " +
                "indv_txn_num = " + AppHelper.getDistrict().getState_id().getId();
        dbCursor = db.rawQuery(query, null);
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                if (dbCursor.getInt(dbCursor.getColumnIndexOrThrow("value")) > 0)
                    FollowUpConstants.hideEdt = true;
            }
            dbCursor.close();
        }

        query = "SELECT value FROM constant WHERE type = 'minTimeForFollowUpCleanup' and " +
                "indv_txn_num = " + AppHelper.getDistrict().getState_id().getId();
        dbCursor = db.rawQuery(query, null);
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                FollowUpConstants.minTimeForFollowUpCleanup = dbCursor.getInt(dbCursor.getColumnIndexOrThrow("value"));
            }
            dbCursor.close();
        }

        // cbacDigitiseDays is replaced only by a value above zero, so a stored 0 keeps the
        // existing default.
        query = "SELECT value FROM constant WHERE type = 'CBAC_DIGITISE_DAYS' and " +
                "indv_txn_num = " + AppHelper.getDistrict().getState_id().getId();
        dbCursor = db.rawQuery(query, null);
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                if (dbCursor.getInt(dbCursor.getColumnIndexOrThrow("value")) > 0)
                    FollowUpConstants.cbacDigitiseDays = dbCursor.getInt(dbCursor.getColumnIndexOrThrow("value"));
            }
            dbCursor.close();
        }
    }

    /**
     * True only when an active network exists and reports itself both available and connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable()
                && activeNetworkInfo.isConnected();
    }

    /**
     * Two passes: the first, with inJustDecodeBounds, only reads the image size; the second
     * decodes pixels at the computed sample size.
     */
    public static Bitmap decodeSampledBitmap(Resources res, int resid, int reqWidth, int reqHeight) {
        // Get dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resid, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // This must be reset to false, or the second decode would again return only bounds and no
        // bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resid, options);
    }

    /**
     * Deep comparison that ignores key order by sorting both key lists. When either side is null
     * or has no keys, only the same reference, or both null, counts as equal.
     */
    public static boolean jsonEquals(JSONObject o1, JSONObject o2) throws JSONException {
        if (o1 == null || o2 == null || o1.length() <= 0 || o2.length() <= 0) {
            return o1 == o2;
        }

        Iterator<String> iterator = o1.keys();
        List<String> o1Keys = new ArrayList<>();
        while (iterator.hasNext()) o1Keys.add(iterator.next());

        iterator = o2.keys();
        List<String> o2Keys = new ArrayList<>();
        while (iterator.hasNext()) o2Keys.add(iterator.next());

        Collections.sort(o1Keys);
        Collections.sort(o2Keys);

        if (!o1Keys.equals(o2Keys)) return false;

        for (String key : o1Keys) {
            Object obj1 = o1.get(key);
            Object obj2 = o2.get(key);

            // Nested objects are compared recursively. Every other value, arrays included, goes
            // through equals.
            if (obj1 instanceof JSONObject) {
                if (!(obj2 instanceof JSONObject)) return false;
                if (!jsonEquals((JSONObject) obj1, (JSONObject) obj2)) return false;
                continue;
            }

            if (obj1 == null) {
                if (obj2 != null) return false;
            } else if (!obj1.equals(obj2)) {
                return false;
            }
        }
        return true;
    }

    private static void onAlertCancel(final DialogInterface dialog, final int id) {
        dialog.cancel();
    }

    /**
     * Returns the entry at position i in the array resource. An index past the end or below zero
     * gives the empty string; a negative i stops after the first entry because ctr already exceeds
     * it.
     */
    public static String getStringArrayItem(Context context, int arrayId, int i) {
        String str = "";
        int ctr = -1;
        String[] array = context.getResources().getStringArray(arrayId);
        int length = array.length;

        for (int index = 0; index < length; ++index) {
            String s = array[index];
            ++ctr;
            if (ctr == i) {
                str = s;
                break;
            }
            if (ctr > i) {
                break;
            }
        }

        return str;
    }

    /**
     * Shows a warning-icon alert whose OK button cancels it, keeping the shown dialog in the
     * dialog field.
     */
    public void showAlert(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, (dialog, id) -> onAlertCancel(dialog, id)).setIcon(android.R.drawable.ic_dialog_alert);
        dialog = (Dialog) builder.show();
    }

    /**
     * Closes the dialog before moving the screening fragment to step 1; a SQLException from that
     * move is rethrown unchecked.
     */
    private static void onRescreenConfirm(DialogInterface dialog, int id) {
        dialog.cancel();

        try {
            NcdScreeningFragment.getInstance().navigateToStep(1);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static void onRescreenCancel(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private static void onFileUnavailableOk(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Returns the application package name of the given context.
     */
    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Sets active to false on every follow-up of the screening in one update, whatever its
     * completed state.
     */
    public static void deactivateFollowUps(String screeningId) {
        RuntimeExceptionDao<follow_up, Integer> dao = MainActivity.getInstance2().getDatabaseHelper().getFollowupRuntimeDao();

        UpdateBuilder<follow_up, Integer> updateBuilder = dao.updateBuilder();

        try {
            updateBuilder.updateColumnValue("active", false).where().eq("screening_id", screeningId);
            updateBuilder.update();
        } catch (SQLException e) {
            new ErrorLogger.ErrorReport("SQLException", new SQLException(e.getMessage(), e.getCause()));
            throw new RuntimeException(e);
        }
    }


    /**
     * Updates the open follow-ups of an individual for a disease and follow-up type
     *
     * @param diseaseId Disease Type
     * @param indvId    Individual Id
     * @param completed 1 marks them completed, any other value deactivates them
     */

    public static void updateFollowUps(int diseaseId, String type, String indvId, int completed) {
        // Only active, uncompleted follow-ups of this individual, type and disease are changed.
        // Each gets new global and per-individual transaction numbers before it is saved.
        // completed == 1 marks them done with today's date; any other value only deactivates them.
        List<follow_up> entities = null;

        try {
            entities = MainActivity.getInstance2().getDatabaseHelper().getFollowupRuntimeDao().queryBuilder()
                    .where().eq("individual_id", indvId).and().eq("type", type)
                    .and().eq("active", Boolean.TRUE)
                    .and().eq("completed", Boolean.FALSE)
                    .and().eq("disease_type_id", diseaseId).query();
        } catch (SQLException e) {
            String subound = stackTraceToString(e);
            throw new RuntimeException(e);
        }

        if (entities == null || entities.isEmpty()) {
            return;
        }

        for (int i = 0; i < entities.size(); i++) {
            follow_up entry = entities.get(i);
            //update follow up details
            entry.setTxn_time(new Date());
            // Done per row, so each follow-up gets its own per-individual number in sequence. The
            // global number repeats until an individual_txn_mgmt row carries it.
            entry.setGlobal_txn_num(nextGlobalTxnNum());
            entry.setIndv_txn_num(nextIndvTxnNum(DatabaseTableConfig.extractTableName(follow_up.class), indvId, getCurrentUser().getId(),
                    getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(), MainActivity.getInstance2().getDatabaseHelper().getTxnRuntimeExceptionDao()));
            entry.setSubcenter_id(AppHelper.getSubcenter());
            entry.setTxn_sub_center(AppHelper.getSubcenter().getId());
            entry.setTxn_user_id(AppHelper.getCurrentUser().getId());
            if (completed == 1) {
                entry.setCompleted(true);
                entry.setCompleted_date(new Date());
            } else {
                entry.setActive(false);
            }
            MainActivity.getInstance2().getDatabaseHelper().getFollowupRuntimeDao().createOrUpdate(entry);
        }
    }

    /**
     * Bulk update of every follow-up matching individual, type and disease, including inactive or
     * completed ones, using transaction numbers the caller supplies. Times are written as
     * yyyy-MM-dd HH:mm:ss text; SQL errors are only wrapped in a ResponseError.
     */
    public static void updateFollowUpStatus(String individualId, String followupType, int diseaseType, int globalTxnNum, int indvTxnNum, int completed) {
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        RuntimeExceptionDao<follow_up, Integer> dao = MainActivity.getInstance2().getDatabaseHelper().getFollowupRuntimeDao();
        UpdateBuilder<follow_up, Integer> updateBuilder = dao.updateBuilder();

        try {
            updateBuilder.where().eq("individual_id", individualId).and().eq("type", followupType)
                    .and().eq("disease_type_id", diseaseType);
            updateBuilder.updateColumnValue("txn_time", ft.format(new Date()));
            updateBuilder.updateColumnValue("global_txn_num", globalTxnNum);
            updateBuilder.updateColumnValue("indv_txn_num", indvTxnNum);
            if (completed == 1) {
                updateBuilder.updateColumnValue("completed", Boolean.TRUE);
                updateBuilder.updateColumnValue("completed_date", ft.format(new Date()));
            } else {
                updateBuilder.updateColumnValue("active", Boolean.FALSE);
            }
            updateBuilder.update();
        } catch (SQLException e) {
            ResponseError r = (new ResponseError(e.getMessage()));
        }
    }

    /**
     * Starts free-form speech input with the prompt and reports the result under requestCode. When
     * no activity can handle the intent, or the launch throws ActivityNotFoundException, a short
     * toast is shown instead.
     */
    public static void startSpeechRecognition(int requestCode, String prompt, Activity fragmentActivity) {
        Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        PackageManager pm = fragmentActivity.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(voiceIntent,
                0);
        if (activities.size() == 0) {
            Toast.makeText(fragmentActivity,
                    fragmentActivity.getResources().getString(R.string.stt_not_available),
                    Toast.LENGTH_SHORT).show();
        } else {
            voiceIntent.putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
            try {
                fragmentActivity.startActivityForResult(voiceIntent, requestCode);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(fragmentActivity,
                        fragmentActivity.getResources().getString(R.string.stt_not_available),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Totals the sub-centre follow-ups due across all individuals whose ind_state is 0 or null,
     * using the same three windows as sendPriorityFollowUp. The last group covers more types than
     * that method's risk tier.
     */
    public static int countFollowUpsDue() {
        String query = "";
        int count = 0;
        Date date = new Date();
        Calendar c = new GregorianCalendar();
        c.setTime(date);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String rawDate = dateFormat.format(c.getTime());
        // Same dates as in sendPriorityFollowUp: dueDate is today + 7 and bufferDate is today -
        // 24.
        c.add(Calendar.DAY_OF_MONTH, 7);
        String dueDate = dateFormat.format(c.getTime());
        c.add(Calendar.DAY_OF_MONTH, -31);
        String bufferDate = dateFormat.format(c.getTime());

        int consultation = FacilityType.SUBCENTER.getId();

        Cursor dbCursor = null;

        // count(distinct f.id) counts each follow-up once even when the left joins to photographs
        // or ID rows repeat it.
        query = "select count(distinct f.id) from individual i left join follow_up f on f.individual_id = i.id left join screening s on f.screening_id = s.id left join photograph p on p.individual_id = i.id " +
                "left join id_mgmt im on im.individual_id = i.id left join family fm on i.family_id = fm.id left join village v on fm.village_id = v.id " +
                "WHERE to_facility='" + consultation + "' AND " + "completed=0 AND active=1 AND " +
                "DATE(due_date) >= '" + bufferDate + "' AND DATE(due_date) <= '" + dueDate + "' AND p.type=1 AND (s.lost_follow=0 or s.lost_follow=2) AND " +
                "f.type IN ('" + FollowUpConstants.FollowUpType.M + "','" + FollowUpConstants.FollowUpType.E + "','" + FollowUpConstants.FollowUpType.T + "') AND (i.ind_state = 0 OR i.ind_state is NULL) ";

        dbCursor = MainActivity.getInstance2().getDatabaseHelper().getdbInstance().rawQuery(query, null);

        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                count = dbCursor.getInt(0);
            }

            dbCursor.close();
        }

        // Lost follow-ups have no lower date bound, matching the second tier of
        // sendPriorityFollowUp.
        query = "select count(distinct f.id) from individual i left join follow_up f on f.individual_id = i.id left join screening s on f.screening_id = s.id left join photograph p on p.individual_id = i.id " +
                "left join id_mgmt im on im.individual_id = i.id left join family fm on i.family_id = fm.id left join village v on fm.village_id = v.id " +
                "WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' AND " + "completed=0 AND active=1 AND " +
                "DATE(due_date) <= '" + dueDate + "' AND p.type=1 AND s.lost_follow > 0 AND " +
                "f.type IN ('" + FollowUpConstants.FollowUpType.LA + "','" + FollowUpConstants.FollowUpType.LM + "') AND (i.ind_state = 0 OR i.ind_state is NULL) ";

        dbCursor = MainActivity.getInstance2().getDatabaseHelper().getdbInstance().rawQuery(query, null);

        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                count += dbCursor.getInt(0);
            }

            dbCursor.close();
        }

        // Risk, screening and related types, counted only when due between today and dueDate.
        query = "select count(distinct f.id) from individual i left join follow_up f on f.individual_id = i.id left join screening s on f.screening_id = s.id left join photograph p on p.individual_id = i.id " +
                "left join id_mgmt im on im.individual_id = i.id left join family fm on i.family_id = fm.id left join village v on fm.village_id = v.id " +
                "WHERE to_facility='" + FacilityType.SUBCENTER.getId() + "' AND " + "completed=0 AND active=1 AND " +
                "DATE(due_date) >= '" + rawDate + "' AND DATE(due_date) <= '" + dueDate + "' AND p.type=1 AND " +
                "f.type IN ('" + FollowUpConstants.FollowUpType.SR + "','" + FollowUpConstants.FollowUpType.R + "','" + FollowUpConstants.FollowUpType.S + "','" + FollowUpConstants.FollowUpType.P + "','" + FollowUpConstants.FollowUpType.CS + "','" + FollowUpConstants.FollowUpType.CP + "') AND (i.ind_state = 0 OR i.ind_state is NULL) ";

        dbCursor = MainActivity.getInstance2().getDatabaseHelper().getdbInstance().rawQuery(query, null);

        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                count += dbCursor.getInt(0);
            }

            dbCursor.close();
        }

        return count;
    }

    private static void onExamConfirm(DialogInterface dialog, int id) {
        dialog.cancel();

        try {
            NcdScreeningFragment.getInstance().navigateToStep(17);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static void onExamCancel(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Returns a new formatter on every call because SimpleDateFormat keeps state between calls and
     * cannot be shared across threads.
     */
    public static SimpleDateFormat newDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    }

    /**
     * Maps stored status text to its localized label; "Referred For Screening" and
     * "referred_for_screening" share one label. Unmatched text is returned unchanged, and a null
     * status throws NullPointerException at the switch.
     */
    public String translateStatus(String status) {
        switch (status) {
            case "Confirmed":
                status = MainActivity.getInstance2().getString(R.string.confirmed);
                break;
            case "Suspected And Referred":
                status = MainActivity.getInstance2().getString(R.string.suspected_and_referred);
                break;
            case "Controlled":
                status = MainActivity.getInstance2().getString(R.string.controlled);
                break;
            case "Uncontrolled":
                status = MainActivity.getInstance2().getString(R.string.uncontrolled);
                break;
            case "Referred":
                status = MainActivity.getInstance2().getString(R.string.referred);
                break;
            case "Referred For Screening":
                status = MainActivity.getInstance2().getString(R.string.referred_for_screening);
                break;
            case "referred_for_screening":
                status = MainActivity.getInstance2().getString(R.string.referred_for_screening);
                break;
            case "suspected_asha_referred":
                status = MainActivity.getInstance2().getString(R.string.referred_from_early_detection);
                break;
            case "Referred From Early Detection":
                status = MainActivity.getInstance2().getString(R.string.referred_from_early_detection);
                break;
            case "Completed":
                status = MainActivity.getInstance2().getString(R.string.screening_nad);
                break;
            case "Screened":
                status = MainActivity.getInstance2().getString(R.string.screened);
                break;
            case "At Risk":
                status = MainActivity.getInstance2().getString(R.string.at_risk);
                break;
            case "Suspected Not Referred":
                status = MainActivity.getInstance2().getString(R.string.suspected_not_referred);
                break;
            case "Within Normal Range":
                status = MainActivity.getInstance2().getString(R.string.within_normal_range);
                break;
            case "No Visible Symptoms":
                status = MainActivity.getInstance2().getString(R.string.no_visible_symptoms);
                break;
        }
        return status;
    }

}
