/*
 * Holds the hypertension treatment record for Jackson. The top level carries the encounter id and
 * three parts created with the object. HypertensionTreatmentItem holds the place, day, vitals,
 * save moment and medicine course, and it nests a HypertensionDiagnosis with its own day and
 * result. Parts without setters are filled through their getters.
 */
package org.daldanex.ncd.choaddtreatment.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

/**
 * The hypertension treatment record (portal_health_record type 948). Its parts are created up
 * front, so the getters return objects to fill.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HypertensionTreatment {

    @JsonProperty("encounterId")
    private String encounterId;

    /**
     * Created with the record and given no setter; the item the getter returns is the one written,
     * so fill it in place.
     */
    @JsonProperty("treatment")
    private HypertensionTreatmentItem hypertensionTreatmentItem = new HypertensionTreatmentItem();

    @JsonProperty("treatmentAttestation")
    private TreatmentAttestation treatmentAttestation = new TreatmentAttestation();

    @JsonProperty("treatmentFiles")
    private TreatmentFiles treatmentFiles = new TreatmentFiles();

    public String getEncounterId() {
        return encounterId;
    }

    public void setEncounterId(String encounterId) {
        this.encounterId = encounterId;
    }

    public HypertensionTreatmentItem getHypertensionTreatmentItem() {
        return hypertensionTreatmentItem;
    }

    public TreatmentAttestation getTreatmentAttestation() {
        return treatmentAttestation;
    }

    public TreatmentFiles getTreatmentFiles() {
        return treatmentFiles;
    }

    /**
     * Null fields of the item are left out. Its diagnosis part starts non-null and has no setter,
     * so it is written even if nothing was set on it.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class HypertensionTreatmentItem {

        @JsonProperty("facility")
        private String facility;

        /**
         * Written as dd-MM-yyyy in India time; unlike treatDateWithTimeStamp, it keeps no time of
         * day.
         */
        @JsonProperty("treatDate")
        @JsonFormat(pattern = "dd-MM-yyyy", shape = JsonFormat.Shape.STRING, timezone = "Asia/Kolkata")
        private Date treatDate;

        @JsonProperty("sys")
        private Integer systolic;

        @JsonProperty("diast")
        private Integer diastolic;

        /**
         * An Integer here, unlike the text heart rate in HypertensionExaminationModel; a missing
         * value is left out, not written as 0.
         */
        @JsonProperty("heartRate")
        private Integer heartRate;

        /** Epoch milliseconds of the moment of saving. */
        @JsonProperty("treatDateWithTimeStamp")
        private Long treatDateWithTimeStamp;

        @JsonProperty("diagnosis")
        private HypertensionDiagnosis hypertensionDiagnosis = new HypertensionDiagnosis();

        /**
         * A null course is left out; an empty list is still written as [].
         */
        @JsonProperty("selectedMedicinesCourse")
        private List<MedicineModel> selectedMedicinesCourse;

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

        public Integer getSystolic() {
            return systolic;
        }

        public void setSystolic(Integer systolic) {
            this.systolic = systolic;
        }

        public Integer getDiastolic() {
            return diastolic;
        }

        public void setDiastolic(Integer diastolic) {
            this.diastolic = diastolic;
        }

        public Integer getHeartRate() {
            return heartRate;
        }

        public void setHeartRate(Integer heartRate) {
            this.heartRate = heartRate;
        }

        /**
         * A plain Long, so no date pattern applies and the number is written as it stands, unlike
         * the Date field of the same name in DiabetesTreatmentItem.
         */
        public Long getTreatDateWithTimeStamp() {
            return treatDateWithTimeStamp;
        }

        public void setTreatDateWithTimeStamp(Long treatDateWithTimeStamp) {
            this.treatDateWithTimeStamp = treatDateWithTimeStamp;
        }

        public HypertensionDiagnosis getHypertensionDiagnosis() {
            return hypertensionDiagnosis;
        }

        public List<MedicineModel> getSelectedMedicinesCourse() {
            return selectedMedicinesCourse;
        }

        public void setSelectedMedicinesCourse(List<MedicineModel> selectedMedicinesCourse) {
            this.selectedMedicinesCourse = selectedMedicinesCourse;
        }
    }

    /**
     * Null fields are left out, so a diagnosis with neither date nor result is written as an empty
     * object.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class HypertensionDiagnosis {

        /**
         * Its own day, written as dd-MM-yyyy in India time, which may differ from the treatment
         * day.
         */
        @JsonProperty("date")
        @JsonFormat(pattern = "dd-MM-yyyy", shape = JsonFormat.Shape.STRING, timezone = "Asia/Kolkata")
        private Date date;

        @JsonProperty("diagnosisResult")
        private String diagnosisResult;

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public String getDiagnosisResult() {
            return diagnosisResult;
        }

        public void setDiagnosisResult(String diagnosisResult) {
            this.diagnosisResult = diagnosisResult;
        }
    }
}
