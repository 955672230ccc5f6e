/*
 * Starts Home before each test and walks the screens reached from its drawer. The settings test
 * changes the altitude unit, the map style and two switches, checks the stored values through
 * UnitSettings, and then opens About and Settings again to see the spinners show what was stored.
 * The About test goes through the version and release notes, both licence pages, the terms and the
 * support dialog, stepping back with the back key after each page. Drawer clicks and back presses
 * go through open and back, which idle Home after each step.
 */
package com.dalvetia.goldilocks.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.activities.HomeActivity;
import com.dalvetia.goldilocks.activities.HomeScreen;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.delair.delairflightdeck.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import br.tiagohm.markdownview.MarkdownView;

/** The Settings and About screens reached from the Home drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class SettingsAndAboutTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new Home activity is started for each test in setUp.
     */
    private HomeActivity home;

    @Before
    public void setUp() {
        HomeScreen.pastFirstStart(app);
        home = HomeScreen.start();
    }

    @Test
    public void settingsAreStoredAndReadBackByTheirUsers() {
        open(R.id.home_nav_drawer_settings);
        Spinner altitude = home.findViewById(R.id.settings_spinner_units_alt);
        // The feet label is looked up among the labels, so the test does not depend on the order
        // of the units.
        altitude.setSelection(UnitSettings.getAltitudeUnitLabels(app).indexOf(UnitSettings.AltitudeUnit.ALTITUDE_UNIT_FEET.toUnitString(app)));
        Spinner mapStyle = home.findViewById(R.id.settings_spinner_map_style);
        // The map style is picked by its display name, whose index comes from the style name list.
        mapStyle.setSelection(UnitSettings.getMapStyleNames().indexOf("Mapbox Streets"));
        // This switch is off by default here, so one click turns the FTS test on.
        home.findViewById(R.id.fts_setting).findViewById(R.id.switch_layout).performClick();
        // the privacy switches say "disable": on turns the upload off
        home.findViewById(R.id.flight_log_setting).findViewById(R.id.switch_layout).performClick();
        // Home is idled so that pending work runs before the stored settings are read.
        HomeScreen.idle();

        assertEquals(UnitSettings.AltitudeUnit.ALTITUDE_UNIT_FEET, UnitSettings.getAltitudeUnit(app));
        // The style picked by its display name is stored as that style's URL.
        assertEquals("mapbox://styles/mapbox/streets-v11", UnitSettings.getMapStyle(app).url);
        assertTrue(UnitSettings.isFtsTestEnabled(app));
        assertFalse(UnitSettings.isLogAutoUpload(app));
        // shown again as stored when the screen is opened anew
        open(R.id.home_nav_drawer_about);
        open(R.id.home_nav_drawer_settings);
        assertEquals("Feet (ft)", ((Spinner) home.findViewById(R.id.settings_spinner_units_alt)).getSelectedItem());
        assertEquals("Mapbox Streets", ((Spinner) home.findViewById(R.id.settings_spinner_map_style)).getSelectedItem());
    }

    @Test
    public void aboutShowsVersionReleaseNotesLicencesTermsAndSupport() throws Exception {
        open(R.id.home_nav_drawer_about);
        View screen = home.findViewById(R.id.home_container);
        HomeScreen.withText(screen, app.getString(R.string.app_name) + " 6.1.4.128");

        // The version row opens the list of releases; the 6.1.4 entry then loads its notes as
        // markdown.
        home.findViewById(R.id.linear_app_version).performClick();
        HomeScreen.idle();
        HomeScreen.click(screen, "6.1.4");
        MarkdownView notes = home.findViewById(R.id.markdown_view);
        assertTrue(shadowOf(notes).getLastLoadDataWithBaseURL().data.contains("# Version 6.1.4"));
        back();

        home.findViewById(R.id.linear_licenses).performClick();
        HomeScreen.idle();
        home.findViewById(R.id.linear_lic_app).performClick();
        HomeScreen.idle();
        assertShowsAsset("www/licenses.html");
        back();
        home.findViewById(R.id.linear_lic_fw).performClick();
        HomeScreen.idle();
        assertShowsAsset("www/embedded_licenses.html");
        back();
        // The first back leaves the firmware licence page and the second leaves the licence list.
        back();

        home.findViewById(R.id.linear_terms_and_conditions).performClick();
        HomeScreen.idle();
        WebView terms = home.findViewById(R.id.terms_and_conditions_webview);
        // The terms page begins with the first paragraph of the terms string.
        assertTrue(shadowOf(terms).getLastLoadDataWithBaseURL().data.startsWith(app.getString(R.string.dialog_terms_and_conditions_message_p1_8)));
        back();

        home.findViewById(R.id.linear_support).performClick();
        HomeScreen.idle();
        home.findViewById(R.id.about_support_direct_button).performClick();
        HomeScreen.idle();
        // The support dialog is found by its title, and its decor view holds the mail, phone and
        // site rows.
        View support = HomeScreen.dialogWith(app.getString(R.string.about_support_mail_title)).getWindow().getDecorView();
        support.findViewById(R.id.rel_mail_support).performClick();
        // Each contact row starts a chooser, and chosen unwraps the view intent it carries.
        assertEquals("mailto:support@example.com", chosen().getDataString());
        support.findViewById(R.id.rel_phone_support).performClick();
        assertEquals("tel:+33000000000", chosen().getDataString());
        support.findViewById(R.id.rel_site_support).performClick();
        assertEquals("https://example.com/support", chosen().getDataString());
    }

    /**
     * Clicks a drawer entry, then idles Home so that the screen it opens is in place.
     */
    private void open(int drawerEntry) {
        home.findViewById(drawerEntry).performClick();
        HomeScreen.idle();
    }

    /**
     * Presses back, then idles Home so that the earlier screen is shown again.
     */
    private void back() {
        home.onBackPressed();
        HomeScreen.idle();
    }

    /**
     * Checks that the licence web view loaded the asset's URL.
     */
    private void assertShowsAsset(String asset) throws Exception {
        WebView page = home.findViewById(R.id.licenses_webview);
        assertEquals("file:///android_asset/" + asset, shadowOf(page).getLastLoadedUrl());
        // Opening the asset throws if it is not packaged, so the test also fails when the page is
        // missing.
        app.getAssets().open(asset).close();
    }

    /** The view intent the user picks an app for in the chooser started last. */
    private Intent chosen() {
        Intent chooser = HomeScreen.started(home, Intent.ACTION_CHOOSER);
        // The chooser carries the intent it offers in its EXTRA_INTENT extra.
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        return target;
    }
}
