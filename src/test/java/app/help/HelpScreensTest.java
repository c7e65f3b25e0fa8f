/*
 * Checks two screens opened from the options menu on HOME: the IEC and guidelines library and the
 * contributors page. The page helper inserts English content_page rows, storing the disease as its
 * code from AppHelper.diseaseCodes. The texts helper flattens a view tree into its TextView
 * strings, depth first, so a whole table can be compared as a plain list. The library test seeds
 * three pages and expects each tab's table to show only the General page of its category, as the
 * language label followed by name and file type.
 */
package app.help;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.util.AppHelper;

/** The IEC & guidelines library lists the content pages of each category; the contributors page names the app and its version. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    /** The texts of every TextView under the view, in order. */
    private static List<String> texts(View view) {
        // Collected in tree order: a parent's children are visited from index 0 upward.
        List<String> out = new ArrayList<>();
        // Tested before ViewGroup, so any TextView, including subclasses, adds its text; a view
        // that is neither adds nothing.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private static void page(SQLiteDatabase db, String id, String category, String disease, String name, String type) {
        // The disease column receives the code mapped from the name, not the name itself.
        Seed.row(db, "content_page", "id", id, "category", category, "disease", AppHelper.diseaseCodes.get(disease),
                "name", name, "file_type", type, "lang", "en");
    }

    @Test
    public void iecGuidelinesListsTheGeneralCategorysPages() throws Exception {
        MainActivity activity = Seed.loggedIn("29-700001", 4);
        SQLiteDatabase db = activity.getDatabaseHelper().getdbInstance();
        page(db, "g1", "Guidelines", "General", "Leaflet", "pdf");
        // A Hypertension page in Guidelines: it must not appear in the General listing asserted
        // below.
        page(db, "g2", "Guidelines", "Hypertension", "BpGuide", "pdf");
        page(db, "i1", "IEC", "General", "Poster", "mp4");
        activity.navigateTo(MainActivity.HOME, null);
        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.menu_iec_guidelines));
        ShadowLooper.idleMainLooper();

        // Expected texts are the language label "en", then name and file_type joined by a dot.
        assertEquals(List.of("en", "Leaflet.pdf"), texts(activity.findViewById(R.id.table_layout_guidelines)));
        // Tab index 1 switches to the IEC table, which is read the same way.
        Seed.tap(((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.dummy_tabs)).getTabAt(1).view); // IEC
        assertEquals(List.of("en", "Poster.mp4"), texts(activity.findViewById(R.id.table_layout_iec)));
    }

    @Test
    public void contributorsPageNamesTheApp() throws Exception {
        MainActivity activity = Seed.loggedIn("29-700001", 4);
        activity.navigateTo(MainActivity.HOME, null);
        activity.onOptionsItemSelected(activity.optionsMenu.findItem(R.id.menu_contributor));

        assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.contributors_app_name)).getText().toString());
        assertEquals("3.5", ((TextView) activity.findViewById(R.id.contributors_version)).getText().toString());
    }
}
