/*
 * Checks both ways to the login screen from HOME. One is the logout menu item, which asks for
 * confirmation first. The other is the idle timeout, triggered by advancing the main looper's
 * clock. shown reads whichever fragment sits in the main frame: LandingFragment on HOME and
 * LoginFragment after logout.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.TimeUnit;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.help.LandingFragment;
import app.util.SessionUtils;

/** Logout after its confirmation, and the idle timeout, both return to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    private static Object shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    @Test
    public void logoutAfterConfirmationOpensLogin() throws Exception {
        MainActivity activity = Seed.loggedIn("29-700001", 4);
        activity.navigateTo(MainActivity.HOME, null);
        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.menu_logout));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_logout), org.robolectric.Shadows.shadowOf(confirm).getMessage().toString());

        // Declining leaves the session and screen unchanged, so HOME's fragment is still shown.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof LandingFragment);

        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.menu_logout));
        // The second logout request shows a new dialog, and the latest dialog is the one
        // confirmed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    @Test
    public void idleTimeoutOpensLoginUnlessAProcessRuns() throws Exception {
        MainActivity activity = Seed.loggedIn("29-700001", 4);
        activity.navigateTo(MainActivity.HOME, null);

        // With the flag set, 16 idle minutes pass without a logout; the same wait after clearing
        // the flag ends on the login screen.
        SessionUtils.putBooleanPreference("someProcessRunning", true);
        ShadowLooper.idleMainLooper(16, TimeUnit.MINUTES);
        assertTrue(shown(activity) instanceof LandingFragment);

        SessionUtils.putBooleanPreference("someProcessRunning", false);
        ShadowLooper.idleMainLooper(16, TimeUnit.MINUTES);
        assertTrue(shown(activity) instanceof LoginFragment);
    }
}
