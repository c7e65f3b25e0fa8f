package app.rescreen;

import android.database.Cursor;

import org.daldanex.ncd.anm.MainActivity;

import app.util.SupportedCodeList;

/**
 * The rescreen look-up of AppHelper.shouldRescreen (not the report SQL builder in query/).
 */
public class ReportQueryBuilder {

    /**
     * True when the individual's latest screening of this type stands at a workflow action of
     * SupportedCodeList (under treatment), which blocks a rescreen; null when there is none.
     */
    public static Boolean lookup(String individualId, int screeningTypeId) {
        Cursor cursor = MainActivity.getInstance2().getDatabaseHelper().getdbInstance().rawQuery(
                "SELECT workflow_action_id FROM screening WHERE individual_id = ? AND screening_type_id = ? "
                        + "ORDER BY created_time DESC LIMIT 1",
                new String[]{individualId, String.valueOf(screeningTypeId)});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return SupportedCodeList.INSTANCE.getCodes().contains(cursor.getString(0));
        } finally {
            cursor.close();
        }
    }
}
