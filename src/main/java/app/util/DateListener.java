/*
 * Callback interface that delivers a single selected Date to its implementer.
 */
package app.util;

import java.util.Date;

public interface DateListener {

    void onDateSelected(Date fromDate);
}
