/*
 * Wraps a FlightPathPlanner with what a flight component of a connection needs: an id that
 * ConnectionRef looks up, a heading, an altitude zone, and visibility, fixed and dirty flags.
 * Waypoints come from the planner, and ConnectionRef.resolve reads the first or last of them
 * through getFirstSegment and getLastSegment. Segments built from a catalog start fixed, which
 * keeps them out of isShown until setFixed(false).
 */
package com.dalvetia.goldilocks.models.connection;

import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.zone.Zone;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Flight component of a connection: its path data, altitude configuration and heading
 */
public class ConnectionSegment {
    private final FlightPathPlanner data;
    /**
     * Atomic, so the flag can be set and read from different threads without a lock.
     */
    private AtomicBoolean dirty = new AtomicBoolean(false);
    private Flight flight;
    private float heading;
    private long segmentId = -1;
    private boolean visible;
    private PolygonZone altitudeConfig;
    private boolean fixed;

    /**
     * The copy gets a new planner built from the reference's planner and keeps its heading, fixed
     * flag and altitude zone, but not its id (left at -1), visibility or dirty flag; it belongs to
     * the given flight.
     */
    public ConnectionSegment(ConnectionSegment reference, Flight flight) {
        this.altitudeConfig = reference.altitudeConfig;
        this.data = new FlightPathPlanner(reference.data);
        this.heading = reference.heading;
        this.fixed = reference.fixed;
        this.flight = flight;
    }

    public ConnectionSegment(com.dalvetia.goldilocks.models.session.PartCatalog mission, Flight flight) {
        this.data = new FlightPathPlanner(mission, flight);
        this.fixed = true;
        this.flight = flight;
    }

    public ConnectionSegment(com.dalvetia.goldilocks.models.session.PartCatalog pcatalog, Flight flight, PolygonZone config) {
        this(pcatalog, flight);
        this.altitudeConfig = config;
    }


    public List<GeoPoint> getSegments() {
        return data.getWaypoints();
    }

    public int getCount() {
        return data.getCount();
    }

    public void updateFrom(com.dalvetia.goldilocks.models.session.PartCatalog mission) {
        data.setMission(mission);
    }

    public long getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(long segmentId) {
        this.segmentId = segmentId;
    }

    public Zone getAltitudeRule() {
        return altitudeConfig;
    }

    public void setAltitudeConfig(PolygonZone altitudeConfig) {
        this.altitudeConfig = altitudeConfig;
    }
    
    public int getDurationMinutes(float speed) {
        return Math.round(GeoPoint.computeLength(Arrays.asList(flight.adjustToGround(getSegments(), 0.0)), flight.getDroneModel().getAircraftProfile()) / speed / 60);
    }

    public FlightPathPlanner getData() {
        return this.data;
    }

    public float getHeading() {
        return this.heading;
    }

    /**
     * Check if the segment have almost the same heading as the provided one
     * @param heading the heading to test
     * @return true if the difference between heading is below or equal 45 degrees
     */
    public boolean isSameHeading(float heading) {
        final float headingNormalized1 = GeoUtils.normalizeHeading(heading);
        final float headingNormalized2 = GeoUtils.normalizeHeading(this.heading);
        // Both headings are normalized first, then compared with a 45-degree tolerance.
        return GeoUtils.isWithinAngle(headingNormalized1, headingNormalized2, 45f);
    }

    public void setHeading(float heading) {
        if (this.heading != heading) {
            this.heading = heading;
        }
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isShown() {
        // A segment is shown only when it has been made visible and is no longer fixed.
        return visible && !isFixed();
    }

    public float getAltitude() {
        // Needs an altitude zone; the two-argument catalog constructor leaves it null until
        // setAltitudeConfig is called.
        return altitudeConfig.getArea();
    }

    public Flight getFlight() {
        return flight;
    }

    public void setDirty(boolean dirty) {
        this.dirty.set(dirty);
    }

    public boolean isDirty() {
        return dirty.get();
    }

    GeoPoint getFirstSegment() {
        // Returns null for a component without waypoints, which ConnectionRef.resolve passes on as
        // a null position.
        final List<GeoPoint> segments = getSegments();
        if (!segments.isEmpty()) {
            return segments.get(0);
        }
        return null;
    }

    GeoPoint getLastSegment() {
        final List<GeoPoint> segments = getSegments();
        if (!segments.isEmpty()) {
            return segments.get(segments.size() - 1);
        }
        return null;
    }

}
