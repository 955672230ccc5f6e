/*
 * Downloads map tiles for a bounding box and zoom range into a Mapbox offline region, and reports
 * progress through a shared DownloadProgress. run only asks OfflineManager to create the region,
 * tagged with metadata marked incomplete. The download starts in the creation callback, and status
 * changes then arrive on the region observer, which copies the resource counts into the progress
 * and dispatches it. On completion the region metadata is rewritten as complete, while creation
 * errors, region errors and the tile limit each mark the progress failed.
 */
package com.dalvetia.goldilocks.download;

import android.content.res.Resources;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.flight.BoundingBox;
import com.dalvetia.goldilocks.ui.missions.dem.OfflineRegionMetadata;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionDefinition;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

public class DownloadMapboxTilesTask implements Runnable {

    private static final String TAG = "DownloadMapboxTilesTask";

    private final OfflineManager offlineManager;

    private final BoundingBox bounds;
    private final String regionName;
    private final int minZoom;
    private final int maxZoom;

    private final DownloadProgress progress;

    private boolean cancelled = false;

    DownloadMapboxTilesTask(OfflineManager offlineManager, BoundingBox bounds, String regionName,
                                   DownloadProgress progress, int minZoom, int maxZoom) {
        this.offlineManager = offlineManager;
        this.bounds = bounds;
        this.regionName = regionName;
        this.progress = progress;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    @Override
    public void run() {
        OfflineRegionDefinition definition = createDefinition();
        byte[] metadata = createMetadata();

        // This call returns before the region exists, and everything after it happens in
        // callbacks. So when run returns, the download has not necessarily started.
        offlineManager.createOfflineRegion(definition, metadata, new OfflineManager.CreateOfflineRegionCallback() {

            @Override
            public void onCreate(OfflineRegion offlineRegion) {
                startDownload(offlineRegion);
            }

            @Override
            public void onError(String error) {
                LogManager.getInstance().log(TAG, LogManager.LogCategory.ERROR,
                        "Mapbox create offline region error. " + error);
                progress.markFailed().dispatch();
            }

        });
    }

    public void cancel() {
        cancelled = true;
    }

    private void startDownload(OfflineRegion region) {
        region.setDownloadState(OfflineRegion.STATE_ACTIVE);
        region.setObserver(new OfflineRegion.OfflineRegionObserver() {

            @Override
            public void onStatusChanged(OfflineRegionStatus status) {
                // cancel takes effect only at the next status update. The download is set inactive
                // and the region is deleted, and that update dispatches no progress.
                if (cancelled) {
                    region.setDownloadState(OfflineRegion.STATE_INACTIVE);
                    deleteRegion(region);
                    return;
                }

                // The region's stored metadata changes from the false it was created with to true.
                // The result of the update is not observed.
                if (status.isComplete()) {
                    LogManager.getInstance().log(TAG, LogManager.LogCategory.NONE, "Mapbox offline region download complete.");
                    OfflineRegionMetadata data = new OfflineRegionMetadata(true);
                    updateMetadata(region, data);
                }

                // The counts come from Mapbox as longs and are narrowed to int. The tile count
                // must be set before setTileProgress, because that call recomputes mapFinished
                // from both values: 120 of 120 marks the map part finished.
                progress.setTileCount((int) status.getRequiredResourceCount());
                progress.setTileProgress((int) status.getCompletedResourceCount()).dispatch();
            }

            @Override
            public void onError(OfflineRegionError error) {
                LogManager.getInstance().log(TAG, LogManager.LogCategory.ERROR,
                        "Mapbox offline region error. " + error.toString());
                progress.markFailed().dispatch();
            }

            @Override
            public void mapboxTileCountLimitExceeded(long limit) {
                LogManager.getInstance().log(TAG, LogManager.LogCategory.ERROR,
                        "Mapbox tile count limit exceeeded. Limit=" + limit);
                progress.markFailed().dispatch();
            }
        });
    }

    /**
     * The system display density sets the pixel ratio of the tiles in the region.
     */
    private OfflineRegionDefinition createDefinition() {
        return new OfflineTilePyramidRegionDefinition(
                regionName,
                bounds.toLatLngBounds(),
                minZoom,
                maxZoom,
                Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The metadata is written once at creation with complete set to false. updateMetadata replaces
     * it with true when the download completes.
     */
    private byte[] createMetadata() {
        return new OfflineRegionMetadata(false).toBytes();
    }

    private void updateMetadata(OfflineRegion region, OfflineRegionMetadata metadata) {
        // Both callbacks are empty, so neither success nor failure of the update reaches the
        // progress or the log.
        region.updateMetadata(metadata.toBytes(), new OfflineRegion.OfflineRegionUpdateMetadataCallback() {

            @Override
            public void onUpdate(byte[] metadata) {
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    private void deleteRegion(OfflineRegion region) {
        // Deletion runs asynchronously, and its outcome is not observed.
        region.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
            @Override
            public void onDelete() {
            }

            @Override
            public void onError(String error) {
            }
        });

    }

}
