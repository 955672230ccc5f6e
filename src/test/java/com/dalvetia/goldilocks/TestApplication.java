package com.dalvetia.goldilocks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalvetia.goldilocks.comm.CommLinkManager;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.models.gis.DemManager;
import com.mapbox.mapboxsdk.offline.OfflineManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The manifest's application (GoldilocksApplication.onCreate runs whole), in a sandbox first made to
 * look like a device. Robolectric creates the application before any @Before, so the set-up goes
 * here. Tests use it with {@code @Config(application = TestApplication.class)}.
 */
public class TestApplication extends GoldilocksApplication {
    @Override
    public void onCreate() {
        // A device's network info always has a type name; Robolectric's default has none.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        // The comm link manager is process-wide: the link an earlier test left still holds its
        // sockets (the 3G profile's fixed port) and threads, so it is stopped (before the
        // bus it leaves is dropped) and a new one made.
        CommLinkManager links = ReflectionHelpers.getStaticField(CommLinkManager.class, "instance");
        if (links != null) {
            ReflectionHelpers.callInstanceMethod(links.getCommLink(), "stop");
            ReflectionHelpers.setStaticField(CommLinkManager.class, "instance", null);
        }
        // The default EventBus may be installed once per process, but Robolectric creates an
        // application per test in one class loader.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // Each test is a fresh install: no base folder cached from an earlier test's sandbox, no
        // elevation tiles or offline map regions an earlier test of this JVM left in memory.
        ReflectionHelpers.setStaticField(FileHelper.class, "baseDirectory", null);
        ReflectionHelpers.setStaticField(DemManager.class, "instance", null);
        ReflectionHelpers.setStaticField(OfflineManager.class, "instance", null);
        pointServersHere();
        super.onCreate();
    }

    /**
     * Points every server and device setting that is not given at this machine, where nothing
     * listens unless a test starts a stand-in: the update and firmware checks at start, the drone's
     * and station's web services, the station's logs, the cloud log, geocoding and DEM servers, and
     * the drone link's fixed addresses.
     */
    public static void pointServersHere() {
        for (String server : new String[] {"goldilocks.update.url", "goldilocks.firmware.url", "goldilocks.drone.url",
                "goldilocks.station.url", "goldilocks.stationlogs.url", "goldilocks.flightlogs.url",
                "goldilocks.geocoding.url", "goldilocks.dem.url"}) {
            if (System.getProperty(server) == null) {
                System.setProperty(server, "http://127.0.0.1:9/");
            }
        }
        if (System.getProperty("goldilocks.link.ip") == null) {
            System.setProperty("goldilocks.link.ip", "127.0.0.1");
        }
    }

    /**
     * For tests on a plain Application (GoldilocksApplication.onCreate not run): LogManager, which
     * the code logs through, needs only the app context and the base folder. LogManager logs the
     * active network when it opens its first file; Robolectric's default one has no type name, so
     * these tests run without a network. The servers are pointed at this machine as for the app.
     */
    public static void readyForLogging() throws Exception {
        pointServersHere();
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(GoldilocksApplication.class, "appContext", app);
        FileHelper.getBaseDirectory(app);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }
}
