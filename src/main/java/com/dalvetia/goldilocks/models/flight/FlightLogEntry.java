/*
 * Holds one flight log file's name, path, size, upload status and retry count. Only the retry
 * count can change after construction, through setRetries. The upload check reads both the status
 * and that counter.
 */
package com.dalvetia.goldilocks.models.flight;

import com.dalvetia.goldilocks.logupload.UploadStatus;

public class FlightLogEntry {

    private String name;
    private String path;
    private int size;
    private UploadStatus status;
    private int retries;

    public FlightLogEntry(String name, String path, int s, UploadStatus status) {
        this.name = name;
        this.path = path;
        this.size = s;
        this.status = status;
        retries = 0;
    }

    public FlightLogEntry(String name, String path, int s, UploadStatus status, int retries) {
        this.name = name;
        this.path = path;
        this.size = s;
        this.status = status;
        this.retries = retries;
    }

    public boolean needsUpload() {
        // True only when the status is TO_BE_UPLOADED and the retry count is not zero. An entry
        // built with the four-argument constructor starts at 0, so it reports false until
        // setRetries stores a nonzero value. Negative counts also pass this check.
        return getStatus() == UploadStatus.TO_BE_UPLOADED && getRetries() != 0;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getSize() {
        return size;
    }

    public UploadStatus getStatus() {
        return status;
    }

    public int getRetries() {
        return retries;
    }

    @Override
    public String toString() {
        return name + " - " + path + " - " + size + " - " + status.name() + " - " + retries;
    }
}
