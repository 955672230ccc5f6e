/*
 * Serves a temporary folder over HTTP with DownloadServer, points the app's update or firmware URL
 * property at it, then starts Home and checks what arrives. An app update is shown in a dialog,
 * downloaded with progress into the public Downloads folder and handed to an install intent.
 * Firmware packages are copied into the external cache on Wi-Fi, and an older cached package is
 * removed. The downloads run off the main thread, so the tests wait in real time through RealTime.
 */
package com.dalvetia.goldilocks.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.RealTime;
import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.standin.download.DownloadServer;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * What Home fetches from the vendor's download servers (here the DownloadServer stand-in): an app
 * update the user downloads and installs, and the firmware packages kept ready in the cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class HomeDownloadsTest {

    /**
     * Each firmware file is one of these prefixes plus a version and ".tgc", and the fetch is seen
     * as done once the "app_updater" preferences hold an "md5" key for every prefix.
     */
    private static final String[] PACKAGES = {"link-", "linkm-", "ux11-", "ux11m-"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private DownloadServer server;

    @After
    public void tearDown() {
        // Both URL properties are cleared and the server is stopped, so the next test's
        // application starts pointing at the local machine again and this server's port is
        // released.
        System.clearProperty("goldilocks.update.url");
        System.clearProperty("goldilocks.firmware.url");
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void anAppUpdateIsDownloadedWithProgressAndInstalled() throws Exception {
        // as on a device, the public folders (Download) are on the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File releases = folder.newFolder("releases");
        // The file name carries the version label 6.2.0 and build 700 that the dialog text and the
        // last_build wait expect, and the second, 600 file gives the list an older build that must
        // not be chosen.
        File apk = new File(releases, "exampleapp-android-6.2.0-700.apk");
        // The 300 * 1024 bytes come from a seeded Random, so they are the same on every run and
        // are compared byte for byte with the saved file at the end.
        byte[] content = new byte[300 * 1024];
        new Random(7).nextBytes(content);
        Files.write(apk.toPath(), content);
        Files.write(new File(releases, "exampleapp-android-6.0.0-600.apk").toPath(), new byte[10]);
        serve(releases, "goldilocks.update.url");
        // the check the app start makes, now that the server is up
        ((GoldilocksApplication) app).getAppUpdater().checkForUpdates();
        SharedPreferences updates = app.getSharedPreferences("app_updater", Context.MODE_PRIVATE);
        // Polls until the release list has been read and build 700 is recorded as the latest.
        RealTime.waitUntil("release list read", () -> updates.getInt("last_build", 0) == 700, 5000);
        HomeScreen.pastFirstStart(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeScreen.start();

        // The update dialog is found by its details text, formatted with the version label and
        // build of the served APK.
        AlertDialog update = (AlertDialog) HomeScreen.dialogWith(app.getString(R.string.popup_update_details, "6.2.0", 700));
        Button download = update.getButton(DialogInterface.BUTTON_POSITIVE);
        TextView progressText = update.findViewById(R.id.download_progress);
        // the server lost the file: the error is shown and the download can be tried again
        Files.move(apk.toPath(), new File(folder.getRoot(), apk.getName()).toPath());
        // With the file moved out of the served folder the request gets a 404, and the dialog must
        // show error_plus_code with "404" and leave the download button enabled so it can be
        // retried.
        download.performClick();
        RealTime.waitUntil("error shown", () -> progressText.getText().toString().equals(app.getString(R.string.error_plus_code, "404")), 5000);
        assertTrue(download.isEnabled());

        Files.move(new File(folder.getRoot(), apk.getName()).toPath(), apk.toPath());
        download.performClick();
        // the main thread's tasks run one by one to see the progress before the dialog closes
        ProgressBar bar = update.findViewById(R.id.busy_bar);
        Set<String> shown = new HashSet<>();
        int most = 0;
        long end = System.currentTimeMillis() + 10000;
        // One main-thread task is run at a time, and after each one the progress text is recorded
        // and the highest bar value is kept. When the looper is idle the loop sleeps 5 ms so the
        // download thread can post, and the 10 s deadline bounds it if the dialog never closes.
        while (update.isShowing() && System.currentTimeMillis() < end) {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
                shown.add(progressText.getText().toString());
                most = Math.max(most, bar.getProgress());
            }
        }
        // Runs whatever the dialog's closing left on the looper before the checks.
        HomeScreen.idle();

        assertFalse(update.isShowing());
        assertEquals(100, most);
        // Among the recorded texts there must be update_speed_value formatted with 300 and 300,
        // and on failure the message lists every text seen.
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.update_speed_value, 300f, 300f)));
        // The APK is saved under the fixed name "exampleapp-update.apk", not under the served
        // name.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "exampleapp-update.apk");
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        // The install intent must be ACTION_VIEW with the APK MIME type and a URI whose authority
        // is the app's own file provider.
        Intent install = HomeScreen.started(app, Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(app.getPackageName() + ".file.provider", install.getData().getAuthority());
    }

    @Test
    public void firmwarePackagesAreFetchedIntoTheCacheOnWifi() throws Exception {
        // The server serves the parent "firmware" folder, so the packages are reached under the
        // uas_bin path.
        File uasBin = folder.newFolder("firmware", "uas_bin");
        Random random = new Random(3);
        for (String prefix : PACKAGES) {
            byte[] content = new byte[2048];
            random.nextBytes(content);
            Files.write(new File(uasBin, prefix + "V6.1.4.9.tgc").toPath(), content);
        }
        Files.write(new File(uasBin, "ux11-V6.1.4.8.tgc").toPath(), new byte[10]);
        File firmwareCache = app.getExternalCacheDir();
        serve(uasBin.getParentFile(), "goldilocks.firmware.url");
        // a package of an older version goes once the new one is there
        File old = new File(firmwareCache, "link-V6.1.4.8.tgc");
        // An empty older link package placed in the external cache beforehand must be gone once
        // the newer one is there.
        old.createNewFile();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Given a type name, as TestApplication does for the mobile network, this Wi-Fi network
        // becomes the active one.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        HomeScreen.pastFirstStart(app);

        HomeScreen.start();

        SharedPreferences updates = app.getSharedPreferences("app_updater", Context.MODE_PRIVATE);
        // Waits up to 20 s until every prefix has its "md5" preference key.
        RealTime.waitUntil("packages fetched", () -> {
            for (String prefix : PACKAGES) {
                if (!updates.contains("md5" + prefix)) {
                    return false;
                }
            }
            return true;
        }, 20000);
        for (String prefix : PACKAGES) {
            String name = prefix + "V6.1.4.9.tgc";
            // Each cached package must equal, byte for byte, the file served under the same name.
            assertArrayEquals(name, Files.readAllBytes(new File(uasBin, name).toPath()),
                    Files.readAllBytes(new File(firmwareCache, name).toPath()));
        }
        assertFalse(old.exists());
    }

    private void serve(File root, String setting) throws Exception {
        // The URL property is set from the server once it has started, so the app talks to this
        // instance.
        server = new DownloadServer(0, root);
        server.start();
        System.setProperty(setting, server.getUrl());
    }
}
