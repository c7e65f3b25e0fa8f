/*
 * Reflects over every field of R.layout and inflates each layout that has its own XML under
 * src/main/res/layout, using an AppTheme activity and a throwaway FrameLayout parent. Each
 * RuntimeException is collected with the layout's name so that one failure does not hide the
 * others. The test fails if any layout failed or if 100 or fewer inflated.
 */
package org.daldanex.ncd.anm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.daldanex.ncd.anm.staging.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

/** Every layout in R.layout inflates in the app's theme. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {
    @Test
    public void everyLayoutInflates() throws Exception {
        // An Activity (itself a ContextThemeWrapper) in the app theme: PatientHealthHistory casts
        // its context to Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = activity.getLayoutInflater();
        List<String> failed = new ArrayList<>();
        int count = 0;
        for (Field f : R.layout.class.getFields()) {
            String name = f.getName();
            // R.layout also lists library layouts; only the app's own files are tried, found by a
            // path relative to the working directory.
            if (!new java.io.File("src/main/res/layout/" + name + ".xml").exists()) continue;
            try {
                // Passing a parent with attachToRoot false lets the root's layout params resolve
                // without attaching the view.
                assertNotNull(inflater.inflate(f.getInt(null), new FrameLayout(inflater.getContext()), false));
                count++;
            } catch (RuntimeException e) {
                failed.add(name + ": " + e);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
        // Guards against a pass that tried almost nothing, such as a working directory without
        // src/main/res, where every file check skips.
        assertTrue(count > 100);
    }
}
