/*
 * Checks zone geometry rules on small squares near 43 N, 1 E. The rules covered are the no-fly
 * margin around paths, the flags on landing strips and takeoffs inside a no-fly zone, the offline
 * rectangle derived from a project's zones, and KML import and self-intersection. Latitude is
 * treated as X and longitude as Y, as the footprint assertions show.
 */
package com.dalvetia.goldilocks.models.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.libkml.elements.KmlLinearRing;
import com.dalvetia.libkml.elements.KmlOuterBoundary;
import com.dalvetia.libkml.elements.KmlPolygon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** Scope zone rules: no-fly margins, zone validity against no-fly zones, the offline area. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ZoneRulesTest {

    /** About 1.1 km (north-south) by 0.8 km, south-west corner at 43.00 N, 1.00 E. */
    private static NoFlyZone noFlyZone() {
        NoFlyZone zone = new NoFlyZone();
        for (double[] p : new double[][]{{43.00, 1.00}, {43.00, 1.01}, {43.01, 1.01}, {43.01, 1.00}}) {
            zone.addPoint(new GeoPosition(p[0], p[1]));
        }
        zone.updateOffset();
        return zone;
    }

    private static List<GeoPosition> lineAtLatitude(double latitude) {
        // The line runs west to east from 0.99 to 1.02, passing 0.01 degree beyond both sides of
        // the zone's 1.00 to 1.01 span. It therefore crosses the zone whenever the latitude falls
        // inside it.
        return Arrays.asList(new GeoPosition(latitude, 0.99), new GeoPosition(latitude, 1.02));
    }

    @Test
    public void noFlyZoneKeepsPathsOutOfItsMargin() {
        NoFlyZone zone = noFlyZone();
        assertTrue(zone.intersectsPath(lineAtLatitude(43.005), false));
        // 55 m north of the outline: inside the 120 m margin
        assertTrue(zone.intersectsPath(lineAtLatitude(43.0105), false));
        // 1.1 km north
        assertFalse(zone.intersectsPath(lineAtLatitude(43.02), false));
    }

    @Test
    public void landingStripsAndTakeoffsTouchingANoFlyZoneAreFlagged() {
        Project project = new Project("Farm", "");
        project.addItem(noFlyZone());
        // The strips and takeoffs below are judged against the no-fly zones of the project
        // registered here, so registration must come first.
        FlightManagerProvider.initialize(project);

        // isValid() is the "in no-fly zone" flag the map draws in red
        assertTrue(LandingStrip.fromCenter(new GeoPosition(43.005, 1.005)).isValid());
        // This point is 0.04 degree off in both axes, about 4.4 km north and 3.3 km east of the
        // zone, so it is not flagged.
        assertFalse(LandingStrip.fromCenter(new GeoPosition(43.05, 1.05)).isValid());
        assertTrue(new Takeoff(new GeoPosition(43.005, 1.005)).isValid());
        assertFalse(new Takeoff(new GeoPosition(43.05, 1.05)).isValid());
    }

    @Test
    public void offlineAreaFollowsTheProjectZonesAndStaysARectangle() {
        Project project = new Project("Farm", "");
        CoverZone field = new CoverZone();
        field.addPoint(new GeoPosition(43.00, 1.00));
        field.addPoint(new GeoPosition(43.02, 1.03));
        field.addPoint(new GeoPosition(43.01, 1.05));
        project.addItem(field);

        // The field spans latitudes 43.00 to 43.02 and longitudes 1.00 to 1.05. With the 0.005
        // margin this gives 43.025 as max X and 0.995 as min Y, and only three field points still
        // yield four corners.
        FlightPlan area = project.getSettings();
        assertEquals(4, area.pointCount());
        // the zones' bounds plus a 0.005 degree margin
        assertEquals(43.025, area.getFootprint().getMaxX(), 1e-9);
        assertEquals(0.995, area.getFootprint().getMinY(), 1e-9);

        // dragging a corner moves its two neighbours with it
        area.setSelectedIndex(0);
        // Both new coordinates lie beyond the old rectangle (43.03 > 43.025 and 0.99 < 0.995).
        // They become the new extremes exactly, which is only possible if the neighbouring corners
        // moved too.
        area.moveSelectedPoint(new GeoPosition(43.03, 0.99), false);
        assertEquals(43.03, area.getFootprint().getMaxX(), 1e-9);
        assertEquals(0.99, area.getFootprint().getMinY(), 1e-9);
        assertEquals(4, area.pointCount());
    }

    @Test
    public void kmlRingsDropTheirClosingPointAndCrossedOutlinesAreFlagged() throws Exception {
        KmlPolygon kml = new KmlPolygon();
        KmlOuterBoundary boundary = new KmlOuterBoundary(kml);
        KmlLinearRing ring = new KmlLinearRing(boundary);
        // KML lists longitude before latitude. The fifth point repeats the first to close the
        // ring.
        ring.setValue("coordinates", "1.00,43.00 1.01,43.00 1.01,43.01 1.00,43.01 1.00,43.00");
        boundary.addChild(ring);
        kml.addChild(boundary);
        CoverZone imported = new CoverZone(kml);
        assertEquals(4, imported.pointCount());
        // Point 2 is "1.01,43.01", so reading 43.01 as latitude confirms that the order was
        // swapped.
        assertEquals(43.01, imported.getPoint(2).getLat(), 1e-9);

        CoverZone square = new CoverZone();
        CoverZone bowTie = new CoverZone();
        for (double[] p : new double[][]{{43.00, 1.00}, {43.00, 1.01}, {43.01, 1.01}, {43.01, 1.00}}) {
            square.addPoint(new GeoPosition(p[0], p[1]));
        }
        // These are the square's corners in a different order. The first and third edges become
        // the two diagonals, which cross at 43.005, 1.005.
        for (double[] p : new double[][]{{43.00, 1.00}, {43.01, 1.01}, {43.00, 1.01}, {43.01, 1.00}}) {
            bowTie.addPoint(new GeoPosition(p[0], p[1]));
        }
        // a bow tie crosses itself
        assertFalse(square.isSelfIntersecting());
        assertTrue(bowTie.isSelfIntersecting());
    }
}
