package com.dalvetia.goldilocks;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.greenrobot.eventbus.EventBus;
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
        // The default EventBus may be installed once per process, but Robolectric creates an
        // application per test in one class loader.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // the update and firmware checks at start go to this machine, where nothing listens unless a
        // test starts a server
        for (String server : new String[] {"goldilocks.update.url", "goldilocks.firmware.url"}) {
            if (System.getProperty(server) == null) {
                System.setProperty(server, "http://127.0.0.1:9/");
            }
        }
        super.onCreate();
    }
}
