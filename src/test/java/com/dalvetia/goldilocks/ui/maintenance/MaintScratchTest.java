package com.dalvetia.goldilocks.ui.maintenance;

import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.*;

import android.content.Context;
import android.app.Application;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.activities.HomeActivity;
import com.dalvetia.goldilocks.activities.MaintenanceProcedureActivity;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.models.firmware.FirmwareUpdater;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class MaintScratchTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    DroneWebService drone; StationWebService station;

    static final String STATUS = "{\"ap\":{\"release\":\"V6.1.4.8\",\"version\":\"V6.1.4.8\",\"cortex_id\":[1,2]},\"system\":{\"release\":\"V6.1.4.8\",\"version\":\"V6.1.4.8\"},"
            + "\"secure\":{\"release\":\"V6.1.4.8\",\"version\":\"V6.1.4.8\"},\"bsp\":{\"release\":\"V6.1.4.9\",\"barebox\":\"2019.01\",\"maintenance\":\"M3\"}}";

    File droneFolder() throws Exception {
        File d = tmp.newFolder("drone");
        write(d, "saf.json", "{\"version\":\"1\",\"creation_author\":\"Factory\",\"system_name\":\"UX11-0042\",\"part_number\":\"UX11\",\"serial_number\":\"0042\",\"system_usage\":\"survey\","
                + "\"access\":[{\"type\":\"3g\",\"ip_address\":\"10.0.0.42\"},{\"type\":\"wifi_5mhz\",\"ip_address\":\"192.168.112.42\"}]}");
        write(d, "params.json", "{\"regulatory_domain\":\"CE\",\"electronic_id_enabled\":false,\"electronic_id\":\"FRA-0042\"}");
        write(d, "status.json", STATUS);
        drone = new DroneWebService(0, d); drone.start();
        System.setProperty("goldilocks.drone.url", drone.getUrl());
        return d;
    }

    @After public void tearDown() {
        if (drone != null) drone.stop();
        if (station != null) station.stop();
        System.clearProperty("goldilocks.drone.url");
        System.clearProperty("goldilocks.station.url");
    }

    void pkg(String name, String text) throws Exception {
        Field f = FirmwareUpdater.class.getDeclaredField("cacheDir"); f.setAccessible(true);
        File cache = (File) f.get(null); cache.mkdirs();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(b)) { z.write(text.getBytes()); }
        File p = new File(cache, name); Files.write(p.toPath(), b.toByteArray());
        RuntimeEnvironment.getApplication().getSharedPreferences("app_updater", Context.MODE_PRIVATE).edit()
                .putString("md5" + name.substring(0, name.indexOf('-') + 1), FileHelper.computeMd5(p.getAbsolutePath())).commit();
    }

    @Test public void reset() throws Exception {
        droneFolder();
        HomeActivity home = openMaintenance();
        MaintenanceProcedureActivity w = startProcedure(home, R.id.btn_reset_uav);
        System.out.println("SCRATCH r0 " + page(w) + " next=" + nextLabel(w));
        next(w); waitFor(() -> "Reset".equals(nextLabel(w)));
        System.out.println("SCRATCH r1 " + page(w) + " next=" + nextLabel(w));
        next(w); waitFor(() -> "OK".equals(nextLabel(w)));
        System.out.println("SCRATCH r2 " + page(w) + " next=" + nextLabel(w));
        System.out.println("SCRATCH saf " + new String(Files.readAllBytes(new File(FileHelper.getSafFilesDirectory(), "UX11-0042.saf").toPath())));
    }

    @Test public void params() throws Exception {
        droneFolder();
        HomeActivity home = openMaintenance();
        MaintenanceProcedureActivity w = startProcedure(home, R.id.btn_aircraft_configuration_edit);
        next(w); waitFor(() -> nextLabel(w) != null && nextLabel(w).contains("Save"));
        System.out.println("SCRATCH p1 " + page(w) + " next=" + nextLabel(w));
        w.findViewById(R.id.radio_fcc).performClick();
        w.findViewById(R.id.radio_electronic_id_enabled).performClick();
        next(w); waitFor(() -> "OK".equals(nextLabel(w)));
        System.out.println("SCRATCH p2 " + page(w) + " next=" + nextLabel(w));
    }

    @Test public void droneUpdate() throws Exception {
        File d = droneFolder();
        pkg("ux11-V6.1.4.9.tgc", "system=V6.1.4.9\nbsp=V6.1.4.9\npayload=" + "x".repeat(300) + "\n");
        HomeActivity home = openMaintenance();
        MaintenanceProcedureActivity w = startProcedure(home, R.id.btn_update_drone);
        waitFor(() -> "Next".equals(nextLabel(w)));
        System.out.println("SCRATCH u0 " + page(w) + " next=" + nextLabel(w));
        next(w);
        System.out.println("SCRATCH u1 " + page(w) + " next=" + nextLabel(w));
        joinWifi("\"UX11-0042_M\"", 3);
        next(w); waitFor(() -> "Next".equals(nextLabel(w)));
        System.out.println("SCRATCH u2 " + page(w) + " next=" + nextLabel(w));
        next(w); waitFor(() -> "OK".equals(nextLabel(w)));
        System.out.println("SCRATCH u3 " + page(w) + " next=" + nextLabel(w));
        System.out.println("SCRATCH status " + new String(Files.readAllBytes(new File(d, "status.json").toPath())));
    }

    @Test public void stationUpdate() throws Exception {
        File s = tmp.newFolder("station");
        write(s, "status.json", STATUS);
        station = new StationWebService(0, s); station.start();
        System.setProperty("goldilocks.station.url", station.getUrl());
        pkg("link-V6.1.4.9.tgc", "system=V6.1.4.9\nbsp=V6.1.4.9\npayload=" + "x".repeat(300) + "\n");
        HomeActivity home = openMaintenance();
        MaintenanceProcedureActivity w = startProcedure(home, R.id.btn_update_station);
        waitFor(() -> "Next".equals(nextLabel(w)));
        System.out.println("SCRATCH s0 " + page(w) + " next=" + nextLabel(w));
        next(w);
        joinWifi("\"LINK_0042_M\"", 4);
        next(w); waitFor(() -> "Next".equals(nextLabel(w)));
        System.out.println("SCRATCH s2 " + page(w) + " next=" + nextLabel(w));
        next(w); waitFor(() -> "OK".equals(nextLabel(w)));
        System.out.println("SCRATCH s3 " + page(w) + " next=" + nextLabel(w));
        System.out.println("SCRATCH status " + new String(Files.readAllBytes(new File(s, "status.json").toPath())));
    }
}
