/*
 * Stand-in for the elevation tile server the app downloads DEM boxes from (a vendor service, not
 * reachable here): a small HTTP server on 127.0.0.1 that cuts the requested box out of the
 * elevation grid file given to it and sends it as a geoPNG with its world file in the X-Wld
 * header. Start it with main (README) or, in tests, in-process with start/stop; the app reaches it
 * through -Dgoldilocks.dem.url.
 */
package com.dalvetia.standin.dem;

import com.dalvetia.standin.StandInServer;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The DEM server. The grid is an ESRI ASCII grid (the header lines ncols, nrows, xllcorner,
 * yllcorner, cellsize and optionally NODATA_value, then nrows lines of ncols elevations in metres,
 * north row first), in WGS84 degrees: x is the longitude, y the latitude.
 * <p>
 * GET dem_box?min_lat&amp;max_lat&amp;min_lon&amp;max_lon answers the grid cells whose centres lie in
 * the box, as a PNG whose pixel holds elevation + 512 with the low byte in red and the high byte in
 * green (no-data cells stay fully transparent, pixel 0), and an X-Wld header with the six world
 * file values separated by commas (pixel width, 0, 0, minus pixel height, longitude and latitude of
 * the centre of the top-left pixel). A box wider than {@link #MAX_SIDE} cells on a side is sent at
 * a coarser step, every n-th cell. 400 for missing or unreadable bounds, 404 when no grid cell
 * lies in the box, 404 for any other path.
 */
public class DemServer extends StandInServer {
    /** The largest side of a PNG sent; the app refuses tiles over 1500 x 1500 pixels. */
    public static final int MAX_SIDE = 1024;

    private final int columns;
    private final int rows;
    private final double west;
    private final double south;
    private final double cellSize;
    private final double noData;
    private final double[][] elevations;

    /**
     * Reads the grid and binds the server to 127.0.0.1; {@link #start()} starts it.
     *
     * @param port the port, 0 for any free one
     * @param grid the ESRI ASCII grid to serve
     */
    public DemServer(int port, File grid) throws IOException {
        Map<String, Double> header = new HashMap<>();
        try (BufferedReader reader = Files.newBufferedReader(grid.toPath(), StandardCharsets.US_ASCII)) {
            String line;
            // Header lines are "key value"; the first line starting with a number is data.
            reader.mark(1 << 16);
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2 && Character.isLetter(parts[0].charAt(0))) {
                    header.put(parts[0].toLowerCase(Locale.ROOT), Double.parseDouble(parts[1]));
                    reader.mark(1 << 16);
                } else {
                    reader.reset();
                    break;
                }
            }
            columns = header.get("ncols").intValue();
            rows = header.get("nrows").intValue();
            west = header.get("xllcorner");
            south = header.get("yllcorner");
            cellSize = header.get("cellsize");
            noData = header.getOrDefault("nodata_value", -9999.0);
            elevations = new double[rows][columns];
            int row = 0;
            int column = 0;
            while ((line = reader.readLine()) != null && row < rows) {
                for (String value : line.trim().split("\\s+")) {
                    if (value.isEmpty()) {
                        continue;
                    }
                    elevations[row][column++] = Double.parseDouble(value);
                    if (column == columns) {
                        column = 0;
                        row++;
                    }
                }
            }
            if (row < rows) {
                throw new IOException("Grid " + grid + " holds fewer than " + rows + " rows");
            }
        } catch (NullPointerException | NumberFormatException e) {
            throw new IOException("Not an ESRI ASCII grid: " + grid, e);
        }
        bind(port);
        serve("/", this::answer);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestMethod().equals("GET") || !exchange.getRequestURI().getPath().equals("/dem_box")) {
                send(exchange, 404, "text/plain", "Unknown path".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            double minLat;
            double maxLat;
            double minLon;
            double maxLon;
            try {
                minLat = Double.parseDouble(query.get("min_lat"));
                maxLat = Double.parseDouble(query.get("max_lat"));
                minLon = Double.parseDouble(query.get("min_lon"));
                maxLon = Double.parseDouble(query.get("max_lon"));
            } catch (NullPointerException | NumberFormatException e) {
                send(exchange, 400, "text/plain", "Need min_lat, max_lat, min_lon and max_lon".getBytes(StandardCharsets.UTF_8));
                return;
            }
            cut(exchange, minLat, maxLat, minLon, maxLon);
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Sends the cells whose centres lie in the box. Row 0 of the grid is its north edge. */
    private void cut(HttpExchange exchange, double minLat, double maxLat, double minLon, double maxLon) throws IOException {
        double north = south + rows * cellSize;
        int firstColumn = Math.max(0, (int) Math.ceil((minLon - west) / cellSize - 0.5));
        int lastColumn = Math.min(columns - 1, (int) Math.floor((maxLon - west) / cellSize - 0.5));
        int firstRow = Math.max(0, (int) Math.ceil((north - maxLat) / cellSize - 0.5));
        int lastRow = Math.min(rows - 1, (int) Math.floor((north - minLat) / cellSize - 0.5));
        if (firstColumn > lastColumn || firstRow > lastRow) {
            send(exchange, 404, "text/plain", "No elevation data in this box".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int step = Math.max(1, (int) Math.ceil(Math.max(lastColumn - firstColumn + 1, lastRow - firstRow + 1) / (double) MAX_SIDE));
        int width = (lastColumn - firstColumn) / step + 1;
        int height = (lastRow - firstRow) / step + 1;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double elevation = elevations[firstRow + y * step][firstColumn + x * step];
                if (elevation != noData) {
                    int value = Math.max(0, Math.min(0xffff, (int) Math.round(elevation) + 512));
                    image.setRGB(x, y, 0xff000000 | (value & 0xff) << 16 | (value >> 8 & 0xff) << 8);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        double pixel = cellSize * step;
        String wld = String.format(Locale.US, "%s,0,0,%s,%s,%s", pixel, -pixel,
                west + (firstColumn + 0.5) * cellSize, north - (firstRow + 0.5) * cellSize);
        exchange.getResponseHeaders().set("X-Wld", wld);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    /**
     * Serves a grid until the process is stopped.
     *
     * @param args the port (0 for any free one) and the ESRI ASCII grid file
     */
    public static void main(String[] args) throws IOException {
        launch(args, 0, "DemServer <port> <grid.asc>", "DEM server", DemServer::new, "goldilocks.dem.url");
    }
}
