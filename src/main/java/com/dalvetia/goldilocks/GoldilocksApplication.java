/*
 * Sets up process-wide services when the application starts: leak detection, the default EventBus,
 * the native loader for Mapbox, GDAL drivers, session and usage tracking, a background DEM load
 * and an update check. The application context is kept in a static field, so helpers such as
 * AppUpdater and UpdateDialog can reach it without a Context argument; that field is usable only
 * after onCreate has run. The instance subscribes to network change events and, on Wi-Fi, asks its
 * LogUploader to upload. The AppUpdater, LogUploader and LogCleaner it creates are handed out
 * through getters.
 */
package com.dalvetia.goldilocks;

import android.app.Application;
import android.content.Context;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.NetworkChecker;
import com.dalvetia.goldilocks.logging.LogCleaner;
import com.dalvetia.goldilocks.logging.UsageTracker;
import com.dalvetia.goldilocks.logupload.LogUploader;
import com.dalvetia.goldilocks.models.gis.DemManager;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.receivers.ConnectionChangeReceiver;
import com.dalvetia.goldilocks.updater.AppUpdater;
import com.facebook.stetho.Stetho;
import com.mapbox.mapboxsdk.LibraryLoader;
import com.mapbox.mapboxsdk.Mapbox;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import org.gdal.gdal.gdal;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GoldilocksApplication extends Application {

    /**
     * Stays null until onCreate gets past the LeakCanary check, and stays null for good in the
     * analyzer process.
     */
    private static Context appContext;

    private LogUploader locationManager;

    private LogCleaner databaseHelper;

    private final AppUpdater appUpdater = new AppUpdater();

    private RefWatcher refWatcher;

    /**
     * Casts the application context, so it throws ClassCastException if the application is not
     * GoldilocksApplication; it returns null in the analyzer process, where onCreate returned
     * early.
     */
    public static RefWatcher getRefWatcher(Context context) {
        GoldilocksApplication application = (GoldilocksApplication) context.getApplicationContext();
        return application.refWatcher;
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LeakCanary runs its heap analysis in a separate process that also creates this
        // Application; returning here skips all app setup in that process.
        if (LeakCanary.isInAnalyzerProcess((Context) this)) {
            return;
        }
        refWatcher = LeakCanary.install(this);
        appContext = getApplicationContext();

        // configure the EventBus with these flags turned off
        EventBus.builder()
                .logSubscriberExceptions(false)
                .logNoSubscriberMessages(false)
                .sendSubscriberExceptionEvent(false)
                .throwSubscriberException(false)
                .sendNoSubscriberEvent(false)
                .installDefaultEventBus();

        // Mapbox loads its native libraries through this loader; setting it before
        // Mapbox.getInstance turns each load into a plain System.loadLibrary call.
        LibraryLoader.setLibraryLoader(new LibraryLoader() {
            @Override
            public void load(String nativeLibName) {
                System.loadLibrary(nativeLibName);
            }
        });

        // initialize file helper
        FileHelper.getBaseDirectory(this);

        Mapbox.getInstance(this, getString(R.string.mapbox_token));

        // GDAL
        gdal.AllRegister();

        SessionManager.create(this);
        UsageTracker.init(this);

        // DEM directory setup runs on a plain background thread, so onCreate does not wait for it;
        // nothing here joins the thread.
        Thread worker = new Thread() {
            @Override
            public void run() {
                DemManager.getInstance().withDefaultDirectory();
            }
        };
        worker.start();

        // Starts an asynchronous release check; it reads the static context, so it must run after
        // appContext is set.
        appUpdater.checkForUpdates();


        locationManager = new LogUploader(this);
        databaseHelper = new LogCleaner(this);

        // Uses the bus installed by installDefaultEventBus above, so this registration has to come
        // after that call; it needs the @Subscribe method below.
        EventBus.getDefault().register(this);

        // The Stetho debugging bridge is set up only when GeoUtils reports a debug build.
        if (GeoUtils.isDebug()) {
            Stetho.initializeWithDefaults(this);
        }
    }

    public AppUpdater getAppUpdater() {
        return appUpdater;
    }

    public LogUploader getLocationManager() {
        return locationManager;
    }

    public LogCleaner getDatabaseHelper() {
        return databaseHelper;
    }

    /**
     * EventBus delivers every NetworkInfoEvent here; only a connection that NetworkChecker judges
     * to be Wi-Fi starts the log upload.
     */
    @Subscribe
    public void onEvent(ConnectionChangeReceiver.NetworkInfoEvent event) {
        if (NetworkChecker.isWifi(event.networkInfo)) {

            locationManager.upload();
        }
    }
}
