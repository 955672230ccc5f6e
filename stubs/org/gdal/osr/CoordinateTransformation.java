/*
 * Stand-in for GDAL's org.gdal.osr.CoordinateTransformation (GDAL's JNI library is not served, so
 * the org.gdal jars cannot run). Only the members GeoTiffRaster calls, transforming with the served
 * proj4j library. Points are in the traditional GIS order GeoTiffRaster passes: x is longitude or
 * easting, y is latitude or northing, angles in degrees.
 */
package org.gdal.osr;

import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Transforms points from one coordinate system to another.
 */
public class CoordinateTransformation {
    private CoordinateTransform transform;

    private CoordinateTransformation(CoordinateTransform transform) {
        this.transform = transform;
    }

    /**
     * A transformation from src to dst, or null when either system is empty or unknown.
     */
    public static CoordinateTransformation CreateCoordinateTransformation(SpatialReference src,
                                                                          SpatialReference dst) {
        if (src == null || dst == null || src.getCrs() == null || dst.getCrs() == null) {
            return null;
        }
        return new CoordinateTransformation(
                new CoordinateTransformFactory().createTransform(src.getCrs(), dst.getCrs()));
    }

    /**
     * Transforms (x, y) and writes the result into inout[0] and inout[1]; inout[2] (z) is left as
     * it is.
     */
    public void TransformPoint(double[] inout, double x, double y) {
        ProjCoordinate result = transform.transform(new ProjCoordinate(x, y), new ProjCoordinate());
        inout[0] = result.x;
        inout[1] = result.y;
    }

    /** Releases the transformation; nothing native is held here. */
    public void delete() {
        transform = null;
    }
}
