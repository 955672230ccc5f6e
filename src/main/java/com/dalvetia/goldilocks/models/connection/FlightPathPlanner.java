/*
 * Builds a back-and-forth survey path over a polygon zone and keeps it as a waypoint list with a
 * length. generatePath projects the zone into local meters around its first buffered vertex and
 * splits its padded bounding box into parallel strips one image width apart. It samples each strip
 * every 10 m to find where the strip meets the boundary, then emits an entry and an exit point per
 * strip, alternating direction. applyAltitudeOffset sets one altitude for every point and, unless
 * the flight opts out of terrain data, lifts points so no climb or descent between neighbours
 * exceeds what the aircraft profile allows. The public methods that touch the list hold lock.
 */
package com.dalvetia.goldilocks.models.connection;

import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.session.PartCatalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FlightPathPlanner {
    /**
     * Guards waypoints and length. clear() re-enters this monitor from generatePath and
     * applyAltitudeOffset, which Java's reentrant monitors allow.
     */
    private final Object lock = new Object();
    private final List<GeoPoint> waypoints;
    /**
     * Scratch list reused by smoothAltitudes, which returns this same object, so its contents hold
     * only until the next smoothing call.
     */
    private ArrayList<GeoPoint> filteredWaypoints = new ArrayList<>();
    private float length;
    private Flight flightPlan;
    private PartCatalog mission;
    /**
     * Ground-adjusted points indexed in step with filteredWaypoints, shared by smoothAltitudes and
     * propagateAltitude.
     */
    private GeoPoint segments[];

    FlightPathPlanner(PartCatalog mission, Flight flight) {
        this.mission = mission;
        this.flightPlan = flight;
        waypoints = new ArrayList<>();
        length = 0;
    }

    /**
     * Copies the list container but shares its GeoPoint objects, the mission and the flight plan
     * with source; filteredWaypoints starts empty and segments starts unset.
     */
    FlightPathPlanner(FlightPathPlanner source) {
        waypoints = new ArrayList<>(source.waypoints);
        this.length = source.length;
        this.mission = source.mission;
        this.flightPlan = source.flightPlan;
    }

    public void clear() {
        synchronized (lock) {
            waypoints.clear();
            length = 0;
        }
    }

    public int getCount() {
        synchronized (lock) {
            return waypoints.size();
        }
    }

    public GeoPoint getWaypoint(int index) {
        synchronized (lock) {
            // Returns a new point built from the stored point's coordinates and mode; an
            // out-of-range index throws from List.get.
            return new GeoPoint(waypoints.get(index).getLat(), waypoints.get(index).getLng(), waypoints.get(index).getAlt(), waypoints.get(index).getMode());
        }
    }

    /**
     * Returns a fresh list, so adding or removing entries in it does not change the stored list.
     */
    public List<GeoPoint> getWaypoints() {
        synchronized (lock) {
            List<GeoPoint> clonedList = new ArrayList<>();
            for (GeoPoint p : waypoints)
                clonedList.add(new GeoPoint(p));
            return clonedList;
        }
    }

    /**
     * Null points are ignored, and each accepted point triggers a full length recomputation
     * against the ground through flight.
     */
    public void addWaypoint(GeoPoint waypoint, Flight flight) {
        if (waypoint == null) {
            return;
        }
        synchronized (lock) {
            waypoints.add(waypoint);
            updateLength(flight);
        }
    }

    void setMission(PartCatalog preset) {
        this.mission = preset;
    }

    /**
     * Projects each vertex onto direction in local east/north meters, with longitude scaled by the
     * cosine of the origin latitude. It returns the minimum and maximum, each widened by 50 m.
     */
    private float[] projectRange(List<GeoPoint> polygon, Vec2 direction, GeoPoint originPoint, float lngScale) {
        Vec2 projection = new Vec2();
        // 111319.49 meters per degree of latitude
        lngScale *= 111319.49F;

        float max = -Float.MAX_VALUE;
        float min = Float.MAX_VALUE;
        for (GeoPoint vertex : polygon) {
            projection.x = lngScale * (float) (vertex.getLng() - originPoint.getLng());
            projection.y = 111319.49F * (float) (vertex.getLat() - originPoint.getLat());

            float dp = direction.dot(projection);

            if (dp > max)
                max = dp;

            if (dp < min)
                min = dp;
        }
        return new float[]{min - 50, max + 50};
    }

    /**
     * Example: a value of 100, pitch 0.004, width 4000 px, focal length 10 and side overlap 60
     * give 100 × 0.004 × 4000 × 0.4 / 10 = 64 m.
     */
    private float computeSpacing(float altitude, float sideOverlap) {
        // The spacing between two adjacent strips (in meters) will be the width of a ground strip minus the overlap region.
        return altitude * mission.getSensorModel().getPixelPitch() * mission.getSensorModel().getWidth() * (1 - sideOverlap / 100) / mission.getSensorModel().getFocalLength();
    }

    /**
     * Returns false and leaves the current waypoints untouched if the area has fewer than 3
     * points, before or after buffering, or if no strip produces waypoints. Otherwise it replaces
     * the waypoints and length.
     */
    public boolean generatePath(float startBearing, PolygonZone area, ImageSpacing imageSpacing) {
        if (area == null || area.pointCount() < 3)
            return false;

        List<GeoPoint> paddingRegion = area.buffer(0);

        if (paddingRegion.size() < 3)
            return false;

        ArrayList<GeoPoint> pattern = new ArrayList<>();

        // The gsd value is passed as the height term, so strip spacing grows linearly with it.
        float spacing = computeSpacing(imageSpacing.getGsd(), imageSpacing.getSideOverlap());

        GeoPoint originPoint = paddingRegion.get(0);
        // Local frame: x east = longitude degrees × 111319.49 × cos(lat), and y north = latitude
        // degrees × 111319.49. rmlng converts x back to degrees, and 8.983153e-06, which is
        // 1/111319.49, converts y.
        float lngScale = (float) Math.cos(Math.toRadians(originPoint.getLat()));
        final float rmlng = 1 / (111319.49F * lngScale);

        // Bearing is measured clockwise from north, so 0° gives forward (0, 1); the side vector is
        // forward turned 90° counter-clockwise, which is (-1, 0) in that case.
        Vec2 forwardVector = new Vec2((float) Math.sin(Math.toRadians(startBearing)), (float) Math.cos(Math.toRadians(startBearing)));
        Vec2 rightVector = new Vec2(-forwardVector.y, forwardVector.x);

        float[] forwardRange = projectRange(paddingRegion, forwardVector, originPoint, lngScale);
        float[] rightRange = projectRange(paddingRegion, rightVector, originPoint, lngScale);

        // Compute the bottom right corner of the bounding box in PolygonZone space.
        Vec2 originVector = new Vec2(forwardVector.x * forwardRange[0] + rightVector.x * rightRange[1], forwardVector.y * forwardRange[0] + rightVector.y * rightRange[1]);

        float width = (rightRange[1] - rightRange[0]);
        float height = (forwardRange[1] - forwardRange[0]);


        // Rounding width/spacing + 0.5 always covers the width: 300/64 = 4.69 gives 5 strips,
        // while an exact 320/64 = 5 gives 6.
        int horizontalLineCount = (int) Math.round(width / spacing + 0.5);
        // Points are 75 meters apart along a line
        int verticalPointCount = (int) Math.round(height / 75.0F + 0.5);
        // Shifts the start by half the excess coverage beyond the box edge so the strips are
        // centred across it; strips then step along the negative side vector.
        Vec2 currentVector = new Vec2(originVector.x + rightVector.x * 0.5f * (spacing * horizontalLineCount - width), originVector.y + rightVector.y * 0.5f * (spacing * horizontalLineCount - width));

        GeoPoint currentA = new GeoPoint(0, 0);
        GeoPoint currentB = new GeoPoint(0, 0);

        int dir = 0;
        float totalLength = 0;
        Vec2 oldB = null;

        // For each parallel line
        for (int i = 0; i < horizontalLineCount; ++i) {
            GeoPoint lastA = null, lastB = null;
            int leftPointIndex = -1, rightPointIndex = -1;

            // For each point, sampled every 10 meters
            for (int j = 0; j <= Math.round(verticalPointCount * 75.0F / 10.0F); ++j) {
                float dirFactor = 10.0F * j;
                if (dir != 0)
                    dirFactor = height - dirFactor;

                float dirOffsetValue1 = spacing * i;

                // currentA and currentB lie on the two edges of strip i at this sample. Each
                // sample tests the cross segment between them and each edge's step from the
                // previous sample.
                currentA.setLng((currentVector.x + rightVector.x * -dirOffsetValue1 + forwardVector.x * dirFactor) * rmlng + originPoint.getLng());
                currentA.setLat((currentVector.y + rightVector.y * -dirOffsetValue1 + forwardVector.y * dirFactor) * 8.983153e-06F + originPoint.getLat());

                float dirOffsetValue2 = spacing * (i + 1);

                currentB.setLng((currentVector.x + rightVector.x * -dirOffsetValue2 + forwardVector.x * dirFactor) * rmlng + originPoint.getLng());
                currentB.setLat((currentVector.y + rightVector.y * -dirOffsetValue2 + forwardVector.y * dirFactor) * 8.983153e-06F + originPoint.getLat());

                // Check whether the segments between the two lines cross the area boundary
                boolean mustBeDiscarded;
                mustBeDiscarded = GeoUtils.crossesPolygon(paddingRegion, currentA, currentB);

                if (lastA != null)
                    mustBeDiscarded |= GeoUtils.crossesPolygon(paddingRegion, lastA, currentA);
                if (lastB != null)
                    mustBeDiscarded |= GeoUtils.crossesPolygon(paddingRegion, lastB, currentB);

                // Copies are needed because currentA and currentB are overwritten in place on the
                // next sample.
                lastA = new GeoPoint(currentA.getLat(), currentA.getLng());
                lastB = new GeoPoint(currentB.getLat(), currentB.getLng());

                if (mustBeDiscarded) {
                    // rightPointIndex keeps the sample before the first boundary hit and
                    // leftPointIndex the last hit, so the pass runs from just before the first hit
                    // to the last one.
                    if (-1 == rightPointIndex) {
                        rightPointIndex = j - 1;
                    }
                    leftPointIndex = j;
                }
            }

            // A strip that never touches the boundary adds no points and does not flip dir.
            if (leftPointIndex != -1 || rightPointIndex != -1) {
                // Interleave points
                float dirOffsetValue1, dirOffsetValue2;

                dirOffsetValue1 = 10.0F * (float) leftPointIndex;
                if (dir != 0)
                    dirOffsetValue1 = height - dirOffsetValue1;

                dirOffsetValue2 = 10.0F * (float) rightPointIndex;
                if (dir != 0)
                    dirOffsetValue2 = height - dirOffsetValue2;


                // Negating margin when dir is 0 makes both directions push a and b outward beyond
                // the sampled span. For example, dir 0 with indices 12 and 3 and margin 136 puts a
                // at 256 m and b at -106 m along the strip.
                float margin = imageSpacing.getMargin();
                if (dir != 0)
                    margin -= 0;
                else
                    margin = -margin + 0;
                // Points sit on the strip centreline, half a spacing from each edge.
                float offsetValue = spacing * (i + 0.5f);
                Vec2 a = new Vec2(currentVector.x + rightVector.x * -offsetValue + forwardVector.x * (dirOffsetValue1 - margin), currentVector.y + rightVector.y * -offsetValue + forwardVector.y * (dirOffsetValue1 - margin));
                Vec2 b = new Vec2(currentVector.x + rightVector.x * -offsetValue + forwardVector.x * (dirOffsetValue2 + margin), currentVector.y + rightVector.y * -offsetValue + forwardVector.y * (dirOffsetValue2 + margin));


                // Each generated point takes the gsd value as its altitude.
                pattern.add(new GeoPoint(a.y * 8.983153e-06F + originPoint.getLat(), a.x * rmlng + originPoint.getLng(), imageSpacing.getGsd(), WaypointList.FlightPointType.FLIGHTPATH_WAYPOINT_VISIBLE));
                // Adds the transit in local meters from the previous strip's exit to this strip's
                // entry.
                if (oldB != null) {
                    float dx = oldB.x - a.x;
                    float dy = oldB.y - a.y;
                    totalLength += Math.sqrt(dx * dx + dy * dy);
                }
                oldB = b;
                pattern.add(new GeoPoint(b.y * 8.983153e-06F + originPoint.getLat(), b.x * rmlng + originPoint.getLng(), imageSpacing.getGsd(), WaypointList.FlightPointType.FLIGHTPATH_WAYPOINT_VISIBLE));
                // In either direction this equals the sampled span plus twice the margin.
                totalLength += Math.abs(dirOffsetValue2 + margin * 2 - dirOffsetValue1);

                // Toggling only after a strip that produced points keeps consecutive passes
                // alternating.
                dir ^= 0x1;
            }
        }

        // totalLength is in meters

        if (pattern.isEmpty())
            return false;

        // The old path is replaced only here, once a non-empty pattern exists, and the first and
        // last points are re-marked as start and end.
        synchronized (lock) {
            clear();
            waypoints.addAll(pattern);
            waypoints.get(0).setMode(WaypointList.FlightPointType.FLIGHTPATH_START);
            waypoints.get(waypoints.size() - 1).setMode(WaypointList.FlightPointType.FLIGHTPATH_END);
            this.length = totalLength;
        }
        return true;
    }

    /**
     * Sets each point's altitude to the given value rather than adding to it, then smooths and
     * swaps the result in under lock; if smoothing yields nothing, the stored path is left as is.
     */
    public void applyAltitudeOffset(float altitude){
        List<GeoPoint> geoPoints = this.getWaypoints();
        for(GeoPoint p : geoPoints)
            p.setAlt(altitude);

        synchronized (lock) {
            List<GeoPoint> newValues = smoothAltitudes(geoPoints);
            if(newValues.size()  > 0){
                clear();
                this.waypoints.addAll(newValues);
                waypoints.get(0).setMode(WaypointList.FlightPointType.FLIGHTPATH_START);
                waypoints.get(waypoints.size() - 1).setMode(WaypointList.FlightPointType.FLIGHTPATH_END);
            }
        }
    }

    /**
     * Walks consecutive pairs of ground-adjusted points. Where the height change exceeds the
     * change allowed over their distance, a descent raises the lower next point and a climb raises
     * earlier points.
     */
    private ArrayList<GeoPoint> smoothAltitudes(List<GeoPoint> points) {
        if (points.size() == 0)
            return new ArrayList<>();

        if (flightPlan.isDoNotUseDem())
            return new ArrayList<>(points);

        filteredWaypoints.clear();
        filteredWaypoints.addAll(points);

        segments = flightPlan.adjustToGround(filteredWaypoints, 0);
        for (int i = 1; i < segments.length; ++i) {
            final double greatDistance = segments[i - 1].greatCircleDistance(segments[i]);

            // Example: distance 100, speed 10 and ratio 2 allow 20. A drop from 150 to 100 is 50,
            // so the next point is raised by 30 in both lists and later comparisons see the new
            // value.
            if (needsAdjustment(greatDistance, Math.abs(segments[i].getAlt() - segments[i - 1].getAlt()))) {
                final double metersToWP = toMeters(greatDistance);
                if (segments[i].getAlt() - segments[i - 1].getAlt() < 0) {
                    double adjustment = segments[i - 1].getAlt() - segments[i].getAlt() - metersToWP;
                    filteredWaypoints.get(i).raiseAlt(adjustment);
                    segments[i].raiseAlt(adjustment);
                } else // raise the previous points instead
                    propagateAltitude(i);
            }
        }
        return filteredWaypoints;
    }

    /**
     * Raises the point before start so the climb into start fits the allowance. It then recurses
     * backward while the step before that point still exceeds its own allowance, which bounds the
     * depth at start.
     */
    private void propagateAltitude(int start) {
        if (start < 1)
            return;

        double greatDistance = segments[start - 1].greatCircleDistance(segments[start]);
        double metersToWP = toMeters(greatDistance);
        // Example: a climb from 100 to 160 with an allowance of 20 raises the earlier point by 40,
        // to 140.
        double adjustment = (segments[start].getAlt() - segments[start - 1].getAlt()) - metersToWP;

        //raise previous vertex
        segments[start - 1].raiseAlt(adjustment);
        filteredWaypoints.get(start - 1).raiseAlt(adjustment);

        if (start > 1) {
            //is it the previous one need adjustment too?
            greatDistance = segments[start - 2].greatCircleDistance(segments[start - 1]);
            if (needsAdjustment(greatDistance, Math.abs(segments[start - 1].getAlt() - segments[start - 2].getAlt()))) {
                propagateAltitude(start - 1);
            }
        }
    }

    /**
     * Gives the height change possible while covering a distance: the time taken at profile speed,
     * multiplied by the ratio. In double arithmetic a zero speed yields infinity or NaN, and
     * needsAdjustment then returns false.
     */
    private double toMeters(double greatDistance) {
        double t_before_wp = greatDistance / mission.getAircraftProfile().getSpeed();
        return t_before_wp * mission.getAircraftProfile().getRatio();
    }

    private boolean needsAdjustment(double greatDistance, double diff) {
        double metersToWP = toMeters(greatDistance);
        // The 1e-6 tolerance keeps rounding noise from triggering adjustments on pairs that
        // already sit at the limit.
        double dmarge = 0.000001;
        return metersToWP < (diff - dmarge);
    }

    private void updateLength(Flight flight) {
        // Measures the ground-adjusted points returned by flight rather than the stored points;
        // callers hold lock.
        length = GeoPoint.computeLength(Arrays.asList(flight.adjustToGround(waypoints, 0)), mission.getAircraftProfile());
    }

    /**
     * 2D vector in the local east/north meter frame, also used by WaypointList for its length
     * sums.
     */
    public static class Vec2 {
        public float x, y;

        Vec2() {
            x = 0.0f;
            y = 0.0f;
        }

        public Vec2(float x, float y) {
            this.x = x;
            this.y = y;
        }

        float dot(Vec2 rhs) {
            return x * rhs.x + y * rhs.y;
        }
    }
}
