/*
 * Applies edits to an in-memory Flight and mirrors them to storage. Flight rows go through
 * FlightDao, waypoints through FlightComponentStore, the landing through ZoneDao and the takeoff
 * through PositionStore. Flown elements go through FlownElementDao, and connection areas through
 * static FlightAreaStore calls. Most methods change the Flight first and then persist it, so the
 * store sees the new values. Connections between takeoff, waypoints and landing are kept in step:
 * setting or clearing an endpoint adds or unlinks ConnectionPaths, and rebuildSegments maps one
 * flight's connections onto another's waypoints by position. The class keeps no state beyond the
 * store references.
 */
package com.dalvetia.goldilocks.models.flight;

import com.dalvetia.goldilocks.logupload.UploadStatus;
import com.dalvetia.goldilocks.models.database.dao.FlightAreaStore;
import com.dalvetia.goldilocks.models.database.dao.FlightComponentStore;
import com.dalvetia.goldilocks.models.database.dao.FlightDao;
import com.dalvetia.goldilocks.models.database.dao.FlownElementDao;
import com.dalvetia.goldilocks.models.database.dao.PositionStore;
import com.dalvetia.goldilocks.models.database.dao.ZoneDao;
import com.dalvetia.goldilocks.models.connection.ConnectionPath;
import com.dalvetia.goldilocks.models.connection.ConnectionRef;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.goldilocks.models.session.PartCatalog;

import java.util.ArrayList;
import java.util.List;

class FlightUpdater {
    private final FlightDao flightStore;
    private final FlightComponentStore segmentStore;
    private final ZoneDao phaseStore;
    private final PositionStore eventStore;
    private final FlownElementDao imageStore;

    FlightUpdater(
            FlightDao flightStore,
            FlightComponentStore segmentStore,
            ZoneDao phaseStore,
            PositionStore eventStore,
            FlownElementDao imageStore
    ) {
        this.flightStore = flightStore;
        this.segmentStore = segmentStore;
        this.phaseStore = phaseStore;
        this.eventStore = eventStore;
        this.imageStore = imageStore;
    }


    /**
     * The wind direction is always set in memory, but only a non-default value is written. That
     * write also updates the landing zone and the takeoff position when they exist.
     */
    void updateMeasurement(Flight flight, float degrees, boolean isDefault) {
        flight.setWindDirection(degrees, isDefault);
        if (!isDefault) {
            flightStore.updateFlight(flight);
            if (flight.hasLanding())
                phaseStore.updateZone(flight.getLanding());
            if (flight.hasTakeoff())
                eventStore.updatePosition(flight.getTakeoff());
        }
    }

    void renameFlight(Flight flight, String name) {
        flight.setName(name);
        flightStore.updateFlight(flight);
    }

    void setAircraft(Flight flight, NamedEntity aircraft) {
        flight.setMission(aircraft);
        flightStore.updateFlight(flight);
    }

    void setFlagged(Flight flight, boolean isFlagged) {
        flight.setDoNotUseDem(isFlagged);
        flightStore.updateFlight(flight);
    }

    /**
     * Writes only the logs upload status through a targeted store call, not the whole flight row.
     */
    void setStartPoint(Flight flight, UploadStatus logsUploadState) {
        flight.setLogsUploadStatus(logsUploadState);
        flightStore.setLogsUploadStatus(flight.getId(), logsUploadState);
    }

    /**
     * Writes only the stats upload status, in the same way as setStartPoint.
     */
    void setEndPoint(Flight flight, UploadStatus statsUploadState) {
        flight.setStatsUploadStatus(statsUploadState);
        flightStore.setStatsUploadStatus(flight.getId(), statsUploadState);
    }

    void attachPartCatalog(Flight flight, PartCatalog drone) {
        flight.setDroneModel(drone);
        flightStore.updateFlight(flight);
    }

    /**
     * The waypoint is added only if absent, so repeating the call does not duplicate it in memory.
     * The index is read after the add so it is never -1 for a new segment, and the stored row id
     * is given to newSegment before connections are rebuilt.
     */
    void attachSegment(Flight flight, ConnectionSegment newSegment) {
        if (!flight.containsWaypoint(newSegment))
            flight.addWaypoint(newSegment);
        long charge = segmentStore.insertComponent(
                flight.getId(),
                newSegment,
                flight.indexOfWaypoint(newSegment)
        );
        newSegment.setSegmentId(charge);
        resetFlight(flight);
    }

    /**
     * Drops the waypoint from memory and storage, then removes the connections into and out of it
     * together with their stored areas. The neighbouring waypoints are not joined here.
     */
    void removeSegment(Flight flight, ConnectionSegment segment) {
        flight.removeWaypoint(segment);
        segmentStore.deleteComponent(segment);
        unlinkSegments(flight, segment);
    }

    /**
     * Rewrites the segment's stored row with its current waypoint index through updateComponent.
     * Nothing is deleted.
     */
    void deleteSegmentRecord(Flight flight, ConnectionSegment segment) {
        segmentStore.updateComponent(
                flight.getId(),
                segment,
                flight.indexOfWaypoint(segment)
        );
    }

    /**
     * If a connection already ends at the landing, it is updated in place. Otherwise, one is
     * fetched or created from the last waypoint. With no waypoints, no connection is made.
     */
    void linkStartPoint(Flight flight, LandingStrip landing) {
        flight.setLanding(landing);
        flightStore.updateFlight(flight);
        phaseStore.updateZone(landing);
        ConnectionPath link = flight.findConnectionTo(landing);
        if (link == null) {
            if (flight.hasWaypoints()) {
                List<ConnectionSegment> waypoints = flight.getWaypoints();
                ConnectionPath newLink = flight.getOrCreateLandingConnection(waypoints.get(waypoints.size() - 1), landing);
                flight.addConnection(newLink);
            }
        } else
            link.update(false, true);
    }

    /**
     * Unlinking must come before clearLanding, because unlinkSegments finds the connections by the
     * landing object. A flight without a landing is left untouched.
     */
    void closeFirstPart(Flight flight) {
        if (flight.hasLanding()) {
            flight.getLanding().clearObservers();
            unlinkSegments(flight, flight.getLanding());
            flight.clearLanding();
            flightStore.updateFlight(flight);
        }
    }

    /**
     * Links the takeoff to waypoint 0 only when waypoints exist.
     */
    void attachPhase(Flight flight, Takeoff startPosition) {
        flight.setTakeoff(startPosition);
        flightStore.updateFlight(flight);
        eventStore.updatePosition(startPosition);
        if (flight.hasWaypoints()) {
            List<ConnectionSegment> waypoints = flight.getWaypoints();
            ConnectionPath link = flight.getOrCreateTakeoffConnection(startPosition, waypoints.get(0));
            flight.addConnection(link);
        }
    }

    /**
     * Unlinking again comes before clearTakeoff, because the lookup needs the takeoff object.
     */
    void closeSecondPart(Flight flight) {
        if (flight.hasTakeoff()) {
            unlinkSegments(flight, flight.getTakeoff());
            flight.getTakeoff().clearListeners();
            flight.clearTakeoff();
            flightStore.updateFlight(flight);
        }
    }

    /**
     * Only calls FlightAreaStore.syncAreas for the flight.
     */
    void deleteFlight(Flight flight) {
        FlightAreaStore.syncAreas(flight);
    }

    /**
     * Connections are rebuilt first, so the areas synced next match them.
     */
    void resetFlight(Flight flight) {
        flight.rebuildConnections();
        FlightAreaStore.syncAreas(flight);
    }

    /**
     * item is an Object, so waypoints, landings and takeoffs all fit. Either connection may be
     * missing, and each one found is removed from the flight and its area deleted.
     */
    void unlinkSegments(Flight flight, Object item) {
        ConnectionPath incomingLink = flight.findConnectionTo(item);
        if (incomingLink != null) {
            flight.removeConnection(incomingLink);
            FlightAreaStore.deleteArea(incomingLink);
        }
        ConnectionPath outgoingLink = flight.findConnectionFrom(item);
        if (outgoingLink != null) {
            flight.removeConnection(outgoingLink);
            FlightAreaStore.deleteArea(outgoingLink);
        }
    }

    /**
     * Saves the areas of the connections into and out of item. No connection is removed.
     */
    void deleteSegments(Flight flight, Object item) {
        ConnectionPath incomingArea = flight.findConnectionTo(item);
        if (incomingArea != null)
            FlightAreaStore.saveArea(incomingArea);
        ConnectionPath outgoingArea = flight.findConnectionFrom(item);
        if (outgoingArea != null)
            FlightAreaStore.saveArea(outgoingArea);
    }

    /**
     * The note is stored as the parent flight id.
     */
    void setNote(Flight flight, String note) {
        flight.setParentFlightId(note);
        flightStore.updateFlight(flight);
    }

    /**
     * Walks the source connections in order and maps each onto the destination's current
     * waypoints, copying its first and last points and its altitude setting. Kind 3 as the start
     * gives takeoff to first waypoint, and kind 2 as the end gives last waypoint to landing. Any
     * other connection takes the next pair of consecutive waypoints. For example, source T-W, W-W,
     * W-W, W-L onto waypoints A, B, C gives T-A, A-B, B-C, C-L. The destination's connections are
     * then replaced wholesale and its areas synced.
     */
    void rebuildSegments(Flight fromThisFlight, Flight toThisFlight) {
        List<ConnectionPath> newConnections = new ArrayList<>();
        ConnectionRef start;
        ConnectionRef end;
        List<ConnectionSegment> waypoints = toThisFlight.getWaypoints();
        int lastConnection = 0;
        // Component kinds: 1 waypoint, 2 landing, 3 takeoff
        for (ConnectionPath connection : fromThisFlight.getConnections()) {
            // The start kind is tested before the end kind, so a connection from takeoff straight
            // to landing counts as a takeoff connection.
            if (connection.getStartComponent().getKind() == 3) {
                if (toThisFlight.hasTakeoff() && !waypoints.isEmpty()) {
                    start = new ConnectionRef(toThisFlight.getTakeoff().getId(), 3, true);
                    end = new ConnectionRef(waypoints.get(0).getSegmentId(), 1, false);
                } else {
                    start = null;
                    end = null;
                }
            } else if (connection.getEndComponent().getKind() == 2) {
                if (toThisFlight.hasLanding() && !waypoints.isEmpty()) {
                    start = new ConnectionRef(waypoints.get(waypoints.size() - 1).getSegmentId(), 1, true);
                    end = new ConnectionRef(toThisFlight.getLanding().getId(), 2, false);
                } else {
                    start = null;
                    end = null;
                }
            } else {
                // lastConnection moves forward one step per middle connection, giving the pairs
                // (0,1), (1,2) and so on. Middle connections beyond the last pair are dropped.
                if (waypoints.size() > (lastConnection + 1)) {
                    int startIndex = lastConnection;
                    int endIndex = lastConnection + 1;
                    start = new ConnectionRef(
                            waypoints.get(startIndex).getSegmentId(),
                            1,
                            true
                    );
                    end = new ConnectionRef(
                            waypoints.get(endIndex).getSegmentId(),
                            1,
                            false
                    );
                    lastConnection = endIndex;
                } else {
                    start = null;
                    end = null;
                }
            }

            // Null references mean there was no matching endpoint or waypoint, and that source
            // connection is skipped.
            if (start != null && end != null)
                newConnections.add(new ConnectionPath(
                        toThisFlight,
                        start,
                        end,
                        connection.getFirstPoint(),
                        connection.getLastPoint(),
                        connection.isUseStartAltitude()
                ));
        }
        toThisFlight.setConnections(newConnections);
        FlightAreaStore.syncAreas(toThisFlight);
    }

    /**
     * The count is stored as the last flown waypoint index.
     */
    void setPictureCount(Flight flight, int mEventCount) {
        flight.setLastFlownWaypointIndex(mEventCount);
        flightStore.updateFlight(flight);
    }

    /**
     * A zone with no points is neither added to the flight nor stored.
     */
    void saveSamples(Flight flight, PolygonZone collectedSamples) {
        if (collectedSamples.pointCount() > 0) {
            flight.addComponent(collectedSamples);
            imageStore.insertFlownElement(flight.getId(), collectedSamples);
        }
    }
}
