/*
 * Decodes "GS" messages from a ground station: number 3 carries a StationInfo, number 5 a
 * StationStatus and number 200 a StringMsg. unpackBody builds the payload for the header number
 * and keeps a StationInfo or StationStatus only when its version is 2, and keeps a StringMsg as
 * is; any other number or version is logged and reported as failure. Both inner payloads parse
 * their fields only for version 2, and their encode methods write nothing, so they only carry data
 * received from the station. They are inner, not static, classes, so each instance is tied to an
 * enclosing GsMessage.
 */
package com.dalvetia.goldilocks.models.msg;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.LogManager.LogCategory;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.EnumSet;

public class GsMessage extends InterMsg {
    public GsMessage(int msgIdx) {
        super("GS", msgIdx);
        // Indices other than 3, 5 and 200 build a message with no payload.
        payload = null;
        switch (msgIdx) {
            case 3:
                payload = new StationInfo();
                break;
            case 5:
                payload = new StationStatus();
                break;
            case 200:
                payload = new StringMsg();
                break;
        }
    }

    GsMessage(MsgHeader hdr, ByteBuffer data) {
        super(hdr, data);
    }

    @Override
    protected boolean unpackBody(ByteBuffer data) {
        // Reset first, so the null check at the end reports failure for unknown numbers and for
        // version mismatches alike.
        payload = null;
        switch (header.number) {
            default:
                LogManager.getInstance().logCategories("MsgGS", EnumSet.of(LogCategory.UAV, LogCategory.ERROR),
                        "Unpacking not implemented for num " + header.number);
                break;
            case 3:
                // The whole record is decoded before its version is known; a mismatched one is
                // logged and dropped, not kept.
                StationInfo info = new StationInfo(data);
                if (info.version == 2) payload = info;
                else LogManager.getInstance().logCategories("MsgGS", EnumSet.of(LogCategory.UAV, LogCategory.ERROR),
                        "GS version between app(V2) and station(V" + info.version + ") mismatch");
                break;
            case 5:
                StationStatus status = new StationStatus(data);
                if (status.version == 2) payload = status;
                else LogManager.getInstance().logCategories("MsgGS", EnumSet.of(LogCategory.UAV, LogCategory.ERROR),
                        "GS version between app(V2) and station(V" + status.version + ") mismatch");
                break;
            case 200:
                payload = new StringMsg(data);
                break;
        }
        return payload != null;
    }

    public class StationStatus extends Payload {

        /**
         * Fields start at sentinel values from reset, such as -9999 for position and altitude and
         * -1 for version, hdop and satellites, which decode overwrites only when the version is 2.
         */
        public short version;
        private StatusTypes.LinkType autopilotMode;
        private StatusTypes.TrackingState autopilotPhase;
        private int pitchAngle, rollAngle;
        private StatusTypes.StatusWord timeBase;
        public StatusTypes.StatusFlags gnssState;
        public float altitude, longitude, latitude, hdop;
        public short satellites;
        private float speedNorth, speedEast;
        public StatusTypes.BatteryInfo mainBattery;
        private StatusTypes.BatteryInfo backupBattery;
        private StatusTypes.BatteryStatus alarmState;
        private StatusTypes.PowerSource sensorState;

        StationStatus() { }

        StationStatus(ByteBuffer data) { super(data); }

        @Override
        public void reset() {
            version = -1;
            autopilotMode = StatusTypes.LinkType.UNKNOWN;
            autopilotPhase = StatusTypes.TrackingState.STARTING;
            pitchAngle = 0x7f;
            rollAngle = 0x7f;
            timeBase = new StatusTypes.StatusWord();
            gnssState = new StatusTypes.StatusFlags();
            altitude = -9999f;
            longitude = -9999f;
            latitude = -9999f;
            hdop = -1f;
            satellites = -1;
            speedNorth = 0;
            speedEast = 0;
            alarmState = StatusTypes.BatteryStatus.UNKNOWN;
        }

        @Override
        public void decode(ByteBuffer data) {
            // Read as an unsigned byte; for any version other than 2 the remaining bytes are left
            // unread and the fields keep their earlier values.
            version = (short)(data.get() & 0xff);
            if (version == 2) {
                autopilotMode = StatusTypes.LinkType.fromByte(data.get());
                autopilotPhase = StatusTypes.TrackingState.fromByte(data.get());
                // Pitch and roll are taken as signed bytes, -128 to 127, unlike the masked fields.
                pitchAngle = data.get();
                rollAngle = data.get();
                timeBase = new StatusTypes.StatusWord(readUInt16(data));
                gnssState = new StatusTypes.StatusFlags(readUInt16(data));
                altitude = data.getFloat();
                // Raw integers scaled by 1e-7: a raw 463000000 gives 46.3.
                longitude = data.getInt() * 1e-7f;
                latitude = data.getInt() * 1e-7f;
                // Hundredths: raw 150 gives 1.5; a negative raw value becomes the -1 sentinel.
                hdop = data.getShort() * 0.01f;
                if (hdop < 0) hdop = -1f;
                // Satellites keep the byte's sign, -128 to 127. The byte after it is skipped by
                // moving position through the Buffer type, which binds the call to Buffer's own
                // position method.
                satellites = (short)data.get();
                ((Buffer) data).position(data.position() + 1); // skip one byte
                // Tenths: raw -25 gives -2.5.
                speedNorth = data.getShort() * 0.1f;
                speedEast = data.getShort() * 0.1f;
                // Each BatteryInfo.read consumes its own bytes, so the main battery must be read
                // before the backup and both before the two trailing status bytes.
                mainBattery = StatusTypes.BatteryInfo.read(data);
                backupBattery = StatusTypes.BatteryInfo.read(data);
                alarmState = StatusTypes.BatteryStatus.fromByte(data.get());
                sensorState = StatusTypes.PowerSource.fromByte(data.get());
            }
        }

        @Override
        public String describe() {
            String str = "" + version;
            str += " " + autopilotMode;
            str += " " + autopilotPhase;
            str += " " + pitchAngle;
            str += " " + rollAngle;
            str += " " + timeBase;
            str += " " + gnssState;
            // Position is printed latitude first, then longitude, then altitude.
            str += " (" + latitude + "," + longitude + "," + altitude + ")";
            str += " " + hdop;
            str += " " + satellites;
            str += " " + speedNorth;
            str += " " + speedEast;
            str += " mainBattery [" + mainBattery + "]";
            str += " backUpBattery [" + backupBattery + "]";
            str += " " + alarmState;
            str += " " + sensorState;
            return str;
        }

        @Override
        public void encode(ByteBuffer data) { }
    }

    public class StationInfo extends Payload {
        short version;
        StatusTypes.StatusValue state;
        private ModemInfo[] sensors;
        private String serialNumber;
        public float time;

        StationInfo() { }

        StationInfo(ByteBuffer data) {
            super(data);
        }

        @Override
        public void reset() {
            version = -1;
            // Four sensor slots, all null until decode fills them.
            state = new StatusTypes.StatusValue();
            time = -9999f;
            sensors = new ModemInfo[4];
            for (int i=0; i<4; i++) {
                sensors[i] = null;
            }
            serialNumber = "";
        }

        @Override
        public void decode(ByteBuffer data) {
            version = (short)(data.get() & 0xff);
            // Only version 2 is parsed; for any other version state, time, sensors and serial
            // number keep their reset values.
            if (version == 2) {
                state = new StatusTypes.StatusValue(data.get());
                time = data.getFloat();
                // Each sensor record is 7 bytes; the same array is refilled for each of the four
                // records in turn.
                byte[] sensorBuf = new byte[7];
                for (int i=0; i<4; i++) {
                    data.get(sensorBuf);
                    ModemInfo info = new ModemInfo(sensorBuf);
                    // Unrecognised modems are stored as null, which describe prints as [].
                    sensors[i] = info.isKnown() ? info : null;
                }
                // The serial number is read from a fixed 16-byte field.
                serialNumber = readString(data, 16);
            }
        }

        @Override
        public String describe() {
            StringBuilder sb = new StringBuilder("" + version);
            sb.append(" ").append(state);
            sb.append(" ").append(time);
            for (int i=0; i<4; i++) {
                if (i > 0) sb.append(", ");
                if (sensors[i] == null) sb.append("[]");
                else sb.append("[").append(sensors[i]).append("]");
            }
            sb.append(" ").append(serialNumber);
            return sb.toString();
        }

        /**
         * Returns the internal array itself, so null entries mark unknown sensors and changes made
         * by callers are seen by this payload.
         */
        public ModemInfo[] getSensors() {
            return sensors;
        }

        @Override
        public void encode(ByteBuffer data) { }
    }
}
