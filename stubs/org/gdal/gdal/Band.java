/*
 * Stand-in for GDAL's org.gdal.gdal.Band (GDAL's JNI library is not served, so the org.gdal jars
 * cannot run). Only the members GeoTiffRaster calls: GetUnitType, GetNoDataValue and ReadRaster
 * into a double array, read through the served mil.nga:tiff reader.
 */
package org.gdal.gdal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mil.nga.tiff.FieldTagType;
import mil.nga.tiff.FileDirectory;
import mil.nga.tiff.ImageWindow;
import mil.nga.tiff.Rasters;

import org.gdal.gdalconst.gdalconst;

/**
 * One band of a dataset.
 */
public class Band {
    private final FileDirectory directory;
    private final int sample;
    // EPSG unit code of the GeoTIFF VerticalUnitsGeoKey, 0 when the file has none.
    private final int verticalUnits;

    Band(FileDirectory directory, int sample, int verticalUnits) {
        this.directory = directory;
        this.sample = sample;
        this.verticalUnits = verticalUnits;
    }

    /**
     * Unit of the band values: the "unittype" item GDAL writes for this band into its
     * GDAL_METADATA tag, else the GeoTIFF vertical units key (metre or foot), else "".
     */
    public String GetUnitType() {
        String metadata = directory.getStringEntryValue(FieldTagType.GDAL_METADATA);
        if (metadata != null) {
            Matcher item = Pattern.compile("<Item([^>]*)>([^<]*)</Item>").matcher(metadata);
            while (item.find()) {
                String attributes = item.group(1);
                if (attributes.contains("role=\"unittype\"")
                        && attributes.contains("sample=\"" + sample + "\"")) {
                    return item.group(2).trim();
                }
            }
        }
        switch (verticalUnits) {
            case 9001:
                return "metre";
            case 9002:
                return "foot";
            default:
                return "";
        }
    }

    /**
     * Puts the no-data value from the GDAL_NODATA tag into val[0], or null when the file sets
     * none.
     */
    public void GetNoDataValue(Double[] val) {
        String text = directory.getStringEntryValue(FieldTagType.GDAL_NODATA);
        Double value = null;
        if (text != null) {
            String trimmed = text.trim();
            try {
                value = trimmed.equalsIgnoreCase("nan") ? Double.NaN : Double.parseDouble(trimmed);
            } catch (NumberFormatException e) {
                // An unreadable value counts as none, as GDAL does.
            }
        }
        val[0] = value;
    }

    /**
     * Reads a window of the band row by row into array, converted to double.
     *
     * @return gdalconst.CE_None, or gdalconst.CE_Failure when the window leaves the raster, the
     * array is too small or the data cannot be decoded
     */
    public int ReadRaster(int xoff, int yoff, int xsize, int ysize, double[] array) {
        int width = directory.getImageWidth().intValue();
        int height = directory.getImageHeight().intValue();
        if (xoff < 0 || yoff < 0 || xsize <= 0 || ysize <= 0 || xoff + xsize > width
                || yoff + ysize > height || array.length < xsize * ysize) {
            return gdalconst.CE_Failure;
        }
        try {
            Rasters rasters = directory.readRasters(
                    new ImageWindow(xoff, yoff, xoff + xsize, yoff + ysize), new int[]{sample});
            for (int y = 0; y < ysize; y++) {
                for (int x = 0; x < xsize; x++) {
                    array[y * xsize + x] = rasters.getPixelSample(0, x, y).doubleValue();
                }
            }
            return gdalconst.CE_None;
        } catch (RuntimeException e) {
            return gdalconst.CE_Failure;
        }
    }
}
