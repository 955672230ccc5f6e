/*
 * Runs the drone and ground-station update wizards against a DroneWebService and a
 * StationWebService, each serving a folder whose status.json holds OLD_VERSIONS. prefetched first
 * places a package in the app's external cache and records its MD5 in the app_updater preferences;
 * packageText builds that package and gzip usually compresses it. The wizard sends the package,
 * and the service writes the new release into status.json. Device URLs go through the
 * goldilocks.drone.url and goldilocks.station.url system properties. tearDown clears both and
 * stops whichever services a test started. The failure cases are an uncompressed package, a
 * package with a damaged trailer, and a station that is down at first.
 */
package com.dalvetia.goldilocks.ui.maintenance;

import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.OLD_VERSIONS;
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.click;
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.droneFolder;
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.joinWifi;
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.next;
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.nextLabel;
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.openMaintenance;
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.page;
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.read;
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.startProcedure;
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.waitFor;
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.activities.MaintenanceProcedureActivity;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.ui.maintenance.steps.MaintenanceProvider;
import com.dalvetia.standin.drone.DroneWebService;
import com.dalvetia.standin.station.StationWebService;
import com.delair.delairflightdeck.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * Firmware updates of the drone and of the ground station from Home's Maintenance screen: the
 * package the firmware pre-fetch left in the cache is sent to the device's web service stand-in,
 * whose progress lines are shown until the result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class FirmwareUpdateTest {

    /**
     * The page shown while the package is being sent; the result replaces it before waitFor
     * returns, so it is only seen through the change listener.
     */
    private static final String SENDING = "[Sending the update to the drone…][Do not switch off the drone or leave this screen.]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each of these is null unless the running test started it, which is why tearDown checks
     * before stopping.
     */
    private DroneWebService drone;
    private StationWebService station;

    @After
    public void tearDown() {
        if (drone != null) {
            drone.stop();
        }
        if (station != null) {
            station.stop();
        }
        System.clearProperty("goldilocks.drone.url");
        System.clearProperty("goldilocks.station.url");
    }

    @Test
    public void theDroneGetsThePrefetchedPackageWithItsProgressShown() throws Exception {
        File versions = startDrone();
        // This package is gzip-compressed; the next test shows that the uncompressed form is
        // refused.
        prefetched("ux11-V6.1.4.9.tgc", gzip(packageText()));
        MaintenanceProcedureActivity wizard = droneUpdateAtVersionPage();
        assertEquals("[Update V6.1.4.9 is available. The drone runs V6.1.4.8.]", page(wizard));

        // Every distinct page text is kept in the order first seen, since the sending page is gone
        // by the time waitFor returns.
        Set<String> shown = new LinkedHashSet<>();
        ((MaintenanceProvider) wizard).getDroneUpdateViewModel().addChangeListener(() -> shown.add(page(wizard)));
        next(wizard);
        waitFor(() -> "OK".equals(nextLabel(wizard)));

        assertTrue(shown.toString(), shown.contains(SENDING));
        assertEquals("[Update successful\nThe drone has been updated.]", page(wizard));
        // The drone's status.json now holds the package's system version, written without spaces.
        assertTrue(read(versions).contains("\"system\":{\"release\":\"V6.1.4.9\""));
        next(wizard);
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void aRefusedOrCorruptPackageShowsTheDronesError() throws Exception {
        startDrone();
        // The cached file is returned so the second attempt can overwrite the same path with a
        // damaged package.
        File cached = prefetched("ux11-V6.1.4.9.tgc", packageText().getBytes(StandardCharsets.US_ASCII));
        MaintenanceProcedureActivity wizard = droneUpdateAtVersionPage();

        // not a package the drone takes: refused before anything is installed
        next(wizard);
        waitFor(() -> page(wizard).contains("[Update]"));
        assertEquals("[The drone update failed. Check the Wi-Fi connection to the drone and try again.\n\n"
                + "The update failed. The device refused the update (error 415).][Update][Wi-Fi settings]", page(wizard));

        // a damaged package: the drone reads it and reports the broken checksum
        byte[] damaged = gzip(packageText());
        // A gzip stream ends with 8 bytes: the CRC-32 of the data, then its length. XOR with 0x5a
        // changes the first CRC byte, so the data still inflates but fails the check, which the
        // drone reports as a corrupt trailer.
        damaged[damaged.length - 8] ^= 0x5a;
        Files.write(cached.toPath(), damaged);
        // The failure page's Update button tries again from the same page and sends the rewritten
        // file.
        click(wizard, R.id.btn_update_check);
        waitFor(() -> page(wizard).contains("corrupt"));
        assertEquals("[The drone update failed. Check the Wi-Fi connection to the drone and try again.\n\n"
                + "The update failed. The package is corrupt: Corrupt GZIP trailer][Update][Wi-Fi settings]", page(wizard));
    }

    @Test
    public void theGroundStationIsUpdatedOnceItAnswers() throws Exception {
        File stationFolder = folder.newFolder("station");
        // The station starts at the same versions as the drone, with system release V6.1.4.8.
        File versions = write(stationFolder, "status.json", OLD_VERSIONS);
        station = new StationWebService(0, stationFolder);
        station.start();
        int port = station.getPort();
        System.setProperty("goldilocks.station.url", station.getUrl());
        // Started only to learn a port and URL, then stopped so the first attempt finds the
        // station down; it is started again on the same port below.
        station.stop();
        // The station's package uses the link- prefix, so its MD5 is stored under md5link- rather
        // than md5ux11-.
        prefetched("link-V6.1.4.9.tgc", gzip(packageText()));

        MaintenanceProcedureActivity wizard = startProcedure(openMaintenance(), R.id.btn_update_station);
        waitFor(() -> "Next".equals(nextLabel(wizard)));
        assertEquals("[A ground station update is available.]", page(wizard));
        next(wizard);
        // The SSID is given in double quotes, the form in which WifiInfo reports SSIDs.
        joinWifi("\"LINK_0042_M\"", 4);
        next(wizard);
        // the station is not up yet
        waitFor(() -> page(wizard).contains("[Retry]"));
        assertEquals("[The ground station does not answer. Check the Wi-Fi connection to the ground station and try again.]"
                + "[Retry][Wi-Fi settings]", page(wizard));

        // Restarting on the kept port keeps the URL in goldilocks.station.url valid.
        station = new StationWebService(port, stationFolder);
        station.start();
        // The station's failure page labels this button Retry, but it has the same id as the
        // Update button on the drone's failure page.
        click(wizard, R.id.btn_update_check);
        waitFor(() -> "Next".equals(nextLabel(wizard)));
        assertEquals("[Update V6.1.4.9 is available. The ground station runs V6.1.4.8.]", page(wizard));
        next(wizard);
        waitFor(() -> "OK".equals(nextLabel(wizard)));
        assertEquals("[Update successful\nThe ground station has been updated.]", page(wizard));
        assertTrue(read(versions).contains("\"system\":{\"release\":\"V6.1.4.9\""));
    }

    /** Starts the drone's web service; returns the file of the versions it holds. */
    private File startDrone() throws IOException {
        File droneFolder = droneFolder(folder.newFolder("drone"));
        drone = new DroneWebService(0, droneFolder);
        drone.start();
        System.setProperty("goldilocks.drone.url", drone.getUrl());
        // The drone's versions file, which a successful update rewrites; droneFolder wrote
        // OLD_VERSIONS there.
        return new File(droneFolder, "status.json");
    }

    /** From Home to the drone update's version page, joining the drone's maintenance Wi-Fi on the way. */
    private static MaintenanceProcedureActivity droneUpdateAtVersionPage() throws InterruptedException {
        MaintenanceProcedureActivity wizard = startProcedure(openMaintenance(), R.id.btn_update_drone);
        // Next appears only once the first page has its answer, so the test waits for it.
        waitFor(() -> "Next".equals(nextLabel(wizard)));
        assertEquals("[A drone update is available.]", page(wizard));
        next(wizard);
        // Next waits for the drone's Wi-Fi
        next(wizard);
        assertEquals("The tablet is not connected to the drone Wi-Fi.", ShadowToast.getTextOfLatestToast());
        // Joins the drone's maintenance SSID with network id 3; the Next that follows then passes
        // the Wi-Fi check.
        joinWifi("\"UX11-0042_M\"", 3);
        next(wizard);
        waitFor(() -> "Next".equals(nextLabel(wizard)));
        return wizard;
    }

    /**
     * Puts a package where the firmware pre-fetch leaves it: the app's external cache folder, with
     * its checksum recorded. The tablet has external storage, as devices do (Robolectric has none
     * unless asked).
     */
    private static File prefetched(String name, byte[] content) throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        Files.write(file.toPath(), content);
        // The key is md5 followed by the name up to and including its first dash:
        // ux11-V6.1.4.9.tgc gives md5ux11-, and link-V6.1.4.9.tgc gives md5link-.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_updater", Context.MODE_PRIVATE).edit()
                .putString("md5" + name.substring(0, name.indexOf('-') + 1), FileHelper.computeMd5(file.getPath()))
                .commit();
        return file;
    }

    /** A package naming version V6.1.4.9 for the system and the bootloader, with some payload. */
    private static String packageText() {
        StringBuilder payload = new StringBuilder();
        // The fixed seed gives the same 2000 hex digits on every run, so the package and its MD5
        // do not change between runs.
        Random random = new Random(42);
        for (int i = 0; i < 2000; i++) {
            payload.append(Integer.toHexString(random.nextInt(16)));
        }
        // Lines of key=value; the system line's version is the release the service writes into
        // status.json after a successful update.
        return "system=V6.1.4.9\nbsp=V6.1.4.9\npayload=" + payload + "\n";
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer, so the bytes are taken only after the try
        // block ends; read earlier, they would lack it.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.US_ASCII));
        }
        return bytes.toByteArray();
    }
}
