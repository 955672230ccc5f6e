/*
 * Gson model of a SAF file: header strings, system name, part and serial numbers and a list of
 * access entries. Identity rests on the system name alone, and SafRepository also uses that name
 * for the file it stores the document in. The document offers lookups for its 3G and wifi access
 * entries and builds the parts used when binding.
 */
package com.dalvetia.goldilocks.models.saf;

import com.dalvetia.goldilocks.models.data.saf.SafParts;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class SafDocument {
    @SerializedName("version")
    private String version;
    @SerializedName("creation_author")
    private String creationAuthor;
    @SerializedName("creation_date")
    private String creationDate;
    @SerializedName("description")
    private String description;
    @SerializedName("system_usage")
    private String systemUsage;
    @SerializedName("system_name")
    private String systemName;
    @SerializedName("part_number")
    private String partNumber;
    @SerializedName("serial_number")
    private String serialNumber;
    /**
     * Access entries in file order, where the find methods return the first entry whose type
     * matches.
     */
    @SerializedName("access")
    private List<SafAccess> accessList;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SafDocument that = (SafDocument) o;

        return systemName != null ? systemName.equals(that.systemName) : that.systemName == null;

    }

    @Override
    public int hashCode() {
        // Hashes only the system name, using 0 for null, so that the hash agrees with equals.
        return systemName != null ? systemName.hashCode() : 0;
    }

    public String getVersion() {
        return version;
    }

    public String getCreationAuthor() {
        return creationAuthor;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getDescription() {
        return description;
    }

    public String getSystemUsage() {
        return systemUsage;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * The parts sent to the station when binding: the system name as the name part and the
     * description as the text part. Null when either is missing, which the binder reports as an
     * invalid SAF.
     */
    public SafParts getParts() {
        if (systemName == null || description == null) {
            return null;
        }
        return new SafParts(systemName, description);
    }

    public SafAccess find3gAccess() {
        // The type comparison is exact and case-sensitive, and calling equals on the literal means
        // an entry with a null type is passed over instead of throwing.
        for (SafAccess access : accessList) {
            if ("3g".equals(access.getType())) {
                return access;
            }
        }
        return null;
    }

    public SafAccess findWifiAccess() {
        // Applies the same first-match rule as find3gAccess, using the type string "wifi_5mhz".
        for (SafAccess access : accessList) {
            if ("wifi_5mhz".equals(access.getType())) {
                return access;
            }
        }
        return null;
    }
}
