/*
 * Converts "TO" position messages between a buffer and a payload holding latitude, longitude and
 * heading. Only MsgToPos has a body; MsgToRdns and MsgToEps carry none, and any other number fails
 * to unpack.
 */
package com.dalvetia.goldilocks.models.msg;

import java.nio.ByteBuffer;
import java.util.EnumSet;

import com.dalvetia.goldilocks.logging.LogManager;

/**
 * PositionMsg class is the definition of the "TO" messages
 * related to position.
 */

public class PositionMsg extends InterMsg {

    public static class PositionHeading extends Payload {

        public double latitude;
        public double longitude;
        public float heading;

        PositionHeading()
        {
        }
        PositionHeading(ByteBuffer buf) {
            super(buf);
        }

        @Override
        public void reset() {
            // -9999 is the value each field holds after reset until decode or a caller replaces
            // it.
            latitude = -9999;
            longitude = -9999;
            heading = -9999;
        }

        @Override
        public void decode(ByteBuffer buf) {
            // Field order on the wire is latitude, then longitude, then heading as a 4-byte float;
            // encode writes the same order.
            latitude = readCoordinate(buf);
            longitude = readCoordinate(buf);
            heading = buf.getFloat();
        }

        @Override
        public void encode(ByteBuffer buf) {
            writeCoordinate(buf, latitude);
            writeCoordinate(buf, longitude);
            buf.putFloat(heading);
        }

        @Override
        public String describe() {
            // Produces text such as "46.5 6.6 heading: 90.0".
            String s = ""+latitude+" ";
            s += longitude + " ";
            s += "heading: " + heading;
            return s;
        }

    }

    /**
     * Only MsgToPos gets a payload; every other number, listed or not, leaves it null.
     */
    public PositionMsg(int specificNumber) {
        super("TO", specificNumber);
        payload = null;
        switch (specificNumber) {
            case MsgToPos: payload = new PositionHeading(); break;
            case MsgToRdns: payload = null; break;
            case MsgToEps: payload = null; break;
        }
    }

    PositionMsg(MsgHeader header, ByteBuffer buf) {
        super(header, buf);
    }

    public static final int MsgToPos = 1;
    public static final int MsgToRdns = 2;
    public static final int MsgToEps = 3;

    @Override
    protected boolean unpackBody(ByteBuffer buf) {
        boolean res = true;
        // Unlike the constructor, this method does not clear payload, so an unknown number leaves
        // any payload already set in place and returns false.
        switch (header.number) {
            case MsgToPos: payload = new PositionHeading(buf); break;
            case MsgToRdns: payload = null; break;
            case MsgToEps: payload = null; break;
            default:
                LogManager.getInstance().logCategories("MsgTO", EnumSet.of(LogManager.LogCategory.UAV, LogManager.LogCategory.ERROR), "Unpacking not implemented for num " + header.number);
                res = false;
        }
        return res;
    }



}
