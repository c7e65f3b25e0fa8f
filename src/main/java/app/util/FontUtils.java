/*
 * Loads three bundled font resources as Typeface objects through ResourcesCompat.getFont, using
 * the given Activity as the context, and returns each result to the caller unchanged.
 */
package app.util;

import android.app.Activity;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import org.daldanex.ncd.anm.staging.R;

public class FontUtils {
    public static Typeface loadPtc55Font(Activity activity) {
        return ResourcesCompat.getFont(activity, R.font.ptc55f);
    }

    public static Typeface loadRobotoBoldFont(Activity activity) {
        return ResourcesCompat.getFont(activity, R.font.roboto_bold);
    }

    public static Typeface loadRobotoLightFont(Activity activity) {
        return ResourcesCompat.getFont(activity, R.font.roboto_light);
    }
}
