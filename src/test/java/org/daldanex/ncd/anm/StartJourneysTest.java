package org.daldanex.ncd.anm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import app.log.LanguageFragment;
import app.login.LoginFragment;
import app.util.SessionUtils;

import java.nio.file.Paths;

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

import server.StubServer;

/**
 * The start's journeys through MainActivity, on the stand-in's seed: the language picker leads to login.
 * (Registration, PIN lock and the role's home stop after the first download: see the j1 report.)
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

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void languagePickerLeadsToLogin() {
        launch();
        assertTrue(screen() instanceof LanguageFragment);
        click(R.id.languageNext);
        assertTrue(screen() instanceof LoginFragment);
        assertEquals("en", SessionUtils.getStringPreference("language"));
    }
}
