package views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import org.daldanex.ncd.anm.staging.R;

/**
 * Builds one empty family-member card (photo, name, age, gender, marital status, ID and CBAC
 * score) for the family landing screen to fill.
 */
public class FamilyMemberCardFactory {

    private final Context context;

    public FamilyMemberCardFactory(Context context) {
        this.context = context;
    }

    public View createView() {
        return LayoutInflater.from(context).inflate(R.layout.family_member_card, null, false);
    }
}
