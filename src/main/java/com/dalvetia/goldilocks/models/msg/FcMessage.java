/*
 * Builds and decodes FC-category messages, each carrying at most one float distance. Number 1 uses
 * SensorDistance, while numbers 0 and 2 use SecondarySensorDistance, which has the same four-byte
 * layout but is a separate type. The public constructor creates an empty payload for the matching
 * number. unpackBody builds one from received bytes, and logs and rejects any other number.
 */
package com.dalvetia.goldilocks.models.msg;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.LogManager.LogCategory;

import java.nio.ByteBuffer;
import java.util.EnumSet;

public class FcMessage extends InterMsg {
    /**
     * <ul>
     *     <li>null for messages with no payload</li>
     *     <li>{@link SensorDistance} for messages with number 1</li>
     *     <li>{@link SecondarySensorDistance} for messages with numbers 0 and 2</li>
     * </ul>
     */
    public FcMessage(int number) {
        super("FC", number);
        this.payload = null;
        // Numbers other than 0, 1 and 2 keep a null payload.
        switch (number) {
            case 1:
                this.payload = new SensorDistance();
                break;
            case 0:
            case 2:
                this.payload = new SecondarySensorDistance();
                break;
            default:
        }
    }

    protected FcMessage(MsgHeader header, ByteBuffer payload) {
        super(header, payload);
    }

    @Override
    protected boolean unpackBody(ByteBuffer message) {
        // Clearing the payload first means a rejected number leaves nothing behind from an earlier
        // unpack.
        payload = null;
        switch (header.number) {
            case 0:
            case 2:
                payload = new SecondarySensorDistance(message);
                break;
            case 1:
                payload = new SensorDistance(message);
                break;
            default:
                LogManager.getInstance().logCategories("MsgFC", EnumSet.of(LogCategory.UAV, LogCategory.ERROR), "Unpacking not implemented for num " + header.number);
                return false;
        }
        return true;
    }

    public class SensorDistance extends Payload {
        public float distance;

        public SensorDistance() {
        }

        public SensorDistance(ByteBuffer payload) {
            super(payload);
        }

        @Override
        public void reset() {
            // -9999 marks a distance not yet set; decode overwrites it with the received float.
            this.distance = -9999;
        }

        @Override
        public void decode(ByteBuffer payload) {
            this.distance = payload.getFloat();
        }

        @Override
        public void encode(ByteBuffer payload) {
            payload.putFloat(this.distance);
        }

        @Override
        public String describe() {
            return "" + this.distance;
        }
    }

    /**
     * Same layout as {@link SensorDistance}, used for message numbers 0 and 2.
     */
    public class SecondarySensorDistance extends Payload {
        public float distance;

        public SecondarySensorDistance() {
        }

        public SecondarySensorDistance(ByteBuffer payload) {
            super(payload);
        }

        @Override
        public void reset() {
            // Same default as SensorDistance: -9999 until a value is decoded.
            this.distance = -9999;
        }

        @Override
        public void decode(ByteBuffer payload) {
            // Reads and writes one float at the current position, so the body is exactly 4 bytes.
            this.distance = payload.getFloat();
        }

        @Override
        public void encode(ByteBuffer payload) {
            payload.putFloat(this.distance);
        }

        @Override
        public String describe() {
            return "" + this.distance;
        }
    }
}
