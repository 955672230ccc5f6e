package com.dalvetia.goldilocks.ui.missions.dem;

import com.dalvetia.goldilocks.models.flight.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionDefinition;

/**
 * This helper class verifies if a region was already downloaded.
 */
public class OfflineRegionChecker
{
    /**
     * Is the given region completely downloaded as offline map with the given style?
     *
     * @param box The region to download
     * @param regions The offline regions already stored
     * @param styleUrl The selected basemap URL
     * @return True if region is downloaded
     */
    public static boolean isRegionDownloaded(BoundingBox box, OfflineRegion[] regions, String styleUrl) {
        // An invalid box never counts as downloaded, even if a region exists.
        if (!box.isValid()) {
            return false;
        }

        // Each region must cover the whole box alone; a box split across two stored regions
        // returns false.
        for (OfflineRegion region: regions) {
            OfflineRegionMetadata metadata = OfflineRegionMetadata.fromBytes(region.getMetadata());
            OfflineRegionDefinition definition = region.getDefinition();
            // The style URL must match exactly, so a region stored with another basemap does not
            // count.
            if (!definition.getStyleURL().equals(styleUrl)) {
                continue;
            }
            LatLngBounds bounds = definition.getBounds();
            boolean includedInBounds = bounds.contains(box.toLatLngBounds());
            if (metadata.isFullyDownloaded() && includedInBounds) {
                return true;
            }
        }
        return false;
    }
}
