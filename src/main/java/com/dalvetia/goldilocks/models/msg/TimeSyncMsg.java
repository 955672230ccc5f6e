/*
 * Converts "TK" clock-synchronization messages between a buffer and their fields. The MsgTkSync
 * body is 18 bytes: four unsigned 32-bit counters held in longs, followed by two raw bytes for
 * link lag and link quality. MsgTkPppt carries no payload, and any other number fails to unpack.
 */
package com.dalvetia.goldilocks.models.msg;

import java.nio.ByteBuffer;
import java.util.EnumSet;

import com.dalvetia.goldilocks.logging.LogManager;

/**
 * TimeSyncMsg class is the definition of the "TK" messages
 * related to time synchronization.
 */

public class TimeSyncMsg extends InterMsg {
    /**
     * Clock synchronization payload.
     */
    public static class TimeSync extends Payload {

        /**
         * The four counters are longs, so unsigned 32-bit values up to 4294967295 fit without
         * going negative.
         */
        public long monotonicTimestamp;
        public long seqCnt;
        public long synId;
        public long deltaClocks;
        public byte linkLagged;
        public byte linkQuality;

        @Override
        public void reset() {
            monotonicTimestamp = 0;
            seqCnt = 0;
            synId = 0;
            deltaClocks = 0;
            linkLagged = 0;
            linkQuality = 0;
        }

        TimeSync()
        {
        }
        TimeSync(ByteBuffer buf) {
            super(buf);
        }

        @Override
        public void decode(ByteBuffer buf) {
            monotonicTimestamp = readUInt32(buf);
            seqCnt = readUInt32(buf);
            synId = readUInt32(buf);
            deltaClocks = readUInt32(buf);
            // These two bytes are kept signed as read, so 0xFF becomes -1.
            linkLagged = buf.get();
            linkQuality = buf.get();
        }

        @Override
        public void encode(ByteBuffer buf) {
            // Masking with 0xFFFFFFFFL and casting to int writes the low 32 bits: 4294967295
            // becomes int -1, written as bytes FF FF FF FF, which decode reads back as an unsigned
            // 32-bit value.
            buf.putInt((int) (monotonicTimestamp & 0xFFFFFFFFl));
            buf.putInt((int) (seqCnt & 0xFFFFFFFFl));
            buf.putInt((int) (synId & 0xFFFFFFFFl));
            buf.putInt((int) (deltaClocks & 0xFFFFFFFFl));
            // The two link bytes are written in the same order that decode reads them.
            buf.put(linkLagged);
            buf.put(linkQuality);
        }

        @Override
        public String describe() {
            return "MonotonicTimestamp: " + monotonicTimestamp +" seqCnt: " + seqCnt +" synId: "+synId+ " deltaClocks: " +deltaClocks + " linkLagged: " + linkLagged+ " linkQuality: "+ linkQuality;
        }
    }

    public TimeSyncMsg(int specificNumber) {
        super("TK", specificNumber);
        payload = null;
        // Only MsgTkSync gets a payload.
        switch (specificNumber) {
            case MsgTkPppt: payload = null; break;
            case MsgTkSync: payload = new TimeSync(); break;
        }
    }

    TimeSyncMsg(MsgHeader header, ByteBuffer buf) {
        super(header, buf);
    }

    public static final int MsgTkPppt = 0;
    public static final int MsgTkSync = 5; // sync clock

    @Override
    protected boolean unpackBody(ByteBuffer buf) {
        boolean res = true;
        // This method does not clear payload before the switch, so an unknown number keeps any
        // earlier payload while returning false.
        switch (header.number) {
            case MsgTkSync: payload = new TimeSync(buf); break;
            case MsgTkPppt: payload = null; break;
            default:
                LogManager.getInstance().logCategories("MsgTK", EnumSet.of(LogManager.LogCategory.UAV, LogManager.LogCategory.ERROR), "Unpacking not implemented for num " + header.number);
                res = false;
        }
        return res;
    }

}
