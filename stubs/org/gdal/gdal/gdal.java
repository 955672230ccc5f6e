/*
 * Stand-in for GDAL's Java entry class org.gdal.gdal.gdal (GDAL's JNI library is not served, so the
 * org.gdal jars cannot run). Only the members the app calls: AllRegister, Open, GetLastErrorNo and
 * GetLastErrorMsg. It opens GeoTIFF files with the served pure-Java TIFF reader mil.nga:tiff.
 */
package org.gdal.gdal;

import java.io.File;

import mil.nga.tiff.TIFFImage;
import mil.nga.tiff.TiffReader;

/**
 * Static GDAL API: driver registration, opening datasets and the last error.
 */
public class gdal {
    /** GDAL's CPLE_OpenFailed error number. */
    static final int CPLE_OPEN_FAILED = 4;

    private static volatile boolean registered = false;
    private static int lastErrorNo = 0;
    private static String lastErrorMsg = "";

    /**
     * Registers the drivers. Only the GeoTIFF driver exists here; as with GDAL, Open fails until
     * this has been called.
     */
    public static void AllRegister() {
        registered = true;
    }

    /**
     * Opens a raster file. Returns null on failure; the reason is then available from
     * GetLastErrorNo and GetLastErrorMsg.
     *
     * @param path   file to open
     * @param access access mode (gdalconst.GA_ReadOnly; this stand-in never writes)
     * @return the dataset, or null if the file cannot be read as a TIFF
     */
    public static synchronized Dataset Open(String path, int access) {
        lastErrorNo = 0;
        lastErrorMsg = "";
        if (!registered) {
            return fail("No driver registered: call AllRegister first");
        }
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            return fail(path + ": No such file or directory");
        }
        try {
            TIFFImage image = TiffReader.readTiff(file);
            return new Dataset(image.getFileDirectory());
        } catch (Exception e) {
            // Anything the TIFF reader rejects counts as a format no driver recognises.
            return fail("'" + path + "' not recognized as a supported file format: " + e.getMessage());
        }
    }

    /** Number of the last error, 0 when none. */
    public static synchronized int GetLastErrorNo() {
        return lastErrorNo;
    }

    /** Message of the last error, empty when none. */
    public static synchronized String GetLastErrorMsg() {
        return lastErrorMsg;
    }

    private static Dataset fail(String message) {
        lastErrorNo = CPLE_OPEN_FAILED;
        lastErrorMsg = message;
        return null;
    }
}
