/*
 * Drives ConnectionChangeReceiver through two Wi-Fi visits to a ground station. The station is a
 * local StationLogService serving a folder that holds a serial file and one numbered subfolder per
 * boot, and the test checks what lands in FlightRecordStore and in the flight's station-log
 * folder. A mission and a flight are inserted through MissionsProvider and the flight is marked as
 * initiated with FlightSession. join() then fakes connectivity broadcasts, and waitFor() runs the
 * main looper until the asynchronous station answers show up. The service URL reaches the app
 * through a system property that tearDown clears.
 */
package com.dalvetia.goldilocks.models.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.helpers.FlightSession;
import com.dalvetia.goldilocks.logupload.UploadStatus;
import com.dalvetia.goldilocks.models.database.MissionsProvider;
import com.dalvetia.goldilocks.models.database.dao.FlightRecordStore;
import com.dalvetia.goldilocks.models.flight.FlightLogEntry;
import com.dalvetia.goldilocks.receivers.ConnectionChangeReceiver;
import com.dalvetia.standin.station.StationLogService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Station logs: joining a ground station's Wi-Fi during a flight records the station's boot, and
 * joining it again once the flight is over fetches that boot's log files from the station's log
 * service stand-in into the flight's folder and marks them for upload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class StationLogRetrievalTest {

    /**
     * Take-off time in epoch milliseconds, stored on the flight and used again to build the
     * expected station-log folder path.
     */
    private static final long TAKEOFF = 1_700_000_000_000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StationLogService logs;

    @After
    public void tearDown() {
        logs.stop();
        // Cleared so later tests in the same JVM do not reach a stopped service.
        System.clearProperty("goldilocks.stationlogs.url");
    }

    @Test
    public void theFlightsBootLogsAreFetchedOnTheNextVisitToTheStation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File station = folder.newFolder("station");
        // The recorded station path is expected to be this serial, spelled with a hyphen, not the
        // underscore SSID used when joining.
        write(station, "serial", "LINK-0042");
        // Boot 7 predates the flight and must not be fetched; boot 8 has two files, both expected
        // in the flight folder.
        write(station, "7/7-1.log", "boot 7, before the flight");
        write(station, "8/8-1.log", "boot 8, take-off");
        write(station, "8/current.log", "boot 8, landing");
        logs = new StationLogService(0, station);
        logs.start();
        // Set before any join so the receiver's requests go to this service.
        System.setProperty("goldilocks.stationlogs.url", logs.getUrl());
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
        // The flight's drone_serial, takeoff_timestamp_utc and name later make up the station-log
        // folder path.
        app.getContentResolver().insert(MissionsProvider.FLIGHTS_URI, flight);

        // during the flight the tablet joins the station: its current boot is recorded
        FlightSession.saveInitiatedFlight(app, "m1", "f1");
        ConnectionChangeReceiver receiver = new ConnectionChangeReceiver();
        // Starting from the mobile network makes the station join a change of network for the
        // receiver.
        join(receiver, null);
        join(receiver, "\"LINK_0042\"");
        // The station answers off the main thread, so the record is polled rather than read at
        // once.
        waitFor(() -> !FlightRecordStore.getRecordsByStation("f1").isEmpty());
        List<FlightLogEntry> records = FlightRecordStore.getRecordsByStation("f1");
        assertEquals(1, records.size());
        assertEquals("LINK-0042", records.get(0).getPath());
        // The record's size holds boot number 8, the highest boot folder when the station was
        // first joined.
        assertEquals(8, records.get(0).getSize());
        // UNKNOWN marks a boot that is recorded but whose logs are not fetched yet.
        assertEquals(UploadStatus.UNKNOWN, records.get(0).getStatus());

        // the flight is over and the station has rebooted; the tablet leaves and joins again
        FlightSession.clearCurrentSession(app);
        // Boot 9 appears, but the record names boot 8, so only folder 8 is fetched and boot 9
        // stays on the station.
        write(station, "9/current.log", "boot 9");
        join(receiver, null);
        join(receiver, "\"LINK_0042\"");
        waitFor(() -> FlightRecordStore.getRecordsByStation("f1").get(0).getStatus() == UploadStatus.TO_BE_UPLOADED);

        assertEquals(UploadStatus.TO_BE_UPLOADED, FlightRecordStore.getRecordsByStation("f1").get(0).getStatus());
        File stationLogs = new File(FileHelper.buildStationLogPath("SN42", TAKEOFF, "North field"));
        assertEquals("boot 8, take-off", read(new File(stationLogs, "8-1.log")));
        assertEquals("boot 8, landing", read(new File(stationLogs, "current.log")));
        assertFalse(new File(stationLogs, "7-1.log").exists());
        assertTrue(new File(station, "9/current.log").exists());
    }

    /**
     * The system's connectivity broadcast after the tablet joined the network (null: left Wi-Fi
     * for the mobile network).
     */
    private static void join(ConnectionChangeReceiver receiver, String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A null SSID is modelled as "<unknown ssid>" with network id -1; a station join uses id
        // 5.
        shadowOf(info).setSSID(ssid == null ? "<unknown ssid>" : ssid);
        shadowOf(info).setNetworkId(ssid == null ? -1 : 5);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        int type = ssid == null ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // newInstance takes no type name, so it is set here for code that reads the active
        // network's type name.
        ReflectionHelpers.setField(network, "mTypeName", ssid == null ? "MOBILE" : "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        // The receiver is called directly with the connectivity intent rather than through a real
        // broadcast.
        receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Lets the station answer: runs the main thread until the condition holds (10 s at most). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 10 s; on timeout it returns quietly and the asserts that follow report the
        // failure.
        long end = System.currentTimeMillis() + 10000;
        // Idling before the first check runs main-thread work posted by the join; each loop round
        // then sleeps 20 ms so the service thread can answer.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void write(File folder, String name, String text) throws IOException {
        File file = new File(folder, name);
        // Creates boot subfolders such as "8" as needed.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
