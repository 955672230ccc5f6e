/*
 * Tracks the device position from Android's GPS provider and hands each fix to one GpsListener.
 * start() registers the listener, replays the cached and last-known fixes to it, and requests GPS
 * updates; stop() drops the listener and unregisters. Each fix stamps lastFixTime, and isStale()
 * measures that time against the staleness window. In fast mode a main-thread task polls every
 * second and reports onGpsLost while the fix is stale, so useFastUpdates() must run before start()
 * for its interval and polling to apply.
 */
package com.dalvetia.goldilocks.ui.map;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dalvetia.goldilocks.logging.LogManager;

/**
 * Provides the tablet location from the GPS provider of Android's LocationManager
 */
public class GpsLocationProvider implements LocationListener {

    private LocationManager locationManager;
    private Location lastLocation;

    /**
     * Wall-clock time of the latest fix. It stays zero until a fix arrives, so isStale() is true
     * before the first fix.
     */
    private long lastFixTime;
    private GpsListener listener;

    private boolean continuous;
    private long intervalMs;
    private long staleAfterMs;

    /**
     * Bound to the main looper, so poll() runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pollTask = () -> poll();

    public GpsLocationProvider(Application app) {
        this.locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // By default updates come every 30 s and a fix counts as stale after 120 000 ms, which is
        // four missed intervals.
        this.intervalMs = 30000;
        this.staleAfterMs = 30000 * 4;
    }

    private void poll() {
        if (listener != null && lastLocation != null) {
            if (isStale()) {
                listener.onGpsLost();
            }
        }

        // Reschedules itself every second until stop() removes it. While the fix is stale,
        // onGpsLost fires again on every tick.
        handler.postDelayed(pollTask, 1000);
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        lastFixTime = System.currentTimeMillis();

        if (listener != null) {
            listener.onLocationUpdate(location);
        }

        LogManager.getInstance().log(
                "LocationProvider",
                LogManager.LogCategory.NONE,
                "Current tablet GPS accuracy: " + location.getAccuracy() + " m"
        );
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        boolean accepted = LocationManager.GPS_PROVIDER.equals(provider);

        if (accepted) {
            // stop() clears the listener, so keep it for the restart
            GpsListener current = listener;
            // Restarting requests updates again now that GPS is on, and replays the cached fixes
            // to the same listener.
            stop();
            start(current);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        boolean accepted = LocationManager.GPS_PROVIDER.equals(provider);

        // Only the null update is sent; lastLocation and lastFixTime keep their values.
        if (listener != null && accepted) {
            // No more GPS!
            listener.onLocationUpdate(null);
        }
    }

    /**
     * Continuous location update mode (1 s update interval, stale after 15 s)
     */
    public void useFastUpdates() {
        this.intervalMs = 1000;
        this.staleAfterMs = 15000;
        this.continuous = true;
    }

    public void start(GpsListener listener) {
        this.listener = listener;

        // The listener first receives the cached fix, which may be null, and then the provider's
        // last known one.
        if (this.listener != null) {
            this.listener.onLocationUpdate(lastLocation);
        }

        // The false argument includes disabled providers, so the GPS provider is found even while
        // it is switched off.
        for (String provider : locationManager.getProviders(false)) {
            if (!LocationManager.GPS_PROVIDER.equals(provider)) {
                continue;
            }

            try {
                lastLocation = locationManager.getLastKnownLocation(provider);

                if (this.listener != null) {
                    this.listener.onLocationUpdate(lastLocation);
                }

                // A last known fix counts as fresh only if it is younger than staleAfterMs by its
                // own timestamp. With the 120 s default, a fix 100 s old refreshes lastFixTime and
                // one 130 s old does not.
                if (lastLocation != null && (System.currentTimeMillis() - lastLocation.getTime() < staleAfterMs)) {
                    lastFixTime = System.currentTimeMillis();

                    LogManager.getInstance().log(
                            "LocationProvider",
                            LogManager.LogCategory.NONE,
                            "Current tablet GPS accuracy: " + lastLocation.getAccuracy() + " m"
                    );
                } else {
                    LogManager.getInstance().log(
                            "LocationProvider",
                            LogManager.LogCategory.NONE,
                            "Current tablet GPS accuracy: " + "unknown"
                    );
                }

                locationManager.requestLocationUpdates(provider, intervalMs, 0, this);
            } catch (SecurityException e) {
                // Location permission not granted
            }
        }

        if (continuous) {
            handler.post(pollTask);
        }
    }

    public void stop() {
        listener = null;

        if (continuous) {
            handler.removeCallbacks(pollTask);
        }

        locationManager.removeUpdates(this);
    }

    public boolean isStale() {
        return System.currentTimeMillis() - lastFixTime >= staleAfterMs;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public interface GpsListener {
        void onLocationUpdate(Location loc);
        void onGpsLost();
    }
}
