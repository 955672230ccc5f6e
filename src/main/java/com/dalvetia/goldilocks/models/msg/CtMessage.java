/*
 * Builds and decodes CT-category messages. Numbers 3 to 5 carry a StringMsg, 10 a PairTable, and
 * 11 a SystemStatistics record wrapped in StructPayload. Numbers 98 and 100 have no body, and
 * unpackBody logs and returns false for anything else. PairTable decodes a fixed four-row byte
 * table into two sparse arrays, one keyed by sensor id and one keyed by source. describe later
 * joins the two through the source.
 */
package com.dalvetia.goldilocks.models.msg;

import android.util.Pair;
import android.util.SparseArray;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.LogManager.LogCategory;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * Message class for the CT category.
 */
public class CtMessage extends InterMsg {

    /**
     * Create a new message with body.
     *
     * @param number the message number
     */
    public CtMessage(int number){
        super("CT",number);
        this.payload = null;
        // Only numbers 3 to 5 get a body object here; every other number keeps a null payload.
        switch (number){
            case 3:
            case 4:
            case 5:
                payload = new StringMsg();
                break;
        }
    }

    /**
     * Creates a message coming from the network
     */
    protected CtMessage(MsgHeader header, ByteBuffer payload) {
        super(header, payload);
    }

    @Override
    protected boolean unpackBody(ByteBuffer message) {
        payload = null;

        switch(header.number) {
            case 3:
            case 4:
            case 5:
                payload = new StringMsg(message);
                break;
            case 10:
                payload = new PairTable(message);
                break;
            case 11:
                payload = new StructPayload(message);
                break;
            case 98:
            case 100:
                // accepted without payload
                break;
            default:
                LogManager.getInstance().logCategories("MsgCT", EnumSet.of(LogCategory.UAV, LogCategory.ERROR), "Unpacking not implemented for num " + header.number);
                return(false);
        }
        return(true);
    }

    public class PairTable extends Payload {
        public SparseArray<Pair<AckResult /* Mode */, Integer /* Source */>> sensorPairs;
        public SparseArray<AckResult> sensorModes;

        public PairTable(ByteBuffer payload) {
            super(payload);
        }

        @Override
        public void reset() {
            this.sensorPairs = new SparseArray<>();
            this.sensorModes = new SparseArray<>();
        }

        @Override
        public void decode(ByteBuffer payload) {
            // The first byte is an unsigned entry count, capped at 14 because each row has room
            // for at most 14 entries. For example, a count byte of 0x20 (32) is treated as 14.
            int count = payload.get() & 0xFF;
            count = count > 14 ? 14 : count;
            // By how they are used below: row 0 holds sensor ids, row 1 the mode paired with each
            // sensor, row 2 the source id, and row 3 the mode stored for that source.
            int[][] table = new int[4][count];

            // The table always spans 1 + 4*14 = 57 bytes whatever the count, because each row
            // skips its unused slots after reading count signed bytes.
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < count; j++) {
                    table[i][j] = payload.get();
                }
                // each row is padded to 14 entries
                ((Buffer) payload).position(payload.position() + (14 - count));
            }

            this.sensorPairs = new SparseArray<>(count);
            this.sensorModes = new SparseArray<>(count);
            // A duplicate sensor id or source overwrites the earlier entry, since SparseArray.put
            // replaces the value at an existing key.
            for (int i = 0; i < count; i++) {
                this.sensorPairs.put(table[0][i], new Pair<>(AckResult.fromInt(table[1][i]), table[2][i]));
                this.sensorModes.put(table[2][i], AckResult.fromInt(table[3][i]));
            }
        }

        @Override
        public void encode(ByteBuffer payload) {

        }

        @Override
        public String describe() {
            String txt = "";
            // Each pair is joined with the mode stored under its source, and a source missing from
            // sensorModes prints as null. Sensor 5 with source 2 gives " [5:<pair mode>/2:<source
            // mode>]".
            for (int i = 0; i < this.sensorPairs.size(); i++) {
                int source = this.sensorPairs.valueAt(i).second.intValue();
                AckResult mode = this.sensorModes.get(source);
                txt = txt + " [" + this.sensorPairs.keyAt(i) + ":" + String.valueOf(this.sensorPairs.valueAt(i).first) + "/" + source + ":" + mode
                        + "]";
            }
            return txt;
        }
    }

    public static class StructPayload extends Payload {
        public SystemStatistics data;

        StructPayload(ByteBuffer payload) {
            super(payload);
        }

        @Override
        public void reset() {

        }

        @Override
        public void decode(ByteBuffer payload) {
            // All decoding is handed to SystemStatistics, which reads from the buffer's current
            // position.
            data = new SystemStatistics(payload);
        }

        @Override
        public void encode(ByteBuffer payload) {

        }

        @Override
        public String describe() {
            return data.toString();
        }
    }
}
