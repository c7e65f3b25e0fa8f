package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Handles the launch-from-notification flag and stores login state in private preferences.
 */
public class NotificationLaunchHelper {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("NOTIFICATION_PREFERENCES", Context.MODE_PRIVATE);
    }

    //Returns true if the activity launch is from notification
    public static boolean isFromNotification(Intent intent) {
        return intent.getBooleanExtra("IS_LAUNCH_FROM_NOTIFICATION", false);
    }

    //Returns true if the bundle has notification flag
    public static boolean hasNotificationFlag(Bundle bundle) {
        // A null bundle or a missing key both count as not from a notification.
        return (bundle != null && bundle.containsKey("IS_LAUNCH_FROM_NOTIFICATION")
                && bundle.getBoolean("IS_LAUNCH_FROM_NOTIFICATION", false));
    }

    //Clears the notification flag from bundle and returns the cleared bundle
    public static Bundle clearNotificationFlag(Bundle bundle) {
        if (bundle != null) {
            // The flag is set to false, not removed, so the key stays present; null is returned
            // unchanged.
            bundle.putBoolean("IS_LAUNCH_FROM_NOTIFICATION", false);
        }
        return bundle;
    }

    //Sets the notification flag from bundle and returns the set bundle
    public static Bundle setNotificationFlag(Bundle bundle) {
        Bundle bundle1;
        // A null bundle is replaced by a new one; otherwise the given bundle is changed in place.
        if (bundle == null) {
            bundle1 = new Bundle();
        } else {
            bundle1 = bundle;
        }
        bundle1.putBoolean("IS_LAUNCH_FROM_NOTIFICATION", true);
        return bundle1;
    }

    //Stores whether the user is in logged in state
    public static void saveLoginState(Context context, boolean userLoggedIn, String userName) {
        SharedPreferences sp = getPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("USER_LOGGED_IN", userLoggedIn);
        // The name is written only on login; logging out keeps the stored name.
        if (userLoggedIn) {
            editor.putString("USER_NAME", userName);
        }
        // apply updates memory at once and writes to disk in the background.
        editor.apply();
    }
}
