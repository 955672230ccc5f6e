/*
 * Decoders for status fields: four byte-coded enums that read their byte as unsigned 0-255 and
 * fall back to a default constant, a battery record read field by field from a buffer, and
 * BitField wrappers that keep the low 16 bits of a status value, one of them exposing warning,
 * alert and temperature bits.
 */
package com.dalvetia.goldilocks.models.msg;

import java.nio.ByteBuffer;

public class StatusTypes {

    public enum PowerSource {
        UNKNOWN(0),
        MAIN(1),
        BACKUP(2),
        AC(3);

        public final int value;

        PowerSource(int nValue){
            this.value = nValue;
        }
        /**
         * Masking with 0xFF makes byte -1 compare as 255, not -1; 3 gives AC and 255 falls back to
         * UNKNOWN.
         */
        public static PowerSource fromByte(byte b){
            for (PowerSource status: PowerSource.values()){
                if (status.value == (0xFF & b)){
                    return status;
                }
            }
            return PowerSource.UNKNOWN;
        };
        /**
         * Narrows the code back to one byte for writing.
         */
        public byte value() {
            return (byte) (value & 0xFF);
        }
    }

    public enum TrackingState {
        STARTING(0),
        IDLE(1),
        TRACKING(2),
        NEED_CALIBRATION(3);

        public final int value;

        TrackingState(int nValue){
            this.value = nValue;
        }
        public static TrackingState fromByte(byte b){
            for (TrackingState status: TrackingState.values()){
                if (status.value == (0xFF & b)){
                    return status;
                }
            }
            // There is no unknown state here, so unmatched bytes read as STARTING.
            return TrackingState.STARTING;
        }

        public byte value() {
            return (byte) (value & 0xFF);
        }
    }
    public enum LinkType {
        UNKNOWN(0),
        DELAIR_LINK(1),
        DELAIR_XTREME_LINK(2),
        DELAIR_TACTICAL_LINK(3);

        public final int value;

        LinkType(int nValue){
            this.value = nValue;
        }
        public static LinkType fromByte(byte b){
            for (LinkType status: LinkType.values()){
                if (status.value == (0xFF & b)){
                    return status;
                }
            }
            return LinkType.UNKNOWN;
        };
        public byte value() {
            return (byte) (value & 0xFF);
        }
    }

    public static class BatteryInfo {
        public final BatteryStatus status;
        final float volts;
        public final int percentLeft;
        public final int temperature;
        final int timeLeft;
        final int cycles;

        /**
         * Consumes eight bytes in order: status, voltage in tenths of a volt, unsigned percent,
         * signed temperature, then unsigned 16-bit time left and cycle count in the buffer's byte
         * order; a voltage byte of 123 gives about 12.3 V.
         */
        private BatteryInfo(ByteBuffer in){
            status = BatteryStatus.fromByte(in.get());
            volts = (in.get() & 0xFF) * 0.1f;
            percentLeft = in.get() & 0xFF;
            // Read signed, so -128 to 127 degrees; 127 is reserved as the no-reading value checked
            // below.
            temperature = in.get();
            timeLeft = in.getShort() & 0xFFFF;
            cycles = in.getShort() & 0xFFFF;
        }

        public static BatteryInfo read(ByteBuffer in){
            return new BatteryInfo(in);
        }

        // 127 means no temperature available
        public boolean hasTemperature() {
            return temperature != 127;
        }
        // 255 means no percentage available
        public boolean hasPercentLeft() {
            return percentLeft != 255;
        }

        @Override
        public String toString() {
            return "volt: " + volts + "V percentLeft: " + percentLeft + "% temp: " + temperature + "°C "
                    + " timeLeft: " + timeLeft + "min cycles: " + cycles;
        }



    }

    public enum BatteryStatus {
        UNKNOWN(0),
        NOT_AVAILABLE(1),
        DISCONNECTED(2),
        CONNECTED_LOW(3),
        CONNECTED(4),
        CHARGING(5),
        CONNECTED_CRITICAL(6);

        public final int value;

        BatteryStatus(int nValue){
            this.value = nValue;
        }
        public static BatteryStatus fromByte(byte b){
            for (BatteryStatus status: BatteryStatus.values()){
                if (status.value == (0xFF & b)){
                    return status;
                }
            }
            return BatteryStatus.UNKNOWN;
        };
        public byte value() {
            return (byte) (value & 0xFF);
        }
    }
    static class StatusValue extends BitField {
        StatusValue() {
            super();
        }
        StatusValue(byte field) {
            super(0xFFFFL & field);
        }
    }
    public static class StatusWord
        extends BitField {

        StatusWord() {
            super();
        }

        /**
         * Only the low 16 bits are kept: 0x12345 becomes 0x2345.
         */
        StatusWord(int nField) {
            super(0xFFFFL & nField);
        }

    }

    public static class StatusFlags extends BitField {
        StatusFlags() {
            super();
        }
        StatusFlags(int nField) {
            super(0xFFFFL & nField);
        }
        /**
         * Bit 4 flags a warning and bit 5 an alert.
         */
        public boolean hasWarning() {
            return isBitSet(4);
        }
        public boolean hasAlert(){
            return isBitSet(5);
        }
        /**
         * Two-bit level from bits 13 and 14, 0 to 3; a word of 0x4000 gives 2.
         */
        public HealthStatus getTemperatureLevel(){
            return HealthStatus.fromInt(getBits(
                    13,
                    2
            ));
        }
    }
}
