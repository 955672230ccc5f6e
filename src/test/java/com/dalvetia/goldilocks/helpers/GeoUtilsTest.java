package com.dalvetia.goldilocks.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.profile.FlightTelemetry;
import com.dalvetia.goldilocks.models.zone.CoverZone;
import com.dalvetia.goldilocks.models.zone.PolygonZone;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * The geo rules landing strips, takeoffs, geofences, no-fly zones and flight-path planning rest on:
 * heading normalising, offsets and distances in metres, point-in-polygon and polygon cutting.
 */
public class GeoUtilsTest {

    private static final GeoPosition ORIGIN = new GeoPosition(45.0, 6.0);

    /** Square of about 222 m a side around ORIGIN, with a notch cut into its east side. */
    private static final List<GeoPoint> NOTCHED = Arrays.asList(
            new GeoPoint(44.999, 5.9986), new GeoPoint(44.999, 6.0014), new GeoPoint(44.9998, 6.0014),
            new GeoPoint(45.0, 6.0007), new GeoPoint(45.0002, 6.0014), new GeoPoint(45.001, 6.0014),
            new GeoPoint(45.001, 5.9986));

    @Test
    public void headingsAreNormalisedAndComparedTheShortWayRound() {
        assertEquals(270f, GeoUtils.normalizeHeading(-90f), 0f);
        assertEquals(5f, GeoUtils.normalizeHeading(725f), 0f);
        assertEquals(0f, GeoUtils.normalizeHeading(360f), 0f);
        assertTrue(GeoUtils.normalizeHeading(-1e-6f) < 360f);
        // 350 and 10 are 20 degrees apart across north.
        assertTrue(GeoUtils.isWithinAngle(350f, 10f, 45f));
        assertFalse(GeoUtils.isWithinAngle(100f, 10f, 45f));
        assertEquals(0, GeoUtils.toDisplayHeading(359.6f));
    }

    @Test
    public void offsetsAreMetresAlongCompassBearings() {
        GeoPosition north = GeoUtils.offsetPosition(ORIGIN, 100, 0);
        assertEquals(100, ORIGIN.distanceTo(north), 0.5);
        assertEquals(0, GeoUtils.getHeading(new GeoPoint(ORIGIN), new GeoPoint(north)), 0.01);

        GeoPosition east = GeoUtils.offsetPosition(ORIGIN, 100, 90);
        assertEquals(ORIGIN.getLatitude(), east.getLatitude(), 1e-9);
        assertTrue(east.getLongitude() > ORIGIN.getLongitude());

        // Heading east: forward goes east, right goes south.
        GeoPosition corner = GeoUtils.offsetPosition(ORIGIN, 100, 50, 90);
        assertEquals(east.getLongitude(), corner.getLongitude(), 1e-9);
        assertEquals(ORIGIN.getLatitude() - GeoUtils.metersToLatitude(50), corner.getLatitude(), 1e-9);

        // One degree of longitude on the equator, and half as many metres per degree at 60°.
        assertEquals(111319.5, GeoUtils.distanceBetween(0, 0, 0, 1), 1);
        assertEquals(2 * GeoUtils.metersToLongitude(100, 0), GeoUtils.metersToLongitude(100, 60), 1e-9);

        // Math angle: 90 - bearingBetween is the compass bearing, so SegmentSplitter's shift runs
        // along the segment.
        assertEquals(0, 90 - GeoUtils.bearingBetween(ORIGIN, north), 0.01);
    }

    @Test
    public void pointInPolygonFollowsTheOutlineIncludingItsNotch() {
        assertTrue(GeoUtils.isInsidePolygon(NOTCHED, ORIGIN));
        // Inside the square's bounds but in the notch.
        assertFalse(GeoUtils.isInsidePolygon(NOTCHED, new GeoPosition(45.0, 6.0012)));
        assertFalse(GeoUtils.isInsidePolygon(NOTCHED, new GeoPosition(45.002, 6.0)));
        assertTrue(GeoUtils.isInsideRing(GeoPoint.toCoordinates(NOTCHED), ORIGIN));
        assertFalse(GeoUtils.isInsidePolygon(NOTCHED.subList(0, 2), ORIGIN));
    }

    @Test
    public void segmentsCrossTheOutlineOnlyWhenTheyMeetAnEdge() {
        GeoPoint inside = new GeoPoint(45.0, 5.9995);
        GeoPoint outside = new GeoPoint(45.0, 5.998);
        assertTrue(GeoUtils.crossesPolygon(NOTCHED, inside, outside));
        assertFalse(GeoUtils.crossesPolygon(NOTCHED, inside, new GeoPoint(45.0005, 5.9995)));
        // Wholly inside: no crossing, but it still passes over the region.
        assertTrue(GeoUtils.isBetween(NOTCHED, inside, new GeoPoint(45.0005, 5.9995)));
        assertTrue(GeoUtils.isOnPath(NOTCHED, new GeoPosition(44.999, 6.0)));
        assertFalse(GeoUtils.isOnPath(NOTCHED, ORIGIN));
    }

    @Test
    public void perimeterNearnessUsesTheDistanceToTheClosestEdge() {
        // 50 m and 100 m south of the south edge.
        GeoPoint near = new GeoPoint(GeoUtils.offsetPosition(new GeoPosition(44.999, 6.0), 50, 180));
        GeoPoint far = new GeoPoint(GeoUtils.offsetPosition(new GeoPosition(44.999, 6.0), 100, 180));
        assertEquals(50, GeoUtils.distanceToSegment(NOTCHED.get(0), NOTCHED.get(1), near), 0.1);
        assertTrue(PerimeterHelper.isNearPerimeter(near, NOTCHED));
        assertFalse(PerimeterHelper.isNearPerimeter(far, NOTCHED));
    }

    @Test
    public void elevatorCheckClampsTheAltitudeChangeToWhatTheLegAllows() {
        Flight flight = new Flight();
        flight.setDoNotUseDem(true);
        FlightTelemetry profile = flight.getDroneModel().getAircraftProfile();
        double reachable = 1000 / profile.getHorizontalRate() * profile.getVerticalRate();
        GeoPoint last = new GeoPoint(45.0, 6.0, 50);
        GeoPosition ahead = GeoUtils.offsetPosition(ORIGIN, 1000, 0);

        GeoUtils.ElevatorCheck climb = GeoUtils.checkElevator(last, new GeoPoint(ahead.getLatitude(), ahead.getLongitude(), 50 + reachable + 100), flight);
        assertTrue(climb.isDoable());
        assertEquals(reachable, climb.getDoableAltitude(), 0.5);
        GeoUtils.ElevatorCheck descent = GeoUtils.checkElevator(last, new GeoPoint(ahead.getLatitude(), ahead.getLongitude(), 40), flight);
        assertEquals(-10, descent.getDoableAltitude(), 1e-6);
        // No leg to climb along: the point is added unchanged.
        assertFalse(GeoUtils.checkElevator(last, new GeoPoint(45.0, 6.0, 300), flight).isDoable());
    }

    @Test
    public void aRegionIsCutAlongTheLineIntoPiecesOnEitherSide() {
        PolygonZone region = new CoverZone();
        region.setName("Area 1");
        for (GeoPoint p : NOTCHED.subList(0, 2)) {
            region.addPoint(p.toCoordinate());
        }
        region.addPoint(new GeoPosition(45.001, 6.0014));
        region.addPoint(new GeoPosition(45.001, 5.9986));
        // A north-south segment through the middle, shorter than the square: the line is extended.
        GeoPosition a = new GeoPosition(44.9995, 6.0);
        GeoPosition b = new GeoPosition(45.0005, 6.0);

        List<PolygonZone> pieces = GeoUtils.splitByLine(region, a, b);

        assertEquals(2, pieces.size());
        assertNotEquals(GeoUtils.sideOf(a, b, pieces.get(0).getCenter()), GeoUtils.sideOf(a, b, pieces.get(1).getCenter()));
        assertEquals(region.getArea() / 2, pieces.get(0).getArea(), region.getArea() * 0.01);
        assertEquals("Area 1", pieces.get(0).getName());
    }
}
