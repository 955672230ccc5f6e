/*
 * Tests that GeoTiffRaster checks whether a GeoTIFF can serve as elevation data, reads elevations
 * by longitude and latitude, and that a DigitalElevationModel fed such a raster reports which
 * bounding boxes it covers. Each test writes a small 4 x 3 float GeoTIFF with the write helper
 * through mil.nga.tiff, changing the band count, GeoKey directory, origin, pixel size and unit
 * metadata, then opens it with GeoTiffRaster and calls validate() before any lookup. Because pixel
 * (x, y) holds 100 + 10x + y, every expected elevation can be worked out by hand.
 */
package com.dalvetia.goldilocks.models.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.models.flight.BoundingBox;
import com.dalvetia.goldilocks.models.flight.GeoPoint;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mil.nga.tiff.FieldTagType;
import mil.nga.tiff.FieldType;
import mil.nga.tiff.FileDirectory;
import mil.nga.tiff.Rasters;
import mil.nga.tiff.TIFFImage;
import mil.nga.tiff.TiffWriter;
import mil.nga.tiff.util.TiffConstants;

/**
 * An imported GeoTIFF DEM is validated and read through the GDAL stand-in; elevations come back in
 * metres, looked up by longitude and latitude.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GeoTiffRasterTest {

    // GeoKey directories: version header, then (key, location, count, value) per key.
    private static final List<Integer> WGS84 = Arrays.asList(1, 1, 0, 2, 1024, 0, 1, 2, 2048, 0, 1, 4326);
    /**
     * The header's last value is the number of key tuples that follow: 3 here, 2 in WGS84, and 0
     * in the directory written inline for the file with no coordinate system.
     */
    private static final List<Integer> UTM32N_FEET =
            Arrays.asList(1, 1, 0, 3, 1024, 0, 1, 1, 3072, 0, 1, 32632, 4099, 0, 1, 9002);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs before every test, so each raster is opened after GDAL's drivers are registered.
     */
    @Before
    public void startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestApplication.readyForLogging();
        // The app registers GDAL's drivers at start.
        org.gdal.gdal.gdal.AllRegister();
    }

    @Test
    public void importedGeoTiffGivesInterpolatedElevationAndCoverage() throws Exception {
        // 4 x 3 pixels of 0.001 degree from (6.000 E, 45.000 N); pixel (x, y) holds 100 + 10x + y.
        GeoTiffRaster raster = new GeoTiffRaster(write("dem.tif", 1, WGS84, 6.0, 45.0, 0.001, "m"));

        // Elevation and footprint lookups below only follow an OK result.
        assertEquals(GeoTiffRaster.OpenResult.OK, raster.validate());
        // Halfway between pixel columns 1 and 2 and rows 0 and 1: 100 + 15 + 0.5.
        assertEquals(115.5, raster.getAltitude(6.0015, 44.9995), 1e-6);
        // East of the last column there is no elevation: the raster's no-data value comes back.
        assertEquals(-9999.0, raster.getNoDataValue(), 0);
        // 6.0045 is (6.0045 - 6.0) / 0.001 = 4.5 columns from the origin, past the last column
        // (index 3), so the GDAL_NODATA value written by the helper comes back instead of an
        // elevation.
        assertEquals(-9999.0, raster.getAltitude(6.0045, 44.9995), 0);
        // The footprint's first point is the tiepoint origin the helper wrote, (6.0 E, 45.0 N).
        GeoPoint topLeft = raster.getFootprint().getPoints().get(0);
        assertEquals(45.0, topLeft.getLat(), 1e-9);
        assertEquals(6.0, topLeft.getLng(), 1e-9);

        // The raster spans 6.000 to 6.004 E and 44.997 to 45.000 N; the BoundingBox arguments are
        // two latitudes then two longitudes.
        DigitalElevationModel dem = new DigitalElevationModel();
        dem.addGeoTiff(raster);
        assertTrue(dem.hasCoverage(new BoundingBox(44.9975, 44.9995, 6.0005, 6.0035)));
        // One corner east of the raster's last column.
        assertFalse(dem.hasCoverage(new BoundingBox(44.9975, 44.9995, 6.0005, 6.0045)));
    }

    @Test
    public void projectedRasterInFeetIsReadInMetres() throws Exception {
        // UTM zone 32N, 30 m pixels, elevations stored in feet.
        GeoTiffRaster raster = new GeoTiffRaster(
                write("utm.tif", 1, UTM32N_FEET, 300000, 5000000, 30, null));
        // This file carries no GDAL unit metadata, so the feet come only from the GeoKey
        // directory.
        assertEquals(GeoTiffRaster.OpenResult.OK, raster.validate());

        // 30 % of the way from the top-left to the bottom-right corner is pixel (1.2, 0.9):
        // 100 + 12 + 0.9 = 112.9 ft.
        GeoPoint topLeft = raster.getFootprint().getPoints().get(0);
        // Point 2 is the corner opposite point 0, so the 0.3 fractions below move along the
        // raster's diagonal.
        GeoPoint bottomRight = raster.getFootprint().getPoints().get(2);
        double lng = topLeft.getLng() + 0.3 * (bottomRight.getLng() - topLeft.getLng());
        double lat = topLeft.getLat() + 0.3 * (bottomRight.getLat() - topLeft.getLat());
        // 0.3 of 4 columns is 1.2 and 0.3 of 3 rows is 0.9, giving 112.9 ft, and 112.9 × 0.3048 is
        // about 34.41 m.
        assertEquals(112.9 * 0.3048, raster.getAltitude(lng, lat), 0.01);
    }

    @Test
    public void rejectsFilesItCannotUseAsElevation() throws Exception {
        // A unit other than metres or feet is refused even though the file is otherwise well
        // formed.
        assertEquals(GeoTiffRaster.OpenResult.UNSUPPORTED_FORMAT,
                new GeoTiffRaster(write("unit.tif", 1, WGS84, 6.0, 45.0, 0.001, "furlong")).validate());
        // Three bands with a metre unit are still refused.
        assertEquals(GeoTiffRaster.OpenResult.UNSUPPORTED_FORMAT,
                new GeoTiffRaster(write("rgb.tif", 3, WGS84, 6.0, 45.0, 0.001, "m")).validate());
        // No coordinate system at all.
        assertEquals(GeoTiffRaster.OpenResult.UNSUPPORTED_FORMAT,
                new GeoTiffRaster(write("plain.tif", 1, Arrays.asList(1, 1, 0, 0), 0, 0, 1, "m")).validate());
        // A text file with a .tif name must come back as UNSUPPORTED_FORMAT from validate(), not
        // as an exception.
        File text = folder.newFile("text.tif");
        Files.write(text.toPath(), "not a tiff".getBytes(StandardCharsets.US_ASCII));
        assertEquals(GeoTiffRaster.OpenResult.UNSUPPORTED_FORMAT, new GeoTiffRaster(text).validate());
    }

    /** Writes a 4 x 3 float GeoTIFF whose pixel (x, y) holds 100 + 10x + y in every band. */
    private File write(String name, int bands, List<Integer> geoKeys, double originX, double originY,
                       double pixelSize, String unit) throws Exception {
        // Every band gets the same sample, so the expected values hold whichever band is read.
        Rasters rasters = new Rasters(4, 3, bands, FieldType.FLOAT);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 4; x++) {
                for (int b = 0; b < bands; b++) {
                    rasters.setPixelSample(b, x, y, (float) (100 + 10 * x + y));
                }
            }
        }
        FileDirectory directory = new FileDirectory();
        directory.setImageWidth(4);
        directory.setImageHeight(3);
        // One 32-bit size per band, matching the FLOAT sample format set below.
        directory.setBitsPerSample(Collections.nCopies(bands, 32));
        directory.setCompression(TiffConstants.COMPRESSION_NO);
        directory.setPhotometricInterpretation(TiffConstants.PHOTOMETRIC_INTERPRETATION_BLACK_IS_ZERO);
        directory.setSamplesPerPixel(bands);
        // Rows per strip are worked out for the chunky (interleaved) layout, the same layout then
        // set as the planar configuration.
        directory.setRowsPerStrip(rasters.calculateRowsPerStrip(TiffConstants.PLANAR_CONFIGURATION_CHUNKY));
        directory.setPlanarConfiguration(TiffConstants.PLANAR_CONFIGURATION_CHUNKY);
        directory.setSampleFormat(Collections.nCopies(bands, TiffConstants.SAMPLE_FORMAT_FLOAT));
        directory.setWriteRasters(rasters);
        // Equal scale on both axes; the tiepoint ties raster point (0, 0) to (originX, originY),
        // so the origin is the top-left corner and rows advance south.
        directory.setModelPixelScale(Arrays.asList(pixelSize, pixelSize, 0.0));
        directory.setModelTiepoint(Arrays.asList(0.0, 0.0, 0.0, originX, originY, 0.0));
        directory.setUnsignedIntegerListEntryValue(FieldTagType.GeoKeyDirectory, geoKeys);
        // getNoDataValue() returns this value, -9999.
        directory.setStringEntryValue(FieldTagType.GDAL_NODATA, "-9999");
        // With a null unit the GDAL_METADATA entry is left out, so the unit can only come from the
        // GeoKeys.
        if (unit != null) {
            directory.setStringEntryValue(FieldTagType.GDAL_METADATA,
                    "<GDALMetadata><Item name=\"UNITTYPE\" sample=\"0\" role=\"unittype\">" + unit
                            + "</Item></GDALMetadata>");
        }
        // Written under the temporary folder, which the rule deletes after each test.
        File file = new File(folder.getRoot(), name);
        TiffWriter.writeTiff(file, new TIFFImage(directory));
        return file;
    }
}
