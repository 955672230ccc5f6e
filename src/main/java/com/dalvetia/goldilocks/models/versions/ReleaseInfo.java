/*
 * Gson model of one release: release and version strings plus an array of cortex ids, formatted on
 * one line by toString.
 */
package com.dalvetia.goldilocks.models.versions;

import com.google.gson.annotations.SerializedName;

public class ReleaseInfo {
    @SerializedName("release")
    private String release;
    @SerializedName("version")
    private String version;
    @SerializedName("cortex_id")
    private long[] cortexIds;

    public String getRelease() {
        return release;
    }

    @Override
    public String toString() {
        String ret = "release " + release + " - version " + version + " cortex id";

        if (cortexIds != null) {
            // Ids are appended space-separated, so ids 3 and 7 give "... cortex id 3 7", and a
            // missing array leaves the text ending at "cortex id".
            for (int i = 0; i < cortexIds.length; i++) {
                ret = ret + " " + cortexIds[i];
            }
        }

        return ret;
    }
}
