/*
 * Stand-in for the cloud flight log server (a vendor service, not reachable here): a small HTTP
 * server on 127.0.0.1 that signs in the accounts of the folder given to it, hands out upload URLs
 * for flight logs, stores the log files PUT to them and the flight statistics PATCHed to it.
 * Start it with main (README) or, in tests, in-process with start/stop; the app reaches it
 * through -Dgoldilocks.flightlogs.url.
 */
package com.dalvetia.standin.flightlogs;

import com.dalvetia.standin.StandInServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The cloud log server. Folder layout: {@code accounts} holds one {@code mail:password} line per
 * account allowed to sign in; uploaded logs go to {@code logs/<serial>/<takeoff>/<file name>} and
 * statistics to {@code statistics/<serial>/<takeoff>.json}.
 * <ul>
 * <li>POST auth {"mail", "pass"}: {"jwt": token} for a known account, 401 otherwise; a token lasts
 * the lifetime given to the server;</li>
 * <li>POST application/flight/logs/{serial}/{takeoff}/{file}: {"url": where to PUT that file};</li>
 * <li>PUT the handed-out URL: stores the body as that file (once per URL; 500 when it cannot be
 * stored);</li>
 * <li>PATCH application/flight/statistics/{serial}/{takeoff}: merges the JSON object sent into the
 * flight's statistics.</li>
 * </ul>
 * The two application/ calls need a live token in x-access-token: 401 when it is missing, unknown
 * or expired.
 */
public class FlightLogServer extends StandInServer {
    private static final String LOGS = "/application/flight/logs/";
    private static final String STATISTICS = "/application/flight/statistics/";
    private static final String UPLOAD = "/upload/";

    private final File folder;
    private final long tokenLifetimeMs;
    private final SecureRandom random = new SecureRandom();
    /** Live tokens and when each expires (epoch ms). */
    private final Map<String, Long> tokens = new HashMap<>();
    /** Handed-out upload URLs (their last path segment) and the file each one stores. */
    private final Map<String, File> uploads = new HashMap<>();

    /**
     * Binds the server to 127.0.0.1; {@link #start()} starts it.
     *
     * @param port            the port, 0 for any free one
     * @param folder          the folder with the accounts file, where logs and statistics are kept
     * @param tokenLifetimeMs how long an issued token is accepted
     */
    public FlightLogServer(int port, File folder, long tokenLifetimeMs) throws IOException {
        this.folder = folder;
        this.tokenLifetimeMs = tokenLifetimeMs;
        bind(port);
        serve("/", this::answer);
    }

    /** The base URL the app's setting takes, e.g. http://127.0.0.1:8255/ . */
    @Override
    public String getUrl() {
        return super.getUrl() + "/";
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = read(exchange.getRequestBody());
            if (method.equals("POST") && path.equals("/auth")) {
                signIn(exchange, body);
            } else if (path.startsWith(UPLOAD) && method.equals("PUT")) {
                store(exchange, path.substring(UPLOAD.length()), body);
            } else if (!path.startsWith("/application/")) {
                text(exchange, 404, "Unknown path");
            } else if (!hasLiveToken(exchange.getRequestHeaders().getFirst("x-access-token"))) {
                text(exchange, 401, "Missing or expired token");
            } else if (method.equals("POST") && path.startsWith(LOGS) && segments(path, LOGS, 3) != null) {
                String[] parts = segments(path, LOGS, 3);
                String id = token();
                uploads.put(id, new File(folder, "logs/" + parts[0] + "/" + parts[1] + "/" + parts[2]));
                JsonObject reply = new JsonObject();
                reply.addProperty("url", getUrl() + UPLOAD.substring(1) + id);
                json(exchange, 200, reply);
            } else if (method.equals("PATCH") && path.startsWith(STATISTICS) && segments(path, STATISTICS, 2) != null) {
                String[] parts = segments(path, STATISTICS, 2);
                patch(exchange, new File(folder, "statistics/" + parts[0] + "/" + parts[1] + ".json"), body);
            } else {
                text(exchange, 404, "Unknown path");
            }
        } catch (RuntimeException e) {
            text(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Issues a token when the posted mail and password are a line of the accounts file. */
    private void signIn(HttpExchange exchange, byte[] body) throws IOException {
        JsonObject credentials = object(body);
        File accounts = new File(folder, "accounts");
        List<String> lines = accounts.isFile()
                ? Files.readAllLines(accounts.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
        if (credentials == null || !credentials.has("mail") || !credentials.has("pass")
                || !lines.contains(credentials.get("mail").getAsString() + ":" + credentials.get("pass").getAsString())) {
            text(exchange, 401, "Unknown account or wrong password");
            return;
        }
        String token = token();
        tokens.put(token, System.currentTimeMillis() + tokenLifetimeMs);
        JsonObject reply = new JsonObject();
        reply.addProperty("jwt", token);
        json(exchange, 200, reply);
    }

    private boolean hasLiveToken(String token) {
        Long expiresAt = token == null ? null : tokens.get(token);
        if (expiresAt != null && expiresAt < System.currentTimeMillis()) {
            tokens.remove(token);
            return false;
        }
        return expiresAt != null;
    }

    /** Stores a PUT body as the file its upload URL was handed out for; each URL works once. */
    private void store(HttpExchange exchange, String id, byte[] body) throws IOException {
        File target = uploads.get(id);
        if (target == null) {
            text(exchange, 403, "Unknown or used upload URL");
            return;
        }
        File dir = target.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            text(exchange, 500, "Cannot store " + target.getName());
            return;
        }
        Files.write(target.toPath(), body);
        uploads.remove(id);
        text(exchange, 200, "Stored");
    }

    /** Merges the members of the JSON object sent into the stored statistics. */
    private void patch(HttpExchange exchange, File target, byte[] body) throws IOException {
        JsonObject changes = object(body);
        if (changes == null) {
            text(exchange, 400, "Statistics must be a JSON object");
            return;
        }
        JsonObject stats = target.isFile() ? object(Files.readAllBytes(target.toPath())) : null;
        if (stats == null) {
            stats = new JsonObject();
        }
        for (Map.Entry<String, JsonElement> member : changes.entrySet()) {
            stats.add(member.getKey(), member.getValue());
        }
        File dir = target.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            text(exchange, 500, "Cannot store the statistics");
            return;
        }
        Files.write(target.toPath(), new Gson().toJson(stats).getBytes(StandardCharsets.UTF_8));
        text(exchange, 200, "Stored");
    }

    /** The n path segments after prefix, or null when there are not exactly n plain names. */
    private static String[] segments(String path, String prefix, int n) {
        String[] parts = path.substring(prefix.length()).split("/", -1);
        if (parts.length != n) {
            return null;
        }
        for (String part : parts) {
            // a name, never a way out of the folder
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                return null;
            }
        }
        return parts;
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The body as a JSON object, or null when it is not one. */
    private static JsonObject object(byte[] body) {
        try {
            JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void json(HttpExchange exchange, int code, JsonObject body) throws IOException {
        send(exchange, code, "application/json", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange exchange, int code, String message) throws IOException {
        send(exchange, code, "text/plain", message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Serves a folder until the process is stopped.
     *
     * @param args the port (0 for any free one), the folder, and optionally the token lifetime in
     *             minutes (120 if left out)
     */
    public static void main(String[] args) throws IOException {
        launch(args, 1, "FlightLogServer <port> <folder with the accounts file> [token lifetime, minutes]",
                "Flight log server", (port, folder) -> new FlightLogServer(port, folder,
                        TimeUnit.MINUTES.toMillis(args.length == 3 ? Long.parseLong(args[2]) : 120)),
                "goldilocks.flightlogs.url");
    }
}
