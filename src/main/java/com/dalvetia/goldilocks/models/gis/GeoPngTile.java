/*
 * Wraps one PNG elevation tile and its world-file transform, turning latitude and longitude into
 * pixel coordinates and pixel colours into elevations. The constructor reads only the image
 * bounds. pixelAt decodes the full bitmap lazily on the first read and keeps it until release.
 * elevationAt checks coverage, then either rounds to one pixel or blends four neighbours, and a
 * failure yields -32768.
 */
package com.dalvetia.goldilocks.models.gis;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvetia.goldilocks.logging.LogManager;

import java.io.File;

public class GeoPngTile {

    /**
     * Both letter cases are accepted; downloadArea names its files with the first.
     */
    public final static String[] EXTENSIONS = new String[]{
            "png", "PNG"
    };

    private String path;
    private WorldFile transform;
    /**
     * Shared by the bounds read and the later full decode, so both use the same unscaled,
     * undithered, unpremultiplied settings.
     */
    private final BitmapFactory.Options options;
    private Bitmap bitmap;

    /**
     * Reads only the image size here, so opening many tiles costs no pixel memory. A failed decode
     * leaves a negative size. Images over 1500 x 1500 pixels are refused; for example, 2000 x 1200
     * = 2,400,000 exceeds 2,250,000.
     */
    protected GeoPngTile(File tile) throws GISException {
        if (tile == null) {
            throw new NullPointerException();
        } else if (!tile.exists() || !tile.canRead() || tile.isDirectory()) {
            throw new GISException("Cannot find or access png tile: " + tile);
        }

        path = tile.getAbsolutePath();
        transform = WorldFile.forFile(tile);

        bitmap = null;
        options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inDither = false;
        options.inPremultiplied = false;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        if (options.outHeight < 0 || options.outWidth < 0) {
            throw new GISException("Error decoding: " + path);
        } else if (options.outHeight * options.outWidth > 1500 * 1500) {
            throw new GISException("Error tile is too large: " + path);
        }
    }

    /**
     * Recycles the bitmap; the next pixelAt decodes the file again.
     */
    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Decodes the full image on first use and reads one pixel. A failed decode gives -32768, and
     * so does an out-of-range coordinate, through the caught IllegalArgumentException.
     */
    public double pixelAt(int x, int y) {
        if (bitmap == null) {
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                LogManager.getInstance().log("GeoPNG", LogManager.LogCategory.ERROR,
                        "Error image region not available");
                return -32768.0;
            }
        }

        double value = -32768.0;
        try {
            int pixel = bitmap.getPixel(x, y);
            value = decodeElevation(pixel);
        } catch (IllegalArgumentException e) {
            LogManager.getInstance().logException("GeoPNG", e, "Error reading pixel value: ");
        }

        return value;
    }

    /**
     * For a tile 100 pixels wide, x may run from 0 up to but not including 99.5, so rounding never
     * yields column 100.
     */
    public boolean covers(double x, double y) {
        // Bounds end where a coordinate would round to the width or height.
        return options != null && x >= 0 && x < options.outWidth - 0.5 && y >= 0 && y < options.outHeight - 0.5;
    }

    /**
     * False when the tile has no transform, since pixel coordinates cannot be computed without
     * one.
     */
    public boolean containsPoint(double lat, double lon) {
        if (transform == null) {
            return false;
        }
        double[] xy = transform.geoToPixel(lat, lon);
        return covers(xy[0], xy[1]);
    }

    /**
     * Returns -32768 outside the tile or without a transform.
     */
    public double elevationAt(double lat, double lon, boolean interpolate) {
        if (transform == null) {
            return -32768.0;
        }
        double[] xy = transform.geoToPixel(lat, lon);

        if (!covers(xy[0], xy[1])) {
            return -32768.0;
        }

        if (interpolate) {
            // The next column and row, not ceil: on a whole pixel coordinate ceil equals floor and
            // every weight below would be 0.
            double xstart = Math.floor(xy[0]);
            double xend = xstart + 1;
            double ystart = Math.floor(xy[1]);
            double yend = ystart + 1;
            // At the right or bottom edge the neighbour is clamped to the last pixel, so the edge
            // pixel is read twice rather than out of range.
            int xnext = (int) Math.min(xend, options.outWidth - 1);
            int ynext = (int) Math.min(yend, options.outHeight - 1);

            double vy1x1 = pixelAt((int) Math.round(xstart), ynext);
            double vy1x2 = pixelAt(xnext, ynext);
            double vy0x1 = pixelAt((int) Math.round(xstart), (int) Math.round(ystart));
            double vy0x2 = pixelAt(xnext, (int) Math.round(ystart));

            // Bilinear weights: at pixel position (2.25, 3.5), xstart 2 and ystart 3 give weights
            // 0.375, 0.125, 0.375 and 0.125, which sum to 1.
            return vy0x1 * (xend - xy[0]) * (yend - xy[1])
                    + vy0x2 * (xy[0] - xstart) * (yend - xy[1])
                    + vy1x1 * (xend - xy[0]) * (xy[1] - ystart)
                    + vy1x2 * (xy[0] - xstart) * (xy[1] - ystart);
        } else {
            return pixelAt((int) Math.round(xy[0]), (int) Math.round(xy[1]));
        }
    }

    /**
     * Android pixels are ARGB ints. Bits 8-15 are kept in place as green*256, red is shifted down
     * and added, and 512 is subtracted. For example, 0xFF010203 gives 512 + 1 - 512 = 1. Only an
     * all-zero pixel maps to -32768.
     */
    private double decodeElevation(int pixel) {
        double elevation;
        if (pixel == 0) {
            return -32768.0;
        } else {
            elevation = (pixel & 0xff00);
            elevation += ((pixel & 0xff0000) >> 16);
            elevation -= 512;
        }
        return elevation;
    }
}
