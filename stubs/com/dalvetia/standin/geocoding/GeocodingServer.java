/*
 * Stand-in for the Mapbox geocoding API (a vendor service, not reachable here): a small HTTP server
 * on 127.0.0.1 answering the forward geocoding requests of mapbox-java-services (MapboxGeocoding)
 * from the places file given to it. Start it with main (README) or, in tests, in-process with
 * start/stop; the app reaches it through -Dgoldilocks.geocoding.url.
 */
package com.dalvetia.standin.geocoding;

import com.dalvetia.standin.StandInServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The geocoding server. The places file is a GeoJSON FeatureCollection of Point features, each with
 * a "name" property and optionally a "bbox" ([west, south, east, north]).
 * <p>
 * GET geocoding/v5/{mode}/{query}.json answers a GeocodingResponse: the places whose name holds
 * every word of the query (case ignored; with autocomplete=true the last word may be the start of a
 * word of the name), nearest first to the proximity "lon,lat" when one is given, at most limit
 * (5 by default) of them. A query of two numbers "lon,lat" is a reverse search and answers the
 * nearest place. Requests need an access_token (401 without); other paths answer 404.
 */
public class GeocodingServer extends StandInServer {
    private static final String PREFIX = "/geocoding/v5/";

    private final List<JsonObject> places = new ArrayList<>();

    /**
     * Reads the places and binds the server to 127.0.0.1; {@link #start()} starts it.
     *
     * @param port   the port, 0 for any free one
     * @param places the GeoJSON file of places
     */
    public GeocodingServer(int port, File places) throws IOException {
        try (Reader reader = Files.newBufferedReader(places.toPath(), StandardCharsets.UTF_8)) {
            for (JsonElement feature : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("features")) {
                this.places.add(feature.getAsJsonObject());
            }
        } catch (RuntimeException e) {
            throw new IOException("Not a GeoJSON FeatureCollection: " + places, e);
        }
        bind(port);
        serve("/", this::answer);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            // path: /geocoding/v5/{mode}/{query}.json, the query itself URL-encoded
            String[] parts = path.startsWith(PREFIX) ? path.substring(PREFIX.length()).split("/", 2) : new String[0];
            if (!exchange.getRequestMethod().equals("GET") || parts.length != 2 || !parts[1].endsWith(".json")) {
                send(exchange, 404, error("Not Found"));
                return;
            }
            if (query.get("access_token") == null || query.get("access_token").isEmpty()) {
                send(exchange, 401, error("Not Authorized - No Token"));
                return;
            }
            String text = parts[1].substring(0, parts[1].length() - ".json".length());
            send(exchange, 200, search(text, query));
        } catch (RuntimeException e) {
            send(exchange, 500, error(String.valueOf(e)));
        }
    }

    private JsonObject search(String text, Map<String, String> query) {
        double[] reverse = coordinates(text);
        double[] proximity = reverse != null ? reverse : coordinates(query.get("proximity"));
        boolean autocomplete = !"false".equals(query.get("autocomplete"));
        int limit = reverse != null ? 1 : query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 5;
        String[] words = text.toLowerCase(Locale.ROOT).trim().split("[\\s,]+");

        List<JsonObject> found = new ArrayList<>();
        for (JsonObject place : places) {
            if (reverse != null || matches(name(place), words, autocomplete)) {
                found.add(place);
            }
        }
        if (proximity != null) {
            found.sort(Comparator.comparingDouble(place -> distance(center(place), proximity)));
        }

        JsonArray features = new JsonArray();
        for (JsonObject place : found.subList(0, Math.min(limit, found.size()))) {
            features.add(carmenFeature(place));
        }
        JsonArray queryWords = new JsonArray();
        for (String word : words) {
            queryWords.add(word);
        }
        JsonObject response = new JsonObject();
        response.addProperty("type", "FeatureCollection");
        response.add("query", queryWords);
        response.add("features", features);
        response.addProperty("attribution", "Places file of the geocoding stand-in");
        return response;
    }

    /** Every word is in the name; with autocomplete the last one may be a word's start. */
    private static boolean matches(String name, String[] words, boolean autocomplete) {
        List<String> nameWords = List.of(name.toLowerCase(Locale.ROOT).split("[\\s,]+"));
        for (int i = 0; i < words.length; i++) {
            boolean prefix = autocomplete && i == words.length - 1;
            boolean hit = false;
            for (String nameWord : nameWords) {
                if (prefix ? nameWord.startsWith(words[i]) : nameWord.equals(words[i])) {
                    hit = true;
                    break;
                }
            }
            if (!hit) {
                return false;
            }
        }
        return words.length > 0;
    }

    private static JsonObject carmenFeature(JsonObject place) {
        double[] center = center(place);
        JsonArray coordinates = new JsonArray();
        coordinates.add(center[0]);
        coordinates.add(center[1]);
        JsonObject geometry = new JsonObject();
        geometry.addProperty("type", "Point");
        geometry.add("coordinates", coordinates);

        JsonObject feature = new JsonObject();
        feature.addProperty("id", "place." + Math.abs(name(place).hashCode()));
        feature.addProperty("type", "Feature");
        feature.addProperty("text", name(place).split(",")[0].trim());
        feature.addProperty("place_name", name(place));
        JsonArray placeType = new JsonArray();
        placeType.add("place");
        feature.add("place_type", placeType);
        feature.addProperty("relevance", 1.0);
        feature.add("properties", new JsonObject());
        feature.add("center", coordinates.deepCopy());
        feature.add("geometry", geometry);
        JsonElement bbox = place.getAsJsonObject("properties").get("bbox");
        if (bbox == null) {
            bbox = place.get("bbox");
        }
        if (bbox != null) {
            feature.add("bbox", bbox.deepCopy());
        }
        return feature;
    }

    private static String name(JsonObject place) {
        return place.getAsJsonObject("properties").get("name").getAsString();
    }

    private static double[] center(JsonObject place) {
        JsonArray coordinates = place.getAsJsonObject("geometry").getAsJsonArray("coordinates");
        return new double[]{coordinates.get(0).getAsDouble(), coordinates.get(1).getAsDouble()};
    }

    /** Two numbers "lon,lat", or null. */
    private static double[] coordinates(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle angle between two lon/lat points, enough to order places by nearness. */
    private static double distance(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[1]);
        double lat2 = Math.toRadians(b[1]);
        double cos = Math.sin(lat1) * Math.sin(lat2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.cos(Math.toRadians(a[0] - b[0]));
        return Math.acos(Math.max(-1, Math.min(1, cos)));
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Serves a places file until the process is stopped.
     *
     * @param args the port (0 for any free one) and the GeoJSON places file
     */
    public static void main(String[] args) throws IOException {
        launch(args, 0, "GeocodingServer <port> <places.geojson>", "Geocoding server", GeocodingServer::new,
                "goldilocks.geocoding.url");
    }
}
