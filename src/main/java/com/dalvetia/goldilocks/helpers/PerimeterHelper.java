package com.dalvetia.goldilocks.helpers;

import com.dalvetia.goldilocks.models.flight.GeoPoint;

import java.util.List;

public class PerimeterHelper {

    /**
     * Return true if the position passed in parameter is within 80 m of the zone perimeter
     *
     * @return true if within a 80m distance
     */
    public static boolean isNearPerimeter(GeoPoint globalPosition, List<GeoPoint> perimeter) {

        for (int i = 0; i < perimeter.size(); i++) {
            GeoPoint from = perimeter.get(i);
            // The last vertex joins back to the first so that the perimeter is closed. An empty
            // perimeter returns false.
            GeoPoint to = i + 1 < perimeter.size() ? perimeter.get(i + 1) : perimeter.get(0);
            double dist = GeoUtils.distanceToSegment(from, to, globalPosition);
            // The threshold is inclusive, so a distance of exactly 80 counts as near.
            if (dist <= 80.f) {
                return true;
            }
        }
        return false;
    }
}
