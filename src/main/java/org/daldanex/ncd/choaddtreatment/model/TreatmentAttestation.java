/*
 * Holds the tele-consultation declaration for Jackson, leaving out any field not set.
 */
package org.daldanex.ncd.choaddtreatment.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The declaration that the treatment follows a doctor's tele-consultation, with the doctor's name,
 * reference number and facility level (a FacilityType id, or 0 when none was chosen).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TreatmentAttestation {

    /**
     * A Boolean: left out while null, and written as false once set false.
     */
    @JsonProperty("declaration")
    private Boolean declaration;

    /**
     * Free text; nothing here checks that a doctor or reference number is given.
     */
    @JsonProperty("doctorConsulted")
    private String doctorConsulted;

    @JsonProperty("referenceNumber")
    private String referenceNumber;

    /**
     * An Integer: a 0 for no facility chosen is still written, because only null is left out.
     */
    @JsonProperty("doctorFacility")
    private Integer doctorFacility;

    public Boolean getDeclaration() {
        return declaration;
    }

    public void setDeclaration(Boolean declaration) {
        this.declaration = declaration;
    }

    public String getDoctorConsulted() {
        return doctorConsulted;
    }

    public void setDoctorConsulted(String doctorConsulted) {
        this.doctorConsulted = doctorConsulted;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public Integer getDoctorFacility() {
        return doctorFacility;
    }

    public void setDoctorFacility(Integer doctorFacility) {
        this.doctorFacility = doctorFacility;
    }
}
