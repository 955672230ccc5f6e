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
import com.squareup.a.b;

import org.gdal.gdal.d;
import org.greenrobot.eventbus.c;
import org.greenrobot.eventbus.l;

public class GoldilocksApplication extends Application {

    private static Context appContext;

    private LogUploader locationManager;

    private LogCleaner databaseHelper;

    private final AppUpdater appUpdater = new AppUpdater();

    private b refWatcher;

    public static b getRefWatcher(Context context) {
        GoldilocksApplication application = (GoldilocksApplication) context.getApplicationContext();
        return application.refWatcher;
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (com.squareup.a.a_2.a((Context) this)) {
            return;
        }
        refWatcher = com.squareup.a.a_2.a(this);
        appContext = getApplicationContext();

        // configure the EventBus with these flags turned off
        c.b()
                .a(false)
                .b(false)
                .c(false)
                .e(false)
                .d(false)
                .d();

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
        d.d();

        SessionManager.create(this);
        UsageTracker.init(this);

        Thread worker = new Thread() {
            @Override
            public void run() {
                DemManager.getInstance().withDefaultDirectory();
            }
        };
        worker.start();

        appUpdater.checkForUpdates();


        locationManager = new LogUploader(this);
        databaseHelper = new LogCleaner(this);

        c.a().a(this);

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

    @l
    public void onEvent(ConnectionChangeReceiver.NetworkInfoEvent event) {
        if (NetworkChecker.isWifi(event.networkInfo)) {

            locationManager.upload();
        }
    }
}
