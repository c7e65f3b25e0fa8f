/*
 * Exercises the legacy manual sync through MainActivity's menu_sync item, against a StubServer
 * started for each test from the seed file, with its address passed in the ncd.server system
 * property. loggedIn stores the login preferences and a location chain from state down to
 * subcenter and user, then opens the home screen as that user. syncFromMenu taps the menu item and
 * drains the main looper until a condition chosen by the test holds. One test saves an individual
 * with its transaction rows, then checks the success dialog, the server log and the pulled tables.
 * The other uses a user the server refuses and checks the return to the login screen with the PIN
 * cleared.
 */
package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.TextView;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import app.login.LoginFragment;
import app.util.AppHelper;
import app.util.SessionUtils;
import server.StubServer;

/**
 * The manual sync of the legacy engine: menu_sync on the home starts app.sync3.SyncManager
 * against the stand-in server: with the stand-in's incr_type 0 it fetches the config and a sync
 * token, pushes the individuals saved since the last sync, then pulls the master tables. A 401
 * "HMAC signature ..." sends the user back to registration.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualSyncTest {
    private StubServer server;
    private MainActivity activity;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port; url() reports the one chosen.
        server = StubServer.start(0, Paths.get("stubs/server/seed.json"));
        // Set before each test builds its activity, and cleared in tearDown so it does not leak
        // into other test classes.
        System.setProperty("ncd.server", server.url());
    }

    @After
    public void tearDown() {
        System.clearProperty("ncd.server");
        server.stop();
    }

    /** A device where user 29-{user} has registered and logged in, with the home screen open. */
    private void loggedIn(String user) {
        // Drops entities cached by an earlier test, so lookups read this test's database.
        AppHelper.clearCachedEntities();
        // lastSyncTime 0 places the individual the test saves after the last sync; SCKey 5001
        // matches the subcenter row below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("language", "en").putString("stateKey", "29").putString("userName", user)
                .putString("SCKey", "5001").putString("lastSyncTime", "0").putString("userPin", "pin").commit();
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        db = activity.getDatabaseHelper().getdbInstance();
        // The location rows link state 29 down to subcenter 5001, each pointing at its parent's
        // id.
        db.execSQL("insert into state (id, name) values (29, 'Sample State')");
        db.execSQL("insert into district (id, name, state_id) values (291, 'North District', 29)");
        db.execSQL("insert into taluka (id, name, district_id) values (2911, 'River Taluka', 291)");
        db.execSQL("insert into phc (id, name, taluka_id) values (29101, 'Hillside PHC', 2911)");
        db.execSQL("insert into subcenter (id, name, phc_id) values ('5001', 'Hillside Subcenter', 29101)");
        // The user id is the given number prefixed with the state code and a dash, the form the
        // server's users take.
        db.execSQL("insert into lc_user (id, user_role_id, locked, subcenter_id, state_id, district_id, location_id) values (?, 4, 0, '5001', 29, 291, 5001)",
                new Object[]{"29-" + user});
        activity.setUserId("29-" + user);
        activity.navigateTo(MainActivity.HOME, null);
        // Idling runs the work the navigation posted, so the home screen is in place before the
        // test goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Taps menu_sync and waits until the sync's outcome shows (done) or 30 s pass. */
    private void syncFromMenu(BooleanSupplier done) throws InterruptedException {
        // Calls the menu handler directly with the found item, as a tap on it would.
        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.menu_sync));
        // Up to 600 rounds of 50 ms, about 30 s; done is checked before each round, and a timeout
        // does not fail here.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One last idle so work posted by the final round runs before the assertions read the
        // screen.
        ShadowLooper.idleMainLooper();
    }

    /** The text of the sync status dialog, once it shows. */
    private String status() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has shown, when the latest one is dismissed, or when it lacks the
        // message view.
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.cphm_gen_message_value);
        return text == null ? null : text.getText().toString();
    }

    private int count(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    @Test
    public void manualSyncPushesTheSavedIndividualAndPullsTheServersRows() throws Exception {
        loggedIn("700001");
        // One individual, its transaction row and the tablet's transaction counters, all for user
        // 29-700001 at subcenter 5001 with global transaction number 1.
        db.execSQL("insert into individual (id, name, date_of_birth, gender_id, subcenter_id, txn_user_id, indv_txn_num, txn_time, global_txn_num) values ('i-1', 'Asha Devi', '1980-01-01', 'F', '5001', '29-700001', 1, '2026-01-01 10:00:00', 1)");
        db.execSQL("insert into individual_txn_mgmt (id, table_id, txn_user_id, individual_id, indv_txn_num, txn_time, subcenter_id, global_txn_num) values ('t-1', 14802, '29-700001', 'i-1', 1, '2026-01-01 10:00:00', '5001', 1)");
        db.execSQL("insert into tablet_txn_mgmt (txn_user_id, subcenter_id, cphm_id_count, global_txn_num) values ('29-700001', '5001', 0, 1)");

        // Waits for any status dialog; the next line then requires its text to be the success
        // string.
        syncFromMenu(() -> status() != null);

        assertEquals(activity.getString(R.string.sync_success), status());
        // The server's log line shows it received exactly one individual from this user.
        assertTrue(StubServer.logText().contains("of 1 individuals from 29-700001"));
        // These counts come from rows the server seed holds for subcenter 5001 and state 29, which
        // only the pull can have written.
        assertEquals(3, count("select * from village where subcenter_id = '5001'"));
        assertEquals(3, count("select * from rule"));
        assertEquals(6, count("select * from medicine_general where state_id = 29")); // the treatment form's list
    }

    @Test
    public void refusedSignatureSendsTheUserBackToRegistration() throws Exception {
        // The server refuses this user with a 401 HMAC signature message.
        loggedIn("799999");

        // The isUpgraded preference is set on the way back to registration, so the loop waits for
        // it.
        syncFromMenu(() -> SessionUtils.getBooleanPreference("isUpgraded"));

        assertTrue(SessionUtils.getBooleanPreference("isUpgraded"));
        // The stored PIN is emptied, not removed, since length() is called on it.
        assertFalse(SessionUtils.getStringPreference("userPin").length() > 0);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("CPHM_FRAGMENT") instanceof LoginFragment);
    }
}
