package zd;

import android.database.Cursor;

import org.daldanex.ncd.anm.MainActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringUtils {

    /**
     * Runs a query on the app's database and gives its rows as a JSON array of objects keyed by
     * column name, numbers as numbers and NULL left out, for Gson to read into a list.
     */
    public static JSONArray decode(String query) {
        JSONArray rows = new JSONArray();
        Cursor cursor = MainActivity.getInstance2().getDatabaseHelper().getdbInstance().rawQuery(query, null);
        try {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(cursor.getColumnName(i), cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(cursor.getColumnName(i), cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            break;
                        default:
                            row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                rows.put(row);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }
}
