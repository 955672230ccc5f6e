/*
 * Gson-mapped description of one downloadable release file; version data is parsed from the file
 * name by ReleasePatterns.APK_NAME_PATTERN through a Matcher built on first use.
 */
package com.dalvetia.goldilocks.models.release;

import com.dalvetia.goldilocks.updates.ReleasePatterns;
import com.google.gson.annotations.SerializedName;

import java.util.regex.Matcher;

public class ReleaseAsset {
    @SerializedName("digest_url")
    private String digest_url = "";
    @SerializedName("url")
    private String downloadUrl = "";
    @SerializedName("filename")
    private String fileName = "";
    @SerializedName("has_digest")
    private boolean hasDigest = false;
    @SerializedName("digest")
    private String digest = "";
    @SerializedName("size")
    private long size = 0;

    /**
     * Transient, so Gson skips it; it is built only after deserialization has set fileName.
     */
    private transient Matcher versionMatcher = null;

    public String getDigest() {
        return digest;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean matchesVersion() {
        // Requires the whole name to match and the pattern to have exactly two groups.
        return getVersionMatcher().matches() && getVersionMatcher().groupCount() == 2;
    }

    /**
     * Returns 0 when the name does not match or group 2 is not a valid int; a captured "120" gives
     * 120.
     */
    public int getBuildNumber() {
        int number = 0;
        if (matchesVersion()) {
            try {
                number = Integer.valueOf(getVersionMatcher().group(2));
            } catch (NumberFormatException exception) {
                // Ignored
            }
        }
        return number;
    }

    public String getVersionLabel() {
        // Call only after matchesVersion returned true, because group throws IllegalStateException
        // until a match has succeeded. A group that took no part in the match gives null, which is
        // returned as an empty string.
        String version = getVersionMatcher().group(1);
        return version == null ? "" : version;
    }

    private Matcher getVersionMatcher() {
        if (versionMatcher == null) {
            versionMatcher = ReleasePatterns.APK_NAME_PATTERN.matcher(getFileName());
        }
        return versionMatcher;
    }

    @Override
    public String toString() {
        return fileName + " (" + downloadUrl + ")";
    }
}
