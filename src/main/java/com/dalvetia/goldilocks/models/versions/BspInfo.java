/*
 * Gson model of board support package version strings. toString prints all three for logs and
 * labels the release field "maintenance release", while only release has a getter.
 */
package com.dalvetia.goldilocks.models.versions;

import com.google.gson.annotations.SerializedName;

public final class BspInfo {
    @SerializedName("release")
    private String release;
    @SerializedName("barebox")
    private String barebox;
    @SerializedName("maintenance")
    private String maintenance;

    @Override
    public String toString() {
        return "BSP: barebox " + barebox + " maintenance " + maintenance + " maintenance release " + release;
    }

    public String getRelease() {
        return release;
    }
}
