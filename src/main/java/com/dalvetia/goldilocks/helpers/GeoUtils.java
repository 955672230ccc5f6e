package com.dalvetia.goldilocks.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.PreferenceManager;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.activities.BaseActivity;
import com.dalvetia.goldilocks.comm.CommLinkManager;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.camera.CtuModel;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.gis.DemManager;
import com.dalvetia.goldilocks.models.gis.DigitalElevationModel;
import com.dalvetia.goldilocks.models.msg.ModemInfo;
import com.dalvetia.goldilocks.models.profile.FlightTelemetry;
import com.dalvetia.goldilocks.models.session.PartCatalog;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.models.zone.CoverZone;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.ui.home.about.releasenotes.ReleaseNotesPathModel;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mapbox.geojson.Point;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.operation.polygonize.Polygonizer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers: geo maths on GeoPosition/GeoPoint (headings, offsets in metres, distances,
 * point-in-polygon, polygon splitting, elevator checks), a few Android UI helpers (dp, theme
 * colours, tinting, keyboard, toasts, settings screens) and the build switches of the app.
 *
 * <p>Conventions of the geo helpers: a <em>heading</em> or <em>bearing</em> is a compass angle in
 * degrees, clockwise from north. Offsets and distances use the project's flat-earth scale of
 * 111319.49 m per degree (2&pi; &times; 6378137 / 360, the same as GeoPoint.distanceTo and
 * FlightPathPlanner), with longitude shrunk by the cosine of the latitude. That is exact enough
 * for the few hundred metres a survey zone spans and keeps the helpers consistent with the rest of
 * the code.
 */
public final class GeoUtils {

    private static final String TAG = "GeoUtils";

    /** Metres per degree of latitude (and of longitude on the equator). */
    private static final double METERS_PER_DEGREE = 111319.49;
    /** WGS-84 equatorial radius, the radius GeoPosition.distanceTo uses. */
    private static final double EARTH_RADIUS = 6378137.0;
    /** Value DigitalElevationModel.elevationAt returns where no DEM covers the point. */
    private static final double NO_ELEVATION = -32768.0;
    /** A position closer than this to an outline lies on it (waypoints are computed, not exact). */
    private static final double ON_PATH_TOLERANCE = 1.0;
    /** Vertices of a drawn circle: one every 5 degrees. */
    private static final int CIRCLE_STEPS = 72;

    // Build switches. They are fixed here rather than read from settings so that no user or
    // configuration can turn a check off: every check stays in force and the production servers
    // are used.
    private static final boolean VERSION_CHECK_SKIPPED = false;
    private static final boolean COMPATIBILITY_CHECK_SKIPPED = false;
    private static final boolean LINK_FIRMWARE_DISABLED = false;
    private static final boolean TEST_MODE = false;
    private static final boolean TEST_SERVER = false;

    private GeoUtils() {
    }

    // ============================================================================================
    // Headings and angles
    // ============================================================================================

    /**
     * Brings any angle into [0, 360). For example -90 gives 270 and 725 gives 5.
     */
    public static float normalizeHeading(float heading) {
        float result = heading % 360f;
        if (result < 0) {
            result += 360f;
        }
        // A tiny negative angle rounds up to exactly 360 once 360 is added.
        return result >= 360f ? result - 360f : result;
    }

    /**
     * True when two headings are at most {@code tolerance} degrees apart, going the short way
     * round: 350 and 10 are 20 degrees apart.
     */
    public static boolean isWithinAngle(float heading1, float heading2, float tolerance) {
        float difference = normalizeHeading(heading1 - heading2);
        return Math.min(difference, 360f - difference) <= tolerance;
    }

    /**
     * Heading as shown to the user: whole degrees in [0, 359].
     */
    public static int toDisplayHeading(float heading) {
        return Math.round(normalizeHeading(heading)) % 360;
    }

    /**
     * Heading that turns a rotation handle from one screen point toward another, with north up and
     * screen y growing downwards. The map editors draw a zone's rotation handle at heading - 90
     * (HandlePoint), so this is the compass bearing on screen plus 90: a point straight above gives
     * 90 and a point to the right gives 180, which puts the dragged handle under the finger.
     */
    public static float bearing(PointF from, PointF to) {
        double degrees = Math.toDegrees(Math.atan2(to.x - from.x, from.y - to.y)) + 90;
        return normalizeHeading((float) degrees);
    }

    /**
     * Straight-line distance in pixels between two screen points.
     */
    public static float pixelDistance(PointF first, PointF second) {
        return (float) Math.hypot(second.x - first.x, second.y - first.y);
    }

    /**
     * Compass heading from one point to another, in [0, 360).
     */
    public static double getHeading(GeoPoint from, GeoPoint to) {
        double east = metersEast(from.getLng(), to.getLng(), from.getLat());
        double north = (to.getLat() - from.getLat()) * METERS_PER_DEGREE;
        return normalizeHeading((float) Math.toDegrees(Math.atan2(east, north)));
    }

    /**
     * Direction of the segment from {@code from} to {@code to} as a trigonometric angle: degrees
     * counter-clockwise from east, in (-180, 180]. {@code 90 - bearingBetween(a, b)} is therefore
     * the compass bearing from a to b, which is how SegmentSplitter moves an endpoint along its
     * segment.
     */
    public static double bearingBetween(GeoPosition from, GeoPosition to) {
        double east = metersEast(from.getLongitude(), to.getLongitude(), from.getLatitude());
        double north = (to.getLatitude() - from.getLatitude()) * METERS_PER_DEGREE;
        return Math.toDegrees(Math.atan2(north, east));
    }

    // ============================================================================================
    // Offsets and distances in metres
    // ============================================================================================

    /**
     * Degrees of latitude spanned by a north-south distance in metres.
     */
    public static double metersToLatitude(double meters) {
        return meters / METERS_PER_DEGREE;
    }

    /**
     * Degrees of longitude spanned by an east-west distance in metres at the given latitude.
     */
    public static double metersToLongitude(double meters, double latitude) {
        return meters / (METERS_PER_DEGREE * Math.cos(Math.toRadians(latitude)));
    }

    /**
     * Position {@code distance} metres from {@code origin} along the compass {@code bearing}. The
     * altitude is kept. A negative distance goes the opposite way.
     */
    public static GeoPosition offsetPosition(GeoPosition origin, double distance, double bearing) {
        double radians = Math.toRadians(bearing);
        return offsetByMeters(origin, distance * Math.sin(radians), distance * Math.cos(radians));
    }

    /**
     * Position in a frame turned to {@code heading}: {@code forward} metres along the heading and
     * {@code right} metres to its right (heading + 90). Negative values go backwards or left. The
     * altitude is kept.
     */
    public static GeoPosition offsetPosition(GeoPosition origin, double forward, double right, double heading) {
        double radians = Math.toRadians(heading);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        // Forward unit vector (east, north) = (sin, cos); right unit vector = (cos, -sin).
        return offsetByMeters(origin, forward * sin + right * cos, forward * cos - right * sin);
    }

    /**
     * Great-circle distance in metres between two latitude/longitude pairs (haversine, on the
     * radius GeoPosition.distanceTo uses).
     */
    public static double distanceBetween(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLat = Math.toRadians(latitude2 - latitude1);
        double dLon = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Shortest distance in metres from {@code point} to the segment {@code from}-{@code to}: to
     * the nearest end when the foot of the perpendicular falls outside the segment.
     */
    public static double distanceToSegment(GeoPoint from, GeoPoint to, GeoPoint point) {
        // Flat frame in metres centred on the point.
        double ax = metersEast(point.getLng(), from.getLng(), point.getLat());
        double ay = (from.getLat() - point.getLat()) * METERS_PER_DEGREE;
        double bx = metersEast(point.getLng(), to.getLng(), point.getLat());
        double by = (to.getLat() - point.getLat()) * METERS_PER_DEGREE;
        double dx = bx - ax;
        double dy = by - ay;
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : -(ax * dx + ay * dy) / lengthSquared;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(ax + t * dx, ay + t * dy);
    }

    /**
     * Closed outline of a circle of {@code radius} metres around {@code center}, ready for a
     * GeoJSON LineString: the first point is repeated at the end.
     */
    public static List<Point> circlePoints(GeoPosition center, double radius) {
        List<Point> points = new ArrayList<>(CIRCLE_STEPS + 1);
        for (int i = 0; i < CIRCLE_STEPS; i++) {
            points.add(offsetPosition(center, radius, 360.0 * i / CIRCLE_STEPS).toPoint());
        }
        points.add(points.get(0));
        return points;
    }

    /**
     * Centre of a set of positions: the area centroid when they outline a polygon, otherwise (one
     * or two positions, or points on a line) their average. The altitude is the average altitude.
     *
     * @return null for an empty list
     */
    public static GeoPosition centroid(List<GeoPosition> positions) {
        if (positions == null || positions.isEmpty()) {
            return null;
        }
        // Relative to the first position, so the products stay small. Centroids survive the
        // affine lat/lon scaling, so degrees can be used directly.
        GeoPosition origin = positions.get(0);
        double sumX = 0;
        double sumY = 0;
        double sumAlt = 0;
        double area2 = 0;
        double cx = 0;
        double cy = 0;
        int n = positions.size();
        for (int i = 0; i < n; i++) {
            GeoPosition p = positions.get(i);
            GeoPosition q = positions.get((i + 1) % n);
            double x1 = p.getLongitude() - origin.getLongitude();
            double y1 = p.getLatitude() - origin.getLatitude();
            double x2 = q.getLongitude() - origin.getLongitude();
            double y2 = q.getLatitude() - origin.getLatitude();
            double cross = x1 * y2 - x2 * y1;
            area2 += cross;
            cx += (x1 + x2) * cross;
            cy += (y1 + y2) * cross;
            sumX += x1;
            sumY += y1;
            sumAlt += p.getAltitude();
        }
        double x;
        double y;
        // About 1 m² and below: no usable area, use the average.
        if (n < 3 || Math.abs(area2) < 1e-10) {
            x = sumX / n;
            y = sumY / n;
        } else {
            x = cx / (3 * area2);
            y = cy / (3 * area2);
        }
        return new GeoPosition(origin.getLatitude() + y, origin.getLongitude() + x, sumAlt / n);
    }

    // ============================================================================================
    // Polygons
    // ============================================================================================

    /**
     * Point-in-polygon test (even-odd rule) on an outline given as positions. The outline is
     * closed implicitly; fewer than three vertices contain nothing.
     */
    public static boolean isInsideRing(List<GeoPosition> ring, GeoPosition position) {
        int n = ring.size();
        if (n < 3) {
            return false;
        }
        double px = position.getLongitude();
        double py = position.getLatitude();
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = ring.get(i).getLongitude();
            double yi = ring.get(i).getLatitude();
            double xj = ring.get(j).getLongitude();
            double yj = ring.get(j).getLatitude();
            // Counts the edges a ray going east from the point crosses.
            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Point-in-polygon test on an outline given as zone points; see
     * {@link #isInsideRing(List, GeoPosition)}.
     */
    public static boolean isInsidePolygon(List<GeoPoint> polygon, GeoPosition position) {
        return isInsideRing(GeoPoint.toCoordinates(polygon), position);
    }

    /**
     * True when the segment {@code start}-{@code end} meets an edge of the closed outline,
     * touching included. A segment wholly inside or wholly outside does not cross it.
     */
    public static boolean crossesPolygon(List<GeoPoint> polygon, GeoPoint start, GeoPoint end) {
        int n = polygon.size();
        if (n < 2) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            GeoPoint a = polygon.get(i);
            GeoPoint b = polygon.get((i + 1) % n);
            // Crossing is kept by the affine lat/lon scaling, so degrees are used directly.
            if (segmentsIntersect(start.getLng(), start.getLat(), end.getLng(), end.getLat(),
                    a.getLng(), a.getLat(), b.getLng(), b.getLat())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the segment {@code start}-{@code end} passes over the region: it crosses the
     * outline or lies inside it.
     */
    public static boolean isBetween(List<GeoPoint> region, GeoPoint start, GeoPoint end) {
        if (crossesPolygon(region, start, end)) {
            return true;
        }
        GeoPosition middle = new GeoPosition((start.getLat() + end.getLat()) / 2, (start.getLng() + end.getLng()) / 2);
        return isInsidePolygon(region, middle);
    }

    /**
     * True when the position lies on the closed outline, within {@value #ON_PATH_TOLERANCE} m.
     */
    public static boolean isOnPath(List<GeoPoint> outline, GeoPosition position) {
        int n = outline.size();
        GeoPoint point = new GeoPoint(position);
        for (int i = 0; i < n; i++) {
            if (distanceToSegment(outline.get(i), outline.get((i + 1) % n), point) <= ON_PATH_TOLERANCE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Side of the line through a and b (directed from a to b) on which a position lies: 1 on the
     * left, -1 on the right, 0 on the line.
     */
    public static int sideOf(GeoPosition a, GeoPosition b, GeoPosition position) {
        double bx = metersEast(a.getLongitude(), b.getLongitude(), a.getLatitude());
        double by = (b.getLatitude() - a.getLatitude()) * METERS_PER_DEGREE;
        double px = metersEast(a.getLongitude(), position.getLongitude(), a.getLatitude());
        double py = (position.getLatitude() - a.getLatitude()) * METERS_PER_DEGREE;
        return (int) Math.signum(bx * py - by * px);
    }

    /**
     * Cuts a region along the straight line through a and b (extended past the region on both
     * sides). Each piece is a CoverZone carrying the region's name and flags. A line that misses
     * the region gives a single piece with the whole outline.
     */
    public static List<PolygonZone> splitByLine(PolygonZone region, GeoPosition a, GeoPosition b) {
        List<GeoPoint> outline = region.getPoints();
        List<PolygonZone> pieces = new ArrayList<>();
        if (outline.size() < 3) {
            pieces.add(new CoverZone(region));
            return pieces;
        }
        // Flat frame in metres anchored at the first vertex, as PolygonZone.computeBuffer does.
        final double lat0 = outline.get(0).getLat();
        final double lng0 = outline.get(0).getLng();
        GeometryFactory factory = new GeometryFactory();
        Coordinate[] ring = new Coordinate[outline.size() + 1];
        for (int i = 0; i < outline.size(); i++) {
            ring[i] = toLocal(outline.get(i).getLat(), outline.get(i).getLng(), lat0, lng0);
        }
        ring[outline.size()] = new Coordinate(ring[0]);
        Polygon polygon = factory.createPolygon(factory.createLinearRing(ring), null);

        Coordinate start = toLocal(a.getLatitude(), a.getLongitude(), lat0, lng0);
        Coordinate end = toLocal(b.getLatitude(), b.getLongitude(), lat0, lng0);
        double length = start.distance(end);
        if (length == 0) {
            pieces.add(new CoverZone(region));
            return pieces;
        }
        // Long enough to run through the whole region from wherever a and b are.
        double reach = polygon.getEnvelopeInternal().getWidth() + polygon.getEnvelopeInternal().getHeight()
                + start.distance(polygon.getEnvelopeInternal().centre()) + length;
        double ux = (end.x - start.x) / length;
        double uy = (end.y - start.y) / length;
        LineString cut = factory.createLineString(new Coordinate[]{
                new Coordinate(start.x - ux * reach, start.y - uy * reach),
                new Coordinate(end.x + ux * reach, end.y + uy * reach)});

        // Node the outline with the cut, then rebuild the faces; faces outside the region (none
        // for a simple outline) are dropped.
        Polygonizer polygonizer = new Polygonizer();
        polygonizer.add(polygon.getExteriorRing().union(cut));
        @SuppressWarnings("unchecked")
        Collection<Polygon> faces = polygonizer.getPolygons();
        for (Polygon face : faces) {
            if (!polygon.contains(face.getInteriorPoint())) {
                continue;
            }
            CoverZone piece = new CoverZone(region);
            piece.clearPoints();
            piece.setSelectedIndex(-1);
            Coordinate[] coordinates = face.getExteriorRing().getCoordinates();
            // The closing coordinate repeats the first one; zones keep no closing point.
            for (int i = 0; i < coordinates.length - 1; i++) {
                piece.addPoint(fromLocal(coordinates[i], lat0, lng0));
            }
            pieces.add(piece);
        }
        if (pieces.isEmpty()) {
            pieces.add(new CoverZone(region));
        }
        return pieces;
    }

    /**
     * Intersection of the segments a1-a2 and b1-b2, ends included.
     *
     * @return the crossing point (for overlapping collinear segments, the first shared point
     * along a1-a2), or null when the segments do not meet
     */
    public static PointF intersection(PointF a1, PointF a2, PointF b1, PointF b2) {
        double rx = a2.x - a1.x;
        double ry = a2.y - a1.y;
        double sx = b2.x - b1.x;
        double sy = b2.y - b1.y;
        double qx = b1.x - a1.x;
        double qy = b1.y - a1.y;
        double denominator = rx * sy - ry * sx;
        if (denominator == 0) {
            // Parallel: they can only meet when collinear and overlapping.
            double rr = rx * rx + ry * ry;
            if (qx * ry - qy * rx != 0 || rr == 0) {
                return null;
            }
            double t0 = (qx * rx + qy * ry) / rr;
            double t1 = t0 + (sx * rx + sy * ry) / rr;
            double low = Math.max(0, Math.min(t0, t1));
            double high = Math.min(1, Math.max(t0, t1));
            return low <= high ? new PointF((float) (a1.x + low * rx), (float) (a1.y + low * ry)) : null;
        }
        double t = (qx * sy - qy * sx) / denominator;
        double u = (qx * ry - qy * rx) / denominator;
        if (t < 0 || t > 1 || u < 0 || u > 1) {
            return null;
        }
        return new PointF((float) (a1.x + t * rx), (float) (a1.y + t * ry));
    }

    // ============================================================================================
    // Elevators on connection paths
    // ============================================================================================

    /**
     * Result of {@link #checkElevator(GeoPoint, GeoPoint, Flight)}.
     */
    public static final class ElevatorCheck {
        private final boolean doable;
        private final double doableAltitude;

        private ElevatorCheck(boolean doable, double doableAltitude) {
            this.doable = doable;
            this.doableAltitude = doableAltitude;
        }

        /**
         * False when the leg gives nothing to climb along (same position) or the drone model has
         * no climb performance; the point is then added as it is.
         */
        public boolean isDoable() {
            return doable;
        }

        /**
         * Altitude change in metres the drone can make over the leg, signed like the change it
         * needs: positive climbs, negative descends, and never more than what is needed.
         */
        public double getDoableAltitude() {
            return doableAltitude;
        }
    }

    /**
     * How much of the altitude change between two path points the drone can fly along the leg.
     * The reachable change is the horizontal distance divided by the drone's horizontal rate and
     * multiplied by its vertical rate (the rule ElevationProfileTask uses for steep slopes). The
     * needed change compares both altitudes over ground, so the DEM difference counts.
     */
    public static ElevatorCheck checkElevator(GeoPoint last, GeoPoint next, Flight flight) {
        PartCatalog model = flight.getDroneModel();
        FlightTelemetry telemetry = model != null ? model.getAircraftProfile() : null;
        double horizontal = last.greatCircleDistance(next);
        if (telemetry == null || telemetry.getHorizontalRate() <= 0 || horizontal <= 0) {
            return new ElevatorCheck(false, 0);
        }
        double reachable = horizontal / telemetry.getHorizontalRate() * telemetry.getVerticalRate();
        double needed = next.getAlt() - last.getAlt() + demDifference(last, next, flight);
        return new ElevatorCheck(true, Math.max(-reachable, Math.min(reachable, needed)));
    }

    /**
     * Ground elevation under {@code next} minus ground elevation under {@code last}, in metres; 0
     * when the flight does not use the DEM or either point has no DEM data.
     */
    public static double demDifference(GeoPoint last, GeoPoint next, Flight flight) {
        if (flight.isDoNotUseDem()) {
            return 0;
        }
        DigitalElevationModel dem = DemManager.getInstance().getDem();
        // Longitude first, as every other caller of elevationAt passes it.
        double lastGround = dem.elevationAt(last.getLng(), last.getLat());
        double nextGround = dem.elevationAt(next.getLng(), next.getLat());
        if (lastGround == NO_ELEVATION || nextGround == NO_ELEVATION) {
            return 0;
        }
        return nextGround - lastGround;
    }

    // ============================================================================================
    // Numbers and names
    // ============================================================================================

    /**
     * Rounds half up to {@code places} decimals: round(2.345, 2) gives 2.35. NaN and infinities are
     * returned as they are.
     */
    public static double round(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // Through the decimal text, so 2.345 (stored as 2.34499...) still rounds up.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Formats with exactly {@code decimals} decimals in the device locale: 1.5 with 2 gives
     * "1.50" (or "1,50").
     */
    public static String formatDecimal(double value, int decimals) {
        return String.format(Locale.getDefault(), "%." + decimals + "f", value);
    }

    /**
     * First of "base 1", "base 2", ... that is not among the existing names, the numbering
     * Project.generateItemName also uses.
     */
    public static String generateUniqueName(String base, List<String> existingNames) {
        int counter = 1;
        String name = base + " " + counter;
        while (existingNames.contains(name)) {
            name = base + " " + ++counter;
        }
        return name;
    }

    /**
     * True when the text is a JSON object or array, i.e. a web service response body rather than
     * a status, header or blank line of the HTTP log.
     */
    public static boolean isValid(String message) {
        if (message == null) {
            return false;
        }
        String text = message.trim();
        if (!text.startsWith("{") && !text.startsWith("[")) {
            return false;
        }
        try {
            JsonParser.parseString(text);
            return true;
        } catch (JsonParseException e) {
            return false;
        }
    }

    // ============================================================================================
    // Screen, colours and drawables
    // ============================================================================================

    /**
     * Density-independent pixels to pixels, with the screen density.
     */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Colour a theme attribute (e.g. android.R.attr.textColorPrimary or R.attr.colorAccent)
     * resolves to in the context's theme. A colour state list gives its default colour.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /**
     * Drawable resource tinted with a colour value.
     *
     * @return the tinted drawable, or null when the resource cannot be loaded
     */
    public static Drawable tintDrawable(Context context, int drawableResId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        if (drawable == null) {
            return null;
        }
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }

    /**
     * Tinted copy of a drawable, with a colour resource. The given drawable is left untouched, so
     * the same icon can be tinted several ways.
     */
    public static Drawable tintDrawable(Context context, Drawable drawable, int colorResId) {
        Drawable.ConstantState state = drawable.getConstantState();
        Drawable copy = state != null ? state.newDrawable(context.getResources()).mutate() : drawable.mutate();
        Drawable tinted = DrawableCompat.wrap(copy);
        DrawableCompat.setTint(tinted, ContextCompat.getColor(context, colorResId));
        return tinted;
    }

    /**
     * Enables or disables an image button and shows its icon greyed out while disabled.
     */
    public static void setImageButtonEnabled(Context context, boolean enabled, ImageButton button, int iconResId) {
        button.setEnabled(enabled);
        Drawable icon = ContextCompat.getDrawable(context, iconResId);
        if (icon != null && !enabled) {
            icon = icon.mutate();
            ColorMatrix greyscale = new ColorMatrix();
            greyscale.setSaturation(0);
            icon.setColorFilter(new ColorMatrixColorFilter(greyscale));
            // About the 38 % opacity of disabled material icons.
            icon.setAlpha(97);
        }
        button.setImageDrawable(icon);
    }

    /**
     * Hides the soft keyboard of the activity, whichever view has the focus. A null activity (a
     * detached fragment) is ignored.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // ============================================================================================
    // Messages
    // ============================================================================================

    /**
     * Bus event asking the activity on screen to show a message from a string resource.
     */
    public static class MessageEvent {
        public final int messageResId;

        public MessageEvent(int messageResId) {
            this.messageResId = messageResId;
        }
    }

    /**
     * Shows a long toast. The activity keeps its last toast: the same text again re-shows it
     * instead of stacking a copy, and another text replaces it at once. The toast outlives the
     * activity, so it can be shown right before finish().
     */
    public static void showToast(BaseActivity activity, String text) {
        if (activity == null) {
            return;
        }
        Toast previous = activity.getToast();
        if (previous != null) {
            if (text.equals(activity.getToastText())) {
                previous.show();
                return;
            }
            previous.cancel();
        }
        Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
        activity.setToast(toast);
        activity.setToastText(text);
        toast.show();
    }

    /**
     * Shows the legal information text (as displayed in About) in a dialog.
     */
    public static void showLegalInformation(BaseActivity activity, String text) {
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // ============================================================================================
    // Release notes
    // ============================================================================================

    /**
     * Adds to {@code paths} every markdown file (*.md) under an assets folder, at any depth, as
     * "folder/sub/file.md".
     *
     * @return the same list, or null when the assets cannot be read
     */
    public static ArrayList<ReleaseNotesPathModel> listReleaseNotes(Context context, String folder, ArrayList<ReleaseNotesPathModel> paths) {
        try {
            collectMarkdown(context, folder, paths);
            return paths;
        } catch (IOException e) {
            LogManager.getInstance().log(TAG, LogManager.LogCategory.ERROR, "Cannot list assets of " + folder + ": " + e.getMessage());
            return null;
        }
    }

    private static void collectMarkdown(Context context, String folder, List<ReleaseNotesPathModel> paths) throws IOException {
        String[] entries = context.getAssets().list(folder);
        if (entries == null) {
            return;
        }
        for (String entry : entries) {
            String path = folder + "/" + entry;
            String[] children = context.getAssets().list(path);
            // A file lists no children; a folder lists its entries.
            if (children != null && children.length > 0) {
                collectMarkdown(context, path, paths);
            } else if (entry.endsWith(".md")) {
                paths.add(new ReleaseNotesPathModel(path));
            }
        }
    }

    /**
     * Fits the markdown page to the view width, without zoom: release notes are read, not
     * browsed.
     */
    public static void setUpMarkdownView(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
    }

    /**
     * Lets the note sit on the background of its dialog or card instead of a white page.
     */
    public static void setUpMarkdownStyle(WebView view) {
        view.setBackgroundColor(Color.TRANSPARENT);
    }

    // ============================================================================================
    // System settings and connectivity
    // ============================================================================================

    /**
     * Opens the system location settings, where the user can switch location on.
     */
    public static void enableLocation(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the system Wi-Fi settings, to join the drone's or the station's network.
     */
    public static void openWifiSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * Opens the system mobile network (2G/3G) settings, for the 3G link.
     */
    public static void openSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
    }

    /**
     * Asks Wi-Fi to join a saved network again, by its network id.
     */
    @SuppressWarnings("deprecation")
    public static void connectToNetwork(WifiManager wifiManager, int networkId) {
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
    }

    /**
     * Called once the custom link IP or port is saved in the default preferences. The comm link
     * picks the change up through its preference listener; here the keyboard used for typing is
     * closed and the new end point is logged.
     */
    public static void onNetworkSettingsChanged(Activity activity) {
        hideKeyboard(activity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String ip = prefs.getString("pref_key_ip", "");
        String port = prefs.contains("pref_key_port") ? String.valueOf(prefs.getInt("pref_key_port", 0)) : "";
        LogManager.getInstance().log(TAG, LogManager.LogCategory.CONNECTIONSTATUS, "Custom link set to " + ip + ":" + port);
    }

    /**
     * True when the station link is up and the drone reports its C2 radio modem connected.
     */
    public static boolean isPrimaryLinkUp() {
        return isModemConnected(ModemInfo.LinkType.C2) || isModemConnected(ModemInfo.LinkType.C2_DATA);
    }

    /**
     * True when the station link is up and the drone reports its GSM (3G) modem connected.
     */
    public static boolean isSecondaryLinkUp() {
        return isModemConnected(ModemInfo.LinkType.GSM);
    }

    private static boolean isModemConnected(ModemInfo.LinkType linkType) {
        SessionManager session = SessionManager.getInstance();
        // Modem states come through the station: with the link down they are stale.
        if (session == null || !CommLinkManager.getInstance().getCommLink().isConnected()) {
            return false;
        }
        CtuModel ctu = session.getInputState();
        ModemInfo modem = ctu != null ? ctu.findModem(linkType) : null;
        return modem != null && modem.state == ModemInfo.ModemState.CONNECTED;
    }

    // ============================================================================================
    // Build flags
    // ============================================================================================

    /**
     * True for a debuggable (development) build. Such builds refuse to enable analytics and
     * log/statistics uploads and add the Stetho inspector.
     */
    public static boolean isDebug() {
        Context context = GoldilocksApplication.getAppContext();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * True when a settings switch must be set back from its stored value after a toggle: a
     * development build refuses the upload and tracking settings and stores its own value.
     */
    public static boolean shouldRestoreSettingState() {
        return isDebug();
    }

    /**
     * True when the external files storage (base of the log files) is mounted and writable.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True to leave the station (LINK) firmware out of the firmware pre-fetch. Off.
     */
    public static boolean isLinkingDisabled() {
        return LINK_FIRMWARE_DISABLED;
    }

    /**
     * True to accept a station whatever its version. Off: the check stays in force.
     */
    public static boolean isVersionCheckDisabled() {
        return VERSION_CHECK_SKIPPED;
    }

    /**
     * Same switch as {@link #isVersionCheckDisabled()}. Off.
     */
    public static boolean isVersionCheckSkipped() {
        return VERSION_CHECK_SKIPPED;
    }

    /**
     * Same switch as {@link #isVersionCheckDisabled()}, as the binding sees it. Off.
     */
    public static boolean skipsVersionCheck() {
        return VERSION_CHECK_SKIPPED;
    }

    /**
     * True to bind whatever client name the drone reports. Off: the compatibility check stays in
     * force.
     */
    public static boolean skipsCompatibilityCheck() {
        return COMPATIBILITY_CHECK_SKIPPED;
    }

    /**
     * True in the test build, where a test drone stands in for another system name. Off.
     */
    public static boolean isTestMode() {
        return TEST_MODE;
    }

    /**
     * True to upload flight logs to the test server instead of production. Off.
     */
    public static boolean isTestServerEnabled() {
        return TEST_SERVER;
    }

    // ============================================================================================
    // Internals
    // ============================================================================================

    private static double metersEast(double fromLongitude, double toLongitude, double latitude) {
        return (toLongitude - fromLongitude) * METERS_PER_DEGREE * Math.cos(Math.toRadians(latitude));
    }

    private static GeoPosition offsetByMeters(GeoPosition origin, double east, double north) {
        return new GeoPosition(origin.getLatitude() + metersToLatitude(north),
                origin.getLongitude() + metersToLongitude(east, origin.getLatitude()),
                origin.getAltitude());
    }

    private static Coordinate toLocal(double latitude, double longitude, double lat0, double lng0) {
        return new Coordinate(metersEast(lng0, longitude, lat0), (latitude - lat0) * METERS_PER_DEGREE);
    }

    private static GeoPosition fromLocal(Coordinate coordinate, double lat0, double lng0) {
        return new GeoPosition(lat0 + metersToLatitude(coordinate.y), lng0 + metersToLongitude(coordinate.x, lat0));
    }

    private static double orientation(double ax, double ay, double bx, double by, double px, double py) {
        return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
    }

    private static boolean withinBox(double ax, double ay, double bx, double by, double px, double py) {
        return Math.min(ax, bx) <= px && px <= Math.max(ax, bx) && Math.min(ay, by) <= py && py <= Math.max(ay, by);
    }

    /**
     * Segment p1-p2 against segment q1-q2, ends and collinear overlaps included.
     */
    private static boolean segmentsIntersect(double p1x, double p1y, double p2x, double p2y,
                                             double q1x, double q1y, double q2x, double q2y) {
        double d1 = orientation(q1x, q1y, q2x, q2y, p1x, p1y);
        double d2 = orientation(q1x, q1y, q2x, q2y, p2x, p2y);
        double d3 = orientation(p1x, p1y, p2x, p2y, q1x, q1y);
        double d4 = orientation(p1x, p1y, p2x, p2y, q2x, q2y);
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
            return true;
        }
        return (d1 == 0 && withinBox(q1x, q1y, q2x, q2y, p1x, p1y))
                || (d2 == 0 && withinBox(q1x, q1y, q2x, q2y, p2x, p2y))
                || (d3 == 0 && withinBox(p1x, p1y, p2x, p2y, q1x, q1y))
                || (d4 == 0 && withinBox(p1x, p1y, p2x, p2y, q2x, q2y));
    }
}
