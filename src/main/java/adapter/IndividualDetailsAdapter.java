/*
 * Binds a family's member list to list-view rows and turns a row tap into navigation to another
 * screen. getView inflates the row layout only when no recycled view is offered. It fills the text
 * fields from the member at that position and sets a click listener that puts an ID in a Bundle
 * and hands it to MainActivity.navigateTo. The adapter keeps the caller's list rather than a copy,
 * so getCount and getView always read its current contents.
 */
package adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.IndividualDetails;

/**
 * The members of the family on the ASHA family form: name, gender, age (or birth date), ID and
 * residence per row. The list is the screen's own, so members it adds later show after
 * notifyDataSetChanged. Tapping a member opens that member's ASHA form.
 */
public class IndividualDetailsAdapter extends BaseAdapter {

    /**
     * Destination passed to MainActivity.navigateTo when a row is tapped.
     */
    private static final int ASHA_FORM = 3;

    private final Context context;
    private final List<IndividualDetails> individuals;
    /**
     * Fallback ID sent on a tap when the tapped member has no cphm ID of its own.
     */
    private final String individualId;

    public IndividualDetailsAdapter(Context context, List<IndividualDetails> individuals, String individualId) {
        this.context = context;
        this.individuals = individuals;
        this.individualId = individualId;
    }

    @Override
    public int getCount() {
        return individuals.size();
    }

    @Override
    public IndividualDetails getItem(int position) {
        return individuals.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row gets every field and its click listener set again below, so nothing from
        // the member it showed before is left on it.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.individual_details_row, parent, false);
        IndividualDetails member = individuals.get(position);
        ((TextView) row.findViewById(R.id.individual_row_name)).setText(member.getInd_name());
        ((TextView) row.findViewById(R.id.individual_row_gender)).setText(member.getInd_gender());
        // A known birth date is shown as dd-MM-yyyy in the English locale, for example 5 March
        // 1990 as "05-03-1990". Without one, the approximate-age text is shown instead.
        String age = member.getInd_dob() != null
                ? new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(member.getInd_dob())
                : member.getInd_approxage();
        ((TextView) row.findViewById(R.id.individual_row_age)).setText(age);
        ((TextView) row.findViewById(R.id.individual_row_id)).setText(member.getInd_adharid());
        ((TextView) row.findViewById(R.id.individual_row_residence)).setText(member.getInd_residence());
        row.setOnClickListener(v -> {
            Bundle data = new Bundle();
            // Key "cphm_id" carries the member's own cphm ID, or the adapter's individualId when
            // that is null.
            data.putString("cphm_id", member.getInd_cphmid() != null ? member.getInd_cphmid() : individualId);
            MainActivity.getInstance().navigateTo(ASHA_FORM, data);
        });
        return row;
    }
}
