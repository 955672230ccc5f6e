/*
 * Immutable request body pairing a regulatory domain with the electronic-id flag. It has no
 * getters, so its fields are read only when Gson serializes it.
 */
package com.dalvetia.goldilocks.models.regulatory;

import com.google.gson.annotations.SerializedName;

public final class RegulatoryRequest {
    @SerializedName("regulatory_domain")
    private final RegulatoryDomain regulatoryDomain;

    @SerializedName("electronic_id_enabled")
    private final Boolean electronicIdEnabled;

    public RegulatoryRequest(RegulatoryDomain regulatoryDomain, Boolean electronicIdEnabled) {
        this.regulatoryDomain = regulatoryDomain;
        this.electronicIdEnabled = electronicIdEnabled;
    }

}
