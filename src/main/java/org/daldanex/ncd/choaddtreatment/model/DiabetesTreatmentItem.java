/*
 * Holds one diabetes treatment for Jackson. Each field has a fixed JSON key and null fields are
 * left out. The treatment date is written as a day only, while treatDateWithTimeStamp has no
 * pattern of its own and follows the mapper's default date handling.
 */
package org.daldanex.ncd.choaddtreatment.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

/**
 * One diabetes treatment: where and when it was given, the RBS it rests on, the diagnosis and the
 * medicine course.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DiabetesTreatmentItem {

    /**
     * A primitive, so it is never null and always written; it reads false until set.
     */
    @JsonProperty("isProtocolOverriden")
    private boolean protocolOverriden;

    @JsonProperty("facility")
    private String facility;

    /**
     * Written as dd-MM-yyyy in India time, dropping the time of day; an instant at 01:00 IST is
     * 19:30 UTC on the day before, yet it is written with the IST day.
     */
    @JsonProperty("treatDate")
    @JsonFormat(pattern = "dd-MM-yyyy", shape = JsonFormat.Shape.STRING, timezone = "Asia/Kolkata")
    private Date treatDate;

    /**
     * Left out of the JSON until a reading is set.
     */
    @JsonProperty("rbs")
    private Integer randomBloodGlucose;

    /** The moment of saving, with its time of day. */
    @JsonProperty("treatDateWithTimeStamp")
    private Date treatDateWithTimeStamp;

    @JsonProperty("diagnosis")
    private DiabetesDiagnosisModel diabetesDiagnosisModel;

    /**
     * A null list is left out, but an empty list is still written as [].
     */
    @JsonProperty("selectedMedicinesCourse")
    private List<MedicineModel> selectedMedicinesCourse;

    public boolean isProtocolOverriden() {
        return protocolOverriden;
    }

    public void setProtocolOverriden(boolean protocolOverriden) {
        this.protocolOverriden = protocolOverriden;
    }

    public String getFacility() {
        return facility;
    }

    public void setFacility(String facility) {
        this.facility = facility;
    }

    public Date getTreatDate() {
        return treatDate;
    }

    public void setTreatDate(Date treatDate) {
        this.treatDate = treatDate;
    }

    public Integer getRandomBloodGlucose() {
        return randomBloodGlucose;
    }

    public void setRandomBloodGlucose(Integer randomBloodGlucose) {
        this.randomBloodGlucose = randomBloodGlucose;
    }

    public Date getTreatDateWithTimeStamp() {
        return treatDateWithTimeStamp;
    }

    public void setTreatDateWithTimeStamp(Date treatDateWithTimeStamp) {
        this.treatDateWithTimeStamp = treatDateWithTimeStamp;
    }

    public DiabetesDiagnosisModel getDiabetesDiagnosisModel() {
        return diabetesDiagnosisModel;
    }

    public void setDiabetesDiagnosisModel(DiabetesDiagnosisModel diabetesDiagnosisModel) {
        this.diabetesDiagnosisModel = diabetesDiagnosisModel;
    }

    public List<MedicineModel> getSelectedMedicinesCourse() {
        return selectedMedicinesCourse;
    }

    public void setSelectedMedicinesCourse(List<MedicineModel> selectedMedicinesCourse) {
        this.selectedMedicinesCourse = selectedMedicinesCourse;
    }
}
