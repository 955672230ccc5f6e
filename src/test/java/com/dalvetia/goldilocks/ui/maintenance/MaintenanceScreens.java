package com.dalvetia.goldilocks.ui.maintenance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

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

    /** Home after the first-start terms were accepted, with the drawer's Maintenance entry clicked. */
    static HomeActivity openMaintenance() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("tac_accepted", true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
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
        androidx.viewpager.widget.ViewPager pager = wizard.findViewById(R.id.container);
        int current = pager.getCurrentItem();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            androidx.viewpager.widget.ViewPager.LayoutParams lp =
                    (androidx.viewpager.widget.ViewPager.LayoutParams) child.getLayoutParams();
            if (ReflectionHelpers.<Integer>getField(lp, "position") == current) {
                return texts(child);
            }
        }
        return "";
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
     * Joins a Wi-Fi network as the tablet's user would: the network becomes the active one and the
     * system's connectivity broadcast reaches the app.
     */
    static void joinWifi(String ssid, int networkId) {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Runs what the main thread has queued. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the device answer: runs the main thread until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
    }

    /** Writes a text file. */
    static File write(File folder, String name, String text) throws IOException {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
