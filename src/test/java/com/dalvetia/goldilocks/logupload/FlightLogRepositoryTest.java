package com.dalvetia.goldilocks.logupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.models.database.MissionsProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Cloud upload of a flight's statistics and app logs, against a log server on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FlightLogRepositoryTest {

    private static final long TAKEOFF = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);

    private Application app;
    private HttpServer server;
    /** "METHOD path token body" of every request the server got, in order. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** Status the server answers to stats and upload-url requests. */
    private volatile int uploadCode = 200;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // GoldilocksApplication.onCreate is not run here; the repository only needs its app context.
        Field context = GoldilocksApplication.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(null, app);
        FileHelper.getBaseDirectory(app);
        // LogManager logs the active network when it opens its first file; Robolectric's default
        // one has no type name, so the tests run without a network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Robolectric.setupContentProvider(MissionsProvider.class, "com.delair.delairflightdeck.MissionProvider");
        ContentValues mission = new ContentValues();
        mission.put("id", "m1");
        mission.put("name", "Survey");
        app.getContentResolver().insert(MissionsProvider.MISSIONS_URI, mission);
        ContentValues flight = new ContentValues();
        flight.put("id", "f1");
        flight.put("id_mission", "m1");
        flight.put("name", "North field");
        flight.put("drone_serial", "SN42");
        flight.put("takeoff_timestamp_utc", TAKEOFF);
        app.getContentResolver().insert(MissionsProvider.FLIGHTS_URI, flight);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        System.setProperty("goldilocks.flightlogs.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        System.clearProperty("goldilocks.flightlogs.url");
        server.stop(0);
    }

    @Test
    public void statsAndAppLogsAreUploadedWithTheTokenAndMarkedUploaded() throws Exception {
        File log = appLog();

        FlightLogRepository repository = new FlightLogRepository(app);
        repository.uploadFlightStats("f1");
        repository.uploadFlightLogs("f1", false);

        assertEquals("uploaded", flightColumn("stats_upload_status"));
        assertEquals("uploaded", flightColumn("logs_upload_status"));
        assertFalse(log.exists());
        // one sign-in, then every call carries its token; the file goes to the URL the server gave
        assertEquals(4, requests.size());
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /auth - "));
        assertTrue(requests.get(1), requests.get(1).startsWith("PATCH /application/flight/statistics/SN42/"));
        assertTrue(requests.get(2), requests.get(2).startsWith("POST /application/flight/logs/SN42/"));
        assertEquals("PUT /put/" + log.getName() + " jwt-1 flight log bytes", requests.get(3));
        for (String request : requests.subList(1, 4)) {
            assertTrue(request, request.contains(" jwt-1 "));
        }
    }

    @Test
    public void refusedUploadsAreQueuedForRetryWithTheServerCode() throws Exception {
        File log = appLog();
        uploadCode = 503;

        FlightLogRepository repository = new FlightLogRepository(app);
        repository.uploadFlightStats("f1");
        repository.uploadFlightLogs("f1", false);

        assertEquals("to_be_uploaded", flightColumn("stats_upload_status"));
        assertEquals("503", flightColumn("stats_upload_error"));
        assertEquals("to_be_uploaded", flightColumn("logs_upload_status"));
        assertEquals("503", flightColumn("logs_upload_error"));
        assertTrue(log.exists());
    }

    /** The flight's app log, where LogManager writes it during the flight. */
    private static File appLog() throws Exception {
        File log = new File(FileHelper.buildLogFilePath("SN42", TAKEOFF, "North field"));
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "flight log bytes".getBytes(StandardCharsets.UTF_8));
        return log;
    }

    private String flightColumn(String column) {
        try (Cursor cursor = app.getContentResolver().query(
                Uri.withAppendedPath(MissionsProvider.FLIGHTS_URI, "f1"), new String[]{column}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        String path = exchange.getRequestURI().getPath();
        String token = exchange.getRequestHeaders().getFirst("x-access-token");
        requests.add(exchange.getRequestMethod() + " " + path + " " + (token == null ? "-" : token)
                + " " + body.toString("UTF-8"));

        int code = 200;
        String reply = "";
        if (path.equals("/auth")) {
            reply = "{\"jwt\": \"jwt-1\"}";
        } else if (path.startsWith("/application/flight/logs/")) {
            code = uploadCode;
            String name = path.substring(path.lastIndexOf('/') + 1);
            reply = "{\"url\": \"http://127.0.0.1:" + server.getAddress().getPort() + "/put/" + name + "\"}";
        } else if (path.startsWith("/application/flight/statistics/")) {
            code = uploadCode;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
