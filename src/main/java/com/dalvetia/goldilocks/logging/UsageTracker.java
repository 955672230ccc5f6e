/*
 * Wraps Firebase Analytics and Crashlytics in static calls gated by a user opt-in held in default
 * shared preferences. init must run before logSetting, trackScreen or logEvent, because it creates
 * the analytics instance they use. Debuggable builds always count as opted out and cannot opt in.
 * Screen views and events are sent only while tracking is allowed, while setting values are always
 * set as user properties.
 */
package com.dalvetia.goldilocks.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.activities.BaseActivity;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class UsageTracker {

    /**
     * Read once when the class loads, from the context that GoldilocksApplication.getAppContext
     * returns.
     */
    private static SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GoldilocksApplication.getAppContext());
    private static FirebaseAnalytics analytics;
    private static boolean devBuild;

    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        analytics = FirebaseAnalytics.getInstance(appContext);
        // FLAG_DEBUGGABLE marks a debuggable build; such builds are treated as dev builds and
        // tracking stays off.
        devBuild = (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Both collectors start in the stored opt-in state, which defaults to enabled when nothing
        // has been saved.
        analytics.setAnalyticsCollectionEnabled(isTrackingAllowed());
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(isTrackingAllowed());
        sendInitialSettings();
    }

    private static void sendInitialSettings() {
        logSetting(Setting.SETTINGS_SW_TRACKING_ALLOWED, toBoolString(isTrackingAllowed()));
        logSetting(Setting.SETTINGS_MAP_PROVIDER, UnitSettings.getMapStyle(GoldilocksApplication.getAppContext()).id);
    }

    public static void setTrackingAllowed(boolean allow, BaseActivity activity) {
        // In a dev build nothing is stored or changed, and the user only sees a toast.
        if (devBuild){
            GeoUtils.showToast(activity, "Cannot enable app usage tracking in DEV mode.");
            return;
        }
        // The new choice is set as a user property before collection is switched, and only then
        // saved under the preference key that isTrackingAllowed reads.
        logSetting(Setting.SETTINGS_SW_TRACKING_ALLOWED, toBoolString(allow));
        prefs.edit().putBoolean("tracking_privileges.allowed", allow).apply();

        analytics.setAnalyticsCollectionEnabled(allow);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(allow);
        // Re-enabling pushes the initial setting values again.
        if(allow){
            sendInitialSettings();
        }
    }

    public static Boolean isTrackingAllowed() {
        if(devBuild){
            return false;
        }
        // An absent key reads as true, so tracking is on until the user turns it off.
        return prefs.getBoolean("tracking_privileges.allowed", true);
    }

    public static void trackScreen(String screen){
        if(isTrackingAllowed()) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screen);
            // The same string is used for both the screen name and the screen class.
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screen);
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }

    //settings are reported even if the user disables tracking
    public static void logSetting(Setting item, String value){
        analytics.setUserProperty(item.getName(), value);
    }

    public static void logEvent(TrackedEvent item){
        if(isTrackingAllowed()){
            // Events are sent by name with no parameters.
            analytics.logEvent(item.getName(), null);
        }
    }

    //HELPERS

    private static String toBoolString(boolean value){
        if(value){
            return "true";
        } else {
            return "false";
        }
    }

    /**
     * Each name is the key used for a Firebase user property.
     */
    public enum Setting {

        SETTINGS_SW_TRACKING_ALLOWED("sw_tracking"),
        SETTINGS_MAP_PROVIDER("map_provider");

        private final String name;       
        Setting(String s) {
            name = s;
        }

        public String getName() {
           return this.name;
        }
    }

    /**
     * Each name is sent as the Firebase event name; TEST is the only one that starts with a
     * capital letter.
     */
    public enum TrackedEvent {

        TEST("Test"),
        MAP_SEARCH_LOCATION("map_search_location"),
        MAP_DISPLAY_PICTURE_OVERLAYS("map_display_picture_overlays"),
        SCOPE_CREATION_AREA_DRAW("scope_creation_area_draw"),
        SCOPE_CREATION_AREA_IMPORT("scope_creation_area_import"),
        SCOPE_CREATION_NO_FLY_ZONE_DRAW("scope_creation_no_fly_zone_draw"),
        SCOPE_CREATION_NO_FLY_ZONE_IMPORT("scope_creation_no_fly_zone_import"),
        FLIGHT_INFO_LANDING_LINKED_TO_WIND("flight_info_landing_linked_to_wind"),
        FLIGHT_INFO_LANDING_NOT_LINKED_TO_WIND("flight_info_landing_not_linked_to_wind"),
        FLIGHT_INFO_AREA_LINKED_TO_WIND("flight_info_area_linked_to_wind"),
        FLIGHT_INFO_AREA_NOT_LINKED_TO_WIND("flight_info_area_not_linked_to_wind"),
        FLIGHT_INFO_GEOFENCE_CIRCLE("flight_info_geofence_circle"),
        FLIGHT_INFO_GEOFENCE_POLYGON("flight_info_geofence_polygon"),
        FLIGHT_INFO_LANDING_OFFSET_DEM("flight_info_landing_offset_dem"),
        FLIGHT_INFO_LANDING_OFFSET_UAV("flight_info_landing_offset_uav"),
        FLIGHT_INFO_LANDING_OFFSET_MANUAL("flight_info_landing_offset_manual"),
        MAP_PROVIDER_SWITCH_TO_MAPBOX_SATELLITE_STREETS("map_provider_switch_to_mapbox_satellite_streets"),
        MAP_PROVIDER_SWITCH_TO_MAPBOX_STREETS("map_provider_switch_to_mapbox_streets"),
        MAP_PROVIDER_SWITCH_TO_MAPBOX_OUTDOORS("map_provider_switch_to_mapbox_outdoors"),
        MAP_PROVIDER_SWITCH_TO_WORLD_IMAGERY("map_provider_switch_to_world_imagery");

        private final String name;

        private TrackedEvent(String s) {
            name = s;
        }

        public String getName() {
            return name;
        }
    }
}
