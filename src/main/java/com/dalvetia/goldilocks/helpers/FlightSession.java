/*
 * Keeps the current mission and flight ids, the initiated flight id and a cache timestamp in the
 * default SharedPreferences, and uses them to resume or rebuild a flight session.
 * saveCurrentMissionAndFlight stamps the cache time that isSessionValid later checks against a
 * three-hour window; once that window has passed, refreshSession resets the stored flight through
 * FlightRepository and clears all four keys. startHotstartFlight resolves or creates a mission and
 * flight from the stored ids, then sets up the flight manager and DEM before opening the monitor
 * activity.
 */
package com.dalvetia.goldilocks.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.activities.FlightMonitorActivity;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.database.dao.FlightDao;
import com.dalvetia.goldilocks.models.database.dao.MissionDao;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.gis.DemManager;

import java.util.Date;

public class FlightSession {
    public static void saveCurrentMissionAndFlight(Context context, String missionId,
                                                   String flightId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The cache date is the save time; isSessionValid treats the session as expired three
        // hours after it.
        sharedPreferences.edit()
                .putString("pref_key_current_mission", missionId)
                .putString("pref_key_current_flight", flightId)
                .putLong("pref_key_cache_date", new Date().getTime())
                .apply();
    }

    public static void clearCurrentSession(Context context) {
        // Removes all four session keys, including the initiated flight, which
        // saveCurrentMissionAndFlight never writes.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("pref_key_current_mission")
                .remove("pref_key_current_flight")
                .remove("pref_key_initiated_flight")
                .remove("pref_key_cache_date")
                .apply();
    }

    public static void saveInitiatedFlight(Context context, String missionId, String flightId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_key_initiated_flight", flightId)
                .apply();
    }

    /**
     * Try to start the last flight or create a new one.
     *
     * @param context a context.
     */
    public static void startHotstartFlight(Context context) {
        String missionId = getCurrentMission(context);
        String flightId = getCurrentFlight(context);
        String autoMissionName = context.getString(R.string.hotstart_auto_create_mission_name);
        String autoMissionNotes = context.getString(R.string.hotstart_auto_create_mission_notes);
        MissionDao missionDao = new MissionDao(context);
        Project mission = null;
        Flight flight = null;

        // Unset ids read back as empty strings, so empty means no saved session; the flight is
        // only looked up inside a found mission, so with a stale mission id the stored flight id
        // is ignored and a new flight is created below.
        if (!missionId.equals("")) {
            mission = missionDao.findMission(missionId);
            if (mission != null && !flightId.equals(""))
                flight = mission.findPageByName(flightId);
        }
        // Falls back to an earlier auto-created mission matched on its localized name and notes,
        // so repeated hotstarts reuse one mission instead of adding a new one each time.
        if (mission == null)
            mission = missionDao.findMissionByNameAndNotes(autoMissionName, autoMissionNotes);

        if (mission == null) {
            mission = new Project(autoMissionName, autoMissionNotes);
            missionDao.insertMission(mission);
        }
        // Reached with no stored flight, a stale flight id, or a fresh mission; the flight is
        // inserted first so it has an id to pass to the activity.
        if (flight == null) {
            flight = new Flight();
            flight.setName("Auto created flight");
            new FlightDao(context).insertFlight(mission, flight);
        }

        // The flight manager and the DEM area are set up before the activity starts, which
        // receives only the two ids and the hotstart flag.
        FlightManagerProvider.initialize(mission);
        DemManager.getInstance().getDem().selectForArea(flight);

        FlightMonitorActivity.start(context, mission.getId(), flight.getId(), true);
    }

    public static boolean isCacheValid(Context context) {
        return isSessionValid(context, true);
    }

    public static boolean isSessionValid(Context context, boolean cacheCheck) {
        String missionId = getCurrentMission(context);
        String flightId = getCurrentFlight(context);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Check the cache validity by checking the cache date.
        if (cacheCheck && new Date().getTime() > sharedPreferences.getLong("pref_key_cache_date", 0L) + 3 * 60 * 60 * 1000) {
            // The window is 3 × 60 × 60 × 1000 = 10,800,000 ms; with no stored date the default 0
            // makes any current time exceed it, so a cache check fails and the session is cleared
            // here.
            refreshSession(context);
            return false;
        }

        // Cache is valid at this point if the mission and flight have
        // both been set.
        return !missionId.equals("") && !flightId.equals("");
    }

    public static void refreshSession(Context context) {
        String missionId = getCurrentMission(context);
        String flightId = getCurrentFlight(context);

        // The flight is reset only when both ids are set and the mission and flight still exist;
        // the keys are cleared afterwards in every case, so a later isSessionValid returns false.
        if (!missionId.equals("") && !flightId.equals("")) {
            MissionDao missionDao = new MissionDao(context.getApplicationContext());
            Project mission = missionDao.findMission(missionId);
            if (mission != null) {
                FlightRepository flightRepository = new FlightRepository(context, mission);
                Flight flight = flightRepository.getSession().findPageByName(flightId);
                if (flight != null)
                    flightRepository.resetFlight(flight);
            }
        }

        // Clear the mission and flight state.
        clearCurrentSession(context);
    }

    private static String getCurrentMission(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_key_current_mission", "");
    }

    public static String getCurrentFlight(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_key_current_flight", "");
    }

    public static String getInitiatedFlight(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_key_initiated_flight", "");
    }
}
