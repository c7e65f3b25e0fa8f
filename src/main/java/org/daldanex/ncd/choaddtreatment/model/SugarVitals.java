/*
 * Holds a blood sugar reading and the day it was taken, for Jackson.
 */
package org.daldanex.ncd.choaddtreatment.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * The blood sugar vitals (portal_health_record type 940), beside BPVitals. Null fields are left
 * out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SugarVitals {

    /**
     * Written as dd-MM-yyyy in India time, keeping only the day.
     */
    @JsonProperty("assesDate")
    @JsonFormat(pattern = "dd-MM-yyyy", shape = JsonFormat.Shape.STRING, timezone = "Asia/Kolkata")
    private Date assessmentDate;

    /**
     * The key is rndBldGlc; an Integer, so an unset reading is left out rather than written as 0.
     */
    @JsonProperty("rndBldGlc")
    private Integer randomBloodGlucose;

    public Date getAssessmentDate() {
        return assessmentDate;
    }

    public void setAssessmentDate(Date assessmentDate) {
        this.assessmentDate = assessmentDate;
    }

    public Integer getRandomBloodGlucose() {
        return randomBloodGlucose;
    }

    public void setRandomBloodGlucose(Integer randomBloodGlucose) {
        this.randomBloodGlucose = randomBloodGlucose;
    }
}
