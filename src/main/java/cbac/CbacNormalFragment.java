package cbac;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.individual;

import app.screening.CbacForm;

/**
 * The CBAC form of the individual named by the "cphm_id" argument, opened from the individual's
 * landing (part B) and after the ASHA saves a family member. Saving returns to the previous screen.
 */
public class CbacNormalFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        View form = inflater.inflate(R.layout.fragment_cbac_form, scroll, false);
        scroll.addView(form);
        individual person = null;
        Bundle args = getArguments();
        if (args != null && args.getString("cphm_id") != null) {
            List<individual> found = MainActivity.getInstance2().getDatabaseHelper()
                    .getIndividualRuntimeExcetionDao().queryForEq("id", args.getString("cphm_id"));
            if (!found.isEmpty()) {
                person = found.get(0);
            }
        }
        CbacForm.loadRiskAssessment(form, person, requireActivity(), 1);
        return scroll;
    }
}
