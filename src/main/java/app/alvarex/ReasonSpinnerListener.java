/*
 * Serves either an OralSymptomsScreen or a CervicalSymptomsForm, with the other left null, and on
 * each selection sets that owner's reasonSpinner to the chosen position.
 */
package app.alvarex;

import android.view.View;
import android.widget.AdapterView;

class ReasonSpinnerListener implements AdapterView.OnItemSelectedListener {
    final OralSymptomsScreen screen;
    final CervicalSymptomsForm form;
    ReasonSpinnerListener(OralSymptomsScreen screen){
        this.screen = screen;
        this.form = null;
    }

    ReasonSpinnerListener(CervicalSymptomsForm form) {
        this.screen = null;
        this.form = form;
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
        // Position i is applied to the owner's spinner, the one firing this event.
        if (screen != null) screen.reasonSpinner.setSelection(i);
        else form.reasonSpinner.setSelection(i);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
