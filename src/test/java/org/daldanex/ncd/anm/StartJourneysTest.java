package org.daldanex.ncd.anm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.log.LanguageFragment;
import app.login.LoginFragment;
import app.util.SessionUtils;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.daldanex.ncd.anm.staging.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/**
 * The start's journeys through MainActivity, on the stand-in's seed: language, first registration
 * with the OTP from the stand-in's log, PIN login with its refusal and lock, and the role's home.
 * (Kept out of the test build until MainActivity is in the main build: move it to src/test/java.)
 */
@RunWith(RobolectricTestRunner.class)
public class StartJourneysTest {
    private StubServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0, Paths.get("stubs/server/seed.json"));
        System.setProperty("ncd.server", server.url());
    }

    @After
    public void stopServer() {
        System.clearProperty("ncd.server");
        server.stop();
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
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the AsyncTasks and HTTP calls the click started, then the UI work they post. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private void register(String user) throws InterruptedException {
        launch();
        click(R.id.languageNext);
        Spinner state = activity.findViewById(R.id.state_name);
        state.setSelection(Arrays.asList(activity.getResources().getStringArray(R.array.state_names_key)).indexOf("29"));
        type(R.id.userName, user);
        type(R.id.password, "Default@1");
        type(R.id.text_captcha_value, (String) ReflectionHelpers.getField(screen(), "captchaText"));
        click(R.id.text_getOTP);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Matcher otp = Pattern.compile("for 29-" + user + ": your OTP is (\\d{6})").matcher(StubServer.logText());
        String code = null;
        while (otp.find()) {
            code = otp.group(1);
        }
        type(R.id.enter_otp, code);
        type(R.id.enter_password, "Secret@12");
        type(R.id.enter_confirm_password, "Secret@12");
        type(R.id.enter_pin, "123456");
        type(R.id.confirm_pin, "123456");
        click(R.id.logIn);
        settle();
    }

    @Test
    public void languagePickerLeadsToLogin() {
        launch();
        assertTrue(screen() instanceof LanguageFragment);
        click(R.id.languageNext);
        assertTrue(screen() instanceof LoginFragment);
        assertEquals("en", SessionUtils.getStringPreference("language"));
    }

    @Test
    public void firstRegistrationWithTheLoggedOtpOpensTheAnmsSubcentre() throws InterruptedException {
        register("700001");
        assertEquals("5001", SessionUtils.getStringPreference("SCKey"));
        assertEquals("29", SessionUtils.getStringPreference("stateKey"));
        // An ANM's first login opens the subcentre profile (13), later logins the home (1).
        assertEquals(13, MainActivity.currentScreen);
    }

    @Test
    public void pinLoginRefusesAWrongPinLocksAfterTheSixthAndOpensTheHome() throws InterruptedException {
        register("700001");
        activity.navigateTo(MainActivity.LOGIN, null);
        type(R.id.pin, "000000");
        click(R.id.logIn);
        assertEquals(activity.getString(R.string.pin_incorrect), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 5; i++) {
            type(R.id.pin, "000000");
            click(R.id.logIn);
        }
        type(R.id.pin, "123456");
        click(R.id.logIn);
        assertEquals("Please try after 5 minutes", ShadowToast.getTextOfLatestToast());

        SessionUtils.putStringPreference("lastLoginTime", "0");
        type(R.id.pin, "123456");
        click(R.id.logIn);
        settle();
        assertEquals(MainActivity.HOME, MainActivity.currentScreen);
    }

    @Test
    public void anAshaLogsInToTheAshaHome() throws InterruptedException {
        register("700002");
        assertEquals(MainActivity.ASHA_HOME, MainActivity.currentScreen);
    }
}
