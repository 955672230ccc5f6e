/*
 * Represents a no-fly polygon built from a KML polygon or assembled from FzMessage payloads chunk
 * by chunk, and split back into such messages of up to seven points each. Its intersection test
 * checks a landing strip's or takeoff's corner ring against the offset polygon from PolygonZone:
 * first edge against edge, then whether any corner lies inside. Copies keep the loadedFromMessage
 * flag that fromPayload sets.
 */
package com.dalvetia.goldilocks.models.zone;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.msg.FzMessage;
import com.dalvetia.libkml.elements.KmlPolygon;

import java.util.ArrayList;
import java.util.List;

public class NoFlyZone extends PolygonZone {

    /**
     * Set only by fromPayload and copied by the copy constructor.
     */
    private boolean loadedFromMessage = false;

    public NoFlyZone() {
    }

    private NoFlyZone(Parcel in) {
        super(in);
    }

    private NoFlyZone(NoFlyZone source) {
        super(source);
        this.loadedFromMessage = source.loadedFromMessage;
    }

    /**
     * The zone starts empty, so the first payload must have firstPointIndex 0 to be accepted.
     */
    public static NoFlyZone fromPayload(FzMessage.ZonePayload payload) {
        NoFlyZone zone = new NoFlyZone();
        zone.applyPayload(payload);
        zone.loadedFromMessage = true;

        return zone;
    }

    public NoFlyZone(final KmlPolygon polygon) {
        super(polygon);
    }

    @Override
    public ZoneType getType() {
        return ZoneType.NO_FLY_ZONE;
    }

    @Override
    public Zone copy() {
        return new NoFlyZone(this);
    }

    /**
     * Appends a payload's points only when its firstPointIndex equals the current point count, so
     * chunks must arrive in order: after a 7-point chunk the next must start at 7. A null payload
     * leaves the zone unchanged silently, and an out-of-order chunk leaves it unchanged with an
     * error log.
     */
    public void applyPayload(FzMessage.ZonePayload payload) {
        if(payload == null) {
            return;
        }
        if (payload.firstPointIndex != pointCount()) {
            LogManager.getInstance().log("NoFlyZone", LogManager.LogCategory.ERROR ,"Unexpected message - bad index");
            return;
        }

        for (GeoPoint point : payload.points) {
            addPoint(point.toCoordinate());
        }
    }

    /**
     * Each message holds at most seven points and is tagged with the given zone index and count,
     * the total point count and its first point index. Example: 16 points give three messages
     * starting at 0, 7 and 14, holding 7, 7 and 2 points. No points give an empty list.
     */
    public List<FzMessage> buildMessages(int index, int count) {

        // split out to messages, 7 points each
        List<FzMessage> messages = new ArrayList<>();
        final List<GeoPoint> points = this.getPoints();
        final int totalPoints = points.size();
        int pointsIndex = 0;

        for (int i = pointsIndex; i < totalPoints; ) {
            FzMessage msg = new FzMessage(1);
            FzMessage.ZonePayload payload = (FzMessage.ZonePayload)msg.payload;
            payload.zoneCount = count;
            payload.zoneIndex = index;
            payload.pointCount = totalPoints;
            payload.firstPointIndex = pointsIndex;
            int j;
            // i and pointsIndex advance together, so firstPointIndex is the list position of each
            // chunk's first point. The outer loop has no increment and relies on this loop to move
            // i.
            for (j = 0; (j < 7) && (i < totalPoints); j++, i++, pointsIndex++) {
                payload.points.add(points.get(i));
            }

            messages.add(msg);
        }
        return messages;
    }

    /**
     * Only landing strips and takeoffs are tested; any other zone, or null, returns false.
     */
    public boolean intersects(final Zone other) {

        boolean result = false;

        if(other instanceof LandingStrip) {
            // Intersection with Landing Strip
            LandingStrip landingStrip = (LandingStrip)other;
            result = intersectsPath(landingStrip.getCorners(), true);
        }
        else if(other instanceof Takeoff) {
            // Intersection with Take Off
            Takeoff takeoff = (Takeoff)other;
            result = intersectsPath(takeoff.getCorners(), true);
        }

        return result;
    }

    /**
     * Returns true when any path edge crosses any edge of the offset polygon. Failing that, it
     * returns true when any path point lies inside the offset polygon.
     */
    public boolean intersectsPath(List<GeoPosition> path, boolean closed) {

        final List<com.vividsolutions.jts.math.Vector2D> pathCoords = GeoPosition.toJtsCoordinates(path);

        // Check for path intersecting with Offset PolygonZone Sides
        List<com.vividsolutions.jts.math.Vector2D> ptsOffsetPoly = this.getCentroid();

        for (int i = 0; i < ptsOffsetPoly.size(); i++) {
            com.vividsolutions.jts.math.Vector2D cradle1 = ptsOffsetPoly.get(0);

            // The polygon edge from the last vertex wraps back to the first.
            if ((i + 1) < ptsOffsetPoly.size()) {
                cradle1 = ptsOffsetPoly.get((i + 1));
            }

            for (int j = 0; j < pathCoords.size(); j++) {
                com.vividsolutions.jts.math.Vector2D cradle;
                cradle = null;
                // For an open path the last point has no following edge and cradle stays null; a
                // closed path adds the edge back to its first point.
                if (closed) {
                    cradle = pathCoords.get(0);
                }
                if ((j + 1) < pathCoords.size()) {
                    cradle = pathCoords.get((j + 1));
                }
                if (cradle != null && segmentsIntersect(pathCoords.get(j), cradle, ptsOffsetPoly.get(i), cradle1)) {
                    return true;
                }
            }
        }

        // Check for path inside Offset PolygonZone
        boolean isInside = false;
        for (GeoPosition pt : path) {
            if (GeoUtils.isInsidePolygon(this.getOffsetPoints(), pt)) {
                isInside = true;
                break;
            }
        }

        return isInside;
    }

    // Fetches the Offset PolygonZone as coordinate list
    private List<com.vividsolutions.jts.math.Vector2D> getCentroid() {

        List<GeoPoint> offsetShape = getOffsetPoints();
        List<com.vividsolutions.jts.math.Vector2D> offsetCenterShape = new ArrayList<>();

        for (int i = 0; i < offsetShape.size(); i++)
        {
            GeoPoint pt = offsetShape.get(i);
            // Null points are skipped, so the returned list can be shorter than getOffsetPoints.
            if (pt != null)
            {
                offsetCenterShape.add(pt.toJtsPoint());
            }
        }

        return offsetCenterShape;
    }

    // ---------------------------------------------------------------------------------------------
    // Calculates segment-segment intersection
    // ---------------------------------------------------------------------------------------------
    private static boolean segmentsIntersect(final com.vividsolutions.jts.math.Vector2D a,
                                             final com.vividsolutions.jts.math.Vector2D b,
                                             final com.vividsolutions.jts.math.Vector2D c,
                                             final com.vividsolutions.jts.math.Vector2D d)
    {
        // Solves a + r(b − a) = c + s(d − c) with 2D cross products; both parameters must lie in
        // [0, 1], so touching at an endpoint counts. Example: a (0,0), b (2,0), c (1,−1), d (1,1)
        // give denominator 4, r 0.5 and s 0.5, so the result is true.
        final com.vividsolutions.jts.math.Vector2D ba = b.subtract(a);
        final com.vividsolutions.jts.math.Vector2D dc = d.subtract(c);

        final double denominator = ba.getX() * dc.getY()
                - ba.getY() * dc.getX();

        // Parallel or collinear segments give a zero cross product and count as not intersecting,
        // even when they overlap.
        if (denominator == 0) {
            return (false);
        }
        final com.vividsolutions.jts.math.Vector2D ac = c.subtract(a);

        final double r = (ac.getX() * dc.getY()
                - ac.getY() * dc.getX()) / denominator;

        if (r < 0 || r > 1) {
            return (false);
        }
        final double s = (ac.getX() * ba.getY()
                - ac.getY() * ba.getX()) / denominator;

        if (s < 0 || s > 1) {
            return (false);
        }

        return (true);
    }

    public static final Parcelable.Creator<Zone> CREATOR = new Parcelable.Creator<Zone>() {
        @Override
        public NoFlyZone createFromParcel(Parcel in) {
            return new NoFlyZone(in);
        }

        @Override
        public NoFlyZone[] newArray(int size) {
            return new NoFlyZone[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adds nothing beyond the PolygonZone state, so loadedFromMessage is not carried through a
        // parcel.
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
