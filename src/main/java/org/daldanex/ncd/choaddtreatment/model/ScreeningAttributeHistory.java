package org.daldanex.ncd.choaddtreatment.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * What a screening row keeps in attribute_history about its treatment: whether it follows the
 * protocol, the diagnosis stage and the medicine course. Null fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScreeningAttributeHistory {

    @JsonProperty("isTreatmentOnProtocol")
    private boolean treatmentOnProtocol;

    @JsonProperty("diagnosisStage")
    private Integer diagnosisStage;

    @JsonProperty("medicineModels")
    private List<MedicineModel> medicineModels;

    public boolean isTreatmentOnProtocol() {
        return treatmentOnProtocol;
    }

    public void setTreatmentOnProtocol(boolean treatmentOnProtocol) {
        this.treatmentOnProtocol = treatmentOnProtocol;
    }

    public Integer getDiagnosisStage() {
        return diagnosisStage;
    }

    public void setDiagnosisStage(Integer diagnosisStage) {
        this.diagnosisStage = diagnosisStage;
    }

    public void setMedicineModels(List<MedicineModel> medicineModels) {
        this.medicineModels = medicineModels;
    }
}
