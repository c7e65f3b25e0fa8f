package org.daldanex.ncd.anm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.log.LanguageFragment;
import app.login.LoginFragment;
import app.util.SessionUtils;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.daldanex.ncd.anm.staging.R;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/**
 * The start's journeys through MainActivity, on the stand-in's seed: language, first registration
 * with the OTP from the stand-in's log, PIN login with its refusal and lock, and the role's home.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJourneysTest {
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The tests' one stand-in address (the sync agent keeps its first), on the start's seed.
        System.setProperty("ncd.server", sync.StandIn.restart(Paths.get("stubs/server/seed.json")));
        app.util.AppHelper.clearCachedEntities(); // a fresh process: Robolectric keeps statics between tests
    }

    @After
    public void clearServer() {
        System.clearProperty("ncd.server");
    }

    /** The devices registered here would refuse the sync tests' unsigned requests. */
    @AfterClass
    public static void restartServer() throws Exception {
        sync.StandIn.restart(null);
    }

    /** Clicks within three seconds count as a double click (DebouncedClickListener): wait past that. */
    private void retry(int id) throws InterruptedException {
        Thread.sleep(4000);
        click(id);
    }

    private Fragment screen() {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag("CPHM_FRAGMENT");
    }

    private MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
        if (time != null && time.isShowing()) {
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        return activity;
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        Seed.tap(activity.findViewById(id));
    }

    /** Runs the AsyncTasks and HTTP calls the click started, then the UI work they post. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** Like settle, for the first download's work chain: until the screen changes (up to 30 s). */
    private void awaitScreen() throws InterruptedException {
        int screen = MainActivity.currentScreen;
        for (int i = 0; i < 600 && MainActivity.currentScreen == screen; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** A first start through the language and registration (AutoSyncTest logs in with it too). */
    public MainActivity register(String user) throws InterruptedException {
        launch();
        click(R.id.languageNext);
        ShadowLooper.idleMainLooper();
        registerOn(activity, user);
        return activity;
    }

    /** From the login screen: a first registration with the OTP from the stand-in's log, until the next screen (StartDriver uses it too). */
    void registerOn(MainActivity shown, String user) throws InterruptedException {
        activity = shown;
        Spinner state = activity.findViewById(R.id.state_name);
        state.setSelection(Arrays.asList(activity.getResources().getStringArray(R.array.state_names_key)).indexOf("29"));
        type(R.id.userName, user);
        type(R.id.password, "Default@1");
        type(R.id.text_captcha_value, (String) ReflectionHelpers.getField(screen(), "captchaText"));
        click(R.id.text_getOTP);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        type(R.id.enter_otp, lastOtp(user));
        type(R.id.enter_password, "Secret@12");
        type(R.id.enter_confirm_password, "Secret@12");
        type(R.id.enter_pin, "123456");
        type(R.id.confirm_pin, "123456");
        click(R.id.logIn);
        awaitScreen();
    }

    /** The last OTP the stand-in's log shows for the user, as an SMS would. */
    private static String lastOtp(String user) {
        Matcher otp = Pattern.compile("for 29-" + user + ": your OTP is (\\d{6})").matcher(StubServer.logText());
        String code = null;
        while (otp.find()) {
            code = otp.group(1);
        }
        return code;
    }

    @Test
    public void languagePickerLeadsToLogin() {
        launch();
        assertTrue(screen() instanceof LanguageFragment);
        click(R.id.languageNext);
        assertTrue(screen() instanceof LoginFragment);
        assertEquals("en", SessionUtils.getStringPreference("language"));
        click(R.id.login_dev_id);
        assertEquals("Device Id: " + activity.getAndroidId(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstRegistrationDownloadsTheServersRowsAndOpensTheAnmsSubcentre() throws Exception {
        register("700001");
        assertEquals("5001", SessionUtils.getStringPreference("SCKey"));
        // The download's rows are in the DB.
        assertEquals(1, activity.getDatabaseHelper().getDao(org.daldanex.ncd.common.ormlite.lc_user.class)
                .queryForEq("id", "29-700001").size());
        // ... with the code tables the forms look up by name.
        android.database.Cursor codes = activity.getDatabaseHelper().getdbInstance().rawQuery(
                "SELECT group_concat(id || name) FROM db_codes WHERE name IN ('Hypertension', 'screening')", null);
        codes.moveToFirst();
        assertEquals("500Hypertension,14806screening", codes.getString(0));
        codes.close();
        assertEquals("3102", activity.getDatabaseHelper().getWorkflowActionRuntimeDao().queryForEq("action", "Screening Completed").get(0).getId());
        // An ANM's first login opens the subcentre profile (13), later logins the home (1).
        assertEquals(13, MainActivity.currentScreen);
    }

    @Test
    public void pinLoginRefusesAWrongPinLocksAfterTheSixthAndOpensTheHome() throws InterruptedException {
        register("700001");
        activity.navigateTo(MainActivity.LOGIN, null);
        type(R.id.pin, "000000");
        retry(R.id.logIn);
        assertEquals(activity.getString(R.string.pin_incorrect), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 5; i++) {
            type(R.id.pin, "000000");
            retry(R.id.logIn);
        }
        type(R.id.pin, "123456");
        retry(R.id.logIn);
        assertEquals("Please try after 5 minutes", ShadowToast.getTextOfLatestToast());

        SessionUtils.putStringPreference("lastLoginTime", "0");
        type(R.id.pin, "123456");
        retry(R.id.logIn);
        awaitScreen();
        assertEquals(MainActivity.HOME, MainActivity.currentScreen);
    }

    /** Reset PIN refuses an empty password, then takes the password and a new PIN, which logs in. */
    @Test
    public void resetPinNeedsThePasswordAndTheNewPinLogsIn() throws InterruptedException {
        register("700001");
        activity.navigateTo(MainActivity.LOGIN, null);
        click(R.id.text_forgot_pin);
        type(R.id.enter_pin, "654321");
        type(R.id.confirm_pin, "654321");
        retry(R.id.logIn);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_common) + " " + activity.getString(R.string.password)
                + activity.getString(R.string.is_required)));
        assertEquals(MainActivity.LOGIN, MainActivity.currentScreen);

        type(R.id.password, "Secret@12");
        type(R.id.enter_pin, "654321");
        type(R.id.confirm_pin, "654321");
        retry(R.id.logIn);
        assertEquals(MainActivity.HOME, MainActivity.currentScreen);
        activity.navigateTo(MainActivity.LOGIN, null);
        type(R.id.pin, "654321");
        retry(R.id.logIn);
        assertEquals(MainActivity.HOME, MainActivity.currentScreen);
    }

    /** Forgot password takes the OTP the stand-in sends, stores the new password and opens the home. */
    @Test
    public void forgotPasswordWithTheLoggedOtpStoresTheNewPassword() throws InterruptedException {
        register("700001");
        activity.navigateTo(MainActivity.LOGIN, null);
        click(R.id.text_forgot_pin); // a returning user's PIN screen offers reset PIN, whose page offers forgot password
        click(R.id.text_forgot_password);
        type(R.id.text_captcha_value, (String) ReflectionHelpers.getField(screen(), "captchaText"));
        retry(R.id.text_getOTP);
        settle();
        type(R.id.enter_otp, lastOtp("700001"));
        type(R.id.enter_password, "Newer@123");
        type(R.id.enter_confirm_password, "Newer@123");
        type(R.id.enter_pin, "123456");
        type(R.id.confirm_pin, "123456");
        retry(R.id.logIn);
        settle();
        assertEquals(MainActivity.HOME, MainActivity.currentScreen);
        assertTrue(app.util.Validator.matchesHashedPassword(
                crypto.KeyManager.getInstance().encryptValue("Newer@123"), "userPassword"));
    }

    @Test
    public void anAshaLogsInToTheAshaHome() throws InterruptedException {
        register("700002");
        assertEquals(MainActivity.ASHA_HOME, MainActivity.currentScreen);
    }
}
