/*
 * Listener for the re-screen reason spinner; each pick sets the form's spinner to that position,
 * and an empty selection is ignored.
 */
package app.alvarex;

import android.view.View;
import android.widget.AdapterView;

class RescreenReasonListener implements AdapterView.OnItemSelectedListener {
   final BreastSymptomsForm form;

    RescreenReasonListener(BreastSymptomsForm form) {
        this.form = form;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
       form.rescreenReasonSpinner.setSelection(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
