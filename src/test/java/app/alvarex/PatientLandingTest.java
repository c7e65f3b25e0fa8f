/*
 * Opens the seeded patient's landing screen and taps its five care-area tabs in turn. After each
 * tap the health history must report that tab's area index and hold exactly one view in its tab
 * container. Once layout has run, that view must be as wide as the container.
 */
package app.alvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.base.widgets.PatientHealthHistory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.help.PatientLandingFragment;

/** Screen 5 on a seeded individual: each tab swaps its view into the health history, filling its width. */
@RunWith(RobolectricTestRunner.class)
public class PatientLandingTest {

    @Test
    public void eachTabOpensItsView() throws Exception {
        MainActivity activity = Seed.anm();
        Seed.openPatient(activity, null);
        // The landing screen is found by the tag "CPHM_FRAGMENT", so the check fails if
        // openPatient put any other fragment under that tag.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("CPHM_FRAGMENT") instanceof PatientLandingFragment);
        PatientHealthHistory history = activity.findViewById(R.id.patient_health_history);
        int[] tabs = {R.id.care_area_family, R.id.care_area_profile, R.id.care_area_general,
                R.id.care_area_screening, R.id.care_area_summary};
        // Areas follow tab order, so tabs[i] must map to index i; for example, the third tab,
        // general, expects 2.
        int[] areas = {0, 1, 2, 3, 4};
        for (int i = 0; i < tabs.length; i++) {
            Seed.tap(activity.findViewById(tabs[i]));
            assertEquals(areas[i], history.getSelectedCardArea());
            // A single child after every tap shows that each tab replaces the previous view
            // instead of adding one beside it.
            assertEquals(1, history.tabContainer.getChildCount());
            // Widths are only set once pending layout on the main looper has run, so the width
            // check must come after this.
            ShadowLooper.idleMainLooper();
            assertEquals("the tab's view fills the area", history.tabContainer.getWidth(), history.tabContainer.getChildAt(0).getWidth());
        }
    }
}
