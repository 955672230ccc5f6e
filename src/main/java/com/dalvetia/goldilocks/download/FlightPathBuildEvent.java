/*
 * Event-bus message for a flight path rebuild; building is false on the start event and true on
 * the end event.
 */
package com.dalvetia.goldilocks.download;

import com.dalvetia.goldilocks.models.flight.Flight;

public class FlightPathBuildEvent {
    public final Flight flightPath;
    public final boolean building;

    FlightPathBuildEvent(Flight flightPath, boolean building) {
        this.flightPath = flightPath;
        this.building = building;
    }

}
