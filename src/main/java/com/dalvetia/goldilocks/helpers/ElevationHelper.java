package com.dalvetia.goldilocks.helpers;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.control.FlightParameters;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.connection.WaypointList.FlightPointType;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.gis.DigitalElevationModel;

import java.util.List;

public class ElevationHelper {

    private static final String TAG = "ElevationHelper";

    public static boolean addGroundAltitudes(List<GeoPoint> points, DigitalElevationModel model) {
        // All elevations are looked up before any point is changed, so a missing elevation leaves
        // the whole list unmodified.
        double[] altitudes = new double[points.size()];

        // Add to alt of points
        for (int i = 0; i < points.size(); i++) {
            altitudes[i] = model.elevationAt(points.get(i).getLng(), points.get(i).getLat());

            // An elevationAt result of -32768.0 is treated as no DEM coverage for that point.
            if (altitudes[i] == -32768.0)
            {
                LogManager.getInstance().log(TAG, LogManager.LogCategory.ERROR,
                        "Cannot compute altitude agl: no DEM");
                return false;
            }
        }

        for(int i = 0; i < points.size(); i++)
        {
            points.get(i).setAlt(points.get(i).getAlt() + altitudes[i]);
        }

        return true;
    }

    public static boolean addHeightAbove(List<GeoPoint> points, DigitalElevationModel model, GeoPoint referencePoint) {
        double refAltitude;

        // Add to alt of points
        refAltitude = model.elevationAt(referencePoint.getLng(), referencePoint.getLat());

        // With no elevation at the reference point, the points are left unchanged.
        if (refAltitude == -32768.0)
        {
            LogManager.getInstance().log(TAG, LogManager.LogCategory.ERROR,
                    "Cannot compute height above point: no DEM");
            return false;
        }

        for(GeoPoint point:points)
        {
            point.setAlt(point.getAlt() + refAltitude);
        }

        return true;
    }

    public static void setLandingAltitude(List<GeoPoint> points, DigitalElevationModel model) {
        // The list must not be empty; an empty list throws IndexOutOfBoundsException. A landing
        // point's altitude is replaced by the ground elevation, not added to it.
        GeoPoint lastPoint = points.get(points.size()-1);

        if (lastPoint.getMode() == FlightPointType.LANDING) {
            lastPoint.setAlt(model.elevationAt(lastPoint.getLng(), lastPoint.getLat()));
        }
    }

    /**
     * Compute the difference between the altitude of the flight path (height asl) and the altitude
     * of the landing strip, if they are within the digital elevational model (DEM).
     *
     * If points are outside the DEM, the height difference will be zero.
     */
    public static FlightParameters.HeightResult checkLandingAltitude(DigitalElevationModel dem,
                                                                     double pointAltitude, LandingStrip strip) {
        // Elevation at the center of the landing strip, according to the DEM
        GeoPosition center = strip.getCenter();
        double stripAltitude = dem.elevationAt(center.getLongitude(), center.getLatitude());

        // Check if DEM is available
        FlightParameters.HeightResult result = ElevationHelper.checkAltitude(pointAltitude, stripAltitude);

        if (result.error != FlightParameters.HeightError.NO_ERROR) {
            // Any error, including a missing DEM, reports a difference of 0 as the Javadoc states.
            result.height = 0;
        } else {
            // A positive value means the strip is above the point: a strip at 120 and a point at
            // 100 give 20.
            result.height = stripAltitude - pointAltitude;
        }

        return result;
    }

    public static FlightParameters.HeightResult checkAltitude(double pointAltitude, double groundAltitude) {
        FlightParameters.HeightResult result = new FlightParameters.HeightResult();

        // Check that a reference altitude is available
        if (pointAltitude == 0xffff8000) {
            result.error = FlightParameters.HeightError.NO_REF_ALTITUDE;
            return result;
        }

        // Check DEM - if no DEM, height is required
        if (groundAltitude == 0xffff8000) {
            // Unlike NO_REF_ALTITUDE, this does not return early; the result still goes back with
            // the error set.
            result.error = FlightParameters.HeightError.NO_DEM_TILE_FOR_AREA;
        }

        return result;
    }

    public static float subtract(float a, float b) {
        return a - b;
    }

}
