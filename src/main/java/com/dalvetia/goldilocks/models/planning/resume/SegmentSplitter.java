package com.dalvetia.goldilocks.models.planning.resume;

import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.zone.CoverZone;
import com.dalvetia.goldilocks.models.zone.PolygonZone;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a region along one waypoint segment and sorts the resulting pieces by which side of the cut
 * they fall on.
 */
public final class SegmentSplitter {

    /**
     * Matched pieces are enabled cover zones on the same side as the waypoint before the segment;
     * rest holds every other piece.
     */
    public static final class SplitResult {
        private final List<PolygonZone> matched;
        private final List<PolygonZone> rest;

        SplitResult(List<PolygonZone> matched, List<PolygonZone> rest) {
            this.matched = matched;
            this.rest = rest;
        }

        public List<PolygonZone> getMatched() {
            return matched;
        }

        public List<PolygonZone> getRest() {
            return rest;
        }
    }

    /**
     * Splits the region along a waypoint segment crossing it.
     *
     * @param waypoints ordered waypoints
     * @return the sub regions on the side of the preceding waypoint, and the other ones
     */
    public SplitResult split(int lastSeen, PolygonZone region, List<GeoPoint> waypoints) {
        List<PolygonZone> matched = new ArrayList<>();
        List<PolygonZone> unmatched = new ArrayList<>();

        // Clamp the start index to the last waypoint
        int index = lastSeen;
        // With no waypoints this gives -1, which falls through to the whole-region result below.
        if (index > waypoints.size() - 1) {
            index = waypoints.size() - 1;
        }
        // we look backwards until we find a segment which crosses the region or we reach the first segment.
        if (index > 0) {
            do {
                index--;
            } while (!GeoUtils.isBetween(region.getPoints(), waypoints.get(index), waypoints.get(index + 1))
                    && index > 0);
        }

        // No usable segment: the whole region is kept as remaining
        if (index < 2) {
            unmatched.add(new CoverZone(region));
            return new SplitResult(matched, unmatched);
        }

        GeoPosition a = waypoints.get(index).toCoordinate();
        GeoPosition b = waypoints.get(index + 1).toCoordinate();

        List<GeoPoint> points = region.getPoints();

        // When either endpoint lies on the region outline, both endpoints are moved by 100 along
        // the bearing 90 minus the segment bearing before cutting.
        if (GeoUtils.isOnPath(points, a) || GeoUtils.isOnPath(points, b)) {
            // shiftedA is held aside so that b's bearing is still taken from the unmoved a.
            GeoPosition shiftedA = GeoUtils.offsetPosition(a, 100, 90 - GeoUtils.bearingBetween(a, b));
            b = GeoUtils.offsetPosition(b, 100, 90 - GeoUtils.bearingBetween(b, a));
            a = shiftedA;
        }

        List<PolygonZone> subRegions = GeoUtils.splitByLine(region, a, b);

        // We determine which sub region was covered
        GeoPosition reference = waypoints.get(index - 1).toCoordinate();
        for (PolygonZone subRegion : subRegions) {
            // A piece is matched when its center is on the same side of the cut as the waypoint
            // before the segment. The cast requires splitByLine to return CoverZone pieces.
            if (GeoUtils.sideOf(a, b, subRegion.getCenter()) == GeoUtils.sideOf(a, b, reference)) {
                ((CoverZone) subRegion).setEnabled(true);
                matched.add(subRegion);
            } else {
                unmatched.add(subRegion);
            }
        }

        return new SplitResult(matched, unmatched);
    }

}
