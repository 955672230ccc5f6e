/*
 * Upload body for the statistics PATCH, built from a stored FlightStatistics by fromFlight. The
 * @JsonAdapter annotation routes all Gson serialisation, toString included, through
 * FlightStatsAdapter, which treats certain values as unset.
 */
package com.dalvetia.goldilocks.logupload;

import com.google.gson.Gson;
import com.google.gson.annotations.JsonAdapter;

import com.dalvetia.goldilocks.models.flight.FlightStatistics;

import java.util.ArrayList;
import java.util.List;

@JsonAdapter(FlightStatsAdapter.class)
public final class FlightStats
{
    private String payload;
    private String flightType;
    private int flightDuration;
    private int flightDistance;
    private String flightName;
    private List<String> pilots;
    private int pictureCount;
    /**
     * The adapter treats -9999 for either altitude, and a pictureCount of zero or less, as unset
     * and leaves them out.
     */
    private float takeoffAltitude;
    private float landingAltitude;
    private FlightCounters aircraftCounters;

    /**
     * A single pilot becomes a one-element list, and null gives an empty list, which the adapter
     * omits.
     */
    private FlightStats(String payload,
                        String flightType,
                        int flightDuration,
                        int flightDistance,
                        String flightName,
                        String pilot,
                        int pictureCount,
                        float takeoffAltitude,
                        float landingAltitude,
                        FlightCounters aircraftCounters)
    {
        this.payload = payload;
        this.flightType = flightType;
        this.flightDuration = flightDuration;
        this.flightDistance = flightDistance;
        this.flightName = flightName;
        this.pilots = new ArrayList<>();
        if(pilot != null)
            pilots.add(pilot);
        this.pictureCount = pictureCount;
        this.takeoffAltitude = takeoffAltitude;
        this.landingAltitude = landingAltitude;
        this.aircraftCounters = aircraftCounters;
    }

    @Override
    public String toString()
    {
        // A plain Gson honours the class's @JsonAdapter, so this prints the same JSON that is
        // uploaded.
        return new Gson().toJson(this);
    }//END toString()

    /**
     * The three counter sources are wrapped into one FlightCounters, so aircraftCounters is never
     * null here, as the adapter requires.
     */
    public static FlightStats fromFlight(FlightStatistics flight)
    {
        FlightCounters counters = new FlightCounters(flight.getDetails(), flight.getLeftWing(), flight.getRightWing());
        FlightStats stats = new FlightStats(
                flight.getPayload(),
                flight.getFlightType(),
                flight.getFlightDurationSeconds(),
                flight.getFlightDistanceMeters(),
                flight.getFlightName(),
                flight.getPilotTrigram(),
                flight.getPictureCount(),
                flight.getTakeoffAltitudeAmsl(),
                flight.getLandingAltitudeAmsl(),
                counters);
        return stats;
    }//END fromFlight(FlightStatistics)

    public String getPayload()
    {
        return payload;
    }

    public String getFlightType()
    {
        return flightType;
    }

    public int getFlightDuration()
    {
        return flightDuration;
    }

    public int getFlightDistance()
    {
        return flightDistance;
    }

    public String getFlightName()
    {
        return flightName;
    }

    /**
     * Returns the list held by this object, not a copy, so changes to it show up in the serialised
     * body.
     */
    public List<String> getPilots()
    {
        return pilots;
    }

    public int getPictureCount()
    {
        return pictureCount;
    }

    public float getTakeoffAltitude()
    {
        return takeoffAltitude;
    }

    public float getLandingAltitude()
    {
        return landingAltitude;
    }

    public FlightCounters getAircraftCounters()
    {
        return aircraftCounters;
    }
}
