/*
 * Shows the app's confirmation dialogs, the VIA training popup and the language picker, and wraps
 * fixed navigateTo calls, all using MainActivity.getInstance2() as the context. The VIA answer is
 * kept in a holder shared by the popup's listeners, then saved both into a subcenter_profile row's
 * JSON data and into the isVIATrained preference. The language flow is the only one that uses an
 * instance. showLanguageSelection fills parallel name and key lists, the adapter stores the
 * clicked name in a static field, and OK opens a confirmation on that same instance. On yes, the
 * matching key is applied as the locale and stored in the "language" preference.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.events.TelemetryEncoder;
import app.log.ResponseError;
import app.util.AppHelper;
import app.util.SessionUtils;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import analytics.Analytics;
import carearea.CareAreaState;
import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.subcenter_profile;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeDialogs {
    /**
     * Set by showLanguageSelection and closed by onLanguageOkClicked, so OK must be handled by the
     * same instance that opened the dialog.
     */
    Dialog languageDialog;
    /**
     * Holds the display name of the last row clicked in the language list, not the locale key.
     * Because it is static, every HomeDialogs instance shares it, and a pick from an earlier
     * dialog stays until another row is clicked.
     */
    private static String selectedLanguage;
    /**
     * Parallel lists loaded from the language_option and language_option_key resources: the name
     * at index i pairs with the key at index i. Both are null until showLanguageSelection fills
     * them, and LanguageAdapter and onLanguageConfirmed both read them.
     */
    private ArrayList<String> languageNames = null, languageKeys = null;

    private RadioButton selectedButton;

    /**
     * Closes the popup first, then saves whatever the holder has at that moment; if neither radio
     * button was ever checked, this saves false.
     */
    private static void onVIAOkClicked(Dialog d, AtomicBoolean vt, View v) {
        d.cancel();
        saveVIATrained(vt.get());
    }


    public static void showHomeConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                MainActivity.getInstance2());

        builder.setTitle(MainActivity.getInstance2().getResources().getString(R.string.are_you_sure));
        builder.setMessage(MainActivity.getInstance2().getResources().getString(R.string.go_home_screen));
        builder.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.yes), (dialog, which) -> onHomeConfirmed(dialog, which));
        builder.setNegativeButton(MainActivity.getInstance2().getResources().getString(R.string.no), (dialog, which) -> onHomeCancelled(dialog, which));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Uses the same two-button pattern as the home confirmation, with the logout text and
     * handlers.
     */
    public static void showLogoutConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                MainActivity.getInstance2());

        builder.setTitle(MainActivity.getInstance2().getResources().getString(R.string.are_you_sure));
        builder.setMessage(MainActivity.getInstance2().getResources().getString(R.string.confirm_logout));
        builder.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.yes), (dialog, which) -> onLogoutConfirmed(dialog, which));
        builder.setNegativeButton(MainActivity.getInstance2().getResources().getString(R.string.no), (dialog, which) -> onLogoutCancelled(dialog, which));
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showVIAPopup() {
        Dialog dialog = new Dialog(MainActivity.getInstance2());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.via_popup);
        // The window size is a fraction of the screen: on a 1080 x 1920 display this gives 864 x
        // 672 pixels.
        int width = (int) (MainActivity.getInstance2().getResources().getDisplayMetrics().widthPixels * 0.80);
        int height = (int) (MainActivity.getInstance2().getResources().getDisplayMetrics().heightPixels * 0.35);
        dialog.getWindow().setLayout(width, height);
        dialog.setCancelable(true);
        // The listeners are lambdas and need an effectively final holder whose value they can
        // change; both radio listeners and the OK handler share this one AtomicBoolean.
        AtomicBoolean isVIATrained = new AtomicBoolean(Boolean.FALSE);
        RadioButton rbtnYes = dialog.findViewById(R.id.popup_via_yes);
        RadioButton rbtnNo = dialog.findViewById(R.id.popup_via_no);
        ImageView closeviaPopup = dialog.findViewById(R.id.img_close);
        Button btnOK = dialog.findViewById(R.id.button_via_ok);

        closeviaPopup.setOnClickListener(v -> onVIAPopupClosed(dialog, v));
        // Each radio listener writes only when its button becomes checked, so the uncheck event of
        // the other button in the group does not overwrite the value.
        rbtnYes.setOnCheckedChangeListener((buttonView, isChecked) -> onVIAYesChecked(isVIATrained, buttonView, isChecked));
        rbtnNo.setOnCheckedChangeListener((buttonView, isChecked) -> onVIANoChecked(isVIATrained, buttonView, isChecked));

        btnOK.setOnClickListener(v -> onVIAOkClicked(dialog, isVIATrained, v));

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance2());
        // Only a stored answer pre-selects a button. True checks Yes and disables both buttons, so
        // the answer can no longer be changed here. False checks No and leaves both buttons
        // editable. With no stored key nothing is checked and the holder stays false.
        if (sharedPreferences.contains("isVIATrained")) {
            if (SessionUtils.getBooleanPreference("isVIATrained")) {
                rbtnYes.setChecked(true);
                isVIATrained.set(true);
                rbtnYes.setEnabled(false);
                rbtnNo.setEnabled(false);
            } else {
                rbtnNo.setChecked(true);
                isVIATrained.set(false);
            }
        }
        dialog.show();

    }

    /**
     * Creates or updates this user's subcenter_profile row, which keeps the VIA answer inside its
     * JSON data column, then copies the answer into the isVIATrained preference. If no row exists,
     * a new one gets a random UUID, the current user as creator and the current time.
     */
    public static void saveVIATrained(boolean isVIATrained) {
        try {
            RuntimeExceptionDao<subcenter_profile, Integer> anmProfileDao = MainActivity
                    .getInstance2().getDatabaseHelper().getANMProfileRuntimeExcetionDao();
            subcenter_profile fps = new subcenter_profile();
            // The single ? is bound to the app user id and compared with anmId read out of the
            // data JSON; only rows with type_of_update 1 qualify, and only the first match is
            // used.
            String sql = "SELECT *\n" +
                    "FROM subcenter_profile s\n" +
                    "WHERE s.type_of_update = 1\n" +
                    "\tAND json_extract(s.data, '$.anmId') = ?";
            Cursor cursor = MainActivity.getInstance2().getDatabaseHelper().getdbInstance().rawQuery(sql,
                    new String[]{String.valueOf(MainActivity.getInstance2().getAppUserId())});
            JSONObject object = null;
            // Copies the columns of the first match into the entity so that createOrUpdate, which
            // keys on the id, updates that row instead of inserting a new one.
            if (cursor != null && cursor.moveToFirst()) {
                fps.setId(cursor.getString(cursor.getColumnIndex("id")));
                fps.setApproval_status(cursor.getInt(cursor.getColumnIndex("approval_status")));
                fps.setCreated_user(cursor.getString(cursor.getColumnIndex("created_user")));
                fps.setCreated_time(cursor.getString(cursor.getColumnIndex("created_time")));
                fps.setData(cursor.getString(cursor.getColumnIndex("data")));
                fps.setInd_state(cursor.getInt(cursor.getColumnIndex("ind_state")));
                fps.setIndividual_id(cursor.getString(cursor.getColumnIndex("individual_id")));
                fps.setType_of_update(cursor.getInt(cursor.getColumnIndex("type_of_update")));

                cursor.close();
                // Keys already in data, such as anmId, are kept; only isVIATrained is added or
                // replaced below.
                object = new JSONObject(fps.getData());
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                fps.setId(UUID.randomUUID().toString());
                fps.setCreated_user(AppHelper.getCurrentUser().getId());
                fps.setCreated_time(new Date());

                // JSON Object
                object = new JSONObject();
                object.put("anmId", MainActivity.getInstance2().getAppUserId());
            }
            // Both branches meet here: when saving true, a stored data object holding anmId and
            // isVIATrained false becomes the same object with isVIATrained true.
            object.put("isVIATrained", isVIATrained);
            // These fields are overwritten on every save, whether the row is new or loaded. This
            // includes approval_status 2 and the individual id "no_ind" plus the subcenter id, for
            // example "no_ind42" for subcenter 42.
            fps.setVillage_id(null);
            fps.setType_of_update(1);
            fps.setData(object.toString());
            fps.setApproval_status(2);
            fps.setIndividual_id("no_ind" + AppHelper.getSubcenter().getId());
            fps.setLat_long(MainActivity.getInstance2().getLocationString());
            fps.setSubcenter_id(AppHelper.getSubcenter());
            fps.setTxn_sub_center(AppHelper.getSubcenter().getId());
            fps.setTxn_user_id(AppHelper.getCurrentUser().getId());
            fps.setTxn_time(new Date());
            // Both transaction numbers are drawn fresh on each save; the individual number is
            // counted for the subcenter_profile table and the same "no_ind" id.
            fps.setGlobal_txn_num(AppHelper.nextGlobalTxnNum());
            fps.setIndv_txn_num(AppHelper.nextIndvTxnNum(
                    DatabaseTableConfig.extractTableName(subcenter_profile.class),
                    "no_ind" + AppHelper.getSubcenter().getId(),
                    AppHelper.getCurrentUser().getId(), AppHelper.getSubcenter(),
                    MainActivity.getInstance2().getDatabaseHelper().getIndTxnTableRuntimeExcetionDao(),
                    MainActivity.getInstance2().getDatabaseHelper().getTxnRuntimeExceptionDao()));
            // The row is written before the preference, so a JSONException thrown earlier leaves
            // both the row and the preference unchanged.
            anmProfileDao.createOrUpdate(fps);
            SessionUtils.putBooleanPreference("isVIATrained", isVIATrained);

        } catch (JSONException e) {
            // Only JSONException is caught here; it is logged through ResponseError and the method
            // returns without saving.
            new ResponseError("JSON Exception SC Profile", e);
        }
    }

    private static void onVIAPopupClosed(Dialog dialog, View v) {
        dialog.cancel();
    }

    private static void onVIAYesChecked(AtomicBoolean isVIATrained, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            isVIATrained.set(Boolean.TRUE);
        }
    }

    private static void onVIANoChecked(AtomicBoolean isVIATrained, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            isVIATrained.set(Boolean.FALSE);
        }
    }

    /**
     * Users with role id 9 go to screen 51; every other role goes to screen 1.
     */
    private static void onHomeConfirmed(DialogInterface dialog, int which) {
        if (AppHelper.getCurrentUser().getUser_role_id() == 9) {
            MainActivity.getInstance2().navigateTo(51, null);
        } else {
            MainActivity.getInstance2().navigateTo(1, null);
        }
    }

    private static void onHomeCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Logs the Yes press, resets the care area to -1, then navigates to screen 0; the AlertDialog
     * button closes the dialog by itself.
     */
    private static void onLogoutConfirmed(DialogInterface dialog, int which) {
        Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Logout ", "Yes ", "Button Pressed", ""));
        CareAreaState.setCareArea(-1);
        MainActivity.getInstance2().navigateTo(0, null);
    }

    private static void onLogoutCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
        Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Logout ", "No ", "Button Pressed", ""));
    }

    /**
     * The context is only passed on to applyLanguage for the configuration update; the dialog
     * itself always uses MainActivity.getInstance2().
     */
    public void showLanguageChangeConfirm(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                MainActivity.getInstance2());
        builder.setTitle(MainActivity.getInstance2().getResources().getString(R.string.are_you_sure));
        builder.setMessage(MainActivity.getInstance2().getResources().getString(R.string.change_lang));
        builder.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.yes), (dialog, which) -> onLanguageConfirmed(context, dialog, which));
        builder.setNegativeButton(MainActivity.getInstance2().getResources().getString(R.string.no), (dialog, which) -> onLanguageCancelled(dialog, which));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Maps the picked display name to its key by index: if the second name in languageNames was
     * clicked, index 1 selects the second entry of language_option_key. Nothing changes when no
     * row was picked, when the name is not in the list, or when the key equals the stored
     * "language" preference.
     */
    private void onLanguageConfirmed(Context context, DialogInterface dialog, int which) {
        Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Language ", "OK Button Pressed ", "message shown", ""));
        // This local array shadows the languageKeys field but comes from the same resource, so its
        // indices still line up with languageNames.
        String[] languageKeys = MainActivity.getInstance2().getResources().getStringArray(R.array.language_option_key);

        if (selectedLanguage != null && selectedLanguage.length() > 0) {
            int index = languageNames.indexOf(selectedLanguage);

            if (index >= 0 && !SessionUtils.getStringPreference("language").equals(languageKeys[index])) {
                // The locale is applied and the header refreshed before the new key is stored.
                applyLanguage(context, languageKeys[index]);
                MainActivity.getInstance2().updateHeaderForScreen();
                SessionUtils.putStringPreference("language", languageKeys[index]);
            }
        }
        dialog.cancel();
    }

    private static void onLanguageCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
        Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Language ", "No Button Pressed ", "message shown", ""));
    }

    /**
     * The list keeps its own single-choice state rather than the ListView's choice mode.
     * checkedPosition and checkedButton track the row clicked in this dialog. initialIndex and
     * initialButton track the row of the stored language, which stays pre-checked until the first
     * click.
     */
    private class LanguageAdapter extends BaseAdapter {

        private RadioButton checkedButton;
        private RadioButton initialButton;

        /**
         * Evaluated when the adapter is built, after showLanguageSelection has filled
         * languageKeys. It is -1 when the stored key is not in the list, and then no row starts
         * checked.
         */
        int initialIndex = languageKeys.indexOf(SessionUtils.getStringPreference("language"));

        private int checkedPosition = -1;

        class LanguageViewHolder {
            private RadioButton radioButton;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycling is limited by getItemViewType below, so a reused convertView always
            // belongs to this same position.
            LanguageViewHolder holder = null;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(MainActivity
                        .getInstance2());
                convertView = inflater.inflate(
                        R.layout.listview_singlechoice, parent, false);
                holder = new LanguageViewHolder();

                holder.radioButton = (RadioButton) convertView.findViewById(R.id.language_selector);

                convertView.setTag(holder);
            } else {
                holder = (LanguageViewHolder) convertView.getTag();
            }

            holder.radioButton.setText(languageNames.get(position));
            // A new listener is attached on every bind so that it captures the current position.
            holder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Unchecks the row clicked before, then records this one; the stored name is
                    // the button's text, which is the display name from languageNames.
                    if (position != checkedPosition && checkedButton != null) {
                        checkedButton.setChecked(false);
                    }

                    checkedPosition = position;
                    checkedButton = (RadioButton) v;
                    selectedLanguage = checkedButton.getText().toString();
                    // Any click also clears the pre-checked stored language for good: it unchecks
                    // that button and sets initialIndex to -1, then all rows are redrawn.
                    if (initialButton != null) {
                        initialButton.setChecked(false);
                    }
                    initialIndex = -1;
                    notifyDataSetChanged();
                }
            });

            // Rebinding restores the checked state from checkedPosition, and updates checkedButton
            // if this position now draws with a different button.
            if (checkedPosition != position) {
                holder.radioButton.setChecked(false);
            } else {
                holder.radioButton.setChecked(true);
                if (checkedButton != null
                        && holder.radioButton != checkedButton) {
                    checkedButton = holder.radioButton;
                }
            }

            // Until the first click, the row matching the stored language is drawn checked and
            // remembered, so the click handler can uncheck it.
            if (position == initialIndex
                    && String.valueOf(position).equals(String.valueOf(initialIndex))) {
                holder.radioButton.setChecked(true);
                initialButton = holder.radioButton;
            }
            return convertView;
        }

        @Override
        public int getCount() {
            return languageNames.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        /**
         * Each position has its own view type and getViewTypeCount returns the row count. The
         * ListView therefore never gives one row's view to another row, which keeps the per-button
         * state above tied to its position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return getCount();
        }

    }

    /**
     * Switches the process default locale and the given context's resource configuration to lang,
     * so later string lookups use that language.
     */
    private static void applyLanguage(Context context, String lang) {
        MainActivity.getInstance2().invalidateOptionsMenu();
        Locale myLocale = new Locale(lang);

        Locale.setDefault(myLocale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = myLocale;
        context.getResources().updateConfiguration(config,
                context.getResources().getDisplayMetrics());

        // Put the current screen back so it is drawn with the new locale
        Fragment mCurrentFragment = MainActivity.getInstance2().getSupportFragmentManager()
                .findFragmentByTag("CPHM_FRAGMENT");
        // executePendingTransactions makes the detach finish before the attach is committed in a
        // second transaction, so the fragment's view is torn down and then built again.
        FragmentTransaction fragmentTransaction = MainActivity.getInstance2().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.detach(mCurrentFragment);
        fragmentTransaction.commit();
        MainActivity.getInstance2().getSupportFragmentManager().executePendingTransactions();
        fragmentTransaction = MainActivity.getInstance2().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.attach(mCurrentFragment);
        fragmentTransaction.commit();

    }

    /**
     * Closes the picker and opens the confirmation on this same instance, which still holds
     * languageNames for onLanguageConfirmed.
     */
    private void onLanguageOkClicked(View v) {
        languageDialog.cancel();
        showLanguageChangeConfirm(MainActivity.getInstance2());
    }

    /**
     * Reloads both lists and builds a new adapter on every call, so the pre-checked row follows
     * the current "language" preference.
     */
    public void showLanguageSelection() {
        Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Language ", "Button Pressed ", "Screen Shown", ""));
        selectedButton = null;
        languageNames = new ArrayList<>(Arrays.asList((MainActivity.getInstance2().getResources()
                .getStringArray(R.array.language_option))));
        languageKeys = new ArrayList<>(Arrays.asList(MainActivity.getInstance2().getResources()
                .getStringArray(R.array.language_option_key)));

        languageDialog = new Dialog(MainActivity.getInstance2());
        languageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        languageDialog.setContentView(R.layout.language_dialog);

        ListView lv = (ListView) languageDialog.findViewById(R.id.lv_language);
        Button languageOk = (Button) languageDialog.findViewById(R.id.btnOk);

        // The adapter must be created after both lists are set, because its initialIndex field
        // reads languageKeys when it is constructed.
        lv.setAdapter(new LanguageAdapter());

        languageOk.setOnClickListener(v -> onLanguageOkClicked(v));

        languageDialog.show();
    }

    /**
     * Each openScreen helper passes a fixed screen number to navigateTo; only openScreen62
     * forwards a Bundle.
     */
    public static void openScreen60() {
        MainActivity.getInstance2().navigateTo(60, null);
    }

    public static void openScreen62(Bundle cphmDetails) {
        MainActivity.getInstance2().navigateTo(62, cphmDetails);
    }

    /**
     * Each call makes a fresh instance with its own dialog and lists, while the static
     * selectedLanguage carries over between instances.
     */
    public static void openLanguageSelection() {
        HomeDialogs hd = new HomeDialogs();
        hd.showLanguageSelection();
    }

    public static void openLanguageSelectionFrom(final Context ctx) {
        HomeDialogs hd = new HomeDialogs();
        hd.showLanguageSelection();
    }

    public static void openScreen12() {
        MainActivity.getInstance2().navigateTo(12, null);
    }

    public static void openScreen10() {
        MainActivity.getInstance2().navigateTo(10, null);
    }

    public static void openScreen23() {
        MainActivity.getInstance2().navigateTo(23, null);
    }

    public static void openScreen19() {
        MainActivity.getInstance2().navigateTo(19, null);
    }

    public static void openScreen17() {
        MainActivity.getInstance2().navigateTo(17, null);
    }

    public static void openScreen18() {
        MainActivity.getInstance2().navigateTo(18, null);
    }

    public static void openScreen20() {
        MainActivity.getInstance2().navigateTo(20, null);
    }

    public static void openScreen13() {
        MainActivity.getInstance2().navigateTo(13, null);
    }

    public static void openScreen11() {
        MainActivity.getInstance2().navigateTo(11, null);
    }

    public static void openScreen14() {
        MainActivity.getInstance2().navigateTo(14, null);
    }

    public static void refreshMainMenu() {
        MainActivity.getInstance2().showTutorial();
    }

    public static void openScreen58() {
        MainActivity.getInstance2().navigateTo(58, null);
    }

    public static void openScreen8() {
        MainActivity.getInstance2().navigateTo(8, null);
    }

    /**
     * The dialog is not cancelable, so back or an outside tap cannot close it; only one of the two
     * buttons can, and each button stores bioAuthEnabled.
     */
    public static void showBioAuthPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
        builder.setTitle(MainActivity.getInstance2().getString(R.string.enable_bio_auth) + "?")
                .setMessage(MainActivity.getInstance2().getString(R.string.enable_bio_auth_message))
                .setCancelable(false)
                .setPositiveButton(MainActivity.getInstance2().getString(R.string.agree), (dialog, which) -> onBioAuthAgreed(dialog, which))
                .setNegativeButton(MainActivity.getInstance2().getString(R.string.disagree), (dialog, which) -> onBioAuthDisagreed(dialog, which));
        AlertDialog alert = builder.create();
        alert.show();
    }

    private static void onBioAuthAgreed(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        SessionUtils.putBooleanPreference("bioAuthEnabled", true);
    }

    private static void onBioAuthDisagreed(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        SessionUtils.putBooleanPreference("bioAuthEnabled", false);
    }
}
