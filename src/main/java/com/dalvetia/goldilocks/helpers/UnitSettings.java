/*
 * Reads and writes user settings in the default SharedPreferences and defines the unit enums used
 * to convert values for display. Each unit enum keeps a fixed value string and a localized "name
 * (abbr)" label, and can map either one back to a constant, with a default when nothing matches.
 * Setters take the label shown to the user and persist the value string; getters turn the stored
 * value back into a constant. Conversions go through meters, square meters or meters per second as
 * the common base. The GSD unit is not stored but follows the altitude unit, and several boolean
 * flags and the map style are kept beside the units.
 */
package com.dalvetia.goldilocks.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.activities.BaseActivity;
import com.dalvetia.goldilocks.logging.UsageTracker;
import com.dalvetia.goldilocks.models.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class UnitSettings {
    /**
     * Keys for the four unit settings; the setters store the enum's value string under them, not
     * the displayed label.
     */
    private static final String PREFERENCES_KEY_SETTINGS_ALTITUDE_UNIT = "settings_altitude_units";
    private static final String PREFERENCES_KEY_SETTINGS_DISTANCE_UNIT = "settings_distance_units";
    private static final String PREFERENCES_KEY_SETTINGS_SPEED_UNIT = "settings_speed_units";
    private static final String PREFERENCES_KEY_SETTINGS_SURFACE_AREA_UNIT = "settings_surface_area_units";

    /**
     * Labels come out in enum declaration order, the same order fromText scans, so a label picked
     * from this list maps back to its unit in setAltitudeUnit.
     */
    public static List<String> getAltitudeUnitLabels(Context cntx) {
        List<String> unitLabels = new ArrayList<String>();

        for (AltitudeUnit unit : AltitudeUnit.values()) {
            unitLabels.add(unit.toUnitString(cntx));
        }

        return unitLabels;
    }

    /**
     * A missing key yields the meters default; a stored string that matches no unit also falls
     * back to meters inside fromValue.
     */
    public static AltitudeUnit getAltitudeUnit(Context cntx) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cntx);

        AltitudeUnit altUnit = AltitudeUnit.fromValue(
                sharedPreferences.getString(
                        PREFERENCES_KEY_SETTINGS_ALTITUDE_UNIT,
                        AltitudeUnit.ALTITUDE_UNIT_METERS.value));

        return altUnit;
    }

    /**
     * Expects a label as built by toUnitString in the current locale; any other text is stored as
     * meters.
     */
    public static void setAltitudeUnit(String altUnitStr, Context cntx) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cntx);

        String altUnit = AltitudeUnit.fromText(altUnitStr, cntx).value;

        sharedPreferences.edit().putString(
            PREFERENCES_KEY_SETTINGS_ALTITUDE_UNIT,
            altUnit).apply();
    }

    /**
     * Same order and label form as the altitude list; index i corresponds to
     * DistanceUnit.values()[i].
     */
    public static List<String> getDistanceUnitLabels(Context cntx) {
        List<String> unitLabels = new ArrayList<String>();

        for (DistanceUnit unit : DistanceUnit.values()) {
            unitLabels.add(unit.toUnitString(cntx));
        }

        return unitLabels;
    }

    /**
     * Kilometers is returned both when nothing is stored and when the stored string matches no
     * unit.
     */
    public static DistanceUnit getDistanceUnit(Context cntx) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cntx);

        DistanceUnit distanceUnit =  DistanceUnit.fromValue(
                sharedPreferences.getString(
                        PREFERENCES_KEY_SETTINGS_DISTANCE_UNIT,
                        DistanceUnit.DISTANCE_UNIT_KILOMETERS.value));

        return distanceUnit;
    }

    /**
     * Takes a display label; a label that matches no unit stores kilometers.
     */
    public static void setDistanceUnit(String distanceUnitStr, Context cntx) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cntx);

        String distanceUnit = DistanceUnit.fromText(distanceUnitStr, cntx).value;

        // apply() updates the in-memory preferences before it returns, so a read of this setting
        // made during the following updateUnits call sees the new unit.
        sharedPreferences.edit().putString(
                PREFERENCES_KEY_SETTINGS_DISTANCE_UNIT,
                distanceUnit).apply();

        // Let the link handler pick up the new distance unit.
        SessionManager.getInstance().getLinkHandler().updateUnits(cntx);
    }

    /**
     * Labels in SpeedUnit declaration order, as setSpeedUnit expects them back.
     */
    public static List<String> getSpeedUnitLabels(Context cntx) {

        List<String> unitLabels = new ArrayList<String>();

        for (SpeedUnit unit : SpeedUnit.values()) {
            unitLabels.add(unit.toUnitString(cntx));
        }

        return unitLabels;
    }

    /**
     * km/h is the fallback for a missing or unrecognised stored value.
     */
    public static SpeedUnit getSpeedUnit(Context cntx) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cntx);

        return SpeedUnit.fromValue(
                sharedPreferences.getString(
                        PREFERENCES_KEY_SETTINGS_SPEED_UNIT,
                        SpeedUnit.SPEED_UNIT_KM_PER_HOUR.value));
    }

    /**
     * An unmatched label stores km/h.
     */
    public static void setSpeedUnit(String speedUnitStr, Context cntx) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cntx);

        String speedUnit = SpeedUnit.fromText(speedUnitStr, cntx).value;

        sharedPreferences.edit().putString(
                PREFERENCES_KEY_SETTINGS_SPEED_UNIT,
                speedUnit).apply();
    }

    /**
     * Labels in SurfaceAreaUnit declaration order, as setSurfaceAreaUnit expects them back.
     */
    public static List<String> getSurfaceAreaUnitLabels(Context cntx) {
        List<String> unitLabels = new ArrayList<String>();

        for (SurfaceAreaUnit unit : SurfaceAreaUnit.values()) {
            unitLabels.add(unit.toUnitString(cntx));
        }

        return unitLabels;
    }

    /**
     * Square kilometers is the fallback for a missing or unrecognised stored value.
     */
    public static SurfaceAreaUnit getSurfaceAreaUnit(Context cntx) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cntx);

        return SurfaceAreaUnit.fromValue(
                sharedPreferences.getString(
                        PREFERENCES_KEY_SETTINGS_SURFACE_AREA_UNIT,
                        SurfaceAreaUnit.SURFACE_AREA_UNIT_SQUARE_KILOMETERS.value));
    }

    public static void setSurfaceAreaUnit(String surfaceAreaUnitStr, Context cntx) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cntx);

        String surfaceAreaUnit = SurfaceAreaUnit.fromText(surfaceAreaUnitStr, cntx).value;

        sharedPreferences.edit().putString(
                PREFERENCES_KEY_SETTINGS_SURFACE_AREA_UNIT,
                surfaceAreaUnit).apply();
    }

    /**
     * Not stored: a feet altitude gives inches and any other altitude unit gives centimeters, so
     * changing the altitude unit also changes the GSD unit.
     */
    public static GsdUnit getGsdUnit(Context cntx) {
        GsdUnit gsdUnit;

        AltitudeUnit altitudeUnit = getAltitudeUnit(cntx);

        if (altitudeUnit == AltitudeUnit.ALTITUDE_UNIT_FEET) {
            gsdUnit = GsdUnit.GSD_UNIT_INCHES;
        }
        else {
            gsdUnit = GsdUnit.GSD_UNIT_CENTIMETERS;
        }

        return gsdUnit;
    }

    /**
     * Defaults to true when the key has never been written.
     */
    public static boolean isFlightStatsAutoUpload(Context cntx) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cntx);

        return sharedPreferences.getBoolean(
                "settings_flight_stats_auto_upload",
                true);
    }

    /**
     * In debug mode the requested value is ignored: false is written and the caller gets a toast,
     * so the getter then reports false. A BaseActivity is needed here for that toast.
     */
    public static void setFlightStatsAutoUpload(boolean flightStatsAutoUpload, BaseActivity caller) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(caller);

        if (GeoUtils.isDebug()) {
            // Flight stats upload stays disabled in DEV mode.
            sharedPreferences.edit().putBoolean("settings_flight_stats_auto_upload",
                    false).apply();

            GeoUtils.showToast(caller, "Cannot enable flight stats upload in DEV mode.");
        }
        else {
            sharedPreferences.edit().putBoolean("settings_flight_stats_auto_upload",
                    flightStatsAutoUpload).apply();
        }

    }

    /**
     * Defaults to true when the key has never been written.
     */
    public static boolean isLogAutoUpload(Context cntx) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cntx);

        return sharedPreferences.getBoolean(
                "settings_log_auto_upload",
                true);
    }

    /**
     * Same debug rule as setFlightStatsAutoUpload, applied to the log upload flag.
     */
    public static void setLogAutoUpload(boolean logAutoUpload, BaseActivity caller) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(caller);

        if (GeoUtils.isDebug()) {
            // Logs upload stays disabled in DEV mode.
            sharedPreferences.edit().putBoolean("settings_log_auto_upload",
                    false).apply();

            GeoUtils.showToast(caller, "Cannot enable flight logs upload in DEV mode.");
        }
        else {
            sharedPreferences.edit().putBoolean("settings_log_auto_upload",
                    logAutoUpload).apply();
        }
    }

    /**
     * Off unless it has been explicitly enabled.
     */
    public static boolean isRapidClimb(Context cntx) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cntx);

        return sharedPreferences.getBoolean(
                "settings_rapid_climb", false);
    }

    public static void setRapidClimb(boolean rapidClimb, Context cntx) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cntx);

        sharedPreferences.edit().putBoolean("settings_rapid_climb",
                rapidClimb).apply();
    }

    /**
     * Off unless it has been explicitly enabled.
     */
    public static boolean isFlightCodeEnabled(Context cntx) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cntx);

        return sharedPreferences.getBoolean(
                "settings_flight_code", false);
    }

    public static void setFlightCode(boolean flightCodeEnabled, Context cntx) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cntx);

        sharedPreferences.edit().putBoolean("settings_flight_code",
                flightCodeEnabled).apply();

    }


    /**
     * The stored id is mapped back through fromId, so an unknown id gives
     * MAPBOX_SATELLITE_STREETS, the same as the missing-key default.
     */
    public static MapStyle getMapStyle(Context cntx) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cntx);
        MapStyle mapStyle = MapStyle.fromId(sharedPreferences.getString(
                "settings_map_style",
                MapStyle.MAPBOX_SATELLITE_STREETS.id));
        return mapStyle;
    }

    /**
     * Takes the display name; an unmatched name falls back to MAPBOX_SATELLITE_STREETS, and that
     * fallback is what gets tracked and stored. Both tracking calls run before the preference
     * write.
     */
    public static void setMapStyle(String mapStyleName, Context cntx) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cntx);

        MapStyle mapStyle = MapStyle.fromName(mapStyleName);
        // Tracked on every call, even when the chosen style equals the stored one, since nothing
        // compares them.
        UsageTracker.logEvent(mapStyle.analyticsEvent);
        UsageTracker.logSetting(UsageTracker.Setting.SETTINGS_MAP_PROVIDER, mapStyle.id);

        sharedPreferences.edit().putString("settings_map_style", mapStyle.id).apply();

    }

    /**
     * Display names in declaration order; setMapStyle expects one of these.
     */
    public static List<String> getMapStyleNames() {
        List<String> mapProviders = new ArrayList<>();
        for(MapStyle mapStyle: MapStyle.values()){
            mapProviders.add(mapStyle.name);
        }
        return mapProviders;
    }



    /**
     * Off unless it has been explicitly enabled.
     */
    public static boolean isFtsTestEnabled(Context cntx) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cntx);

        return sharedPreferences.getBoolean(
                "settings_fts_test", false);
    }

    public static void setFtsTest(boolean ftsTestEnabled, Context cntx) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cntx);

        sharedPreferences.edit().putBoolean("settings_fts_test",
                ftsTestEnabled).apply();
    }

    /**
     * Each style carries a stored id, a display name, a style URL and the analytics event sent
     * when switching to it.
     */
    public enum MapStyle{
        MAPBOX_SATELLITE_STREETS(
                "mapbox_satellite_streets",
                "Mapbox Satellite Streets",
                "mapbox://styles/mapbox/satellite-streets-v11",
                UsageTracker.TrackedEvent.MAP_PROVIDER_SWITCH_TO_MAPBOX_SATELLITE_STREETS),
        MAPBOX_STREETS(
                "mapbox_streets",
                "Mapbox Streets",
                "mapbox://styles/mapbox/streets-v11",
                UsageTracker.TrackedEvent.MAP_PROVIDER_SWITCH_TO_MAPBOX_STREETS),
        MAPBOX_OUTDOORS(
                "mapbox_outdoors",
                "Mapbox Outdoors",
                "mapbox://styles/mapbox/outdoors-v11",
                UsageTracker.TrackedEvent.MAP_PROVIDER_SWITCH_TO_MAPBOX_OUTDOORS),
        WORLD_IMAGERY(
                "world_imagery",
                "World Imagery",
                "https://dem.tiles.example/static/style_world_imagery.json",
                UsageTracker.TrackedEvent.MAP_PROVIDER_SWITCH_TO_WORLD_IMAGERY);

        public final String id;
        public final String name;
        public final String url;
        public final UsageTracker.TrackedEvent analyticsEvent;

        MapStyle(String id, String name, String url, UsageTracker.TrackedEvent analyticsEvent){
            this.id = id;
            this.name = name;
            this.url = url;
            this.analyticsEvent = analyticsEvent;
        }

        /**
         * Exact, case-sensitive match on id; null or unknown input falls back to
         * MAPBOX_SATELLITE_STREETS, because equals with null is false.
         */
        public static MapStyle fromId(String id){

            for(MapStyle mapStyle: MapStyle.values()){
                if( mapStyle.id.equals(id)){
                    return mapStyle;
                }
            }
            return MAPBOX_SATELLITE_STREETS;
        }

        /**
         * Same lookup and fallback, matching on the display name.
         */
        public static MapStyle fromName(String name){

            for(MapStyle mapStyle: MapStyle.values()){
                if( mapStyle.name.equals(name)){
                    return mapStyle;
                }
            }
            return MAPBOX_SATELLITE_STREETS;
        }

    }

    /**
     * Surface units; value is the preference string, and the two resource ids give the localized
     * full name and abbreviation.
     */
    public enum SurfaceAreaUnit {
        SURFACE_AREA_UNIT_SQUARE_KILOMETERS(R.string.units_square_kilometers, R.string.units_sq_kilometers_abbr, "surface_area_sq_kilometers"),
        SURFACE_AREA_UNIT_SQUARE_METERS(R.string.units_square_meters, R.string.units_sq_meters_abbr, "surface_area_sq_meters"),
        SURFACE_AREA_UNIT_SQUARE_MILES(R.string.units_square_miles, R.string.units_sq_miles_abbr, "surface_area_sq_miles"),
        SURFACE_AREA_UNIT_SQUARE_FEET(R.string.units_square_feet, R.string.units_sq_feet_abbr, "surface_area_sq_feet"),
        SURFACE_AREA_UNIT_ACRES(R.string.units_acres, R.string.units_acres_abbr, "surface_area_acres"),
        SURFACE_AREA_UNIT_HECTARES(R.string.units_hectares, R.string.units_hectares_abbr, "surface_area_hectares");

        public final int resourceID;
        public final int resourceAbbrID;
        public final String value;

        SurfaceAreaUnit(int resourceID, int resourceAbbrID, String value) {
            this.resourceID = resourceID;
            this.resourceAbbrID = resourceAbbrID;
            this.value = value;
        }

        /**
         * strVal must not be null, since contentEquals is called with it; an unmatched string
         * gives square kilometers.
         */
        public static SurfaceAreaUnit fromValue(String strVal) {
            for (SurfaceAreaUnit unit : SurfaceAreaUnit.values()) {
                if (unit.value.contentEquals(strVal)) {
                    return unit;
                }
            }

            return SURFACE_AREA_UNIT_SQUARE_KILOMETERS;
        }

        /**
         * Builds each label through the Context and compares it with strText, so the text must
         * equal the current locale's label exactly.
         */
        public static SurfaceAreaUnit fromText(String strText, Context cntx) {
            for (SurfaceAreaUnit unit : SurfaceAreaUnit.values()) {
                if (unit.toUnitString(cntx).contentEquals(strText)){
                    return unit;
                }
            }

            return SURFACE_AREA_UNIT_SQUARE_KILOMETERS;
        }


        /**
         * Returns the localized name followed by the abbreviation in parentheses, the same form
         * whichever branch runs.
         */
        public String toUnitString(Context cntx) {
            if (this != SURFACE_AREA_UNIT_ACRES && this != SURFACE_AREA_UNIT_HECTARES) {
                return cntx.getString(resourceID) + " (" + cntx.getString(resourceAbbrID) + ")";
            }
            return cntx.getString(resourceID) + " (" + cntx.getString(resourceAbbrID) + ")";
        }

        /**
         * Each factor is the amount of the unit in one square meter, so converting to square
         * meters divides by it. Example: 2 hectares / 9.9999997e-05 ≈ 20000.0005 m².
         */
        public double valueToSqMeters(double value) {

            double newValue = value;
            switch (this) {
                case SURFACE_AREA_UNIT_SQUARE_KILOMETERS:
                    newValue = value / 9.999999974752427e-07;
                    break;
                case SURFACE_AREA_UNIT_SQUARE_MILES:
                    newValue = value / 3.861019877149374e-07;
                    break;
                case SURFACE_AREA_UNIT_SQUARE_FEET:
                    newValue = value / 10.763899803161621;
                    break;
                case SURFACE_AREA_UNIT_ACRES:
                    newValue = value / 0.0002471049956511706;
                    break;
                case SURFACE_AREA_UNIT_HECTARES:
                    newValue = value / 9.999999747378752e-05;
                    break;
                case SURFACE_AREA_UNIT_SQUARE_METERS:
                default:
                    newValue = value;
            }

            return newValue;
        }

        /**
         * Inverse of valueToSqMeters: multiplies by the same factor, so a round trip returns the
         * input up to rounding. Example: 1,000,000 m² × 9.99999997e-07 ≈ 0.99999999 km².
         */
        public double valueFromSqMeters(double value) {

            double newValue = value;
            switch (this) {
                case SURFACE_AREA_UNIT_SQUARE_KILOMETERS:
                    newValue = value * 9.999999974752427e-07;
                    break;
                case SURFACE_AREA_UNIT_SQUARE_MILES:
                    newValue = value * 3.861019877149374e-07;
                    break;
                case SURFACE_AREA_UNIT_SQUARE_FEET:
                    newValue = value * 10.763899803161621;
                    break;
                case SURFACE_AREA_UNIT_ACRES:
                    newValue = value * 0.0002471049956511706;
                    break;
                case SURFACE_AREA_UNIT_HECTARES:
                    newValue = value * 9.999999747378752e-05;
                    break;
                case SURFACE_AREA_UNIT_SQUARE_METERS:
                default:
                    newValue = value;
            }

            return newValue;
        }
    }

    /**
     * Speed units with the same value and label scheme as the surface units.
     */
    public enum SpeedUnit {
        SPEED_UNIT_KM_PER_HOUR(R.string.units_kilometers_per_hour, R.string.units_kilometers_per_hour_abbr, "speed_km_per_hour"),
        SPEED_UNIT_M_PER_SECOND(R.string.units_meters_per_second, R.string.units_meters_per_second_abbr, "speed_m_per_sec"),
        SPEED_UNIT_MI_PER_HOUR(R.string.units_miles_per_hour, R.string.units_miles_per_hour_abbr, "speed_mi_per_hour"),
        SPEED_UNIT_F_PER_SECOND(R.string.units_feet_per_second, R.string.units_feet_per_second_abbr, "speed_f_per_sec"),
        SPEED_UNIT_KNOTS(R.string.units_knots, R.string.units_knots_abbr, "speed_knots");

        public final int resourceID;
        public final int resourceAbbrID;
        public final String value;

        SpeedUnit(int resourceID, int resourceAbbrID, String value) {
            this.resourceID = resourceID;
            this.resourceAbbrID = resourceAbbrID;
            this.value = value;
        }

        /**
         * Matches the localized label exactly; unknown text gives km/h.
         */
        public static SpeedUnit fromText(String strText, Context cntx) {
            for (SpeedUnit unit : SpeedUnit.values()) {
                if (unit.toUnitString(cntx).contentEquals(strText)){
                    return unit;
                }
            }

            return SPEED_UNIT_KM_PER_HOUR;
        }

        public static SpeedUnit fromValue(String strVal) {
            for (SpeedUnit unit : SpeedUnit.values()) {
                if (unit.value.contentEquals(strVal)) {
                    return unit;
                }
            }

            return SPEED_UNIT_KM_PER_HOUR;
        }

        public String toUnitString(Context cntx) {
            return cntx.getString(resourceID) + " (" + cntx.getString(resourceAbbrID) + ")";
        }

        /**
         * Factors are units per meter per second, so going to m/s divides. Example: 36 km/h /
         * 3.5999999 ≈ 10.0000003 m/s.
         */
        public double valueToMetersPerSec(double value) {

            double newValue = value;
            switch (this) {
                case SPEED_UNIT_KM_PER_HOUR:
                    newValue = value / 3.5999999046325684;
                    break;
                case SPEED_UNIT_MI_PER_HOUR:
                    newValue = value / 2.2369399070739746;
                    break;
                case SPEED_UNIT_F_PER_SECOND:
                    newValue = value / 3.2808399200439453;
                    break;
                case SPEED_UNIT_KNOTS:
                    newValue = value / 1.9438400268554688;
                    break;
                case SPEED_UNIT_M_PER_SECOND:
                default:
                    newValue = value;
            }

            return newValue;
        }

        /**
         * Multiplies by the same factors; 10 m/s gives about 19.4384 knots.
         */
        public double valueFromMetersPerSec(double value) {

            double newValue = value;
            switch (this) {
                case SPEED_UNIT_KM_PER_HOUR:
                    newValue = value * 3.5999999046325684;
                    break;
                case SPEED_UNIT_MI_PER_HOUR:
                    newValue = value * 2.2369399070739746;
                    break;
                case SPEED_UNIT_F_PER_SECOND:
                    newValue = value * 3.2808399200439453;
                    break;
                case SPEED_UNIT_KNOTS:
                    newValue = value * 1.9438400268554688;
                    break;
                case SPEED_UNIT_M_PER_SECOND:
                default:
                    newValue = value;
            }

            return newValue;
        }
    }

    /**
     * Distance units with the same value and label scheme as the other unit enums.
     */
    public enum DistanceUnit {
        DISTANCE_UNIT_KILOMETERS(R.string.units_kilometers, R.string.units_kilometers_abbr, "distance_kilometers"),
        DISTANCE_UNIT_METERS(R.string.units_meters, R.string.units_meters_abbr, "distance_meters"),
        DISTANCE_UNIT_MILES(R.string.units_miles, R.string.units_miles_abbr, "distance_miles"),
        DISTANCE_UNIT_FEET(R.string.units_feet, R.string.units_feet_abbr, "distance_feet"),
        DISTANCE_UNIT_NAUTICAL_MILES(R.string.units_nautical_miles, R.string.units_nautical_miles_abbr, "distance_naut_miles");

        public final int resourceID;
        public final int resourceAbbrID;
        public final String value;

        DistanceUnit(int resourceID, int resourceAbbrID, String value) {
            this.resourceID = resourceID;
            this.resourceAbbrID = resourceAbbrID;
            this.value = value;
        }


        public static DistanceUnit fromText(String strText, Context cntx) {
            for (DistanceUnit unit : DistanceUnit.values()) {
                if (unit.toUnitString(cntx).contentEquals(strText)){
                    return unit;
                }
            }

            return DISTANCE_UNIT_KILOMETERS;
        }

        public static DistanceUnit fromValue(String strVal) {
            for (DistanceUnit unit : DistanceUnit.values()) {
                if (unit.value.contentEquals(strVal)) {
                    return unit;
                }
            }

            return DISTANCE_UNIT_KILOMETERS;
        }

        public String toUnitString(Context cntx) {
            return cntx.getString(resourceID) + " (" + cntx.getString(resourceAbbrID) + ")";
        }

        /**
         * Factors point in both directions here: kilometers, miles and nautical miles multiply by
         * meters per unit, while feet divide by feet per meter. 1609.344f is a float literal
         * widened to double, 1609.343994140625. Example: 100 ft / 3.28084 ≈ 30.48 m.
         */
        public double valueToMeters(double value) {

            double newValue = value;
            switch (this) {
                case DISTANCE_UNIT_KILOMETERS:
                    newValue = value * 1000;
                    break;
                case DISTANCE_UNIT_MILES:
                    newValue = value * 1609.344f;
                    break;
                case DISTANCE_UNIT_FEET:
                    newValue = value / 3.2808399200439453;
                    break;
                case DISTANCE_UNIT_NAUTICAL_MILES:
                    newValue = value * 1852;
                    break;
                case DISTANCE_UNIT_METERS:
                default:
                    newValue = value;
            }

            return newValue;
        }

        /**
         * Uses units-per-meter factors throughout. 0.001f widens to about 0.0010000000475, so 1000
         * m gives about 1.0000000475 km, and 1852 m gives about 1.0000004 nautical miles.
         */
        public double valueFromMeters(double value) {

            double newValue = value;
            switch (this) {
                case DISTANCE_UNIT_KILOMETERS:
                    newValue = value * 0.001f;
                    break;
                case DISTANCE_UNIT_MILES:
                    newValue = value * 0.0006213709712028503;
                    break;
                case DISTANCE_UNIT_FEET:
                    newValue = value * 3.2808399200439453;
                    break;
                case DISTANCE_UNIT_NAUTICAL_MILES:
                    newValue = value * 0.0005399570218287408;
                    break;
                case DISTANCE_UNIT_METERS:
                default:
                    newValue = value;
            }

            return newValue;
        }
    }

    /**
     * Only meters and feet; the feet factor equals DistanceUnit's, and a feet altitude also
     * selects inches for GSD.
     */
    public enum AltitudeUnit {
        ALTITUDE_UNIT_METERS(R.string.units_meters, R.string.units_meters_abbr, "alt_meters"),
        ALTITUDE_UNIT_FEET(R.string.units_feet, R.string.units_feet_abbr, "alt_feet");

        public final int resourceID;
        public final int resourceAbbrID;
        public final String value;

        AltitudeUnit(int resourceID, int resourceAbbrID, String value) {
            this.resourceID = resourceID;
            this.resourceAbbrID = resourceAbbrID;
            this.value = value;
        }

        public static AltitudeUnit fromValue(String strVal) {
            for (AltitudeUnit unit : AltitudeUnit.values()) {
                if (unit.value.contentEquals(strVal)) {
                    return unit;
                }
            }

            return ALTITUDE_UNIT_METERS;
        }

        public static AltitudeUnit fromText(String strText, Context cntx) {
            for (AltitudeUnit unit : AltitudeUnit.values()) {
                if (unit.toUnitString(cntx).contentEquals(strText)){
                    return unit;
                }
            }

            return ALTITUDE_UNIT_METERS;
        }

        public String toUnitString(Context cntx) {
            return cntx.getString(resourceID) + " (" + cntx.getString(resourceAbbrID) + ")";
        }

        /**
         * Example: 400 ft / 3.28084 ≈ 121.92 m; meters pass through unchanged.
         */
        public double valueToMeters(double value) {

            double newValue = value;
            switch (this) {
                case ALTITUDE_UNIT_FEET:
                    newValue = value / 3.2808399200439453;
                    break;
                case ALTITUDE_UNIT_METERS:
                default:
                    newValue = value;
            }

            return newValue;
        }

        /**
         * Example: 120 m × 3.28084 ≈ 393.7 ft.
         */
        public double valueFromMeters(double value) {

            double newValue = value;
            switch (this) {
                case ALTITUDE_UNIT_FEET:
                    newValue = value * 3.2808399200439453;
                    break;
                case ALTITUDE_UNIT_METERS:
                default:
                    newValue = value;
            }

            return newValue;
        }
    }

    /**
     * Has only an abbreviation resource and no label or lookup methods; the unit in use is picked
     * by getGsdUnit.
     */
    public enum GsdUnit {
        GSD_UNIT_CENTIMETERS(R.string.units_centimeters_abbr, "gsd_centimeter"),
        GSD_UNIT_INCHES(R.string.units_inches_abbr, "gsd_inches");

        public final int resourceAbbrID;
        public final String value;

        GsdUnit(int resourceAbbrID, String value) {
            this.resourceAbbrID = resourceAbbrID;
            this.value = value;
        }


        /**
         * Example: 2.5 cm / 100 = 0.025 m, and 1 in / 39.3700981 ≈ 0.0254 m.
         */
        public double valueToMeters(double value) {

            double newValue = value;
            switch (this) {
                case GSD_UNIT_INCHES:
                    newValue = value / 39.37009811401367;
                    break;
                case GSD_UNIT_CENTIMETERS:
                    newValue = value / 100.0;
                    break;
                default:
                    newValue = value;
                    break;
            }

            return newValue;
        }

        /**
         * Example: 0.02 m gives 2 cm, or about 0.787 in.
         */
        public double valueFromMeters(double value) {

            double newValue = value;
            switch (this) {
                case GSD_UNIT_INCHES:
                    newValue = value * 39.37009811401367;
                    break;
                case GSD_UNIT_CENTIMETERS:
                    newValue = value * 100.0;
                    break;
                default:
                    newValue = value;
                    break;
            }

            return newValue;
        }
    }
}
