/*
 * Gson model of a device manifest (boot count, device serial and a list of file entries), with a
 * toString that puts the whole manifest on one log line.
 */
package com.dalvetia.goldilocks.models.manifest;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Manifest {
    /**
     * An absent "bootcount" key leaves 0, since the field is a primitive int.
     */
    @SerializedName("bootcount")
    private int bootCount;
    @SerializedName("device_serial")
    private String deviceSerial;
    @SerializedName("files")
    private List<FileEntry> files;

    public int getBootCount() {
        return bootCount;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public List<FileEntry> getFiles() {
        return files;
    }

    @Override
    public String toString() {
        String ret = "Bootcount " + getBootCount() + " - serial " + getDeviceSerial() + " - files: ";
        List<FileEntry> entries = getFiles();
        // Each entry gets its zero-based index as a prefix, so two entries give "... - files: 0:
        // filename a - checksum x 1: filename b - checksum y ", while a missing list leaves the
        // text ending at "files: ".
        int i = 0;
        if (entries != null) {
            for (FileEntry entry : entries) {
                ret = ret + i + ": " + entry.toString() + " ";
                i++;
            }
        }

        return ret;
    }
}
