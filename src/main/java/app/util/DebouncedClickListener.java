/*
 * Routes a click to onDoubleClick when it comes within three seconds of the previous click, and to
 * onSingleClick otherwise.
 */
package app.util;

import android.view.View;

import java.util.concurrent.TimeUnit;

public abstract class DebouncedClickListener implements View.OnClickListener {

    long lastClickTime = 0;

    public abstract void onSingleClick(View v);

    public abstract void onDoubleClick(View v);

    @Override
    public void onClick(View v) {
        // Time is in whole, truncated seconds, so clicks at 100.0 s and 103.9 s differ by 3 and
        // count as a repeat.
        long clickTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        if (clickTime - lastClickTime <= 3L) {
            lastClickTime = clickTime;
            onDoubleClick(v);
        } else {
            lastClickTime = clickTime;
            onSingleClick(v);
        }
    }
}
