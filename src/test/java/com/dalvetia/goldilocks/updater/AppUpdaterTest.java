/*
 * Checks that an update check keeps the newest matching APK release. It seeds the "app_updater"
 * preferences with a stale build and serves a fixed JSON release list from a local HTTP server. It
 * points the updater at that server through a System property, then runs checkForUpdates. It polls
 * the preferences until the expected build appears and finally asserts the stored build, version
 * name, URL and digest.
 */
package com.dalvetia.goldilocks.updater;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.dalvetia.goldilocks.TestApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The update check keeps the newest APK release of the update server for the update dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppUpdaterTest {

    private static final String RELEASES = "{\"data\": ["
            + "{\"filename\": \"exampleapp-android-6.2.0-130.apk\", \"url\": \"/r/130.apk\", \"digest\": \"d130\"},"
            + "{\"filename\": \"exampleapp-android-6.3.0-140.apk\", \"url\": \"/r/140.apk\", \"digest\": \"d140\"},"
            + "{\"filename\": \"exampleapp-android-6.1.0-120.apk\", \"url\": \"/r/120.apk\", \"digest\": \"d120\"},"
            // higher builds, but not the app's APK name
            + "{\"filename\": \"exampleapp-android-7.0.0-990.apk.md5\", \"url\": \"/r/990.md5\"},"
            + "{\"filename\": \"exampleapp-ios-7.0.0-995.ipa\", \"url\": \"/r/995.ipa\"}"
            + "]}";

    @Test
    public void newestMatchingReleaseReplacesTheStoredOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestApplication.readyForLogging();
        // Build 500 is seeded and is higher than 140, so passing shows the stored release is
        // replaced by the server's newest rather than kept because its number is larger.
        SharedPreferences prefs = app.getSharedPreferences("app_updater", Context.MODE_PRIVATE);
        // left from an earlier check: the server no longer lists build 500
        prefs.edit().putInt("last_build", 500).putString("last_version_name", "old").commit();

        // Port 0 lets the system pick a free loopback port, read back for the URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The "/" context matches every path, so any request the updater makes gets the same
        // release list.
        server.createContext("/", exchange -> {
            byte[] body = RELEASES.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The property is cleared in the finally block so later tests do not reach a stopped
        // server.
        System.setProperty("goldilocks.update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            new AppUpdater().checkForUpdates();
            // Waits at most 100 × 50 ms = 5 s for the result to land in the preferences; on
            // timeout the asserts below report the stale values.
            for (int i = 0; i < 100 && prefs.getInt("last_build", 0) != 140; i++) {
                Thread.sleep(50);
            }
        } finally {
            System.clearProperty("goldilocks.update.url");
            server.stop(0);
        }

        assertEquals(140, prefs.getInt("last_build", 0));
        // The version name comes from the winning filename, "6.3.0" out of
        // "exampleapp-android-6.3.0-140.apk".
        assertEquals("6.3.0", prefs.getString("last_version_name", ""));
        assertEquals("/r/140.apk", prefs.getString("last_build_url", ""));
        assertEquals("d140", prefs.getString("digest", ""));
    }
}
