// Stand-in for the Mapbox Maps SDK (not served: a native renderer). Written from the app's calls:
// a latitude/longitude rectangle.
package com.mapbox.mapboxsdk.geometry;

import java.util.Locale;

/**
 * A rectangle in latitude and longitude, given by its four edges in degrees.
 */
public class LatLngBounds {
    private final double latitudeNorth;
    private final double longitudeEast;
    private final double latitudeSouth;
    private final double longitudeWest;

    private LatLngBounds(double north, double east, double south, double west) {
        this.latitudeNorth = north;
        this.longitudeEast = east;
        this.latitudeSouth = south;
        this.longitudeWest = west;
    }

    /** Creates bounds from the north, east, south and west edges, in that order. */
    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
    }

    public double getLatNorth() {
        return latitudeNorth;
    }

    public double getLatSouth() {
        return latitudeSouth;
    }

    public double getLonEast() {
        return longitudeEast;
    }

    public double getLonWest() {
        return longitudeWest;
    }

    /** The point halfway between the edges. */
    public LatLng getCenter() {
        return new LatLng((latitudeNorth + latitudeSouth) / 2.0, (longitudeEast + longitudeWest) / 2.0);
    }

    /** True when the other bounds lie wholly inside these, edges included. */
    public boolean contains(LatLngBounds other) {
        return other.latitudeNorth <= latitudeNorth && other.latitudeSouth >= latitudeSouth
                && other.longitudeEast <= longitudeEast && other.longitudeWest >= longitudeWest;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "N:%f; E:%f; S:%f; W:%f", latitudeNorth, longitudeEast, latitudeSouth, longitudeWest);
    }
}
