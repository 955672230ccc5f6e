/*
 * Stores an ordered waypoint list with a running straight-line length and an insertion cursor, for
 * subclasses such as FlightDroneComponent. Each new point goes right after the cursor, which then
 * moves onto it, so consecutive adds append in order once the cursor sits on the last point.
 * recalculateLength sums segment lengths in a flat meter frame centred on the first point. The
 * nested enums map between the app's point types and the waypoint modes carried in messages, and
 * fall back to a default for unknown values.
 */
package com.dalvetia.goldilocks.models.connection;

import com.dalvetia.goldilocks.models.flight.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public abstract class WaypointList {
    private final List<GeoPoint> waypoints;
    private float totalLength;
    /**
     * Cursor for addWaypoint; it starts at 0 and clear() does not reset it.
     */
    private int index;
    protected boolean complete;
    protected boolean autoSort;

    WaypointList() {
        waypoints = new ArrayList<>();
    }

    /**
     * Keeps the caller's list object itself, so changes made through either reference are seen by
     * both.
     */
    WaypointList(List<GeoPoint> waypoints) {
        this.waypoints = waypoints;
    }

    /**
     * Returns the live list; removals through it must be followed by recalculateLength, as
     * FlightDroneComponent does.
     */
    public List<GeoPoint> getWaypoints() {
        return waypoints;
    }

    public int getSize() {
        return waypoints.size();
    }

    /**
     * Leaves totalLength and the cursor as they were; the cursor is checked again on the next
     * insert.
     */
    void clear() {
        waypoints.clear();
    }

    public GeoPoint getLastWaypoint() {
        List<GeoPoint> waypoints = getWaypoints();
        if (!waypoints.isEmpty()) {
            return waypoints.get(waypoints.size() - 1);
        } else {
            return null;
        }
    }

    public boolean isComplete() {
        return complete;
    }

    private static boolean isValidIndex(List<GeoPoint> list, int index) {
        return (list != null && index >= 0 && index < list.size());
    }

    /**
     * Inserts the waypoint after the current index and refreshes the total length.
     */
    public void addWaypoint(GeoPoint waypoint) {
        if (waypoint == null) {
            return;
        }
        // Example: [A, B, C] with cursor 0 becomes [A, X, B, C] with cursor 1. On an empty list
        // the cursor 0 is invalid, so X is appended and the cursor becomes 0.
        this.index = insertWaypoint(waypoints, index, waypoint);
        recalculateLength();
    }

    /**
     * Allow to recalculate the good value of the total length field.
     */
    void recalculateLength() {
        totalLength = 0.0f;

        if (waypoints.size() < 2)
            return;

        final GeoPoint first = waypoints.get(0);

        // Uses a flat approximation around the first point; for example, two points 0.001° of
        // latitude apart add about 111.3 m.
        float rmlng = (float) Math.cos(Math.toRadians(first.getLat()));
        // 111319.49 meters per degree of latitude
        final float fmlng = 111319.49F * rmlng;

        final ArrayList<FlightPathPlanner.Vec2> distances = new ArrayList<>(waypoints.size());

        for (GeoPoint gp : waypoints)
            distances.add(new FlightPathPlanner.Vec2(fmlng * (float) (gp.getLng() - first.getLng()), 111319.49F * (float) (gp.getLat() - first.getLat())));


        // currentIndex always equals i - 1, so each step measures one consecutive segment.
        int currentIndex = 0;

        for (int i = 1; i < distances.size(); ++i) {
            float dx = distances.get(i).x - distances.get(currentIndex).x;
            float dy = distances.get(i).y - distances.get(currentIndex).y;
            totalLength += Math.sqrt(dx * dx + dy * dy);
            currentIndex++;
        }
    }

    private static int insertWaypoint(List<GeoPoint> waypoints, int index, GeoPoint waypoint) {
        if (waypoint == null) {
            return -1;
        }
        if (WaypointList.isValidIndex(waypoints, index)) {
            waypoints.add(++index, waypoint);
        } else {
            waypoints.add(waypoint);
            index = waypoints.size() - 1;
        }
        return index;
    }

    public enum FlightPointType {
        FLIGHTPATH_OLD(-1),
        FLIGHTPATH_WAYPOINT_VISIBLE(0),
        FLIGHTPATH_WAYPOINT_INVISIBLE(1),
        FLIGHTPATH_START(2),
        FLIGHTPATH_END(3),
        FLIGHTPATH_OLD2(4),

        CONNECTION_FLIGHTPATH(5),
        CONNECTION_EXT(6),
        CONNECTION_LANDING_INVISIBLE(7),
        CONNECTION_EXT_VISIBLE_NOT_FLOWN(8),
        CONNECTION(9),
        CONNECTION_ELEVATOR(10),
        TAKEOFF(11),
        LANDING(12);

        public final int value;

        FlightPointType(int value) {
            this.value = value;
        }

        /**
         * Unknown values fall back to FLIGHTPATH_OLD.
         */
        public static FlightPointType fromInt(int input) {
            FlightPointType mode = FLIGHTPATH_OLD;
            for (FlightPointType wpm : values()) {
                if (wpm.value == input) {
                    mode = wpm;
                    break;
                }
            }
            return mode;
        }

        /**
         * Both connection modes collapse to CONNECTION, and unmatched modes fall to
         * CONNECTION_EXT_VISIBLE_NOT_FLOWN; a null argument throws from the switch.
         */
        public static FlightPointType fromFlightPointTypeForUAV(WaypointMode flightPointType) {
            switch (flightPointType) {
                case WAYPOINT_MODE_MAPPING:
                    return FLIGHTPATH_WAYPOINT_VISIBLE;

                case WAYPOINT_MODE_MAPPING_INTERMEDIATE:
                    return FLIGHTPATH_WAYPOINT_INVISIBLE;

                case WAYPOINT_MODE_CONNECTION:
                case WAYPOINT_MODE_CONNECTION_INTERMEDIATE:
                    return CONNECTION;


                case WAYPOINT_MODE_CONNECTION_ELEVATOR:
                    return CONNECTION_ELEVATOR;

                case WAYPOINT_MODE_CONNECTION_NOT_FLOWN:
                    return CONNECTION_EXT_VISIBLE_NOT_FLOWN;
                default:
                    return CONNECTION_EXT_VISIBLE_NOT_FLOWN;
            }
        }

        /**
         * True for the six survey-path types, including both old ones.
         */
        public boolean isFlightpathType() {
            switch (this) {
                case FLIGHTPATH_OLD:
                case FLIGHTPATH_WAYPOINT_VISIBLE:
                case FLIGHTPATH_WAYPOINT_INVISIBLE:
                case FLIGHTPATH_START:
                case FLIGHTPATH_END:
                case FLIGHTPATH_OLD2:
                    return true;
                default:
                    return false;
            }
        }
    }

    public enum WaypointMode {
        WAYPOINT_MODE_MAPPING(0),
        WAYPOINT_MODE_MAPPING_INTERMEDIATE(1),
        WAYPOINT_MODE_CONNECTION(2),
        WAYPOINT_MODE_CONNECTION_INTERMEDIATE(3),
        WAYPOINT_MODE_CONNECTION_ELEVATOR(4),
        WAYPOINT_MODE_CONNECTION_NOT_FLOWN(128);

        public final int value;

        WaypointMode(int value) {
            this.value = value;
        }

        public static WaypointMode fromInt(int input) {
            WaypointMode result = WAYPOINT_MODE_MAPPING;
            for (WaypointMode type : values()) {
                if (type.value == input) {
                    result = type;
                    break;
                }
            }
            return result;
        }

        /**
         * Masks the byte to unsigned, so 0x80, which is -128 as a Java byte, matches 128; unknown
         * bytes fall back to WAYPOINT_MODE_MAPPING.
         */
        public static WaypointMode fromByte(byte input) {
            WaypointMode mode = WAYPOINT_MODE_MAPPING;
            for (WaypointMode wpm : values()) {
                if (wpm.value == (input & 0xFF)) {
                    mode = wpm;
                    break;
                }
            }
            return mode;
        }

        /**
         * Not a lossless inverse of fromFlightPointTypeForUAV: START and END become
         * WAYPOINT_MODE_MAPPING, which maps back to FLIGHTPATH_WAYPOINT_VISIBLE.
         */
        public static WaypointMode fromFlightPointType(FlightPointType flightPointType) {
            switch (flightPointType) {
                case FLIGHTPATH_OLD:
                case FLIGHTPATH_WAYPOINT_VISIBLE:
                case FLIGHTPATH_START:
                case FLIGHTPATH_END:
                case FLIGHTPATH_OLD2:
                    return WAYPOINT_MODE_MAPPING;

                case FLIGHTPATH_WAYPOINT_INVISIBLE:
                    return WAYPOINT_MODE_MAPPING_INTERMEDIATE;

                case CONNECTION:
                case CONNECTION_FLIGHTPATH:
                case CONNECTION_EXT:
                case CONNECTION_LANDING_INVISIBLE:
                case TAKEOFF:
                case LANDING:
                    return WAYPOINT_MODE_CONNECTION;

                case CONNECTION_ELEVATOR:
                    return WAYPOINT_MODE_CONNECTION_ELEVATOR;
                case CONNECTION_EXT_VISIBLE_NOT_FLOWN:
                    return WAYPOINT_MODE_CONNECTION_NOT_FLOWN;

                default:
                    return WAYPOINT_MODE_MAPPING;
            }
        }
    }
}
