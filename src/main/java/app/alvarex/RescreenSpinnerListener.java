/*
 * Attached to the diabetes form's rescreen-reason spinner when Yes is picked; it writes each
 * chosen position back to the form's package-visible spinner field.
 */
package app.alvarex;

import android.view.View;
import android.widget.AdapterView;

/**
 * Forwards the selected position to the host form's rescreen-reason spinner.
 */
class RescreenSpinnerListener implements AdapterView.OnItemSelectedListener {
    private final DiabetesScreeningForm form;

    RescreenSpinnerListener(DiabetesScreeningForm form) {
        this.form = form;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        form.rescreenReasonSpinner.setSelection(i);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
