/*
 * JSON model that wraps a single treatment item under the "reviewIn" key, omitting null fields.
 */
package org.daldanex.ncd.choaddtreatment.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DiabetesTreatment {
    @JsonProperty("reviewIn")
    private DiabetesTreatmentItem diabetesTreatmentItem = new DiabetesTreatmentItem();

    public DiabetesTreatmentItem getDiabetesTreatmentItem() {
        return diabetesTreatmentItem;
    }

    public void setDiabetesTreatmentItem(DiabetesTreatmentItem diabetesTreatmentItem) {
        this.diabetesTreatmentItem = diabetesTreatmentItem;
    }
}
