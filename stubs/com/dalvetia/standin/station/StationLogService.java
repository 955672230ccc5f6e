/*
 * Stand-in for the ground station's log service (a device, not reachable here): a small HTTP
 * server on 127.0.0.1 answering rotatelogs, get-logs?bootcount=N and logs/{file} from the log files
 * of the folder given to it. Start it with main (README) or, in tests, in-process with start/stop;
 * the app reaches it through -Dgoldilocks.stationlogs.url.
 */
package com.dalvetia.standin.station;

import com.dalvetia.standin.StandInServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The station's log service. Folder layout: {@code serial} holds the station's serial number; each
 * boot has a folder named by its boot count holding that boot's log files (names unique across
 * boots); the highest number is the current boot, whose {@code current.log} is the file the station
 * is writing (listed without a checksum until rotated).
 * <ul>
 * <li>GET get-logs?bootcount=N: the manifest of boot N ({"bootcount", "device_serial", "files":
 * [{"filename", "md5sum"}]}); bootcount=-1 lists every boot's files under the current boot count;</li>
 * <li>GET rotatelogs: closes current.log under a numbered name, starts an empty one and answers the
 * current boot's manifest;</li>
 * <li>GET logs/{file}: the bytes of that log file.</li>
 * </ul>
 */
public class StationLogService extends StandInServer {
    private static final String CURRENT = "current.log";

    private final File folder;

    /**
     * Binds the server to 127.0.0.1; {@link #start()} starts it.
     *
     * @param port   the port, 0 for any free one
     * @param folder the folder with the serial file and one folder per boot
     */
    public StationLogService(int port, File folder) throws IOException {
        this.folder = folder;
        bind(port);
        serve("/", this::answer);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            if (path.equals("/rotatelogs")) {
                rotate();
                json(exchange, manifest(currentBoot(), false));
            } else if (path.equals("/get-logs") && query != null && query.startsWith("bootcount=")) {
                int boot = Integer.parseInt(query.substring("bootcount=".length()));
                if (boot == -1) {
                    json(exchange, manifest(currentBoot(), true));
                } else if (new File(folder, String.valueOf(boot)).isDirectory()) {
                    json(exchange, manifest(boot, false));
                } else {
                    send(exchange, 404, "text/plain", ("No logs for boot " + boot).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/logs/")) {
                File file = find(path.substring("/logs/".length()));
                if (file == null) {
                    send(exchange, 404, "text/plain", "No such log".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
            } else {
                send(exchange, 404, "text/plain", "Unknown path".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The highest boot folder number, -1 when there is none. */
    private int currentBoot() {
        int current = -1;
        for (File boot : boots()) {
            current = Math.max(current, Integer.parseInt(boot.getName()));
        }
        return current;
    }

    private List<File> boots() {
        List<File> boots = new ArrayList<>();
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && child.getName().matches("\\d+")) {
                    boots.add(child);
                }
            }
        }
        return boots;
    }

    private static File[] logs(File boot) {
        File[] files = boot.listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** Closes current.log of the current boot under the next free numbered name. */
    private void rotate() throws IOException {
        int boot = currentBoot();
        if (boot < 0) {
            return;
        }
        File dir = new File(folder, String.valueOf(boot));
        File current = new File(dir, CURRENT);
        if (current.isFile() && current.length() > 0) {
            int n = 1;
            File closed;
            while ((closed = new File(dir, boot + "-" + n + ".log")).exists()) {
                n++;
            }
            Files.move(current.toPath(), closed.toPath());
            Files.createFile(current.toPath());
        }
    }

    private JsonObject manifest(int boot, boolean allBoots) throws IOException {
        JsonArray files = new JsonArray();
        List<File> dirs = allBoots ? boots() : Arrays.asList(new File(folder, String.valueOf(boot)));
        for (File dir : dirs) {
            for (File log : logs(dir)) {
                JsonObject entry = new JsonObject();
                entry.addProperty("filename", log.getName());
                boolean writing = log.getName().equals(CURRENT) && dir.getName().equals(String.valueOf(currentBoot()));
                entry.addProperty("md5sum", writing ? "" : md5(log));
                files.add(entry);
            }
        }
        JsonObject manifest = new JsonObject();
        manifest.addProperty("bootcount", boot);
        manifest.addProperty("device_serial", new String(Files.readAllBytes(new File(folder, "serial").toPath()),
                StandardCharsets.UTF_8).trim());
        manifest.add("files", files);
        return manifest;
    }

    /** A log file of any boot by its plain name, or null. */
    private File find(String name) {
        for (File boot : boots()) {
            for (File log : logs(boot)) {
                if (log.getName().equals(name)) {
                    return log;
                }
            }
        }
        return null;
    }

    private static void json(HttpExchange exchange, JsonObject body) throws IOException {
        send(exchange, 200, "application/json", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Serves a station log folder until the process is stopped.
     *
     * @param args the port (0 for any free one) and the folder
     */
    public static void main(String[] args) throws IOException {
        launch(args, 0, "StationLogService <port> <folder with serial and one folder per boot>", "Station log service",
                StationLogService::new, "goldilocks.stationlogs.url");
    }
}
