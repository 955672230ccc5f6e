/*
 * Runs KmlParseTask on real KML text written to a temporary file and inspects the KmlRoot handed
 * to its listener. The parse helper runs the background work on the calling thread, then idles the
 * main looper so the posted result reaches the listener. One test checks that polygons are found
 * through Folder nesting while other geometries are skipped. The other checks that malformed,
 * foreign or empty input gives a null root.
 */
package com.dalvetia.libkml.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalvetia.libkml.elements.KmlLinearRing;
import com.dalvetia.libkml.elements.KmlPolygon;
import com.dalvetia.libkml.elements.KmlRoot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** KML zone import: a file from Downloads parsed into the libkml tree the scope import reads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KmlParseTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A closed square of five lon,lat,alt points, shared as the outer boundary of each polygon
     * below.
     */
    private static final String RING = "<outerBoundaryIs><LinearRing><coordinates>\n"
            + "  1.0,43.0,0 1.1,43.0,0 1.1,43.1,0 1.0,43.1,0 1.0,43.0,0\n"
            + "</coordinates></LinearRing></outerBoundaryIs>";

    /** Runs the task as the import dialog does and returns what its listener received. */
    private KmlRoot parse(String kml) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), kml.getBytes(StandardCharsets.UTF_8));
        // Pre-filled with a fresh root so that a null result proves the listener was called with
        // null, not that it was never called.
        KmlRoot[] received = {new KmlRoot()};
        // Runnable::run as executor does the background step synchronously; the result delivery is
        // still posted to the main looper.
        new KmlParseTask(root -> received[0] = root).executeOnExecutor(Runnable::run, file);
        // Draining the main looper delivers the posted result to the listener before the helper
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return received[0];
    }

    @Test
    public void coverAndNoFlyPolygonsAreReadFromNestedFeatures() throws Exception {
        // Mixes a Style, a Folder, a LineString and a Point with two Polygon placemarks, one of
        // them nested in the Folder.
        KmlRoot root = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Farm</name>"
                + "<Style id=\"s\"><PolyStyle><color>7f00ff00</color></PolyStyle></Style>"
                + "<Folder><name>Zones</name>"
                + "<Placemark><name>Cover field</name><styleUrl>#s</styleUrl><Polygon>" + RING + "</Polygon></Placemark>"
                + "<Placemark><name>Power line</name><LineString><coordinates>1,43 2,44</coordinates></LineString></Placemark>"
                + "</Folder>"
                + "<Placemark><name><![CDATA[No fly & village]]></name><Polygon>" + RING
                + "<innerBoundaryIs><LinearRing><coordinates>1.02,43.02 1.03,43.02 1.03,43.03 1.02,43.02</coordinates></LinearRing></innerBoundaryIs>"
                + "</Polygon></Placemark>"
                + "<Placemark><name>Base</name><Point><coordinates>1.05,43.05</coordinates></Point></Placemark>"
                + "</Document></kml>");

        List<KmlPolygon> polygons = root.getPolygons();
        // Only the two Polygon placemarks count; they come back in document order, the Folder's
        // one first.
        assertEquals(2, polygons.size());
        assertEquals("Cover field", polygons.get(0).getName());
        // The CDATA wrapper is removed and the "&" kept as written.
        assertEquals("No fly & village", polygons.get(1).getName());
        KmlLinearRing ring = polygons.get(0).getOuterBoundary().getLinearRing();
        assertEquals(5, ring.getPointCount());
        // Index 2 is the third tuple, 1.1,43.1,0, so its latitude is 43.1.
        assertEquals(43.1, ring.getCoordinate(2).getLatitude(), 1e-9);
    }

    @Test
    public void unreadableFilesGiveNoRoot() throws Exception {
        // a polygon without its outer boundary
        assertNull(parse("<kml><Placemark><name>x</name><Polygon></Polygon></Placemark></kml>"));
        // another XML format
        assertNull(parse("<gpx><trk><name>x</name></trk></gpx>"));
        // KML without any feature, whose polygons could not be listed
        assertNull(parse("<kml></kml>"));
        // not XML at all
        assertNull(parse("1.0,43.0 1.1,43.0"));
    }
}
