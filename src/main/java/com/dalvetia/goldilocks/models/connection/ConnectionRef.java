/*
 * Names one anchor of a connection by kind and id and turns it into a position on demand against a
 * given flight. resolve looks the id up among the flight's take-off, landing strip or flight
 * components, and the landing kinds also need a current position to project or limit. matches
 * tests whether an object is the anchored item, and equality uses kind and id only.
 */
package com.dalvetia.goldilocks.models.connection;

import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.Takeoff;

/**
 * Reference to an anchor (take-off, flight component, landing strip) used to resolve position
 */
public class ConnectionRef {
    //Kinds of anchor a connection end can refer to
    static final int CONNECTION_FLIGHT_KIND = 1; //Flight component
    static final int CONNECTION_LANDING_KIND = 2; //Invisible landing strip
    static final int CONNECTION_TAKEOFF_KIND = 3; //Take-off
    static final int CONNECTION_LANDING_VISUAL = 4; //Visual landing strip
    private final long anchorId;
    private final int kind;
    /**
     * For flight components, picks the component's last waypoint instead of its first; it takes no
     * part in equals or hashCode.
     */
    private final boolean preferMeasured;

    public ConnectionRef(long anchorId, int kind, boolean preferMeasured) {
        this.anchorId = anchorId;
        this.kind = kind;
        this.preferMeasured = preferMeasured;
    }

    public long getAnchorId() {
        return anchorId;
    }

    public int getKind() {
        return kind;
    }

    /**
     * Both landing kinds match the same strip object, so a visual and an invisible reference to
     * one strip both match it.
     */
    public boolean matches(Object candidate) {
        switch (kind) {
            case CONNECTION_TAKEOFF_KIND:
                return candidate instanceof Takeoff && ((Takeoff) candidate).getId() == anchorId;
            case CONNECTION_LANDING_VISUAL:
            case CONNECTION_LANDING_KIND:
                return candidate instanceof LandingStrip && ((LandingStrip) candidate).getId() == anchorId;
            case CONNECTION_FLIGHT_KIND:
                return candidate instanceof ConnectionSegment && ((ConnectionSegment) candidate).getSegmentId() == anchorId;
            default:
                return false;
        }
    }

    /**
     * Returns null when the anchor is not in the flight, when a flight component has no waypoints,
     * or when a landing kind gets a null current position. Flight and take-off kinds ignore
     * current.
     */
    GeoPosition resolve(Flight flight, GeoPosition current) {
        switch (kind) {
            case CONNECTION_FLIGHT_KIND:
                // The first component with a matching id wins.
                for (ConnectionSegment segment : flight.getWaypoints()) {
                    if (segment.getSegmentId() == anchorId) {
                        if (preferMeasured) {
                            final GeoPoint last = segment.getLastSegment();
                            return null != last ? last.toCoordinate() : null;
                        }
                        final GeoPoint first = segment.getFirstSegment();
                        return null != first ? first.toCoordinate() : null;
                    }
                }
                break;
            case CONNECTION_TAKEOFF_KIND:
                if (flight.hasTakeoff() && flight.getTakeoff().getId() == anchorId) {
                    return (flight.getTakeoff().getCenterAtAltitude());
                }
                break;
            case CONNECTION_LANDING_VISUAL:
                if (flight.hasLanding() && flight.getLanding().getId() == anchorId && current != null) {
                    return flight.getLanding().projectOnCircle(current);
                }
                break;
            case CONNECTION_LANDING_KIND:
                if (flight.hasLanding() && flight.getLanding().getId() == anchorId && current != null) {
                    return flight.getLanding().limitDistanceFrom(current);
                }
                break;
            default:
                return null;
        }
        return null;
    }


    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConnectionRef)) {
            return false;
        }
        ConnectionRef other = (ConnectionRef) o;
        return other.anchorId == this.anchorId && other.kind == this.kind;
    }


    @Override
    public int hashCode() {
        // Equal references share kind and id and so get the same hash; e.g. id 7 of kind 3 gives 7
        // + 300000 = 300007.
        return (int) (anchorId + (kind * 100000));
    }

    @Override
    public String toString() {
        String prefix;
        switch (kind) {
            case CONNECTION_FLIGHT_KIND:
                prefix = "FlightComp_";
                break;
            case CONNECTION_TAKEOFF_KIND:
                prefix = "Takeoff_";
                break;
            case CONNECTION_LANDING_KIND:
                prefix = "LandingStripInvisible_";
                break;
            case CONNECTION_LANDING_VISUAL:
                prefix = "LandingStripVisual_";
                break;
            default:
                prefix = "???_";
        }
        return prefix + anchorId;
    }
}
