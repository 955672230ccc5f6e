// Stand-in for the Mapbox Maps SDK (not served: a native renderer). Written from the app's calls:
// a plain latitude/longitude/altitude value.
package com.mapbox.mapboxsdk.geometry;

import android.location.Location;

import java.util.Locale;

/**
 * A geographic position in degrees, with an optional altitude in meters.
 */
public class LatLng {
    private double latitude;
    private double longitude;
    private double altitude;

    /** Creates a position at (0, 0). */
    public LatLng() {
    }

    /** Creates a position without altitude. */
    public LatLng(double latitude, double longitude) {
        this(latitude, longitude, 0.0);
    }

    /** Creates a position with an altitude in meters. */
    public LatLng(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    /** Copies the latitude, longitude and altitude of an Android location fix. */
    public LatLng(Location location) {
        this(location.getLatitude(), location.getLongitude(), location.getAltitude());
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LatLng)) {
            return false;
        }
        LatLng other = (LatLng) o;
        return Double.compare(latitude, other.latitude) == 0
                && Double.compare(longitude, other.longitude) == 0
                && Double.compare(altitude, other.altitude) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 * 31 + Double.hashCode(longitude) * 31 + Double.hashCode(altitude);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "LatLng [latitude=%f, longitude=%f, altitude=%f]", latitude, longitude, altitude);
    }
}
