package app.home;

import com.google.gson.annotations.SerializedName;

/**
 * One screening row of an individual, read by Gson from the screening query's columns: the
 * screening type (100 oral, 200 breast, 300 cervical, 500 hypertension, 600 diabetes) and the
 * status label of its workflow action.
 */
public class ScreeningStatus {
    @SerializedName("screening_type_id")
    private int code;

    @SerializedName("tablet_status")
    private String label;

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
