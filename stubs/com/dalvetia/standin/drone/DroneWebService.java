/*
 * Stand-in for the drone's maintenance web service (the drone is a device, not reachable here): a
 * small HTTP server on 127.0.0.1 answering the paths the app's DroneApi and upgrade call, from what
 * it is sent and from the files of the folder given to it. Start it with main (README) or, in tests,
 * in-process with start/stop; the app reaches it through -Dgoldilocks.drone.url.
 */
package com.dalvetia.standin.drone;

import com.dalvetia.standin.device.DeviceServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;

/**
 * The drone's web service. Besides status and upgrade ({@link DeviceServer}) it serves:
 * <ul>
 * <li>GET v1/saf: the drone's SAF document, {@code saf.json} of the folder;</li>
 * <li>POST v1/saf with a SAF header (creation_author, creation_date, description): issues a new
 * SAF document (version "1") for that header with the drone's identity from saf.json (system name,
 * part and serial number, system usage, access list), stores it as saf.json and answers it;</li>
 * <li>GET v1/params: the regulatory parameters of {@code params.json} (regulatory_domain,
 * electronic_id_enabled, electronic_id) with the drone's system name;</li>
 * <li>POST v1/params with regulatory_domain and/or electronic_id_enabled: stores them in
 * params.json and answers the parameters as GET would.</li>
 * </ul>
 */
public class DroneWebService extends DeviceServer {
    private static final String[] IDENTITY = {"system_usage", "system_name", "part_number", "serial_number", "access"};

    /**
     * @param port   the port, 0 for any free one
     * @param folder the folder holding saf.json, params.json and status.json
     */
    public DroneWebService(int port, File folder) throws IOException {
        super(port, folder);
        handle("/v1/saf", this::saf);
        handle("/v1/params", this::params);
    }

    private synchronized void saf(HttpExchange exchange) throws IOException {
        JsonObject current = readJson("saf.json");
        if ("GET".equals(exchange.getRequestMethod())) {
            send(exchange, 200, "application/json", GSON.toJson(current));
        } else if ("POST".equals(exchange.getRequestMethod())) {
            JsonObject header = JsonParser.parseString(readBody(exchange)).getAsJsonObject();
            JsonObject issued = new JsonObject();
            issued.addProperty("version", "1");
            for (String key : new String[]{"creation_author", "creation_date", "description"}) {
                if (header.has(key)) {
                    issued.add(key, header.get(key));
                }
            }
            for (String key : IDENTITY) {
                if (current.has(key)) {
                    issued.add(key, current.get(key));
                }
            }
            writeJson("saf.json", issued);
            send(exchange, 200, "application/json", GSON.toJson(issued));
        } else {
            send(exchange, 405, "text/plain", "GET or POST");
        }
    }

    private synchronized void params(HttpExchange exchange) throws IOException {
        JsonObject params = readJson("params.json");
        if ("POST".equals(exchange.getRequestMethod())) {
            JsonObject sent = JsonParser.parseString(readBody(exchange)).getAsJsonObject();
            for (String key : new String[]{"regulatory_domain", "electronic_id_enabled"}) {
                JsonElement value = sent.get(key);
                if (value != null && !value.isJsonNull()) {
                    params.add(key, value);
                }
            }
            writeJson("params.json", params);
        } else if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "GET or POST");
            return;
        }
        params.add("system_name", readJson("saf.json").get("system_name"));
        send(exchange, 200, "application/json", GSON.toJson(params));
    }

    /**
     * Serves a drone folder until the process is stopped.
     *
     * @param args the port (0 for any free one) and the folder
     */
    public static void main(String[] args) throws IOException {
        launch(args, 0, "DroneWebService <port> <folder with saf.json, params.json, status.json>", "Drone web service",
                DroneWebService::new, "goldilocks.drone.url");
    }
}
