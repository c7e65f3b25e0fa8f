/*
 * Holds a hypertension diagnosis for Jackson: the day of assessment, the chosen diagnosis as text
 * and whether a prescription is available.
 */
package org.daldanex.ncd.choaddtreatment.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * The hypertension diagnosis record (portal_health_record type 947). Null fields are left out of
 * the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HypertensionDiagnosisModel {

    /**
     * Written as dd-MM-yyyy in India time, so only the calendar day there survives.
     */
    @JsonProperty("assesDate")
    @JsonFormat(pattern = "dd-MM-yyyy", shape = JsonFormat.Shape.STRING, timezone = "Asia/Kolkata")
    private Date assessmentDate;

    /**
     * Kept as free text; no set of allowed values is checked here.
     */
    @JsonProperty("selectedDiagnosis")
    private String selectedDiagnosis;

    /**
     * A Boolean, not a boolean, so it has three states: null is left out, while false is written
     * as false.
     */
    @JsonProperty("prescriptionAvailable")
    private Boolean prescriptionAvailable;

    public Date getAssessmentDate() {
        return assessmentDate;
    }

    public void setAssessmentDate(Date assessmentDate) {
        this.assessmentDate = assessmentDate;
    }

    public String getSelectedDiagnosis() {
        return selectedDiagnosis;
    }

    public void setSelectedDiagnosis(String selectedDiagnosis) {
        this.selectedDiagnosis = selectedDiagnosis;
    }

    public Boolean getPrescriptionAvailable() {
        return prescriptionAvailable;
    }

    public void setPrescriptionAvailable(Boolean prescriptionAvailable) {
        this.prescriptionAvailable = prescriptionAvailable;
    }
}
