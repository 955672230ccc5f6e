/*
 * Stores an offline region's download state as a UTF-8 JSON object holding a single
 * isFullyDownloaded boolean, and parses it back from the byte array Mapbox keeps with each region.
 * OfflineRegionChecker accepts only regions whose metadata marks them as fully downloaded.
 */
package com.dalvetia.goldilocks.ui.missions.dem;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;

/**
 * This metadata class allows persisting additional info in Mapbox offline map files.
 */
public class OfflineRegionMetadata {
    private static final Gson GSON = new Gson();

    @SerializedName("isFullyDownloaded") private final boolean fullyDownloaded;

    /**
     * Initializes a metadata object with the given download state.
     */
    public OfflineRegionMetadata(boolean fullyDownloaded) {
        this.fullyDownloaded = fullyDownloaded;
    }

    static OfflineRegionMetadata fromBytes(byte[] bytesArray) {
        String confString = new String(bytesArray, StandardCharsets.UTF_8);
        // When Gson returns null for the input, the region is taken as not fully downloaded;
        // malformed JSON throws instead.
        OfflineRegionMetadata  result = GSON.fromJson(confString, OfflineRegionMetadata.class);
        if (result == null)
            return new OfflineRegionMetadata(false);
        return result;
    }

    @Override
    public String toString() {
        return "OfflineRegionMetadata{" +
                "isFullyDownloaded=" + fullyDownloaded +
                '}';
    }

    boolean isFullyDownloaded() {
        return fullyDownloaded;
    }

    public byte[] toBytes() {
        String confString = GSON.toJson(this);
        return confString.getBytes(StandardCharsets.UTF_8);
    }
}
