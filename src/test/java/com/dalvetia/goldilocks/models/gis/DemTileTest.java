package com.dalvetia.goldilocks.models.gis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.models.flight.BoundingBox;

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

/**
 * Downloaded DEM tiles are placed by the world file written next to them, and oversized areas are
 * refused before anything is requested.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DemTileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void worldFileNextToTheTilePlacesIt() throws Exception {
        File tile = folder.newFile("dem_1.png");
        // Written as downloadArea writes the X-Wld header: one value per line, the last two
        // naming the centre of the top-left pixel.
        write("dem_1.wld", "0.001\n0\n0\n-0.001\n6.0005\n44.9995");
        // A .tfw is only a fallback: the .wld wins.
        write("dem_1.tfw", "1\n0\n0\n-1\n0\n0");

        WorldFile worldFile = WorldFile.forFile(tile);
        // Centre of pixel (2, 1).
        assertArrayEquals(new double[]{2.5, 1.5}, worldFile.geoToPixel(6.0025, 44.9985), 1e-6);

        try {
            WorldFile.forFile(folder.newFile("dem_2.png"));
            fail("a tile without a world file cannot be placed");
        } catch (GISException expected) {
        }
        write("dem_3.wld", "0.001\n0\n0\n-0.001");
        try {
            WorldFile.forFile(folder.newFile("dem_3.png"));
            fail("a world file needs six values");
        } catch (GISException expected) {
        }
    }

    @Test
    public void downloadRefusesAreasOverOnePointTwoDegrees() throws Exception {
        FileHelper.getBaseDirectory(RuntimeEnvironment.getApplication());
        DigitalElevationModel dem = new DigitalElevationModel();
        try {
            dem.downloadArea(new BoundingBox(45.0, 46.3, 6.0, 6.5));
            fail("1.3 degrees of latitude is too big");
        } catch (DigitalElevationModel.DemRequestedAreaTooBig expected) {
        }
        try {
            dem.downloadArea(null);
            fail("no area to download");
        } catch (GISException expected) {
        }
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.US_ASCII));
    }
}
