/*
 * Gson adapter that writes FlightCounters as a JSON object, leaving out every value equal to -1
 * and nesting each complete wing as its own object.
 */
package com.dalvetia.goldilocks.logupload;

import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.SerialFormatter;
import com.dalvetia.goldilocks.models.flight.UavGeneralStats;
import com.dalvetia.goldilocks.models.flight.UavWing;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class FlightCountersAdapter extends TypeAdapter<FlightCounters>
{
    /**
     * FlightStatsAdapter calls writeCounters directly on its own writer to nest the counters, so
     * output here and there is identical.
     */
    @Override
    public void write(JsonWriter out, FlightCounters value) throws IOException
    {
        writeCounters(out, value);
    }

    @Override
    public FlightCounters read(JsonReader in) throws IOException
    {
        return readCounters(in);
    }

    public void writeCounters(JsonWriter writer, FlightCounters value) throws IOException
    {
        UavGeneralStats counters = value.getCounters();
        writer.beginObject();

        // Each aircraft counter is checked on its own, so the object can be partial. For example,
        // bootCount 12 and flightCount -1 yield an object with only bootCount and flightHours.
        if(counters.getBootCount() != -1)
            writer.name("bootCount").value(counters.getBootCount());
        if(counters.getFlightCount() != -1)
            writer.name("flightCount").value(counters.getFlightCount());
        // Hours go through GeoUtils.round with 2 before writing, and counts are written as they
        // are.
        if(counters.getFlightHours() != -1)
            writer.name("flightHours").value(GeoUtils.round(counters.getFlightHours(), 2));

        // A wing with any value at -1 is left out whole, not written partially.
        if(value.hasLeftWing())
        {
            UavWing left = value.getLeftWing();
            writer.name("leftWing").beginObject();
            if(left.getSerial() != -1)
                writer.name("serialNumber").value(SerialFormatter.formatSerial(left.getSerial()));
            if(left.getFlightCount() != -1)
                writer.name("flightCount").value(left.getFlightCount());
            if(left.getFlightHours() != -1)
                writer.name("flightHours").value(GeoUtils.round(left.getFlightHours(), 2));
            writer.endObject();
        }

        if(value.hasRightWing())
        {
            // write right wing
            UavWing right = value.getRightWing();
            writer.name("rightWing").beginObject();
            if(right.getSerial() != -1)
                writer.name("serialNumber").value(SerialFormatter.formatSerial(right.getSerial()));
            if(right.getFlightCount() != -1)
                writer.name("flightCount").value(right.getFlightCount());
            if(right.getFlightHours() != -1)
                writer.name("flightHours").value(GeoUtils.round(right.getFlightHours(), 2));
            writer.endObject();
        }

        // Closes the object opened at the start even when no field was written, giving an empty
        // object.
        writer.endObject();
    }

    public FlightCounters readCounters(JsonReader in) throws IOException
    {
        return null; //Not implemented.
    }
}
