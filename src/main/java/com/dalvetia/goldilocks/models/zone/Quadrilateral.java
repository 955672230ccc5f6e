package com.dalvetia.goldilocks.models.zone;

import android.os.Parcel;

import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.flight.GeoPosition;

/**
 * Quadrilateral class.
 * <p>
 * This class implements a 4-sided polygon which, on adjustment of one point of the polygon,
 * also aligns its neighbours with the adjusted point preventing funky 'bow-tie' shaped
 * quadrilaterals
 */
public abstract class Quadrilateral extends PolygonZone {


    // Class attributes
    private GeoPoint sameLatPoint = null;
    /**
     * These hold references to the stored points, not copies, so setting them moves the real
     * neighbours. They are found in setSelectedIndex().
     */
    private GeoPoint sameLngPoint = null;

    /**
     * Create a new Quadrilateral object based on an empty PolygonZone
     */
    Quadrilateral() {
    }


    /**
     * Unmarshall values from a parcel.
     *
     * @param in The parcel.
     */
    Quadrilateral(Parcel in) {
        super(in);
    }

    /**
     * Initializes a new Quadrilateral based on another PolygonZone
     *
     * @param src PolygonZone to copy.
     */
    Quadrilateral(PolygonZone src) {
        super(src);
    }

    @Override
    public boolean isRenderable() {
        // Only exactly four points make a drawable quadrilateral.
        return (pointCount() == 4);
    }

    /**
     * Enable adjustment of the selected point on the Zone.
     *
     * @param geoPosition Position of new point.
     * @return always true.
     */
    @Override
    public boolean moveSelectedPoint(GeoPosition geoPosition, boolean updating) {
        synchronized (lock) {
            // The neighbours are moved only if both were found. This method returns true whatever
            // the move outcome.
            if (isSelectedValid()) {
                super.moveSelectedPoint(geoPosition, updating);
                if ((sameLatPoint != null) && (sameLngPoint != null)) {
                    sameLatPoint.setLat(geoPosition.getLatitude());
                    sameLngPoint.setLng(geoPosition.getLongitude());
                }
            }
            return true;
        }
    }

    /**
     * Set the selected point on the Zone.
     *
     * @param index New selected point (0..n-1).
     */
    @Override
    public void setSelectedIndex(int index) {
        synchronized (lock) {
            super.setSelectedIndex(index);
            sameLatPoint = null;
            sameLngPoint = null;
            if (isSelectedValid()) {
                // Neighbours are matched by exact double equality with the selected point's
                // latitude, then its longitude.
                GeoPoint target = getPoint(index);
                int i = 0;
                // If no other point shares the latitude, i ends at pointCount().
                for (GeoPoint point : points) {
                    if ((i != index) && (point.getLat() == target.getLat())) {
                        sameLatPoint = point;
                        break;
                    }
                    i++;
                }
                // With four points, i == 4 means no latitude match, so the longitude search is
                // skipped.
                if (i != 4) {
                    int j = 0;
                    for (GeoPoint point : points) {
                        // Excluding i stops the longitude partner from being the same point as the
                        // latitude partner.
                        if ((j != index) && (j != i) && (point.getLng() == target.getLng())) {
                            sameLngPoint = point;
                            break;
                        }
                        j++;
                    }
                    // Without a longitude match both links are cleared, so moving the point does
                    // not drag any neighbour.
                    if (j == 4) {
                        sameLatPoint = null;
                        sameLngPoint = null;
                    }
                }
            }
        }
    }
}
