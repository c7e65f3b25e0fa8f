package app.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's preferences (the default SharedPreferences, read and written by key) and the session
 * helpers around them: the database password, the sync token, id masking, the keyboard and the
 * idle session of the current activity.
 */
public class SessionUtils {

    /** Key of the count of sync warnings shown since the last sync. */
    public static final String WARNING_COUNT = "warning_count";

    /** Sync status values saved by saveSyncStatus live in their own file, so they clear at once. */
    private static final String SYNC_STATUS_PREFERENCES = "sync_status";
    private static final String DB_KEY_SALT = "dbKeySalt";
    private static final String SYNC_TOKEN = "syncToken";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private static Context appContext;

    /**
     * The activity in front: hideKeyboard and the session calls act on it, and its application
     * context reaches the preferences.
     */
    public static void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        appContext = activity.getApplicationContext();
    }

    private static Context context() {
        if (appContext == null) {
            // Before any activity (a worker or a service) the running application is used.
            try {
                appContext = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No context for the preferences yet", e);
            }
        }
        return appContext;
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    public static boolean getBooleanPreference(String key) {
        return preferences().getBoolean(key, false);
    }

    public static void putBooleanPreference(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    /** "" when the key is not set. */
    public static String getStringPreference(String key) {
        return preferences().getString(key, "");
    }

    public static void putStringPreference(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static String getPreferenceForString(String key) {
        return getStringPreference(key);
    }

    public static void putValue(String key, String value) {
        putStringPreference(key, value);
    }

    /** 0 when the key is not set. */
    public static Integer getIntPreference(String key) {
        return preferences().getInt(key, 0);
    }

    public static Integer getInteger(String key) {
        return getIntPreference(key);
    }

    public static int getPreferenceForInteger(String key) {
        return getIntPreference(key);
    }

    public static void putIntPreference(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    /**
     * Times are stored as decimal text of epoch milliseconds (putStringPreference); a long stored
     * as a number is read too. 0 when the key is not set or holds no number.
     */
    public static Long getLongPreference(String key) {
        Object value = preferences().getAll().get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0L : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static void removePreference(String key) {
        preferences().edit().remove(key).apply();
    }

    /** A cached count is dropped, so its screen counts again. */
    public static void refreshCount(String key) {
        removePreference(key);
    }

    public static void saveSyncStatus(Context context, String key, String value) {
        context.getSharedPreferences(SYNC_STATUS_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void clearSyncStatus() {
        clearSyncStatus(context());
    }

    public static void clearSyncStatus(Context context) {
        context.getSharedPreferences(SYNC_STATUS_PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * The SQLCipher passphrase: a SHA-256 over a random secret made once per install and the
     * stored user name. It changes when the user name is first stored, which is why registration
     * re-keys the database (LoginFragment.saveCredentials).
     */
    public static String getDbPassword() {
        SharedPreferences preferences = preferences();
        String salt = preferences.getString(DB_KEY_SALT, "");
        if (salt.isEmpty()) {
            salt = randomHex(32);
            preferences.edit().putString(DB_KEY_SALT, salt).commit();
        }
        return sha256Hex(salt + ":" + preferences.getString("userName", ""));
    }

    /** The token generateSyncToken received; every sync request carries it. */
    public static String getSessionKey() {
        return getStringPreference(SYNC_TOKEN);
    }

    public static String getToken() {
        return getSessionKey();
    }

    public static void setSessionKey(String token) {
        putStringPreference(SYNC_TOKEN, token);
    }

    /** A fresh random challenge (hex) for the server to echo back. */
    public static String generateRandomChallenge() {
        return randomHex(16);
    }

    /** The registration request body: the user id and the value already encrypted for it. */
    public static String buildPublicKeyEncryptedPayload(String userId, String encryptedValue) {
        try {
            return new JSONObject().put("userName", userId).put("password", encryptedValue).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A local id number for an individual with no external id: the village's first three letters,
     * the time to the second and three random digits, e.g. "RAM-240315101530-042".
     */
    public static String generateTxnId(String villageName) {
        String letters = villageName == null ? "" : villageName.replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ENGLISH);
        String prefix = letters.length() > 3 ? letters.substring(0, 3) : letters;
        String time = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH).format(new Date());
        return prefix + "-" + time + "-" + String.format(Locale.ENGLISH, "%03d", RANDOM.nextInt(1000));
    }

    public static String generateUniqueId(String villageName) {
        return generateTxnId(villageName);
    }

    /** All but the last four characters become 'X': "9876543210" gives "XXXXXX3210". */
    public static String maskLongId(String id) {
        if (id == null || id.length() <= 4) {
            return id;
        }
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < id.length() - 4; i++) {
            masked.append('X');
        }
        return masked.append(id.substring(id.length() - 4)).toString();
    }

    /** With reveal true the id comes back as it is, otherwise masked as maskLongId does. */
    public static String maskIdentifier(String id, boolean reveal) {
        return reveal ? id : maskLongId(id);
    }

    public static String maskIdNumber(String id, boolean reveal) {
        return maskIdentifier(id, reveal);
    }

    public static void hideKeyboard() {
        Activity activity = currentActivity.get();
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Counts as user activity: the current activity's onUserInteraction restarts the idle
     * timeout (MainActivity).
     */
    public static void refreshSession() {
        Activity activity = currentActivity.get();
        if (activity != null) {
            activity.onUserInteraction();
        }
    }

    public static void checkSession() {
        refreshSession();
    }

    public static void onDialogShown() {
        refreshSession();
    }

    private static String randomHex(int bytes) {
        byte[] buffer = new byte[bytes];
        RANDOM.nextBytes(buffer);
        return hex(buffer);
    }

    private static String sha256Hex(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.ENGLISH, "%02x", b));
        }
        return sb.toString();
    }
}
