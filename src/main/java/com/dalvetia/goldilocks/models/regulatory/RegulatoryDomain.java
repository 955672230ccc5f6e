/*
 * Regulatory domains as JSON strings, each mapped to its own constant name.
 */
package com.dalvetia.goldilocks.models.regulatory;

import com.google.gson.annotations.SerializedName;

public enum RegulatoryDomain {
    @SerializedName("FCC")
    FCC,
    @SerializedName("CE")
    CE
}
