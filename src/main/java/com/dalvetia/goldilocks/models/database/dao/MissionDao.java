/*
 * Loads and saves missions as Project objects through the content provider, using the context
 * given to the constructor. findMission reads the mission row via loadMission, rebuilds its
 * elements from a join of element and vertex rows, and then attaches landing strips from ZoneDao,
 * positions from PositionStore and flights from FlightDao. The flight loader receives the
 * measurements, labels and items loaded before it, so it has to run last. listMissions builds
 * lightweight summaries whose flight counts are aggregated in the query. The update methods touch
 * only name, notes and the modification time.
 */
package com.dalvetia.goldilocks.models.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.database.MissionsProvider;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.flight.MissionSummary;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.zone.FlightPlan;
import com.dalvetia.goldilocks.models.zone.PolygonZone;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MissionDao implements MissionRepository {

    private Context context;

    public MissionDao(final Context context) {
        this.context = context;
    }

    @Override
    public Project findMission(final String missionId) {
        // When the mission row does not exist this is null and no further queries run.
        Project mission = loadMission(missionId);

        if (mission != null) {
            // Both joined tables have an id column, so each is aliased; the loop below reads
            // id_element to tell where one element's rows end.
            String[] projection = {
                    //element id is aliased to id_element
                    "missions_elements.id AS id_element",
                    "missions_elements.id_mission",
                    "missions_elements.id_type",
                    "missions_elements.name",
                    "missions_elements.is_frozen",
                    "missions_elements.user_hidden",
                    "missions_elements.id_original_element",

                    //vertex id is aliased to id_vertices
                    "missions_elements_vertices.id AS id_vertices",
                    "missions_elements_vertices.id_mission_element",
                    "missions_elements_vertices.lon",
                    "missions_elements_vertices.lat",
                    "missions_elements_vertices.height_agl",
                    "missions_elements_vertices.order_position"
            };

            // Rows are sorted by element id and then by vertex order, so all vertices of one
            // element arrive together and in drawing order; the grouping loop depends on this
            // sort.
            Cursor cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(MissionsProvider.MISSION_ELEMENT_BY_MISSION_URI, missionId),
                    projection, null, null,
                    "id_mission_element,order_position");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // previousId starts at -1 and element at null, so the first row always opens a
                    // new element.
                    long previousId = -1;
                    PolygonZone element = null;

                    // Each row is one vertex, and a new element is created whenever id_element
                    // differs from the previous row's. For example, rows with element ids 5, 5 and
                    // 7 give element 5 with two points and element 7 with one.
                    do {
                        //if we have a the first element of a new group
                        if (element == null || previousId != cursor.getLong(cursor.getColumnIndex("id_element"))) {
                            //set the new group id
                            previousId = cursor.getLong(cursor.getColumnIndex("id_element"));
                            //create the new element
                            element = MissionElementDao.createElementForType(cursor.getString(cursor.getColumnIndex("id_type")));
                            // The element is attached to the mission when its first row is seen. A
                            // FlightPlan, which createElementForType builds for the offline zone
                            // type, becomes the mission settings instead of a list item.
                            element.setId(previousId);
                            element.setName(cursor.getString(cursor.getColumnIndex("name")));
                            element.setLocked(cursor.getInt(cursor.getColumnIndex("is_frozen")) == 1);
                            element.setHidden(cursor.getInt(cursor.getColumnIndex("user_hidden")) == 1);
                            element.setGroupId(cursor.getLong(cursor.getColumnIndex("id_original_element")));

                            //add it to the mission
                            if (element instanceof FlightPlan)
                                mission.setSettings((FlightPlan) element);
                            else
                                mission.addItem(element);
                        }

                        //every row carries one vertex of the current element
                        double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                        double lng = cursor.getDouble(cursor.getColumnIndex("lon"));
                        // Altitude comes from height_agl, so each vertex keeps its height above
                        // ground.
                        double alt = cursor.getDouble(cursor.getColumnIndex("height_agl"));
                        element.addPoint(new GeoPosition(lat, lng, alt));

                    } while (cursor.moveToNext() && !cursor.isAfterLast());
                }
                cursor.close();
            }

            ZoneDao mZoneDao = new ZoneDao(context);
            // Landing strips of this mission become its measurements.
            mission.addMeasurements(mZoneDao.listZones(mission.getId()));

            PositionStore positionStore = new PositionStore(context);
            mission.addLabels(positionStore.queryPositions(mission.getId()));
            final FlightDao mFlightDAO = new FlightDao(context);
            // Flights are loaded last because FlightDao.loadFlights takes the measurements, labels
            // and items attached just above.
            mission.addPages(mFlightDAO.loadFlights(mission.getId(), mission.getMeasurements(), mission.getLabels(),mission.getItems()));
        }
        return mission;
    }

    @Override
    public void insertMission(final Project mission) {
        LogManager.getInstance().log("MissionDao", LogManager.LogCategory.NONE, "Inserting the mission " + mission.getName() + " with id " + mission.getId());
        final ContentValues values = new ContentValues();
        // The mission id comes from the caller rather than from the provider, and both dates are
        // stored as epoch milliseconds.
        values.put("id", mission.getId());
        values.put("name", mission.getName());
        values.put("user_notes", mission.getNotes());
        values.put("date_created", mission.getDateCreated().getTime());
        values.put("date_last_modified", mission.getDateLastModified().getTime());
        context.getContentResolver().insert(MissionsProvider.MISSIONS_URI, values);
    }

    @Override
    public void deleteMission(String missionId) {
        LogManager.getInstance().log("MissionDao", LogManager.LogCategory.NONE, "Deleting the mission with id " + missionId);
        context.getContentResolver().delete(Uri.withAppendedPath(MissionsProvider.MISSIONS_URI, missionId), null, null);
    }

    /**
     * Only loads the mission record without the flights and zones.
     */
    public Project loadMission(final String missionId) {
        Project mission = null;
        // Only the first row is used; the Project constructor reads from the cursor positioned on
        // it.
        final Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(MissionsProvider.MISSIONS_URI, missionId), null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mission = new Project(cursor);
            }
            cursor.close();
        }

        return mission;
    }

    public Project findMissionByNameAndNotes(String name, String notes) {
        // Scans all summaries and fully loads the first one whose name and notes both match.
        // TextUtils.equals treats two nulls as equal, so a null name matches only a null name.
        // Returns null when nothing matches.
        final List<MissionSummary> returnList = listMissions();
        for (MissionSummary mission : returnList) {
            if (TextUtils.equals(mission.getName(), name) && TextUtils.equals(mission.getNotes(), notes)) {
                return findMission(mission.getId());
            }
        }
        return null;
    }

    @Override
    public List<MissionSummary> listMissions() {
        final List<MissionSummary> returnList = new ArrayList<>();

        // Each summary gets two aggregates: total_flights counts the mission's joined flights, and
        // flown_flights counts only those whose is_flown is FLOWN_COMPLETED or FLOWN_UNCOMPLETED.
        // A mission with one completed, one uncompleted and one unflown flight yields
        // total_flights 3 and flown_flights 2.
        final Cursor cursor = context.getContentResolver().query(
                MissionsProvider.MISSIONS_DETAILS_URI,
                new String[]{
                        "missions.*",
                        "sum(case when flights.is_flown IN (" + FlightDao.FlownState.FLOWN_COMPLETED.value + "," + FlightDao.FlownState.FLOWN_UNCOMPLETED.value + ") and missions.id=flights.id_mission then 1 else 0 end) flown_flights",
                        "sum(case when missions.id=flights.id_mission then 1 else 0 end) total_flights"
                },
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    final MissionSummary mission = missionSummaryFromCursor(cursor);
                    returnList.add(mission);
                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        LogManager.getInstance().log("MissionDao", LogManager.LogCategory.NONE, "Found " + returnList.size() + " missions");
        return returnList;
    }

    @Override
    public void updateMissionFields(String id, String name, String notes) {
        final ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("user_notes", notes);
        // Every field update also stamps date_last_modified with the current time in milliseconds.
        values.put("date_last_modified", System.currentTimeMillis());
        context.getContentResolver().update(Uri.withAppendedPath(MissionsProvider.MISSIONS_URI, id), values, null, null);
    }

    @Override
    public void updateMission(Project mission) {
        // Only name and notes are written; the mission's elements, zones and flights are not
        // written by this method.
        updateMissionFields(mission.getId(), mission.getName(), mission.getNotes());
    }

    /**
     * Column names must match those produced in listMissions; getColumnIndexOrThrow throws
     * IllegalArgumentException if an aggregate alias is missing.
     */
    private MissionSummary missionSummaryFromCursor(Cursor cursor) {
        return new MissionSummary(
                cursor.getString(cursor.getColumnIndexOrThrow("id")),
                cursor.getString(cursor.getColumnIndexOrThrow("name")),
                cursor.getString(cursor.getColumnIndexOrThrow("user_notes")),
                new Date(cursor.getLong(cursor.getColumnIndexOrThrow("date_created"))),
                new Date(cursor.getLong(cursor.getColumnIndexOrThrow("date_last_modified"))),
                cursor.getInt(cursor.getColumnIndexOrThrow("total_flights")),
                cursor.getInt(cursor.getColumnIndexOrThrow("flown_flights")));
    }
}
