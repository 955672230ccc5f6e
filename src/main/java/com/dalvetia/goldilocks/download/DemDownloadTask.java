/*
 * Runs one DEM download: loads tiles from the given file, downloads elevation data for the
 * bounding box, turns the outcome into a DemDownloadResult and hands it to the shared progress
 * tracker, which is then dispatched.
 */
package com.dalvetia.goldilocks.download;

import android.util.Log;

import com.dalvetia.goldilocks.models.flight.BoundingBox;
import com.dalvetia.goldilocks.models.gis.DigitalElevationModel;
import com.dalvetia.goldilocks.models.gis.GISException;

import java.io.File;

public class DemDownloadTask implements Runnable {

    private final DownloadProgress tracker;
    private final DigitalElevationModel elevationModel;
    private final File demFile;
    private final BoundingBox flight;

    DemDownloadTask(DownloadProgress tracker, DigitalElevationModel elevationModel, File demFile, BoundingBox flight) {
        this.tracker = tracker;
        this.elevationModel = elevationModel;
        this.demFile = demFile;
        this.flight = flight;
    }

    @Override
    public void run() {
        DemDownloadResult result;
        try {
            // A GISException from either loadTiles or downloadArea yields the error result; a
            // too-big area yields the too-big result.
            elevationModel.loadTiles(demFile);
            elevationModel.downloadArea(flight);
            result = DemDownloadResult.success();
        } catch (GISException e) {
            Log.d("DownloadDemTask", "Download DEM error", e);
            result = DemDownloadResult.failedWithError();
        } catch (DigitalElevationModel.DemRequestedAreaTooBig e) {
            Log.d("DownloadDemTask", "Download DEM too big", e);
            result = DemDownloadResult.failedTooBig();
        }
        // Also reached after either caught failure, so the tracker receives a result in both
        // cases.
        tracker.setDemResult(result).dispatch();
    }
}
