/*
 * Builds and caches the waypoint list of one connection between a start anchor and an end anchor,
 * each described by a ConnectionRef that resolves to a position in the flight. The constructor and
 * setPoint feed updateSegments, which resolves both ends, rebuilds the list in buildSegmentList
 * under a lock on segments, refreshes the inherited complete flag and optionally notifies
 * listeners. buildSegmentList lays out an optional start point, the two editable intermediate
 * points firstPoint and lastPoint, and an end point, taking altitudes from terrain elevation or
 * clearances. appendSegment inserts vertical elevator points where a leg climbs or drops too
 * steeply. The shared ZERO_POINT instance marks an intermediate point as not yet placed.
 */
package com.dalvetia.goldilocks.models.connection;

import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.flight.BoundingBox;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.gis.DemManager;
import com.dalvetia.goldilocks.models.gis.DigitalElevationModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Path connecting two components through two intermediate points.
 */
public class ConnectionPath extends WaypointList {
    /**
     * Sentinel compared by reference (==), so only this exact instance means not yet placed; a
     * separately built position at (0, 0) counts as a real point.
     */
    private static final GeoPosition ZERO_POINT = new GeoPosition(0, 0);
    // Elevation value meaning that no data is available
    private static final double DEMNEUTRAL = -32768.0;
    private static final String LOG_CAT_CONNECTION = "Connection";
    /**
     * Threshold for appendSegment: an elevator is added only when the altitude change left over
     * after the doable part exceeds this value.
     */
    private static final double SAFE_ELEVATOR_HEIGHT = 20.0;
    /**
     * Slot numbers accepted by setPoint; any other number, END included, changes no point and only
     * triggers a recompute.
     */
    public final int POINT_SLOT_START = 0; //Override of the resolved start point
    public final int POINT_SLOT_TAKEOFF = 1; //First intermediate point
    public final int POINT_SLOT_LANDING = 2; //Second intermediate point
    public final int POINT_SLOT_END = 3;
    /**
     * Current waypoints, replaced as a whole by updateSegments; the list is also the lock object
     * for every read and rebuild of it.
     */
    private final List<GeoPoint> segments = new ArrayList<>();
    private final List<ConnectionListener> listeners = new ArrayList<>();
    private final Flight flight;
    private final ConnectionType connectionType;
    private final boolean useStartAltitude;
    /**
     * Optional override for the resolved start, set through POINT_SLOT_START; when non-null,
     * updateSegments uses it instead of resolving startComponent, while computeSegments ignores
     * it.
     */
    private GeoPosition startPoint = null;
    private long pathId;
    private ConnectionRef startComponent;
    private ConnectionRef endComponent;
    private ConnectionRef landingComponent;
    /**
     * Editable intermediate points; they start as the positions given to the constructor and are
     * overwritten by setPoint or by a reset in buildSegmentList.
     */
    private GeoPosition firstPoint;
    private GeoPosition lastPoint;

    public ConnectionPath(long pathId, Flight flight, ConnectionRef startComponent, ConnectionRef endComponent,
                          GeoPosition firstPoint, GeoPosition lastPoint, boolean useStartAltitude) {
        if (null != flight.getDroneModel()) {
            if (null != flight.getLanding()) {
                // The aircraft profile is applied to the landing strip and take-off before the
                // first update, which reads the strip's glide slope and altitude source.
                flight.getLanding().applySettings(flight.getDroneModel().getAircraftProfile());
            }
            if (null != flight.getTakeoff()) {
                flight.getTakeoff().applyDefaults(flight.getDroneModel().getAircraftProfile());
            }
        }
        this.pathId = pathId;
        this.flight = flight;
        this.startComponent = startComponent;
        this.endComponent = endComponent;
        this.autoSort = flight.isFlown();
        // The type is fixed here from the kinds at construction; a landing end is checked first,
        // so a take-off-to-landing path gets the landing type. A visual landing reference to the
        // same strip exists only for landing ends.
        if (ConnectionRef.CONNECTION_LANDING_KIND == endComponent.getKind()) {
            this.landingComponent = new ConnectionRef(endComponent.getAnchorId(), ConnectionRef.CONNECTION_LANDING_VISUAL, false);
            this.connectionType = ConnectionType.CONNECTION_TYPE_LANDING;
        } else if (ConnectionRef.CONNECTION_TAKEOFF_KIND == startComponent.getKind()) {
            this.connectionType = ConnectionType.CONNECTION_TYPE_TAKEOFF;
        } else {
            this.connectionType = ConnectionType.CONNECTION_TYPE_FLIGHT_COMPONENT;
        }
        this.firstPoint = firstPoint;
        this.lastPoint = lastPoint;
        this.useStartAltitude = useStartAltitude;
        // When both points are the ZERO_POINT instance they are reset to the quarter and
        // three-quarter points between the resolved ends; otherwise the given points are kept.
        if (firstPoint == ZERO_POINT && lastPoint == ZERO_POINT) {
            update(true, true);
        } else {
            update(false, true);
        }
    }

    public ConnectionPath(Flight flight, ConnectionRef startComponent, ConnectionRef endComponent,
                          GeoPosition firstPoint, GeoPosition lastPoint, boolean useStartAltitude) {
        // Uses pathId -1 until setPathId assigns one.
        this(-1, flight, startComponent, endComponent, firstPoint, lastPoint, useStartAltitude);
    }

    public ConnectionPath(Flight flight, ConnectionRef startComponent, ConnectionRef endComponent,
                          boolean useStartAltitude) {
        // Passing ZERO_POINT for both points makes the constructor place them automatically.
        this(-1, flight, startComponent, endComponent, ZERO_POINT, ZERO_POINT, useStartAltitude);
    }

    public long getPathId() {
        return pathId;
    }

    public void notifyListeners() {
        for (final ConnectionListener listener : listeners) {
            listener.onChanged();
        }
    }

    public void setPathId(long pathId) {
        this.pathId = pathId;
    }

    public Flight getFlight() {
        return flight;
    }

    public ConnectionRef getStartComponent() {
        return startComponent;
    }

    public ConnectionRef getEndComponent() {
        return endComponent;
    }

    public GeoPosition getFirstPoint() {
        return firstPoint;
    }

    public GeoPosition getLastPoint() {
        return lastPoint;
    }

    public boolean isUseStartAltitude() {
        return useStartAltitude;
    }


    public BoundingBox createPathInfo() {
        return new BoundingBox(getWaypoints());
    }

    /**
     * Rounds the ground-adjusted path length divided by speed and then by 60; e.g. a length of
     * 9000 at speed 10 gives 900, and 900 / 60 = 15.
     */
    public int getDurationMinutes(float speed) {
        return Math.round(GeoPoint.computeLength(Arrays.asList(flight.adjustToGround(getWaypoints(), 0.0)), flight.getDroneModel().getAircraftProfile()) / speed / 60);
    }

    @Override
    public List<GeoPoint> getWaypoints() {
        synchronized (segments) {
            // Copying under the lock gives callers a stable snapshot that later rebuilds do not
            // change.
            return Collections.unmodifiableList(new ArrayList<>(segments));
        }
    }


    @Override
    public int getSize() {
        synchronized (segments) {
            return segments.size();
        }
    }

    /**
     * Compute the list of points without storing it nor changing the intermediate points
     *
     * @return the list of {@link GeoPoint}
     */
    public List<GeoPoint> computeSegments() {
        // Passing false skips the startPoint override, and resetEnds false keeps firstPoint and
        // lastPoint as they are, so this object's state is left untouched.
        final GeoPosition newFirstPoint = resolveFirstPoint(false);
        return Collections.unmodifiableList(buildSegmentList(false, newFirstPoint, resolveLastPoint(newFirstPoint), flight, DEMNEUTRAL));
    }

    /**
     * Change the position of point slot index
     *
     * @param slot     the slot of the point to change
     * @param position the new position
     */
    public void setPoint(int slot, GeoPosition position) {
        // An unchanged position returns before any recompute; a null position for the take-off or
        // landing slot keeps the old point but still recomputes. The rebuild does not notify
        // listeners, so callers that need that must call notifyListeners.
        switch (slot) {
            case POINT_SLOT_START:
                if (!Objects.equals(startPoint, position)) {
                    startPoint = position;
                } else {
                    return;
                }
                break;
            case POINT_SLOT_TAKEOFF:
                if (null != position) {
                    if (position.equals(firstPoint)) {
                        return;
                    }
                    firstPoint = position;
                }
                break;
            case POINT_SLOT_LANDING:
                if (null != position) {
                    if (position.equals(lastPoint)) {
                        return;
                    }
                    lastPoint = position;
                }
                break;
            default:
                break;
        }
        update(false, false);
    }

    public void update(boolean resetEnds, boolean notify) {
        // Rebuilds with no previous altitude, so the landing altitude in buildSegmentList never
        // takes the previousAlt plus glide slope branch from here.
        updateSegments(resetEnds, notify, DEMNEUTRAL);
    }

    /**
     * Update the stored list of points
     *
     * @param resetEnds   reset both intermediate points around the middle point of the segment
     * @param notify      if true call listeners to indicate about updates
     * @param previousAlt previous altitude to make transition
     */
    public void updateSegments(boolean resetEnds, boolean notify, double previousAlt) {
        synchronized (segments) {
            // Both ends are resolved inside the lock so they and the rebuilt list come from the
            // same state; the last point is resolved from the first while lastPoint is still
            // ZERO_POINT.
            final GeoPosition newFirstPoint = resolveFirstPoint(true);
            final GeoPosition newLastPoint = resolveLastPoint(newFirstPoint);
            segments.clear();
            segments.addAll(buildSegmentList(resetEnds, newFirstPoint, newLastPoint, flight, previousAlt));
        }
        // complete (the path touches a no-fly zone) is refreshed only when a flight manager
        // exists; otherwise it keeps its previous value.
        if (null != FlightManagerProvider.getInstance().getFlightManager()) {
            complete = FlightManagerProvider.getInstance().getFlightManager().hasMatchingGroup(getWaypoints());
        }
        if (notify) {
            notifyListeners();
        }
    }

    /**
     * Compute the segment from points found in connections and compute the {@link GeoUtils.ElevatorCheck}
     * between each point to prevent steep altitude changes.
     * @param resetEnds if the first and last point will be reset to the intermediate segment position
     * @param newFirstPoint the new first point
     * @param newLastPoint the new last point
     * @param flight the whole flight
     * @param previousAlt previous altitude to make transition
     *
     * @return the list of {@link GeoPoint}
     */
    private List<GeoPoint> buildSegmentList(boolean resetEnds, GeoPosition newFirstPoint, GeoPosition newLastPoint, Flight flight, double previousAlt) {
        final List<GeoPoint> newSegments = new ArrayList<>();
        // If either end cannot be resolved, for example when the anchor id is not in the flight,
        // the result is an empty list.
        if (newFirstPoint != null && newLastPoint != null) {
            // Reset puts firstPoint a quarter and lastPoint three quarters of the way along the
            // great circle between the resolved ends; their altitude comes from the value chosen
            // below.
            if (resetEnds) {
                final GeoPosition middlePoint = ConnectionPath.intermediatePoint(newFirstPoint, newLastPoint);
                firstPoint = ConnectionPath.intermediatePoint(newFirstPoint, middlePoint);
                lastPoint = ConnectionPath.intermediatePoint(middlePoint, newLastPoint);
            }
            double takeoffAltitude = DEMNEUTRAL;
            final double altitude;
            // Both intermediate points share one altitude, taken from the resolved start or the
            // resolved end according to useStartAltitude.
            if (useStartAltitude) {
                altitude = newFirstPoint.getAltitude();
            } else {
                altitude = newLastPoint.getAltitude();
            }
            final DigitalElevationModel model = DemManager.getInstance().getDem();
            if (null != flight.getTakeoff()) {
                takeoffAltitude = model.elevationAt(flight.getTakeoff().getCenter().getLongitude(), flight.getTakeoff().getCenter().getLatitude());
            }

            // For a take-off start, the point sits at take-off ground elevation plus clearance,
            // measured from the ground under the point; e.g. take-off ground 120, ground at the
            // point 100 and clearance 30 give 120 - 100 + 30 = 50. Without DEM use or elevation
            // data it is just the clearance. Start kinds other than take-off and flight add no
            // start point.
            if (ConnectionRef.CONNECTION_TAKEOFF_KIND == startComponent.getKind()) {
                final float takeoffClearance = flight.getDroneModel().getAircraftProfile().getTakeoffClearance();
                if (!flight.isDoNotUseDem()) {
                    final double firstPointDelta = model.elevationAt(newFirstPoint.getLongitude(), newFirstPoint.getLatitude());
                    if (takeoffAltitude != DEMNEUTRAL && firstPointDelta != DEMNEUTRAL) {
                        appendSegment(newSegments, createSegment(newFirstPoint, takeoffAltitude - firstPointDelta + takeoffClearance, FlightPointType.CONNECTION_EXT), flight);
                    } else {
                        appendSegment(newSegments, createSegment(newFirstPoint, takeoffClearance, FlightPointType.CONNECTION_EXT), flight);
                    }
                } else {
                    appendSegment(newSegments, createSegment(newFirstPoint, takeoffClearance, FlightPointType.CONNECTION_EXT), flight);
                }
            } else if (ConnectionRef.CONNECTION_FLIGHT_KIND == startComponent.getKind()) {
                appendSegment(newSegments, createSegment(newFirstPoint, altitude, FlightPointType.CONNECTION_FLIGHTPATH), flight);
            }
            // These use the stored fields rather than the resolved ends, so placements made
            // through setPoint are kept.
            appendSegment(newSegments, createSegment(firstPoint, altitude, FlightPointType.CONNECTION), flight);
            appendSegment(newSegments, createSegment(lastPoint, altitude, FlightPointType.CONNECTION), flight);
            // For a landing end, the invisible approach point gets a landing altitude; e.g. with
            // DEM use, landing ground 80, ground under the point 90 and clearance 15 give 80 - 90
            // + 15 = 5.
            if (ConnectionRef.CONNECTION_LANDING_KIND == endComponent.getKind()) {
                double actualLandingAltitude;
                double landingAltitude;
                final float landingClearance = flight.getDroneModel().getAircraftProfile().getLandingClearance();

                if (null != flight.getLanding()) {
                    landingAltitude = model.elevationAt(flight.getLanding().getCenter().getLongitude(), flight.getLanding().getCenter().getLatitude());
                } else {
                    landingAltitude = DEMNEUTRAL;
                }

                if (!flight.isDoNotUseDem()) {
                    final double lastPointAltitude = model.elevationAt(newLastPoint.getLongitude(), newLastPoint.getLatitude());
                    if (landingAltitude != DEMNEUTRAL && lastPointAltitude != DEMNEUTRAL) {
                        // With a manual or UAV altitude source and a known previousAlt,
                        // previousAlt plus glide slope replaces the landing ground elevation; e.g.
                        // previousAlt 100, glide slope 10, ground 90 and clearance 15 give 100 +
                        // 10 - 90 + 15 = 35.
                        if (flight.getLanding().getAltitudeSource() == LandingStrip.ElevationSource.MANUAL_VALUE || flight.getLanding().getAltitudeSource() == LandingStrip.ElevationSource.UAV_VALUE) {
                            if (previousAlt != DEMNEUTRAL) {
                                actualLandingAltitude = previousAlt + flight.getLanding().getGlideSlope() - lastPointAltitude + landingClearance;
                            } else {
                                actualLandingAltitude = landingAltitude - lastPointAltitude + landingClearance;
                            }
                        } else {
                            actualLandingAltitude = landingAltitude - lastPointAltitude + landingClearance;
                        }
                    } else {
                        // When either elevation is missing, the altitude falls back to clearance
                        // plus glide slope.
                        actualLandingAltitude = landingClearance + flight.getLanding().getGlideSlope();
                    }
                    appendSegment(newSegments, createSegment(newLastPoint, actualLandingAltitude, FlightPointType.CONNECTION_LANDING_INVISIBLE), flight);
                } else {
                    // Without DEM use, the landing altitude is taken relative to the take-off
                    // ground rather than to the ground under the point.
                    if (takeoffAltitude != DEMNEUTRAL && landingAltitude != DEMNEUTRAL) {
                        actualLandingAltitude = landingAltitude - takeoffAltitude + landingClearance;
                    } else {
                        actualLandingAltitude = landingClearance + flight.getLanding().getGlideSlope();
                    }
                    appendSegment(newSegments, createSegment(newLastPoint, actualLandingAltitude, FlightPointType.CONNECTION_LANDING_INVISIBLE), flight);
                }

                //Visible point of the visual landing, shown but not flown
                final GeoPosition landingPos = resolveLandingPoint(newFirstPoint);
                // The visual point is seeded from lastPoint, or from the resolved first point
                // while lastPoint is ZERO_POINT, and projected by the strip; appendSegment
                // replaces the altitude given here.
                if(null != landingPos) {
                    appendSegment(newSegments, createSegment(landingPos, actualLandingAltitude, FlightPointType.CONNECTION_EXT_VISIBLE_NOT_FLOWN), flight);
                }
            } else {
                // Any other end keeps the resolved position's own altitude.
                appendSegment(newSegments, createSegment(newLastPoint, newLastPoint.getAltitude(), FlightPointType.CONNECTION_FLIGHTPATH), flight);
            }
        }

        return newSegments;
    }


    /**
     * Check if we want to add an elevator between the last point in the list and the new one, then add the new one
     *
     * @param list     the list of points
     * @param newPoint the new point to add
     * @param flight   the flight object
     */
    private void appendSegment(List<GeoPoint> list, GeoPoint newPoint, Flight flight) {
        // The first point of a list is added unchanged; each later point is checked against the
        // one before it.
        if (list.size() > 0) {
            //Copy object since it may be modified inside the algo
            GeoPoint lastPoint = new GeoPoint(list.get(list.size() - 1));
            // For flown points, GeoUtils decides whether the altitude change is doable and how
            // much of it, and demDifference adds the terrain change between the two points.
            if (newPoint.getMode() != FlightPointType.CONNECTION_EXT_VISIBLE_NOT_FLOWN) {
                final GeoUtils.ElevatorCheck elevator = GeoUtils.checkElevator(lastPoint, newPoint, flight);
                final double demdifference = GeoUtils.demDifference(lastPoint, newPoint, flight);
                if (elevator.isDoable()) {
                    final double doableAltitude = elevator.getDoableAltitude();
                    LogManager.getInstance().log(
                            LOG_CAT_CONNECTION,
                            LogManager.LogCategory.NONE,
                            "Checking if we should add an elevator between " + lastPoint.toString() + " and " + newPoint.toString() + " - the doable altitude is " + doableAltitude + " and the dem difference is " + demdifference);
                    // Climb: when the change left after the doable part exceeds
                    // SAFE_ELEVATOR_HEIGHT, the previous point is split into an elevator at its
                    // old altitude and a raised copy, so the rest is climbed vertically. E.g.
                    // previous 50, new 120, doable 30, demDifference 0: 70 - 30 = 40 > 20, so the
                    // elevator stays at 50 and the copy is raised to 90.
                    if (doableAltitude > 0) {
                        if ((newPoint.getAlt() - lastPoint.getAlt()) - doableAltitude + demdifference > SAFE_ELEVATOR_HEIGHT) {
                            final GeoPoint additional = new GeoPoint(lastPoint.getLat(), lastPoint.getLng(), lastPoint.getAlt(), FlightPointType.CONNECTION_ELEVATOR);
                            lastPoint.setAlt(newPoint.getAlt() - doableAltitude + demdifference);
                            // The copy replaces the original entry, giving the order elevator,
                            // raised previous point, new point.
                            list.remove(list.size() - 1);
                            list.add(additional);
                            list.add(lastPoint);
                            LogManager.getInstance().log(
                                    LOG_CAT_CONNECTION,
                                    LogManager.LogCategory.NONE,
                                    "Added ascension elevator " + additional.toString() + " to reach " + lastPoint.toString());
                        }
                    } else {
                        // A landing point never gets an elevator in front of it; its own altitude
                        // is set to what the leg allows from the previous point.
                        if (newPoint.getMode() == FlightPointType.CONNECTION_LANDING_INVISIBLE) {
                            newPoint.setAlt(lastPoint.getAlt() + doableAltitude - demdifference);
                            LogManager.getInstance().log(
                                    LOG_CAT_CONNECTION,
                                    LogManager.LogCategory.NONE,
                                    "Since it's the last point no elevator is added, adjusted the second to " + newPoint.toString());
                        } else if ((doableAltitude - demdifference + (lastPoint.getAlt() - newPoint.getAlt())) > SAFE_ELEVATOR_HEIGHT) {
                            // Descent: an elevator is placed over the new point at the altitude
                            // the leg can reach, so the remaining drop is vertical. E.g. previous
                            // 120, new 40, doable -30, demDifference 0: -30 + 80 = 50 > 20, so the
                            // elevator sits at 90 above the new point.
                            final GeoPoint additional = new GeoPoint(newPoint.getLat(), newPoint.getLng(), lastPoint.getAlt() + doableAltitude - demdifference, FlightPointType.CONNECTION_ELEVATOR);
                            list.add(additional);
                            LogManager.getInstance().log(
                                    LOG_CAT_CONNECTION,
                                    LogManager.LogCategory.NONE,
                                    "Added descension elevator " + additional.toString() + " to reach " + newPoint.toString());
                        }
                    }
                }
            } else if (newPoint.getMode() == FlightPointType.CONNECTION_EXT_VISIBLE_NOT_FLOWN) {
                // The visible-not-flown point gets the previous point's height converted to its
                // own ground; e.g. previous ground 100 and altitude 15 over ground 105 give 100 +
                // 15 - 105 = 10. Without DEM use or data it copies the previous altitude.
                final DigitalElevationModel model = DemManager.getInstance().getDem();
                final double lastPointAlt = model.elevationAt(lastPoint.getLng(), lastPoint.getLat());
                final double secondPointAlt = model.elevationAt(newPoint.getLng(), newPoint.getLat());
                newPoint.setAlt(lastPointAlt != DEMNEUTRAL && secondPointAlt != DEMNEUTRAL && !flight.isDoNotUseDem() ? lastPointAlt + lastPoint.getAlt() - secondPointAlt : lastPoint.getAlt());
            }
        }
        // The new point is appended last, after any elevators added for it.
        list.add(newPoint);
    }


    public void setStartComponent(ConnectionRef startComponent) {
        // Only the reference changes; connectionType and landingComponent keep the values chosen
        // in the constructor, and the waypoints stay as they are until update is called.
        this.startComponent = startComponent;
    }


    public void setEndComponent(ConnectionRef endComponent) {
        this.endComponent = endComponent;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * Resolve the new point according to what the start component indicates
     *
     * @param useResolvedStartPoint if true the overriding start point is returned when set
     * @return the resolved position
     */
    private GeoPosition resolveFirstPoint(boolean useResolvedStartPoint) {
        if (useResolvedStartPoint && null != startPoint) {
            return startPoint;
        }

        // The stored firstPoint seeds the start reference; while it is ZERO_POINT the end anchor's
        // position is used, which is null for landing ends because they need a non-null seed.
        // Flight and take-off references ignore the seed.
        GeoPosition startPosition = firstPoint;
        if (ZERO_POINT == startPosition) {
            startPosition = endComponent.resolve(flight, null);
        }

        return startComponent.resolve(flight, startPosition);
    }

    /**
     * Resolve the new point according to what the end component indicates
     *
     * @return the resolved position
     */
    private GeoPosition resolveLastPoint(GeoPosition first) {
        // lastPoint seeds the end reference; until it is placed the resolved first point is used
        // instead.
        GeoPosition positiontoResolve = lastPoint;
        if (positiontoResolve == ZERO_POINT) {
            positiontoResolve = first;
        }
        return endComponent.resolve(flight, positiontoResolve);
    }

    /**
     * Resolve the new point according to what the landing component indicates
     *
     * @return the resolved position
     */
    private GeoPosition resolveLandingPoint(GeoPosition first) {
        GeoPosition positiontoResolve = lastPoint;
        if (positiontoResolve == ZERO_POINT) {
            positiontoResolve = first;
        }
        // landingComponent is set only for paths with a landing end, and buildSegmentList calls
        // this only in that branch.
        return landingComponent.resolve(flight, positiontoResolve);
    }

    /**
     * @param first  the first point
     * @param second the second point
     * @return the point in-between the first and second point
     */
    private static GeoPosition intermediatePoint(GeoPosition first, GeoPosition second) {
        // Great-circle midpoint on a sphere; e.g. (0, 0) and (0, 90) give latitude 0, longitude
        // 45. The two-argument constructor takes no altitude from the inputs.
        final double brng = Math.toRadians(second.getLongitude() - first.getLongitude());
        final double lat1 = Math.toRadians(first.getLatitude());
        final double lat2 = Math.toRadians(second.getLatitude());
        final double lon1 = Math.toRadians(first.getLongitude());

        final double Bx = Math.cos(lat2) * Math.cos(brng);
        final double By = Math.cos(lat2) * Math.sin(brng);
        final double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2),
                Math.sqrt((Math.cos(lat1) + Bx) * (Math.cos(lat1) + Bx)
                        + By * By));
        final double lon3 = lon1 + Math.atan2(By, Math.cos(lat1) + Bx);
        return new GeoPosition(Math.toDegrees(lat3), Math.toDegrees(lon3));
    }

    /**
     * Create a point of the segment
     *
     * @param position   the geoposition of the point
     * @param altitude   the altitude to take the drone
     * @param pointIndex the type of the point
     * @return the new segment
     */
    private static GeoPoint createSegment(GeoPosition position, double altitude, FlightPointType pointIndex) {
        return new GeoPoint(position.getLatitude(),
                position.getLongitude(),
                altitude,
                pointIndex);
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);

    }

    public void addListener(ConnectionListener listener) {
        // Duplicates are ignored, so each listener is called at most once per notification.
        if (listeners.contains(listener)) return;
        listeners.add(listener);
    }


    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConnectionPath)) {
            return false;
        }
        final ConnectionPath other = (ConnectionPath) o;
        // Identity covers the id, the flight id and the two end references only; points and
        // waypoints are not compared, so two paths of different shape can be equal.
        return other.pathId == this.pathId && other.flight.getId().equals(this.flight.getId()) && other.startComponent.equals(this.startComponent) && other.endComponent.equals(this.endComponent);
    }

    @Override
    public int hashCode() {
        // Folds the long id into an int and adds the hashes of the same fields that equals
        // compares.
        return (int) (pathId ^ (pathId >>> 32)) + flight.getId().hashCode() + startComponent.hashCode() + endComponent.hashCode();
    }

    @Override
    public String toString() {
        return "ID[" + pathId + "] from " + startComponent + " to " + endComponent;
    }

    /**
     * Kind of connection, given by its start and end components.
     */
    public enum ConnectionType {
        CONNECTION_TYPE_TAKEOFF,
        CONNECTION_TYPE_LANDING,
        CONNECTION_TYPE_FLIGHT_COMPONENT
    }

    /**
     * Called from notifyListeners, on the thread that triggered the notification.
     */
    public interface ConnectionListener {
        void onChanged();
    }
}
