/*
 * Stand-in for GDAL's Java constants class org.gdal.gdalconst.gdalconst (GDAL's JNI library is not
 * served, so the org.gdal jars cannot run): only the constants GeoTiffRaster and the GDAL stand-in
 * use, with GDAL's values.
 */
package org.gdal.gdalconst;

/**
 * Access modes and error classes of the GDAL API.
 */
public class gdalconst {
    /** Open a dataset for reading only. */
    public static final int GA_ReadOnly = 0;
    /** Result of a call that succeeded. */
    public static final int CE_None = 0;
    /** Result of a call that failed. */
    public static final int CE_Failure = 3;
}
