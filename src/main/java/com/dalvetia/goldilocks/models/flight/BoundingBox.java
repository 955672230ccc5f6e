/*
 * Tracks a rectangle in which X is latitude and Y is longitude. It starts with all four bounds
 * NaN, which makes it invalid, and grows as points or other boxes are folded in. Constructors take
 * explicit bounds, copy another box, or sweep a collection through includePoint; the margin
 * variants then pad every side. isValid gates the width and height. unionWith changes this box in
 * place and returns it for chaining, while withMinimumSize returns a new box. toLatLngBounds hands
 * the result to the Mapbox map.
 */
package com.dalvetia.goldilocks.models.flight;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.List;
import java.util.Locale;

public class BoundingBox {

    /**
     * NaN stands for "no value seen yet". includePoint and unionWith take the first value as is
     * instead of comparing against it.
     */
    private double minX = Double.NaN;
    private double maxX = Double.NaN;
    private double minY = Double.NaN;
    private double maxY = Double.NaN;

    /**
     * The bounds may be passed in either order, because min and max sort them. For example, minLat
     * 10 and maxLat 5 give minX 5 and maxX 10.
     */
    public BoundingBox(double minLat, double maxLat, double minLong, double maxLong) {
        this.minX = Math.min(minLat, maxLat);
        this.maxX = Math.max(minLat, maxLat);
        this.minY = Math.min(minLong, maxLong);
        this.maxY = Math.max(minLong, maxLong);
    }

    public BoundingBox(BoundingBox copy) {
        minX = copy.minX;
        maxX = copy.maxX;
        minY = copy.minY;
        maxY = copy.maxY;
    }

    /**
     * An empty iterable leaves all four bounds NaN, so isValid returns false.
     */
    public BoundingBox(Iterable<GeoPosition> positions) {
        for (GeoPosition position : positions)
            includePoint(position);
    }

    public BoundingBox(List<GeoPoint> geoPoints) {
        for (GeoPoint point : geoPoints)
            includePoint(point.toCoordinate());
    }

    /**
     * The margin uses the coordinates' own units and is added on each side, so the width and
     * height each grow by twice the margin. If the source box is invalid, its NaN bounds stay NaN.
     */
    public BoundingBox(BoundingBox source, double margin) {
        this(source);
        minX -= margin;
        maxX += margin;
        minY -= margin;
        maxY += margin;
    }

    public BoundingBox(List<GeoPoint> geoPoints, double margin) {
        this(geoPoints);
        minX -= margin;
        maxX += margin;
        minY -= margin;
        maxY += margin;
    }

    /**
     * Each of the four bounds is updated on its own: latitude feeds X and longitude feeds Y.
     */
    private void includePoint(GeoPosition position) {

        minX = Double.isNaN(minX) ? position
                .getLatitude() : Math.min(position.getLatitude(), minX);
        maxX = Double.isNaN(maxX) ? position
                .getLatitude() : Math.max(position.getLatitude(), maxX);
        minY = Double.isNaN(minY) ? position
                .getLongitude() : Math.min(position.getLongitude(), minY);
        maxY = Double.isNaN(maxY) ? position
                .getLongitude() : Math.max(position.getLongitude(), maxY);

    }

    public boolean isValid() {
        return !(Double.isNaN(minX) || Double.isNaN(maxX) || Double.isNaN(minY) || Double.isNaN(maxY));
    }

    /**
     * Height is the longitude span (Y), not the latitude span.
     */
    public double getHeight() {
        return isValid() ? maxY - minY : Double.NaN;
    }

    public double getWidth() {
        return isValid() ? maxX - minX : Double.NaN;
    }

    /**
     * A null or invalid other leaves this box unchanged. If this box is empty, it takes the
     * other's bounds.
     */
    public BoundingBox unionWith(BoundingBox other) {
        if ((other != null) && other.isValid()) {
            minX = Double.isNaN(minX) ? other.minX : Math.min(other.minX, minX);
            maxX = Double.isNaN(maxX) ? other.maxX : Math.max(other.maxX, maxX);
            minY = Double.isNaN(minY) ? other.minY : Math.min(other.minY, minY);
            maxY = Double.isNaN(maxY) ? other.maxY : Math.max(other.maxY, maxY);
        }
        return this;
    }

    /**
     * Keeps the center and widens each span to at least the given minimum. For example, latitude 0
     * to 0.002 with minimumWidth 0.01 has center 0.001 and half-width 0.005, giving -0.004 to
     * 0.006. On an invalid box, Math.max with NaN gives NaN, so every bound of the result is NaN.
     */
    public BoundingBox withMinimumSize(double minimumHeight, double minimumWidth) {
        double midLatitude = (maxX + minX) * 0.5;
        double midLongitude = (maxY + minY) * 0.5;

        final double currentHeight = getHeight();
        final double half_height = Math.max(minimumHeight, currentHeight) * 0.5;
        final double currentWidth = getWidth();
        final double half_width = Math.max(minimumWidth, currentWidth) * 0.5;
        return new BoundingBox(midLatitude - half_width, midLatitude + half_width, midLongitude - half_height, midLongitude + half_height);
    }

    public GeoPosition getCenter() {
        return new GeoPosition((minX + maxX) * 0.5, (minY + maxY) * 0.5);
    }

    public double getMinX() {
        return minX;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxY() {
        return maxY;
    }

    /**
     * The arguments go in the order max latitude, max longitude, min latitude, min longitude.
     */
    public LatLngBounds toLatLngBounds() {
        return LatLngBounds.from(
                maxX,
                maxY,
                minX,
                minY
        );
    }

    @Override
    public String toString() {
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        return String.format(Locale.US, "[%.6f, %.6f, %.6f, %.6f]", minX, maxX, minY, maxY);
    }
}
