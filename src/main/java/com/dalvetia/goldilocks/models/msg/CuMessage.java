/*
 * Decodes CU-category messages. unpackBody maps number 0 to StatusReport, 1 to SensorStatus, 5 to
 * PictureInfo, 6 to SensorError and 10 to ControlInfo. The three versioned payloads start with a
 * version byte and are kept only when it equals 4. On a mismatch, as for an unknown number, an
 * error is logged and the payload stays null, so unpackBody returns false. Each nested helper (the
 * bit fields, GpsPosition, PictureQuality) reads its own slice of the buffer in sequence, so the
 * order of reads in every decode must follow the byte layout exactly.
 */
package com.dalvetia.goldilocks.models.msg;

import android.util.SparseArray;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.LogManager.LogCategory;

import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * Message class for the CU category.
 */
public class CuMessage extends InterMsg {
    /**
     * Package-private, so only code in this package creates received CU messages.
     */
    CuMessage(MsgHeader header, ByteBuffer payload) {
            super(header, payload);
        }

    @Override
    protected boolean unpackBody(ByteBuffer message) {
        payload = null;
        // For numbers 0, 1 and 10 the payload object is always constructed first. It is then
        // discarded if its version is not 4.
        switch (header.number) {
            case 0:
                StatusReport status = new StatusReport(message);
                // StatusReport decodes its remaining fields only when the version is 4. A rejected
                // report has therefore consumed just its version byte.
                if(status.version == 4) {
                    payload = status;
                }else{
                    LogManager.getInstance().logCategories("MsgCU", EnumSet.of(LogCategory.UAV, LogCategory.ERROR), "CU version between app(V4) and drone(V" + status.version + ") mismatch");
                    payload = null;
                }
                break;
            case 1:
                SensorStatus sensorStatus = new SensorStatus(message);
                if(sensorStatus.version == 4)
                {
                    payload = sensorStatus;
                }
                else
                {
                    LogManager.getInstance().logCategories("MsgCU", EnumSet.of(LogCategory.UAV, LogCategory.ERROR), "CU version between app(V4) and drone(V" + sensorStatus.version + ") mismatch");
                    payload = null;
                }
                break;
            case 5:
                payload = new PictureInfo(message);
                break;
            case 6:
                payload = new SensorError(message);
                break;
            case 10:
                ControlInfo controlInfo = new ControlInfo(message);
                // Unlike the other two versioned payloads, ControlInfo decodes all of its fields
                // before the version is checked here.
                if(controlInfo.version == 4)
                {
                    payload = controlInfo;
                }
                else
                {
                    LogManager.getInstance().logCategories("MsgCU", EnumSet.of(LogCategory.UAV, LogCategory.ERROR), "CU version between app(V4) and drone(V" + controlInfo.version + ") mismatch");
                    payload = null;
                }
                break;
            default:
                LogManager.getInstance().logCategories("MsgCU", EnumSet.of(LogCategory.UAV, LogCategory.ERROR), "Unpacking not implemented for num " + header.number);
                break;
        }
        // Success means a payload survived: version mismatches and unknown numbers both give
        // false.
        return payload != null;
    }

    /**
     * The body is a 4-byte sensor type, a 1-byte error bit field, then signed bytes for satellite
     * count and quality indicator: 7 bytes in all.
     */
    public static class SensorError extends Payload {
        /**
         * Identifier of the sensor <b>involved in this error</b>
         */
        public SensorType sensorId;
        public ErrorCode error;
        public int satelliteCount;
        public int qualityIndicator;

        SensorError(ByteBuffer payload) {
            super(payload);
        }

        @Override
        public void reset() {
            this.sensorId = SensorType.UNKNOWN;
            this.error = new ErrorCode();
            // -1 marks counts not yet received. Because decoded values come from signed bytes, a
            // wire byte of 0xFF also reads as -1.
            this.satelliteCount = -1;
            this.qualityIndicator = -1;
        }

        /**
         * Decodes the payload from the given raw data.
         *
         * @param payload the raw payload
         */
        @Override
        public void decode(ByteBuffer payload) {
            this.sensorId = SensorType.fromInt(payload.getInt());
            this.error = new ErrorCode(payload);
            this.satelliteCount = payload.get();
            this.qualityIndicator = payload.get();
        }

        @Override
        public void encode(ByteBuffer payload) {

        }

        @Override
        public String describe() {
            return "SensorId: " + this.sensorId + " Error: " + this.error + " Sat count: " + this.satelliteCount + " Quality indicator: " + this.qualityIndicator;
        }
    }

    public static class QualityIndicator extends BitField {
        public QualityIndicator() {
            super(0L);
        }

        /**
         * Masking with 0xFFL keeps the byte unsigned: 0x81 becomes 129 rather than -127.
         */
        public QualityIndicator(byte data) {
            super(data & 0xFFL);
        }
    }

    /**
     * Payload class handling messages for sensor statuses, including:
     * <ul>
     *     <li>rating</li>
     *     <li>percentage</li>
     *     <li>temperature</li>
     * </ul>
     */
    public static class SensorStatus extends Payload {
        public int version;
        public SensorType sensorId;
        public HealthStatus rating;
        public boolean enabled;
        public int percentage;
        public short temperature;
        public QualityIndicator flags;

        public SensorStatus() {
        }

        public SensorStatus(ByteBuffer payload) {
            super(payload);
        }

        @Override
        public void reset() {
            // These defaults mark a status that has not been decoded: version -1, percentage 255
            // and temperature -1.
            this.version = -1;
            this.sensorId = SensorType.UNKNOWN;
            this.rating = HealthStatus.UNKNOWN;
            this.enabled = false;
            this.percentage = 255;
            this.temperature = -1;
            this.flags = new QualityIndicator();
        }

        /**
         * Decodes the payload from the given raw data.
         *
         * @param payload the raw payload
         */
        @Override
        public void decode(ByteBuffer payload) {
            // The version is read unsigned. The other fields are read only for version 4 and
            // otherwise keep their reset defaults. A V4 body is 1+4+1+1+1+2+1 = 11 bytes.
            this.version = payload.get() & 0xFF;
            if(this.version == 4) {
                this.sensorId = SensorType.fromInt(payload.getInt());
                this.rating = HealthStatus.fromInt(payload.get() & 0xFF);
                // Any non-zero byte counts as enabled.
                this.enabled = payload.get() != 0;
                this.percentage = payload.get() & 0xFF;
                this.temperature = payload.getShort();
                this.flags = new QualityIndicator(payload.get());
            }
        }

        @Override
        public void encode(ByteBuffer payload) {

        }

        @Override
        public String describe() {
            String txt = "" + this.version;
            txt += " " + this.sensorId.getCommercialName();
            txt += " " + this.rating;
            txt += " " + this.enabled;
            txt += " " + this.temperature;
            txt += " " + this.flags;
            return txt;
        }
    }

    public static class StatusReport extends Payload {
        public int version;
        private HealthStatus batteryRating;
        public HealthStatus rating;
        private int batteryLevel;
        public float horizontalSpeed;
        public float verticalSpeed;
        public ModemInfo[] channels;
        private String message;


        public StatusReport() {
        }

        public StatusReport(ByteBuffer payload) {
            super(payload);
        }

        @Override
        public void reset() {
            this.version = -1;
            this.batteryRating = HealthStatus.UNKNOWN;
            this.rating = HealthStatus.UNKNOWN;
            this.horizontalSpeed = -1.0f;
            // channels always has exactly four slots. null marks a slot with no recognised modem,
            // which describe prints as "[]".
            this.channels = new ModemInfo[4];
            for (int i = 0; i < 4; i++) this.channels[i] = null;
            this.batteryLevel = 255;
            this.message = "";
        }

        /**
         * Decodes the payload from the given raw data.
         *
         * @param payload the raw payload
         */
        @Override
        public void decode(ByteBuffer payload) {
            // The V4 layout is three unsigned bytes (battery rating, overall rating, battery
            // level) and two speed floats, then four 7-byte modem records and a 16-byte text
            // field. With the version byte that is 1+3+8+28+16 = 56 bytes.
            this.version = payload.get() & 0xFF;
            if(this.version == 4){
                this.batteryRating = HealthStatus.fromInt(payload.get() & 0xFF);
                this.rating = HealthStatus.fromInt(payload.get() & 0xFF);
                this.batteryLevel = payload.get() & 0xFF;
                this.horizontalSpeed = payload.getFloat();
                this.verticalSpeed = payload.getFloat();

                byte[] buffer = new byte[7];
                // Each channel takes exactly 7 bytes. A record that ModemInfo does not report as
                // known is stored as null.
                for (int i = 0; i < 4; i++) {
                    payload.get(buffer);
                    ModemInfo modemInfo = new ModemInfo(buffer);
                    this.channels[i] = modemInfo.isKnown() ? modemInfo : null;
                }
                this.message = InterMsg.readString(payload, 16);
            }
        }

        @Override
        public void encode(ByteBuffer payload) {

        }

        @Override
        public String describe() {
            StringBuilder txt = new StringBuilder("" + this.version);
            txt.append(" ").append(this.batteryRating).append(" ").append(this.rating).append(" ").append(this.batteryLevel);
            txt.append(" ").append(this.horizontalSpeed).append("/").append(this.verticalSpeed);
            // All four slots always appear, comma-separated, with "[]" for an empty channel.
            for (int i = 0; i < 4; i++) {
                if(i > 0) txt.append(", ");
                if (this.channels[i] == null) txt.append("[]");
                else txt.append("[").append(this.channels[i]).append("]");
            }
            txt.append(" ").append(this.message);
            return txt.toString();
        }
    }

    public static class PictureInfo extends Payload {
        public SensorType sensorId;
        public GpsPosition pictureInfo;
        public PictureQuality pictureQuality;

        PictureInfo(ByteBuffer payload) {
            super(payload);
        }

        @Override
        public void reset() {
            this.sensorId = SensorType.UNKNOWN;
            this.pictureInfo = new GpsPosition();
            this.pictureQuality = new PictureQuality();
        }

        /**
         * The order is fixed: a 4-byte sensor type, then the GpsPosition block, then the three
         * PictureQuality bytes.
         */
        @Override
        public void decode(ByteBuffer payload) {
            this.sensorId = SensorType.fromInt(payload.getInt());
            this.pictureInfo = new GpsPosition(payload);
            this.pictureQuality = new PictureQuality(payload);
        }

        @Override
        public void encode(ByteBuffer payload) {

        }

        @Override
        public String describe() {
            return "SensorId: " + this.sensorId + " Pic info " + this.pictureInfo + " Pic quality " + this.pictureQuality;
        }
    }

    /**
     * Payload for CU message number 10.
     */
    public static class ControlInfo extends Payload {
        public int version;
        public int controllerId;
        public SparseArray<Float> sensorValues;

        ControlInfo(ByteBuffer payload) {
            super(payload);
        }

        @Override
        public void reset() {
            this.version = -1;
            this.controllerId = ControllerType.NO_CONTROLLER.getId();
            this.sensorValues = new SparseArray<>();
        }

        @Override
        public void decode(ByteBuffer payload) {
            // The version is read as a signed byte. The comparison with 4 in unpackBody is
            // unaffected by sign.
            this.version = payload.get();
            this.controllerId = payload.getInt();

            // The layout after the header is 11 id bytes followed by 11 floats, so with version
            // and controller id the body is 1+4+11+44 = 60 bytes.
            short[] sensorIds = new short[11];
            float[] sensorValues = new float[11];

            for (int i = 0; i < 11; i++) {
                sensorIds[i] = payload.get();
            }
            for (int i = 0; i < 11; i++) {
                sensorValues[i] = payload.getFloat();
            }

            // An id of 0 marks an unused slot and is skipped. For example, ids {7, 0, ...} with
            // values {2.5, 9.0, ...} yield only 7 -> 2.5. A repeated id keeps the later value.
            for (int i = 0; i < 11; i++) {
                if(sensorIds[i] != 0)
                {
                    this.sensorValues.put(sensorIds[i], sensorValues[i]);
                }
            }

       }

        @Override
        public void encode(ByteBuffer payload) {

        }

        @Override
        public String describe() {
            StringBuilder txt = new StringBuilder("id: " + this.controllerId + " {");
            for (int i = 0; i < this.sensorValues.size(); i++) {
                txt.append(i == 0 ? "" : ", ");
                txt.append(this.sensorValues.keyAt(i)).append(":").append(this.sensorValues.valueAt(i));
            }
            return txt.append("}").toString();
        }

        /**
         * Truncates the stored float toward zero, so 2.9 gives 2 and -2.9 gives -2. An id with no
         * entry returns orElse.
         */
        public int getFloatOr(short what, int orElse) {
            Float f = this.sensorValues.get(what);
            return f != null ? f.intValue() : orElse;
        }
    }

    public static final class ErrorCode extends BitField {
        ErrorCode() {
        }

        /**
         * One unsigned byte from the buffer becomes the bit field's value.
         */
        ErrorCode(ByteBuffer payload) {
            super(payload.get() & 0xFF);
        }
    }

    public static final class PictureFlags extends BitField {
        PictureFlags() {
        }

        PictureFlags(ByteBuffer payload) {
            super(payload.get() & 0xFF);
        }
    }

    public static final class PictureQuality {
        public PictureFlags picFlags;
        public int exposure;
        public HealthStatus overall;
        /**
         * Exposure -1 and an UNKNOWN rating mark quality that has not been received.
         */
        PictureQuality() {
            picFlags = new PictureFlags();
            exposure = -1;
            overall = HealthStatus.UNKNOWN;
        }

        /**
         * Reads three bytes in order: flag bits, a signed exposure, then an unsigned overall
         * rating.
         */
        PictureQuality(ByteBuffer payload) {
            picFlags = new PictureFlags(payload);
            exposure = payload.get();
            overall = HealthStatus.fromInt(payload.get() & 0xFF);
        }

        @Override
        public String toString() {
            return " Errors: " + picFlags + " Exposure: " + exposure + " Overall: " + overall;
        }
    }

    public static final class GpsPosition {
        public long timestamp;

        public double latitude;
        public double longitude;

        public float altitude;

        public float velocityNorth;
        public float velocityEast;
        public float velocityDown;

        public float heading;

        public float hdop;

        public boolean fixed;

        /**
         * Heading -1 and hdop 255 mark a position that has not been received. The other fields
         * stay zero and fixed stays false.
         */
        GpsPosition() {
            this.heading = -1.0f;
            this.hdop = 255.0f;
        }

        GpsPosition(ByteBuffer payload) {
            this.timestamp = readUInt32(payload);
            // Latitude and longitude arrive as signed 32-bit integers scaled by 1e-7, so 473977420
            // becomes 47.397742.
            this.latitude = payload.getInt() * 1e-7;
            this.longitude = payload.getInt() * 1e-7;
            this.altitude = payload.getFloat();

            this.velocityNorth = payload.getFloat();
            this.velocityEast = payload.getFloat();
            this.velocityDown = payload.getFloat();

            this.heading = payload.getFloat();
            this.hdop = payload.getFloat();

            // fixed is true only when the 32-bit field equals exactly 1; any other value, such as
            // 2, counts as not fixed.
            this.fixed = payload.getInt() == 1;
        }

        @Override
        public String toString() {
            String txt = " " + this.timestamp;
            txt += " (" + this.latitude + ", " + this.longitude + ", " + this.altitude + ")";
            txt += " [" + this.velocityNorth + ", " + this.velocityEast + ", " + this.velocityDown + "]";
            txt += this.heading;
            txt += this.hdop;
            txt += this.fixed;
            return txt;
        }
    }
}
