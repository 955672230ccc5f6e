/*
 * Represents a latitude/longitude point with an optional altitude and a flight point type, and
 * converts it to the map, JTS and GeoPosition types. Double.MIN_VALUE in the altitude field marks
 * a point with no altitude. getAlt, toString and the conversions read that marker as 0 or leave
 * the altitude out, while equals and hashCode compare the raw field. Static helpers measure a
 * path, and instance methods give a flat-earth distance and a spherical one.
 */
package com.dalvetia.goldilocks.models.flight;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvetia.goldilocks.models.connection.WaypointList;
import com.dalvetia.goldilocks.models.profile.FlightTelemetry;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GeoPoint implements Parcelable {
    private double lat;
    private double lng;
    private double alt;
    private WaypointList.FlightPointType mode;

    public GeoPoint(double lat, double lng) {
        // Double.MIN_VALUE is the "no altitude" marker that getAlt and toString check for.
        this(lat, lng, Double.MIN_VALUE, WaypointList.FlightPointType.CONNECTION);
    }

    public GeoPoint(double lat, double lng, double alt) {
        this(lat, lng, alt, WaypointList.FlightPointType.CONNECTION);
    }

    public GeoPoint(GeoPoint c) {
        // Copies the raw field rather than getAlt(), so a source without altitude keeps the marker
        // instead of becoming 0.
        this(c.getLat(), c.getLng(), c.alt, c.getMode());
    }

    public GeoPoint(GeoPosition c) {
        this(c.getLatitude(), c.getLongitude(), c.getAltitude());
    }

    public GeoPoint(GeoPosition c, WaypointList.FlightPointType mode) {
        this(c.getLatitude(), c.getLongitude(), c.getAltitude(), mode);
    }

    public GeoPoint(double lat, double lng, double alt, WaypointList.FlightPointType mode) {
        this.lat = lat;
        this.lng = lng;
        this.alt = alt;
        this.mode = mode;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public double getAlt() {
        return alt == Double.MIN_VALUE ? 0 : alt;
    }

    public WaypointList.FlightPointType getMode() {
        return mode;
    }

    public boolean isElevator() {
        return mode == WaypointList.FlightPointType.CONNECTION_ELEVATOR;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setAlt(double alt) {
        this.alt = alt;
    }

    /**
     * Adds to the raw field. On a point holding the marker, the result is effectively just the
     * added amount, because Double.MIN_VALUE is the smallest positive double.
     */
    public void raiseAlt(double alt) {
        this.alt += alt;
    }

    public void setMode(WaypointList.FlightPointType mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        // Omits the altitude for marker points. Locale.US keeps the decimal separator a dot
        // whatever the device locale.
        return alt == Double.MIN_VALUE
                ? String.format(Locale.US,"%.6f,%.6f - %s", lat, lng, mode.name())
                : String.format(Locale.US,"%.6f,%.6f,%.1f - %s", lat, lng, alt, mode.name());
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof GeoPoint)) {
            return false;
        }
        GeoPoint c = (GeoPoint) obj;
        // Mode is not compared, so two points differing only in type are equal. The altitude is
        // compared raw, so the marker differs from an explicit 0.
        return lat == c.lat && lng == c.lng && alt == c.alt;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields equals compares, so equal points hash alike.
        return ("LAT"+lat+"LON"+lng+"ALT"+alt).hashCode();
    }

    @Override
    public int describeContents() { return 0;}

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(lat);
        out.writeDouble(lng);
        out.writeDouble(alt);
        out.writeSerializable(mode);
    }

    private void readFromParcel(Parcel in) {
        lat = in.readDouble();
        lng = in.readDouble();
        alt = in.readDouble();
        mode = (WaypointList.FlightPointType) in.readSerializable();
    }


    /**
     * The (0,0) point is only a placeholder, because readFromParcel overwrites all four fields.
     */
    public static final Parcelable.Creator<GeoPoint> CREATOR = new Parcelable.Creator<GeoPoint>() {
        public GeoPoint createFromParcel(Parcel in) {
            // Reads the three doubles and the mode in the order writeToParcel wrote them.
            GeoPoint point = new GeoPoint(0,0);
            point.readFromParcel(in);
            return point;
        }

        public GeoPoint[] newArray(int size) {
            return new GeoPoint[size];
        }
    };

    /**
     * Returns the path length in metres. Points are projected onto a flat plane around the first
     * point, and the 3D distances between consecutive points are summed. Each pure altitude change
     * at the same horizontal spot adds a further telemetry-ratio penalty. Fewer than two points
     * give 0.
     */
    public static float computeLength(List<GeoPoint> coordinates, FlightTelemetry flightTelemetry) {
        if (coordinates.size() < 2) return 0;
        GeoPoint start = coordinates.get(0);
        float latMeters = 111319.49f;
        // One degree of latitude is taken as 111319.49 m. A degree of longitude shrinks by the
        // cosine of the start latitude, so at 60° it counts as about 55660 m.
        float lngMeters = (float)Math.cos(Math.toRadians(start.getLat())) * 111319.49f;
        List<PlanarOffset> offsets = new ArrayList<>(coordinates.size());
        float sum = 0;
        // Extra length for altitude changes at the same horizontal position
        float verticalSum = 0;
        GeoPoint prev = null;
        for (GeoPoint point : coordinates) {
            // A vertical-only step: same latitude and longitude as the previous point, but a
            // different altitude.
            if (prev != null && prev.getLng() == point.getLng() && prev.getLat() == point.getLat()
                    && prev.getAlt() != point.getAlt()) {
                // Adds |dz| times (ratio - 1) on top of the plain distance. For example, a ratio
                // evaluating to 2 adds another 10 m for a 10 m climb.
                verticalSum += Math.abs(point.getAlt() - prev.getAlt()) * (flightTelemetry.getRatioNumerator() / flightTelemetry.getRatioDenominator() - 1f);
            }
            double x = (point.lng - start.lng) * lngMeters;
            double y = (point.lat - start.lat) * latMeters;
            offsets.add(new PlanarOffset(x, y, point.getAlt()));
            prev = point;
        }
        int i = 0;
        // i always trails j by one, so each pass measures the segment between consecutive points.
        for (int j = 1; j < offsets.size(); j++) {
            double dx = offsets.get(j).x - offsets.get(i).x;
            double dy = offsets.get(j).y - offsets.get(i).y;
            double dz = offsets.get(j).z - offsets.get(i).z;
            double planar = Math.sqrt(dx * dx + dy * dy);
            sum += Math.sqrt(planar * planar + dz * dz);
            i++;
        }
        return sum + verticalSum;
    }

    public com.vividsolutions.jts.math.Vector2D toJtsPoint() {
        // Latitude becomes the vector's x and longitude its y.
        return new com.vividsolutions.jts.math.Vector2D(lat,lng);
    }
    /**
     * Uses getAlt, so a point without altitude converts with altitude 0.
     */
    public LatLng toLatLng() { return new LatLng(lat, lng, getAlt()); }
    public GeoPosition toCoordinate() { return new GeoPosition(lat, lng, getAlt()); }

    /**
     * Bounding box of this point alone, e.g. to centre the map on a one-point zone.
     */
    public BoundingBox getBounds() {
        return new BoundingBox(Collections.singletonList(this));
    }

    public static List<GeoPosition> toCoordinates(List<GeoPoint> points) {
        List<GeoPosition> coordinates = new ArrayList<GeoPosition>();

        for(GeoPoint point: points) {
            coordinates.add(point.toCoordinate());
        }

        return coordinates;
    }

    /**
     * Flat-earth approximation in metres. The first term is the east-west offset, scaled by the
     * cosine of this point's latitude, and the second is the north-south offset. For example,
     * 0.001° of latitude apart with equal longitude gives about 111.3 m.
     */
    public double distanceTo(GeoPoint p2) {
        double lat = Math.cos(Math.toRadians(this.lat))*(p2.getLng()-this.lng)*111319.49f;
        double lng = (p2.getLat()-this.lat)*111319.49f;
        return Math.sqrt(lat * lat + lng * lng);
    }

    public double greatCircleDistance(GeoPoint p2) {
        //Approximation of Great Circle Distance
        double meters;

        // Identical points return 0 directly; rounding could push the acos argument just above 1
        // and yield NaN.
        if(this.lat == p2.getLat() && this.lng == p2.getLng()) {
            return 0;
        } else {
            double theta1 = Math.toRadians(this.lat);
            double lambda1 = Math.toRadians(this.lng);
            double theta2 = Math.toRadians(p2.getLat());
            double lambda2 = Math.toRadians(p2.getLng());
            double cosTheta1 = Math.cos(theta1);
            double cosTheta2 = Math.cos(theta2);

            // The expression is the spherical law of cosines for the cosine of the central angle.
            // acos turns it into radians, and multiplying by the 6378137 m radius gives metres.
            meters = Math.acos(Math.cos(lambda1) * cosTheta1 * cosTheta2 * Math.cos(lambda2)
                    + cosTheta1 * Math.sin(lambda1) * cosTheta2 * Math.sin(lambda2)
                    + Math.sin(theta1) * Math.sin(theta2)) * 6378137d;

            return meters;
        }
    }

    /**
     * East (x) and north (y) offsets in metres from the path's first point, plus altitude (z).
     */
    private static class PlanarOffset {
        public PlanarOffset() {
            this.x = 0;
            this.y = 0;
            this.z = 0;
        }

        public PlanarOffset(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public double x;
        public double y;
        public double z;
    }

}
