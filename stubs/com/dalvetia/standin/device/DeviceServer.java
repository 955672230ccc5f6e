/*
 * Stand-in for the maintenance web service of the drone and of the ground station (devices that
 * are not reachable here). A small HTTP server on 127.0.0.1 on the JDK's own com.sun.net.httpserver,
 * answering from what it is sent and from the files of the folder given to it. This base holds what
 * both devices share: GET status (the versions the device holds, from status.json) and PUT upgrade
 * (reads the uploaded package while streaming JSON progress lines, installs the versions it names).
 */
package com.dalvetia.standin.device;

import com.dalvetia.standin.StandInServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

/**
 * A device's web service: status and upgrade, plus whatever a subclass adds with {@link #handle}.
 *
 * <p>Files of the folder: {@code status.json}, the versions the device holds, served as is by
 * GET status ({"ap": {...}, "system": {"release", "version"}, "secure": {...}, "bsp": {"release",
 * "barebox", "maintenance"}}).
 *
 * <p>Upgrade package: a gzip stream whose content is a properties text naming the versions it
 * installs ({@code system=V6.1.4.9}, {@code bsp=V6.1.4.9}; other lines are payload). A body that is
 * not gzip is refused with 415 before anything is streamed; a gzip whose data or checksum is broken
 * ends the stream with an error line.
 */
public class DeviceServer extends StandInServer {
    /** Gson for the JSON bodies and files. */
    protected static final Gson GSON = new Gson();

    /** The folder the device answers from. */
    protected final File folder;

    /**
     * Binds the server to 127.0.0.1 and serves status and upgrade; {@link #start()} starts it.
     *
     * @param port   the port, 0 for any free one
     * @param folder the folder holding status.json and the subclass's files
     */
    public DeviceServer(int port, File folder) throws IOException {
        this.folder = folder;
        bind(port);
        handle("/status", exchange -> {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "GET only");
                return;
            }
            send(exchange, 200, "application/json", GSON.toJson(readJson("status.json")));
        });
        handle("/upgrade", this::upgrade);
    }

    /**
     * Serves a path; a failing handler answers 500 with its message rather than dropping the
     * connection, so the app sees an HTTP error as it would from the device.
     */
    protected final void handle(String path, HttpHandler handler) {
        serve(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                try {
                    send(exchange, 500, "text/plain", String.valueOf(e));
                } catch (IOException ignored) {
                    // headers were already sent: the client sees the stream end
                }
            } finally {
                exchange.close();
            }
        });
    }

    /** Reads a JSON object file of the folder. */
    protected JsonObject readJson(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** Writes a JSON object file of the folder, replacing it. */
    protected void writeJson(String name, JsonObject value) throws IOException {
        Files.write(new File(folder, name).toPath(), GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    /** The whole request body as text. */
    protected static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(exchange.getRequestBody(), out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Answers with a complete body. */
    protected static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * PUT upgrade: refuses a body that is no gzip package (415), else answers 200 and streams one
     * JSON line per step while it reads the package: unpack (0..60, following the bytes read),
     * verify, then the install steps up to 100, after which status.json holds the new versions.
     */
    private void upgrade(HttpExchange exchange) throws IOException {
        if (!"PUT".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "PUT only");
            return;
        }
        PushbackInputStream body = new PushbackInputStream(exchange.getRequestBody(), 2);
        byte[] magic = new byte[2];
        int got = body.read(magic, 0, 2);
        if (got == 1) {
            got += Math.max(0, body.read(magic, 1, 1));
        }
        if (got < 2 || (magic[0] & 0xff) != 0x1f || (magic[1] & 0xff) != 0x8b) {
            // not a package for this device: read the rest so the client finishes its upload
            copy(body, new ByteArrayOutputStream());
            send(exchange, 415, "text/plain", "Not an upgrade package");
            return;
        }
        body.unread(magic, 0, got);

        long length = Math.max(1, parseLength(exchange.getRequestHeaders().getFirst("Content-Length")));
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        CountingStream counted = new CountingStream(body, length, out);
        Properties versions = new Properties();
        try {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            copy(new GZIPInputStream(counted), content);
            versions.load(new StringReader(new String(content.toByteArray(), StandardCharsets.ISO_8859_1)));
        } catch (IOException e) {
            copy(body, new ByteArrayOutputStream());
            line(out, "error", "verify", 0, "The package is corrupt: " + e.getMessage());
            out.close();
            return;
        }
        copy(body, new ByteArrayOutputStream());
        String system = versions.getProperty("system");
        if (system == null) {
            line(out, "error", "verify", 0, "The package names no system version");
            out.close();
            return;
        }
        line(out, "progress", "verify", 70, null);
        JsonObject status = readJson("status.json");
        status.getAsJsonObject("system").addProperty("release", system);
        status.getAsJsonObject("system").addProperty("version", system);
        if (versions.getProperty("bsp") != null) {
            status.getAsJsonObject("bsp").addProperty("release", versions.getProperty("bsp"));
        }
        writeJson("status.json", status);
        line(out, "progress", "upgrade-system", 85, null);
        line(out, "progress", "upgrade", 100, null);
        out.close();
    }

    private static long parseLength(String header) {
        try {
            return header == null ? 0 : Long.parseLong(header.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Writes one progress line and sends it at once. */
    private static void line(OutputStream out, String status, String step, int value, String message) throws IOException {
        JsonObject report = new JsonObject();
        report.addProperty("status", status);
        report.addProperty("step", step);
        report.addProperty("value", value);
        if (message != null) {
            report.addProperty("message", message);
        }
        out.write((GSON.toJson(report) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Counts the package bytes read and streams an unpack line at each further tenth. */
    private static final class CountingStream extends InputStream {
        private final InputStream in;
        private final long length;
        private final OutputStream progress;
        private long read;
        private long lastTenth = -1;

        CountingStream(InputStream in, long length, OutputStream progress) {
            this.in = in;
            this.length = length;
            this.progress = progress;
        }

        @Override
        public int read() throws IOException {
            int b = in.read();
            if (b >= 0) {
                advance(1);
            }
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            int n = in.read(buffer, offset, count);
            if (n > 0) {
                advance(n);
            }
            return n;
        }

        private void advance(int n) throws IOException {
            read += n;
            long tenth = Math.min(10, read * 10 / length);
            if (tenth > lastTenth) {
                lastTenth = tenth;
                line(progress, "progress", "unpack", (int) (tenth * 6), null);
            }
        }
    }
}
