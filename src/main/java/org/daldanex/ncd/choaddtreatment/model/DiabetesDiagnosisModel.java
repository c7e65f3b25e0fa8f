/*
 * JSON model of a diabetes diagnosis record for an encounter: a comment, a day-month-year date,
 * glycaemic control, a prescription flag and the recommended and selected diagnoses. Fields are
 * mapped by explicit Jackson names, and null fields are omitted on output.
 */
package org.daldanex.ncd.choaddtreatment.model;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DiabetesDiagnosisModel {

    @JsonProperty("comment")
    private String comment;

    /**
     * Uses the same day-month-year pattern and Asia/Kolkata zone as the other models in this
     * package, so any time of day is dropped.
     */
    @JsonProperty("date")
    @JsonFormat(pattern = "dd-MM-yyyy", shape = JsonFormat.Shape.STRING, timezone = "Asia/Kolkata")
    private Date date;

    @JsonProperty("encounterId")
    private String encounterId;

    @JsonProperty("glycaemicControl")
    private String glycaemicControl;

    /**
     * Public, unlike the other fields, so code can set it directly as well as through its setter.
     */
    @JsonProperty("prescriptionAvailable")
    public Boolean prescriptionAvailable;

    /**
     * The wire name keeps this spelling, so renaming the JSON property would break matching with
     * existing payloads.
     */
    @JsonProperty("recomendedDiagnosis")
    private String recomendedDiagnosis;

    @JsonProperty("selectedDiagnosis")
    private String selectedDiagnosis;

    public String getComment() {
        return comment;
    }

    public Date getDate() {
        return date;
    }

    public String getEncounterId() {
        return encounterId;
    }

    public String getGlycaemicControl() {
        return glycaemicControl;
    }

    public Boolean getPrescriptionAvailable() {
        return prescriptionAvailable;
    }

    public String getRecomendedDiagnosis() {
        return recomendedDiagnosis;
    }

    public String getSelectedDiagnosis() {
        return selectedDiagnosis;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setEncounterId(String encounterId) {
        this.encounterId = encounterId;
    }

    public void setGlycaemicControl(String glycaemicControl) {
        this.glycaemicControl = glycaemicControl;
    }

    public void setPrescriptionAvailable(Boolean prescriptionAvailable) {
        this.prescriptionAvailable = prescriptionAvailable;
    }

    public void setRecomendedDiagnosis(String recomendedDiagnosis) {
        this.recomendedDiagnosis = recomendedDiagnosis;
    }

    public void setSelectedDiagnosis(String selectedDiagnosis) {
        this.selectedDiagnosis = selectedDiagnosis;
    }
}
