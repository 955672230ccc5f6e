/*
 * Runs the home screen: a toolbar, a navigation drawer and one container whose content is swapped
 * between the mission list, maintenance, settings, about sub-pages and a resume-flight page. Every
 * show method replaces the container fragment and records it in currentFragment, and the back and
 * home-button handlers branch on that field's type to choose a parent page or open the drawer.
 * Creation picks the first page, then starts a startup chain kept in default SharedPreferences:
 * terms acceptance, then privacy choices, then runtime permission checks, and finally the app
 * update dialog once both permissions are held. Release notes are shown once per three-part app
 * version, and onResume runs firmware, location and log upkeep only after the terms were accepted.
 */
package com.dalvetia.goldilocks.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import br.tiagohm.markdownview.MarkdownView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.helpers.FlightSession;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.MbtilesCleaner;
import com.dalvetia.goldilocks.helpers.PermissionsHelper;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.UsageTracker;
import com.dalvetia.goldilocks.models.binding.BindingManager;
import com.dalvetia.goldilocks.models.firmware.FirmwareUpdater;
import com.dalvetia.goldilocks.ui.DummyFragment;
import com.dalvetia.goldilocks.ui.dialogs.HelpDialog;
import com.dalvetia.goldilocks.ui.home.HomeNavigationDrawer;
import com.dalvetia.goldilocks.ui.home.ResumeFlightFragment;
import com.dalvetia.goldilocks.ui.home.about.AboutFragment;
import com.dalvetia.goldilocks.ui.home.about.AboutLicensesAppFragment;
import com.dalvetia.goldilocks.ui.home.about.AboutLicensesFragment;
import com.dalvetia.goldilocks.ui.home.about.AboutLicensesFwFragment;
import com.dalvetia.goldilocks.ui.home.about.AboutSupportFragment;
import com.dalvetia.goldilocks.ui.home.about.AboutTermsAndConditionsFragment;
import com.dalvetia.goldilocks.ui.home.about.ReleaseNotesFragment;
import com.dalvetia.goldilocks.ui.home.about.releasenotes.ReleaseNotesPathModel;
import com.dalvetia.goldilocks.ui.home.settings.SettingsFragment;
import com.dalvetia.goldilocks.ui.maintenance.MaintenanceFragment;
import com.dalvetia.goldilocks.ui.maintenance.saf.SafListFragment;
import com.dalvetia.goldilocks.ui.missions.components.MissionsListFragment;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Home screen of the application
 */
public class HomeActivity extends BaseActivity implements
        HomeNavigationDrawer.OnNavItemClickListener,
        ResumeFlightFragment.ResumeFlightListener,
        AboutFragment.AboutFragmentListener,
        AboutLicensesFragment.AboutLicensesListener,
        MaintenanceFragment.OnMaintenanceInteractionListener,
        MissionsListFragment.OnFragmentMissionsListener{

    /**
     * Permissions needed by the application
     */
    private static String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /** Drawer that holds the navigation menu */
    private DrawerLayout drawerLayout;
    /** Navigation drawer */
    private HomeNavigationDrawer navigationDrawer;
    /** App toolbar widget */
    private Toolbar toolbar;

    /** Fragment currently displayed */
    private Fragment currentFragment;

    /**
     * Created in onStart and set to null in onStop, so onEvent forwards permission requests only
     * while the activity is started; requests arriving while it is stopped are dropped.
     */
    private PermissionsHelper permissionsHelper;

    /**
     * Start the activity
     *
     * @param context context needed to start the activity. In case of uncertainty, use 'getBaseContext()' of your activity or fragment
     */
    public static void start(Context context) {
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start this screen, and together with
        // FLAG_ACTIVITY_CLEAR_TASK any activities already in the task are removed, leaving the
        // home screen as the task root.
        Intent starter = new Intent(context, HomeActivity.class);
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(starter);
    }

    /**
     * Builds the views, chooses the first page, then starts the terms and privacy chain and the
     * release-notes check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //setup logging tag
        logTag = HomeActivity.class.getSimpleName();
        // The three views must be found before any show method runs, since every show method
        // writes to toolbar and navigationDrawer, and showMyMissions and showOngoingFlight also
        // use drawerLayout directly.
        setContentView(R.layout.activity_home);
        drawerLayout = findViewById(R.id.home_drawer_layout);
        navigationDrawer = findViewById(R.id.home_left_drawer);
        toolbar = findViewById(R.id.home_toolbar);

        navigationDrawer.setOnNavItemClickListener(this);

        // The toolbar must be the support action bar so that its navigation button reaches
        // onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);

        /* Set action bar toggles */
        if (getSupportActionBar() != null) {
            // The menu icon as home-as-up indicator matches the top-level pages, where the
            // navigation button opens the drawer.
            ActionBar b = getSupportActionBar();
            b.setHomeAsUpIndicator(R.drawable.ic_menu_24dp);
            b.setDisplayShowHomeEnabled(true);
            b.setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.home_fragment_my_missions_title);
        }

        //If there is an ongoing flight, show resume flight
        if (FlightSession.isCacheValid(this) && BindingManager.getInstance().getSaf() != null) {
            // Resuming needs both a valid cached flight session and a bound SAF; the resume page
            // then takes priority over the support extra and the mission list.
            showOngoingFlight();
        } else {
            // Only the presence of this extra is checked, never its value; it opens Support
            // directly instead of My Missions.
            if (getIntent().hasExtra("HomeActivity.INTENT_PARAM_SUPPORT")) {
                showSupport();
            } else {
                //Show missions
                LogManager.getInstance().setGeneralLogging(true, null);
                // Default first page; general logging is switched on just before it, as
                // onFlightCompleted also does before returning here.
                showMyMissions();
            }
        }
        /* Check if we need to show the Terms and conditions dialog */
        checkTermsAndConditions();

        //Show release notes (if there is any)
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);
        String[] currentVersionFull = "6.1.4.128".split("\\.");
        String currentVersion = currentVersionFull[0] + "." + currentVersionFull[1] + "." + currentVersionFull[2];
        // Release notes need accepted terms and a stored version that differs from the current
        // one; a missing stored version reads as "0.0.0" and so counts as a change.
        // checkTermsAndConditions has already run by now, so with accepted terms the permission
        // check has already started as well.
        if (s.getBoolean("tac_accepted", false) && !currentVersion.equals(s.getString("application version", "0.0.0"))) {
            showReleaseNotesDialog(currentVersionFull[0] + "_" + currentVersionFull[1] + "_" + currentVersionFull[2]);
        }
        // The current version is stored on every creation, even before the terms are accepted, so
        // a first install never shows the release notes of the version it installed. Offline map
        // files are then cleaned up on each creation.
        s.edit().putString("application version", currentVersion).apply();
        //Clean offline map files if needed
        new MbtilesCleaner().cleanUp();
    }

    /**
     * The permissions helper lives from onStart to onStop; see onEvent.
     */
    @Override
    protected void onStart() {
        super.onStart();
        //setup permission helper
        permissionsHelper = new PermissionsHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Check for update
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);
        // Firmware update check, location upload and old-log cleanup all wait for accepted terms;
        // on the launch where the terms are first accepted they are skipped until a later resume.
        if (s.getBoolean("tac_accepted", false)) {
            //check for firmware updates
            new FirmwareUpdater().checkForUpdates(HomeActivity.this);

            ((GoldilocksApplication) getApplication()).getLocationManager().upload();
            ((GoldilocksApplication) getApplication()).getDatabaseHelper().cleanOldLogs();
        }
    }

    /**
     * Check runtime permissions for this activity
     */
    private void checkPermissions() {
        /* Check if we have the needed permissions */
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Both permissions held: continue straight to the app update dialog.
            onPermissionsGranted();
        } else {
            /* Request the permissions directly, unless the system advises to
             * first explain to the user why they are needed
             */
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Request code 2 must match the case in onRequestPermissionsResult. If the system
                // advises explaining either permission, the rationale dialog is shown first
                // instead.
                ActivityCompat.requestPermissions(this, permissions, 2);
            } else {
                showPermissionRationale();
            }
        }
    }

    /**
     * Results arrive in the order of the permissions array, so index 0 is fine location and index
     * 1 is external storage write; both must be granted to continue. An empty result array, as on
     * a cancelled request, counts as a denial and leads to the settings dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionsGranted();
                } else {
                    showPermissionDeniedDialog();
                }
            }
            default:
                break;
        }
    }

    /**
     * Send the user to the settings screen in order to change the application permissions
     */
    private void showPermissionDeniedDialog() {
        // Non-cancelable and with only an OK button, so the user can only leave through the app's
        // system settings page.
        LogManager.getInstance().logCategories(logTag,
                EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
                "'Activate application permissions in settings if you want to use the application'");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.dialog_settings_permission));
        builder.setPositiveButton(R.string.ok, (dialog1, which) -> {
            LogManager.getInstance().logCategories(logTag,
                    EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
                    "OK clicked, going to permissions");

            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package" URI built from this app's package name selects this app's own details
            // page in system settings.
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
            // The activity finishes right after launching settings, so permissions are checked
            // again only when the home screen is next created.
            finish();
        });

        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Show rationale dialog, explaining to the user that permissions are needed
     */
    private void showPermissionRationale() {
        // Shown when the system advises explaining why the permissions are needed; OK then runs
        // the same request as checkPermissions.
        LogManager.getInstance().logCategories(logTag,
                EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
                "'Permissions are important if you want to use this application'");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.dialog_request_permission));
        builder.setPositiveButton(R.string.ok, (dialog1, which) -> {
            LogManager.getInstance().logCategories(logTag,
                    EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
                    "OK clicked, requestion permissions");
            // Same array and request code 2, so the answer flows through
            // onRequestPermissionsResult exactly like a direct request.
            ActivityCompat.requestPermissions(this, permissions, 2);

        });
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Dropping the helper makes onEvent ignore permission requests while the activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        permissionsHelper = null;
    }

    @Override
    protected void onPause() {
        // close the app update dialog, if one is shown
        ((GoldilocksApplication) this.getApplication()).getAppUpdater().dismissUpdateDialog();
        // The update dialog opened by onPermissionsGranted is dismissed before the pause
        // completes, so it does not stay up over a hidden activity.
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //catches home button click
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // Only the toolbar navigation button is handled here; whether it opens the drawer or acts
        // as back depends on the current page.
        onHomeButtonClicked();
        return true;
    }

    /**
     * Click on drawer item, show the matching layout
     *
     * @param id Id of the item clicked
     */
    @Override
    public void onNavItemClick(int id) {
        // Each drawer item opens its top-level page; an unknown id changes nothing, but the drawer
        // is still closed below.
        switch (id) {
            case R.id.home_nav_drawer_about:
                showAbout();
                break;
            case R.id.home_nav_drawer_maintenance:
                showMaintenance();
                break;
            case R.id.home_nav_drawer_my_missions:
                showMyMissions();
                break;
            case R.id.home_nav_drawer_settings:
                showSettings();
                break;
            default:
                break;
        }
        closeDrawer();
    }

    /**
     * Back is routed by the type of currentFragment rather than the fragment back stack, since the
     * show methods replace fragments without addToBackStack.
     */
    @Override
    public void onBackPressed() {
        /* Override back button press to restore the parent layout of the current one */
        if (!(currentFragment instanceof DummyFragment)
                && !(currentFragment instanceof AboutFragment)
                && !(currentFragment instanceof SettingsFragment)
                && !(currentFragment instanceof MaintenanceFragment)) {
            // Support, licenses overview, terms and release notes are children of About.
            if (currentFragment instanceof AboutSupportFragment
                    || currentFragment instanceof AboutLicensesFragment
                    || currentFragment instanceof AboutTermsAndConditionsFragment
                    || currentFragment instanceof ReleaseNotesFragment) {
                LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Back pressed => showAboutLayout");
                showAbout();
            } else if (currentFragment instanceof SafListFragment) {
                LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Back pressed => showMaintenanceLayout");
                // The SAF list is a child of Maintenance.
                showMaintenance();
            } else if (currentFragment instanceof AboutLicensesAppFragment || currentFragment instanceof AboutLicensesFwFragment) {
                // App and firmware license pages are children of the licenses overview, so two
                // presses lead back to About.
                LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Back pressed => showLicensesAppLayout");
                showAboutLicenses();
            } else {
                // Reached for My Missions and the resume-flight page, among others, where the
                // default back handling applies.
                super.onBackPressed();
            }
        } else {
            LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Back pressed => showMissionLayout");
            // DummyFragment, About, Settings and Maintenance are top-level pages, so back returns
            // to My Missions instead of leaving the screen.
            showMyMissions();
        }
    }

    /**
     * The callbacks below come from fragments that use this activity as their listener; each
     * forwards to the matching show or toolbar-colour method.
     */
    @Override
    public void onAppVersionClicked() {
        /* About app layout => show Release notes */
        showReleaseNotes();
    }

    @Override
    public void onLicensesClicked() {
        /* About app layout => show licenses */
        showAboutLicenses();
    }

    @Override
    public void onTermsClicked() {
        /* About app layout => show t&cs */
        showTermsAndConditions();
    }

    @Override
    public void onSupportClicked() {
        /* About app layout => show support */
        showSupport();
    }

    /**
     * Search turns the toolbar white and, where supported, changes the status bar colour;
     * onMissionsSearchEnded restores the primary colours.
     */
    @Override
    public void onMissionsSearchStarted() {
        /* Search view on Missions => show white action bar */
        applyLightTheme();
    }

    @Override
    public void onMissionsSearchEnded() {
        /* Search closed on Missions => restore action bar */
        applyPrimaryTheme();
    }

    @Override
    public void openSafList() {
        /* Asset Maintenance Information */
        showAssociationList();
    }

    @Override
    public void onFlightCompleted() {
        // Finishing a flight from the resume page turns general logging back on and returns to the
        // mission list, whose show method also unlocks the drawer locked by showOngoingFlight.
        LogManager.getInstance().setGeneralLogging(true,null);
        /* Show mission list after the completion of a flight */
        showMyMissions();
    }

    @Override
    public void onAppLicensesClicked() {
        /* About licenses layout => show app licenses */
        showAboutLicensesApp();
    }

    @Override
    public void onFwLicensesClicked() {
        /* About licenses layout => show fw licenses */
        showAboutLicensesFw();
    }

    /**
     * Home button clicked => show navigation drawer if a top level layout is the currently displayed layout
     */
    private void onHomeButtonClicked() {
        // Top-level pages, My Missions included, open the drawer; on sub-pages, which show a back
        // arrow, the button behaves exactly like the back key.
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Home clicked");
        /* catch navigation button back to home layout */
        if (currentFragment instanceof DummyFragment
                || currentFragment instanceof MissionsListFragment
                || currentFragment instanceof AboutFragment
                || currentFragment instanceof SettingsFragment
                || currentFragment instanceof MaintenanceFragment) {
            openDrawer();
        } else {
            onBackPressed();
        }
    }

    /**
     * Start mission fragment
     */
    private void showMyMissions() {
        // Unlocking is needed because showOngoingFlight locks the drawer closed, and among the
        // show methods only this one unlocks it again.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked 'My missions'");
        toolbar.setTitle(R.string.home_fragment_my_missions_title);
        toolbar.setNavigationIcon(R.drawable.ic_menu_24dp);
        currentFragment = MissionsListFragment.newInstance();
        navigationDrawer.setSelectedId(R.id.home_nav_drawer_my_missions);
        // Top-level show methods share this pattern: title, menu icon, highlighted drawer item,
        // then replacing the single container. A new fragment instance is created on every call
        // rather than reusing the previous one.
        getSupportFragmentManager().beginTransaction().replace(R.id.home_container, currentFragment).commit();
    }

    /**
     * Start maintenance fragment
     */
    private void showMaintenance() {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked 'Maintenance'");
        toolbar.setTitle(R.string.maintenance);
        toolbar.setNavigationIcon(R.drawable.ic_menu_24dp);
        currentFragment = MaintenanceFragment.newInstance();
        navigationDrawer.setSelectedId(R.id.home_nav_drawer_maintenance);
        getSupportFragmentManager().beginTransaction().replace(R.id.home_container, currentFragment).commit();
    }

    /**
     * Start settings fragment
     */
    private void showSettings() {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked 'Settings'");
        toolbar.setTitle(R.string.settings);
        toolbar.setNavigationIcon(R.drawable.ic_menu_24dp);
        currentFragment = SettingsFragment.newInstance();
        navigationDrawer.setSelectedId(R.id.home_nav_drawer_settings);
        getSupportFragmentManager().beginTransaction().replace(R.id.home_container, currentFragment).commit();
    }

    /**
     * Start about fragment
     */
    private void showAbout() {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked 'About'");
        toolbar.setTitle(R.string.about);
        toolbar.setNavigationIcon(R.drawable.ic_menu_24dp);
        currentFragment = AboutFragment.newInstance();
        navigationDrawer.setSelectedId(R.id.home_nav_drawer_about);
        getSupportFragmentManager().beginTransaction().replace(R.id.home_container, currentFragment).commit();
    }

    /**
     * Show the release notes
     */
    private void showReleaseNotes() {
        // The back-arrow icon marks this as a sub-page; the About item stays highlighted because
        // back from here returns to About.
        currentFragment = ReleaseNotesFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.home_container, currentFragment).commit();
        toolbar.setTitle(R.string.release_notes_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        navigationDrawer.setSelectedId(R.id.home_nav_drawer_about);
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked 'Release Notes'");
    }

    /**
     * Show the support
     */
    private void showSupport() {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked 'Support'");
        toolbar.setTitle(R.string.support);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        // Also reached directly from onCreate through the support extra; back from there goes to
        // About, not My Missions.
        currentFragment = AboutSupportFragment.newInstance();
        navigationDrawer.setSelectedId(R.id.home_nav_drawer_about);
        getSupportFragmentManager().beginTransaction().replace(R.id.home_container, currentFragment).commit();
    }

    /**
     * Show thrid party licenses app
     */
    private void showAboutLicensesApp() {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked 'Third party licenses app'");
        toolbar.setTitle(R.string.about_licenses_app_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        currentFragment = AboutLicensesAppFragment.newInstance();
        navigationDrawer.setSelectedId(R.id.home_nav_drawer_about);
        getSupportFragmentManager().beginTransaction().replace(R.id.home_container, currentFragment).commit();
    }

    /**
     * Show thrid party licenses fw
     */
    private void showAboutLicensesFw() {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked 'Third party licenses firmware'");
        toolbar.setTitle(R.string.about_licenses_fw_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        currentFragment = AboutLicensesFwFragment.newInstance();
        navigationDrawer.setSelectedId(R.id.home_nav_drawer_about);
        getSupportFragmentManager().beginTransaction().replace(R.id.home_container, currentFragment).commit();
    }

    /**
     * Show thrid party licenses
     */
    private void showAboutLicenses() {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked 'Third party licenses'");
        toolbar.setTitle(R.string.about_licenses_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        currentFragment = AboutLicensesFragment.newInstance();
        navigationDrawer.setSelectedId(R.id.home_nav_drawer_about);
        getSupportFragmentManager().beginTransaction().replace(R.id.home_container, currentFragment).commit();
    }

    /**
     * Show terms and conditions
     */
    private void showTermsAndConditions() {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked 'Terms and Conditions'");
        toolbar.setTitle(R.string.about_terms_and_conditions_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        currentFragment = AboutTermsAndConditionsFragment.newInstance();
        navigationDrawer.setSelectedId(R.id.home_nav_drawer_about);
        getSupportFragmentManager().beginTransaction().replace(R.id.home_container, currentFragment).commit();
    }

    /**
     * Show maintenance information
     */
    private void showAssociationList() {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked 'Show association list'");
        toolbar.setTitle(R.string.maintenance_association_list_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        // Sub-page of Maintenance, so back from here returns to the maintenance page.
        currentFragment = SafListFragment.newInstance();
        navigationDrawer.setSelectedId(R.id.home_nav_drawer_maintenance);
        getSupportFragmentManager().beginTransaction().replace(R.id.home_container, currentFragment).commit();
    }

    /**
     * Open navigation drawer
     */
    private void openDrawer() {
        // Does nothing if the drawer layout was not found.
        if (drawerLayout != null) {
            drawerLayout.openDrawer(navigationDrawer);
        }
    }

    /**
     * Close navigation drawer
     */
    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(navigationDrawer);
        }
    }

    /**
     * Set app theme to Light theme
     */
    private void applyLightTheme() {
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        // Window.setStatusBarColor exists only from API 21 (Lollipop); on older devices only the
        // toolbar colour changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.grey_background_dark_theme));
        }
    }

    /**
     * Set app theme to Primary theme
     */
    private void applyPrimaryTheme() {
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
    }

    /**
     * Show resume flight screen
     */
    private void showOngoingFlight() {
        // The drawer is locked closed and the navigation icon removed, so neither the drawer nor
        // the home button can leave this page; it ends through onFlightCompleted or the default
        // back handling.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        toolbar.setTitle(getString(R.string.ongoing_flight_detected_title));
        toolbar.setNavigationIcon(null);
        currentFragment = ResumeFlightFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.home_container, currentFragment).commit();
    }

    /**
     * Display release notes dialogs (if there is anything to show)
     *
     * @param version three numbers of app version, separated with '_'
     */
    @SuppressWarnings("ConstantConditions")
    private void showReleaseNotesDialog(String version) {
        // The markdown view is set up before the lookup so the dialog content is ready as soon as
        // a matching file is found.
        android.view.View releaseNotesLayout = View.inflate(this, R.layout.dialog_release_notes, null);
        MarkdownView markdownView = releaseNotesLayout.findViewById(R.id.markdown_view);
        GeoUtils.setUpMarkdownView(markdownView);
        GeoUtils.setUpMarkdownStyle(markdownView);

        boolean contains = false;
        ArrayList<ReleaseNotesPathModel> supportedPaths = new ArrayList<>();
        // Notes are first looked up under the folder named by the string resource, at
        // folder/version/version.md; for "6_1_4" that is folder/6_1_4/6_1_4.md. Matching relies on
        // List.contains, so it depends on how ReleaseNotesPathModel defines equality.
        supportedPaths = GeoUtils.listReleaseNotes(getApplicationContext(), getString(R.string.assets_release_notes_folder_name), supportedPaths);
        if (supportedPaths != null && supportedPaths.size() > 0
                && supportedPaths.contains(new ReleaseNotesPathModel(getString(R.string.assets_release_notes_folder_name)+"/"+version+"/"+version+".md"))) {
            markdownView.loadMarkdownFromAsset(getString(R.string.assets_release_notes_folder_name)+"/"+version+"/"+version+".md");
            contains = true;
        } else {
            // Fall back to the changelog folder
            supportedPaths = GeoUtils.listReleaseNotes(getApplicationContext(), "changelog/release_notes", supportedPaths);
            // Fallback lookup in changelog/release_notes, for example
            // changelog/release_notes/6_1_4/6_1_4.md; the list returned by the first lookup is
            // passed back in.
            if (supportedPaths != null && supportedPaths.size() > 0
                    && supportedPaths.contains(new ReleaseNotesPathModel("changelog/release_notes/"+version+"/"+version+".md"))) {
                markdownView.loadMarkdownFromAsset("changelog/release_notes/"+version+"/"+version+".md");
                contains = true;
            }
        }

        // With notes found, the privacy dialog waits until the notes are confirmed; without notes
        // it is shown directly. Either way it appears only if usage tracking, flight log upload or
        // flight statistics upload is turned off.
        if (contains) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(releaseNotesLayout);
            // The title shows the version with dots again, so "6_1_4" becomes "6.1.4".
            builder.setTitle(getString(R.string.dialog_release_notes_title, version.replace("_", ".")));
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                if (!UnitSettings.isLogAutoUpload(HomeActivity.this)
                        || !UnitSettings.isFlightStatsAutoUpload(HomeActivity.this)
                        || !UsageTracker.isTrackingAllowed()) {
                    showStartupPrivacyDialog();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();
        } else if (!UnitSettings.isLogAutoUpload(this) || !UnitSettings.isFlightStatsAutoUpload(this) || !UsageTracker.isTrackingAllowed()) {
            showStartupPrivacyDialog();
        }
    }

    /**
     * Show 'Terms and conditions' dialog at application startup, asking user to agree to them
     */
    private void checkTermsAndConditions() {
        final SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);
        // Terms not yet accepted: show the acceptance dialog, otherwise go straight to the
        // permission check. Accepting leads to the privacy dialog, whose buttons then start the
        // permission check, so permissions are only requested after acceptance.
        if (!s.getBoolean("tac_accepted", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            android.view.View tacLayout = View.inflate(HomeActivity.this, R.layout.dialog_terms_and_conditions, null);
            // The terms text is HTML split across two string resources, joined before loading into
            // the web view.
            String msg = getString(R.string.dialog_terms_and_conditions_message_p1_8) + getString(R.string.dialog_terms_and_conditions_message_p9_16);
            WebView term = tacLayout.findViewById(R.id.tac_message_webview);
            term.loadDataWithBaseURL(null, msg, "text/html", "utf-8", null);
            builder.setView(tacLayout);
            builder.setTitle(R.string.dialog_terms_and_conditions_title);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                // Acceptance is saved before the privacy dialog opens, so a later launch skips
                // this dialog even if no privacy choice was made.
                s.edit().putBoolean("tac_accepted", true).apply();
                showStartupPrivacyDialog();
            });
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                s.edit().putBoolean("tac_accepted", false).apply();
                // Declining stores false and finishes the activity.
                this.finish(); //The user does not accept the terms and conditions => close app
            });
            AlertDialog dialog = builder.create();
            // Not cancelable, so the dialog can only be left through OK or Cancel.
            dialog.setCancelable(false);
            dialog.show();
            // getButton is called after show() because AlertDialog creates its buttons only then;
            // OK starts disabled and follows the checkbox, so it is enabled only while the accept
            // box is ticked.
            final android.widget.Button btn_ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btn_ok.setEnabled(false);

            final CheckBox tacAcceptCheckBox = tacLayout.findViewById(R.id.tac_accept_checkbox);
            tacAcceptCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> btn_ok.setEnabled(isChecked));
        } else {
            checkPermissions();
        }
    }

    /**
     * Display privacy settings. Display settings page if 'configure' is clicked
     */
    private void showStartupPrivacyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        android.view.View startupPrivacyLayout = View.inflate(this, R.layout.dialog_startup_privacy, null);
        builder.setView(startupPrivacyLayout);
        builder.setTitle(R.string.privacy_settings_title);
        // Configure opens the detailed settings dialog; Agree enables tracking, log upload and
        // statistics upload together, then continues to the permission check.
        builder.setNegativeButton(R.string.dialog_configure, (dialog, which) -> showStartupSettingsDialog());
        builder.setPositiveButton(R.string.dialog_agreement, (dialog, which) -> {
            UsageTracker.setTrackingAllowed(true, HomeActivity.this);
            UnitSettings.setLogAutoUpload(true, HomeActivity.this);
            UnitSettings.setFlightStatsAutoUpload(true, HomeActivity.this);
            checkPermissions();
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Display settings screen
     */
    private void showStartupSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        android.view.View startupSettingsLayout = View.inflate(this, R.layout.dialog_startup_settings, null);
        // These checkboxes mean "disable", so each stored value is the inverse: ticking the
        // tracking box stores tracking allowed = false, and leaving all three unticked enables
        // everything, like Agree.
        final CheckBox cbTracking = startupSettingsLayout.findViewById(R.id.disable_sw_tracking_checkbox);
        final CheckBox cbFlightDataCollect = startupSettingsLayout.findViewById(R.id.disable_flight_stats_upload_checkbox);
        final CheckBox cbFlightLogCollect = startupSettingsLayout.findViewById(R.id.disable_flight_log_upload_checkbox);
        final ImageButton btnHelpUsageTracking = startupSettingsLayout.findViewById(R.id.btn_app_usage_tracking_help);
        final ImageButton btnHelpFlightStats = startupSettingsLayout.findViewById(R.id.btn_flight_stats_help);
        final ImageButton btnHelpFlightLogs = startupSettingsLayout.findViewById(R.id.btn_flight_logs_help);

        // The method references fit View.OnClickListener because each help method takes the
        // clicked View, which it ignores.
        btnHelpUsageTracking.setOnClickListener(this::showUsageTrackingHelp);
        btnHelpFlightStats.setOnClickListener(this::showFlightStatsHelp);
        btnHelpFlightLogs.setOnClickListener(this::showFlightLogsHelp);
        builder.setView(startupSettingsLayout);
        builder.setTitle(R.string.privacy_settings_title);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            UsageTracker.setTrackingAllowed(!cbTracking.isChecked(), HomeActivity.this);
            UnitSettings.setLogAutoUpload(!cbFlightLogCollect.isChecked(), HomeActivity.this);
            UnitSettings.setFlightStatsAutoUpload(!cbFlightDataCollect.isChecked(), HomeActivity.this);
            // Both privacy paths end in checkPermissions, which continues the startup chain.
            checkPermissions();
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Show usage tracking help dialog. Dedicated callback method for help button
     *
     * @param v clicked view
     */
    private void showUsageTrackingHelp(View v) {
        HelpDialog.show(this, R.string.settings_app_usage_tracking, R.layout.dialog_settings_help_app_usage_tracking);
    }

    /**
     * Show flight statistics help dialog. Dedicated callback method for help button
     *
     * @param v clicked view
     */
    private void showFlightStatsHelp(View v) {
        HelpDialog.show(this, R.string.flight_statistics, R.layout.dialog_settings_help_flight_statistics);
    }

    /**
     * Show flight logs help dialog. Dedicated callback method for help button
     *
     * @param v clicked view
     */
    private void showFlightLogsHelp(View v) {
        HelpDialog.show(this, R.string.flight_logs, R.layout.dialog_settings_help_flight_logs);
    }

    /**
     * Start subsequent tasks when permissions are granted
     */
    private void onPermissionsGranted() {
        // check for application updates
        ((GoldilocksApplication) this.getApplication()).getAppUpdater().showUpdateDialog(this);
    }

    /**
     * Forwards a permission request event to the permissions helper
     *
     * @param r permission request event received
     */
    @Subscribe
    @SuppressWarnings("unused")
    public void onEvent(PermissionsHelper.PermissionRequest r) {
        // Only non-null requests are forwarded, and only between onStart and onStop while the
        // helper exists; the method is reached through EventBus only while this activity is
        // registered as a subscriber.
        if (r != null && permissionsHelper != null) {
            permissionsHelper.requestPermissions(r);
        }
    }
}
