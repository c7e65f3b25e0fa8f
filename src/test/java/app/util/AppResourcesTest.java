package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;

import org.daldanex.ncd.anm.staging.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The format strings take the arguments sync and login pass; the bundled fonts load. */
@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    @Test
    public void formatStringsTakeTheCallersArguments() {
        Context c = Robolectric.setupActivity(Activity.class);
        assertEquals("Almost done (96%)", c.getString(R.string.progress_message_progress_percentage, c.getString(R.string.almost_done), 96));
        assertEquals("Downloading 2 of 5", c.getString(R.string.download_in_progress, "2", "5"));
        assertEquals("Error Code: E42", c.getString(R.string.error_code_msg, c.getString(R.string.error_code), "E42"));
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
}
