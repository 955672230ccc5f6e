/*
 * Holds the combined state of one download: map tile counts, an optional DEM result, and error and
 * finished flags. Tasks change it through synchronized package-private setters that return this,
 * so each change can be chained with dispatch. dispatch posts the object itself on the event bus
 * unless it has been destroyed. isComplete requires the map to be finished, and also the DEM when
 * a DEM was requested.
 */
package com.dalvetia.goldilocks.download;

import com.dalvetia.goldilocks.helpers.EventBusHelper;

public class DownloadProgress {

    private DemDownloadResult demResult = null;
    private int tileCount = 0;
    private int tileProgress = 0;
    private boolean demRequested = false;
    private boolean hasError = false;
    private boolean mapFinished = false;
    private boolean demFinished = false;
    private boolean destroyed = false;

    DownloadProgress() {

    }

    synchronized void requestDem() {
        demRequested = true;
    }

    synchronized DownloadProgress setDemResult(DemDownloadResult demResult) {
        this.demResult = demResult;
        updateDemFinished();
        return this;
    }

    synchronized void setTileCount(int tileCount) {
        this.tileCount = tileCount;
    }

    synchronized DownloadProgress setTileProgress(int tileProgress) {
        this.tileProgress = tileProgress;
        updateMapFinished();
        return this;
    }

    /**
     * This also sets demFinished, so isComplete becomes true even while a requested DEM still has
     * no result.
     */
    synchronized DownloadProgress markMapFinished() {
        mapFinished = true;
        demFinished = true;
        return this;
    }

    synchronized DownloadProgress markFinishedWithError() {
        hasError = true;
        mapFinished = true;
        demFinished = true;
        return this;
    }

    /**
     * Unlike markFinishedWithError, this leaves demFinished unchanged. If a requested DEM is still
     * pending, isComplete stays false after a failure.
     */
    synchronized DownloadProgress markFailed() {
        hasError = true;
        mapFinished = true;
        return this;
    }

    synchronized void dispatch() {
        if (!destroyed) {
            EventBusHelper.post(this);
        }
    }

    public synchronized void destroy() {
        destroyed = true;
    }

    private void updateDemFinished() {
        // When no DEM was requested, the DEM counts as finished even without a result.
        demFinished = !demRequested || (demResult != null);
    }

    private void updateMapFinished() {
        // Until setTileCount runs, tileCount is 0, so any progress value makes the map count as
        // finished.
        mapFinished = (tileProgress >= tileCount);
    }

    public int getTileProgress() {
        return tileProgress;
    }

    public int getTileCount() {
        return tileCount;
    }

    public boolean isComplete() {
        return mapFinished && (demFinished || !demRequested);
    }

    public boolean isDemFinished() {
        return demFinished;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public boolean hasError() {
        return hasError;
    }

    public boolean isDemFailed() {
        return demResult != null && !demResult.isSuccess();
    }

    public boolean isDemTooBig() {
        return demResult != null && demResult.isTooBig();
    }

    /**
     * The DEM weighs 1% and the tiles 99%, and any DEM result counts, whether it failed or not.
     * With a result present and 50 of 200 tiles done: 0.01 + 0.25 × 0.99 = 0.2575.
     */
    public float getProgress() {
        float progress = 0;

        if (demResult != null) {
            progress += 0.01f;
        }

        if (tileCount > 0) {
            progress += (float) tileProgress / (float) tileCount * 0.99f;
        }

        return progress;
    }

    public DemDownloadResult getDem() {
        return demResult;
    }

    @Override
    public String toString() {
        return "DEM Result: " + demResult + " | Tiles progress: " + tileProgress + " | Tiles count: " + tileCount +
                " | Has error: " + hasError + " | map finished: " + mapFinished + " | dem finished: " + demFinished +
                " | destroyed: " + destroyed;
    }
}
