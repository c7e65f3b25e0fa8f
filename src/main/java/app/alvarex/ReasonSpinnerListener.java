package app.alvarex;

import android.view.View;
import android.widget.AdapterView;

/**
 * Keeps the spinner on the item the user picked; onRescreenReasonSubmit reads that selection when
 * the dialog is submitted.
 */
class ReasonSpinnerListener implements AdapterView.OnItemSelectedListener {
    final OralSymptomsScreen screen;
    ReasonSpinnerListener(OralSymptomsScreen screen){
        this.screen = screen;
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
        screen.reasonSpinner.setSelection(i);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
