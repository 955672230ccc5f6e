package com.dalvetia.goldilocks.ui.maintenance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.dalvetia.goldilocks.RealTime;
import com.dalvetia.goldilocks.activities.HomeActivity;
import com.dalvetia.goldilocks.activities.MaintenanceProcedureActivity;
import com.delair.delairflightdeck.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * What the maintenance tests do as a user: start the app at Home, open Maintenance from the drawer,
 * press a procedure's button, join a Wi-Fi network, press Next and read the texts on screen.
 */
final class MaintenanceScreens {

    private MaintenanceScreens() {
    }

    /**
     * Home after the first-start terms were accepted, with the drawer's Maintenance entry clicked.
     * Location is on, as on the tablets the app flies with (with it off the app cannot read the
     * Wi-Fi name and takes any network for the device's).
     */
    static HomeActivity openMaintenance() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("tac_accepted", true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // the tablet is on the mobile network until the user joins a device's Wi-Fi
        joinWifi(null, -1);
        home.findViewById(R.id.home_nav_drawer_maintenance).performClick();
        idle();
        return home;
    }

    /** Presses a procedure button of the Maintenance screen and starts the wizard it asks for. */
    static MaintenanceProcedureActivity startProcedure(HomeActivity home, int buttonId) {
        home.findViewById(buttonId).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        MaintenanceProcedureActivity wizard =
                Robolectric.buildActivity(MaintenanceProcedureActivity.class, intent).setup().get();
        idle();
        return wizard;
    }

    /** Presses the wizard's Next button. */
    static void next(MaintenanceProcedureActivity wizard) {
        wizard.findViewById(R.id.btn_next).performClick();
        idle();
    }

    /** The label of the wizard's Next button, or null while it is hidden. */
    static String nextLabel(MaintenanceProcedureActivity wizard) {
        TextView next = wizard.findViewById(R.id.btn_next);
        return next.getVisibility() == View.VISIBLE && next.isEnabled() ? next.getText().toString() : null;
    }

    /** The visible texts of the page on screen, in layout order, each in brackets. */
    static String page(MaintenanceProcedureActivity wizard) {
        return texts(currentPage(wizard));
    }

    /** Clicks a view of the page on screen (the pager keeps its neighbours, with the same ids). */
    static void click(MaintenanceProcedureActivity wizard, int id) {
        currentPage(wizard).findViewById(id).performClick();
        idle();
    }

    private static View currentPage(MaintenanceProcedureActivity wizard) {
        ViewPager pager = wizard.findViewById(R.id.container);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (ReflectionHelpers.<Integer>getField(child.getLayoutParams(), "position") == pager.getCurrentItem()) {
                return child;
            }
        }
        throw new AssertionError("no page on screen");
    }

    /** The visible texts under a view, in layout order, each in brackets. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Joins a Wi-Fi network as the tablet's user would (null: leaves Wi-Fi for the mobile network):
     * the network becomes the active one and the system's connectivity broadcast reaches the app.
     */
    static void joinWifi(String ssid, int networkId) {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid == null ? "<unknown ssid>" : ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ssid == null ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(network, "mTypeName", ssid == null ? "MOBILE" : "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Runs what the main thread has queued. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the device answer: runs the main thread until the condition holds (failing after 10 s). */
    static void waitFor(BooleanSupplier condition) {
        RealTime.waitUntil("the device's answer", condition, 10000);
    }

    /** Versions a device holds before its update: V6.1.4.8, with the bootloader the app needs. */
    static final String OLD_VERSIONS = "{\"ap\": {\"release\": \"V6.1.4.8\", \"version\": \"V6.1.4.8\", \"cortex_id\": [1, 2]},"
            + " \"system\": {\"release\": \"V6.1.4.8\", \"version\": \"V6.1.4.8\"},"
            + " \"secure\": {\"release\": \"V6.1.4.8\", \"version\": \"V6.1.4.8\"},"
            + " \"bsp\": {\"release\": \"V6.1.4.9\", \"barebox\": \"2019.01\", \"maintenance\": \"M3\"}}";

    /**
     * The files of drone UX11-0042 for its web service: its SAF document, its regulatory
     * parameters (CE, electronic ID off) and its versions.
     */
    static File droneFolder(File folder) throws IOException {
        write(folder, "saf.json", "{\"version\": \"1\", \"creation_author\": \"Factory\", \"system_name\": \"UX11-0042\","
                + " \"part_number\": \"UX11\", \"serial_number\": \"0042\", \"system_usage\": \"survey\","
                + " \"access\": [{\"type\": \"3g\", \"ip_address\": \"127.0.0.1\"},"
                + " {\"type\": \"wifi_5mhz\", \"ip_address\": \"127.0.0.1\"}]}");
        write(folder, "params.json", "{\"regulatory_domain\": \"CE\", \"electronic_id_enabled\": false,"
                + " \"electronic_id\": \"FRA-0042\"}");
        write(folder, "status.json", OLD_VERSIONS);
        return folder;
    }

    /** Reads a text file. */
    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Writes a text file. */
    static File write(File folder, String name, String text) throws IOException {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
