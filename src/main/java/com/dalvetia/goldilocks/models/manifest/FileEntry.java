/*
 * Holds one manifest file entry, read by Gson from the "filename" and "md5sum" keys, and formats
 * it for logs as the name followed by the checksum.
 */
package com.dalvetia.goldilocks.models.manifest;

import com.google.gson.annotations.SerializedName;

public class FileEntry {
    @SerializedName("md5sum")
    private String md5Sum;
    @SerializedName("filename")
    private String fileName;

    public String getMd5Sum() {
        return md5Sum;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        return "filename " + getFileName() + " - checksum " + getMd5Sum();
    }
}
