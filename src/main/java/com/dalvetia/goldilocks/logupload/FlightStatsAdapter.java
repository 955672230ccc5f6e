/*
 * Gson adapter that writes FlightStats as one flat object. The five core fields are always
 * written; pilots, picture count, altitudes and counters appear only when set.
 */
package com.dalvetia.goldilocks.logupload;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class FlightStatsAdapter extends TypeAdapter<FlightStats>
{
    @Override
    public void write(JsonWriter out, FlightStats value) throws IOException
    {
        writeFlightStats(out, value);
    }

    @Override
    public FlightStats read(JsonReader in) throws IOException
    {
        return readFlightStats(in);
    }

    public void writeFlightStats(JsonWriter writer, FlightStats value) throws IOException
    {
        // write the flight stats object
        writer.beginObject();

        writer.name("payload").value(value.getPayload());
        writer.name("flightType").value(value.getFlightType());
        writer.name("flightDuration").value(value.getFlightDuration());
        writer.name("flightDistance").value(value.getFlightDistance());
        writer.name("flightName").value(value.getFlightName());

        // An empty pilot list produces no pilots key at all, rather than an empty array.
        if(value.getPilots() != null && !value.getPilots().isEmpty())
        {
            writer.name("pilots").beginArray();
            for(String item: value.getPilots())
                writer.value(item);
            writer.endArray();
        }

        // optional fields, written only when set
        if(value.getPictureCount() > 0)
            writer.name("pictureCount").value(value.getPictureCount());
        // The float is compared exactly with -9999, so only that value is omitted. For example,
        // -9999.5 would still be written.
        if(value.getTakeoffAltitude() != -9999)
            writer.name("takeoffAltitude").value(value.getTakeoffAltitude());
        if(value.getLandingAltitude() != -9999)
            writer.name("landingAltitude").value(value.getLandingAltitude());
        // getAircraftCounters must be non-null. The counters are written only if the aircraft or
        // either wing has a complete set.
        if(value.getAircraftCounters().hasCounters())
        {
            writer.name("aircraftCounters");
            // The counters adapter keeps no state, so a fresh instance for each write behaves the
            // same.
            FlightCountersAdapter adapter = new FlightCountersAdapter();
            adapter.writeCounters(writer, value.getAircraftCounters());
        }
        writer.endObject();
    }

    public FlightStats readFlightStats(JsonReader in) throws IOException
    {
        return null; //Not implemented.
    }
}
