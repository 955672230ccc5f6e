/*
 * Models "FZ" messages. The only kind with a payload is number 1: one chunk of a zone outline,
 * holding the zone count, the zone's index, the zone's total point count, the index of the chunk's
 * first point and at most seven geo points. Building by index prepares an empty ZonePayload for
 * sending, while unpackBody picks the payload from the received header number, accepting number 0
 * bare and rejecting any other. getPrefixLength adds a fixed 60 whenever a ZonePayload is
 * attached, whatever number of points it holds.
 */
package com.dalvetia.goldilocks.models.msg;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.LogManager.LogCategory;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class FzMessage extends InterMsg {
    public FzMessage(int msgIdx) {
        super("FZ", msgIdx);
        // Only index 1 attaches a payload; any other index leaves payload as the superclass set
        // it.
        switch (msgIdx) {
            case 1:
                payload = new FzMessage.ZonePayload();
                break;
        }
    }

    FzMessage(MsgHeader hdr, ByteBuffer data) {
        super(hdr, data);
    }

    @Override
    protected boolean unpackBody(ByteBuffer data) {
        // Cleared first so that a rejected number or a bare number 0 never leaves an earlier
        // payload attached.
        payload = null;
        switch (header.number) {
            default:
                LogManager.getInstance().logCategories("MsgFZ", EnumSet.of(LogCategory.UAV, LogCategory.ERROR),
                        "Unpacking not implemented for num " + header.number);
                return false;
            case 0:
                // accepted without payload
                break;
            case 1:
                payload = new FzMessage.ZonePayload(data);
                break;
        }
        return true;
    }

    @Override
    public int getPrefixLength() {
        int len = super.getPrefixLength();
        if (payload instanceof ZonePayload) len += 60;
        return len;
    }

    public static class ZonePayload extends Payload {
        ZonePayload() {}

        ZonePayload(ByteBuffer data) { super(data); }

        public int zoneCount;
        public int zoneIndex;
        public int firstPointIndex;
        public int pointCount;
        public List<GeoPoint> points;

        @Override
        public void reset() {
            zoneCount = 0;
            zoneIndex = 0;
            pointCount = 0;
            firstPointIndex = 0;
            // decode appends to this list, so it must exist before decode runs; the capacity of 7
            // matches the per-chunk cap there.
            points = new ArrayList<>(7);
        }

        @Override
        public void decode(ByteBuffer data) {
            // Each header byte is masked to an unsigned value, 0 to 255.
            zoneCount = data.get() & 0xff;
            zoneIndex = data.get() & 0xff;
            pointCount = data.get() & 0xff;
            firstPointIndex = data.get() & 0xff;
            // Reads only the points left from firstPointIndex, capped at seven: pointCount 10 and
            // firstPointIndex 7 give min(7, 3) = 3 points, and a firstPointIndex at or past
            // pointCount gives none.
            int bound = Math.min(7, pointCount - firstPointIndex);
            for (int i = 0; i < bound; i++) {
                // Longitude comes first on the wire, while GeoPoint takes latitude first.
                double lng = readCoordinate(data);
                double lat = readCoordinate(data);
                points.add(new GeoPoint(lat, lng));
            }
        }

        @Override
        public void encode(ByteBuffer data) {
            // Byte casts keep only the low 8 bits, and every point in the list is written, with no
            // cap at seven.
            data.put((byte)zoneCount);
            data.put((byte)zoneIndex);
            data.put((byte)pointCount);
            data.put((byte)firstPointIndex);
            for (GeoPoint point : points) {
                writeCoordinate(data, point.getLng());
                writeCoordinate(data, point.getLat());
            }
        }

        @Override
        public String describe() {
            StringBuilder sb = new StringBuilder();
            sb.append("nbZones=").append(zoneCount);
            sb.append(" indexZone=").append(zoneIndex);
            sb.append(" numberOfPoints=").append(pointCount);
            sb.append(" indexFirstPoint=").append(firstPointIndex);
            for (GeoPoint point : points) sb.append(" ").append(point);
            return sb.toString();
        }
    }
}
