/*
 * Holds the BP examination of a visit for Jackson: an encounter id, a flag for edited vitals and
 * an exam part, created with the object, that holds the readings.
 */
package org.daldanex.ncd.choaddtreatment.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * The hypertension examination record (portal_health_record type 946): the BP readings of the
 * visit. Null fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HypertensionExaminationModel {

    /**
     * Created with the model and given no setter; callers fill the instance from
     * getHypertensionExamination, and it is written even when untouched.
     */
    @JsonProperty("exam")
    private HypertensionExamination hypertensionExamination = new HypertensionExamination();

    @JsonProperty("encounterId")
    private String encounterId;

    /**
     * A primitive, so it is always written and reads false until set.
     */
    @JsonProperty("isVitalsEdited")
    private boolean vitalsEdited;

    public HypertensionExamination getHypertensionExamination() {
        return hypertensionExamination;
    }

    public String getEncounterId() {
        return encounterId;
    }

    public void setEncounterId(String encounterId) {
        this.encounterId = encounterId;
    }

    public boolean isVitalsEdited() {
        return vitalsEdited;
    }

    public void setVitalsEdited(boolean vitalsEdited) {
        this.vitalsEdited = vitalsEdited;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class HypertensionExamination {

        /**
         * The key is spelled assesDate; the date goes out as dd-MM-yyyy in India time, without the
         * time of day.
         */
        @JsonProperty("assesDate")
        @JsonFormat(pattern = "dd-MM-yyyy", shape = JsonFormat.Shape.STRING, timezone = "Asia/Kolkata")
        private Date assessmentDate;

        /**
         * Integers, so a reading never entered is left out rather than written as 0.
         */
        @JsonProperty("sys")
        private Integer systolic;

        @JsonProperty("diast")
        private Integer diastolic;

        /** Kept as the text entered. */
        @JsonProperty("heartRate")
        private String heartRate;

        public Date getAssessmentDate() {
            return assessmentDate;
        }

        public void setAssessmentDate(Date assessmentDate) {
            this.assessmentDate = assessmentDate;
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

        /**
         * Heart rate stays text here, while HypertensionTreatmentItem keeps it as an Integer, so
         * copying one to the other needs a parse.
         */
        public String getHeartRate() {
            return heartRate;
        }

        public void setHeartRate(String heartRate) {
            this.heartRate = heartRate;
        }
    }
}
