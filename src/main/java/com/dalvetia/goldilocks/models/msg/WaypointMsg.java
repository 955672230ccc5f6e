/*
 * Waypoint message whose body type follows the message number: 1 carries a page of waypoints, 2 a
 * start record, 7 an end-of-segment record, 4 and 5 a single float, and 8 no body. The numbered
 * constructor prepares an empty body for sending, and unpackBody builds the matching body from a
 * buffer, logging and reporting failure for any other number. Each waypoint is a GeoPoint written
 * and read field by field, and PointList carries at most four of them plus the list's total size
 * and first index.
 */
package com.dalvetia.goldilocks.models.msg;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.connection.WaypointList;

/**
 * Waypoint ("WP") message.
 * <p>
 * The payload type depends on the message number.
 */
public class WaypointMsg extends InterMsg {
    /**
     * Numbers outside 1, 2, 4, 5, 7 and 8 leave payload as the parent constructor set it.
     */
    public WaypointMsg(int nNumber) {
        super("WP", nNumber);
        switch (nNumber) {
            case 1:
                payload = new PointList();
                break;

            case 2:
                payload = new StartInfo();
                break;

            case 7:
                payload = new EndSegment();
                break;
            case 4:
            case 5:
                payload = new SingleFloatMsg();
                break;
            case 8:
                payload = null;
                break;
            default:
                break;
        }
    }

    protected WaypointMsg(MsgHeader header, ByteBuffer in) {
        super(header, in);
    }

    @Override
    public int getPrefixLength() {
        // A point list adds 60 to the parent's prefix length; every other body keeps it unchanged.
        return ((payload instanceof PointList)
                ? super.getPrefixLength() + 60
                : super.getPrefixLength()
        );
    }

    @Override
    protected boolean unpackBody(ByteBuffer in) {
        boolean isMessageTypeSupported = true;
        // Cleared first so an unsupported number leaves no earlier body behind.
        payload = null;
        switch (header.number) {
            default:
                isMessageTypeSupported = false;
                LogManager.getInstance().logCategories(
                        "MsgWP",
                        EnumSet.of(LogManager.LogCategory.UAV, LogManager.LogCategory.ERROR),
                        "Unpacking not implemented for num " + header.number
                );
                break;
            case 1:
                payload = new PointList(in);
                break;
            case 2:
                payload = new StartInfo(in);
                break;

            case 7:
                payload = new EndSegment(in);
                break;
            case 4:
            case 5:
                payload = new SingleFloatMsg(in);
                break;
            case 8:
                payload = null;
            break;
        }
        return isMessageTypeSupported;
    }

    public static final class GeoPoint {

        /**
         * Longitude
         */
        public final double lon;
        /**
         * Latitude
         */
        public final double lat;
        /**
         * Height
         */
        public final int height;
        /**
         * Type of waypoint
         */
        public final WaypointList.WaypointMode type;

        /**
         * Trailing byte after the type, kept so that decode and encode round-trip the same bytes.
         */
        final byte padding;

        public GeoPoint(double lon,
                        double lat,
                        int height,
                        WaypointList.WaypointMode type) {
            this.lon = lon;
            this.lat = lat;
            this.height = height;
            this.type = type;
            padding = 0;
        }

        /**
         * Read order must mirror encode: longitude, latitude, height, type byte, padding byte.
         */
        GeoPoint(ByteBuffer in) {
            lon = readCoordinate(in);
            lat = readCoordinate(in);
            height = InterMsg.readUInt16(in);
            type = WaypointList.WaypointMode.fromByte(in.get());
            padding = in.get();
        }

        void encode(ByteBuffer out) {
            writeCoordinate(out, lon);
            writeCoordinate(out, lat);
            // Only the low 16 bits of height are written; a height of 70000 goes out as 4464.
            out.putShort((short) height);
            out.put((byte) type.value);
            out.put(padding);
        }

        @Override
        public String toString() {
            // Locale.US keeps a dot as the decimal separator whatever the device language.
            return String.format(
                    Locale.US,
                    "lon: %.8f, lat: %.8f, height: %d",
                    lon, lat, height) + " " + type.name();
        }
    }


    public static class PointList extends Payload {

        public int numberOfPoints;
        public int indexFirstPoint;
        public List<GeoPoint> points;

        PointList() {
            ;
        }


        PointList(ByteBuffer in) {
            super(in);
        }

        @Override
        public void reset() {
            numberOfPoints = 0;
            indexFirstPoint = 0;
            // decode appends to this list, so it relies on reset having run first, as the buffer
            // constructor does; decoding twice into one instance would add to the earlier points.
            points = new ArrayList<>(4);
        }

        @Override
        public void decode(ByteBuffer in) {
            numberOfPoints = InterMsg.readUInt16(in);
            indexFirstPoint = InterMsg.readUInt16(in);
            // Number of points in message: four at most
            int nPoints = Math.min(4, numberOfPoints - indexFirstPoint);
            // With numberOfPoints 10, indexFirstPoint 8 gives 2 points and indexFirstPoint 4 gives
            // 4; an index at or past the total reads none.
            for (int i = 0; i < nPoints; i++) {
                points.add(new GeoPoint(in));
            }
        }

        @Override
        public void encode(ByteBuffer out) {
            // Writes every point in the list, so the caller must keep it to at most four points
            // matching the counts, or decode on the other side reads a different number.
            out.putShort((short) numberOfPoints);
            out.putShort((short) indexFirstPoint);
            for (GeoPoint point : points) {
                point.encode(out);
            }
        }

        @Override
        public String describe() {
            StringBuilder builder = new StringBuilder();
            builder.append("numberOfPoints=").append(numberOfPoints);
            builder.append(" indexFirstPoint=").append(indexFirstPoint);
            builder.append(" ");
            for (GeoPoint geopoint : points) {
                builder.append(geopoint).append(" ");
            }
            return builder.toString();
        }
    }


    /**
     * Two counts sent as floats: decode rounds each to the nearest int, so 3.6 reads as 4, and
     * encode writes the int back as a float.
     */
    @Deprecated
    public class StartInfo extends Payload {
        public int n;
        public int start;

        public StartInfo() {
            reset();
        }

        public StartInfo(ByteBuffer in) {
            super(in);
        }

        @Override
        public void reset() {
            // Placeholders until decode overwrites them.
            n = -9999;
            start = -9999;
        }

        @Override
        public void decode(ByteBuffer in) {
            reset();
            n = Math.round(in.getFloat());
            start = Math.round(in.getFloat());
        }

        @Override
        public void encode(ByteBuffer out) {
            out.putFloat(n);
            out.putFloat(start);
        }

        @Override
        public String describe() {
            return "n " + n + " start " + start;
        }


    }

    /**
     * Twenty-byte body: end and com positions as floats rounded to ints, eight skipped bytes, then
     * altitude.
     */
    @Deprecated
    public class EndSegment extends Payload {

        public int endPos;
        public int comPos;
        public float altitude;

        public EndSegment() {
            reset();
        }

        public EndSegment(ByteBuffer in) {
            super(in);
        }

        @Override
        public void reset() {
            endPos = -9999;
            comPos = -9999;
            altitude = -9999.0F;
        }

        @Override
        public void decode(ByteBuffer in) {
            reset();
            endPos = Math.round(in.getFloat());
            comPos = Math.round(in.getFloat());
            // Skip 8 unused bytes
            in.position(in.position() + 8);
            altitude = in.getFloat();
        }

        @Override
        public void encode(ByteBuffer out) {
            out.putFloat(endPos);
            out.putFloat(comPos);
            // Skip 8 unused bytes
            out.position(out.position() + 8);
            out.putFloat(altitude);
        }

        @Override
        public String describe() {
            return "end: " + endPos + " com: " + comPos + " alt: " + altitude;
        }
    }

}
