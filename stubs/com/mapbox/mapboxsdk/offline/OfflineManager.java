// Stand-in for the Mapbox Maps SDK (not served: a native renderer). Written from the app's calls:
// keeps the offline regions of the process in memory.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists, creates and removes offline regions. One instance per process.
 */
public class OfflineManager {
    private static OfflineManager instance;

    private final List<OfflineRegion> regions = new ArrayList<>();
    private long nextId = 1;
    private long tileCountLimit = -1;

    /** Result of listOfflineRegions. */
    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    /** Result of createOfflineRegion. */
    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }

    private OfflineManager() {
    }

    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineManager();
        }
        return instance;
    }

    public void listOfflineRegions(ListOfflineRegionsCallback callback) {
        OfflineRegion[] list;
        synchronized (regions) {
            list = regions.toArray(new OfflineRegion[0]);
        }
        callback.onList(list);
    }

    /** Stores a new, not yet downloaded region with its metadata. */
    public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata, CreateOfflineRegionCallback callback) {
        if (definition == null || definition.getBounds() == null) {
            callback.onError("A region needs a definition with bounds");
            return;
        }
        OfflineRegion region;
        synchronized (regions) {
            region = new OfflineRegion(this, nextId++, definition, metadata);
            regions.add(region);
        }
        callback.onCreate(region);
    }

    /** The most tiles the offline regions may hold together; a negative limit means none. */
    public void setOfflineMapboxTileCountLimit(long limit) {
        tileCountLimit = limit;
    }

    long getTileCountLimit() {
        return tileCountLimit;
    }

    boolean remove(OfflineRegion region) {
        synchronized (regions) {
            return regions.remove(region);
        }
    }
}
