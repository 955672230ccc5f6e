/*
 * Bundles the aircraft's general counters with its two wings for the statistics upload. A value of
 * -1 marks an unset counter, and FlightCountersAdapter serialises the bundle.
 */
package com.dalvetia.goldilocks.logupload;

import com.dalvetia.goldilocks.models.flight.UavGeneralStats;
import com.dalvetia.goldilocks.models.flight.UavWing;
import com.google.gson.annotations.JsonAdapter;

@JsonAdapter(FlightCountersAdapter.class)
final class FlightCounters
{
    private final UavGeneralStats counters;
    private final UavWing leftWing;
    private final UavWing rightWing;

    FlightCounters(UavGeneralStats counters, UavWing leftWing, UavWing rightWing)
    {
        this.counters = counters;
        this.leftWing = leftWing;
        this.rightWing = rightWing;
    }

    UavGeneralStats getCounters()
    {
        return counters;
    }

    public UavWing getLeftWing()
    {
        return leftWing;
    }

    public UavWing getRightWing()
    {
        return rightWing;
    }

    /**
     * All three fields must be non-null. True if the aircraft's three counters are all set or
     * either wing is complete. For example, bootCount -1 with a complete left wing still gives
     * true.
     */
    boolean hasCounters()
    {
        boolean hasAircraftCounters = (counters.getBootCount() != -1) && (counters.getFlightCount() != -1) && (counters.getFlightHours() != -1);

        return hasAircraftCounters || hasLeftWing() || hasRightWing();
    }

    /**
     * A wing counts only when its serial, flight count and hours all differ from -1. The adapter
     * writes wing objects only in that case.
     */
    boolean hasLeftWing()
    {
        return leftWing.getSerial() != -1 && leftWing.getFlightCount() != -1 && leftWing.getFlightHours() != -1;
    }

    boolean hasRightWing()
    {
        return rightWing.getSerial() != -1 && rightWing.getFlightCount() != -1 && rightWing.getFlightHours() != -1;
    }
}
