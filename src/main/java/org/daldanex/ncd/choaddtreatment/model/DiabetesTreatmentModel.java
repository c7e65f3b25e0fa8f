/*
 * Wraps one diabetes treatment record for Jackson: the encounter id plus three parts created with
 * the object.
 */
package org.daldanex.ncd.choaddtreatment.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The diabetes treatment record (portal_health_record type 948). Its parts are created up front,
 * so the getters return objects to fill.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DiabetesTreatmentModel {

    /**
     * Left out of the JSON while unset.
     */
    @JsonProperty("encounterId")
    private String encounterId;

    /**
     * These parts have no setter, so callers fill the instance the getter returns; an untouched
     * part is still written because it is not null.
     */
    @JsonProperty("treatment")
    private DiabetesTreatment diabetesTreatment = new DiabetesTreatment();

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

    public DiabetesTreatment getDiabetesTreatment() {
        return diabetesTreatment;
    }

    public TreatmentAttestation getTreatmentAttestation() {
        return treatmentAttestation;
    }

    public TreatmentFiles getTreatmentFiles() {
        return treatmentFiles;
    }
}
