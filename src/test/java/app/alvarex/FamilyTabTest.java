/*
 * Opens the Family tab for the seeded woman and counts the member cards. Then it fills the
 * enrolment form for a new man and checks that a row with family id F1 and his name reaches the
 * individual table. Each step taps through Seed.tap on the activity's views, and the final check
 * reads the database directly.
 */
package app.alvarex;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.Seed;
import org.daldanex.ncd.anm.staging.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Family tab of screen 5: the members' cards, and a member added from it joins the family. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTabTest {
    private MainActivity activity;

    private void click(int id) {
        Seed.tap(activity.findViewById(id));
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void familyTabListsMembersAndAddsOne() throws Exception {
        activity = Seed.anm();
        // Written before openPatient so that the photograph row is in place when the patient and
        // the tab are built.
        Seed.row(activity.getDatabaseHelper().getdbInstance(), "photograph", "id", "P1", "individual_id", Seed.INDIVIDUAL, "type", 1,
                "photo", "-", "subcenter_id", "5001", "txn_time", "2024-01-02 10:00:00", "global_txn_num", 1, "indv_txn_num", 1);
        Seed.openPatient(activity, null);
        click(R.id.care_area_family);
        LinearLayout cards = activity.findViewById(R.id.linearlayout_family_rowholder);
        // One card: the seeded woman is the family's only member before the add.
        assertEquals(1, cards.getChildCount());
        assertEquals("Sita", ((TextView) cards.getChildAt(0).findViewById(R.id.family_info_name)).getText().toString());

        click(R.id.add_new_family);
        // The form's date is typed as today in the dd-MM-yyyy pattern the field uses.
        type(R.id.edit_text_enrollment_form_date, new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
        type(R.id.enrollment_individual_name, "Mohan");
        click(R.id.enrolment_gender_male);
        type(R.id.enrollment_individual_approx_age, "50");
        type(R.id.enrollment_individual_mobile_number, "9800000012");
        click(R.id.image_button_quick_enrolment_save);
        // F1 is the family the new member should join, so a count of 1 shows the add attached him
        // to it. The cursor is closed after reading the single count.
        Cursor c = activity.getDatabaseHelper().getdbInstance().rawQuery(
                "SELECT count(*) FROM individual WHERE family_id = 'F1' AND name = 'Mohan'", null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
    }
}
