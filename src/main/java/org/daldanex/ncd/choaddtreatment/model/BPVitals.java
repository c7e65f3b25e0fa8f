/*
 * JSON model of one blood pressure reading with heart rate, mapped to short wire names through
 * Jackson annotations. Null fields are left out when written.
 */
package org.daldanex.ncd.choaddtreatment.model;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Because of NON_NULL, an unset field is absent from the output rather than written as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BPVitals {
    /**
     * Written and read as a day-month-year string such as "05-03-2024" in the Asia/Kolkata zone,
     * so the time of day is dropped.
     */
    @JsonProperty("assesDate")
    @JsonFormat(pattern = "dd-MM-yyyy", shape = JsonFormat.Shape.STRING, timezone = "Asia/Kolkata")
    private Date assessmentDate;

    /**
     * The boxed Integer lets a missing reading stay null and be omitted, whereas an int would send
     * 0.
     */
    @JsonProperty("diast")
    private Integer diastolic;

    @JsonProperty("heartRate")
    private Integer heartRate;

    @JsonProperty("savelinkId")
    private Long savelinkId;

    @JsonProperty("sys")
    private Integer systolic;

    @JsonProperty("vitalsSourceType")
    private Integer vitalsSourceType;

    public Date getAssessmentDate() {
        return assessmentDate;
    }

    public Integer getDiastolic() {
        return diastolic;
    }

    public Integer getHeartRate() {
        return heartRate;
    }

    public Long getSavelinkId() {
        return savelinkId;
    }

    public Integer getSystolic() {
        return systolic;
    }

    public Integer getVitalsSourceType() {
        return vitalsSourceType;
    }

    public void setAssessmentDate(Date assessmentDate) {
        this.assessmentDate = assessmentDate;
    }

    public void setDiastolic(Integer diastolic) {
        this.diastolic = diastolic;
    }

    public void setHeartRate(Integer heartRate) {
        this.heartRate = heartRate;
    }

    public void setSavelinkId(Long savelinkId) {
        this.savelinkId = savelinkId;
    }

    public void setSystolic(Integer systolic) {
        this.systolic = systolic;
    }

    public void setVitalsSourceType(Integer vitalsSourceType) {
        this.vitalsSourceType = vitalsSourceType;
    }
}
