/*
 * Stand-in for GDAL's org.gdal.gdal.Dataset (GDAL's JNI library is not served, so the org.gdal jars
 * cannot run). Only the members GeoTiffRaster calls. It reads the GeoTIFF tags through the served
 * mil.nga:tiff reader: size, band count, geotransform (ModelTransformation, or ModelTiepoint with
 * ModelPixelScale) and the EPSG code of the GeoKey directory. Only EPSG-coded coordinate systems
 * are described; a user-defined one gives an empty projection, as an ungeoreferenced file does.
 */
package org.gdal.gdal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mil.nga.tiff.FieldTagType;
import mil.nga.tiff.FileDirectory;

/**
 * An opened raster file.
 */
public class Dataset {
    // GeoKey ids and values of the GeoTIFF specification.
    private static final int GT_MODEL_TYPE = 1024;
    private static final int GT_RASTER_TYPE = 1025;
    private static final int GEOGRAPHIC_TYPE = 2048;
    private static final int VERTICAL_UNITS = 4099;
    private static final int PROJECTED_CS_TYPE = 3072;
    private static final int MODEL_TYPE_PROJECTED = 1;
    private static final int MODEL_TYPE_GEOGRAPHIC = 2;
    private static final int RASTER_PIXEL_IS_POINT = 2;
    private static final int USER_DEFINED = 32767;

    private final FileDirectory directory;
    private final Map<Integer, Integer> geoKeys = new HashMap<>();

    Dataset(FileDirectory directory) {
        this.directory = directory;
        // The directory caches decoded strips and tiles, so reading one pixel at a time does not
        // decode the same block again for every pixel.
        directory.setCache(true);
        readGeoKeys();
    }

    /** Width of the raster in pixels. */
    public int GetRasterXSize() {
        return directory.getImageWidth().intValue();
    }

    /** Height of the raster in pixels. */
    public int GetRasterYSize() {
        return directory.getImageHeight().intValue();
    }

    /** Number of bands (samples per pixel). */
    public int GetRasterCount() {
        return directory.getSamplesPerPixel();
    }

    /**
     * The affine transform from pixel/line to georeferenced coordinates: origin X, pixel width,
     * row rotation, origin Y, column rotation, pixel height. {0, 1, 0, 0, 0, 1} when the file has
     * no georeferencing.
     */
    public double[] GetGeoTransform() {
        List<Double> matrix = directory.getDoubleListEntryValue(FieldTagType.ModelTransformation);
        if (matrix != null && matrix.size() >= 8) {
            return new double[]{matrix.get(3), matrix.get(0), matrix.get(1),
                    matrix.get(7), matrix.get(4), matrix.get(5)};
        }
        List<Double> tiepoint = directory.getModelTiepoint();
        List<Double> scale = directory.getModelPixelScale();
        if (tiepoint == null || tiepoint.size() < 6 || scale == null || scale.size() < 2) {
            return new double[]{0, 1, 0, 0, 0, 1};
        }
        double[] transform = new double[]{
                tiepoint.get(3) - tiepoint.get(0) * scale.get(0), scale.get(0), 0,
                tiepoint.get(4) + tiepoint.get(1) * scale.get(1), 0, -scale.get(1)};
        // Like GDAL, a "pixel is point" raster is shifted by half a pixel so that the transform
        // always addresses pixel corners.
        if (geoKey(GT_RASTER_TYPE) == RASTER_PIXEL_IS_POINT) {
            transform[0] -= 0.5 * transform[1];
            transform[3] -= 0.5 * transform[5];
        }
        return transform;
    }

    /**
     * WKT of the coordinate system, naming its EPSG code in the root AUTHORITY node, or an empty
     * string when the file gives no EPSG-coded system.
     */
    public String GetProjectionRef() {
        int modelType = geoKey(GT_MODEL_TYPE);
        if (modelType == MODEL_TYPE_PROJECTED) {
            int code = geoKey(PROJECTED_CS_TYPE);
            if (code > 0 && code != USER_DEFINED) {
                return "PROJCS[\"EPSG:" + code + "\",AUTHORITY[\"EPSG\",\"" + code + "\"]]";
            }
        } else if (modelType == MODEL_TYPE_GEOGRAPHIC) {
            int code = geoKey(GEOGRAPHIC_TYPE);
            if (code > 0 && code != USER_DEFINED) {
                return "GEOGCS[\"EPSG:" + code + "\",AUTHORITY[\"EPSG\",\"" + code + "\"]]";
            }
        }
        return "";
    }

    /**
     * Band by its number, counting from 1, or null when there is no such band.
     */
    public Band GetRasterBand(int number) {
        if (number < 1 || number > GetRasterCount()) {
            return null;
        }
        return new Band(directory, number - 1, geoKey(VERTICAL_UNITS));
    }

    /** Releases the dataset: drops the decoded blocks; nothing native is held here. */
    public void delete() {
        directory.setCache(false);
    }

    private int geoKey(int id) {
        Integer value = geoKeys.get(id);
        return value == null ? 0 : value;
    }

    /**
     * The GeoKey directory is a header of four shorts followed by one (id, location, count,
     * value) quadruple per key; a location of 0 means the value is stored in place. Only such
     * short values are needed here.
     */
    private void readGeoKeys() {
        List<Integer> keys = directory.getIntegerListEntryValue(FieldTagType.GeoKeyDirectory);
        if (keys == null || keys.size() < 4) {
            return;
        }
        int count = keys.get(3);
        for (int i = 0; i < count && 4 + 4 * i + 3 < keys.size(); i++) {
            int base = 4 + 4 * i;
            if (keys.get(base + 1) == 0) {
                geoKeys.put(keys.get(base), keys.get(base + 3));
            }
        }
    }
}
