/*
 * Holds one medicine line of a course for Jackson, with each field under a fixed key and unset
 * fields left out.
 */
package org.daldanex.ncd.choaddtreatment.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One medicine of a treatment course, as written into the treatment record and the screening's
 * attribute history. Null fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MedicineModel {

    /**
     * Free text naming the condition the medicine is for; no allowed values are checked here.
     */
    @JsonProperty("condition")
    private String condition;

    @JsonProperty("name")
    private String name;

    /**
     * Integers, so an unset quantity or duration is left out of the JSON instead of being written
     * as 0.
     */
    @JsonProperty("quantity")
    private Integer quantity;

    /**
     * Kept as the text given; nothing here relates it to quantity or duration.
     */
    @JsonProperty("frequency")
    private String frequency;

    /** In days. */
    @JsonProperty("duration")
    private Integer duration;

    /**
     * Left out when null; an empty string is still written.
     */
    @JsonProperty("specialInstructions")
    private String specialInstructions;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getSpecialInstructions() {
        return specialInstructions;
    }

    public void setSpecialInstructions(String specialInstructions) {
        this.specialInstructions = specialInstructions;
    }
}
