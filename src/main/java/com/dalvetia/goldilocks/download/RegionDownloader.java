/*
 * Makes a bounding box available offline by downloading only what is missing: the elevation model
 * tiles and the map tiles for one style. download lists the stored offline regions asynchronously
 * and checks both coverages in the callback before starting work. The DEM task goes to
 * DownloadExecutor with its future kept, while the map tile task is created and run directly. Both
 * report into one DownloadProgress that callers read through getProgress; stop destroys that
 * progress and cancels whatever was started.
 */
package com.dalvetia.goldilocks.download;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.flight.BoundingBox;
import com.dalvetia.goldilocks.models.gis.DigitalElevationModel;
import com.dalvetia.goldilocks.ui.missions.dem.OfflineRegionChecker;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class RegionDownloader {

  private DownloadMapboxTilesTask mapDownload;
  private final BoundingBox flight;
  private final OfflineManager offlineManager;
  private final File offlineDir;
  private final DigitalElevationModel elevationModel;
  private final DownloadProgress progress;
  private final String styleUrl;
  /**
   * Futures of submitted DEM tasks, kept so cancelDownloads can interrupt them.
   */
  private final List<Future<?>> pendingFutures = new ArrayList<>();

  public RegionDownloader(BoundingBox flight,
                          DigitalElevationModel elevationModel,
                          File offlineDir,
                          OfflineManager offlineManager,
                          String styleUrl) {
    this.flight = flight;
    this.elevationModel = elevationModel;
    this.offlineDir = offlineDir;
    this.offlineManager = offlineManager;
    this.styleUrl = styleUrl;
    this.progress = new DownloadProgress();
  }

  public void download() {
    offlineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
      @Override
      public void onList(final OfflineRegion[] offlineRegions) {
        boolean demDownloaded = elevationModel.hasTileCoverage(flight);
        boolean mapDownloaded = OfflineRegionChecker.isRegionDownloaded(flight, offlineRegions, styleUrl);
        // Runs inside the listing callback, so no download starts before the region list arrives.
        startDownloads(demDownloaded, mapDownloaded);
      }

      // On a listing error the request is marked finished with an error and dispatched to progress.
      @Override
      public void onError(String error) {
        LogManager.getInstance().log("DownloadMap", LogManager.LogCategory.ERROR, "Mapbox list offline regions error. " + error);
        progress.markFinishedWithError().dispatch();
      }
    });
  }

  private void startDownloads(boolean isDemDownloaded, boolean isMapDownloaded) {
    // With both parts present, the map is marked finished, the progress is dispatched and nothing
    // is submitted.
    if (isDemDownloaded && isMapDownloaded) {
      LogManager.getInstance().log("DownloadMap", LogManager.LogCategory.NONE, "Download started but nothing to download");
      progress.markMapFinished().dispatch();
      return;
    }

    // The mkdirs result is not checked here; the writable and directory checks below catch a
    // directory that could not be made.
    offlineDir.mkdirs();
    // A box that is invalid or spans more than 0.5 in height or width is refused: for example a
    // width of 0.6 dispatches an error and starts neither download.
    if (!offlineDir.canWrite() ||
            !offlineDir.isDirectory() || !flight.isValid() ||
            flight.getHeight() > 0.5 || flight.getWidth() > 0.5
    ) {
      LogManager.getInstance().log("DownloadMap", LogManager.LogCategory.NONE, "Attempting to download MAP: " + !isMapDownloaded);
      LogManager.getInstance().log("DownloadMap", LogManager.LogCategory.NONE, "Attempting to download DEM: " + !isDemDownloaded);
      LogManager.getInstance().log("DownloadMap", LogManager.LogCategory.NONE, "Download not started due to errors " + flight.getHeight() + " " + flight.getWidth());
      progress.markFinishedWithError().dispatch();
    } else {

      if (!isDemDownloaded) {
        LogManager.getInstance().log("DownloadMap", LogManager.LogCategory.NONE, "Download DEM started");
        pendingFutures.add(DownloadExecutor.submitTask(new DemDownloadTask(progress, elevationModel, offlineDir, flight)));
        progress.requestDem();
      }

      if (!isMapDownloaded) {
        LogManager.getInstance().log("DownloadMap", LogManager.LogCategory.NONE, "Download MAP started:");
        // Kept in a field so cancelDownloads can cancel it; only set when the map download is
        // started.
        mapDownload = new DownloadMapboxTilesTask(offlineManager, flight, styleUrl, progress, 9, 14);
        mapDownload.run();
      } else {
        // The map is already offline: with no tile to fetch it counts as finished, so the DEM
        // alone decides when the download is complete.
        progress.setTileProgress(0);
      }

      // One dispatch after both parts are started reports the initial state.
      progress.dispatch();
    }
  }

  public void stop() {
    LogManager.getInstance().log("DownloadMap", LogManager.LogCategory.NONE, "Download maps stopped.");
    LogManager.getInstance().log("DownloadMap", LogManager.LogCategory.NONE, "Download MAP progress at stop download: " + progress.getTileProgress() + " / " + progress.getTileCount());
    LogManager.getInstance().log("DownloadMap", LogManager.LogCategory.NONE, "Download DEM finished at stop download: " + progress.isDemFinished());

    progress.destroy();
    cancelDownloads();
  }

  public DownloadProgress getProgress() {
    return progress;
  }

  /**
   * cancel(true) interrupts running tasks; clearing the list and the map field means a second stop
   * does not cancel the same work again.
   */
  private void cancelDownloads() {

    for (Future<?> future : pendingFutures) {
      future.cancel(true);
    }

    pendingFutures.clear();

    if (mapDownload != null) {
      mapDownload.cancel();
      mapDownload = null;
    }
  }


}
