/*
 * Computes one elevation profile, REACHABLE or FULL, for a flight on a background thread and posts
 * it on the event bus. It normalises segment, takeoff and landing altitudes, collects the
 * profile's points and adds ground or relative heights from the DEM. It then walks each leg
 * between consecutive points in equal steps, recording cumulative distance and ground elevation
 * per sample and sorting samples into normal, low clearance, steep slope and geofence maps. Status
 * goes CLEAR, then NO_DATA when there are no points, otherwise BUILDING; a missing DEM value
 * replaces the whole result with an empty profile.
 */
package com.dalvetia.goldilocks.download;

import androidx.collection.ArrayMap;

import com.dalvetia.goldilocks.helpers.ElevationHelper;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.profile.FlightTelemetry;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.connection.WaypointList.FlightPointType;
import com.dalvetia.goldilocks.models.gis.DemManager;
import com.dalvetia.goldilocks.models.gis.DigitalElevationModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ElevationProfileTask implements Runnable {

    private final Flight flight;
    private ElevationStatusEvent.ProfileType profileType;
    /**
     * Static and overwritten by every constructor, so all tasks read the value from the most
     * recently constructed one; the static classifier reads it directly.
     */
    private static boolean geofenceEnabled;

    ElevationProfileTask(Flight flight, ElevationStatusEvent.ProfileType profileType) {
        this.flight = flight;
        this.profileType = profileType;
        geofenceEnabled = flight.getCameraConfig().isHeightEnabled();
    }

    @Override
    public void run() {
        LogManager.getInstance().log("ComputeElevationProfileTask", LogManager.LogCategory.NONE, "Start to compute elevation profile ....");
        DigitalElevationModel dem = DemManager.getInstance().getDem();
        ElevationStatusEvent.Status status = ElevationStatusEvent.Status.CLEAR;
        EventBusHelper.post(new ElevationStatusEvent(profileType, status));
        List<ConnectionSegment> fps = flight.getWaypoints();
        for (ConnectionSegment cs : fps) {
            // Each run applies the grid GSD offset to every segment's data before any point is
            // read.
            cs.getData().applyAltitudeOffset(flight.getGridSettings().getGsd());
        }
        if (flight.hasTakeoff()) {
            flight.resetAltitude(flight.getTakeoff());
        }
        if (flight.hasLanding()) {
            flight.resetAltitude(flight.getLanding());
        }
        ArrayList<GeoPoint> points = new ArrayList<>();
        Iterable<GeoPoint> pathPoints;
        GeoPoint landingAt = null;
        // FULL uses all collected path points and marks the next flight point as landing;
        // REACHABLE uses the reachable path points and appends the landing pad centre below.
        if (profileType == ElevationStatusEvent.ProfileType.FULL) {
            pathPoints = flight.collectPathPoints(false);
            landingAt = flight.getNextFlightPoint();
        } else {
            pathPoints = flight.getPathPoints();
        }
        float takeoffAltitude = 0;
        if (flight.getTakeoff() != null) {
            points.add(new GeoPoint(flight.getTakeoff().getCenterAtAltitude(),
                    FlightPointType.TAKEOFF));
            // takeoffAltitude sets how far from the start the classifier uses the tighter
            // clearance test; with no takeoff it stays 0 and that test applies only at landing.
            takeoffAltitude = (float) flight.getTakeoff().getCenterAtAltitude().getAltitude();
        }

        for (GeoPoint baseWaypoint : pathPoints) {
            // the path may contain null points
            if (baseWaypoint == null) {
                continue;
            }
            points.add(new GeoPoint(baseWaypoint));
        }

        if (profileType == ElevationStatusEvent.ProfileType.REACHABLE && flight.getLanding() != null) {
            points.add(new GeoPoint(flight.getLanding().getCenter(),
                    FlightPointType.LANDING));
        }
        if (points.isEmpty()) {
            status = ElevationStatusEvent.Status.NO_DATA;
            EventBusHelper.post(new ElevationStatusEvent(profileType, status));
            LogManager.getInstance().log("ComputeElevationProfileTask", LogManager.LogCategory.NONE, "Cannot compute elevation profile: no waypoints");
            return;
        }

        if (profileType == ElevationStatusEvent.ProfileType.REACHABLE) {
            LogManager.getInstance().log("ComputeElevationProfileTask", LogManager.LogCategory.NONE, "Elevationprofile before DEM of types other than FLIGHTPATH_WAYPOINT_VISIBLE");
            for (GeoPoint g : points) {
                if (g.getMode() != FlightPointType.FLIGHTPATH_WAYPOINT_VISIBLE) {
                    LogManager.getInstance().log("ComputeElevationProfileTask", LogManager.LogCategory.NONE, g.toString());
                }}
        }

        status = ElevationStatusEvent.Status.BUILDING;
        EventBusHelper.post(new ElevationStatusEvent(profileType, status));

        boolean demSuccess;
        // With the DEM, ground altitudes are added to every point; otherwise heights are taken
        // relative to the first point (the takeoff when there is one), which the empty check above
        // guarantees exists.
        if (!flight.isDoNotUseDem()) {
            demSuccess = ElevationHelper.addGroundAltitudes(points, dem);
        } else {
            demSuccess = ElevationHelper.addHeightAbove(points, dem, points.get(0));
            if (flight.getLanding() != null) {
                ElevationHelper.setLandingAltitude(points, dem);
            }
        }

        if (profileType == ElevationStatusEvent.ProfileType.REACHABLE) {
            LogManager.getInstance().log("ComputeElevationProfileTask", LogManager.LogCategory.NONE, "Elevationprofile after DEM of types other than FLIGHTPATH_WAYPOINT_VISIBLE");
            for (GeoPoint g : points) {
                if (g.getMode() != FlightPointType.FLIGHTPATH_WAYPOINT_VISIBLE) {
                    LogManager.getInstance().log("ComputeElevationProfileTask", LogManager.LogCategory.NONE, g.toString());
                }}
        }

        final List<Float> distances = new ArrayList<>();
        final List<Float> elevations = new ArrayList<>();
        final Map<Integer, Float> normalSegments = new ArrayMap<>();
        final Map<Integer, Float> lowClearances = new ArrayMap<>();
        final Map<Integer, Float> steepSlopes = new ArrayMap<>();
        final Map<Integer, Float> geofences = new ArrayMap<>();
        float fullDistanceReachable = 0;
        float eleValue = 0;
        float eleValuePrev = 0;
        SegmentKind segmentType;

        final double maxFlightAltitude = flight.getFlightAltitude(true, true);
        float landingDistance = -1;
        GeoPoint prev = null;

        for (final GeoPoint baseWaypoint : points) {
            if (prev != null) {
                final float distance = (float) prev.greatCircleDistance(baseWaypoint);
                final float maxSpacing = 30.0F;

                // Samples are spaced evenly at most 30 apart: a 95 leg gives ceil(3.17) = 4 steps
                // of 23.75, with the deltas splitting the coordinate and altitude change into
                // four. A zero-length leg gives 0 steps and spacing 0, and the sample loop does
                // not run.
                final int resolution = (int) Math.round(Math.ceil(distance / maxSpacing));
                final double spacing = resolution > 0 ? (distance / resolution) : .0D;

                final double deltaLat = (baseWaypoint.getLat() - prev.getLat()) / resolution;
                final double deltaLng = (baseWaypoint.getLng() - prev.getLng()) / resolution;
                final double deltaAlt = (baseWaypoint.getAlt() - prev.getAlt()) / resolution;

                final GeoPoint current = new GeoPoint(prev);
                float currentDistance = fullDistanceReachable;
                segmentType = SegmentKind.NONE;

                // A vertical move over 20 with no horizontal length produces no samples, so it is
                // classified once against the last recorded ground elevation; nothing happens
                // before the first sample exists.
                if (resolution == 0 && Math.abs(baseWaypoint.getAlt() - current.getAlt()) > 20) {
                    if (elevations.size() > 0) {
                        elevationProfilePolylineColor(
                                elevations,
                                lowClearances,
                                steepSlopes,
                                geofences,
                                normalSegments,
                                baseWaypoint,
                                prev,
                                elevations.get(elevations.size() - 1),
                                eleValue,
                                eleValuePrev,
                                flight.getDroneModel().getAircraftProfile(),
                                maxFlightAltitude,
                                segmentType,
                                currentDistance,
                                takeoffAltitude);

                    }
                }

                // Does not run once demSuccess is false, whether from the initial altitude step or
                // an earlier sample; the value that failed is still appended, but the whole
                // profile is dropped later.
                for (int i = 0; i < resolution && demSuccess; ++i) {
                    final float groundElevation = (float) dem.elevationAt(current.getLng(), current.getLat());
                    // -32768 marks a point without DEM data
                    demSuccess = groundElevation != -32768.0;

                    // Sample i of a leg sits at the leg's start distance plus i spacings; the
                    // leg's end point is recorded as the next leg's first sample or by the final
                    // block below.
                    distances.add(currentDistance);
                    elevations.add(groundElevation);

                    eleValue = (float) current.getAlt();
                    current.setLng(current.getLng() + deltaLng);
                    current.setLat(current.getLat() + deltaLat);
                    current.setAlt(current.getAlt() + deltaAlt);

                    final FlightTelemetry telemetry = flight.getDroneModel().getAircraftProfile();

                    currentDistance += spacing;
                    // The returned kind is fed back in, so consecutive samples of one kind add a
                    // single entry; segmentType is reset to NONE at each leg.
                    segmentType = elevationProfilePolylineColor(
                            elevations,
                            lowClearances,
                            steepSlopes,
                            geofences,
                            normalSegments,
                            baseWaypoint,
                            prev,
                            groundElevation,
                            eleValue,
                            eleValuePrev,
                            telemetry,
                            maxFlightAltitude,
                            segmentType,
                            currentDistance,
                            takeoffAltitude);
                    eleValuePrev = eleValue;
                }


                fullDistanceReachable += distance;
                if (landingAt != null && baseWaypoint.getLat() == landingAt.getLat() && baseWaypoint.getLng() == landingAt.getLng()) {
                    landingDistance = fullDistanceReachable;
                }

            }
            prev = baseWaypoint;
        }

        // The last point is appended as a final sample with its own DEM lookup and closes the
        // profile with a normal entry holding its flight altitude.
        if (prev != null) {
            distances.add(fullDistanceReachable);
            eleValue = (float) dem.elevationAt(prev.getLng(), prev.getLat());
            demSuccess &= eleValue != -32768.0;
            elevations.add(eleValue);

            normalSegments.put(elevations.size() - 1, (float) prev.getAlt());
        }

        if (demSuccess) {
            EventBusHelper.post(new ElevationProfile(
                    profileType,
                    this.flight,
                    distances,
                    elevations,
                    normalSegments,
                    lowClearances,
                    steepSlopes,
                    geofences,
                    (int) flight.getFlightAltitude(true, true),
                    (int) flight.getFlightAltitude(true, false),
                    landingDistance));
        } else {
            EventBusHelper.post(new ElevationProfile(
                    profileType,
                    this.flight,
                    new ArrayList<>(),
                    new ArrayList<>(),
                    new ArrayMap<>(),
                    new ArrayMap<>(),
                    new ArrayMap<>(),
                    new ArrayMap<>(),
                    0,
                    0,
                    -1));
        }

        LogManager.getInstance().log("ComputeElevationProfileTask", LogManager.LogCategory.NONE, "Finished to compute elevation profile.");
    }

    /**
     * Kind of the last entry added; low clearances are not tracked here because they are added for
     * every qualifying sample.
     */
    private enum SegmentKind {
        NONE, NORMAL, GEOFENCE, STEEP_SLOPE
    }

    /**
     * Classifies one sample and returns the updated last kind. At the call sites altitudeAtCurrent
     * is the sample's ground elevation, elevationPrev its flight altitude and earlierPrevious the
     * previous sample's flight altitude; entries go at the last index of elevations, or the one
     * before it.
     */
    private static SegmentKind elevationProfilePolylineColor(
            final List<Float> elevations,
            final Map<Integer, Float> lowClearances,
            final Map<Integer, Float> steepSlopes,
            final Map<Integer, Float> geofences,
            final Map<Integer, Float> normalSegments,
            final GeoPoint current,
            final GeoPoint prev,
            final float altitudeAtCurrent,
            final float elevationPrev,
            final float earlierPrevious,
            final FlightTelemetry telemetry,
            final double maxFlightAltitude,
            SegmentKind lastSegment,
            final float currentDistance,
            final float takeoffAltitude) {

        // Measured between the leg's end points, so every sample of a leg gets the same slope
        // verdict.
        final double horDistanceToWpt = prev.greatCircleDistance(current);
        final double verDistanceToWpt = Math.abs(current.getAlt() - prev.getAlt());

        {
            // The climb the aircraft can make over the leg at its rates: 300 horizontal at rate 10
            // with vertical rate 2 allows 60, so a 90 climb exceeds it by 30, beyond the
            // tolerance.
            final double verticalLimit = horDistanceToWpt / telemetry.getHorizontalRate() * telemetry.getVerticalRate();
            final double tolerance = 20.0D; // meters

            // mark points where the ground comes too close to the flight altitude
            if (currentDistance < takeoffAltitude * 1.5F || current.getMode() == FlightPointType.LANDING) {
                // Near the start (distance below 1.5 times the takeoff altitude, e.g. under 60 for
                // a 40 takeoff) or on a leg ending at landing, only ground above the flight
                // altitude counts; elsewhere ground within 50 of it does.
                if (altitudeAtCurrent + .0f > elevationPrev) {
                    lowClearances.put(elevations.size() - 1, elevationPrev);
                }
            } else {
                if (altitudeAtCurrent + 50 > elevationPrev) {
                    lowClearances.put(elevations.size() - 1, elevationPrev);
                }
            }

            // Geofence takes precedence over the slope and normal tests. Starting fresh with the
            // previous sample also at or above the limit, the entry goes at the current index;
            // otherwise it goes one index back with the previous altitude, so the run starts at
            // the sample before.
            if (elevationPrev >= maxFlightAltitude && geofenceEnabled) {
                if (lastSegment == SegmentKind.NONE && earlierPrevious >= maxFlightAltitude) {
                    geofences.put(elevations.size() - 1, elevationPrev);
                    lastSegment = SegmentKind.GEOFENCE;
                } else if (lastSegment != SegmentKind.GEOFENCE) {
                    geofences.put(elevations.size() - 2, earlierPrevious);

                    lastSegment = SegmentKind.GEOFENCE;
                }
            } else if (current.getMode() != FlightPointType.CONNECTION_ELEVATOR
                    && current.getMode() != FlightPointType.LANDING
                    && prev.getMode() != FlightPointType.TAKEOFF
                    && prev.getMode() != FlightPointType.CONNECTION_ELEVATOR
                    && !prev.getMode().isFlightpathType()
                    && !current.getMode().isFlightpathType()
                    && verDistanceToWpt - verticalLimit > tolerance
                    || prev.getMode().isFlightpathType()
                    && current.getMode().isFlightpathType()
                    && verDistanceToWpt - verticalLimit > 1e-06) {
                // By operator precedence the steep test has two alternatives: neither end is a
                // flight-path point, the leg does not end at an elevator or landing nor start at
                // takeoff or an elevator, and the excess is over 20; or both ends are flight-path
                // points and the limit is exceeded at all.
                if (lastSegment != SegmentKind.STEEP_SLOPE) {
                    steepSlopes.put(elevations.size() - 1, elevationPrev);
                    lastSegment = SegmentKind.STEEP_SLOPE;
                }
            } else if (lastSegment != SegmentKind.NORMAL) {
                // A sample that is neither geofence nor steep starts a normal run, adding an entry
                // only on the switch.
                normalSegments.put(elevations.size() - 1, elevationPrev);
                lastSegment = SegmentKind.NORMAL;
            }
        }
        return lastSegment;
    }

}
