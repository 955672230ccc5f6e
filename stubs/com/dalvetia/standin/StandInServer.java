/*
 * Shared plumbing of the HTTP server stand-ins of com.dalvetia.standin (not a stand-in itself): the
 * JDK's own com.sun.net.httpserver bound to 127.0.0.1, start/stop/getUrl for the tests that run a
 * server in-process, and the command line the README starts one with.
 */
package com.dalvetia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * A stand-in server on 127.0.0.1. A subclass reads what it serves, then calls {@link #bind} and
 * {@link #serve} in its constructor; {@link #start()} starts answering.
 */
public abstract class StandInServer {
    private HttpServer server;

    /** Makes a server from the port and the file or folder named on the command line. */
    protected interface Factory {
        /** The server, bound but not started. */
        StandInServer create(int port, File file) throws IOException;
    }

    /** Binds the server to 127.0.0.1 (not started yet). */
    protected final void bind(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    }

    /** Answers the requests under a path with the handler. */
    protected final void serve(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** Starts answering requests. */
    public void start() {
        server.start();
    }

    /** Stops at once, dropping open exchanges. */
    public void stop() {
        server.stop(0);
    }

    /** The port bound, useful when 0 was asked for. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL the app's setting takes, e.g. http://127.0.0.1:8257 . */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Answers with a complete body; an empty body is sent as none. */
    protected static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The name=value pairs of a raw query, decoded; none for no query. */
    protected static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (rawQuery == null) {
            return values;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return values;
    }

    /** A file's MD5 in lowercase hex, as the devices and servers list it. */
    protected static String md5(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
            return String.format("%032x", new BigInteger(1, md.digest()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What a server's main does: takes the port, the file or folder and up to optional further
     * arguments (the factory reads them), starts the server until the process is stopped and prints
     * where it listens with the settings that point the app at it.
     *
     * @param args     the command line
     * @param optional how many arguments may follow the port and the file
     * @param usage    the usage line printed for a wrong command line
     * @param title    what the server is, for the line printed once it runs
     * @param factory  makes the server
     * @param settings the System properties the app reads the server's URL from
     */
    protected static void launch(String[] args, int optional, String usage, String title, Factory factory,
                                 String... settings) throws IOException {
        if (args.length < 2 || args.length > 2 + optional) {
            System.err.println("usage: " + usage);
            System.exit(2);
        }
        StandInServer server = factory.create(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        StringBuilder flags = new StringBuilder();
        for (String setting : settings) {
            flags.append(flags.length() == 0 ? "" : " ").append("-D").append(setting).append('=').append(server.getUrl());
        }
        System.out.println(title + " at " + server.getUrl() + " (" + flags + ")");
    }
}
