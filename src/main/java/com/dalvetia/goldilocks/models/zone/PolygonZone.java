package com.dalvetia.goldilocks.models.zone;

import android.graphics.PointF;
import android.os.Parcel;

import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.flight.BoundingBox;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.libkml.elements.KmlLinearRing;
import com.dalvetia.libkml.elements.KmlPolygon;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Zone outlined by an ordered list of points with no repeated closing point. The point and offset
 * lists are guarded by lock; no-fly and geofence zones also keep a buffered offset outline built
 * from the points.
 */
public abstract class PolygonZone extends Zone{

    // Buffer distance applied to the offset geometry of no-fly and geofence zones
    protected final double snapTolerance = 0.12;
    /**
     * Each instance creates its own lock, so copies and parcelled instances never share one.
     */
    protected final Object lock;
    protected final List<GeoPoint> points;
    private double offsetDistance;
    private final List<GeoPoint> offsetPoints;
    /**
     * -1 means nothing is selected. Any value outside 0..pointCount()-1 is treated the same way by
     * isSelectedValid().
     */
    private int selectedIndex = -1;
    // This is to record a point delete action for undo
    private GeoPoint removedPoint;
    /**
     * Only meaningful while removedPoint is non-null.
     */
    private int removedIndex;
    /**
     * Position of the selected point before the last move. Reset to 0 when that move is reverted.
     */
    private double previousLat;
    private double previousLng;


    public PolygonZone() {
        this.points = new ArrayList<>();
        this.offsetPoints = new ArrayList<>();
        this.offsetDistance = 0d;
        this.previousLat = 0d;
        this.previousLng = 0d;
        this.removedPoint = null;
        this.removedIndex = 0;
        this.lock = new Object();
    }

    /**
     * Unmarshall values from a parcel.
     *
     * @param in The parcel.
     */
    protected PolygonZone(Parcel in) {
        super(in);
        this.points = new ArrayList<>();
        this.offsetPoints = new ArrayList<>();
        this.offsetDistance = 0d;
        this.previousLat = 0d;
        this.previousLng = 0d;
        this.removedPoint = null;
        this.removedIndex = 0;
        this.lock = new Object();
        // Read order must match writeToParcel: point count, each point, then the selected index.
        synchronized (lock) {
            int count = in.readInt();
            points.clear();
            for (int i = 0; i < count; i++) {
                points.add(in.readParcelable(GeoPoint.class.getClassLoader()));
            }
            this.selectedIndex = in.readInt();
        }
    }

    /**
     * Initializes a new PolygonZone based on another PolygonZone
     *
     * @param src PolygonZone to copy.
     */
    public PolygonZone(PolygonZone src) {
        super(src);
        this.points = new ArrayList<>();
        this.offsetPoints = new ArrayList<>();
        this.offsetDistance = 0d;
        this.previousLat = 0d;
        this.previousLng = 0d;
        this.removedPoint = null;
        this.removedIndex = 0;
        this.lock = new Object();
        selectedIndex = src.selectedIndex;
        // Points are copied one by one so edits to this zone never move the source's points. The
        // offset outline is not copied and stays empty until updateOffset() runs.
        for (GeoPoint srcPoint : src.points) {
            this.points.add(new GeoPoint(srcPoint));
        }
    }

    /**
     * Create a new PolygonZone from a KML polygon element.
     *
     * @param source KmlPolygon describing the zone.
     */
    public PolygonZone(KmlPolygon source) {
        this();
        if (source == null) {
            throw new NullPointerException();
        }
        setName(source.getName());
        // Only the outer boundary is read; inner rings are ignored.
        KmlLinearRing ring = source.getOuterBoundary().getLinearRing();

        // KML rings repeat the first coordinate at the end. Returning on the last index drops only
        // that duplicate, and only on an exact double match. The i != 0 check keeps points.get(0)
        // from running on an empty list.
        for (int i = 0; i < ring.getPointCount(); i++) {
            // Skip the closing point when it repeats the first one
            if (i != 0 && i == ring.getPointCount() - 1 && this.points.get(0).getLng() == ring.getCoordinate(i).getLongitude() && this.points.get(0).getLat() == ring.getCoordinate(i).getLatitude()) {
                return;
            } else {
                this.points.add(new GeoPoint(ring.getCoordinate(i).getLatitude(), ring.getCoordinate(i).getLongitude()));
            }
        }
    }

    /**
     * Create a PolygonZone from a List of points
     *
     * @param points List of points which describe the zone.
     */
    public PolygonZone(List<GeoPoint> points) {
        this();
        // The given GeoPoint objects are stored by reference, so later changes to them reshape
        // this zone.
        this.points.addAll(points);
    }


    @Override
    public boolean isRenderable() {
        // Three points are the minimum that enclose an area.
        return points.size() > 2;
    }

    @Override
    public GeoPosition getCenter() {
        return getCentroid();
    }

    /**
     * Return the number of points which define a Zone.
     *
     * @return The number of points in the zone.
     */
    public int pointCount() {
        return points.size();
    }

    /**
     * Return the number of points which define a Zone's offset geometry.
     *
     * @return The number of offset points in the zone.
     */
    public int offsetPointCount() {
        return offsetPoints.size();
    }

    /**
     * Get a copy of the zone point indexed.
     *
     * @param index Point to return where 0..points.length-1.
     * @return clone of the requested point.
     */
    public GeoPoint getPoint(int index) {
        synchronized (lock) {
            // A fresh GeoPoint is returned, so callers cannot move the stored point through it.
            return new GeoPoint(points.get(index).getLat(), points.get(index).getLng(), points.get(index).getAlt());
        }
    }

    /**
     * Return the centroid of the Zone.
     *
     * @return GeoPosition of the Zone.
     */
    private GeoPosition getCentroid() {
        // An empty zone has no centroid, so getCenter() can return null.
        if (this.points.isEmpty()) {
            return null;
        }
        List<GeoPoint> points = new ArrayList<GeoPoint>(getPoints());
        List<com.dalvetia.goldilocks.models.flight.GeoPosition> gps_pos = new ArrayList<com.dalvetia.goldilocks.models.flight.GeoPosition>();
        for (GeoPoint geoPoint : points) {
            gps_pos.add(geoPoint.toCoordinate());
        }
        return GeoUtils.centroid(gps_pos);
    }

    /**
     * Add a new point after the selected point, or at the end of the point list
     * if no point is selected. The new point becomes the selected one.
     *
     * @param coordinate GeoPosition to add to the list of points.
     */
    public void addPoint(GeoPosition coordinate) {
        synchronized (lock) {
            if (coordinate == null) {
                return;
            }
            // The new point goes right after the selection and becomes the selection. For example,
            // with [A,B,C] and B selected, adding D gives [A,B,D,C] with index 2 selected.
            // Altitude is not taken from the position.
            if (isSelectedValid()) {
                points.add(selectedIndex + 1, new GeoPoint(coordinate.getLatitude(), coordinate.getLongitude()));
                this.selectedIndex++;
            } else {
                points.add(new GeoPoint(coordinate.getLatitude(), coordinate.getLongitude()));
                this.selectedIndex = points.size() - 1;
            }
        }
    }

    /**
     * Enable adjustment of the selected point on the Zone.
     *
     * @param geoPosition Position of new point.
     * @return true if point was adjusted, false otherwise.
     */
    public boolean moveSelectedPoint(GeoPosition geoPosition, boolean updating) {
        // The move is kept while updating, or when isSelfIntersecting() finds no intersection.
        // Otherwise the point goes back to its saved position. isSelfIntersecting() reacquires the
        // same lock, which Java monitors allow.
        synchronized (lock) {
            if ((geoPosition == null) || (!isSelectedValid())) {
                return false;
            }
            // The old position is saved before it is overwritten so it can be restored below.
            previousLat = points.get(selectedIndex).getLat();
            previousLng = points.get(selectedIndex).getLng();
            points.get(selectedIndex).setLat(geoPosition.getLatitude());
            points.get(selectedIndex).setLng(geoPosition.getLongitude());
            if ((updating) || (!isSelfIntersecting())) {
                return true;
            } else {
                points.get(selectedIndex).setLat(this.previousLat);
                points.get(selectedIndex).setLng(this.previousLng);
                previousLat = 0d;
                previousLng = 0d;
                return false;
            }
        }
    }

    /**
     * Set the selected point on the Zone.
     *
     * @param index New selected point (0..n-1).
     */
    public void setSelectedIndex(int index) {
        // No range check and no lock; an out-of-range index simply means no selection.
        this.selectedIndex = index;
    }

    /**
     * Get the selected point on the Zone.
     *
     * @return Index of selected point (0..n-1).
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Remove the selected point from the Zone.
     */
    public void removeSelectedPoint() {
        synchronized (lock) {
            if (this.isSelectedValid()) {
                // The selection moves to the previous point, and removing index 0 wraps it to the
                // last point. For example, with [A,B,C] and index 0 selected, removal leaves [B,C]
                // with index 1 (C) selected. Removing the only point leaves -1.
                this.removedPoint = this.points.get(this.selectedIndex);
                this.removedIndex = this.selectedIndex;
                this.points.remove(selectedIndex);
                this.selectedIndex--;
                if (this.selectedIndex < 0 && this.points.size() > 0) {
                    this.selectedIndex = this.points.size() - 1;
                }
            } else {
                this.removedPoint = null;
            }
        }
    }


    /**
     * Returns the area of the polygon in square meters.
     *
     * @return The area of the polygon in square meters
     */
    public float getArea() {
        // Shoelace formula on a flat projection centred on the first point. 111319.49 is taken as
        // metres per degree of latitude, and longitude is scaled by cos(lat). At 60° latitude, 1°
        // of longitude gives about 55660 m.
        List<GeoPoint> points = getPoints();
        int count = points.size();
        if (count < 3) {
            return 0;
        }

        // pick first anchor and calculate the scale to convert degrees to meters
        GeoPoint anchor = points.get(0);
        float scale = (float) Math.cos(Math.toRadians(anchor.getLat())) * 111319.49F; // meters/degree

        // collect points in x,y coordinate pairs in meters relative to anchor
        List<float[]> screenPoints = new ArrayList<float[]>(points.size());
        for (int i = 0; i < points.size(); i++) {
            GeoPoint p = points.get(i);
            screenPoints.add(new float[]{
                    (float) (p.getLng() - anchor.getLng()) * scale,
                    (float) (p.getLat() - anchor.getLat()) * 111319.49F
            });
        }

        // The first point maps to (0,0), so every edge touching it adds x·0 − 0·y = 0. Stopping
        // before the last-to-first edge therefore loses nothing, and j never wraps.
        float area = 0;
        for (int i = 0; i < screenPoints.size() - 1; i++) {
            int j = (i == screenPoints.size() - 1) ? 0 : i + 1;
            area += screenPoints.get(i)[0] * screenPoints.get(j)[1] - screenPoints.get(j)[0] * screenPoints.get(i)[1];
        }
        // abs() makes the result the same for clockwise and counter-clockwise point order.
        return Math.abs(area * 0.5F);
    }

    /**
     * Return the Point list as an array.
     *
     * @return PolygonZone as an Array.
     */
    public GeoPoint[] toArray() {
        // The array holds the stored GeoPoint objects themselves, so changing them reshapes the
        // zone.
        synchronized (lock) {
            GeoPoint[] pointsArray = new GeoPoint[this.points.size()];
            int i = 0;
            for (GeoPoint point : this.points) {
                pointsArray[i++] = point;
            }
            return pointsArray;
        }
    }

    /**
     * Returns a copy of the list of points comprising the PolygonZone.
     *
     * @return Zone points as a List.
     */
    public List<GeoPoint> getPoints() {
        synchronized (lock) {
            // The list is a new unmodifiable one, but its elements are the same GeoPoint objects
            // as the zone's own.
            return Collections.unmodifiableList(new ArrayList<GeoPoint>(this.points));
        }
    }

    /**
     * Returns a copy of the list of points comprising the Zone's offset geometry.
     *
     * @return Zone points as a List.
     */
    public List<GeoPoint> getOffsetPoints() {
        synchronized (lock) {
            return Collections.unmodifiableList(new ArrayList<GeoPoint>(this.offsetPoints));
        }
    }

    /**
     * Clears the point list, effectively un-defining the Zone.
     */
    public void clearPoints() {
        synchronized (lock) {
            // selectedIndex is not reset, but it falls out of range and so reads as no selection.
            this.points.clear();
        }
    }

    /**
     * Identifies if a point is contained within the PolygonZone.
     *
     * @param other Zone point to compare.
     * @return true if the point is contained, false otherwise
     */
    public boolean containsPoint(GeoPosition other) {
        return GeoUtils.isInsidePolygon(getPoints(), other);
    }

    @Override
    public BoundingBox getFootprint() {
        return new BoundingBox(getPoints());
    }

    /**
     * Replaces every point with the four corners in this order. A null argument leaves the zone
     * empty.
     */
    public void setBounds(BoundingBox bounds) {
        synchronized (lock) {
            points.clear();
            if (bounds != null) {
                points.add(new GeoPoint(bounds.getMaxX(), bounds.getMinY()));
                points.add(new GeoPoint(bounds.getMaxX(), bounds.getMaxY()));
                points.add(new GeoPoint(bounds.getMinX(), bounds.getMaxY()));
                points.add(new GeoPoint(bounds.getMinX(), bounds.getMinY()));
            }
        }
    }


    /**
     * Update the offset distance of the polygon buffer and recompute the offset geometry.
     * Zones that are neither no-fly nor geofence zones get no offset geometry.
     */
    public void updateOffset() {
        // computeBuffer treats the distance as km, so no-fly zones grow outward by 0.12 km and
        // geofences shrink inward by the same amount. Other zone types return before their
        // existing offset points are touched.
        if (this instanceof NoFlyZone) {
            this.offsetDistance = this.snapTolerance;
        } else if (this instanceof GeofenceZone) {
            this.offsetDistance = -this.snapTolerance;
        } else {
            this.offsetDistance = 0d;
            return;
        }

        synchronized (lock) {
            this.offsetPoints.clear();
            this.offsetPoints.addAll(computeBuffer(this.offsetDistance));
        }
    }


    /**
     * Return a buffer representing the polygon expanded / contracted.
     *
     * @param distance buffer size in KM
     */
    public List<GeoPoint> buffer(double distance) {
        return computeBuffer(distance);
    }


    /**
     * Calculate a buffer representing the polygon expanded / contracted.
     *
     * @param distance buffer size in KM
     */
    private List<GeoPoint> computeBuffer(double distance) {
        // Fewer than three points give an empty list.
        if (pointCount() > 2) {

            List<GeoPoint> bufferList = new ArrayList<GeoPoint>();

            GeometryFactory offsetGeom = new GeometryFactory();

            List<GeoPoint> currentPoints = getPoints();
            // One extra slot holds the closing coordinate. (0,0) equals the first point after
            // projection, so the sequence ends where it started.
            Coordinate[] coords = new Coordinate[currentPoints.size() + 1];

            // Populate each coordinate of polygon relative to the first point, in degrees
            double deltaX;
            double deltaY;
            for (int n = 0; n < currentPoints.size(); n++) {
                GeoPoint currentPoint = currentPoints.get(n);
                // Local projection in degrees: x = Δlng·cos(lat0), y = Δlat. The loop below
                // applies the inverse.
                deltaX = (currentPoint.getLng() - currentPoints.get(0).getLng()) * Math.cos(Math.toRadians(currentPoints.get(0).getLat()));
                deltaY = currentPoint.getLat() - currentPoints.get(0).getLat();
                coords[n] = new Coordinate(deltaX, deltaY);

            }
            coords[currentPoints.size()] = new Coordinate(0, 0);

            // Calculate shape with added buffer, converting the distance from km to degrees
            Coordinate[] geomCoordinates = offsetGeom.createPolygon(coords).buffer(distance / 6371.0 * 57.29577951308232).getCoordinates();

            // Parse the new geometry
            for (Coordinate coordinate : geomCoordinates) {
                double Lng = coordinate.x / Math.cos(Math.toRadians(currentPoints.get(0).getLat())) + currentPoints.get(0).getLng();
                double Lat = coordinate.y + currentPoints.get(0).getLat();
                bufferList.add(new GeoPoint(Lat, Lng));
            }
            return bufferList;
        }
        return new ArrayList<>();
    }


    /**
     * Checks whether the Polygon or its offset geometry intersects itself
     *
     * @return true if an intersection was found, false otherwise
     */
    public boolean isSelfIntersecting() {

        // Returns true when an intersection is found and false when the outline is clear.
        List<GeoPoint> constraintPoints = getPoints();

        if (!hasIntersection(constraintPoints, constraintPoints, false)) {

            // Only offset if necessary
            if (this.offsetDistance == 0d) {
                return false;
            }
            updateOffset();
            List<GeoPoint> testedPoints = new ArrayList<GeoPoint>();
            synchronized (lock) {

                if (offsetPointCount() < 3) {
                    return false;
                }
                // ignore redundant last point
                testedPoints.addAll(this.offsetPoints);
                // hasIntersection wraps from the last point to the first itself, so keeping the
                // closing copy would add a zero-length edge.
                testedPoints.remove(testedPoints.size() - 1);
            }

            // A positive offset is tested against the original outline, a negative one against itself
            if (this.offsetDistance > 0) {
                // The index-based skipping of shared edges would be meaningless across two
                // different lists, so it is turned off here.
                return hasIntersection(testedPoints, constraintPoints, true);
            } else {
                return hasIntersection(testedPoints, testedPoints, false);
            }
        }
        return true;
    }

    /**
     * Return true if a Zone point has been previously selected.
     *
     * @return true if selection valid, false otherwise.
     */
    protected boolean isSelectedValid() {
        int index = this.selectedIndex;
        return (index >= 0 && index < pointCount());
    }


    /**
     * Checks for intersection between the edges of two point lists
     *
     * @return true if an edge of testedPoints intersects an edge of constraints, false otherwise
     */
    private boolean hasIntersection(List<GeoPoint> testedPoints, List<GeoPoint> constraints, boolean colinearOK) {

        if (testedPoints == null) {
            return false;
        }

        // It's impossible to self-intersect a triangle
        if (pointCount() > 3) {

            for (int i = 0; i < testedPoints.size(); i++) {
                // Construct lines from each point and the next one, wrapping around at the end
                int j = ((i + 1) > (testedPoints.size() - 1)) ? 0 : (i + 1);

                for (int k = 0; k < constraints.size(); k++) {
                    int l = ((k + 1) > (constraints.size() - 1)) ? 0 : (k + 1);

                    // Adjacent edges always meet at a shared vertex, so they would always be
                    // reported as crossing. This also skips comparing an edge with itself.
                    if (!colinearOK && (i == k || i == l || j == k || j == l)) {
                        // skip edges sharing a point
                        continue;
                    }

                    // Coordinates are narrowed to float for the PointF-based intersection test.
                    PointF firstA = new PointF((float) testedPoints.get(i).getLng(), (float) testedPoints.get(i).getLat());
                    PointF firstB = new PointF((float) testedPoints.get(j).getLng(), (float) testedPoints.get(j).getLat());
                    PointF secondA = new PointF((float) constraints.get(k).getLng(), (float) constraints.get(k).getLat());
                    PointF secondB = new PointF((float) constraints.get(l).getLng(), (float) constraints.get(l).getLat());

                    // A shared start point counts as an intersection
                    if (firstA.x == secondA.x && firstA.y == secondA.y) {
                        return true;
                    }

                    if (GeoUtils.intersection(firstA, firstB, secondA, secondB) != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Overrides ------------------------------------------------------------------------------- //

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // Write order must match the Parcel constructor.
        synchronized (lock) {
            parcel.writeInt(pointCount());
            for (GeoPoint p : points) {
                parcel.writeParcelable(p, i);
            }
            parcel.writeInt(selectedIndex);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public abstract ZoneType getType();

    public static class PolygonRef {
        public final PolygonZone polygon;

        public PolygonRef(PolygonZone polygon) {
            this.polygon = polygon;
        }
    }

    public static class PolygonHolder {
        public final PolygonZone polygon;

        public PolygonHolder(PolygonZone polygon) {
            this.polygon = polygon;
        }
    }

}
