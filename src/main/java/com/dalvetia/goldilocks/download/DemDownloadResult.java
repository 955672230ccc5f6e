/*
 * Outcome of a DEM download, built only through its three factories: success, error, or requested
 * area too big; isSuccess is true only when neither failure flag is set.
 */
package com.dalvetia.goldilocks.download;

public class DemDownloadResult {
    private final boolean hasError;
    private final boolean tooBig;

    static DemDownloadResult success() {
        return new DemDownloadResult(false, false);
    }

    static DemDownloadResult failedWithError() {
        return new DemDownloadResult(true, false);
    }

    static DemDownloadResult failedTooBig() {
        return new DemDownloadResult(false, true);
    }

    private DemDownloadResult(boolean hasError, boolean tooBig) {
        this.hasError = hasError;
        this.tooBig = tooBig;
    }

    public boolean isSuccess() {
        return !hasError && !tooBig;
    }

    public boolean isTooBig() {
        return tooBig;
    }
}
