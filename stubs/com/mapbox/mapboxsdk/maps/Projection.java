// Stand-in for the Mapbox Maps SDK (not served: a native renderer). Written from the app's calls:
// converts between geographic and screen positions with a plain Web-Mercator formula.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Screen projection of the map. The world is a square of 512 * 2^zoom density-independent pixels
 * (Mapbox's tile size), the camera target sits at the centre of the view and the bearing turns
 * the map clockwise.
 */
public class Projection {
    static final double EARTH_RADIUS_M = 6378137.0;
    private static final double TILE_SIZE = 512.0;
    private static final double MAX_LATITUDE = 85.051128779806604;

    private final MapboxMap map;

    Projection(MapboxMap map) {
        this.map = map;
    }

    /** Screen pixel position of a geographic point in the current camera. */
    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double scale = worldSize(camera.zoom, map.getPixelRatio());
        double dx = (mercatorX(latLng.getLongitude()) - mercatorX(camera.target.getLongitude())) * scale;
        double dy = (mercatorY(latLng.getLatitude()) - mercatorY(camera.target.getLatitude())) * scale;
        // A bearing of b degrees shows north b degrees anticlockwise on screen.
        double angle = Math.toRadians(-camera.bearing);
        double rx = dx * Math.cos(angle) - dy * Math.sin(angle);
        double ry = dx * Math.sin(angle) + dy * Math.cos(angle);
        return new PointF((float) (map.getWidth() / 2.0 + rx), (float) (map.getHeight() / 2.0 + ry));
    }

    /** Geographic position under a screen pixel in the current camera. */
    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double scale = worldSize(camera.zoom, map.getPixelRatio());
        double rx = point.x - map.getWidth() / 2.0;
        double ry = point.y - map.getHeight() / 2.0;
        double angle = Math.toRadians(camera.bearing);
        double dx = rx * Math.cos(angle) - ry * Math.sin(angle);
        double dy = rx * Math.sin(angle) + ry * Math.cos(angle);
        double x = mercatorX(camera.target.getLongitude()) + dx / scale;
        double y = mercatorY(camera.target.getLatitude()) + dy / scale;
        return new LatLng(latitudeOf(y), x * 360.0 - 180.0);
    }

    /** Ground meters covered by one screen pixel at the given latitude and the current zoom. */
    public double getMetersPerPixelAtLatitude(double latitude) {
        double scale = worldSize(map.getCameraPosition().zoom, map.getPixelRatio());
        return Math.cos(Math.toRadians(clampLatitude(latitude))) * 2 * Math.PI * EARTH_RADIUS_M / scale;
    }

    static double worldSize(double zoom, float pixelRatio) {
        return TILE_SIZE * Math.pow(2.0, zoom) * pixelRatio;
    }

    /** Longitude mapped to [0, 1] west to east. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude mapped to [0, 1] north to south. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(clampLatitude(latitude)));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        double n = Math.PI - 2 * Math.PI * mercatorY;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    private static double clampLatitude(double latitude) {
        return Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
    }
}
