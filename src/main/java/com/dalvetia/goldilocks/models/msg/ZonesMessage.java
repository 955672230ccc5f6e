/*
 * Models PA messages whose number 2 carries one page of a zone outline. A page holds zone count
 * and index, point count, the index of its first point, height above ground, forward overlap and
 * up to six points. The public constructor prepares an empty payload for number 2 to be filled and
 * sent, while unpackBody builds a decoded one from a received buffer. Each point travels as
 * longitude then latitude, in both decode and encode.
 */
package com.dalvetia.goldilocks.models.msg;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.flight.GeoPoint;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public final class ZonesMessage extends InterMsg {

    public static class ZonesPayload extends Payload {
        public int zoneCount;
        public int zoneIndex;
        public int pointCount;
        public int firstPointIndex;
        public int heightAgl;
        public int forwardOverlap;
        public List<GeoPoint> points;

        ZonesPayload() {

        }

        ZonesPayload(ByteBuffer pBuffer) {
            super(pBuffer);
        }

        @Override
        public void reset() {
            zoneCount = 0;
            zoneIndex = 0;
            pointCount = 0;
            firstPointIndex = 0;

            // A capacity of 6 matches the most points decode reads per message.
            points = new ArrayList<>(6);
        }

        @Override
        public void decode(ByteBuffer pBuffer) {
            // Five unsigned 16-bit fields and one unsigned byte make an 11-byte fixed part before
            // the points.
            zoneCount = readUInt16(pBuffer);
            zoneIndex = readUInt16(pBuffer);
            pointCount = readUInt16(pBuffer);
            firstPointIndex = readUInt16(pBuffer);
            heightAgl = readUInt16(pBuffer);
            forwardOverlap = pBuffer.get() & 0xFF;

            // Reads the points left from firstPointIndex, capped at six: pointCount 14 gives 2
            // points when firstPointIndex is 12 and 6 points when it is 0, and a first index at or
            // past the count gives zero or less, so no points are read.
            int ptCount = Math.min(6, pointCount - firstPointIndex);
            for (int lIndex = 0; lIndex < ptCount; lIndex++) {
                double lng = readCoordinate(pBuffer);
                double lat = readCoordinate(pBuffer);
                // GeoPoint takes latitude first, so the wire order is swapped here.
                points.add(new GeoPoint(lat, lng));
            }
        }

        @Override
        public void encode(ByteBuffer pBuffer) {
            // Casting to short keeps the low 16 bits, so values above 65535 wrap; every point in
            // the list is written, with no cap of six.
            pBuffer.putShort((short) zoneCount);
            pBuffer.putShort((short) zoneIndex);
            pBuffer.putShort((short) pointCount);
            pBuffer.putShort((short) firstPointIndex);
            pBuffer.putShort((short) heightAgl);
            pBuffer.put((byte) forwardOverlap);
            for (GeoPoint p : points) {
                writeCoordinate(pBuffer, p.getLng());
                writeCoordinate(pBuffer, p.getLat());
            }
        }

        @Override
        public String describe() {
            StringBuilder builder = new StringBuilder();
            builder.append("nbZones=");
            builder.append(zoneCount);
            builder.append(" indexZone=");
            builder.append(zoneIndex);
            builder.append(" numberOfPoints=");
            builder.append(pointCount);
            builder.append(" indexFirstPoint=");
            builder.append(firstPointIndex);
            builder.append(" heightAglZone=");
            builder.append(heightAgl);
            builder.append(" forwardOverlap=");
            builder.append(forwardOverlap);
            for (GeoPoint p : points) {
                builder.append(" ");
                builder.append(p);
            }
            return builder.toString();
        }
    }

    /**
     * Only number 2 gets a payload, and any other number leaves payload null.
     */
    public ZonesMessage(int pNumber) {
        super("PA", pNumber);
        payload = null;

        switch (pNumber) {
            case 2:
                payload = new ZonesPayload();
                break;
        }
    }

    ZonesMessage(MsgHeader pHeader, ByteBuffer pBuffer) {
        super(pHeader, pBuffer);
    }

    @Override
    protected boolean unpackBody(ByteBuffer pBuffer) {
        boolean unpacked = true;
        // Cleared first so that an unhandled number leaves no payload behind.
        payload = null;

        switch (header.number) {
            case 2:
                payload = new ZonesPayload(pBuffer);
                break;

            default:
                unpacked = false;
                LogManager.getInstance().logCategories("MsgPA",
                        EnumSet.of(LogManager.LogCategory.UAV, LogManager.LogCategory.ERROR),
                        "Unpacking not implemented for num " + header.number);
                break;
        }
        return unpacked;
    }
}
