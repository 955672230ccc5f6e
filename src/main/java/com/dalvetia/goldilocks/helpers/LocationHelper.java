package com.dalvetia.goldilocks.helpers;

import android.content.Context;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

/**
 * Device location setting. From API 27 the Wi-Fi name (SSID) can only be read while location is on,
 * so the station and drone Wi-Fi checks ask here first.
 */
public final class LocationHelper {

    private LocationHelper() {
    }

    /**
     * Bus event about the device location setting. It carries no data: a subscriber asks
     * {@link #isLocationEnabled(Context)} for the current state.
     */
    public static class LocationEvent {
    }

    /**
     * @return true when the device location setting is on (any provider)
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // No location service at all counts as switched off.
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }
}
