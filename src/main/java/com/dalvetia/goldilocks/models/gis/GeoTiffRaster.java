package com.dalvetia.goldilocks.models.gis;

import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.zone.DemZone;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GeoTiffRaster {
    public static enum OpenResult {
        OK, FILE_TOO_BIG, UNSUPPORTED_FORMAT;
    }
    public static final String[] EXTENSIONS = { "tif", "TIF" };

    private org.gdal.gdal.Dataset gdalDataset;

    private File file;

    /**
     * affine transform parameters
     */
    // x direction pixel size
    private double pixelSizeX;

    // y direction pixel size
    private double pixelSizeY;

    // x coordinate of the upper-left corner of the raster
    private double originX;

    // y coordinate of the upper-left corner of the raster
    private double originY;

    // x rotation parameter
    private double rotationX;

    // y rotation parameter
    private double rotationY;

    // number of pixels in the x direction
    private long width;

    // number of pixels in the y direction
    private long height;

    // Transformation from WGS84 to the raster projection.
    private org.gdal.osr.CoordinateTransformation pixelToWgs84;

    // Transformation from the raster projection to WGS84.
    private org.gdal.osr.CoordinateTransformation wgs84ToPixel;

    // No Data Value.
    private double noDataValue;

    // Altitude unit of the raster.
    private UnitSettings.AltitudeUnit altitudeUnit = null;

    // Inverse matrix determinant cache.
    private double inverseDeterminant = 0;

    // Inverse vector helper cache.
    private double[] inverseHelper = null;

    // Footprint cache.
    private DemZone cachedFootprint = null;

    public GeoTiffRaster(File file) {
        this.file = file;
        open();
    }

    private void open() {
        // Open the dataset data.
        gdalDataset = org.gdal.gdal.gdal.Open(file.getAbsolutePath(),
                org.gdal.gdalconst.gdalconst.GA_ReadOnly);
        if (gdalDataset == null) {
            LogManager.getInstance().log("GeoTiff", LogManager.LogCategory.ERROR, "GDAL open failed: " + org.gdal.gdal.gdal.GetLastErrorMsg() + " Code " + org.gdal.gdal.gdal.GetLastErrorNo());
            return;
        }

        // Read values.
        this.width = gdalDataset.GetRasterXSize();
        this.height = gdalDataset.GetRasterYSize();
        readNoDataValue();
        readGeoTransform();
        setProjection(gdalDataset.GetProjectionRef());
        setUnit(gdalDataset.GetRasterBand(1).GetUnitType());
    }

    /**
     * Bilinear interpolation between the four pixels around the fractional pixel position; the
     * altitudes are in meters because readPixel converts them.
     */
    public double getAltitude(double geoX, double geoY) {
        double altitude, altitudeLeftBottom, altitudeLeftTop, altitudeRightBottom, altitudeRightTop;
        double result;

        // Calculate the corresponding pixel.
        double[] coordinates = geoToPixel(geoX, geoY);
        // Floor and floor + 1 bracket the position (not ceil: on a whole pixel coordinate it equals
        // floor and every weight below would be 0), so the round calls below only turn integral
        // values into ints.
        double bottom = Math.floor(coordinates[0]);
        double top = bottom + 1;
        double left = Math.floor(coordinates[1]);
        double right = left + 1;

        // Determine the four altitudes of the surrounding pixels.
        altitudeLeftTop = readPixel((int) Math.round(bottom), (int) Math.round(right));
        altitudeRightTop = readPixel((int) Math.round(top), (int) Math.round(right));
        altitudeLeftBottom = readPixel((int) Math.round(bottom), (int) Math.round(left));
        altitudeRightBottom = readPixel((int) Math.round(top), (int) Math.round(left));

        // If one or several are unknown don't calculate interpolation.
        if (altitudeLeftTop == noDataValue || altitudeLeftBottom == noDataValue ||
            altitudeRightTop == noDataValue || altitudeRightBottom == noDataValue) {
            altitude = noDataValue;
        } else {
            // Interpolate the altitude in the given geolocation.
            result = altitudeLeftBottom * (top - coordinates[0]) * (right - coordinates[1]) +
                     altitudeRightBottom * (coordinates[0] - bottom) * (right - coordinates[1]) +
                     altitudeLeftTop * (top - coordinates[0]) * (coordinates[1] - left) +
                     altitudeRightTop * (coordinates[0] - bottom) * (coordinates[1] - left);
            altitude = result;
        }
        return altitude;
    }

    /**
     * Checks whether the given coordinates are within the dem zone.
     *
     * @param   geoX Geo location X.
     * @param   geoY Geo location Y.
     * @return  'true' if the coordinates are in the raster.
     */
    boolean containsCoordinate(double geoX, double geoY) {
        // Bounds are half-open: pixel 0 up to, but excluding, width and height.
        double[] coordinates = geoToPixel(geoX, geoY);
        return isInBounds(coordinates[0], coordinates[1]);
    }

    /**
     * The dataset check must come first because every later check queries it. Any failing check
     * logs and returns; the checks never throw.
     */
    public OpenResult validate() {
        if (gdalDataset == null) {
            LogManager.getInstance().log("GeoTiff", LogManager.LogCategory.ERROR, "Unsupported format: GDAL open failed");
            return OpenResult.UNSUPPORTED_FORMAT;
        } else if (gdalDataset.GetRasterCount() != 1) {
            LogManager.getInstance().log("GeoTiff", LogManager.LogCategory.ERROR, "Unsupported raster count=" + gdalDataset.GetRasterCount());
            return OpenResult.UNSUPPORTED_FORMAT;
        } else if (altitudeUnit == null) {
            LogManager.getInstance().log("GeoTiff", LogManager.LogCategory.ERROR, "Unsupported unit=" + gdalDataset.GetRasterBand(1).GetUnitType());
            return OpenResult.UNSUPPORTED_FORMAT;
        } else if (pixelToWgs84 == null || wgs84ToPixel == null) {
            LogManager.getInstance().log("GeoTiff", LogManager.LogCategory.ERROR, "Unsupported projection=" + gdalDataset.GetProjectionRef());
            return OpenResult.UNSUPPORTED_FORMAT;
        } else if (file.length() > 2147483648L || (width * height) > 100000000L) {
            LogManager.getInstance().log("GeoTiff", LogManager.LogCategory.ERROR, "File too big size=" + file.length() + " imageWidth=" + width + " imageHeight=" + height);
            return OpenResult.FILE_TOO_BIG;
        }

        return OpenResult.OK;
    }

    public boolean deleteFile() {
        boolean ok = file.delete();

        // The dataset and the transforms are released only when the file was actually removed.
        if (ok) {
            if (gdalDataset != null)
                gdalDataset.delete();
            if (pixelToWgs84 != null)
                pixelToWgs84.delete();
            if (wgs84ToPixel != null)
                wgs84ToPixel.delete();
        }

        return ok;
    }

    /**
     * The file is copied, not moved, so the source stays in place. The open dataset is not
     * reopened; only getName, getFile and deleteFile see the new path.
     */
    public void moveTo(File destinationFolder) {
        File destinationFile = new File(destinationFolder, this.file.getName());
        FileHelper.copyFile(this.file, destinationFile);
        this.file = destinationFile;
    }

    /**
     * <p>
     * Read and return the geographical area of this DEM zone.
     * </p>
     *
     * @return Geographical area of this zone.
     */
    public DemZone getFootprint() {
        // The footprint is built once; the geotransform is read only in open, so the cached
        // corners do not go stale.
        if (cachedFootprint != null)
            return cachedFootprint;

        // Corners of the dem zone.
        double[] topLeftCoordinates, topRightCoordinates, bottomLeftCoordinates, bottomRightCoordinates;

        // Projected coordinates.
        topLeftCoordinates = pixelToGeo(0, 0);
        // width and height give the outer edge of the last pixel, not its index, so the corners
        // cover the full raster extent.
        topRightCoordinates = pixelToGeo(width, 0);
        bottomRightCoordinates = pixelToGeo(width, height);
        bottomLeftCoordinates = pixelToGeo(0, height);


        // Create corners list.
        List<GeoPoint> cornersList = new ArrayList<GeoPoint>();
        // Each corner is passed with its second coordinate first.
        cornersList.add(new GeoPoint(topLeftCoordinates[1], topLeftCoordinates[0]));
        cornersList.add(new GeoPoint(topRightCoordinates[1], topRightCoordinates[0]));
        cornersList.add(new GeoPoint(bottomRightCoordinates[1], bottomRightCoordinates[0]));
        cornersList.add(new GeoPoint(bottomLeftCoordinates[1], bottomLeftCoordinates[0]));

        // Return the footprint zone.
        cachedFootprint = new DemZone(cornersList);
        return cachedFootprint;
    }

    double getNoDataValue() {
        return noDataValue;
    }

    public String getName() {
        return file.getName();
    }

    public File getFile() {
        return file;
    }

    private void readGeoTransform() {
        // Indices 0 to 5 are origin X, pixel size X, rotation X, origin Y, rotation Y and pixel
        // size Y, in that order.
        double[] values = gdalDataset.GetGeoTransform();
        originX = values[0];
        pixelSizeX = values[1];
        rotationX = values[2];
        originY = values[3];
        rotationY = values[4];
        pixelSizeY = values[5];
    }

    private void readNoDataValue() {
        Double[] values = new Double[1];

        gdalDataset.GetRasterBand(1).GetNoDataValue(values);
        // When the band reports no no-data value, -32768 is used as the sentinel.
        if (values[0] == null)
            noDataValue = -32768;
        else
            noDataValue = values[0];
    }

    private void setProjection(String projectionWkt) {
        // A null or empty WKT leaves both transforms null; validate then rejects the raster, and
        // the coordinate methods pass values through unprojected.
        if (projectionWkt != null && projectionWkt.length() > 0) {
            // Create the projection extracted from the tiff.
            org.gdal.osr.SpatialReference projection = new org.gdal.osr.SpatialReference(projectionWkt);
            // Create the WGS84 projection system.
            org.gdal.osr.SpatialReference wgs84 = new org.gdal.osr.SpatialReference();
            wgs84.SetWellKnownGeogCS("WGS84");

            // Initialize the coordinate transformations.
            pixelToWgs84 = org.gdal.osr.CoordinateTransformation.CreateCoordinateTransformation(wgs84, projection);
            wgs84ToPixel = org.gdal.osr.CoordinateTransformation.CreateCoordinateTransformation(projection, wgs84);

            // Clean the projections.
            wgs84.delete();
            projection.delete();
        }
    }

    private void setUnit(String unit) {
        // An empty unit string counts as meters. Any unrecognised unit leaves altitudeUnit null,
        // which validate rejects and which makes readPixel return no-data.
        switch (unit) {
            case "":
            case "m":
            case "meter":
            case "meters":
            case "metre":
            case "metres":
                altitudeUnit = UnitSettings.AltitudeUnit.ALTITUDE_UNIT_METERS;
                break;
            case "ft":
            case "feet":
            case "foot":
                altitudeUnit = UnitSettings.AltitudeUnit.ALTITUDE_UNIT_FEET;
                break;
            default:
                altitudeUnit = null;
                break;
        }
    }

    /**
     * Check if pixel coordinates are within the raster.
     *
     * @param   pixelX The pixel X coordinate.
     * @param   pixelY The pixel Y coordinate.
     * @return  'true' if the coordinates are in the raster.
     */
    private boolean isInBounds(double pixelX, double pixelY) {
        return pixelX >= 0 && pixelX < width && pixelY >= 0 && pixelY < height;
    }

    private double readPixel(int pixelX, int pixelY) {
        if (gdalDataset == null) {
            return noDataValue;
        } else if (!isInBounds(pixelX, pixelY)) {
            return noDataValue;
        }

        double[] d = new double[1];

        // Extract the value in the given pixel.
        if (gdalDataset.GetRasterBand(1).ReadRaster(pixelX, pixelY, 1, 1, d) == org.gdal.gdalconst.gdalconst.CE_None && altitudeUnit != null) {
            d[0] = altitudeUnit.valueToMeters(d[0]);

            // Return no data value if the altitude cannot be read.
        } else {
            d[0] = noDataValue;
        }

        return d[0];
    }

    /**
     * Transform the pixel coordinates in geographical coordinates in the
     * srs map.
     *
     * @param pixelX Pixel X coordinate.
     * @param pixelY Pixel Y coordinate.
     * @return An array containing the 2 geographical coordinates.
     */
    private double[] pixelToGeo(double pixelX, double pixelY) {
        // Pixel to projected point transform.
        double resultX = pixelSizeX * pixelX + rotationX * pixelY + originX;
        // Forward affine transform. With origin (1000, 500), pixel sizes 2 and -2 and no rotation,
        // pixel (10, 10) maps to (1020, 480).
        double resultY = rotationY * pixelX + pixelSizeY * pixelY + originY;

        // Projected point to geographical coordinates transform if there is a srs available.
        double[] reference = new double[3];
        reference[0] = resultX;
        reference[1] = resultY;
        if (wgs84ToPixel != null)
            wgs84ToPixel.TransformPoint(reference, resultX, resultY);
        return reference;
    }

    /**
     * Transform the geographical coordinates in pixel coordinates in the
     * current map.
     *
     * @param longitude Longitude in the srs map.
     * @param latitude Latitude in the srs map.
     * @return An array containing the 2 pixel coordinates.
     */
    private double[] geoToPixel(double longitude, double latitude) {
        // Geographical point to projected coordinates if there is a srs available.
        double[] reference = new double[3];
        reference[0] = longitude;
        reference[1] = latitude;
        if (pixelToWgs84 != null)
            pixelToWgs84.TransformPoint(reference, longitude, latitude);
        // Projected point to pixel transform.
        double x = reference[0], y = reference[1];

        // Lazy initialization of the determinant (no need to recalculated):
        if (inverseDeterminant == 0) {
            // This is the determinant of the 2x2 pixel-size/rotation matrix. It is cached because
            // the geotransform is fixed after open.
            double det = pixelSizeX * pixelSizeY - rotationY * rotationX;
            if (det != 0)
                inverseDeterminant = 1 / det;
        }
        // Lazy initialization of the vector (no need to recalculated):
        if (inverseHelper == null) {
            inverseHelper = new double[2];
            // These are the origin terms of the inverse, so pixel = (adjugate * point + helper) /
            // det. With the example above, helper is (2000, -1000) and det is -4, so (1020, 480)
            // maps back to pixel (10, 10).
            inverseHelper[0] = rotationX * originY - pixelSizeY * originX;
            inverseHelper[1] = rotationY * originX - pixelSizeX * originY;
        }
        double[] pixel = new double[2];
        pixel[0] = ((pixelSizeY * x - rotationX * y) + inverseHelper[0]) * inverseDeterminant;
        pixel[1] = ((-rotationY * x + pixelSizeX * y) + inverseHelper[1]) * inverseDeterminant;

        return pixel;
    }
}
