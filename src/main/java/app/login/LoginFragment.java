/*
 * Runs the login screen's modes on one layout: first-time registration with state, user id and
 * mobile number; OTP verification that sets a password and a six-digit PIN; PIN or
 * password-plus-captcha login for a stored user; forgotten-password reset; and a mandatory PIN
 * reset. onCreateView binds the views and installs text watchers, and those watchers use the mode
 * flags to decide when the login button is enabled. The click handler then picks a branch from the
 * same flags and from stored preferences. Server replies come from SyncManager, partly inside
 * AsyncTasks. After a successful verification the hashed credentials are stored and a sync or full
 * download runs before completeLogin and navigateAfterLogin choose the next screen.
 */
package app.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import sync.SyncConfig;
import sync.SyncPreferences;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.sync3.SyncListener;
import app.sync3.SyncManager;
import app.sync4.SyncDialogManager;
import app.sync4.SyncController;
import download.DataDownloader;
import analytics.Analytics;
import app.events.TelemetryEncoder;
import crypto.AesCipher;
import crypto.KeyManager;
import crypto.OtpCipher;
import logging.ErrorLogger;
import app.log.ResponseError;
import app.network.ApiClient;
import app.autofill.SearchCacheDao;
import repository.SearchCacheRepository;
import txn.TxnManager;
import app.util.AppHelper;
import app.util.CaptchaImage;
import app.util.ConfigApiManager;
import app.util.DebouncedClickListener;
import app.util.DialogHelper;
import app.util.FontUtils;
import app.util.NotificationLaunchHelper;
import app.util.SessionUtils;
import app.util.Validator;
import viewmodel.SearchCacheViewModel;
import viewmodel.SearchCacheViewModelFactory;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.choaddtreatment.App;
import org.daldanex.ncd.choaddtreatment.model.ConfigAPIResponse;
import org.daldanex.ncd.common.ormlite.TriggerOperations;
import org.daldanex.ncd.common.ormlite.lc_user;
import org.daldanex.ncd.common.ormlite.subcenter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * startSync registers this fragment as the listener on SyncManager and on a SyncController.
 * Results arriving in onSyncResult are moved to the UI thread before they touch any view.
 */
public class LoginFragment extends Fragment implements SyncListener {
    private static final String TAG = "t";
    /**
     * Spinner dialog created by showProgress and handed to every SyncManager built while it
     * exists. InitLoginTask and OtpTask dismiss it; onSyncResult and SyncTask also set it to null,
     * so it may be null whenever a later step reads it.
     */
    public ProgressDialog progressDialog;
    /**
     * Static and shared across instances. It is fetched in onCreateView and fetched again after
     * saveCredentials closes and reinitializes the database, so later queries go through the
     * reopened helper.
     */
    private static RuntimeExceptionDao<lc_user, Integer> loginDao;
    /**
     * Random challenge from generateRandomChallenge, assigned at the moment verifyOtp or
     * loginWithOtp builds its request. A server reply is accepted only if it echoes this exact
     * value.
     */
    public static String rcKey;
    /**
     * Assigned by requestOtp before the device registration request. verifyOtp reads it, so the
     * OTP verification step relies on a Get OTP request having run earlier in this process; a null
     * value would throw at getBytes.
     */
    public static String aesKey;
    /**
     * Set true when startSync begins a networked sync. Cleared on a token error, in onSyncResult
     * when a progress dialog exists, and when SyncTask finishes a normal run.
     */
    public static boolean syncInProgress;
    /**
     * Holds the unlocked user rows after initViews; completeLogin and setFlag replace it with the
     * rows matching userId. A non-empty list is what marks a returning user in the click handler,
     * updateLoginButtonState, setupGetOtpClick and startSync.
     */
    List<lc_user> users;
    ArrayAdapter<CharSequence> stateAdapter;
    ArrayAdapter<CharSequence> languageAdapter;
    private TextInputEditText userNameField;
    /**
     * Taken from the stored user row, from the SCKey preference, or from the location field of a
     * verified OTP reply. It is sent with OTP requests and with the first-time sync context.
     */
    String subcenterId = "";
    private TextInputEditText passwordField;
    private TextInputLayout userNameLayout;
    private TextInputLayout passwordInputLayout;
    private TextView roleText;
    private TextView passwordTitle;
    /**
     * Set by setFlag when the download ends with a false status. It switches startSync and
     * SyncTask to the first-time path and stops SyncTask.onPostExecute from completing the login
     * itself.
     */
    private boolean firstTimeSync = false;
    /**
     * Message from the download's final setFlag call; SyncTask sends it in the sync context as M-
     * followed by this text.
     */
    private String syncSource = "";
    private final TextInputLayout unusedInputLayout = null;
    private TextInputEditText captchaField;
    /**
     * The six digits currently drawn in captchaImage. isCaptchaValid compares the typed text
     * against it exactly, and every regenerateCaptcha call replaces it.
     */
    private String captchaText = "";
    private LinearLayout enterPinLayout;
    private LinearLayout confirmPinLayout;
    private TextView welcomeText;
    private TextView appPurposeText;
    private ImageView logoImage;
    private Spinner languageSpinner;
    private Spinner stateSpinner;
    private TextView stateText;
    private TextView userIdStar;
    private TextView passwordLabel;
    private TextView passwordStar;
    private TextView captchaLabel;
    private TextView captchaStar;
    private TextView stateStar;
    ConstraintLayout defaultPasswordLayout;
    private ImageView captchaImage;
    private LinearLayout otpLayout;
    private LinearLayout passwordLayout;
    private LinearLayout confirmPasswordLayout;
    private TextView getOtpText;
    private TextInputEditText otpField;
    private TextInputEditText newPasswordField;
    private TextInputEditText confirmPasswordField;
    private TextInputEditText pinField;
    private TextInputEditText confirmPinField;
    private TextInputEditText loginPinField;
    private TextInputLayout otpInputLayout;
    private LinearLayout pinLayout;
    private LinearLayout captchaLayout;
    private TextInputLayout newPasswordLayout;
    private TextInputLayout confirmPasswordInputLayout;
    private TextInputLayout enterPinInputLayout;
    private TextInputLayout confirmPinInputLayout;
    private TextInputLayout pinInputLayout;
    private TextView goBackText;
    private TextView passwordNewMessage;
    private ImageView deviceIdIcon;
    private ImageView manualLoginIcon;
    private final int attempts = 0;
    /**
     * Counts wrong PINs on this fragment instance. The sixth failure writes lastLoginTime and
     * restarts the count at zero.
     */
    private int pinFailures = 0;
    /**
     * Counts wrong passwords on this instance under the same six-failure rule as pinFailures. It
     * also counts failed reset PIN submissions.
     */
    private int passwordFailures = 0;
    Button loginButton;
    private android.app.Dialog loadingDialog;
    private android.widget.ProgressBar progressBar;
    private TextView progressMessage;
    /**
     * A single visibility flag shared by the login, new and confirm password toggles. Each watcher
     * resets it to false when its field is emptied.
     */
    boolean[] passwordVisible = {false};
    private TextView forgotPasswordText;
    private TextView forgotPinText;
    /**
     * At most one mode is active at a time. Each enter...Mode method sets its own flag and clears
     * the other, and both go back and a language change clear both flags.
     */
    private boolean forgotPasswordMode = false;
    private boolean resetPinMode = false;
    /**
     * True while the 30-second timer from startResendTimer runs. During that time the captcha
     * watcher keeps Get OTP disabled even when six digits are typed.
     */
    private boolean resendCooldown = false;
    /**
     * These defaults (true and false) stay in place unless one of the three config flag
     * preferences is set; in that case initViews loads both values from the saved config response.
     * ftsEnforced decides whether verifyOtp syncs or navigates directly. registrationRequired
     * forces the registration path in isFirstTimeUser, updateVisibility and the click handler.
     */
    private boolean ftsEnforced = true;
    private boolean registrationRequired = false;
    /**
     * Normally a state key and a user name joined by '-', for example 29-1234 for state key 29 and
     * name 1234. When it is restored from the config flags it is the user name preference alone.
     */
    private String userId = "";
    private TextView resetPinMessage;
    /**
     * The arguments captured in onCreate. navigateAfterLogin forwards them when they carry a
     * notification flag and afterwards keeps the copy with that flag cleared.
     */
    Bundle savedArguments = null;
    private SearchCacheViewModel viewModel;
    private RuntimeExceptionDao<subcenter, Integer> subcenterDao;
    /**
     * Shows the failure text that the download reports through SyncPreferences.putString.
     */
    private final SyncDialogManager messageHandler = new SyncDialogManager();
    /**
     * Reset before each DataDownloader start. setFlag sets it, so any repeated completion call for
     * the same download is ignored.
     */
    boolean syncFinished = false;


    public LoginFragment() {

    }

    /**
     * applyLocale must run before inflate so the layout's strings resolve in the saved language.
     * Both DAOs are fetched before initViews because initViews queries users immediately.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        applyLocale(SessionUtils.getStringPreference("language"));
        View view = inflater.inflate(R.layout.login, parent, false);
        loginDao = MainActivity.getInstance2().getDatabaseHelper().getLoginRuntimeExcetionDao();
        subcenterDao = MainActivity.getInstance2().getDatabaseHelper().getSubCenterRuntimeExcetionDao();
        initViews(view);
        return view;
    }

    /**
     * Order matters here. Config flags are read before users are queried, bindViews must finish
     * before setLogo and setupListeners touch the views, and the mandatory reset check runs last
     * so that it overrides the layout restoreUserSelection chose.
     */
    private void initViews(View view) {
        // A re-registration request passed in the arguments marks the app as upgraded.
        Bundle bundle = this.getArguments();
        // A missing or false RE-REGN key leaves isUpgraded unchanged.
        if (bundle != null && bundle.containsKey("RE-REGN") && bundle.getBoolean("RE-REGN")) {
            SessionUtils.putBooleanPreference("isUpgraded", true);
        }
        // Any one of these flags means a config response was saved earlier. Without them
        // ftsEnforced stays true and registrationRequired stays false.
        if (SessionUtils.getBooleanPreference("CONFIG_API_FTS_ENFORCED_REG_REQD") || SessionUtils.getBooleanPreference("CONFIG_API_FTS_NOT_ENFORCED_REG_REQD") ||
                SessionUtils.getBooleanPreference("CONFIG_API_FTS_ENFORCED_REG_NOT_REQD")) {

            ConfigAPIResponse configAPIResponse = ConfigApiManager.INSTANCE.loadConfigResponse();
            ftsEnforced = configAPIResponse.getControlFlags().getFts_enforced();
            registrationRequired = configAPIResponse.getControlFlags().getRegistration_required();
        }

        // Only rows whose locked column is false count. An empty list sends the screen down the
        // first-time path.
        users = loginDao.queryForEq("locked", Boolean.FALSE);
        bindViews(view);

        if (logoImage != null) {
            setLogo();
        }

        String appVersion = getActivity().getString(R.string.app_version) + " : 3.5";
        appPurposeText.setText(appVersion + " (For Training Purpose Only) ");
        deviceIdIcon.setOnClickListener(LoginFragment.this::onDeviceIdClicked);
        if (manualLoginIcon != null) {
            manualLoginIcon.setOnClickListener(LoginFragment::onManualLoginClicked);
        }

        setupListeners();

        // Set the language spinner to the saved language
        String language = SessionUtils.getStringPreference("language");
        // Each stored code maps to a fixed spinner position from 0 to 10, and an unlisted code
        // leaves the selection made by setupLanguageSpinner. Because this selection equals the
        // saved language, the spinner listener finds no change and does not reload.
        switch (language) {
            case "en":
                languageSpinner.setSelection(0);
                break;
            case "hn":
                languageSpinner.setSelection(1);
                break;
            case "kn":
                languageSpinner.setSelection(2);
                break;
            case "te":
                languageSpinner.setSelection(3);
                break;
            case "mr":
                languageSpinner.setSelection(4);
                break;
            case "pj":
                languageSpinner.setSelection(5);
                break;
            case "gu":
                languageSpinner.setSelection(6);
                break;
            case "tn":
                languageSpinner.setSelection(7);
                break;
            case "ml":
                languageSpinner.setSelection(8);
                break;
            case "bn":
                languageSpinner.setSelection(9);
                break;
            case "as":
                languageSpinner.setSelection(10);
                break;
            default:
                break;
        }
        IdleTimeoutService.idleTimer.cancel();

        // Show the mandatory reset PIN screen
        if (!registrationRequired) {
            // A non-empty userPin preference forces reset PIN mode and hides go back. The user
            // therefore stays on this screen until onResetPinSubmitted removes that preference.
            if (!SessionUtils.getStringPreference("userPin").isEmpty()) {
                resetPinMessage = view.findViewById(R.id.reset_pin_mandatory_message);
                resetPinMessage.setVisibility(View.VISIBLE);
                resetPinMessage.setText(getActivity().getString(R.string.pin_change_message));
                enterResetPinMode();
                goBackText.setVisibility(View.GONE);

            }
        }

    }

    /**
     * Example: a last password login 8 days ago gives 691,200,000 ms, which reaches 604,800,000 (7
     * × 24 × 60 × 60 × 1000), so the password counts as expired. A login 6 days ago gives
     * 518,400,000 ms and does not.
     */
    private boolean isPasswordExpired() {
        Long lastLoginTime = SessionUtils.getLongPreference("lastPasswordLoginTime");

        Long currentTime = System.currentTimeMillis();
        // The password has to be entered again after seven days
        boolean passwordExpired = currentTime - lastLoginTime >= 604_800_000L;
        return passwordExpired;

    }

    /**
     * Created lazily, only when a sync result arrives while the search cache is not yet loaded.
     * The observer, owned by this fragment's lifecycle, passes each search outcome to
     * onSearchResult.
     */
    private void initViewModel() {
        viewModel = ViewModelProviders.of(this, new SearchCacheViewModelFactory(new SearchCacheRepository(new SearchCacheDao(MainActivity.getInstance2().getDatabaseHelper().getAutoFillRuntimeDao(), MainActivity.getInstance2().getDatabaseHelper().getIndividualLiteRuntimeExcetionDao()
                , MainActivity.getInstance2().getDatabaseHelper().getVillageMappingRuntimeDao(), MainActivity.getInstance2().getDatabaseHelper().getFamilyRuntimeExcetionDao()
                , MainActivity.getInstance2().getDatabaseHelper().getIDRuntimeExcetionDao(), MainActivity.getInstance2().getDatabaseHelper().getdbInstance()))))
                .get(SearchCacheViewModel.class);

        viewModel.getSearchResult().observe(this, this::onSearchResult);

    }

    private SearchCacheViewModel getViewModel() {
        if (viewModel == null) {
            initViewModel();
        }
        return viewModel;
    }

    //  Method for binding the UI views
    private void bindViews(View view) {
        // Every later setup step reads these fields, so all six binding groups must run before
        // setupListeners.
        bindHeaderViews(view);
        bindLoginViews(view);
        bindPinViews(view);
        bindResetViews(view);
        bindPinInputViews(view);
        bindLanguageViews(view);
    }

    private void bindHeaderViews(View view) {
        logoImage = view.findViewById(R.id.image_view_icon);
        welcomeText = view.findViewById(R.id.welcome_text);
        appPurposeText = view.findViewById(R.id.app_purpose);
    }

    private void bindLoginViews(View view) {
        stateSpinner = view.findViewById(R.id.state_name);
        stateText = view.findViewById(R.id.tv_state);
        userNameField = view.findViewById(R.id.userName);
        userNameLayout = view.findViewById(R.id.userNameLayout);
        roleText = view.findViewById(R.id.tv_user_Id);
        passwordLabel = view.findViewById(R.id.tv_pass);
        passwordField = view.findViewById(R.id.password);
        passwordInputLayout = view.findViewById(R.id.passwordLayout);
        captchaField = view.findViewById(R.id.text_captcha_value);
        stateStar = view.findViewById(R.id.tv_state_star);
        userIdStar = view.findViewById(R.id.tv_user_Id_star);
        passwordStar = view.findViewById(R.id.tv_pass_star);
        captchaStar = view.findViewById(R.id.tv_captcha_star);
        captchaImage = view.findViewById(R.id.captchaImage);
        captchaLabel = view.findViewById(R.id.tv_captcha);
        captchaLayout = view.findViewById(R.id.layout_captcha);
    }

    private void bindPinViews(View view) {
        pinLayout = view.findViewById(R.id.pin_layout);
        pinInputLayout = view.findViewById(R.id.pin_textInput);
        loginPinField = view.findViewById(R.id.pin);
        goBackText = view.findViewById(R.id.text_go_back);
        loginButton = view.findViewById(R.id.logIn);
        defaultPasswordLayout = view.findViewById(R.id.layout_default_password);
    }

    private void bindResetViews(View view) {
        passwordNewMessage = view.findViewById(R.id.password_new_message);
        forgotPasswordText = view.findViewById(R.id.text_forgot_password);
        otpLayout = view.findViewById(R.id.otp_layout);
        passwordLayout = view.findViewById(R.id.password_layout);
        confirmPasswordLayout = view.findViewById(R.id.confirm_password_layout);
        getOtpText = view.findViewById(R.id.text_getOTP);
        otpField = view.findViewById(R.id.enter_otp);
        newPasswordField = view.findViewById(R.id.enter_password);
        confirmPasswordField = view.findViewById(R.id.enter_confirm_password);
        otpInputLayout = view.findViewById(R.id.otp_textInput);
        newPasswordLayout = view.findViewById(R.id.new_password_textInput);
        confirmPasswordInputLayout = view.findViewById(R.id.confirm_password_textInput);
        passwordTitle = view.findViewById(R.id.tv_password);
    }

    private void bindPinInputViews(View view) {
        forgotPinText = view.findViewById(R.id.text_forgot_pin);
        enterPinInputLayout = view.findViewById(R.id.enter_pin_textInput);
        confirmPinInputLayout = view.findViewById(R.id.confirm_pin_textInput);
        pinField = view.findViewById(R.id.enter_pin);
        confirmPinField = view.findViewById(R.id.confirm_pin);
        enterPinLayout = view.findViewById(R.id.enter_pin_layout);
        confirmPinLayout = view.findViewById(R.id.confirm_pin_layout);
    }

    private void bindLanguageViews(View view) {
        languageSpinner = view.findViewById(R.id.change_lang);
        deviceIdIcon = view.findViewById(R.id.login_dev_id);
        manualLoginIcon = view.findViewById(R.id.login_manual);
    }

    private void setupListeners() {
        // setupLoginButton runs last because restoreUserSelection changes the visibility of fields
        // that the earlier steps configured, and it also adds the PIN watcher.
        setupLanguage();
        setupResetFlow();
        setupLinks();
        setupLoginButton();
    }

    private void setupLanguage() {
        setupLanguageSpinner();
        setupStateSpinner();
        // Draws the first captcha of this view. The captcha field's watcher is only attached
        // later, in setupStateSpinner.
        regenerateCaptcha();
    }

    private void setupResetFlow() {
        setupForgotPasswordClick();
        setupGetOtpClick();
        setupResetWatchers();

    }

    private void setupLinks() {
        setupForgotPinClick();
        setupGoBackClick();
    }

    private void setupLoginButton() {
        setupLoginClick();
        restoreUserSelection();
    }

    private void setLogo() {
        logoImage.setBackgroundResource(R.drawable.ic_anm_logo);
    }


    private void setupLanguageSpinner() {
        languageAdapter = ArrayAdapter.createFromResource(
                getActivity().getApplicationContext(),
                R.array.language_option,
                R.layout.spinner_language
        );
        languageSpinner.setAdapter(languageAdapter);
        languageSpinner.setSelected(false);
        // Passing false for animate applies the saved position before the listener below is
        // attached.
        languageSpinner.setSelection(getLanguageIndex(), false);

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position is mapped to its code through language_option_key, so that array
                // must list codes in the same order as the displayed language_option array.
                String selectedLanguage = String.valueOf(AppHelper.getStringArrayItem(getActivity(), R.array.language_option_key, languageSpinner.getSelectedItemPosition()));
                // Selecting the language that is already saved does nothing. This also keeps the
                // rebuilt view's initial selection from triggering another reload.
                if (!SessionUtils.getStringPreference("language").equals(selectedLanguage)) {
                    if (resetPinMode) {
                        resetPinMode = false;
                    }
                    if (forgotPasswordMode) {
                        forgotPasswordMode = false;
                    }
                    // Reset inputs are cleared, telemetry is sent, and then the locale and
                    // preference are updated before the view is rebuilt.
                    clearAllInputs();
                    Analytics.instance.track(TelemetryEncoder.buildTelemetryJson("Change Language", "Selected Language", "", ""));
                    applyLocale(selectedLanguage);
                    // Saved before reloadFragment because the rebuilt view reads this preference
                    // in onCreateView and initViews.
                    SessionUtils.putStringPreference("language", selectedLanguage);
                    setFieldsEnabled(true);
                    Objects.requireNonNull(captchaField.getText()).clear();
                    reloadFragment();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void setupStateSpinner() {

        userNameField.setTypeface(FontUtils.loadRobotoLightFont(getActivity()));
        passwordField.setTypeface(FontUtils.loadRobotoLightFont(getActivity()));

        stateAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.state_names,
                R.layout.spinner_textview);

        stateSpinner.setAdapter(stateAdapter);
        stateAdapter.notifyDataSetChanged();


        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                stateSpinner.setBackgroundResource(0);
                new StringBuilder().append("State selected::").append(stateSpinner.getSelectedItemPosition());
                // Position 0 leaves the user id field disabled and clears the captcha. Any other
                // state enables the user id field.
                if (stateSpinner.getSelectedItemPosition() > 0) {
                    userNameField.setEnabled(true);
                } else {
                    userNameField.setEnabled(false);
                    Objects.requireNonNull(captchaField.getText()).clear();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        userNameField.setHint(getResources().getString(R.string.login_enterusername_validation));

        userNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() == 0) {
                    userNameLayout.setErrorEnabled(true);
                    userNameLayout.setError(getActivity().getResources().getString(R.string.user_id_mandatory_check));
                } else {
                    userNameLayout.setErrorEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A non-empty user id enables the password field, and clearing the id disables it
                // again.
                if (editable.length() > 0) {
                    passwordField.setEnabled(true);

                    updateLoginButtonState();

                } else {
                    passwordField.setEnabled(false);
                }
            }
        });
        passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // isFirstTimeUser is checked once, at setup. The password field keeps either the
        // mobile-number rules or the password rules until the view is rebuilt.
        if (isFirstTimeUser()) {
            // First time users register with their mobile number in the password field
            passwordLabel.setText(getActivity().getString(R.string.mobileNumber));
            passwordField.setHint(getActivity().getString(R.string.mobileNumber_hint));
            passwordField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            // The length filter and the digit key listener together allow at most 10 digits and
            // nothing else.
            passwordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            passwordField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

            passwordField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }


                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // start is 0 for an edit at the beginning of the text, so the length hint
                    // appears as soon as typing starts; afterTextChanged then replaces it or
                    // clears it.
                    if (start == 0) {
                        passwordInputLayout.setErrorEnabled(true);
                        passwordInputLayout.setError(getResources().getString(R.string.mobile_max_length));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Example: 98765 has 5 digits and shows the length message. A 10-digit value
                    // rejected by isValidMobileNumber shows the format message. A passing value
                    // clears the error and enables the captcha.
                    if (s.length() < 10) {
                        passwordInputLayout.setErrorEnabled(true);
                        passwordInputLayout.setError(getResources().getString(R.string.mobile_max_length));
                    } else if (!Validator.isValidMobileNumber(passwordField.getText().toString())) {
                        passwordInputLayout.setErrorEnabled(true);
                        passwordInputLayout.setError(getResources().getString(R.string.login_mobile_validation));
                    } else {
                        captchaField.setEnabled(true);
                        passwordInputLayout.setErrorEnabled(false);

                        updateLoginButtonState();
                    }

                }
            });


        } else {
            passwordField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Typing at the start of the field restores the normal background.
                    if (start == 0) {
                        passwordField.setBackgroundResource(R.drawable.textfield_selector);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // A non-empty password shows the reveal icon that
                    // toggleLoginPasswordVisibility looks for. Emptying the field removes the icon
                    // and restores input type 129, which is TYPE_CLASS_TEXT (1) plus
                    // TYPE_TEXT_VARIATION_PASSWORD (128), so the text is masked again.
                    if (!passwordField.getText().toString().isEmpty()) {
                        captchaField.setEnabled(true);

                        passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_masked, 0);
                    } else {
                        passwordVisible[0] = false;
                        passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        passwordField.setInputType(129);
                    }
                    // In reset PIN mode the current password is part of isPinFormReady, so every
                    // change to it re-evaluates the button.
                    if (resetPinMode) {
                        setLoginButtonEnabled(isPinFormReady());
                    }
                }
            });


        }
        passwordField.setOnTouchListener((View v, MotionEvent event) -> toggleLoginPasswordVisibility(v, event));

        captchaField.setHint(getActivity().getString(R.string.captcha_hint));
        captchaField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // An empty captcha marks the field and disables Get OTP.
                if (charSequence.length() == 0) {
                    captchaField.setBackgroundResource(R.drawable.textfield_error);
                    getOtpText.setEnabled(false);
                    getOtpText.setAlpha(0.5f);
                } else {
                    captchaField.setError(null);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {


                if (editable.length() > 0) {
                    // In forgot-password mode any text first disables OTP entry and Get OTP. The
                    // six-digit check below then re-enables Get OTP unless the resend cooldown is
                    // running. Example: the fifth digit leaves Get OTP off and the sixth turns it
                    // on.
                    if (forgotPasswordMode) {
                        otpField.setEnabled(false);
                        getOtpText.setEnabled(false);
                        getOtpText.setAlpha(0.5f);
                    } else if ((loginPinField.getVisibility() == View.VISIBLE) && ((captchaField.getText().toString().length() == 6))) {

                        // When the login PIN field is shown, a full six-character captcha enables
                        // PIN entry.
                        loginPinField.setEnabled(true);

                        updateLoginButtonState();


                    } else {
                        captchaField.setBackgroundResource(R.drawable.textfield_selector);

                        updateLoginButtonState();
                        // In every other case the PIN setup row is hidden.
                        enterPinInputLayout.setVisibility(View.GONE);
                        enterPinLayout.setVisibility(View.GONE);


                    }
                    if (Objects.requireNonNull(captchaField.getText()).toString().length() == 6) {
                        if (!resendCooldown) {
                            getOtpText.setEnabled(true);
                            getOtpText.setAlpha(1.0f);
                        } else {
                            getOtpText.setEnabled(false);
                            getOtpText.setAlpha(0.5f);
                        }
                    }
                } else {
                    // Clearing the captcha disables OTP entry.
                    otpField.setEnabled(false);
                }
            }
        });
    }

    /**
     * Works in two steps. First it decides whether defaultPasswordLayout is shown; then it enables
     * the button if either the whole reset form is complete or the login PIN is non-empty.
     * Example: OTP 123456 with matching passwords and matching PINs enables the button even when
     * the login PIN is empty.
     */
    private void updateLoginButtonState() {
        // For a stored user the layout appears only during an upgrade or a required registration,
        // and only with password and captcha filled. For a new user it needs a state other than
        // position 0 plus an id, a password and a captcha.
        if (users != null && users.size() > 0) {
            if (SessionUtils.getBooleanPreference("isUpgraded") || registrationRequired) {
                if (!TextUtils.isEmpty(passwordField.getText().toString()) && !TextUtils.isEmpty(captchaField.getText().toString())) {
                    defaultPasswordLayout.setVisibility(View.VISIBLE);
                } else defaultPasswordLayout.setVisibility(View.GONE);
            } else {
                defaultPasswordLayout.setVisibility(View.GONE);
            }
        } else if (stateSpinner.getSelectedItemPosition() != 0 && !TextUtils.isEmpty(userNameField.getText().toString()) && !TextUtils.isEmpty(passwordField.getText().toString()) && !TextUtils.isEmpty(captchaField.getText().toString())) {
            defaultPasswordLayout.setVisibility(View.VISIBLE);
        } else {
            defaultPasswordLayout.setVisibility(View.GONE);
        }
        boolean isResetEnable =
                !TextUtils.isEmpty(otpField.getText().toString()) &&
                        otpField.getText().toString().length() == 6 &&
                        !TextUtils.isEmpty(newPasswordField.getText().toString()) &&
                        !TextUtils.isEmpty(confirmPasswordField.getText().toString()) &&
                        !TextUtils.isEmpty(pinField.getText().toString()) &&
                        !TextUtils.isEmpty(confirmPinField.getText().toString()) &&
                        Validator.isEqual(confirmPasswordField.getText().toString(), newPasswordField.getText().toString()) &&
                        Validator.isEqual(confirmPinField.getText().toString(), pinField.getText().toString());
        boolean isLoginEnable = !(loginPinField.getText().toString().isEmpty());
        setLoginButtonEnabled(isResetEnable || isLoginEnable);
    }

    /**
     * Returns the position of the saved code in language_option_key, or 0 when the code is not
     * found.
     */
    private int getLanguageIndex() {
        String[] languageOptions = getActivity().getResources().getStringArray(R.array.language_option_key);
        for (int i = 0; i < languageOptions.length; i++) {
            if (Objects.equals(languageOptions[i], SessionUtils.getStringPreference("language"))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The captcha, the login password and the login PIN are left as they are.
     */
    private void clearAllInputs() {
        otpField.getText().clear();
        newPasswordField.getText().clear();
        confirmPasswordField.getText().clear();
        pinField.getText().clear();
        confirmPinField.getText().clear();
        defaultPasswordLayout.setVisibility(View.GONE);
    }


    /**
     * Acts only when syncStatusLogin is set; otherwise it navigates to destination 0 without
     * logging in. It reloads users by userId and records the role. For each unlocked match it
     * locks every other user, clears the first-time config flags and counters, and navigates on. A
     * locked match shows a toast, and no match clears password and captcha.
     */
    private void completeLogin() {
        Integer zero = 0;
        if (SessionUtils.getBooleanPreference("syncStatusLogin")) {
            users = loginDao.queryForEq("id", userId);

            updateUserRole();

            if (users != null && !users.isEmpty()) {
                for (int i = 0; i < users.size(); i++) {
                    if (!Objects.equals(users.get(i).getLocked(), Boolean.TRUE)) {

                        AppHelper.lockUsersExcept(userId);

                        SessionUtils.putBooleanPreference("CONFIG_API_FTS_ENFORCED_REG_REQD", false);
                        SessionUtils.putBooleanPreference("CONFIG_API_FTS_ENFORCED_REG_NOT_REQD", false);
                        SessionUtils.putIntPreference("configAPIDeclineThresholdUsedFtsNoReg", zero);
                        SessionUtils.putIntPreference("configAPIDeclineThresholdUsedFtsAndReg", zero);

                        navigateAfterLogin();

                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.login_screen_acc_locked), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                clearPasswordAndCaptcha();
                regenerateCaptcha();
                Toast.makeText(getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.login_screen_username_passowrd_not_match), Toast.LENGTH_SHORT).show();
            }
        } else {
            MainActivity.getInstance2().navigateTo(0, null);
        }
    }

    private void clearPasswordAndCaptcha() {
        Objects.requireNonNull(passwordField.getText()).clear();
        Objects.requireNonNull(captchaField.getText()).clear();
    }

    /**
     * Used for failed registration replies. A fresh captcha is drawn because the old one has just
     * been cleared.
     */
    private void onLoginError(String message) {
        clearPasswordAndCaptcha();
        regenerateCaptcha();
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Chooses the identity from three sources in order: unlocked database rows, then a stored
     * SCKey, then the config flags. With rows, each row in turn sets userId and subcenterId, so
     * the last row decides. Its id is split on '-': for example, 29-1234 selects the state whose
     * key is 29 and shows 1234 locked in the id field. An id without '-' makes userCredentials[1]
     * throw.
     */
    private void restoreUserSelection() {
        if (users != null && users.size() > 0) {
            for (int i = 0; i < users.size(); i++) {
                userId = users.get(i).getId();
                subcenterId = users.get(i).getSubcenter_id().getId();
                MainActivity.getInstance2().setUserId(userId);
                updateUserRole();
                String[] userCredentials = userId.split("-");
                int statePosition = AppHelper.indexOfArrayItem(getActivity(), R.array.state_names_key, userCredentials[0]);
                stateSpinner.setSelection(statePosition);
                stateSpinner.setEnabled(false);
                userNameField.setText(userCredentials[1]);
                userNameField.setEnabled(false);
                userNameField.setFocusable(false);
                updateVisibility();
            }
        } else if (!SessionUtils.getStringPreference("SCKey").isEmpty()) {

            // The SCKey branch rebuilds the id from the stored state key and user name but leaves
            // the spinner and the id field untouched.
            userId = SessionUtils.getStringPreference("stateKey") + "-" + SessionUtils.getStringPreference("userName");
            subcenterId = SessionUtils.getStringPreference("SCKey");
            updateVisibility();
        } else if (SessionUtils.getBooleanPreference("CONFIG_API_FTS_ENFORCED_REG_REQD") || SessionUtils.getBooleanPreference("CONFIG_API_FTS_NOT_ENFORCED_REG_REQD")) {
            // The config-flag branch uses the user name preference alone as userId, without a
            // state prefix.
            userId = SessionUtils.getStringPreference("userName");
            String statekey = SessionUtils.getStringPreference("stateKey");
            int statePosition = AppHelper.indexOfArrayItem(getActivity(), R.array.state_names_key, statekey);
            stateSpinner.setSelection(statePosition);
            stateSpinner.setEnabled(false);
            userNameField.setText(userId);
            userNameField.setEnabled(false);
            userNameField.setFocusable(false);
            updateVisibility();

        }
        // The PIN watcher is attached after the identity is restored, whichever branch ran,
        // including when none did.
        setupLoginPinWatcher();
    }

    /**
     * Stores the role of the first row only, and does nothing when the list is empty.
     */
    private void updateUserRole() {
        if (users != null && users.size() > 0) {
            SessionUtils.putIntPreference("healthWorkerRole", users.get(0).getUser_role_id());
            roleText.setText(AppHelper.getHealthWorkerRoleLabel(getActivity()));
        }
    }

    private void setupLoginPinWatcher() {
        loginPinField.setHint(getResources().getString(R.string.enter_pin));

        loginPinField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() == 0) {
                    pinInputLayout.setErrorEnabled(true);
                    pinInputLayout.setError(getResources().getString(R.string.mandatory));
                } else {
                    pinInputLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Fewer than six characters disables the button. Six or more enables it, and
                // updateLoginButtonState then keeps it enabled because the PIN is non-empty.
                if (editable.length() < 6) {
                    pinInputLayout.setErrorEnabled(true);
                    pinInputLayout.setError(getResources().getString(R.string.pin_minimum));
                    setLoginButtonEnabled(false);
                } else {
                    pinInputLayout.setErrorEnabled(false);
                    setLoginButtonEnabled(true);
                    updateLoginButtonState();
                }
            }
        });
    }

    /**
     * Alpha 0.5 dims the disabled state. The background drawable is set again on every call.
     */
    private void setLoginButtonEnabled(boolean enabled) {
        loginButton.setEnabled(enabled);
        loginButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_state_search));
        if (enabled) {
            loginButton.setAlpha(1.0f);
        } else {
            loginButton.setAlpha(0.5f);
        }
    }

    /**
     * Example: the sixth wrong PIN makes pinFailures 6, which is above 5. The current time is
     * saved as lastLoginTime, the click handler then refuses logins for five minutes, and the
     * count restarts at 0.
     */
    private void onPinFailed() {
        Toast.makeText(getActivity(), getString(R.string.pin_incorrect), Toast.LENGTH_LONG).show();
        Objects.requireNonNull(loginPinField.getText()).clear();

        pinFailures++;

        // After too many wrong attempts the login is blocked for a while
        if (pinFailures > 5) {
            SessionUtils.putStringPreference("lastLoginTime", String.valueOf(System.currentTimeMillis()));

            Toast.makeText(getActivity(), getString(R.string.invalid_try_for) + " " + pinFailures + " " + getString(R.string.logging_out), Toast.LENGTH_SHORT).show();
            pinFailures = 0;
        }
    }

    /**
     * Follows the same six-failure rule as onPinFailed, returns focus to the password field, and
     * also clears both PIN setup fields.
     */
    private void onPasswordFailed() {
        Toast.makeText(getActivity(), getString(R.string.login_screen_username_passowrd_not_match), Toast.LENGTH_LONG).show();

        Objects.requireNonNull(passwordField.getText()).clear();
        passwordField.requestFocus();

        passwordFailures++;

        if (passwordFailures > 5) {
            SessionUtils.putStringPreference("lastLoginTime", String.valueOf(System.currentTimeMillis()));
            Toast.makeText(getActivity(), getString(R.string.invalid_try_for) + " " + passwordFailures + " " + getString(R.string.logging_out), Toast.LENGTH_SHORT).show();
            passwordFailures = 0;
        }

        clearPinFields();
    }

    private void clearPinFields() {
        Objects.requireNonNull(pinField.getText()).clear();
        Objects.requireNonNull(confirmPinField.getText()).clear();
    }

    /**
     * Math.random() returns a value in [0, 1), so (int)(Math.random() * 10) is between 0 and 9 and
     * indexes one digit. Six draws give a code such as 305918. The image is drawn in a posted
     * runnable so the view has already been measured.
     */
    private void regenerateCaptcha() {
        int DEFAULT_CAPTCHA_LENGTH = 6;
        captchaText = "";
        for (int i = 0; i < DEFAULT_CAPTCHA_LENGTH; i++) {
            int random = (int) (Math.random() * 10);
            captchaText += "0123456789".charAt(random);
        }
        captchaImage.post(this::updateCaptchaImage);
    }

    /**
     * Uses the measured size. Before the first layout pass both values would be 0.
     */
    private void updateCaptchaImage() {
        captchaHeight = captchaImage.getMeasuredHeight();
        captchaWidth = captchaImage.getMeasuredWidth();
        CaptchaImage captcha = new CaptchaImage(getActivity(), captchaWidth, captchaHeight, captchaText);
        captchaImage.setImageBitmap(captcha.createBitmap());
    }

    private int captchaWidth;
    private int captchaHeight;

    /**
     * Reset PIN needs the current password plus a new PIN pair. The password field is shown and
     * enabled, the login PIN and every OTP and new-password row are hidden, and the PIN setup row
     * is shown. Previously typed password and PIN setup values are cleared first.
     */
    private void enterResetPinMode() {
        resetPinMode = true;
        forgotPasswordMode = false;
        clearPasswordFields();

        // Navigation
        goBackText.setVisibility(View.VISIBLE);
        forgotPinText.setVisibility(View.GONE);
        forgotPasswordText.setVisibility(View.VISIBLE);

        // Button
        loginButton.setText(R.string.reset_pin);

        // Password
        passwordField.setVisibility(View.VISIBLE);
        passwordField.setFocusable(true);
        passwordInputLayout.setVisibility(View.VISIBLE);
        passwordField.setHint(R.string.login_password_hint);
        passwordLabel.setVisibility(View.VISIBLE);
        passwordStar.setVisibility(View.VISIBLE);

        // Login PIN field
        pinLayout.setVisibility(View.GONE);
        pinInputLayout.setVisibility(View.GONE);

        //Default password
        defaultPasswordLayout.setVisibility(View.VISIBLE);

        // OTP (not used in reset PIN)
        getOtpText.setVisibility(View.GONE);
        otpLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.GONE);
        confirmPasswordLayout.setVisibility(View.GONE);
        otpInputLayout.setVisibility(View.GONE);
        newPasswordLayout.setVisibility(View.GONE);
        confirmPasswordInputLayout.setVisibility(View.GONE);

        // Ensure PIN setup is visible
        enterPinLayout.setVisibility(View.VISIBLE);
        pinField.setVisibility(View.VISIBLE);
        pinField.setHint(getResources().getString(R.string.enter_pin));
        pinField.setAlpha(1.0f);
        pinField.setEnabled(true);
        enterPinInputLayout.setVisibility(View.VISIBLE);
        passwordField.setEnabled(true);
    }

    /**
     * Shows the captcha, Get OTP (disabled until the captcha watcher sees six digits) and the OTP
     * and new-password rows, and hides the login password and PIN setup. All reset inputs are
     * cleared and a new captcha replaces captchaText.
     */
    private void enterForgotPasswordMode() {
        forgotPasswordMode = true;
        resetPinMode = false;
        clearResetFields();

        goBackText.setVisibility(View.VISIBLE);
        forgotPasswordText.setVisibility(View.GONE);
        loginButton.setText(R.string.reset_password);

        passwordField.setVisibility(View.GONE);
        passwordInputLayout.setVisibility(View.GONE);
        passwordLabel.setVisibility(View.GONE);
        passwordStar.setVisibility(View.GONE);

        pinLayout.setVisibility(View.GONE);
        pinInputLayout.setVisibility(View.GONE);

        captchaField.setVisibility(View.VISIBLE);
        captchaLabel.setVisibility(View.VISIBLE);
        captchaStar.setVisibility(View.VISIBLE);
        captchaLayout.setVisibility(View.VISIBLE);
        defaultPasswordLayout.setVisibility(View.VISIBLE);
        captchaField.setEnabled(true);
        captchaField.setFocusable(true);

        getOtpText.setVisibility(View.VISIBLE);
        getOtpText.setEnabled(false);
        getOtpText.setAlpha(0.5f);

        otpLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.VISIBLE);
        confirmPasswordLayout.setVisibility(View.VISIBLE);
        otpInputLayout.setVisibility(View.VISIBLE);
        newPasswordLayout.setVisibility(View.VISIBLE);
        confirmPasswordInputLayout.setVisibility(View.VISIBLE);

        enterPinLayout.setVisibility(View.GONE);
        pinField.setVisibility(View.GONE);
        enterPinInputLayout.setVisibility(View.GONE);

        regenerateCaptcha();
    }

    private void clearPasswordFields() {
        passwordField.getText().clear();
        pinField.getText().clear();
        confirmPinField.getText().clear();
    }

    private void clearResetFields() {
        captchaField.getText().clear();
        otpField.getText().clear();
        newPasswordField.getText().clear();
        confirmPasswordField.getText().clear();
        pinField.getText().clear();
        confirmPinField.getText().clear();
    }

    /**
     * Both flags are cleared before the reload so the rebuilt view starts in the plain login
     * layout, unless the mandatory reset check in initViews applies again.
     */
    private void onGoBackClicked(View v) {
        Analytics.instance.track(
                TelemetryEncoder.buildTelemetryJson("Go Back to Login", "Button Pressed", "screen shown", "")
        );
        resetPinMode = false;
        forgotPasswordMode = false;
        reloadFragment();
    }

    private void onForgotPasswordClicked(View v) {
        Analytics.instance.track(
                TelemetryEncoder.buildTelemetryJson("Reset Password", "Button Pressed", "Screen shown", "")
        );
        // A first-time user has no password to reset and only sees a hint.
        if (isFirstTimeUser()) {
            Toast.makeText(
                    getActivity(),
                    getActivity().getString(R.string.first_time_password_is_your_phone_number),
                    Toast.LENGTH_SHORT
            ).show();
        } else {
            enterForgotPasswordMode();
        }
    }

    private void onResetPinLinkClicked(View v) {
        Analytics.instance.track(
                TelemetryEncoder.buildTelemetryJson("Reset PIN", "Button Pressed", "screen shown", "")
        );
        // A first-time user has no PIN yet, so only a hint is shown and the mode is left
        // unchanged.
        if (isFirstTimeUser()) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.finish_registration_first_with_your_default_password), Toast.LENGTH_SHORT).show();
            return;
        }
        enterResetPinMode();
    }

    private void onDeviceIdClicked(View v) {
        Toast.makeText(
                getActivity(),
                "Device Id: " + MainActivity.getInstance2().getAndroidId(),
                Toast.LENGTH_LONG
        ).show();
        Analytics.instance.track(
                TelemetryEncoder.buildTelemetryJson("Device ID", "button clicked", "ID shown", "")
        );
    }

    private static void onManualLoginClicked(View v) {
        MainActivity.getInstance2().showTutorial();
    }

    /**
     * Runs registerDevice off the UI thread with the id and encrypted value passed by requestOtp,
     * then interprets the reply on the UI thread. Marker strings are tested with contains in a
     * fixed order, so a reply that contains two markers is handled by the first one listed.
     * Anything else is parsed as JSON.
     */
    private class InitLoginTask extends AsyncTask<String, Void, Void> {
        String result = "";
        String userName = "";
        String jwt = "";

        @Override
        protected Void doInBackground(String... strings) {
            // Set before the call. Afterwards the click handler syncs instead of navigating
            // directly until this flag is cleared.
            SessionUtils.putBooleanPreference("isFirstTimeRegn", true);

            userName = strings[0];
            jwt = strings[1];

            SyncManager syncManager = new SyncManager(progressDialog, getActivity());
            result = syncManager.registerDevice(userName, jwt);
            new StringBuilder().append("initLoginResult::").append(result);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Each error branch draws a new captcha and clears password and captcha, so the next
            // attempt starts fresh.
            if (result.contains("Invalid Device Id")) {
                regenerateCaptcha();
                clearPasswordAndCaptcha();
                Objects.requireNonNull(userNameField.getText()).clear();
                // The alert shows the part after '-'. An id without '-' throws here.
                String[] parts = userName.split("-");
                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity()).setMessage(getString(R.string.device_id_mismatch) + " " + parts[1]);
                builder.setPositiveButton(getString(R.string.ok), LoginFragment.InitLoginTask::dismissDeviceIdAlert);
                builder.show();
            } else if (result.contains("Invalid user info")) {
                regenerateCaptcha();
                clearPasswordAndCaptcha();
                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity()).setMessage(getString(R.string.login_screen_username_mobile_not_match));
                builder.setPositiveButton(getString(R.string.ok), LoginFragment.InitLoginTask::dismissUserInfoAlert);
                builder.show();
            } else if (result.contains("Invalid Device time")) {
                regenerateCaptcha();
                clearPasswordAndCaptcha();
                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.device_time_is_incorrect))
                        .setMessage(getString(R.string.please_reset_device_time_to_current_time));
                builder.setPositiveButton(getString(R.string.ok), LoginFragment.InitLoginTask::dismissTimeAlert);
                builder.show();
            } else if (result.contains("User Not Found")) {
                regenerateCaptcha();
                clearPasswordAndCaptcha();
                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity()).setMessage(getString(R.string.login_user_not_found));
                builder.setPositiveButton(getString(R.string.ok), LoginFragment.InitLoginTask::dismissNotFoundAlert);
                builder.show();
            } else if (result.contains("server_error")) {
                regenerateCaptcha();
                clearPasswordAndCaptcha();
                // Both markers are stripped from the text. Example: server_errorTimeout is shown
                // as Timeout.
                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity()).setMessage(result.replaceAll("server_error", "").replaceAll("client_error", ""));
                builder.setPositiveButton(getString(R.string.ok), LoginFragment.InitLoginTask::dismissServerAlert);
                builder.show();
            } else {
                try {
                    JSONObject responseObject = new JSONObject(result);
                    if (responseObject.has("status")) {
                        // status may be a boolean or text; both forms compare as true through
                        // toString.
                        boolean status = responseObject.get("status").toString().equalsIgnoreCase("true");

                        if (status) {
                            stateSpinner.setEnabled(false);
                            JSONObject otpResponse = responseObject.getJSONObject("otpResponse");
                            String mobile = otpResponse.optString("mobile");

                            // setFieldsEnabled(false) freezes the identity fields and enables the
                            // OTP and password inputs.
                            setFieldsEnabled(false);
                            otpField.requestFocus();

                            getOtpText.setVisibility(View.INVISIBLE);

                            otpLayout.setVisibility(View.VISIBLE);
                            otpInputLayout.setVisibility(View.VISIBLE);

                            Toast.makeText(getActivity(), "OTP Sent To " + mobile, Toast.LENGTH_SHORT).show();
                        } else {
                            onLoginError(getActivity().getApplicationContext().getResources().getString(R.string.login_screen_username_mobile_not_match));
                        }
                    } else {
                        // A JSON reply without a status field is shown as raw error text.
                        onLoginError(result);
                    }
                } catch (JSONException je) {
                    onLoginError(result);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        new ErrorLogger.ErrorReport("JSONException", new JSONException(je.getMessage(), je.getCause()));
                    }
                    new ResponseError("JSON Exception fcmChannelList", je);
                }
            }
            // Reached after every branch, so the spinner from requestOtp closes whatever the reply
            // was.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        private static void dismissDeviceIdAlert(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        private static void dismissUserInfoAlert(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        private static void dismissTimeAlert(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        private static void dismissNotFoundAlert(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        private static void dismissServerAlert(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    private void setupForgotPasswordClick() {
        forgotPasswordText.setOnClickListener(this::onForgotPasswordClicked);
    }

    private void setupResetWatchers() {
        otpField.setHint(getResources().getString(R.string.login_otp_validation));

        otpField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    otpInputLayout.setErrorEnabled(true);
                    otpInputLayout.setError(getResources().getString(R.string.mandatory));
                } else {
                    otpInputLayout.setErrorEnabled(false);
                }
                // onTextChanged enables the button early when the full form is already valid.
                // afterTextChanged below then applies the six-digit rule.
                if (isAllFieldsFilled()) {
                    setLoginButtonEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any length other than 6 disables the button, and exactly 6 reveals the
                // new-password row. Outside forgot mode updateLoginButtonState decides; inside it,
                // the button is enabled only when isAllFieldsFilled holds.
                if (s.length() != 6) {
                    otpInputLayout.setErrorEnabled(true);
                    otpInputLayout.setError(getResources().getString(R.string.otp_6_digits));
                    setLoginButtonEnabled(false);
                } else {
                    otpInputLayout.setErrorEnabled(false);
                    passwordLayout.setVisibility(View.VISIBLE);
                    newPasswordLayout.setVisibility(View.VISIBLE);
                    newPasswordField.setAlpha(1.0f);
                    newPasswordField.setEnabled(true);


                    if (!forgotPasswordMode) {
                        updateLoginButtonState();
                    } else if (isAllFieldsFilled()) {
                        setLoginButtonEnabled(true);
                    }
                }
            }
        });

        newPasswordField.setHint(getResources().getString(R.string.login_password_hint));
        newPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    newPasswordLayout.setErrorEnabled(true);
                    newPasswordLayout.setError(getResources().getString(R.string.mandatory));
                } else {
                    newPasswordLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!newPasswordField.getText().toString().isEmpty()) {
                    newPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_masked, 0);
                } else {
                    passwordVisible[0] = false;
                    newPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    newPasswordField.setInputType(129);
                }

                // A password rejected by isValidPassword shows the rule message and clears the
                // confirmation, so an earlier match cannot stay in place.
                if (!Validator.isValidPassword(newPasswordField.getText().toString())) {
                    newPasswordLayout.setErrorEnabled(false);
                    passwordNewMessage.setVisibility(View.VISIBLE);
                    Objects.requireNonNull(confirmPasswordField.getText()).clear();
                    setLoginButtonEnabled(false);
                } else {
                    // When the confirmation already matches, the button is turned off first and
                    // the mode-specific check below then decides.
                    if (!confirmPasswordField.getText().toString().isEmpty() && Validator.isEqual(confirmPasswordField.getText().toString(), newPasswordField.getText().toString())) {
                        setLoginButtonEnabled(false);
                    }
                    confirmPasswordLayout.setVisibility(View.VISIBLE);
                    confirmPasswordInputLayout.setVisibility(View.VISIBLE);
                    confirmPasswordField.setAlpha(1.0f);
                    confirmPasswordField.setEnabled(true);
                    newPasswordLayout.setErrorEnabled(false);
                    passwordNewMessage.setVisibility(View.GONE);
                    if (!forgotPasswordMode) {
                        updateLoginButtonState();
                    } else {
                        setLoginButtonEnabled(isAllFieldsFilled());
                    }

                }
            }
        });
        newPasswordField.setOnTouchListener((v, event) -> togglePasswordVisibility(v, event));

        confirmPasswordField.setHint(getResources().getString(R.string.login_confirm_password_hint));
        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    confirmPasswordInputLayout.setErrorEnabled(true);
                    confirmPasswordInputLayout.setError(getResources().getString(R.string.mandatory));
                } else {
                    confirmPasswordInputLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!confirmPasswordField.getText().toString().isEmpty()) {
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_masked, 0);

                } else {
                    passwordVisible[0] = false;
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    confirmPasswordField.setInputType(129);
                }

                // A mismatch disables the button. A match reveals the PIN setup row, and the
                // button then follows isAllFieldsFilled in every mode.
                if (!Validator.isEqual(confirmPasswordField.getText().toString(), newPasswordField.getText().toString())) {
                    confirmPasswordInputLayout.setErrorEnabled(true);
                    confirmPasswordInputLayout.setError(getResources().getString(R.string.password_not_matched));
                    setLoginButtonEnabled(false);
                } else {
                    confirmPasswordInputLayout.setErrorEnabled(false);
                    enterPinLayout.setVisibility(View.VISIBLE);
                    enterPinInputLayout.setVisibility(View.VISIBLE);
                    pinField.setVisibility(View.VISIBLE);
                    pinField.setAlpha(1.0f);
                    pinField.setEnabled(true);
                    if (!forgotPasswordMode && !resetPinMode) {
                        updateLoginButtonState();
                    }
                    setLoginButtonEnabled(isAllFieldsFilled());
                }
            }
        });

        confirmPasswordField.setOnTouchListener((v, event) -> toggleConfirmPasswordVisibility(v, event));

        pinField.setHint(getResources().getString(R.string.enter_pin));
        pinField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    enterPinInputLayout.setErrorEnabled(true);
                    enterPinInputLayout.setError(getResources().getString(R.string.mandatory));
                } else {
                    enterPinInputLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fewer than 6 characters clears the confirmation and disables the button. Six or
                // more reveals the confirm row and lets the current mode decide.
                if (pinField.getText().toString().length() < 6) {
                    enterPinInputLayout.setErrorEnabled(true);
                    enterPinInputLayout.setError(getResources().getString(R.string.pin_minimum));
                    Objects.requireNonNull(confirmPinField.getText()).clear();
                    setLoginButtonEnabled(false);
                } else {
                    confirmPinLayout.setVisibility(View.VISIBLE);
                    confirmPinInputLayout.setVisibility(View.VISIBLE);
                    enterPinInputLayout.setErrorEnabled(false);
                    confirmPinField.setAlpha(1.0f);
                    confirmPinField.setEnabled(true);
                    if (!forgotPasswordMode && !resetPinMode) {
                        updateLoginButtonState();
                    }
                    if (forgotPasswordMode) {
                        setLoginButtonEnabled(isAllFieldsFilled());
                    }
                    if (resetPinMode) {
                        setLoginButtonEnabled(isPinFormReady());
                    }
                }
            }
        });

        confirmPinField.setHint(getResources().getString(R.string.confirm_pin));
        confirmPinField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    confirmPinInputLayout.setErrorEnabled(true);
                    confirmPinInputLayout.setError(getResources().getString(R.string.mandatory));
                } else {
                    confirmPinInputLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A match enables the button first, and in forgot or reset PIN mode the mode check
                // may then turn it off again. Example: in reset PIN mode with an empty login
                // password, isPinFormReady is false and the button ends up disabled.
                if (!Validator.isEqual(confirmPinField.getText().toString(), pinField.getText().toString())) {
                    confirmPinInputLayout.setErrorEnabled(true);
                    confirmPinInputLayout.setError(getResources().getString(R.string.pin_not_matched));
                    setLoginButtonEnabled(false);
                } else {
                    confirmPinInputLayout.setError(null);
                    confirmPinInputLayout.setErrorEnabled(true);
                    setLoginButtonEnabled(true);
                    if (!forgotPasswordMode && !resetPinMode) {
                        updateLoginButtonState();
                    }
                    if (forgotPasswordMode) {
                        setLoginButtonEnabled(isAllFieldsFilled());
                    }
                    if (resetPinMode) {
                        setLoginButtonEnabled(isPinFormReady());
                    }
                }
            }
        });
    }

    /**
     * Reacts only to a finger lift on the end icon. Index 2 of getCompoundDrawables is the right
     * drawable, and the raw x must lie within its width of the field's right edge and also exceed
     * 850. Example: a right edge of 1000 and an icon width of 60 accept x from 940. Returning true
     * consumes the touch.
     */
    private boolean togglePasswordVisibility(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (newPasswordField.getCompoundDrawables()[2] != null && event.getRawX() >= newPasswordField.getRight() - newPasswordField.getCompoundDrawables()[2].getBounds().width() && event.getRawX() > 850f) {
                if (!passwordVisible[0]) {
                    newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT);
                    newPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.hide_masked, 0);
                    passwordVisible[0] = true;
                } else {
                    // Masking sets text class with the password variation, the same value 129 that
                    // the watchers restore.
                    newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    newPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_masked, 0);
                    passwordVisible[0] = false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same hit test and the shared flag as togglePasswordVisibility, applied to the
     * confirmation field.
     */
    private boolean toggleConfirmPasswordVisibility(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (confirmPasswordField.getCompoundDrawables()[2] != null && event.getRawX() >= confirmPasswordField.getRight() - confirmPasswordField.getCompoundDrawables()[2].getBounds().width() && event.getRawX() > 850f) {
                if (!passwordVisible[0]) {
                    confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT);
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.hide_masked, 0);
                    passwordVisible[0] = true;
                } else {
                    confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_masked, 0);
                    passwordVisible[0] = false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same hit test and the shared flag, applied to the login password field.
     */
    private boolean toggleLoginPasswordVisibility(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (passwordField.getCompoundDrawables()[2] != null && event.getRawX() >= passwordField.getRight() - passwordField.getCompoundDrawables()[2].getBounds().width() && event.getRawX() > 850f) {
                if (!passwordVisible[0]) {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
                    passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.hide_masked, 0);
                    passwordVisible[0] = true;
                } else {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_masked, 0);
                    passwordVisible[0] = false;
                }
                return true;
            }
        }
        return false;
    }

    private void clearNewPasswordFields() {
        newPasswordField.getText().clear();
        confirmPasswordField.getText().clear();
    }

    /**
     * Applies the same test as isResetEnable in updateLoginButtonState: a six-character OTP,
     * non-empty matching passwords and non-empty matching PINs.
     */
    private boolean isAllFieldsFilled() {
        return !otpField.getText().toString().isEmpty() && otpField.getText().toString().length() == 6 && !newPasswordField.getText().toString().isEmpty() && !confirmPasswordField.getText().toString().isEmpty() && !pinField.getText().toString().isEmpty() && !confirmPinField.getText().toString().isEmpty() && Validator.isEqual(confirmPasswordField.getText().toString(), newPasswordField.getText().toString()) && Validator.isEqual(confirmPinField.getText().toString(), pinField.getText().toString());
    }

    private void setupGoBackClick() {
        goBackText.setOnClickListener(this::onGoBackClicked);
    }

    private void setupForgotPinClick() {
        forgotPinText.setOnClickListener(this::onResetPinLinkClicked);
    }

    private void setupLoginClick() {
        // A quick second tap goes to onDoubleClick and only shows a toast.
        loginButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View view) {
                // When the button still reads register but the user no longer counts as
                // first-time, it navigates to destination 0 with an empty bundle instead of
                // submitting.
                if (loginButton.getText().toString().equalsIgnoreCase(getString(R.string.register)) && !isFirstTimeUser()) {
                    MainActivity.getInstance2().navigateTo(0, new Bundle());
                    return;
                }
                // Operator precedence makes this (not upgraded and no registration required) or
                // reset form invalid. Only an upgraded or registration-required user with a valid
                // reset form goes to the outer else and verifyOtp. validateResetForm also sets
                // field errors and can run up to three times in one click.
                if (!SessionUtils.getBooleanPreference("isUpgraded") && !registrationRequired || !validateResetForm()) {
                    // Branches are checked in order: forgot-password submit, reset PIN,
                    // stored-user login, first registration with a valid reset form, then PIN-only
                    // sync.
                    if (forgotPasswordMode && validateResetForm()) {
                        onSubmitClicked();
                    } else if (resetPinMode) {
                        onResetPinSubmitted();
                    } else if (users != null && users.size() > 0) {
                        // An expired password requires password, captcha and PIN together;
                        // otherwise the PIN alone is enough.
                        if (isPasswordExpired()) {
                            // Login is blocked for five minutes after too many failed attempts
                            Long lastLoginTime = SessionUtils.getLongPreference("lastLoginTime");
                            Long currentTime = System.currentTimeMillis();
                            // Example: 130,000 ms since the lockout gives 130000 / 60000 = 2 by
                            // integer division, so the toast says 3 minutes. From 300,000 ms on,
                            // the block is over. Both typed secrets are cleared while it lasts.
                            if (currentTime - lastLoginTime < 300000L) {
                                Long remainingMinutes = 5L - (currentTime - lastLoginTime) / 60000L;
                                if (!Objects.equals(Objects.requireNonNull(loginPinField.getText()).toString(), "")) {
                                    loginPinField.getText().clear();
                                }
                                if (!Objects.equals(Objects.requireNonNull(passwordField.getText()).toString(), "")) {
                                    passwordField.getText().clear();
                                }
                                Toast.makeText(getActivity(), "Please try after " + remainingMinutes + " minutes", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (isPasswordValid(Objects.requireNonNull(passwordField.getText()).toString())) {
                                if (isCaptchaValid(Objects.requireNonNull(captchaField.getText()).toString())) {
                                    if (isPinValid(Objects.requireNonNull(loginPinField.getText()).toString())) {
                                        // The timestamp is renewed only after all three checks
                                        // pass, which restarts the window measured by
                                        // isPasswordExpired.
                                        SessionUtils.putStringPreference("lastPasswordLoginTime", String.valueOf(System.currentTimeMillis()));
                                        // The sync is skipped only when a login sync has completed
                                        // and no first-time registration is pending.
                                        if (SessionUtils.getBooleanPreference("syncStatusLogin") && !SessionUtils.getBooleanPreference("isFirstTimeRegn")) {
                                            navigateAfterLogin();
                                        } else {
                                            startSync();
                                        }
                                    } else {
                                        onPinFailed();
                                    }
                                } else {
                                    showCaptchaError(getActivity().getResources().getString(R.string.login_captcha_validation));
                                }
                            } else {
                                onPasswordFailed();
                            }
                        } else {
                            Long lastLoginTime = SessionUtils.getLongPreference("lastLoginTime");
                            Long currentTime = System.currentTimeMillis();
                            // Applies the same lockout arithmetic as the expired branch, but
                            // leaves the typed PIN in place.
                            if (currentTime - lastLoginTime < 300000L) {
                                Long remainingMinutes = 5L - (currentTime - lastLoginTime) / 60000L;
                                Toast.makeText(getActivity(), "Please try after " + remainingMinutes + " minutes", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (isPinValid(loginPinField.getText().toString())) {
                                if (SessionUtils.getBooleanPreference("syncStatusLogin") && !SessionUtils.getBooleanPreference("isFirstTimeRegn")) {
                                    navigateAfterLogin();
                                } else {
                                    startSync();
                                }
                            } else {
                                onPinFailed();
                            }
                        }
                    } else if (validateResetForm()) {
                        // First registration: verifyOtp calls the server directly, so the network
                        // is checked first.
                        if (AppHelper.isNetworkAvailable(getContext())) {
                            verifyOtp(ftsEnforced);
                        } else {
                            Toast.makeText(getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.internet_connection_not_found), Toast.LENGTH_SHORT).show();
                        }
                    } else if (isPinValid(loginPinField.getText().toString())) {
                        if (AppHelper.isNetworkAvailable(getContext())) {
                            startSync();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.internet_connection_not_found), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        onPinFailed();
                    }
                } else if (AppHelper.isNetworkAvailable(getContext())) {
                    verifyOtp(ftsEnforced);
                } else {
                    Toast.makeText(getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.internet_connection_not_found), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDoubleClick(View view) {
                Toast.makeText(getActivity(), getString(R.string.avoid_double_click), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Called with ftsEnforced as b. Builds the request and calls verifyOtpDeviceReg on the calling
     * thread, then applies the reply. A reply counts only if it contains no 'error', contains
     * 'true', parses as JSON and echoes rcKey in rc.
     */
    private void verifyOtp(boolean b) {
        SyncManager syncManager = new SyncManager(null, getActivity());
        SessionUtils.putBooleanPreference("isFirstTimeRegn", true);

        validateNewPassword();
        JSONObject uploadObj = new JSONObject();

        try {
            String aesKey1 = aesKey;
            byte[] resultByteArray = new byte[12];
            System.arraycopy(aesKey1.getBytes(), 0, resultByteArray, 0, 12);
            // rcKey receives a fresh challenge inside this call. Its encrypted form, with ':256'
            // appended, is sent as rc.
            String encryptedJwtRc = AesCipher.encrypt(rcKey = SessionUtils.generateRandomChallenge(), KeyManager.getInstance().getAesKey(), aesKey);

            uploadObj.put("userName", userId);
            uploadObj.put("otpStr", OtpCipher.getInstance().encrypt(otpField.getText().toString()));
            uploadObj.put("rc", encryptedJwtRc + ":256");
        } catch (JSONException je) {
            new ResponseError("JSON Exception occur ", je);
        }

        String tokenResponse = syncManager.verifyOtpDeviceReg(uploadObj);
        if (tokenResponse.contains("Invalid Device time")) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.device_time_is_incorrect))
                    .setMessage(getString(R.string.please_reset_device_time_to_current_time));
            builder.setPositiveButton(getString(R.string.ok), LoginFragment::dismissDeviceTimeAlert);
            builder.show();
        } else if (!tokenResponse.contains("error") && tokenResponse.contains("true")) {
            try {
                JSONObject responseObject = new JSONObject(tokenResponse);
                if (responseObject.has("rc")) {
                    // A reply whose rc differs from the challenge sent is rejected. The OTP,
                    // passwords and PINs are cleared and isAesKeyGenerated is reset.
                    if (responseObject.get("rc").equals(rcKey)) {
                        subcenterId = responseObject.get("location").toString();
                        try {
                            List<subcenter> subcenters = subcenterDao.queryBuilder().orderBy("id", true).query();

                            // The device may only be registered for the subcenter already stored on it
                            if (!subcenters.isEmpty()) {
                                // Every stored subcenter must equal the returned location. The
                                // first mismatch shows an error and returns before any credential
                                // is saved. An empty table accepts any location.
                                for (int i = 0; i < subcenters.size(); i++) {
                                    if (!Objects.equals(subcenters.get(i).getId(), subcenterId)) {
                                        showErrorDialog(getString(R.string.sync_status), getString(R.string.subcenter_mismatch), "");
                                        return;
                                    }
                                }
                            }

                            String ncdPubKey = responseObject.optString("publicKey");
                            SessionUtils.putStringPreference("ncdPubKey", ncdPubKey);

                            SessionUtils.putBooleanPreference("isUpgraded", false);

                            regenerateCaptcha();
                            SessionUtils.putStringPreference("SCKey", subcenterId);
                            String[] userCredentials = userId.split("-");
                            SessionUtils.putStringPreference("stateKey", userCredentials[0]);
                            // No stored user name means the first registration on this device:
                            // saveCredentials stores the name and re-keys the database. Otherwise
                            // only the password value is replaced.
                            if (SessionUtils.getStringPreference("userName").isEmpty()) {

                                saveCredentials(KeyManager.getInstance().encryptValue(newPasswordField.getText().toString()), false, userCredentials[1]);

                            } else {

                                saveCredentials(KeyManager.getInstance().encryptValue(newPasswordField.getText().toString()), true, "");

                            }

                            Toast.makeText(getActivity(), getActivity().getString(R.string.login_success_validation), Toast.LENGTH_SHORT).show();

                            // The PIN is stored only in the form returned by encryptValue, under
                            // userPin.
                            String hashedPin = KeyManager.getInstance().encryptValue(pinField.getText().toString());
                            KeyManager.getInstance().storeValue(hashedPin, "userPin");


                            // Starts a new expiry window. Then, with b true, a sync runs at once
                            // (after a three-second wait for two specific ids); otherwise the
                            // not-enforced registration flag is cleared and the user navigates
                            // straight on.
                            SessionUtils.putStringPreference("lastPasswordLoginTime", String.valueOf(System.currentTimeMillis()));

                            //Trigger Sync
                            if (b) {
                                if (userId.contains("GoogleTest") || userId.equalsIgnoreCase("129-888888")) {
                                    try {
                                        Thread.sleep(3000);
                                    } catch (InterruptedException e) {
                                        throw new RuntimeException(e);
                                    }
                                }

                                startSync();

                            } else {
                                SessionUtils.putBooleanPreference("CONFIG_API_FTS_NOT_ENFORCED_REG_REQD", false);
                                navigateAfterLogin();
                            }
                        } catch (SQLException e) {
                            new StringBuilder().append("error:").append(e.getMessage());
                        }
                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.error_common) + " " + getResources().getString(R.string.invalid_mobile), Toast.LENGTH_SHORT).show();
                        otpField.setText("");
                        clearNewPasswordFields();
                        clearPinFields();
                        SessionUtils.putBooleanPreference("isAesKeyGenerated", false);
                    }
                }
            } catch (JSONException je) {
                // A reply that fails to parse also resets isAesKeyGenerated.
                AppHelper.stackTraceToString(je);
                SessionUtils.putBooleanPreference("isAesKeyGenerated", false);

                new ResponseError("JSON Exception ", je);
            }
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_common) + " " + getResources().getString(R.string.invalid_mobile), Toast.LENGTH_SHORT).show();
            otpField.setText("");
            clearNewPasswordFields();
            clearPinFields();
        }
    }


    /**
     * Requests an OTP for the current userId and subcenterId off the UI thread. onPostExecute
     * handles device time, cert_error, server_error and success, and dismisses the spinner
     * afterwards.
     */
    public class OtpTask extends AsyncTask<Void, Void, Void> {
        String response = "";

        @Override
        protected Void doInBackground(Void... voids) {
            JSONObject uploadObj = new JSONObject();
            try {
                uploadObj.put("userName", userId);
            } catch (JSONException je) {
                new ResponseError("JSON Exception ", je);
            }

            SyncManager syncManager = new SyncManager(progressDialog, getActivity());

            response = syncManager.requestOtp(uploadObj, subcenterId, userId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (response.contains("Invalid Device time")) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity()).setTitle(getString(R.string.device_time_is_incorrect)).setMessage(getString(R.string.please_reset_device_time_to_current_time));
                builder.setPositiveButton(getString(R.string.ok), LoginFragment.OtpTask::dismissOtpTimeAlert);
                builder.show();
            } else if (response.equals("cert_error")) {
                // cert_error marks the app as upgraded and reopens the login with RE-REGN, which
                // initViews turns back into isUpgraded.
                SessionUtils.putBooleanPreference("isUpgraded", true);
                Bundle bundle = new Bundle();
                bundle.putBoolean("RE-REGN", true);
                MainActivity.getInstance2().navigateTo(0, bundle);
            } else if (response.equals("server_error")) {
                Toast.makeText(getActivity(), getString(R.string.server_connection_failed), Toast.LENGTH_LONG).show();
            } else {
                // On success the link is relabelled to resend and disabled. It is enabled again
                // when the captcha watcher sees six digits outside the cooldown, or when a resend
                // timer finishes.
                try {
                    JSONObject otpResponse = new JSONObject(response);
                    String mobile = otpResponse.optString("mobile");
                    Toast.makeText(getActivity(), "OTP Sent To" + mobile, Toast.LENGTH_SHORT).show();
                    otpField.setEnabled(true);
                    otpField.requestFocus();
                    getOtpText.setText(getString(R.string.resend_OTP));

                    getOtpText.setEnabled(false);
                    getOtpText.setAlpha(0.5f);
                } catch (JSONException je) {
                    Toast.makeText(getActivity(), getString(R.string.server_connection_failed), Toast.LENGTH_LONG).show();
                    AppHelper.stackTraceToString(je);
                    new ResponseError("JSON Exception ", je);
                }
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        private static void dismissOtpTimeAlert(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * The captcha is checked first; an empty or wrong captcha is cleared and replaced through
     * showCaptchaError. The label then decides: Get OTP in forgot mode, or any resend label, calls
     * sendOtp. A stored user requests a registration OTP with the encrypted password, and a new
     * user must accept the terms first.
     */
    private void setupGetOtpClick() {
        getOtpText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (Objects.requireNonNull(captchaField.getText()).toString().isEmpty()) {
                    showCaptchaError(getActivity().getResources().getString(R.string.login_captcha_empty));
                } else if (!isCaptchaValid(captchaField.getText().toString())) {
                    showCaptchaError(getActivity().getResources().getString(R.string.login_captcha_validation));
                } else if (getOtpText.getText().equals(getString(R.string.get_otp))) {
                    if (forgotPasswordMode) {
                        sendOtp();
                    } else {
                        if (users != null && users.size() > 0) {
                            String hashedValue = KeyManager.getInstance().encryptValue(passwordField.getText().toString());
                            requestOtp(hashedValue);
                        } else {
                            showTermsDialog();
                        }
                    }
                } else {
                    sendOtp();
                }
            }

            @Override
            public void onDoubleClick(View view) {
                Toast.makeText(getActivity(), getString(R.string.avoid_double_click), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Checks in order and stops at the first failure, setting only that field's error: password
     * rule, password match, PIN length of exactly 6, PIN match. Example: a valid password with a
     * 5-digit PIN fails at the third check.
     */
    private boolean validateResetForm() {

        if (!Validator.isValidPassword(Objects.requireNonNull(newPasswordField.getText()).toString())) {
            newPasswordLayout.setErrorEnabled(false);
            passwordNewMessage.setVisibility(View.VISIBLE);
            return false;
        } else if (!Validator.isEqual(newPasswordField.getText().toString(), Objects.requireNonNull(confirmPasswordField.getText()).toString())) {
            confirmPasswordInputLayout.setErrorEnabled(true);
            confirmPasswordInputLayout.setError(getResources().getString(R.string.password_not_matched));
            return false;
        } else if (Objects.requireNonNull(pinField.getText()).toString().length() != 6) {
            enterPinInputLayout.setErrorEnabled(true);
            enterPinInputLayout.setError(getResources().getString(R.string.pin_4_digits));
            return false;
        } else if (!Validator.isEqual(Objects.requireNonNull(confirmPinField.getText()).toString(), pinField.getText().toString())) {
            confirmPinInputLayout.setErrorEnabled(true);
            confirmPinInputLayout.setError(getResources().getString(R.string.pin_not_matched));
            return false;
        }
        return true;
    }

    /**
     * The error code row stays hidden for an empty code, which every call in this class passes. OK
     * dismisses the dialog and cancel is hidden.
     */
    private void showErrorDialog(String header, String message, String errorCode) {
        android.app.Dialog dialog = DialogHelper.builder.createDialog(message, R.layout.generic_pop_up, false);

        ImageView iconView = dialog.findViewById(R.id.error_icon);
        TextView headerText = dialog.findViewById(R.id.cphm_gen_title);
        TextView codeText = dialog.findViewById(R.id.error_code);

        iconView.setVisibility(View.VISIBLE);
        headerText.setVisibility(View.VISIBLE);

        if (!errorCode.isEmpty()) {
            codeText.setVisibility(View.VISIBLE);
        }

        iconView.setImageResource(R.drawable.error_icon);
        headerText.setTextColor(getResources().getColor(R.color.generic_title));
        headerText.setText(header);
        codeText.setText(getResources().getString(R.string.error_code_msg, getString(R.string.error_code), errorCode));

        dialog.findViewById(R.id.button_cancel).setVisibility(View.GONE);
        dialog.findViewById(R.id.button_ok).setOnClickListener(view -> dismissOkDialog(dialog, view));
    }

    /**
     * Requires validateResetPin and a matching current password hash. On success the userPin
     * preference that forced the mandatory reset is removed and the new PIN hash is stored. Any
     * failure, whether in the form or the password, counts in passwordFailures.
     */
    private void onResetPinSubmitted() {
        Analytics.instance.track(
                TelemetryEncoder.buildTelemetryJson("Reset PIN", "PIN", "Button Pressed", "")
        );
        if (validateResetPin() && isPasswordValid(passwordField.getText().toString())) {
            if (!SessionUtils.getStringPreference("userPin").isEmpty()) {
                SessionUtils.removePreference("userPin");
                resetPinMessage.setVisibility(View.GONE);
            }

            // A stored 0 makes the time elapsed since the lockout far above 300,000 ms, so the
            // lockout check passes.
            SessionUtils.putStringPreference("lastLoginTime", "0");
            Toast.makeText(getActivity(), getActivity().getString(R.string.login_success_pin_valid), Toast.LENGTH_SHORT).show();

            String hashedPin = KeyManager.getInstance().encryptValue(pinField.getText().toString());
            KeyManager.getInstance().storeValue(hashedPin, "userPin");

            if (SessionUtils.getBooleanPreference("syncStatusLogin")) {
                navigateAfterLogin();
            } else {
                startSync();
            }
        } else {
            onPasswordFailed();
            setLoginButtonEnabled(false);
        }
    }

    private boolean isCaptchaValid(String enteredCaptcha) {
        return captchaText.equals(enteredCaptcha);
    }

    private static void dismissPasswordError(DialogInterface dialog, int which) {
        dialog.dismiss();
    }


    private void showCaptchaError(String message) {
        captchaField.setText("");
        captchaField.setBackgroundResource(R.drawable.textfield_error);
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        regenerateCaptcha();
    }

    private static void dismissOkDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private static void dismissDeviceTimeAlert(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Encrypts the entry with KeyManager and compares it with the stored userPassword value;
     * isPinValid does the same against userPin.
     */
    private boolean isPasswordValid(String enteredPassword) {
        String hashedValue = KeyManager.getInstance().encryptValue(enteredPassword);
        return Validator.matchesHashedPassword(hashedValue, "userPassword");
    }

    /**
     * Requires a non-empty current password, two non-empty PINs and equal PINs. Length is left to
     * the PIN watcher and validateResetPin.
     */
    private boolean isPinFormReady() {
        return !(passwordField.getText().toString().isEmpty()) && !(pinField.getText().toString().isEmpty()) && !(confirmPinField.getText().toString().isEmpty()) && Validator.isEqual(pinField.getText().toString(), confirmPinField.getText().toString());
    }

    /**
     * The first failure clears both PIN fields and shows a toast. Checks run in order: password
     * present, PIN present, PIN exactly 6 characters, PINs equal.
     */
    private boolean validateResetPin() {
        if (Objects.requireNonNull(passwordField.getText()).toString().isEmpty()) {
            clearPinFields();
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_common) + " " + getActivity().getString(R.string.password) + getActivity().getString(R.string.is_required), Toast.LENGTH_SHORT).show();
            return false;
        } else if (Objects.requireNonNull(pinField.getText()).toString().isEmpty()) {
            clearPinFields();
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_common) + " " + getResources().getString(R.string.pin_number) + getResources().getString(R.string.is_required), Toast.LENGTH_SHORT).show();
            return false;
        } else if (pinField.getText().toString().length() != 6) {
            clearPinFields();
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_common) + " " + getActivity().getString(R.string.pin_4_digits), Toast.LENGTH_SHORT).show();
            return false;
        } else if (!pinField.getText().toString().equals(confirmPinField.getText().toString())) {
            clearPinFields();
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_common) + " " + getActivity().getString(R.string.pin_not_matched), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private boolean isPinValid(String enteredPin) {
        String hashedPin = KeyManager.getInstance().encryptValue(enteredPin);
        return Validator.matchesHashedPassword(hashedPin, "userPin");
    }

    private void sendOtp() {
        if (AppHelper.isNetworkAvailable(getContext())) {
            showProgress();
            new OtpTask().execute();
        } else {
            Toast.makeText(getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.internet_connection_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any one condition is enough: a missing password or PIN value, the upgrade flag, or a
     * required registration. Example: an upgraded install with both values stored still counts as
     * first-time.
     */
    private boolean isFirstTimeUser() {
        return !Validator.hasStoredValue("userPassword") || !Validator.hasStoredValue("userPin") || SessionUtils.getBooleanPreference("isUpgraded") || registrationRequired;
    }

    /**
     * Works in two directions. b true makes the id, password and captcha focusable and enables the
     * state spinner, while disabling OTP, password and confirmation entry. b false does the
     * reverse. The password field gets both settings, focusable with b and enabled with !b.
     */
    private void setFieldsEnabled(boolean b) {
        userNameField.setFocusable(b);
        passwordField.setFocusable(b);
        captchaField.setFocusable(b);
        stateSpinner.setEnabled(b);
        otpField.setEnabled(!b);
        passwordField.setEnabled(!b);
        confirmPasswordField.setEnabled(!b);
    }

    /**
     * The detach is committed and executed before the attach, so the view is destroyed and
     * onCreateView runs again with the current preferences and locale. This screen must be
     * attached under the CPHM_FRAGMENT tag.
     */
    void reloadFragment() {
        Fragment pageFragment = getActivity().getSupportFragmentManager().findFragmentByTag("CPHM_FRAGMENT");
        FragmentTransaction loginFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        loginFragmentTransaction.detach(pageFragment);
        loginFragmentTransaction.commit();
        getActivity().getSupportFragmentManager().executePendingTransactions();
        FragmentTransaction loginFtm = getActivity().getSupportFragmentManager().beginTransaction();
        loginFtm.attach(pageFragment);
        loginFtm.commit();
    }

    /**
     * Called after userId is set. The first block handles password and captcha; the second chooses
     * between the registration layout and the returning-user layout.
     */
    private void updateVisibility() {
        // Password and captcha are shown when the password has expired or a registration is pending
        if (isPasswordExpired() || (SessionUtils.getBooleanPreference("isUpgraded") || registrationRequired)) {
            passwordField.setVisibility(View.VISIBLE);
            passwordInputLayout.setVisibility(View.VISIBLE);
            passwordLabel.setVisibility(View.VISIBLE);
            passwordStar.setVisibility(View.VISIBLE);
            captchaField.setVisibility(View.VISIBLE);
            captchaLabel.setVisibility(View.VISIBLE);
            captchaStar.setVisibility(View.VISIBLE);
            captchaLayout.setVisibility(View.VISIBLE);
            forgotPinText.setVisibility(View.GONE);
            forgotPasswordText.setVisibility(View.VISIBLE);
        } else {
            passwordField.setVisibility(View.GONE);
            passwordInputLayout.setVisibility(View.GONE);
            passwordLabel.setVisibility(View.GONE);
            passwordStar.setVisibility(View.GONE);
            captchaField.setVisibility(View.GONE);
            captchaLabel.setVisibility(View.GONE);
            captchaStar.setVisibility(View.GONE);
            captchaLayout.setVisibility(View.GONE);
            forgotPinText.setVisibility(View.VISIBLE);
            forgotPasswordText.setVisibility(View.GONE);
        }
        //Note: First time user==FTI, other than that returning user
        //State visibility
        if (isFirstTimeUser()) {
            // FTI
            loginButton.setText(R.string.register);
            // The registration layout keeps the state and id fields and hides forgot password and
            // the default password block.
            forgotPasswordText.setVisibility(View.GONE);
            defaultPasswordLayout.setVisibility(View.GONE);
        } else {
            // A returning user sees only a welcome line, the role label, '-' and userId (for
            // example the role label followed by -29-1234), plus the PIN field.
            stateText.setVisibility(View.GONE);
            stateStar.setVisibility(View.GONE);
            stateSpinner.setVisibility(View.GONE);
            // other than FTI
            welcomeText.setVisibility(View.VISIBLE);
            String roleName = AppHelper.getHealthWorkerRoleLabel(getActivity());
            String welcomeMsg = getString(R.string.welcome) + " " + roleName + "-" + userId;
            welcomeText.setText(welcomeMsg);
            userNameField.setVisibility(View.GONE);
            userNameLayout.setVisibility(View.GONE);
            roleText.setVisibility(View.GONE);
            userIdStar.setVisibility(View.GONE);
            pinLayout.setVisibility(View.VISIBLE);
            pinInputLayout.setVisibility(View.VISIBLE);
            loginPinField.setEnabled(true);
            loginButton.setText(R.string.cphm_login);
        }
    }

    public void saveCredentials(String passwordValue, boolean flag, String userName) {
        // flag false means the first registration. The user name is stored and the database is
        // re-keyed inside one immediate transaction, then reopened and the login DAO fetched
        // again. In every case the password value is stored under userPassword.
        if (!flag) {
            SQLiteDatabase db = MainActivity.getInstance2().getDatabaseHelper().getWritableDatabase(SessionUtils.getDbPassword());

            // The key statement is built before userName is stored and the rekey statement after
            // it, so they carry the old and new database passwords. Swapping the order would
            // re-key to the old password.
            String oldPassword = String.format("PRAGMA key = \"%s\";", SessionUtils.getDbPassword());
            SessionUtils.putStringPreference("userName", userName);

            // The database password depends on the stored user name, so the database is re-keyed
            String newPassword = String.format("PRAGMA rekey = \"%s\";", SessionUtils.getDbPassword());
            String beginTransaction = "BEGIN IMMEDIATE TRANSACTION;";
            db.rawExecSQL(beginTransaction);
            db.rawExecSQL(oldPassword);
            db.rawExecSQL(newPassword);
            // Committed before the close, which would roll back a transaction left open.
            db.rawExecSQL("COMMIT;");

            db.close();
            // The closed database is reopened before the DAO is fetched again below.
            MainActivity.getInstance2().reinitializeDatabase();
            loginDao = MainActivity.getInstance2().getDatabaseHelper().getLoginRuntimeExcetionDao();

        }

        KeyManager.getInstance().storeValue(passwordValue, "userPassword");
    }

    /**
     * Changes the process default locale and the activity's resource configuration. Only views
     * inflated afterwards show the new language, which is why a language change is followed by
     * reloadFragment.
     */
    void applyLocale(String lang) {
        getActivity().invalidateOptionsMenu();
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Captured before the parent setup so navigateAfterLogin can later forward or clear the
        // notification flag.
        savedArguments = getArguments();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        SessionUtils.hideKeyboard();
        super.onDestroy();
    }

    /**
     * Runs on every resume. If this app's own package name is in either list, a non-cancelable
     * dialog names the matching role and its OK button finishes the activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Ask users to remove older health worker apps still installed on the device
        String[] ANMpackageName = {"com.gov.ncd", "com.gov.ncd.staging"};
        String[] ASHApackageName = {"com.gov.asha", "com.gov.asha.staging", "org.daldanex.ncd.asha", "org.daldanex.ncd.asha.staging", "org.daldanex.hwc.asha", "org.daldanex.hwc.asha.staging"};
        String packageName = AppHelper.getAppPackageName(getActivity());
        if (Arrays.asList(ANMpackageName).contains(packageName)) {
            showUninstallDialog(getContext().getString(R.string.lbl_health_worker_anm_label));
        } else if (Arrays.asList(ASHApackageName).contains(packageName)) {
            showUninstallDialog(getContext().getString(R.string.lbl_health_worker_asha_label));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void showUninstallDialog(String role) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getContext().getString(R.string.uninstall_old_header, role));
        // The role string fills eleven format arguments of the message.
        alertDialogBuilder.setMessage(getContext().getString(R.string.uninstall_old_message, role, role, role, role, role, role, role, role, role, role, role));
        alertDialogBuilder.setCancelable(false);
        // setting OK Button
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), this::onExitConfirmed);
        alertDialogBuilder.show();
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        getActivity().finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // An upgraded install is told on each start to register again with the default password.
        if (SessionUtils.getBooleanPreference("isUpgraded")) {
            AppHelper.getInstance().showAlert(getActivity(), getActivity().getString(R.string.ncd_app_is_updated), getActivity().getString(R.string.please_register_using_your_default_password));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the shared helper dialog so it does not outlive the screen.
        if (AppHelper.getInstance().dialog != null) {
            AppHelper.getInstance().dialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Resets the shared transaction manager each time the view is created, including after
        // reloadFragment.
        TxnManager.getInstance().reset();
    }

    /**
     * The dialog is dismissed and set to null, and syncInProgress cleared, only when a dialog
     * exists. The result is then handled on the UI thread through runOnUiThread.
     */
    @Override
    public void onSyncResult(boolean isSuccess, String message, boolean showError, final int eventType) {
        Dialog dialog = progressDialog;
        if (dialog != null) {
            syncInProgress = false;
            dialog.dismiss();
            progressDialog = null;
        }

        MainActivity.getInstance2().runOnUiThread(() -> handleSyncResult(isSuccess, eventType, message, showError));
    }

    /**
     * With isSuccess true the button is re-enabled and, unless eventType is 1, a status dialog
     * with both markers stripped is built and shown only when showError is set.
     */
    private void handleSyncResult(boolean isSuccess, int eventType, String message, boolean showError) {
        if (isSuccess) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            setLoginButtonEnabled(true);

            if (eventType != 1) {
                Dialog dialog = new Dialog(MainActivity.getInstance2());
                dialog.setContentView(R.layout.popup_message_sync_status);

                TextView titleView = dialog.findViewById(R.id.cphm_gen_title);
                TextView messageView = dialog.findViewById(R.id.cphm_gen_message_value);
                Button okButton = dialog.findViewById(R.id.button_cphm_gen_message);

                titleView.setText(MainActivity.getInstance2().getString(R.string.sync_status));
                messageView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));

                messageView.setText(message.replaceAll("server_error", "").replaceAll("client_error", ""));

                okButton.setOnClickListener(view -> dismissDialogOnClick(dialog, view));

                if (showError) {
                    dialog.show();
                }
            }
        } else if (!SessionUtils.getBooleanPreference("searchCacheLoaded")) {
            // With isSuccess false and the cache not loaded, the search runs first and
            // onSearchResult completes the login later; with the cache loaded, onSyncComplete runs
            // at once.
            getViewModel().search(AppHelper.getCurrentUser());
        } else {
            onSyncComplete();
        }
    }

    private void onSyncComplete() {
        setLoginButtonEnabled(true);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        completeLogin();
    }

    private static void dismissDialogOnClick(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * true only moves the progress to 98 percent; false completes the login.
     */
    private void onSearchResult(Boolean found) {
        if (found) {
            progressBar.setProgress(98);
            progressMessage.setText(getResources().getString(R.string.progress_message_progress_percentage, getString(R.string.almost_done_search), Integer.valueOf(98)));
        } else {
            onSyncComplete();
        }
    }

    /**
     * Shows only the first problem found, in this order: empty password, password rule, password
     * mismatch, empty PIN, empty confirmation, PIN mismatch. The affected pair of fields is
     * cleared.
     */
    private void validateNewPassword() {
        if (newPasswordField.getText().toString().isEmpty()) {
            clearNewPasswordFields();
            newPasswordLayout.setErrorEnabled(true);
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_common) + " " + getActivity().getString(R.string.password) + getActivity().getString(R.string.is_required), Toast.LENGTH_SHORT).show();
        } else if (!Validator.isValidPassword(newPasswordField.getText().toString())) {
            clearNewPasswordFields();
            newPasswordLayout.setErrorEnabled(true);
            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity()).setTitle(getString(R.string.error_common)).setMessage(getString(R.string.password_validation));
            builder.setPositiveButton(getString(R.string.ok), LoginFragment::dismissPasswordError);
            builder.show();
        } else if (!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
            clearNewPasswordFields();
            newPasswordLayout.setErrorEnabled(true);
            confirmPasswordInputLayout.setErrorEnabled(true);
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_common) + " " + getResources().getString(R.string.password_mismatched), Toast.LENGTH_SHORT).show();
        } else if (pinField.getText().toString().isEmpty()) {
            clearPinFields();
            enterPinInputLayout.setErrorEnabled(true);
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_common) + " " + getActivity().getString(R.string.pin_number) + getActivity().getString(R.string.is_required), Toast.LENGTH_SHORT).show();
        } else if (confirmPinField.getText().toString().isEmpty()) {
            clearPinFields();
            confirmPinInputLayout.setErrorEnabled(true);
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_common) + " " + getActivity().getString(R.string.confirm_pin) + getActivity().getString(R.string.is_required), Toast.LENGTH_SHORT).show();
        } else if (!pinField.getText().toString().equals(confirmPinField.getText().toString())) {
            clearPinFields();
            enterPinInputLayout.setErrorEnabled(true);
            confirmPinInputLayout.setErrorEnabled(true);
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_common) + " " + getResources().getString(R.string.pin_not_matched), Toast.LENGTH_SHORT).show();
        }
    }


    private void onSubmitClicked() {
        if (AppHelper.isNetworkAvailable(getContext())) {
            loginWithOtp();
        } else {
            Toast.makeText(getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.internet_connection_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the lockout time and the biometric failure flag, records the user for the activity
     * and the notification helper, and resets navigation. It then picks one destination: 23 with
     * the saved arguments when they carry a notification flag, 51 for role id 9, 13 on the first
     * visit (then marked visited), and otherwise 1.
     */
    void navigateAfterLogin() {
        SessionUtils.putStringPreference("lastLoginTime", "0");
        SessionUtils.putBooleanPreference("bioAuthFailed", false);

        MainActivity.getInstance2().setUserId(userId);
        NotificationLaunchHelper.saveLoginState(getActivity().getApplicationContext(), true, userId);

        MainActivity.getInstance2().resetNavigation();
        if (NotificationLaunchHelper.hasNotificationFlag(savedArguments)) {
            MainActivity.getInstance2().navigateTo(23, savedArguments);
            savedArguments = NotificationLaunchHelper.clearNotificationFlag(savedArguments);
        } else if (AppHelper.getCurrentUser().getUser_role_id().intValue() == 9) {
            MainActivity.getInstance2().navigateTo(51, null);
        } else if (!SessionUtils.getBooleanPreference("APP_SUBCENTER_PROF_VISITED_PREFERENCES")) {
            MainActivity.getInstance2().navigateTo(13, null);
            SessionUtils.putBooleanPreference("APP_SUBCENTER_PROF_VISITED_PREFERENCES", true);
        } else {
            MainActivity.getInstance2().navigateTo(1, null);
        }
    }

    /**
     * Forgot-password submit. Sends userName, the encrypted OTP and the challenge encrypted with
     * the public key, and waits for the reply. The new password and PIN values replace the stored
     * ones without re-keying the database.
     */
    public void loginWithOtp() {
        SyncManager syncManager = new SyncManager(progressDialog, getActivity());

        JSONObject uploadObj = new JSONObject();
        String jwtData = KeyManager.getInstance().encryptWithPublicKey(rcKey = SessionUtils.generateRandomChallenge());
        try {
            uploadObj.put("userName", userId);
            uploadObj.put("otpStr", OtpCipher.getInstance().encrypt(otpField.getText().toString()));
            uploadObj.put("rc", jwtData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String response = syncManager.verifyOtp(uploadObj, userId);

        if (response.contains("Invalid Device time")) {
            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity()).setTitle(getString(R.string.device_time_is_incorrect)).setMessage(getString(R.string.please_reset_device_time_to_current_time));
            builder.setPositiveButton(getString(R.string.ok), LoginFragment::dismissTimeError);
            builder.show();
        } else if (response.equals("cert_error")) {
            SessionUtils.putBooleanPreference("isUpgraded", true);
            Bundle bundle = new Bundle();
            bundle.putBoolean("RE-REGN", true);

            MainActivity.getInstance2().navigateTo(0, bundle);
        } else if (!response.contains("error") && response.contains("true")) {
            String[] parts = response.split(":");
            // The challenge must be the second ':'-separated part. For example, true:abc is
            // accepted when rcKey is abc, and a reply without ':' is rejected.
            if ((parts.length > 1) && (parts[1].equals(rcKey))) {
                saveCredentials(KeyManager.getInstance().encryptValue(newPasswordField.getText().toString()), true, "");
                String hashedPin = KeyManager.getInstance().encryptValue(pinField.getText().toString());
                KeyManager.getInstance().storeValue(hashedPin, "userPin");

                SessionUtils.putStringPreference("lastLoginTime", "0");
                SessionUtils.putStringPreference("lastPasswordLoginTime", String.valueOf(System.currentTimeMillis()));
                if (SessionUtils.getBooleanPreference("syncStatusLogin")) {
                    navigateAfterLogin();
                } else {
                    startSync();
                }
                Toast.makeText(getActivity(), getResources().getString(R.string.login_success_validation), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.error_common) + " " + getResources().getString(R.string.invalid_mobile), Toast.LENGTH_SHORT).show();
                Objects.requireNonNull(otpField.getText()).clear();
                clearNewPasswordFields();
                clearPinFields();
            }
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_common) + " " + getResources().getString(R.string.invalid_mobile), Toast.LENGTH_SHORT).show();
            Objects.requireNonNull(otpField.getText()).clear();
            clearNewPasswordFields();
            clearPinFields();
        }
    }

    private static void dismissTimeError(DialogInterface dialog, int which) {
        dialog.dismiss();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Builds and shows the please-wait dialog with the progress bar layout.
     */
    private Dialog progressBarHolder() {
        DialogHelper.DialogBuilder dialogBuilder = DialogHelper.builder;
        return dialogBuilder.show(getContext(), dialogBuilder.createDialog(getResources().getString(R.string.please_wait), R.layout.progress_bar_alert_dialog, false), 0.7f);
    }

    /**
     * progressBar and progressMessage come from this dialog, so the download callbacks and the
     * first-time sync must not run before it exists.
     */
    private void showLoadingDialog() {
        loadingDialog = progressBarHolder();
        progressBar = loadingDialog.findViewById(R.id.progressbar);
        progressMessage = loadingDialog.findViewById(R.id.progress_message_text_view);
    }

    /**
     * Non-cancelable, so the user cannot dismiss it while a request runs. It is the dialog every
     * later SyncManager receives.
     */
    void showProgress() {
        progressDialog = android.app.ProgressDialog.show(getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.please_wait), getActivity().getApplicationContext().getResources().getString(R.string.login_uservarification_valid));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
    }

    /**
     * Requests a sync token for userId on the calling thread. cert_error forces re-registration,
     * and any other reply containing 'error' is shown without the markers. Otherwise a returning
     * user with ftsSyncStatus gets an incremental sync in SyncTask and everyone else gets a full
     * data download. Exceptions are logged and leave the screen as it is.
     */
    private void startSync() {
        if (AppHelper.isNetworkAvailable(getContext())) {
            syncInProgress = true;
            SyncManager syncManager = new SyncManager(progressDialog, getActivity());
            syncManager.setListener(this);

            try {
                String tokenResponse = syncManager.generateSyncToken(userId);

                new StringBuilder().append("callSync: tokenResponse ").append(tokenResponse);

                if (tokenResponse.equals("cert_error")) {
                    SessionUtils.putBooleanPreference("isUpgraded", true);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("RE-REGN", true);

                    MainActivity.getInstance2().navigateTo(0, bundle);
                } else if (!tokenResponse.contains("error")) {
                    if (users != null && users.size() > 0 && SessionUtils.getBooleanPreference("ftsSyncStatus")) {
                        new SyncController().setListener(this);

                        // On the first-time retry the loading dialog from startDataDownload is
                        // reused if it still exists, and progress is set to 96 percent.
                        if (firstTimeSync) {
                            if (loadingDialog == null) {
                                showLoadingDialog();
                            }
                            progressBar.setProgress(96);
                            progressMessage.setText(getResources().getString(R.string.progress_message_progress_percentage, getResources().getString(R.string.almost_done), Integer.valueOf(96)));
                        }

                        new SyncTask().execute(syncManager);
                    } else {
                        startDataDownload();
                    }
                } else {
                    syncInProgress = false;
                    showErrorDialog(getString(R.string.sync_status), tokenResponse.replaceAll("server_error", "").replaceAll("client_error", ""), "");
                }

            } catch (Exception e) {
                e.printStackTrace();
                new ResponseError("Exception ", e);
            }
        } else {
            showErrorDialog(getString(R.string.network_error), getString(R.string.no_internet_connection), "");
        }
    }

    /**
     * Shows the loading dialog and hands DataDownloader an anonymous SyncPreferences whose methods
     * it calls back. reset, putString, setEnabled, setStatus and setFlag drive the UI and login;
     * getAll and getConfig supply request headers and settings.
     */
    private void startDataDownload() {
        showLoadingDialog();

        SQLiteDatabase database = MainActivity.getInstance2().getDatabaseHelper().getdbInstance();
        SyncPreferences syncPreferences = new SyncPreferences() {
            @Override
            public void reset() {
                // Disables the button, turns the database trigger control off and shows the
                // connecting message.
                setLoginButtonEnabled(false);
                TriggerOperations.INSTANCE.updateTriggerControl(database, "false");
                progressMessage.setText(R.string.connecting_to_server);
            }

            @Override
            public void putString(String key, String value) {
                new StringBuilder().append("from login: Sync Failure due to ").append(key);
                // A failure re-enables the button, closes the loading dialog and shows value as
                // the error.
                setLoginButtonEnabled(true);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                messageHandler.showSyncError(value, 1);
            }

            @Override
            public Map<String, String> getAll() {
                Map<String, String> headers = new HashMap<>();
                // generateHmacHeader must return text containing '@'. The part before it becomes
                // Authorization and the part after becomes Date, and a missing '@' makes parts[1]
                // throw.
                String authHeader = AppHelper.generateHmacHeader(SessionUtils.getStringPreference("stateKey") + "-" + SessionUtils.getStringPreference("userName"));
                String[] parts = authHeader.split("@");
                headers.put("Authorization", parts[0]);
                headers.put("Date", parts[1]);
                return headers;
            }

            @Override
            public SyncConfig getConfig() {
                // The subcenter list holds only SCKey parsed as a long; a non-numeric SCKey throws
                // NumberFormatException.
                Map<String, String> headers = new HashMap<>();
                headers.put("stateCode", SessionUtils.getStringPreference("stateKey"));
                List<Long> subCenters = new ArrayList<>();
                subCenters.add(Long.valueOf(SessionUtils.getStringPreference("SCKey")));
                return new SyncConfig.Builder(
                        requireContext(),
                        MainActivity.getInstance2(),
                        App.getInstance().getBaseUrl(),
                        headers,
                        SessionUtils.getStringPreference("stateKey") + "-" + SessionUtils.getStringPreference("userName"),
                        subCenters,
                        database,
                        new ApiClient(App.getInstance().getBaseUrl()).provideRetrofit(),
                        String.valueOf(74),
                        "staging"
                ).build();
            }

            @Override
            public void setEnabled(boolean useWebSocket) {
                if (useWebSocket) {
                    progressBar.setProgressDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.progress_bar_for_websocket));
                } else {
                    progressBar.setProgressDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.progress_bar_for_api));
                }
            }

            @Override
            public void setStatus(int progress, String message) {
                new StringBuilder().append("publishProgress:from login: progress: ").append(message).append(" ").append(progress);
                // From 10, 20 and 40 percent upward, fixed stage texts replace the incoming
                // message; below 10 the caller's text is shown. Example: 25 shows data_prepared at
                // 25 percent, and 7 shows the given message.
                progressBar.setProgress(progress);
                if (progress >= 40) {
                    message = getString(R.string.downloading_the_data);
                } else if (progress >= 20) {
                    message = getString(R.string.data_prepared);
                } else if (progress >= 10) {
                    message = getString(R.string.request_initiated);
                }
                progressMessage.setText(getResources().getString(R.string.progress_message_progress_percentage, message, Integer.valueOf(progress)));
            }

            @Override
            public void setFlag(boolean status, String message) {
                // Handle the end of the download only once
                if (syncFinished) {
                    return;
                }
                syncFinished = true;
                progressMessage.setText(getResources().getString(R.string.progress_message_progress_percentage, getString(R.string.data_downloaded_successfully), Integer.valueOf(95)));
                progressBar.setProgress(95);

                // After progress is marked at 95 percent, the success handler runs and the user
                // row for userId is read again. A missing row shows the server_error dialog with
                // the clear_storage text.
                new SyncManager(new android.app.ProgressDialog(getContext()), getContext()).handleSyncSuccess(userId);

                users = loginDao.queryForEq("id", userId);
                if (users != null && users.size() > 0) {
                    MainActivity.getInstance2().setUserId(userId);
                    // status true completes the login. false starts a first-time sync, which
                    // SyncTask.onPostExecute does not complete.
                    if (status) {
                        setLoginButtonEnabled(true);
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        completeLogin();
                    } else {
                        firstTimeSync = true;
                        SessionUtils.putBooleanPreference("CONFIG_API_FTIS", true);
                        syncSource = message;
                        startSync();
                    }
                } else {
                    loadingDialog.dismiss();
                    // Show error dialog
                    showErrorDialog(getString(R.string.server_error), getString(R.string.clear_storage), "");
                }
            }
        };


        // The network is checked again just before the download starts, and syncFinished is reset
        // only when it does start.
        if (AppHelper.isNetworkAvailable(requireContext())) {
            DataDownloader dataDownloader = new DataDownloader(syncPreferences);
            syncFinished = false;
            dataDownloader.start();
        } else {
            showErrorDialog(getString(R.string.network_error), getString(R.string.no_internet_connection), "");
        }
    }

    /**
     * Runs the incremental sync off the UI thread with the SyncManager from startSync. A normal
     * run uses trigger LOGIN_SCREEN with mode M. A first-time run first sets the sync context with
     * M-<syncSource> and then uses mode F.
     */
    public class SyncTask extends AsyncTask<SyncManager, Void, Void> {

        @Override
        protected Void doInBackground(SyncManager... syncManagers) {

            if (!firstTimeSync) {
                syncManagers[0].startIncrementalSync(ConfigApiManager.SyncTrigger.LOGIN_SCREEN, "M", false, null);
            } else {
                syncManagers[0].setSyncContext(userId, subcenterId, "M-" + syncSource, true);
                syncManagers[0].startIncrementalSync(ConfigApiManager.SyncTrigger.LOGIN_SCREEN_FIRST_TIME, "F", false, null);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Only a normal run closes the spinner and completes the login here.
            if (!firstTimeSync) {
                Dialog dialog = progressDialog;
                if (dialog != null) {
                    syncInProgress = false;
                    dialog.dismiss();
                    progressDialog = null;
                }
                completeLogin();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!firstTimeSync)
                showProgress();
            else {
                progressBar.setProgress(96);
                progressMessage.setText(getResources().getString(R.string.progress_message_progress_percentage, getResources().getString(R.string.almost_done), Integer.valueOf(96)));
            }
        }
    }

    /**
     * Agreeing starts the resend cooldown, builds userId from the selected state's key and the
     * typed id, and requests the registration OTP with the password field's value encrypted by
     * encryptValue. Disagreeing resets state, id, password and captcha and draws a new captcha.
     * The dialog cannot be dismissed without choosing.
     */
    private void showTermsDialog() {
        Analytics.instance.track(
                TelemetryEncoder.buildTelemetryJson("Terms and condition", "first time login process", "Terms and condition screen shown", "")
        );

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.terms_and_condition_title)).setMessage(getResources().getString(R.string.terms_and_condition)).setCancelable(false).setPositiveButton(getResources().getString(R.string.agree), (dialog, which) -> {
            dialog.cancel();
            startResendTimer();
            Analytics.instance.track(
                    TelemetryEncoder.buildTelemetryJson("Terms and condition", "accept", "Button Pressed", "")
            );

            userId = AppHelper.getStringArrayItem(getActivity(), R.array.state_names_key, stateSpinner.getSelectedItemPosition()) + "-" + userNameField.getText().toString();
            String encryptedPass = KeyManager.getInstance().encryptValue(passwordField.getText().toString());
            requestOtp(encryptedPass);
        }).setNegativeButton(getResources().getString(R.string.disagree), (dialog, which) -> {

            Analytics.instance.track(
                    TelemetryEncoder.buildTelemetryJson("Terms and condition", "Disagree", "Button Pressed", "")
            );

            stateSpinner.setSelection(0);
            Objects.requireNonNull(userNameField.getText()).clear();
            clearPasswordAndCaptcha();
            defaultPasswordLayout.setVisibility(View.GONE);
            dialog.cancel();
            regenerateCaptcha();
        });

        AlertDialog alert = builder.create();

        // The window size, in pixels, is set before show.
        alert.getWindow().setLayout(1000, 700);

        alert.show();
    }

    /**
     * Counts down 30,000 ms in 1,000 ms steps. Each tick keeps resendCooldown true, and the finish
     * clears it and enables Get OTP, so a resend becomes possible about 30 seconds after agreeing.
     */
    private void startResendTimer() {
        new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                resendCooldown = true;
            }

            @Override
            public void onFinish() {
                resendCooldown = false;
                getOtpText.setEnabled(true);
                getOtpText.setAlpha(1.0f);
            }

        }.start();
    }

    /**
     * Shows the spinner that InitLoginTask later dismisses, then registers userId with the given
     * value. userId must already be set, either by restoreUserSelection or by the terms dialog.
     */
    private void requestOtp(String value) {
        showProgress();
        // The IV text of the registration (its first 12 bytes), sent with registerDevice.
        aesKey = SessionUtils.generateRandomChallenge();
        new InitLoginTask().execute(this.userId, value);
    }
}
