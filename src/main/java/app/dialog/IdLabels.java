/*
 * Exposes label strings as interface constants read from string resources through
 * MainActivity.getInstance2(). As static finals, each is resolved once, when the interface is
 * first initialized. They keep the text of the locale active at that moment, and MainActivity's
 * instance must already exist by then.
 */
package app.dialog;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;

public interface IdLabels {
    String aadharLabel  = MainActivity.getInstance2().getString(R.string.aadhar);
    String panLabel  = MainActivity.getInstance2().getString(R.string.pan);
    String voterIdLabel  = MainActivity.getInstance2().getString(R.string.voterID);
    String licenseLabel  = MainActivity.getInstance2().getString(R.string.license);
    String seccLabel  = MainActivity.getInstance2().getString(R.string.secc);
    String abhaLabel  = MainActivity.getInstance2().getString(R.string.abha);
    String nprLabel  = MainActivity.getInstance2().getString(R.string.npr);
    String quickEnrollmentLabel  = MainActivity.getInstance2().getString(R.string.quick_enrollment) + " " + MainActivity.getInstance2().getString(R.string.personal_id_asha);
    String healthIdLabel  = MainActivity.getInstance2().getString(R.string.label_indiv_HealthID);
    String anyOtherIdLabel  = MainActivity.getInstance2().getString(R.string.any_other_id);
    String otherLabel  = MainActivity.getInstance2().getString(R.string.other);
}
