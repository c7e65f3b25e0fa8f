/*
 * Records which of diabetes and hypertension the patient is known to have, and the source of each,
 * for Jackson to write.
 */
package org.daldanex.ncd.choaddtreatment.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The patient's known conditions (portal_health_record type 921) and where each was learnt. A
 * condition never set is left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PatientHistory {

    /**
     * A Boolean with three states: if never set, the key is left out; setDiabetes(false) writes
     * "diabetes": false.
     */
    @JsonProperty("diabetes")
    private Boolean diabetes;

    @JsonProperty("diabetesHistorySource")
    private String diabetesHistorySource;

    @JsonProperty("hypertension")
    private Boolean hypertension;

    @JsonProperty("hypertensionHistorySource")
    private String hypertensionHistorySource;

    /**
     * Only setters exist; Jackson reads the annotated fields directly when writing.
     */
    public void setDiabetes(Boolean diabetes) {
        this.diabetes = diabetes;
    }

    public void setDiabetesHistorySource(String diabetesHistorySource) {
        this.diabetesHistorySource = diabetesHistorySource;
    }

    public void setHypertension(Boolean hypertension) {
        this.hypertension = hypertension;
    }

    public void setHypertensionHistorySource(String hypertensionHistorySource) {
        this.hypertensionHistorySource = hypertensionHistorySource;
    }
}
