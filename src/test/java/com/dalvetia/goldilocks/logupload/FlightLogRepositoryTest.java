package com.dalvetia.goldilocks.logupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.models.database.MissionsProvider;
import com.dalvetia.goldilocks.receivers.ConnectionChangeReceiver;
import com.dalvetia.standin.flightlogs.FlightLogServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.bind.util.ISO8601Utils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Job 44: when the tablet joins Wi-Fi, the app signs in to the cloud log server (here its
 * stand-in) and sends the flight statistics and app logs marked in post-flight.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class FlightLogRepositoryTest {

    private static final long TAKEOFF = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);

    private static File serverFolder;
    private static FlightLogServer server;

    private Application app;
    private File log;

    /** The app reads the server setting when it starts, so the server runs before the app. */
    @BeforeClass
    public static void startServer() throws Exception {
        serverFolder = Files.createTempDirectory("flightlogs").toFile();
        server = new FlightLogServer(0, serverFolder, TimeUnit.HOURS.toMillis(2));
        server.start();
        System.setProperty("goldilocks.flightlogs.url", server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("goldilocks.flightlogs.url");
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a fresh server folder that knows the account the app signs in with
        deleteTree(serverFolder);
        serverFolder.mkdirs();
        account("YOUR_ACCOUNT:YOUR_PASSWORD");

        // a flown flight whose statistics and logs were marked for upload in post-flight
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
        flight.put("real_duration_seconds", 1260);
        flight.put("real_distance_meters", 18500);
        flight.put("stats_upload_status", UploadStatus.TO_BE_UPLOADED.getId());
        flight.put("logs_upload_status", UploadStatus.TO_BE_UPLOADED.getId());
        app.getContentResolver().insert(MissionsProvider.FLIGHTS_URI, flight);

        // the flight's app log, where LogManager wrote it during the flight
        log = new File(FileHelper.buildLogFilePath("SN42", TAKEOFF, "North field"));
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "flight log bytes".getBytes(StandardCharsets.UTF_8));

        // listen as the app's screens do; the sticky broadcast gives the current (mobile) network
        app.registerReceiver(new ConnectionChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        join(ConnectivityManager.TYPE_MOBILE, "MOBILE");
    }

    @Test
    public void joiningWifiUploadsTheMarkedStatisticsAndLogs() throws Exception {
        // on mobile data nothing is sent
        assertEquals(1, listTree(serverFolder)); // the accounts file alone
        assertEquals("to_be_uploaded", flightColumn("stats_upload_status"));

        join(ConnectivityManager.TYPE_WIFI, "WIFI");
        awaitFlight("logs_upload_status", "uploaded");

        assertEquals("uploaded", flightColumn("stats_upload_status"));
        JsonObject stats = JsonParser.parseString(new String(Files.readAllBytes(
                new File(serverFolder, "statistics/SN42/" + takeoff() + ".json").toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        assertEquals("North field", stats.get("flightName").getAsString());
        assertEquals(1260, stats.get("flightDuration").getAsInt());
        assertEquals(18500, stats.get("flightDistance").getAsInt());
        File stored = new File(serverFolder, "logs/SN42/" + takeoff() + "/" + log.getName());
        assertEquals("flight log bytes", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
        // the tablet keeps no copy of an uploaded log
        assertFalse(log.exists());
    }

    @Test
    public void refusedSignInKeepsBothQueuedWithTheServerCode() throws Exception {
        account("YOUR_ACCOUNT:another password");

        join(ConnectivityManager.TYPE_WIFI, "WIFI");
        awaitFlight("logs_upload_error", "401");

        assertEquals("to_be_uploaded", flightColumn("logs_upload_status"));
        assertEquals("to_be_uploaded", flightColumn("stats_upload_status"));
        assertEquals("401", flightColumn("stats_upload_error"));
        assertTrue(log.exists());
        assertEquals(1, listTree(serverFolder)); // the accounts file alone
    }

    @Test
    public void failedFileUploadKeepsTheLogQueued() throws Exception {
        // the server cannot store anything for this drone: its folder name is taken by a file
        new File(serverFolder, "logs").mkdirs();
        Files.write(new File(serverFolder, "logs/SN42").toPath(), new byte[0]);

        join(ConnectivityManager.TYPE_WIFI, "WIFI");
        awaitFlight("logs_upload_error", "500");

        assertEquals("to_be_uploaded", flightColumn("logs_upload_status"));
        assertEquals("uploaded", flightColumn("stats_upload_status"));
        assertTrue(log.exists());
    }

    /** The network the tablet is now on, announced as the system does. */
    private void join(int type, String typeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the upload pass, which runs on the uploader's own thread. */
    private void awaitFlight(String column, String value) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!value.equals(flightColumn(column)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(value, flightColumn(column));
    }

    private String flightColumn(String column) {
        try (Cursor cursor = app.getContentResolver().query(
                Uri.withAppendedPath(MissionsProvider.FLIGHTS_URI, "f1"), new String[]{column}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    /** The take-off time as the app names it on the server. */
    private static String takeoff() {
        return ISO8601Utils.format(new Date(TAKEOFF));
    }

    private static void account(String line) throws Exception {
        Files.write(new File(serverFolder, "accounts").toPath(), line.getBytes(StandardCharsets.UTF_8));
    }

    /** The number of plain files under a folder. */
    private static int listTree(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? 1 : 0;
        }
        int count = 0;
        for (File child : children) {
            count += listTree(child);
        }
        return count;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
