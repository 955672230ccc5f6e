/*
 * Carries a geographic path in chunks of up to seven points; each "PZ" set message states the
 * total point count and the index of its own first point. The public constructor builds an empty
 * PathPoints only for MsgPzSet. unpackBody decodes one for MsgPzSet, accepts MsgPzWayZero with no
 * payload and rejects every other number. getPrefixLength adds 60 to the base prefix whenever the
 * payload is a PathPoints.
 */
package com.dalvetia.goldilocks.models.msg;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.flight.GeoPoint;

/**
 * PathPointsMsg class is the definition of the "PZ" messages
 * related to GeoPoint path.
 */

public class PathPointsMsg extends InterMsg {

    /** this contains the message structure for sending a path in sequence...in chunks.*/
    public static class PathPoints extends Payload {

        public int numberOfPoints;
        public int indexFirstPoint;
        public List<GeoPoint> points;

        @Override
        public void reset() {
            numberOfPoints = 0;
            indexFirstPoint = 0;
            // A capacity of 7 matches the most points that one payload can carry.
            points = new ArrayList<>(7);
        }

        PathPoints() {
        }
        PathPoints(ByteBuffer buf) {
            super(buf);
        }

        @Override
        public void decode(ByteBuffer buf) {
            // Both counts are read as unsigned 16-bit values, so each lies in 0..65535.
            numberOfPoints = readUInt16(buf);
            indexFirstPoint = readUInt16(buf);
            // at most 7 points per payload
            int count = Math.min(7, numberOfPoints-indexFirstPoint);
            // With 20 points and a first index of 14, this reads 6 points; with a first index of 7
            // it reads 7. When the index reaches the total, count is zero or negative and no
            // points are read.
            for (int i=0; i<count; ++i) {
                // The first coordinate read is passed as GeoPoint's first constructor argument,
                // and encode writes getLng() first, so the two directions must change together.
                double lat = readCoordinate(buf);
                double lon = readCoordinate(buf);
                points.add(new GeoPoint(lon, lat));
            }
        }

        @Override
        public void encode(ByteBuffer buf) {
            // Casting to short keeps only the low 16 bits, the range decode reads back.
            buf.putShort((short)numberOfPoints);
            buf.putShort((short)indexFirstPoint);
            // Every point in the list is written; nothing here caps the list at seven.
            for (GeoPoint gp: points) {
                writeCoordinate(buf, gp.getLng());
                writeCoordinate(buf, gp.getLat());
            }
        }

        @Override
        public String describe() {
            StringBuilder str = new StringBuilder();
            str.append("numberOfPoints=").append(numberOfPoints).append(" indexFirstPoint=").append(indexFirstPoint);
            for (GeoPoint gp: points) {
                str.append(" ").append(gp);
            }
            return str.toString();
        }
    }

    public PathPointsMsg(int specificNumber) {
        super("PZ", specificNumber);
        if (specificNumber == MsgPzSet) {
            payload = new PathPoints();
        }
    }

    PathPointsMsg(MsgHeader header, ByteBuffer buf) {
        super(header, buf);
    }

    public static final int MsgPzWayZero = 0;
    public static final int MsgPzSet = 1;

    @Override
    protected boolean unpackBody(ByteBuffer buf) {
        boolean res = true;
        payload = null;
        switch (header.number) {
            case MsgPzWayZero: break;
            case MsgPzSet: payload = new PathPoints(buf); break;

            default:
                LogManager.getInstance().logCategories("MsgPZ", EnumSet.of(LogManager.LogCategory.UAV, LogManager.LogCategory.ERROR), "Unpacking not implemented for num " + header.number);
                res = false;
        }
        return res;
    }

    @Override
    public int getPrefixLength() {
        if (payload instanceof PathPoints) {
            return super.getPrefixLength() + 60;
        } else {
            return super.getPrefixLength();
        }
    }
}
