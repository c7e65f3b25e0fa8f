package app.general;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import org.daldanex.ncd.anm.staging.R;

import app.help.PatientLandingFragment;

/**
 * One medicine row of a prescription: the medicine (from the patient screen's medicine list),
 * its frequency and duration. createRow gives the general-disease row (with an instruction),
 * inflateRow the follow-up row (with the quantity given and the prescription capture controls,
 * hidden until the screen shows them).
 */
public class MedicineRowView {

    private final Context context;

    public MedicineRowView(Context context) {
        this.context = context;
    }

    public View createRow() {
        View row = LayoutInflater.from(context).inflate(R.layout.general_medicine_row, null, false);
        fill(row.findViewById(R.id.general_medicine_name), row.findViewById(R.id.general_medicine_frequency));
        ((Spinner) row.findViewById(R.id.general_medicine_instruction)).setAdapter(
                ArrayAdapter.createFromResource(context, R.array.medicine_instruction_array, R.layout.spinner_textview));
        return row;
    }

    public View inflateRow() {
        View row = LayoutInflater.from(context).inflate(R.layout.medicine_row, null, false);
        fill(row.findViewById(R.id.medicine_name), row.findViewById(R.id.spinner_managment_timing));
        return row;
    }

    private void fill(Spinner name, Spinner frequency) {
        ArrayAdapter<String> names = new ArrayAdapter<>(context, R.layout.spinner_textview);
        names.add("--Select--");
        String[] medicineNames = PatientLandingFragment.getInstance() == null ? null
                : PatientLandingFragment.getInstance().getMedicineNames();
        if (medicineNames != null) {
            names.addAll(medicineNames);
        }
        name.setAdapter(names);
        frequency.setAdapter(ArrayAdapter.createFromResource(context, R.array.medicine_frequency_array, R.layout.spinner_textview));
    }
}
