package app.alvarex;

import android.view.View;
import android.widget.AdapterView;

/**
 * Holds the form to reach its package-private reasonSpinner field.
 */
class ReasonSpinnerListener implements AdapterView.OnItemSelectedListener {
    final CervicalSymptomsForm form;

    ReasonSpinnerListener(CervicalSymptomsForm form) {
        this.form = form;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Reapplies the chosen position to the spinner the form currently holds.
        form.reasonSpinner.setSelection(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
