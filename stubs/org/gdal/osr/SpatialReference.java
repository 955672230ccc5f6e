/*
 * Stand-in for GDAL's org.gdal.osr.SpatialReference (GDAL's JNI library is not served, so the
 * org.gdal jars cannot run). Only the members GeoTiffRaster calls. A coordinate system is known by
 * the EPSG code in the root AUTHORITY node of its WKT and built with the served proj4j library;
 * proj4j 1.3.0 carries no EPSG database, so the codes are WGS 84 (4326), its UTM zones
 * (32601-32660, 32701-32760) and Web Mercator (3857). Other codes leave the reference empty, and
 * no transformation can then be made from it.
 */
package org.gdal.osr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;

/**
 * A coordinate reference system.
 */
public class SpatialReference {
    /** OGR's error code for a system it cannot handle. */
    private static final int OGRERR_UNSUPPORTED_SRS = 7;
    private static final Pattern AUTHORITY =
            Pattern.compile("AUTHORITY\\[\\s*\"EPSG\"\\s*,\\s*\"?(\\d+)\"?\\s*\\]");

    private CoordinateReferenceSystem crs;

    /** An empty reference. */
    public SpatialReference() {
    }

    /**
     * A reference from WKT. The root node's AUTHORITY comes last in WKT 1, so the last EPSG
     * authority names the whole system.
     */
    public SpatialReference(String wkt) {
        Matcher matcher = AUTHORITY.matcher(wkt == null ? "" : wkt);
        int code = -1;
        while (matcher.find()) {
            code = Integer.parseInt(matcher.group(1));
        }
        crs = fromEpsg(code);
    }

    /**
     * Sets a well-known geographic system; only "WGS84" is known.
     *
     * @return 0 (OGRERR_NONE) or OGRERR_UNSUPPORTED_SRS
     */
    public int SetWellKnownGeogCS(String name) {
        if (!"WGS84".equalsIgnoreCase(name)) {
            return OGRERR_UNSUPPORTED_SRS;
        }
        crs = fromEpsg(4326);
        return 0;
    }

    /** Releases the reference; nothing native is held here. */
    public void delete() {
        crs = null;
    }

    CoordinateReferenceSystem getCrs() {
        return crs;
    }

    private static CoordinateReferenceSystem fromEpsg(int code) {
        String parameters;
        if (code == 4326) {
            parameters = "+proj=longlat +datum=WGS84 +no_defs";
        } else if (code == 3857) {
            parameters = "+proj=merc +a=6378137 +b=6378137 +lat_ts=0 +lon_0=0 +x_0=0 +y_0=0 +k=1"
                    + " +units=m +no_defs";
        } else if (code >= 32601 && code <= 32660) {
            parameters = "+proj=utm +zone=" + (code - 32600) + " +datum=WGS84 +units=m +no_defs";
        } else if (code >= 32701 && code <= 32760) {
            parameters = "+proj=utm +zone=" + (code - 32700) + " +south +datum=WGS84 +units=m +no_defs";
        } else {
            return null;
        }
        return new CRSFactory().createFromParameters("EPSG:" + code, parameters);
    }
}
