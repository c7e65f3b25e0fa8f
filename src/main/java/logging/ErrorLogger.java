package logging;

import android.util.Log;

/**
 * Reports errors the app catches and carries on from. Creating an ErrorReport writes the message
 * and the stack trace to the device log under the tag "ErrorLogger", where logcat and bug
 * reports show them.
 */
public class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    public static class ErrorReport {
        public ErrorReport(String message, Throwable error) {
            Log.e(TAG, message, error);
        }
    }
}
