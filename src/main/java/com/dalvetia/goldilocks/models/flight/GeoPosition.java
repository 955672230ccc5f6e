/*
 * Immutable latitude, longitude and altitude value that can cross process boundaries as a Parcel,
 * convert to Android, map and JTS types, and measure surface distance between two points.
 */
package com.dalvetia.goldilocks.models.flight;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GeoPosition implements Parcelable {
    /**
     * Reads the three doubles in the same order writeToParcel writes them; changing either order
     * would swap coordinates.
     */
    public static final Creator<GeoPosition> CREATOR = new Creator<GeoPosition>() {
        @Override
        public GeoPosition createFromParcel(Parcel source) {
            double latitude = source.readDouble();
            double longitude = source.readDouble();
            double altitude = source.readDouble();
            return new GeoPosition(latitude, longitude, altitude);
        }

        @Override
        public GeoPosition[] newArray(int size) {
            return new GeoPosition[size];
        }
    };
    private final double latitude;
    private final double longitude;
    private final double altitude;

    public GeoPosition(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    /**
     * Altitude defaults to 0 when only a horizontal position is given.
     */
    public GeoPosition(double latitude, double longitude) {
        this(latitude, longitude, 0);
    }

    /**
     * A Location without altitude reports 0, which is stored as is.
     */
    public GeoPosition(Location location) {
        this(location.getLatitude(), location.getLongitude(), location.getAltitude());
    }

    public GeoPosition(LatLng position) {
        this(position.getLatitude(), position.getLongitude(), position.getAltitude());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    /**
     * Great-circle distance in meters by the spherical law of cosines, on a sphere with the WGS-84
     * equatorial radius; altitude is ignored. Two points on the equator one degree of longitude
     * apart give acos(cos 1°) = 0.01745 rad, about 111,319 m.
     */
    public double distanceTo(GeoPosition other) {
        double lat1 = Math.toRadians(latitude);
        double lon1 = Math.toRadians(longitude);
        double lat2 = Math.toRadians(other.getLatitude());
        double lon2 = Math.toRadians(other.getLongitude());
        double cosLat1 = Math.cos(lat1);
        double cosLat2 = Math.cos(lat2);
        // The dot product is clamped to [-1, 1] because rounding can push it just outside that
        // range, where acos returns NaN; identical points then give 0.
        double radDist = Math.acos(Math.min(1, Math.max(-1,
                cosLat1 * Math.cos(lon1) * cosLat2 * Math.cos(lon2) + cosLat1 * Math.sin(lon1) * cosLat2 * Math.sin(lon2) + Math.sin(lat1) * Math.sin(lat2))));
        // WGS-84 ellipsoid params
        double a = 6378137;
        return radDist * a;
    }

    public static List<com.vividsolutions.jts.math.Vector2D> toJtsCoordinates(List<GeoPosition> line) {
        List<com.vividsolutions.jts.math.Vector2D> coordinates = new ArrayList<>();
        for (GeoPosition geoPosition : line) {
            coordinates.add(geoPosition.toJtsCoordinate());
        }
        return coordinates;
    }

    /**
     * The vector's x is latitude and its y is longitude, the opposite order from toPoint.
     */
    public com.vividsolutions.jts.math.Vector2D toJtsCoordinate() {
        return new com.vividsolutions.jts.math.Vector2D(latitude, longitude);
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude, altitude);
    }

    /**
     * Point.fromLngLat takes longitude first.
     */
    public Point toPoint() {
        return Point.fromLngLat(longitude, latitude);
    }

    public static List<Point> toPoints(List<GeoPosition> line) {
        List<Point> points = new ArrayList<>(line.size());
        for (GeoPosition position : line) {
            points.add(position.toPoint());
        }
        return points;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final GeoPosition other = (GeoPosition) o;
        return Double.compare(other.latitude, latitude) == 0 && Double.compare(other.longitude, longitude) == 0 && Double.compare(other.altitude,
                altitude) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude, altitude);
    }

    @Override
    public String toString() {
        return "Position{" + "latitude=" + latitude + ", longitude=" + longitude + ", altitude=" + altitude + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
    }
}
