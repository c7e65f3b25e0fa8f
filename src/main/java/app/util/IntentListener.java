package app.util;

import android.content.Intent;

/**
 * Callback that receives an intent to act on.
 */
public interface IntentListener {

    /**
     * Implementations receive the intent exactly as the caller passes it.
     */
    public void handleIntent(Intent intent);
}
