/*
 * Loads resources in bare activities and checks them against what callers pass or look up. It
 * covers three things: format strings render with their arguments, three fonts load, and the main
 * menu's items inflate with the action views they need. Each test builds only a plain activity
 * class, not the app's own activity.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import org.daldanex.ncd.anm.staging.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The format strings take the arguments sync and login pass; the bundled fonts load; the main menu
 * gives BaseActivity the action views it looks up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    @Test
    public void formatStringsTakeTheCallersArguments() {
        Context c = Robolectric.setupActivity(Activity.class);
        // The percentage string takes a word and an integer; 96 is formatted inside the
        // parentheses.
        assertEquals("Almost done (96%)", c.getString(R.string.progress_message_progress_percentage, c.getString(R.string.almost_done), 96));
        assertEquals("Downloading 2 of 5", c.getString(R.string.download_in_progress, "2", "5"));
        assertEquals("Error Code: E42", c.getString(R.string.error_code_msg, c.getString(R.string.error_code), "E42"));
        // Eleven identical arguments cover every placeholder the message could use, and the
        // formatter ignores extra ones. A % left in the result would show a placeholder that was
        // not filled.
        Object[] role = new Object[11];
        java.util.Arrays.fill(role, "ANM");
        assertFalse(c.getString(R.string.uninstall_old_message, role).contains("%"));
    }

    @Test
    public void fontsLoad() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        assertNotNull(FontUtils.loadPtc55Font(activity));
        assertNotNull(FontUtils.loadRobotoBoldFont(activity));
        assertNotNull(FontUtils.loadRobotoLightFont(activity));
    }

    @Test
    public void mainMenuCarriesTheActionViews() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        // A PopupMenu supplies a Menu instance to inflate into without going through the
        // activity's options menu.
        Menu menu = new androidx.appcompat.widget.PopupMenu(activity, new android.view.View(activity)).getMenu();
        activity.getMenuInflater().inflate(R.menu.mainmenu, menu);
        assertNotNull(menu.findItem(R.id.menu_workplan).getActionView().findViewById(R.id.workplan_badge));
        MenuItem sync = menu.findItem(R.id.menu_sync);
        assertNotNull(sync.getActionView().findViewById(R.id.iv_sync_option));
        assertNotNull(sync.getActionView().findViewById(R.id.sync_badge));
        // The search item's action view must be the androidx SearchView.
        assertTrue(menu.findItem(R.id.menu_asha_search).getActionView() instanceof SearchView);
    }
}
