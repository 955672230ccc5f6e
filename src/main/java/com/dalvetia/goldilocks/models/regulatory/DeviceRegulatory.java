/*
 * Gson model of a device's regulatory settings as received: system name, regulatory domain,
 * electronic-id flag and electronic id, all exposed through getters only.
 */
package com.dalvetia.goldilocks.models.regulatory;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public final class DeviceRegulatory {
    @SerializedName("system_name")
    private String systemName;

    @SerializedName("regulatory_domain")
    private RegulatoryDomain regulatoryDomain;

    /**
     * Read through ElectronicIdAdapter, so a present value must be a JSON boolean, while an absent
     * key leaves the field null.
     */
    @SerializedName("electronic_id_enabled")
    @JsonAdapter(ElectronicIdAdapter.class)
    private Boolean electronicIdEnabled;

    @SerializedName("electronic_id")
    private String electronicId;

    public RegulatoryDomain getRegulatoryDomain() {
        return regulatoryDomain;
    }

    public String getSystemName() {
        return systemName;
    }

    public Boolean getElectronicIdEnabled() {
        return electronicIdEnabled;
    }

    public String getElectronicId() {
        return electronicId;
    }
}
