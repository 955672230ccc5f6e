/*
 * Groups the release information of the AP, system and secure components with the BSP info, as
 * Gson reads them from the "ap", "system", "secure" and "bsp" keys.
 */
package com.dalvetia.goldilocks.models.versions;

import com.google.gson.annotations.SerializedName;

public class SystemVersions {
    @SerializedName("ap")
    private ReleaseInfo ap;
    @SerializedName("system")
    private ReleaseInfo system;
    @SerializedName("secure")
    private ReleaseInfo secure;
    @SerializedName("bsp")
    private BspInfo bsp;

    public String getSystemVersion() {
        // The system version is the release string of the "system" entry, not its version string.
        return system.getRelease();
    }

    public String getBspRelease() {
        return bsp.getRelease();
    }

    @Override
    public String toString() {
        // The log line lists AP, SEC, System and BSP in that order, joined by " --- ".
        return "AP " + ap.toString()
                + " --- "
                + "SEC " + secure.toString()
                + " --- "
                + "System " + system.toString()
                + " --- " + bsp.toString();
    }
}
