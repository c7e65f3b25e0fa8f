/*
 * JSON model of a diabetes examination for one encounter, made of two nested parts: a glucose test
 * section and a detailed foot, nerve and pulse section. The test section starts as an empty
 * object, so it can be filled in without a null check, while the detailed section stays null until
 * it is set. Every class here omits null fields, so an unset value is never written as null.
 */
package org.daldanex.ncd.choaddtreatment.model;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DiabetesExaminationModel {

    /**
     * Null by default, so with NON_NULL the "DtlExam" key is absent until a detailed examination
     * is set.
     */
    @JsonProperty("DtlExam")
    private DiabetesDetailExamination diabetesDetailExamination;

    /**
     * Starts as an empty instance; with no fields filled it is written as an empty object rather
     * than left out.
     */
    @JsonProperty("exam")
    private DiabetesExamination diabetesExamination = new DiabetesExamination();

    @JsonProperty("encounterId")
    private String encounterId;

    /**
     * The wire name comes from this annotation, not from the getVitalsEdited and setVitalsEdited
     * accessor names.
     */
    @JsonProperty("isVitalsEdited")
    private Boolean isVitalsEdited;

    public DiabetesDetailExamination getDiabetesDetailExamination() {
        return diabetesDetailExamination;
    }

    public DiabetesExamination getDiabetesExamination() {
        return diabetesExamination;
    }

    public String getEncounterId() {
        return encounterId;
    }

    public Boolean getVitalsEdited() {
        return isVitalsEdited;
    }

    public void setDiabetesDetailExamination(DiabetesDetailExamination diabetesDetailExamination) {
        this.diabetesDetailExamination = diabetesDetailExamination;
    }

    public void setDiabetesExamination(DiabetesExamination diabetesExamination) {
        this.diabetesExamination = diabetesExamination;
    }

    public void setEncounterId(String encounterId) {
        this.encounterId = encounterId;
    }

    public void setVitalsEdited(Boolean vitalsEdited) {
        isVitalsEdited = vitalsEdited;
    }


    /**
     * Detailed examination findings, each a boxed Boolean so that a finding not recorded stays
     * null and is omitted, distinct from an explicit false.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class DiabetesDetailExamination {
        @JsonProperty("ftCals")
        private Boolean feetCalluses;

        @JsonProperty("ftEde")
        private Boolean feetEdema;

        @JsonProperty("ftGang")
        private Boolean feetGangrene;

        @JsonProperty("ftInj")
        private Boolean feetInjuries;

        @JsonProperty("ftProVns")
        private Boolean feetProeminentViens;

        @JsonProperty("ftUlc")
        private Boolean feetUlcers;

        @JsonProperty("periNerSys")
        private Boolean peripheralNervousSystem;

        /**
         * The one text field in this section; it holds a string value rather than a yes or no
         * flag.
         */
        @JsonProperty("periPuls")
        private String peripheralPulses;

        @JsonProperty("rglrRhy")
        private Boolean regularRhythm;

        public Boolean getFeetCalluses() {
            return feetCalluses;
        }

        public Boolean getFeetEdema() {
            return feetEdema;
        }

        public Boolean getFeetGangrene() {
            return feetGangrene;
        }

        public Boolean getFeetInjuries() {
            return feetInjuries;
        }

        public Boolean getFeetProeminentViens() {
            return feetProeminentViens;
        }

        public Boolean getFeetUlcers() {
            return feetUlcers;
        }

        public Boolean getPeripheralNervousSystem() {
            return peripheralNervousSystem;
        }

        public String getPeripheralPulses() {
            return peripheralPulses;
        }

        public Boolean getRegularRhythm() {
            return regularRhythm;
        }

        public void setFeetCalluses(Boolean feetCalluses) {
            this.feetCalluses = feetCalluses;
        }

        public void setFeetEdema(Boolean feetEdema) {
            this.feetEdema = feetEdema;
        }

        public void setFeetGangrene(Boolean feetGangrene) {
            this.feetGangrene = feetGangrene;
        }

        public void setFeetInjuries(Boolean feetInjuries) {
            this.feetInjuries = feetInjuries;
        }

        public void setFeetProeminentViens(Boolean feetProeminentViens) {
            this.feetProeminentViens = feetProeminentViens;
        }

        public void setFeetUlcers(Boolean feetUlcers) {
            this.feetUlcers = feetUlcers;
        }

        public void setPeripheralNervousSystem(Boolean peripheralNervousSystem) {
            this.peripheralNervousSystem = peripheralNervousSystem;
        }

        public void setPeripheralPulses(String peripheralPulses) {
            this.peripheralPulses = peripheralPulses;
        }

        public void setRegularRhythm(Boolean regularRhythm) {
            this.regularRhythm = regularRhythm;
        }
    }

    /**
     * Blood glucose and HbA1c results with their test date, plus the method strings for the
     * post-prandial and random tests.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class DiabetesExamination {

        /**
         * Wire name is "assessDate" here but "assesDate" in BPVitals, so the two must not be
         * merged without changing one name.
         */
        @JsonProperty("assessDate")
        @JsonFormat(pattern = "dd-MM-yyyy", shape = JsonFormat.Shape.STRING, timezone = "Asia/Kolkata")
        private Date examDate;

        @JsonProperty("fbs")
        private Integer fastingBloodGlucose;

        /**
         * Float allows fractional HbA1c values such as 6.5, unlike the whole-number glucose
         * readings.
         */
        @JsonProperty("hba1c")
        private Float hba1c;

        /**
         * Method strings are kept as free text; the two are stored separately, one for each test.
         */
        @JsonProperty("mthdOfBldTstPpbgCapillaryVenous")
        private String mthdOfBldTstPpbgCapillaryVenous;

        @JsonProperty("mthdOfBldTstRbsCapillaryVenous")
        private String mthdOfBldTstRbsCapillaryVenous;

        @JsonProperty("ppbg")
        private Integer postPrandialBloodGlucose;

        @JsonProperty("rbs")
        private Integer randomBloodGlucose;

        public Date getExamDate() {
            return examDate;
        }

        public Integer getFastingBloodGlucose() {
            return fastingBloodGlucose;
        }

        public Float getHba1c() {
            return hba1c;
        }

        public String getMthdOfBldTstPpbgCapillaryVenous() {
            return mthdOfBldTstPpbgCapillaryVenous;
        }

        public String getMthdOfBldTstRbsCapillaryVenous() {
            return mthdOfBldTstRbsCapillaryVenous;
        }

        public Integer getPostPrandialBloodGlucose() {
            return postPrandialBloodGlucose;
        }

        public Integer getRandomBloodGlucose() {
            return randomBloodGlucose;
        }

        public void setExamDate(Date examDate) {
            this.examDate = examDate;
        }

        public void setFastingBloodGlucose(Integer fastingBloodGlucose) {
            this.fastingBloodGlucose = fastingBloodGlucose;
        }

        public void setHba1c(Float hba1c) {
            this.hba1c = hba1c;
        }

        public void setMthdOfBldTstPpbgCapillaryVenous(String mthdOfBldTstPpbgCapillaryVenous) {
            this.mthdOfBldTstPpbgCapillaryVenous = mthdOfBldTstPpbgCapillaryVenous;
        }

        public void setMthdOfBldTstRbsCapillaryVenous(String mthdOfBldTstRbsCapillaryVenous) {
            this.mthdOfBldTstRbsCapillaryVenous = mthdOfBldTstRbsCapillaryVenous;
        }

        public void setPostPrandialBloodGlucose(Integer postPrandialBloodGlucose) {
            this.postPrandialBloodGlucose = postPrandialBloodGlucose;
        }

        public void setRandomBloodGlucose(Integer randomBloodGlucose) {
            this.randomBloodGlucose = randomBloodGlucose;
        }
    }

}
