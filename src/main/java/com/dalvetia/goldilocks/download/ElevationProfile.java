/*
 * Result of an elevation profile computation, posted on the event bus by ElevationProfileTask.
 * distances and elevations are parallel per-sample lists; the four maps are keyed by indexes into
 * elevations and mark where each kind of run starts or is flagged, with the sample's flight
 * altitude as value.
 */
package com.dalvetia.goldilocks.download;

import com.dalvetia.goldilocks.models.flight.Flight;

import java.util.List;
import java.util.Map;

public class ElevationProfile {

    public final Flight flight;
    public final ElevationStatusEvent.ProfileType type;
    public final List<Float> distances;
    public final List<Float> elevations;
    public final Map<Integer, Float> normalSegments;
    public final Map<Integer, Float> lowClearances;
    public final Map<Integer, Float> steepSlopes;
    public final Map<Integer, Float> geofences;
    /**
     * ElevationProfileTask fills fullDistance and reachableDistance with flight altitudes
     * truncated to int, and landingDistance with -1 when no landing distance was found.
     */
    public final int fullDistance;
    public final int reachableDistance;
    public final float landingDistance;

    public ElevationProfile(ElevationStatusEvent.ProfileType type, Flight flight, List<Float> distances, List<Float> elevations, Map<Integer, Float> normalSegments, Map<Integer, Float> lowClearances, Map<Integer, Float> steepSlopes, Map<Integer, Float> geofences, int fullDistance, int reachableDistance, float landingDistance) {
        this.type = type;
        this.flight = flight;
        this.distances = distances;
        this.elevations = elevations;
        this.normalSegments = normalSegments;
        this.lowClearances = lowClearances;
        this.steepSlopes = steepSlopes;
        this.geofences = geofences;
        this.fullDistance = fullDistance;
        this.reachableDistance = reachableDistance;
        this.landingDistance = landingDistance;
    }
}
