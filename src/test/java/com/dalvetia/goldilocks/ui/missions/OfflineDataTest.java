/*
 * Drives the mission-preparation screen through PrepScreen's helpers to check elevation data end
 * to end. Two helpers make the inputs. serveGrid writes an ASCII elevation grid from the elevation
 * formula, starts a DemServer on it and publishes its URL under the goldilocks.dem.url property.
 * geoTiff writes a flat 100 m GeoTIFF that a test copies into Downloads for import. Each test
 * starts from storage reset in setUp, imports or plans an area, triggers downloads or imports, and
 * polls with waitUntil before asserting on views, files and the flights table; tearDown stops the
 * server and clears the property.
 */
package com.dalvetia.goldilocks.ui.missions;

import static com.dalvetia.goldilocks.ui.missions.PrepScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.models.gis.DemManager;
import com.dalvetia.standin.dem.DemServer;
import com.delair.delairflightdeck.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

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
 * Elevation and offline data of a mission (jobs 29, 31, 32): the offline map and the DEM of the
 * mission area downloaded from the DEM server (its stand-in, on an elevation grid made here), a
 * GeoTIFF DEM imported from Downloads and used by a flight, and the terrain profile of a flight.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.dalvetia.goldilocks.TestApplication.class, qualifiers = "w1280dp-h800dp-land")
// geoPNG tiles are read pixel by pixel: the bitmaps must really be decoded
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineDataTest {

    /**
     * Holds grid.asc and the generated GeoTIFFs, with a fresh folder for each test. newFile fails
     * on an existing name, so serveGrid can run only once per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Null unless serveGrid ran in this test, which is why tearDown checks it before stopping.
     */
    private DemServer demServer;

    @Before
    public void setUp() {
        // Empties Downloads and the app's files folder and drops the cached base folder and DEM
        // singleton, so tiles or models from an earlier test cannot satisfy this one.
        useDeviceStorage();
    }

    @After
    public void tearDown() {
        if (demServer != null) {
            demServer.stop();
        }
        // Cleared after every test, whether or not serveGrid set it, so a test without a server
        // does not inherit the previous test's URL.
        System.clearProperty("goldilocks.dem.url");
    }

    @Test
    public void offlineMapAndDemOfTheMissionAreaAreDownloaded() throws Exception {
        // The grid spans -0.05 to 0.05 in both longitude and latitude, which contains AREA_RING at
        // 0.001 to 0.003.
        serveGrid(-0.05, -0.05);
        MissionPreparationActivity activity = openNewMission("Field A");
        putInDownloads("area.kml", kml(AREA_RING));
        importKml(activity, "area.kml", true);
        openTab(activity, 1);

        activity.findViewById(R.id.button_start_download).performClick();
        TextView progress = activity.findViewById(R.id.textView_download_progress);
        // getText returns a CharSequence, so contentEquals compares the text itself; the download
        // runs in the background, hence the polling.
        waitUntil(() -> activity.getString(R.string.download_success).contentEquals(progress.getText()));

        // The activated state of these labels marks that the map and the DEM of the area are on
        // the device.
        assertTrue(activity.findViewById(R.id.text_state_map).isActivated());
        assertTrue(activity.findViewById(R.id.text_state_dem).isActivated());
        // the tile and its world file, as the server sent them
        File[] tiles = FileHelper.getMapsDirectory().listFiles((dir, name) -> name.startsWith("dem_"));
        assertEquals(2, tiles.length);
        // the grid's value where the area is (longitude first)
        assertEquals(elevation(0.002, 0.002), DemManager.getInstance().getDem().elevationAt(0.002, 0.002), 1.0);
    }

    @Test
    public void demDownloadOutsideTheServersGridFails() throws Exception {
        // the server only knows the elevation far north of the mission
        serveGrid(10, 10);
        MissionPreparationActivity activity = openNewMission("Field A");
        putInDownloads("area.kml", kml(AREA_RING));
        importKml(activity, "area.kml", true);
        openTab(activity, 1);

        activity.findViewById(R.id.button_start_download).performClick();
        TextView error = activity.findViewById(R.id.textView_download_error);
        // The error view appears only once the DEM request has failed, so its visibility is the
        // signal to stop waiting.
        waitUntil(error::isShown);

        // startsWith leaves room for detail appended after the fixed message.
        assertTrue(error.getText().toString().startsWith(activity.getString(R.string.error_download_dem)));
        assertFalse(activity.findViewById(R.id.text_state_dem).isActivated());
    }

    @Test
    public void geoTiffDemIsImportedUsedByAFlightCentredAndDeleted() throws Exception {
        // The TIFFs are written to the temporary folder and their bytes copied into Downloads,
        // where the import dialog lists files. site.tif covers longitude and latitude -0.01 to
        // 0.01 around the area; far.tif covers longitude 10 to 10.02 and latitude 9.99 to 10.01.
        putInDownloads("site.tif", Files.readAllBytes(geoTiff("site.tif", -0.01, 0.01).toPath()));
        putInDownloads("far.tif", Files.readAllBytes(geoTiff("far.tif", 10.0, 10.01).toPath()));
        MissionPreparationActivity activity = openNewMission("Field A");
        planFlight(activity);
        // Closes the flight details panel that planFlight leaves open, before moving to the map
        // tab.
        activity.onBackPressed();
        settle();
        openTab(activity, 1);
        importDem(activity, "site.tif");
        importDem(activity, "far.tif");
        // Checks that the import keeps the file's own name in the DEMs folder.
        assertTrue(new File(FileHelper.getDemsDirectory(), "site.tif").exists());
        // The list sits off screen, so it is laid out before counting; two entries means both
        // imports were kept.
        assertEquals(2, layOut((RecyclerView) activity.findViewById(R.id.list_custom_dem)).getAdapter().getItemCount());

        // a DEM that does not cover the flight keeps it from the checklist
        openTab(activity, 2);
        flightRow(activity, 0).findViewById(R.id.flight_item_btn_open).performClick();
        settle();
        // The expected message is the no-data one, because the flight lies wholly outside
        // far.tif's 0.02 degree square.
        pickDem(activity, "far.tif");
        TextView checklistError = activity.findViewById(R.id.fragment_add_flight_checklist_error);
        waitUntil(() -> checklistError.getText().length() > 0);
        assertEquals(activity.getString(R.string.start_checklist_error_dem_no_data_value),
                ((TextView) activity.findViewById(R.id.fragment_add_flight_checklist_error)).getText().toString());
        assertFalse(activity.findViewById(R.id.fragment_add_flight_checklist_btn).isEnabled());
        // site.tif covers the flight with 100 m everywhere, so choosing it clears the error and
        // re-enables the checklist button.
        pickDem(activity, "site.tif");
        waitUntil(activity.findViewById(R.id.fragment_add_flight_checklist_btn)::isEnabled);
        activity.onBackPressed();
        settle();
        // The flights table holds the chosen DEM by file name, so the single flight's row reads
        // site.tif once the details are left.
        assertEquals("site.tif", query("SELECT dem_to_use FROM flights").get(0)[0]);

        // centre, then delete with the warning that a flight uses it
        openTab(activity, 1);
        RecyclerView dems = layOut((RecyclerView) activity.findViewById(R.id.list_custom_dem));
        // Row 0 is site.tif: centring on it puts the camera at latitude 0, its centre, whereas
        // far.tif would give about 10.
        dems.getChildAt(0).findViewById(R.id.icon_more_actions).performClick();
        pickMenuItem("Center");
        // cameraTarget returns latitude first, so index 0 is the latitude.
        assertEquals(0.0, cameraTarget(activity)[0], 1e-3);
        dems.getChildAt(0).findViewById(R.id.icon_more_actions).performClick();
        pickMenuItem("Delete");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message opens with the in-use warning because the flight's dem_to_use still names
        // site.tif.
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString()
                .startsWith(activity.getString(R.string.warning_delete_dem_used_by_flight)));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming removes the file from the DEMs folder as well as the list entry, leaving only
        // far.tif.
        assertFalse(new File(FileHelper.getDemsDirectory(), "site.tif").exists());
        assertEquals(1, layOut((RecyclerView) activity.findViewById(R.id.list_custom_dem)).getAdapter().getItemCount());
    }

    @Test
    public void terrainProfileIsDrawnAndTheGeofenceHeightStopsTheChecklist() throws Exception {
        // Same grid as the download test, so the downloaded DEM covers the flight's area.
        serveGrid(-0.05, -0.05);
        MissionPreparationActivity activity = openNewMission("Field A");
        planFlight(activity);
        activity.onBackPressed();
        settle();
        openTab(activity, 1);
        activity.findViewById(R.id.button_start_download).performClick();
        TextView progress = activity.findViewById(R.id.textView_download_progress);
        waitUntil(() -> activity.getString(R.string.download_success).contentEquals(progress.getText()));
        openTab(activity, 2);
        flightRow(activity, 0).findViewById(R.id.flight_item_btn_open).performClick();
        settle();

        waitUntil(() -> activity.findViewById(R.id.button_show_elevation).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.button_show_elevation).performClick();
        com.github.mikephil.charting.charts.LineChart chart =
                activity.findViewById(R.id.view_elevation_reachable_flight).findViewById(R.id.eg_graph);
        // The chart counts as drawn once it holds at least one data set; until then getData may be
        // null.
        waitUntil(() -> chart.getData() != null && chart.getData().getDataSetCount() > 0);
        assertTrue(activity.findViewById(R.id.fragment_add_flight_checklist_btn).isEnabled());

        // a height limit under the survey height is a pre-checklist error
        activity.findViewById(R.id.fragment_add_flight_geofence_details).performClick();
        settle();
        // The switch enables the height limit before a value is typed into its field.
        activity.findViewById(R.id.geofence_height_switch).performClick();
        ((android.widget.EditText) activity.findViewById(R.id.geofence_height_input)).setText("80");
        activity.findViewById(R.id.fragment_mission_prep_geofence_button_done).performClick();
        settle();
        // startsWith allows detail after the fixed error text.
        assertTrue(((TextView) activity.findViewById(R.id.fragment_add_flight_checklist_error)).getText().toString()
                .startsWith(activity.getString(R.string.start_checklist_error_outside_geofence_height)));
        assertFalse(activity.findViewById(R.id.fragment_add_flight_checklist_btn).isEnabled());
    }

    /** The grid's elevation at a point: a slope rising to the north-east. */
    private static double elevation(double lon, double lat) {
        // At (0, 0) it gives 300, and each 0.001 degree adds 1 northward and 0.5 eastward; for
        // example, (0.002, 0.002) gives 303.
        return 300 + 1000 * lat + 500 * lon;
    }

    /** Serves a 0.1 degree square grid of 0.0005 degree cells from its south-west corner. */
    private void serveGrid(double west, double south) throws Exception {
        // 200 cells of 0.0005 degree make the 0.1 degree side. The header declares -9999 as
        // no-data, though every cell gets a value.
        int cells = 200;
        double size = 0.0005;
        StringBuilder grid = new StringBuilder();
        grid.append("ncols ").append(cells).append("\nnrows ").append(cells)
                .append("\nxllcorner ").append(west).append("\nyllcorner ").append(south)
                .append("\ncellsize ").append(size).append("\nNODATA_value -9999\n");
        // Rows run north to south, so row 0 takes the top latitude. With south -0.05, that is
        // -0.05 + (200 - 0.5) * 0.0005 = 0.04975, the centre of the top cell.
        for (int row = 0; row < cells; row++) {
            double lat = south + (cells - row - 0.5) * size;
            for (int column = 0; column < cells; column++) {
                // Each value is the formula at the cell centre, rounded to a whole number.
                grid.append(Math.round(elevation(west + (column + 0.5) * size, lat))).append(' ');
            }
            grid.append('\n');
        }
        File file = folder.newFile("grid.asc");
        Files.write(file.toPath(), grid.toString().getBytes(StandardCharsets.US_ASCII));
        demServer = new DemServer(0, file);
        demServer.start();
        // Set only after the server has started, so the published URL points at a running server;
        // tearDown removes it.
        System.setProperty("goldilocks.dem.url", demServer.getUrl());
    }

    /** A WGS84 GeoTIFF of 20 x 20 pixels from (west, north) down to the south-east, 100 m everywhere. */
    private File geoTiff(String name, double west, double north) throws Exception {
        int side = 20;
        double pixel = 0.001;
        // One float sample per pixel, matching the 32 bits and float sample format declared below.
        Rasters rasters = new Rasters(side, side, 1, FieldType.FLOAT);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                rasters.setPixelSample(0, x, y, 100f);
            }
        }
        FileDirectory directory = new FileDirectory();
        directory.setImageWidth(side);
        directory.setImageHeight(side);
        directory.setBitsPerSample(Collections.singletonList(32));
        directory.setCompression(TiffConstants.COMPRESSION_NO);
        directory.setPhotometricInterpretation(TiffConstants.PHOTOMETRIC_INTERPRETATION_BLACK_IS_ZERO);
        directory.setSamplesPerPixel(1);
        // The strip layout is derived from the rasters for the chunky planar configuration
        // declared on the next line.
        directory.setRowsPerStrip(rasters.calculateRowsPerStrip(TiffConstants.PLANAR_CONFIGURATION_CHUNKY));
        directory.setPlanarConfiguration(TiffConstants.PLANAR_CONFIGURATION_CHUNKY);
        directory.setSampleFormat(Collections.singletonList(TiffConstants.SAMPLE_FORMAT_FLOAT));
        directory.setWriteRasters(rasters);
        // Each pixel spans 0.001 degree in both axes, so the 20 pixels cover 0.02 degree; the
        // third value is the height scale, left at zero.
        directory.setModelPixelScale(Arrays.asList(pixel, pixel, 0.0));
        // Ties raster pixel (0, 0) to (west, north), so the image runs east and south from there.
        // For site.tif that gives -0.01 to 0.01 in both axes, centred on (0, 0).
        directory.setModelTiepoint(Arrays.asList(0.0, 0.0, 0.0, west, north, 0.0));
        // GeoKey directory: WGS84 geographic
        directory.setUnsignedIntegerListEntryValue(FieldTagType.GeoKeyDirectory,
                Arrays.asList(1, 1, 0, 2, 1024, 0, 1, 2, 2048, 0, 1, 4326));
        directory.setStringEntryValue(FieldTagType.GDAL_NODATA, "-9999");
        File file = new File(folder.getRoot(), name);
        TiffWriter.writeTiff(file, new TIFFImage(directory));
        return file;
    }

    /** "Import an elevation model", the file, OK. */
    private static void importDem(MissionPreparationActivity activity, String fileName) {
        activity.findViewById(R.id.button_import_custom_dem).performClick();
        settle();
        pickFile(fileName);
        // The import copies the file into the DEMs folder in the background, and its appearance
        // under the same name ends the wait.
        waitUntil(() -> new File(FileHelper.getDemsDirectory(), fileName).exists());
        // The extra settle runs whatever the app posts after the copy, before the caller looks at
        // the list.
        settle();
    }

    /** Chooses the elevation model by name in the flight details. */
    private static void pickDem(MissionPreparationActivity activity, String name) {
        Spinner dems = activity.findViewById(R.id.spinner_choose_dem);
        for (int i = 0; i < dems.getCount(); i++) {
            // Items are compared as strings with equals; if none matches, the selection stays as
            // it was.
            if (name.equals(dems.getItemAtPosition(i))) {
                dems.setSelection(i);
            }
        }
        settle();
    }
}
