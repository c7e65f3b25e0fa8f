package app.util;

import android.view.View;

/**
 * Marker interface for view-bound click handlers.
 */
public interface ClickHandler extends View.OnClickListener {
}
