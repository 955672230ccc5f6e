/*
 * Runs HomeActivity under Robolectric and checks what a start leaves behind, using HomeScreen to
 * start it, run the main looper and find dialogs, texts and started intents. The tests share the
 * application and its default preferences, which setUp hands to UsageTracker so its privacy
 * choices land in the store read back here. Which dialogs appear at start depends on the stored
 * terms and version keys, so tests that skip the first-run questions seed them before
 * HomeScreen.start. After each click the looper is idled so the next dialog or request exists
 * before it is read.
 */
package com.dalvetia.goldilocks.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.RealTime;
import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.logging.UsageTracker;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.delair.delairflightdeck.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import br.tiagohm.markdownview.MarkdownView;

/**
 * The start of the app: the application's set-up, the privacy choices after the terms, the
 * permission request and the release notes of a new version.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class HomeStartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        // the usage tracker keeps the preferences of the first application of the JVM
        ReflectionHelpers.setStaticField(UsageTracker.class, "prefs", prefs);
    }

    @Test
    public void theAppStartsAndReachesHomeWithTheMissionsList() {
        HomeActivity home = HomeScreen.start();

        assertEquals(app.getString(R.string.home_fragment_my_missions_title),
                ((Toolbar) home.findViewById(R.id.home_toolbar)).getTitle().toString());
        // the missions are read in the background
        String empty = app.getString(R.string.recyclerview_mission_empty_text);
        // A single idle does not fill the list, so the text check is repeated until it holds or
        // the 5000 limit passes.
        RealTime.waitUntil("empty missions list", () -> HomeScreen.texts(home.findViewById(R.id.home_container)).contains(empty), 5000);
        // what GoldilocksApplication.onCreate set up
        assertSame(app, GoldilocksApplication.getAppContext());
        assertTrue(FileHelper.getBaseDirectory().isDirectory());
        assertNotNull(SessionManager.getInstance());
        assertNotNull(((GoldilocksApplication) app).getLocationManager());
        assertTrue("uploads logs when Wi-Fi comes", EventBus.getDefault().isRegistered(app));
    }

    @Test
    public void privacyChoicesFollowTheTermsAndAreStored() {
        HomeActivity home = HomeScreen.start();
        // With fresh preferences nothing is accepted yet, so the terms dialog is the last one
        // showing.
        AlertDialog terms = (AlertDialog) HomeScreen.dialog();
        terms.findViewById(R.id.tac_accept_checkbox).performClick();
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreen.idle();

        AlertDialog privacy = (AlertDialog) HomeScreen.dialog();
        HomeScreen.withText(privacy.getWindow().getDecorView(), app.getString(R.string.privacy_settings_title));
        privacy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Configure
        HomeScreen.idle();
        AlertDialog details = (AlertDialog) HomeScreen.dialog();
        // The help opens a dialog on top of the details, which HomeScreen.dialog then returns; it
        // is dismissed so the details dialog is showing again before its buttons are used.
        details.findViewById(R.id.btn_flight_logs_help).performClick();
        HomeScreen.withText(HomeScreen.dialog().getWindow().getDecorView(), app.getString(R.string.flight_logs));
        HomeScreen.dialog().dismiss();
        // the boxes turn options off: no flight log upload
        details.findViewById(R.id.disable_flight_log_upload_checkbox).performClick();
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreen.idle();

        // Only the flight log box was ticked, so flight stats upload and usage tracking stay on.
        assertFalse(UnitSettings.isLogAutoUpload(home));
        assertTrue(UnitSettings.isFlightStatsAutoUpload(home));
        assertTrue(UsageTracker.isTrackingAllowed());
        // the permissions are asked next
        assertNotNull(shadowOf(home).getLastRequestedPermission());
    }

    @Test
    public void deniedPermissionsLeadToTheAppSettings() {
        HomeScreen.pastFirstStart(app);
        HomeActivity home = HomeScreen.start();

        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // The order matters: the result array below pairs GRANTED with the location and DENIED
        // with the storage.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));
        // the user allows the location but not the storage
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // dialogWith is used because other dialogs may be showing at the same time; one denied
        // permission out of two brings this prompt.
        AlertDialog denied = (AlertDialog) HomeScreen.dialogWith(app.getString(R.string.dialog_settings_permission));
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreen.idle();

        // Earlier started activities are drained until the settings intent is found.
        Intent settings = HomeScreen.started(home, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The settings screen is opened for this app through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // After sending the user to the settings, the activity finishes.
        assertTrue(home.isFinishing());
    }

    @Test
    public void releaseNotesOfANewVersionShowOnce() {
        // Terms are accepted, so no terms dialog comes first, and the stored version 6.1.3 differs
        // from 6.1.4, which makes the notes of 6.1.4 show.
        prefs.edit().putBoolean("tac_accepted", true).putString("application version", "6.1.3").commit();
        HomeScreen.start();

        String title = app.getString(R.string.dialog_release_notes_title, "6.1.4");
        AlertDialog notes = (AlertDialog) HomeScreen.dialogWith(title);
        MarkdownView markdown = notes.findViewById(R.id.markdown_view);
        // The notes reach the view as markdown data; the shadow records the last load, which must
        // hold the 6.1.4 heading.
        assertTrue(shadowOf(markdown).getLastLoadDataWithBaseURL().data.contains("# Version 6.1.4"));
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreen.idle();

        // seen: the next start shows no dialog
        HomeScreen.start();
        // The second start finds the version stored and shows no notes, so no showing dialog
        // carries the title.
        assertNull(HomeScreen.dialogWith(title));
        assertEquals("6.1.4", prefs.getString("application version", ""));
    }
}
