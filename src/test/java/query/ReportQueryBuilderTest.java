/*
 * Tests ReportQueryBuilder's re-screening query against a small in-memory SQLite schema that holds
 * only the tables the query reads. Two individuals in one family and village each have one
 * screening for subcenter 74, one 200 days old and one 10 days old. The built query must list only
 * the older one, and a query for subcenter 75 must list none.
 */
package query;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The re-screening report lists a screening once its rescreen falls due, 180 days after it. */
@RunWith(RobolectricTestRunner.class)
public class ReportQueryBuilderTest {

    @Test
    public void listsOnlyScreeningsDueForRescreening() {
        // Passing null creates an in-memory database that disappears with the test.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE individual (id TEXT, name TEXT, gender_id TEXT, marital_status TEXT, date_of_birth TEXT, family_id TEXT, ind_state INTEGER)");
        db.execSQL("CREATE TABLE family (id TEXT, village_id TEXT)");
        db.execSQL("CREATE TABLE village (id TEXT, name TEXT)");
        db.execSQL("CREATE TABLE workflow_action (id TEXT, tablet_status TEXT)");
        db.execSQL("CREATE TABLE screening (id TEXT, individual_id TEXT, screening_type_id INTEGER, workflow_action_id TEXT, screened_date TEXT, subcenter_id TEXT, ind_state INTEGER)");
        db.execSQL("INSERT INTO family VALUES ('f1', 'v1')");
        db.execSQL("INSERT INTO village VALUES ('v1', 'Rampur')");
        db.execSQL("INSERT INTO workflow_action VALUES ('3102', 'Screened')");
        db.execSQL("INSERT INTO individual VALUES ('i1', 'Asha Devi', 'F', 'Married', '1980-01-01', 'f1', 0)");
        db.execSQL("INSERT INTO individual VALUES ('i2', 'Ravi', 'M', 'Married', '1975-01-01', 'f1', 0)");
        // Worked case: 200 days is past the 180-day mark, so this screening is due; the 10-day one
        // below is not.
        db.execSQL("INSERT INTO screening VALUES ('s1', 'i1', 500, '3102', datetime('now', '-200 days'), '74', 0)");
        db.execSQL("INSERT INTO screening VALUES ('s2', 'i2', 500, '3102', datetime('now', '-10 days'), '74', 0)");

        // Both individuals were born in 1980 or earlier and pass the age filter, so only the
        // screening date keeps the second one out.
        String query = ReportQueryBuilder.buildQuery(ReportQueryBuilder.baseQuery(),
                ReportQueryBuilder.nameClause(""), ReportQueryBuilder.villageClause("Rampur"),
                ReportQueryBuilder.diseaseClause(""), "", " AND age >= 30", "74");
        Cursor cursor = db.rawQuery(query, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("i1", cursor.getString(cursor.getColumnIndexOrThrow("ind_id")));
        cursor.close();

        // The name filter matches the first individual, but subcenter 75 matches neither
        // screening, so no row comes back.
        String otherSubcenter = ReportQueryBuilder.buildQuery(ReportQueryBuilder.baseQuery(),
                ReportQueryBuilder.nameClause("Asha"), "", "", "", "", "75");
        Cursor none = db.rawQuery(otherSubcenter, null);
        assertEquals(0, none.getCount());
        none.close();
    }
}
