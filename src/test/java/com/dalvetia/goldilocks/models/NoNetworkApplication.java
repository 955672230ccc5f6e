package com.dalvetia.goldilocks.models;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.dalvetia.goldilocks.GoldilocksApplication;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * The app's Application for model tests, started without an active network: LogManager logs the
 * active network when it opens its first file, and Robolectric's default one has no type name.
 * Robolectric creates the Application again for every test in the same class loader, so the
 * default EventBus that onCreate installs is dropped first (EventBus refuses a second one).
 */
public class NoNetworkApplication extends GoldilocksApplication {

    @Override
    public void onCreate() {
        shadowOf((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try {
            Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
            defaultBus.setAccessible(true);
            defaultBus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
