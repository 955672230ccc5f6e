// Stand-in for the Mapbox Maps SDK (not served: a native renderer). Written from the app's calls:
// a stored region with its metadata and download state. There is no tile server here, so an
// active download counts the tiles the definition needs and reports them stored, one zoom level
// per status, on the main thread.
package com.mapbox.mapboxsdk.offline;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * An offline region kept by the {@link OfflineManager}.
 */
public class OfflineRegion {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private final OfflineManager manager;
    private final long id;
    private final OfflineRegionDefinition definition;
    private byte[] metadata;
    private int downloadState = STATE_INACTIVE;
    private long completedTiles;
    private OfflineRegionObserver observer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Receives the download progress and errors of the region. */
    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    /** Result of updateMetadata. */
    public interface OfflineRegionUpdateMetadataCallback {
        void onUpdate(byte[] metadata);

        void onError(String error);
    }

    /** Result of delete. */
    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }

    OfflineRegion(OfflineManager manager, long id, OfflineRegionDefinition definition, byte[] metadata) {
        this.manager = manager;
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
    }

    public long getID() {
        return id;
    }

    public OfflineRegionDefinition getDefinition() {
        return definition;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    /** STATE_ACTIVE starts (or resumes) the download, STATE_INACTIVE pauses it. */
    public void setDownloadState(int state) {
        boolean starting = state == STATE_ACTIVE && downloadState != STATE_ACTIVE;
        downloadState = state;
        if (starting) {
            mainHandler.post(this::downloadNextLevel);
        }
    }

    public void updateMetadata(byte[] bytes, OfflineRegionUpdateMetadataCallback callback) {
        metadata = bytes;
        callback.onUpdate(bytes);
    }

    /** Removes the region from the manager; a deleted region downloads nothing more. */
    public void delete(OfflineRegionDeleteCallback callback) {
        downloadState = STATE_INACTIVE;
        if (manager.remove(this)) {
            callback.onDelete();
        } else {
            callback.onError("Region " + id + " does not exist");
        }
    }

    private void downloadNextLevel() {
        if (downloadState != STATE_ACTIVE) {
            return;
        }
        long required = requiredTiles();
        long limit = manager.getTileCountLimit();
        if (limit >= 0 && required > limit) {
            downloadState = STATE_INACTIVE;
            if (observer != null) {
                observer.mapboxTileCountLimitExceeded(limit);
            }
            return;
        }
        // Completes the next zoom level not yet stored.
        long done = 0;
        if (definition instanceof OfflineTilePyramidRegionDefinition) {
            OfflineTilePyramidRegionDefinition pyramid = (OfflineTilePyramidRegionDefinition) definition;
            for (int zoom = (int) Math.floor(pyramid.getMinZoom()); zoom <= (int) Math.ceil(pyramid.getMaxZoom()); zoom++) {
                done += tilesAt(pyramid.getBounds(), zoom);
                if (done > completedTiles) {
                    break;
                }
            }
        }
        completedTiles = Math.min(required, done);
        if (observer != null) {
            observer.onStatusChanged(new OfflineRegionStatus(downloadState, completedTiles, required));
        }
        if (completedTiles < required) {
            mainHandler.post(this::downloadNextLevel);
        }
    }

    private long requiredTiles() {
        if (!(definition instanceof OfflineTilePyramidRegionDefinition)) {
            return 0;
        }
        OfflineTilePyramidRegionDefinition pyramid = (OfflineTilePyramidRegionDefinition) definition;
        long count = 0;
        for (int zoom = (int) Math.floor(pyramid.getMinZoom()); zoom <= (int) Math.ceil(pyramid.getMaxZoom()); zoom++) {
            count += tilesAt(pyramid.getBounds(), zoom);
        }
        return count;
    }

    /** Number of 512-px Web-Mercator tiles at a zoom level that the bounds touch. */
    private static long tilesAt(LatLngBounds bounds, int zoom) {
        long n = 1L << zoom;
        long x0 = tileX(bounds.getLonWest(), n);
        long x1 = tileX(bounds.getLonEast(), n);
        long y0 = tileY(bounds.getLatNorth(), n);
        long y1 = tileY(bounds.getLatSouth(), n);
        return (Math.abs(x1 - x0) + 1) * (Math.abs(y1 - y0) + 1);
    }

    private static long tileX(double longitude, long n) {
        return Math.min(n - 1, Math.max(0, (long) Math.floor((longitude + 180.0) / 360.0 * n)));
    }

    private static long tileY(double latitude, long n) {
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n;
        return Math.min(n - 1, Math.max(0, (long) Math.floor(y)));
    }
}
