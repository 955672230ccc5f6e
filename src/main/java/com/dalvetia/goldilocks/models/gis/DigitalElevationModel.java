/*
 * Combines two elevation sources: PNG tiles with world files, found on disk or downloaded per
 * bounding box, and GeoTIFF rasters, one of which may be made active for a flight. elevationAt
 * asks the active GeoTIFF first, then the last-used tile, then scans all tiles, and returns -32768
 * where nothing answers. The two copy-on-write lists let lookups iterate while downloads or loads
 * append, and the lock object guards the active raster. A Listener hears of loading-state changes
 * and of GeoTIFF additions and removals.
 */
package com.dalvetia.goldilocks.models.gis;

import com.dalvetia.goldilocks.download.DownloadExecutor;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.flight.BoundingBox;
import com.dalvetia.goldilocks.models.flight.Flight;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

public class DigitalElevationModel {

    /**
     * Copy-on-write so elevationAt and the coverage checks can iterate while downloadArea or
     * loadTiles append.
     */
    private final CopyOnWriteArrayList<GeoPngTile> tiles = new CopyOnWriteArrayList<>();
    /**
     * Guards activeGeoTiff; every read and write of it in this class happens inside this lock.
     */
    private final Object lock = new Object();
    /**
     * True only while loadTiles scans GeoTIFFs; setListener replays it to a newly set listener.
     */
    private boolean loading;
    private final CopyOnWriteArrayList<GeoTiffRaster> geoTiffs = new CopyOnWriteArrayList<>();
    private Listener listener;
    private GeoTiffRaster activeGeoTiff;
    /**
     * Last tile that answered elevationAt; its bitmap stays decoded until another tile takes over.
     */
    private GeoPngTile currentTile = null;
    /**
     * Where downloadArea writes tiles; setCacheDir replaces it only with a directory that exists
     * or could be created.
     */
    private File cacheDir = FileHelper.getMapsDirectory();

    DigitalElevationModel() {
        // package protection
    }

    /**
     * Retrieve the altitude at a given coordinate, or -32768 when no data covers it.
     * Note that this method is not thread safe
     *
     * @return Altitude at the provided coordinates
     */
    public double elevationAt(double lat, double lon) {
        // While a GeoTIFF is active it answers alone: a point outside it gives -32768 without
        // falling back to the PNG tiles.
        synchronized (lock) {
            if (activeGeoTiff != null) {
                return activeElevationAt(lat, lon);
            }
        }
        // Consecutive lookups usually hit the same tile, so it is tried before scanning the list.
        if (currentTile != null && currentTile.containsPoint(lat, lon)) {
            return currentTile.elevationAt(lat, lon, true);
        }

        for (GeoPngTile tile : tiles) {
            if (tile.containsPoint(lat, lon)) {
                // Frees the decoded bitmap of the tile being left; the new tile decodes its own
                // bitmap on its first pixel read.
                if (currentTile != null) {
                    currentTile.release();
                }
                currentTile = tile;
                return currentTile.elevationAt(lat, lon, true);
            }
        }
        return -32768.0;
    }

    /**
     * A null box counts as covered. Otherwise a single GeoTIFF must contain all four corners of
     * the box; corners spread over several rasters do not count, and the PNG tiles are tried last.
     */
    public boolean hasCoverage(BoundingBox boundingBox) {
        if (boundingBox == null) {
            return true;
        }

        double minLat = boundingBox.getMinX();
        double maxLat = boundingBox.getMaxX();
        double minLon = boundingBox.getMinY();
        double maxLon = boundingBox.getMaxY();

        for (GeoTiffRaster raster : geoTiffs) {
            if (raster.containsCoordinate(maxLon, maxLat) && raster.containsCoordinate(maxLon, minLat)
                    && raster.containsCoordinate(minLon, maxLat)
                    && raster.containsCoordinate(minLon, minLat)) {
                return true;
            }
        }

        return hasTileCoverage(boundingBox);
    }

    public boolean hasTileCoverage(BoundingBox boundingBox) {
        return boundingBox == null || coversBox(boundingBox.getMinX(), boundingBox.getMaxX(),
                boundingBox.getMinY(), boundingBox.getMaxY());
    }

    /**
     * Fetches a PNG tile and its world-file text for the box, stores both in cacheDir and
     * registers the tile. Boxes wider or taller than 1.2 are refused before any request is made;
     * for example, a 1.0 by 1.3 box throws DemRequestedAreaTooBig.
     */
    public void downloadArea(BoundingBox boundingBox) throws GISException, DemRequestedAreaTooBig {
        if (boundingBox == null) {
            throw new GISException(new NullPointerException());
        } else if (boundingBox.getWidth() > 1.2 || boundingBox.getHeight() > 1.2) {
            throw new DemRequestedAreaTooBig();
        }

        boundingBox = boundingBox.withMinimumSize(1, 1);
        Response response = null;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS).build();
        // One random suffix names both files, so the world file and the PNG share a base name.
        String suffix = UUID.randomUUID().toString();
        Request request = buildUrl(boundingBox);
        File target = new File(cacheDir, "dem_" + suffix + "." + GeoPngTile.EXTENSIONS[0]);

        try {
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected response: " + response);
            }

            ResponseBody body = response.body();
            // The world-file values arrive comma-separated in this header and are written one per
            // line.
            String wld = response.header("X-Wld");
            if (body == null || wld == null) {
                throw new GISException("Empty body or no wld header. Received wld header " + wld);
            }

            // The world file is written before the image, so it is on disk when GeoPngTile is
            // built from the image below.
            File wldFile = new File(cacheDir, "dem_" + suffix + "." + WorldFile.EXTENSIONS[0]);
            BufferedSink bufferedWld = Okio.buffer(Okio.sink(wldFile));
            bufferedWld.writeUtf8(wld.replace(",", "\n"));
            bufferedWld.close();
            FileHelper.scanFile(wldFile);

            BufferedSink sink = Okio.buffer(Okio.sink(target));
            try {
                sink.writeAll(body.source());
            } finally {
                sink.close();
            }
            FileHelper.scanFile(target);
        } catch (IOException e) {
            throw new GISException(e);
        } finally {
            if (response != null) {
                response.close();
            }
        }

        // Reached only after both files are written; a tile the constructor rejects throws
        // GISException and is not added.
        GeoPngTile tile = new GeoPngTile(target);
        tiles.add(tile);
    }

    /**
     * Nothing changes unless the raster's file is deleted. The listener is told before the active
     * raster is cleared, and this clearing does not resubmit elevation profiles.
     */
    public void removeGeoTiff(GeoTiffRaster raster) {
        if (raster.deleteFile()) {
            geoTiffs.remove(raster);
            if (listener != null) {
                listener.onGeoTiffRemoved(raster);
            }
            synchronized (lock) {
                if (activeGeoTiff != null && activeGeoTiff.equals(raster)) {
                    activeGeoTiff = null;
                }
            }
        }
    }

    public void addGeoTiff(GeoTiffRaster raster) {
        geoTiffs.add(raster);
        if (listener != null) {
            listener.onGeoTiffAdded(raster);
        }
    }

    public List<GeoTiffRaster> getGeoTiffs() {
        return new ArrayList<>(geoTiffs);
    }

    /**
     * A new listener gets the current loading state at once, so it need not wait for the next
     * change.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        if (this.listener != null) {
            this.listener.onLoadingChanged(loading);
        }
    }

    /**
     * Activates the GeoTIFF whose name equals the flight's requested DEM, or clears the active one
     * when no name matches.
     */
    public void selectForArea(Flight flight) {
        GeoTiffRaster selected = null;
        for (GeoTiffRaster r : geoTiffs) {
            if (r.getName().equals(flight.getDemToUse())) {
                selected = r;
                break;
            }
        }

        if (selected != null) {
            setActive(flight, selected);
        } else {
            clearActive(flight);
        }
    }

    /**
     * Profiles are resubmitted only when the active raster actually changes; setting the same
     * raster again does nothing.
     */
    public void setActive(Flight flight, GeoTiffRaster demRaster) {
        synchronized (lock) {
            if (activeGeoTiff == null || !activeGeoTiff.equals(demRaster)) {
                activeGeoTiff = demRaster;
                DownloadExecutor.submitElevationProfiles(flight);
            }
        }
    }


    /**
     * Like setActive, this recomputes profiles only if a raster was active.
     */
    public void clearActive(Flight flight) {
        synchronized (lock) {
            if (activeGeoTiff != null) {
                activeGeoTiff = null;
                DownloadExecutor.submitElevationProfiles(flight);
            }
        }
    }

    public GeoTiffRaster findGeoTiff(String name) {
        if (name == null) {
            return null;
        }
        for (GeoTiffRaster raster : geoTiffs) {
            if (raster.getName().equals(name)) {
                return raster;
            }
        }

        return null;
    }

    /**
     * A null path, or one that is neither created nor already a directory, leaves the previous
     * cacheDir in place.
     */
    public void setCacheDir(File cacheDir) {
        if (cacheDir == null) {
            return;
        }
        if (!cacheDir.mkdirs() && !cacheDir.isDirectory()) {
            return;
        }
        this.cacheDir = cacheDir;
    }

    /**
     * PNG tiles come from the given directory and GeoTIFFs from the DEMs directory. Invalid PNGs
     * are logged and skipped; listeners see the loading flag raised only around the GeoTIFF scan.
     */
    public void loadTiles(File mapsDirectory) {
        for (File pngTile : FileHelper.listMatchingFiles(mapsDirectory, GeoPngTile.EXTENSIONS)) {
            GeoPngTile tile = null;
            try {
                tile = new GeoPngTile(pngTile);
            } catch (GISException ignored) {
                LogManager.getInstance().log("DigitalElevationModel", LogManager.LogCategory.ERROR,
                        "The file " + pngTile + " is not a valid geoPNG");
            }
            if (tile != null) {
                tiles.add(tile);
            }
        }

        loading = true;
        if (listener != null) {
            listener.onLoadingChanged(loading);
        }
        geoTiffs.addAll(loadGeoTiffs());
        loading = false;
        if (listener != null) {
            listener.onLoadingChanged(loading);
        }
    }

    /**
     * Also maps the raster's own no-data value to -32768, so callers test for a single sentinel.
     */
    private double activeElevationAt(double lat, double lon) {

        synchronized (lock) {
            if (activeGeoTiff == null || !activeGeoTiff.containsCoordinate(lat, lon)) {
                return -32768.0;
            }

            double elevation = activeGeoTiff.getAltitude(lat, lon);
            if (elevation == activeGeoTiff.getNoDataValue()) {
                return -32768.0;
            } else {
                return elevation;
            }
        }
    }

    /**
     * A single tile must contain all four corner combinations; a box straddling two tiles is
     * reported as uncovered.
     */
    private boolean coversBox(double x1, double x2, double y1, double y2) {
        for (GeoPngTile tile : tiles) {
            if (tile.containsPoint(y2, x2) && tile.containsPoint(y2, x1)
                    && tile.containsPoint(y1, x2) && tile.containsPoint(y1, x1)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Invalid GeoTIFFs are logged and deleteFile is called on them; only valid ones are returned.
     */
    private List<GeoTiffRaster> loadGeoTiffs() {
        List<GeoTiffRaster> raw = new ArrayList<>();
        GeoTiffRaster raster;
        for (File file : FileHelper.listMatchingFiles(FileHelper.getDemsDirectory(), GeoTiffRaster.EXTENSIONS)) {
            raster = new GeoTiffRaster(file);
            if (raster.validate() != GeoTiffRaster.OpenResult.OK) {
                LogManager.getInstance().log("DigitalElevationModel", LogManager.LogCategory.ERROR,
                        "The file " + file + " is not a valid GeoTiff");
                raster.deleteFile();
            } else {
                raw.add(raster);
            }
        }
        return raw;
    }

    private static Request buildUrl(BoundingBox boundingBox) {
        // Locale.US keeps a dot as the decimal separator. Each bound is rounded to four decimals,
        // e.g. 45.123456 becomes 45.1235. The goldilocks.dem.url system property points the
        // requests at another server (a local stand-in for runs and tests).
        String urlString = String.format(Locale.US,
                System.getProperty("goldilocks.dem.url", "https://elevation-tiles.example") + "/dem_box" +
                        "?min_lat=%.4f&max_lat=%.4f&min_lon=%.4f&max_lon=%.4f",
                boundingBox.getMinX(),
                boundingBox.getMaxX(),
                boundingBox.getMinY(),
                boundingBox.getMaxY());

        return new Request.Builder().url(urlString).build();
    }

    /**
     * Callbacks run on whichever thread calls setListener, loadTiles, addGeoTiff or removeGeoTiff.
     */
    public interface Listener {

        void onLoadingChanged(boolean loading);

        void onGeoTiffAdded(GeoTiffRaster raster);

        void onGeoTiffRemoved(GeoTiffRaster raster);
    }

    public class DemRequestedAreaTooBig extends Exception {
    }
}
