package com.dalvetia.goldilocks.models.saf;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of a SAF document's "access" list: a link type of the drone (such as "3g" or
 * "wifi_5mhz") and the IP address it is reached at over that link.
 */
public final class SafAccess {
    @SerializedName("type")
    private String type;
    @SerializedName("ip_address")
    private String ipAddress;

    /**
     * The link type, compared exactly by SafDocument's find methods.
     */
    public String getType() {
        return type;
    }

    /**
     * The IP address of the drone on this link.
     */
    public String getIpAddress() {
        return ipAddress;
    }
}
