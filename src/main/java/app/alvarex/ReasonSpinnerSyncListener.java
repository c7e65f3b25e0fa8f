/*
 * Keeps the fragment's reason spinner on the position selected by the user.
 */
package app.alvarex;

import android.view.View;
import android.widget.AdapterView;

class ReasonSpinnerSyncListener implements AdapterView.OnItemSelectedListener {
    final HypertensionScreeningFragment fragment;

    ReasonSpinnerSyncListener(HypertensionScreeningFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        // Sets the fragment's reasonSpinner to the reported position.
        fragment.reasonSpinner.setSelection(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parentView) {

    }
}
