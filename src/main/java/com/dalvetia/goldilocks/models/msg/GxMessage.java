/*
 * Decodes "GX" message number 11, a drone telemetry record packed into small fields of 32-bit
 * words. GxBody first builds a GxCommon from the leading words, then reads two words as either
 * AlarmBitfields or StatusBits depending on the content-type bit in the first word, then a final
 * battery word. unpackBody keeps the record only when the common version field is 1, and logs any
 * other number or version as an error. The nested enums map raw field values to constants, falling
 * back to UNKNOWN for values they do not list. encode and reset do nothing, so these types only
 * hold received data.
 */
package com.dalvetia.goldilocks.models.msg;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.LogManager.LogCategory;
import com.dalvetia.goldilocks.models.FlightConstants;
import java.nio.ByteBuffer;
import java.util.EnumSet;

public class GxMessage extends InterMsg {

    public static final class AlarmBitfields {
        /**
         * Alarm bits 0 to 31 come from the first word and 32 to 63 from the second, read in that
         * order.
         */
        private final BitField bitFieldAlarms1And2;
        private final BitField bitFieldAlarms3And4;

        AlarmBitfields(ByteBuffer data) {
            bitFieldAlarms1And2 = new BitField(readUInt32(data));
            bitFieldAlarms3And4 = new BitField(readUInt32(data));
        }

        public boolean isAlarmSet(int index) {
            // Index 40, for example, tests bit 40 - 32 = 8 of the second word.
            if (index < 32) return bitFieldAlarms1And2.isBitSet(index);
            else return bitFieldAlarms3And4.isBitSet(index - 32);
        }

        @Override
        public String toString() {
            return "AlarmsUx11{" +
                    "bitFieldAlarms1And2=" + bitFieldAlarms1And2 +
                    ", bitFieldAlarms3And4=" + bitFieldAlarms3And4 +
                    '}';
        }
    }

    public enum GxContentType {
        ALARM(0),
        STATUS(1),
        UNKNOWN(-9999);

        private final int value;
        GxContentType(int value) {
            this.value = value;
        }

        /**
         * Linear scan of the constants; a value none of them holds, such as 5, yields UNKNOWN.
         */
        public static GxContentType fromInt(int value) {
            for (GxContentType mode : GxContentType.values()) {
                if (mode.value == value) return mode;
            }
            return GxContentType.UNKNOWN;
        }
    }

    public enum MissionDirection {
        MISSION_NORMAL(0),
        MISSION_REVERSE(1),
        NOT_IN_MISSION(2),
        UNKNOWN(-9999);

        private final int value;

        MissionDirection(int value) {
            this.value = value;
        }

        /**
         * Same lookup as GxContentType: a 2-bit field value of 3 has no constant and so maps to
         * UNKNOWN.
         */
        public static MissionDirection fromInt(int value) {
            for (MissionDirection phase : MissionDirection.values()) {
                if (phase.value == value) return phase;
            }
            return MissionDirection.UNKNOWN;
        }
    }

    public enum StatusLevel {
        OK(0),
        WARNING(1),
        ERROR(2),
        /**
         * UNKNOWN holds 3, so every 2-bit status field maps to a constant, with 3 reaching UNKNOWN
         * by value rather than by fallback.
         */
        UNKNOWN(3);

        private final int value;

        StatusLevel(int value) {
            this.value = value;
        }

        public static StatusLevel fromInt(int value) {
            for (StatusLevel phase : StatusLevel.values()) {
                if (phase.value == value) return phase;
            }
            return StatusLevel.UNKNOWN;
        }

        // Priority of status: ERROR then UNKNOWN then WARNING then OK
        public static StatusLevel forStatus(StatusLevel... statuses) {
            // Starts from OK, so an empty call gives OK. WARNING only replaces OK, UNKNOWN
            // replaces anything, and ERROR returns at once: (WARNING, UNKNOWN) and (UNKNOWN,
            // WARNING) both give UNKNOWN, and (OK, ERROR, UNKNOWN) gives ERROR.
            StatusLevel statusReturn = OK;
            for(StatusLevel status : statuses) {
                if( status == ERROR) {
                    return ERROR;
                }
                if ( (status == UNKNOWN)
                        || ((status == WARNING) && (statusReturn == OK)) ) {
                        statusReturn = status;
                }
            }
            return statusReturn;
        }
    }

    public static final class StatusBits {
        public final StatusLevel electronicStack;
        public final StatusLevel secure;
        public final StatusLevel wingLeft;
        public final StatusLevel wingRight;
        public final StatusLevel gnss;
        public final StatusLevel calMagnetometer;
        public final StatusLevel calGyroBias;
        public final StatusLevel calGyroVsTemp;
        public final StatusLevel batteryCharge;
        public final StatusLevel landingStripReceived;
        public final StatusLevel globalConfReceived;
        public final StatusLevel outOfGeofences;
        public final StatusLevel farFromTakeoff;
        public final StatusLevel gndSensor;
        public final StatusLevel pitot;
        public final StatusLevel componentWingRight;
        public final StatusLevel componentWingLeft;
        public final StatusLevel componentSpare;
        public final StatusLevel noGnssFixAtTakeoff;
        public final StatusLevel outOfTakeoffArea;
        public final StatusLevel outOfGeofencesAtTakeoff;

        /**
         * Two words of 2-bit fields. Bits 0 to 17 of the first word are read, then bits 0 to 17
         * and 24 to 29 of the second, and the other bits are ignored. The same BitField is reused
         * through setValue, so the words must be read in this order.
         */
        StatusBits (ByteBuffer data) {
            BitField bitField = new BitField(readUInt32(data));
            electronicStack = StatusLevel.fromInt(bitField.getBits(0, 2));
            secure = StatusLevel.fromInt(bitField.getBits(2, 2));
            wingLeft = StatusLevel.fromInt(bitField.getBits(4, 2));
            wingRight = StatusLevel.fromInt(bitField.getBits(6, 2));
            gnss = StatusLevel.fromInt(bitField.getBits(8, 2));
            calMagnetometer = StatusLevel.fromInt(bitField.getBits(10, 2));
            calGyroBias = StatusLevel.fromInt(bitField.getBits(12, 2));
            calGyroVsTemp = StatusLevel.fromInt(bitField.getBits(14, 2));
            batteryCharge = StatusLevel.fromInt(bitField.getBits(16, 2));

            bitField.setValue(readUInt32(data));
            landingStripReceived = StatusLevel.fromInt(bitField.getBits(0, 2));
            globalConfReceived = StatusLevel.fromInt(bitField.getBits(2, 2));
            outOfGeofences = StatusLevel.fromInt(bitField.getBits(4, 2));
            farFromTakeoff = StatusLevel.fromInt(bitField.getBits(6, 2));
            gndSensor = StatusLevel.fromInt(bitField.getBits(8, 2));
            pitot = StatusLevel.fromInt(bitField.getBits(10, 2));
            componentWingRight = StatusLevel.fromInt(bitField.getBits(12, 2));
            componentWingLeft = StatusLevel.fromInt(bitField.getBits(14, 2));
            componentSpare = StatusLevel.fromInt(bitField.getBits(16, 2));
            noGnssFixAtTakeoff = StatusLevel.fromInt(bitField.getBits(24, 2));
            outOfTakeoffArea = StatusLevel.fromInt(bitField.getBits(26, 2));
            outOfGeofencesAtTakeoff = StatusLevel.fromInt(bitField.getBits(28, 2));
        }

        @Override
        public String toString() {
            return "StatusUx11{" +
                    "autocheck_electronic_stack=" + electronicStack +
                    ", autocheck_secure=" + secure +
                    ", autocheck_wing_left=" + wingLeft +
                    ", autocheck_wing_right=" + wingRight +
                    ", autocheck_gnss=" + gnss +
                    ", autocheck_cal_magnetometer=" + calMagnetometer +
                    ", autocheck_cal_gyro_biais=" + calGyroBias +
                    ", autocheck_cal_gyro_vs_temp=" + calGyroVsTemp +
                    ", autocheck_battery_charge=" + batteryCharge +
                    ", flight_plan_landing_strip_received=" + landingStripReceived +
                    ", flight_plan_global_conf_received=" + globalConfReceived +
                    ", flight_plan_uav_is_out_of_geofences=" + outOfGeofences +
                    ", flight_plan_uav_is_far_from_takeoff=" + farFromTakeoff +
                    ", component_gnd_sensor=" + gndSensor +
                    ", component_pitot=" + pitot +
                    ", component_wing_right=" + componentWingRight +
                    ", component_wing_left=" + componentWingLeft +
                    ", takeoff_no_gnss_fix_at_takeoff=" + noGnssFixAtTakeoff +
                    ", takeoff_uav_was_out_of_takeoff_area=" + outOfTakeoffArea +
                    ", takeoff_uav_was_out_of_geofences=" + outOfGeofencesAtTakeoff +
                    '}';
        }
    }

    public static final class GxCommon {
        public final int version;
        public final FlightConstants.FlightMode autopilotMode;
        public final int autopilotPhase;
        private final GxContentType flagsType;
        private final MissionDirection missionDirection;
        public final int missionWp;
        public final float rtc;
        public final long gpsTime;
        public final double lon;
        public final double lat;
        public final float altWgs84;
        public final float heightAboveInit;
        public final float phi;
        public final float theta;
        public final float psi;
        public final int numberGnssSat;
        public final float lonLatAccuracy;
        public final float targetHeight;
        public final float targetAirSpeed;
        public final float airSpeed;
        public final float windSpeed;
        public final int windDirection;
        public final float trackSpeed;
        private final int trackDirection;
        public final int batteryPercent;
        public final int remainingMinutes;
        public final int timeToEndFlightPlan;
        private final int timeToLanding;

        /**
         * Reads nine words in a fixed order, each field taken by bit offset and width and then
         * scaled. The first word packs version (6 bits), autopilot mode (7), phase (5), content
         * type (1), mission direction (2) and waypoint (10), 31 bits in all.
         */
        GxCommon(ByteBuffer data) {
            BitField bitField = new BitField(readUInt32(data));
            version = bitField.getBits(0, 6);
            autopilotMode = FlightConstants.FlightMode.fromInt(bitField.getBits(6, 7));
            autopilotPhase = bitField.getBits(13, 5);
            // A single bit can only be 0 or 1, giving ALARM or STATUS.
            flagsType = GxContentType.fromInt(bitField.getBits(18, 1));
            missionDirection = MissionDirection.fromInt(bitField.getBits(19, 2));
            missionWp = bitField.getBits(21, 10);
            // Units of 1e-5: raw 150000 gives 1.5.
            rtc = readUInt32(data) * 1e-5f;
            // Multiplying by the long literal 1000L keeps the product in long arithmetic: raw
            // 3000000 gives 3000000000, which would not fit an int.
            gpsTime = readUInt32(data) * 1000L;
            lon = readCoordinate(data);
            lat = readCoordinate(data);
            bitField.setValue(readUInt32(data));
            // Signed 18-bit altitude in tenths, so raw -50 gives -5.0; signed 14-bit height in
            // halves, so raw 7 gives 3.5.
            altWgs84 = bitField.getSignedBits(0, 18) * 0.1f;
            heightAboveInit = bitField.getSignedBits(18, 14) * 0.5f;
            bitField.setValue(readUInt32(data));
            // Angles are whole units: phi and psi are signed 9-bit, -256 to 255, and theta signed
            // 8-bit, -128 to 127; the top 6 bits hold the satellite count.
            phi = bitField.getSignedBits(0, 9);
            theta = bitField.getSignedBits(9, 8);
            psi = bitField.getSignedBits(17, 9);
            numberGnssSat = bitField.getBits(26, 6);
            bitField.setValue(readUInt32(data));
            // Accuracy in fifths, so raw 10 gives 2.0. Bit 8 is skipped; target height is signed
            // 15-bit in quarters and target airspeed unsigned 8-bit in quarters.
            lonLatAccuracy = bitField.getBits(0, 8) * 0.2f;
            targetHeight = bitField.getSignedBits(9, 15) * 0.25f;
            targetAirSpeed = bitField.getBits(24, 8) * 0.25f;
            bitField.setValue(readUInt32(data));
            // Quarter units: raw 100 gives 25.0. Wind speed has only 7 bits, so at most 31.75, and
            // wind direction is a signed 9-bit whole value.
            airSpeed = bitField.getBits(0, 8) * 0.25f;
            windSpeed = bitField.getBits(8, 7) * 0.25f;
            windDirection = bitField.getSignedBits(15, 9);
            trackSpeed = bitField.getBits(24, 8) * 0.25f;
            bitField.setValue(readUInt32(data));
            // Only the low 9 bits, 0 to 511, are read from this word.
            trackDirection = bitField.getBits(0, 9);
            bitField.setValue(readUInt32(data));
            // Battery percent is 7 bits, 0 to 127; remaining minutes 9 bits, up to 511; the last
            // two fields 8 bits each, up to 255.
            batteryPercent = bitField.getBits(0, 7);
            remainingMinutes = bitField.getBits(7, 9);
            timeToEndFlightPlan = bitField.getBits(16, 8);
            timeToLanding = bitField.getBits(24, 8);
        }

        @Override
        public String toString() {
            return "GxCommon{" +
                    "version=" + version +
                    ", autopilot_mode=" + autopilotMode +
                    ", autopilot_phase=" + autopilotPhase +
                    ", flags_type=" + flagsType +
                    ", mission_direction=" + missionDirection +
                    ", mission_wp=" + missionWp +
                    ", rtc=" + rtc +
                    ", gps_time=" + gpsTime +
                    ", lon=" + lon +
                    ", lat=" + lat +
                    ", alt_wgs84=" + altWgs84 +
                    ", height_above_init=" + heightAboveInit +
                    ", phi=" + phi +
                    ", theta=" + theta +
                    ", psi=" + psi +
                    ", number_gnss_sat=" + numberGnssSat +
                    ", lon_lat_accuracy=" + lonLatAccuracy +
                    ", target_height=" + targetHeight +
                    ", target_air_speed=" + targetAirSpeed +
                    ", air_speed=" + airSpeed +
                    ", wind_speed=" + windSpeed +
                    ", wind_direction=" + windDirection +
                    ", track_speed=" + trackSpeed +
                    ", track_direction=" + trackDirection +
                    ", remaining_power=" + batteryPercent +
                    ", remaining_flying_time=" + remainingMinutes +
                    ", time_to_end_flight_plan=" + timeToEndFlightPlan +
                    ", time_to_landing=" + timeToLanding +
                    '}';
        }
    }

    public static final class GxBody extends Payload {
        /**
         * decode fills only one of alarms and status, matching the content type; the other stays
         * null.
         */
        public GxCommon common;
        public AlarmBitfields alarms;
        public StatusBits status;
        public float batteryCurrent;
        public float batteryVoltage;

        GxBody(ByteBuffer data) {
            super(data);
        }

        /**
         * Nothing to reset: decode assigns every field except whichever of alarms and status the
         * content type skips.
         */
        @Override
        public void reset() {

        }

        @Override
        public void decode(ByteBuffer data) {
            // GxCommon must come first because its content type decides how the next two words are
            // read.
            this.common = new GxCommon(data);

            if( this.common.flagsType == GxContentType.ALARM ) {
                this.alarms = new AlarmBitfields(data);
            } else if( this.common.flagsType == GxContentType.STATUS ) {
                this.status = new StatusBits(data);
            } else {
                // Two words are consumed in every case, so the battery word is always read from
                // the same offset.
                readUInt32(data);
                readUInt32(data);
            }

            // Current and voltage are in tenths: 9 bits allow up to 51.1 and 8 bits up to 25.5,
            // and raw 123 gives 12.3.
            BitField bitField = new BitField(readUInt32(data));
            batteryCurrent = bitField.getBits(0, 9) * 0.1f;
            batteryVoltage = bitField.getBits(9, 8) * 0.1f;
        }

        @Override
        public String describe() {
            // A block that was not decoded prints as null, so the output also shows which content
            // type arrived.
            return "common=" + common +
                    ", alarms=" + alarms +
                    ", status=" + status +
                    ", battery_current=" + batteryCurrent +
                    ", battery_voltage=" + batteryVoltage;
        }

        @Override
        public void encode(ByteBuffer data) {

        }
    }

    /**
     * Builds only from a received header and buffer; no constructor here prepares a GX message for
     * sending.
     */
    protected GxMessage(MsgHeader hdr, ByteBuffer data) {
        super(hdr, data);
    }

    @Override
    protected boolean unpackBody(ByteBuffer data) {
        payload = null;
        boolean res = false;
        switch (header.number) {
            default:
                LogManager.getInstance().logCategories("MsgGX", EnumSet.of(LogCategory.UAV, LogCategory.ERROR),
                        "Unpacking not implemented for num " + header.number);
                break;
            case 11:
                // The body is decoded completely before its version is checked, and the version is
                // read back from its common block.
                Payload body = new GxBody(data);
                int version = ((GxBody)body).common.version;
                if (version == 1) {
                    payload = body;
                    res = true;
                } else LogManager.getInstance().logCategories("MsgGX", EnumSet.of(LogCategory.UAV, LogCategory.ERROR),
                        "GX11 version between app(V1) and drone(V" + version + ") mismatch");
                break;
        }
        // False for unknown numbers and for version mismatches, with payload left null in both
        // cases.
        return res;
    }
}
