/*
 * Builds and decodes CA-category messages. Number 3 carries Coordinates: three floats for roll,
 * pitch and yaw, followed by a 16-bit status word wrapped in Status. The outgoing constructor
 * creates an empty Coordinates for number 3, while unpackBody builds one from received bytes.
 * Number 4 is accepted with no body. Any other number is logged and rejected.
 */
package com.dalvetia.goldilocks.models.msg;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.LogManager.LogCategory;

import java.nio.ByteBuffer;
import java.util.EnumSet;

public class CaMessage extends InterMsg {

    /**
     * <ul>
     *     <li>null for messages with no payload</li>
     *     <li>{@link Coordinates} for messages with number 3</li>
     * </ul>
     */
    protected CaMessage(MsgHeader header, ByteBuffer payload) {
        super (header, payload);
    }

    /**
     * Outgoing constructor. Any number other than 3 leaves the payload null.
     */
    public CaMessage(int command){
        super("CA",command);
        this.payload = null;
        switch (command) {
            case 3:
                this.payload = new Coordinates();
                break;
        }
    }

    /**
     * Returns false only for numbers other than 3 and 4. For number 4 the payload stays null, yet
     * true is still returned.
     */
    @Override
    protected boolean unpackBody(ByteBuffer message) {
        payload = null;

        switch(this.header.number) {
            case 3:
                payload = new Coordinates(message);
                break;
            case 4:
                // accepted without payload
                break;
            default:
                LogManager.getInstance().logCategories("MsgCA", EnumSet.of(LogCategory.UAV, LogCategory.ERROR), "Unpacking not implemented for num " + header.number);
                return(false);
        }
        return(true);
    }

    /**
     * Coordinate payload (sub-)type for CA messages.
     */
    public class Coordinates extends Payload {
        public float roll;
        public float pitch;
        public float yaw;
        public Status status;

        Coordinates() {
        }

        Coordinates(ByteBuffer payload) {
            super(payload);
        }

        @Override
        public void reset() {
            this.roll = 0.0f;
            this.pitch = 0.0f;
            this.yaw = 0.0f;
            this.status = new Status();
        }

        @Override
        public void decode(ByteBuffer payload) {
            this.roll = payload.getFloat();
            this.pitch = payload.getFloat();
            this.yaw = payload.getFloat();

            if (this.status == null) {
                this.status = new Status();
            }
            // The short is masked with 0xFFFF so the status word stays unsigned: a wire value of
            // 0x8001 becomes 32769 rather than a negative int.
            this.status.setValue(payload.getShort() & 0xFFFF);
        }

        @Override
        public void encode(ByteBuffer payload) {
            payload.putFloat(this.roll);
            payload.putFloat(this.pitch);
            payload.putFloat(this.yaw);
            // Writes only the low 16 bits of the status value, matching the two bytes decode
            // reads. The whole body is 4+4+4+2 = 14 bytes.
            payload.putShort((short) (this.status.getValue() & 0xFFFF));
        }

        @Override
        public String describe() {
            return "[" + this.roll + "," + this.pitch + "," + this.yaw + "] " + this.status.toString();
        }
    }

    public static class Status extends BitField{
        public int getLevel(){
            return (int)getBits(9,3);
        }
    }
}
