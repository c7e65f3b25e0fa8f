package app.util;

import android.os.Bundle;

import org.daldanex.ncd.anm.MainActivity;

/**
 * Opens a report or search row on the patient screen (MainActivity screen 5) as a follow-up: the
 * keys are those PatientLandingFragment reads.
 */
public class PatientOpener {

    public static void open(String individualId, String disease, String followUpKey, String group,
                            String action, int type, int workflowId) {
        Bundle args = new Bundle();
        args.putString("cphm_id", individualId);
        args.putBoolean("followup", true);
        args.putString("followDisease", disease);
        args.putString("followKey", followUpKey);
        args.putString("followAction", action);
        args.putInt("type", type);
        MainActivity.getInstance2().navigateTo(MainActivity.INDIVIDUAL, args);
    }
}
