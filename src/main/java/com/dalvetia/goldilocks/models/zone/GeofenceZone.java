package com.dalvetia.goldilocks.models.zone;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.PerimeterHelper;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.flight.BoundingBox;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.msg.PathPointsMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * Geofence that is either a circle (center plus radius) or a polygon from PolygonZone, selected by
 * circleMode.
 */
public class GeofenceZone extends PolygonZone {



    public interface ChangeListener {
        void onChange();
    }

    public static final Parcelable.Creator<GeofenceZone> CREATOR = new Parcelable.Creator<GeofenceZone>() {
        @Override
        public GeofenceZone createFromParcel(Parcel source) {
            return new GeofenceZone(source);
        }

        @Override
        public GeofenceZone[] newArray(int size) {
            return new GeofenceZone[size];
        }
    };

    private double radius;
    private GeoPosition center;
    private boolean circleMode = false;
    private boolean areaEnabled = false;
    private boolean heightEnabled = false;
    private double height = 0;
    private ChangeListener listener;

    public GeofenceZone(long id, boolean areaEnabled, boolean heightEnabled, boolean circleMode, double c_lat, double c_long, double radius, double height) {
        setId(id);
        center = new GeoPosition(c_lat, c_long);
        this.radius = radius;
        this.areaEnabled = areaEnabled;
        this.heightEnabled = heightEnabled;
        this.circleMode = circleMode;
        this.height = height;
        // Default instances are built without a creation log entry.
        if (id != Zone.defaultId)
            LogManager.getInstance().log(GeofenceZone.class.getSimpleName(), LogManager.LogCategory.UI
                    , "Geofence created id " + id + " - circlecenter " + c_lat + ";" + c_long +
                    " - radius " + radius + " - height " + height);
    }

    /**
     * Must read fields in the order writeToParcel writes them: PolygonZone data, radius, center,
     * areaEnabled, circleMode, heightEnabled, height.
     */
    public GeofenceZone(Parcel in) {
        super(in);
        radius = in.readDouble();
        center = in.readParcelable(GeoPosition.class.getClassLoader());
        areaEnabled = in.readInt() == 1;
        circleMode = in.readInt() == 1;
        heightEnabled = in.readInt() == 1;
        height = in.readDouble();
    }

    public GeofenceZone(GeofenceZone p) {
        super(p);
        this.radius = p.radius;
        // The copy shares the same center object, and the listener is not carried over.
        this.center = p.center;
        this.areaEnabled = p.areaEnabled;
        this.circleMode = p.circleMode;
        this.height = p.height;
        this.heightEnabled = p.heightEnabled;
        LogManager.getInstance().log(GeofenceZone.class.getSimpleName(), LogManager.LogCategory.UI
                , "Geofence created circlecenter " + center.getLatitude() + ";" + center.getLongitude() +
                " - radius " + radius + " - height " + height);
    }

    public static GeofenceZone createDefault() {
        return new GeofenceZone(Zone.defaultId, false, false, false, 0.0, 0.0, 1000.0, 100.0);
    }

    public static GeofenceZone createEnabledDefault() {
        return new GeofenceZone(Zone.defaultId, true, false, false, 0.0, 0.0, 1000.0, 100.0);
    }

    @Override
    public Zone copy() {
        return new GeofenceZone(this);
    }

    @Override
    public ZoneType getType() {
        return ZoneType.GEOFENCE_ZONE;
    }

    @Override
    public GeoPosition getCenter() {
        GeoPosition pos = super.getCenter();
        // Circle mode uses the stored center; polygon mode falls back to (0,0) when PolygonZone has
        // no center.
        if (circleMode)
            pos = center;
        else if (pos == null)
            pos = new GeoPosition(0, 0);
        return pos;
    }

    @Override
    public boolean isVisible() {
        return super.isVisible() && areaEnabled;
    }

    public double getRadius() {
        return radius;
    }

    /**
     * Returns the radius reduced by a 120 m margin, as used for the inner circle.
     *
     * @return the inner radius in meters
     * @see GeofenceZone#getInnerCircleVertices()
     */
    public double getInnerRadius() {
        // A radius under 120 m yields a negative value.
        return radius - 120.0;
    }

    public boolean isAreaEnabled() {
        return areaEnabled;
    }

    public boolean isHeightEnabled() {
        return heightEnabled;
    }

    public boolean isCircleMode() {
        return circleMode;
    }

    public double getHeight() {
        return height;
    }

    public boolean isCenterSet() {
        // A center at exactly (0,0) counts as unset.
        return getCenter().getLatitude() != 0 || getCenter().getLongitude() != 0;
    }

    /**
     * Check if each point is contained in the zone.
     */
    public boolean containsVertices(List<GeoPoint> points) {
        List<GeoPoint> vertices;
        // Circle mode checks against the inner circle, 120 m inside the radius, so points near the
        // edge fail.
        if (circleMode)
            vertices = getInnerCircleVertices();
        else
            vertices = getOffsetPoints();
        boolean result = true;
        for (GeoPoint point : points) {
            // Keeps checking the remaining points after a miss; only an elevator point near the
            // perimeter (its climbing circle could cross it) returns early. An empty list gives
            // true.
            result &= GeoUtils.isInsidePolygon(vertices, point.toCoordinate());
            if (point.isElevator() && PerimeterHelper.isNearPerimeter(point, vertices))
                return false;
        }
        return result;
    }

    public boolean containsPoints(List<GeoPosition> points) {
        List<GeoPoint> vertices;
        if (circleMode)
            vertices = getInnerCircleVertices();
        else
            vertices = getOffsetPoints();
        // An empty list gives true.
        boolean result = true;
        for (GeoPosition position : points) {
            result &= GeoUtils.isInsidePolygon(vertices, position);
        }
        return result;
    }

    public boolean containsBounds(BoundingBox area) {
        List<GeoPoint> vertices;
        if (circleMode)
            vertices = getInnerCircleVertices();
        else
            vertices = getOffsetPoints();
        GeoPosition p1 = new GeoPosition(area.getMaxX(), area.getMinY());
        GeoPosition p2 = new GeoPosition(area.getMaxX(), area.getMaxY());
        GeoPosition p3 = new GeoPosition(area.getMinX(), area.getMinY());
        GeoPosition p4 = new GeoPosition(area.getMinX(), area.getMaxY());
        // Only the four corners are tested, not the box edges.
        return GeoUtils.isInsidePolygon(vertices, p1) &&
                GeoUtils.isInsidePolygon(vertices, p2) &&
                GeoUtils.isInsidePolygon(vertices, p3) &&
                GeoUtils.isInsidePolygon(vertices, p4);
    }

    /**
     * Checks whether or not a point is contained within the zone.
     *
     * @param point the point to check
     * @return true if the point is contained within the zone, else false
     */
    @Override
    public boolean containsPoint(GeoPosition point) {
        List<GeoPoint> vertices;
        if (circleMode)
            vertices = getInnerCircleVertices();
        else
            vertices = getOffsetPoints();
        return GeoUtils.isInsidePolygon(vertices, point);
    }

    /**
     * Sets the radius and notifies the listener.
     */
    public void computeBuffer(double buffer) {
        this.radius = buffer;
        // Only this and setCenter notify the listener; the other setters do not.
        notifyListener();
    }

    public void setCenter(GeoPosition p) {
        this.center = p;
        notifyListener();
    }

    public void setAreaEnabled(boolean areaEnabled) {
        LogManager.getInstance().log(GeofenceZone.class.getSimpleName(), LogManager.LogCategory.UI
                , "Updating the geofence area enabled to " + areaEnabled);
        // Switching the area on from off forces circle mode, which clears any polygon points.
        // Switching it off keeps the current mode.
        if (!this.areaEnabled && areaEnabled)
            enableCircleMode();
        this.areaEnabled = areaEnabled;
    }

    public void setHeightEnabled(boolean heightEnabled) {
        LogManager.getInstance().log(GeofenceZone.class.getSimpleName(), LogManager.LogCategory.UI
                , "Updating the geofence height enabled to " + heightEnabled);
        this.heightEnabled = heightEnabled;
    }

    public void enableCircleMode() {
        LogManager.getInstance().log(GeofenceZone.class.getSimpleName(), LogManager.LogCategory.UI
                , "Set to circle mode");
        this.circleMode = true;
        clearPoints();
    }

    public void enablePolygonMode() {
        LogManager.getInstance().log(GeofenceZone.class.getSimpleName(), LogManager.LogCategory.UI
                , "Set to polygon mode");
        // Points cleared by enableCircleMode are not restored.
        this.circleMode = false;
    }

    public void setHeight(double height) {
        LogManager.getInstance().log(GeofenceZone.class.getSimpleName(), LogManager.LogCategory.UI
                , "Geofence height set to " + height + "m");
        this.height = height;
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    public List<PathPointsMsg> toMessages() {
        List<PathPointsMsg> msgList = new ArrayList<>();
        List<GeoPoint> points;
        if (circleMode)
            points = getCircleVertices();
        else
            points = getPoints();
        int size = points.size();
        int index = 0;
        PathPointsMsg currentMsg;
        PathPointsMsg.PathPoints payload;
        while (index < size) {
            currentMsg = new PathPointsMsg(1);
            payload = (PathPointsMsg.PathPoints) currentMsg.payload;
            // Every chunk carries the total count; receivers place points by indexFirstPoint.
            // Example: 32 circle vertices give 5 messages starting at 0, 7, 14, 21 and 28, the
            // last holding 4 points. No points gives an empty list.
            payload.numberOfPoints = size;
            payload.indexFirstPoint = index;
            // at most 7 points per message
            for (int i = 0; i < 7 && index < size; i++, index++) {
                payload.points.add(points.get(index));
            }
            msgList.add(currentMsg);
        }
        return msgList;
    }

    public void applyChunk(PathPointsMsg.PathPoints payload) {
        if (payload == null)
            return;
        // Chunks must arrive in order from index 0; a repeated, skipped or out-of-order chunk is
        // logged and dropped, leaving the points unchanged.
        if (payload.indexFirstPoint != pointCount()) {
            LogManager.getInstance().log(GeofenceZone.class.getSimpleName(), LogManager.LogCategory.ERROR
                    , "Unexpected message - bad index");
            return;
        }
        for (GeoPoint point : payload.points) {
            addPoint(point.toCoordinate());
        }
    }

    // ---- private methods ---- //

    /**
     * Compute a number of points surrounding a circle.
     *
     * @return a list of points currently located on a surrounding circle of the zone's radius
     */
    private List<GeoPoint> getCircleVertices() {
        // Metres divided by the WGS84 equatorial radius give the angle in radians; 1000 m gives
        // about 1.568e-4 rad.
        return circleVerticesAt(radius / 6378137);
    }

    /**
     * In circle mode, compute a number of points surrounding a circle with inner radius.
     *
     * @return a list of points currently located on a surrounding circle of the zone's inner radius
     * @see GeofenceZone#getInnerRadius()
     */
    private List<GeoPoint> getInnerCircleVertices() {
        // Same conversion after the 120 m margin; 1000 m gives 880 m, about 1.380e-4 rad.
        return circleVerticesAt((radius - 120.0) / 6378137);
    }

    /**
     * Get a list of points that are located in a surrounding circle of the center with angularDistance.
     *
     * @param angularDistance the angular distance of the circle, in radian
     * @return a list of points
     */
    private List<GeoPoint> circleVerticesAt(double angularDistance) {
        List<GeoPoint> res = new ArrayList<>();
        double c_lat = Math.toRadians(center.getLatitude());
        double c_lng = Math.toRadians(center.getLongitude());
        // compute points all around the center
        int pointsCount = 32;
        for (int i = 0; i < pointsCount; i++) {
            double cur_bearing = i * (2 * Math.PI) / pointsCount;
            GeoPosition pos = destinationPoint(angularDistance, c_lat, c_lng, cur_bearing);
            res.add(new GeoPoint(pos));
        }
        return res;
    }

    /**
     * Returns the destination point given the distance and bearing from a starting point.
     *
     * @param distance the angular distance to the destination, in radians
     * @param lat      latitude of the starting point, in radians
     * @param lng      longitude of the starting point, in radians
     * @param bearing  bearing from starting point, in radians
     * @return a GeoPosition of the destination point
     */
    private GeoPosition destinationPoint(double distance, double lat, double lng, double bearing) {
        // Great-circle destination on a sphere; inputs and intermediates are in radians, converted
        // back to degrees only for the result.
        double b_lat = Math.asin(Math.sin(lat) * Math.cos(distance)
                + Math.cos(lat) * Math.sin(distance) * Math.cos(bearing));
        double b_lng = lng + Math.atan2(Math.sin(bearing) * Math.sin(distance) * Math.cos(lat),
                Math.cos(distance) - Math.sin(lat) * Math.sin(b_lat));
        return new GeoPosition(Math.toDegrees(b_lat), Math.toDegrees(b_lng));
    }

    private void notifyListener() {
        if (listener != null)
            listener.onChange();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(radius);
        // The order here must match the parcel constructor.
        dest.writeParcelable(center, 0);
        dest.writeInt(areaEnabled ? 1 : 0);
        dest.writeInt(circleMode ? 1 : 0);
        dest.writeInt(heightEnabled ? 1 : 0);
        dest.writeDouble(height);
    }
}
