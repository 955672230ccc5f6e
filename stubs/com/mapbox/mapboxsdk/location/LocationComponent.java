// Stand-in for the Mapbox Maps SDK (not served: a native renderer). Written from the app's calls:
// keeps whether the user-location display is activated and enabled.
package com.mapbox.mapboxsdk.location;

/**
 * Shows the device location on the map. It must be activated before it can be enabled.
 */
public final class LocationComponent {
    private LocationComponentActivationOptions options;
    private boolean enabled;

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        this.options = options;
    }

    public boolean isLocationComponentActivated() {
        return options != null;
    }

    /** Fails before activation, as on a device. */
    public void setLocationComponentEnabled(boolean enabled) {
        if (options == null) {
            throw new IllegalStateException("The LocationComponent has to be activated first");
        }
        this.enabled = enabled;
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }
}
