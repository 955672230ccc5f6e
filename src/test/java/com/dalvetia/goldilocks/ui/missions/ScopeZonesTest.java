/*
 * Exercises the zone tab of the preparation screen through PrepScreen's helpers. Zones are drawn
 * by taps on the map or imported from KML files put in Downloads, then managed from the zone
 * list's popup menu. Results are read back from three places: rows of the missions database
 * through the ZONES query, features in the map's all-polygons-fill-source, and the zone list.
 * setUp gives every test the same emptied storage, so each starts with no zones.
 */
package com.dalvetia.goldilocks.ui.missions;

import static com.dalvetia.goldilocks.ui.missions.PrepScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.delair.delairflightdeck.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Zones of a mission (jobs 20-22): drawn with the polygon editor, imported from a KML file in
 * Downloads, then selected, centred, hidden, renamed and deleted from the zone list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.dalvetia.goldilocks.TestApplication.class, qualifiers = "w1280dp-h800dp-land")
public class ScopeZonesTest {

    /**
     * Returns one row per zone in creation order (by id): name, type, vertex count and hidden
     * flag. The LEFT JOIN keeps a zone that has no vertices, counted as 0.
     */
    private static final String ZONES = "SELECT e.name, e.id_type, count(v.id), e.user_hidden FROM missions_elements e"
            + " LEFT JOIN missions_elements_vertices v ON v.id_mission_element = e.id GROUP BY e.id ORDER BY e.id";

    @Before
    public void setUp() {
        useDeviceStorage();
    }

    @Test
    public void drawnCoverZoneAndNoFlyZoneAreSavedWithTheirNamesAndPoints() {
        MissionPreparationActivity activity = openNewMission("Field A");
        View map = activity.findViewById(R.id.fly_map_view);

        // Four taps make the area a quadrilateral and three make the no-fly zone a triangle, both
        // taken from drawZone's corner list.
        drawZone(activity, R.id.mission_prep_new_scope_area, "North field", 4);
        drawZone(activity, R.id.mission_prep_new_scope_no_fly_zone, "Power line", 3);

        List<String[]> zones = query(ZONES);
        assertEquals(2, zones.size());
        // The type column reads Cover for an area and NoFly for a no-fly zone.
        assertEquals("North field|Cover|4", zones.get(0)[0] + "|" + zones.get(0)[1] + "|" + zones.get(0)[2]);
        assertEquals("Power line|NoFly|3", zones.get(1)[0] + "|" + zones.get(1)[1] + "|" + zones.get(1)[2]);
        // both are drawn on the map, and listed
        assertEquals(2, mapFeatures(activity, "all-polygons-fill-source").size());
        assertEquals(2, ((ExpandableListView) activity.findViewById(R.id.mission_prep_scope_list)).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void zoneWithTooFewPointsCannotBeSaved() {
        MissionPreparationActivity activity = openNewMission("Field A");
        activity.findViewById(R.id.mission_prep_scope_add_button).performClick();
        activity.findViewById(R.id.mission_prep_new_scope_area).performClick();
        settle();
        View map = activity.findViewById(R.id.fly_map_view);
        // Two points are not enough: the Done button stays disabled and the info text shows the
        // error.
        tap(map, 300, 200);
        tap(map, 500, 200);

        assertFalse(activity.findViewById(R.id.fragment_add_zone_button_done).isEnabled());
        assertEquals(activity.getString(R.string.error_zone_not_enough_vertices),
                ((TextView) activity.findViewById(R.id.fragment_add_zone_info_tv)).getText().toString());
        // A third point makes a triangle, enough for the editor to accept the zone.
        tap(map, 400, 400);
        assertTrue(activity.findViewById(R.id.fragment_add_zone_button_done).isEnabled());
    }

    @Test
    public void kmlPolygonsAreImportedAsAreas() throws Exception {
        // The first ring has five coordinates, the last repeating the first; the second has four,
        // closed the same way.
        putInDownloads("fields.kml", kml(
                "2.001,45.001,0 2.003,45.001,0 2.003,45.003,0 2.001,45.003,0 2.001,45.001,0",
                "2.004,45.001,0 2.006,45.001,0 2.006,45.003,0 2.004,45.001,0"));
        MissionPreparationActivity activity = openNewMission("Field A");

        importKml(activity, "fields.kml", true);

        List<String[]> zones = query(ZONES);
        assertEquals(2, zones.size());
        // The closing coordinate is not stored, so five coordinates give 4 vertices and four give
        // 3. kml() names every placemark Field, and the import numbers them Field 1 and Field 2 in
        // file order.
        assertEquals("Field 1|Cover|4", zones.get(0)[0] + "|" + zones.get(0)[1] + "|" + zones.get(0)[2]);
        assertEquals("Field 2|Cover|3", zones.get(1)[0] + "|" + zones.get(1)[1] + "|" + zones.get(1)[2]);
        // KML gives longitude first
        String[] first = query("SELECT lat, lon FROM missions_elements_vertices ORDER BY id LIMIT 1").get(0);
        assertEquals("45.001|2.001", first[0] + "|" + first[1]);
        assertEquals(2, mapFeatures(activity, "all-polygons-fill-source").size());
    }

    @Test
    public void kmlWithoutPolygonIsRefused() throws Exception {
        // A LineString is the only geometry, so the file holds no polygon to import.
        putInDownloads("track.kml", ("<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Placemark><name>Track</name><LineString><coordinates>2.0,45.0,0 2.1,45.1,0</coordinates></LineString></Placemark>"
                + "</Document></kml>").getBytes("UTF-8"));
        MissionPreparationActivity activity = openNewMission("Field A");

        importKml(activity, "track.kml", false);

        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(activity.getString(R.string.dialog_import_error_msg_no_polygons),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // Nothing is saved when the import is refused.
        assertTrue(query(ZONES).isEmpty());
    }

    @Test
    public void zoneIsCentredHiddenRenamedAndDeletedFromItsMenu() throws Exception {
        putInDownloads("fields.kml", kml(
                "2.001,45.001,0 2.003,45.001,0 2.003,45.003,0 2.001,45.003,0 2.001,45.001,0",
                "2.004,45.001,0 2.006,45.001,0 2.006,45.003,0 2.004,45.001,0"));
        MissionPreparationActivity activity = openNewMission("Field A");
        importKml(activity, "fields.kml", true);
        ExpandableListView list = activity.findViewById(R.id.mission_prep_scope_list);

        // centre: the camera goes to the first zone
        openZoneMenu(list, 0);
        pickMenuItem("Center");
        double[] target = cameraTarget(activity);
        // The first zone spans 45.001 to 45.003 and 2.001 to 2.003, so centring puts the camera at
        // (45.002, 2.002); cameraTarget gives latitude first.
        assertEquals(45.002, target[0], 1e-4);
        assertEquals(2.002, target[1], 1e-4);

        // hide: kept in the mission, gone from the map
        openZoneMenu(list, 0);
        pickMenuItem("Hide");
        // user_hidden reads 1, in text form, for the hidden zone, which stays in the mission.
        assertEquals("1", query(ZONES).get(0)[3]);
        // Only the second zone remains among the map's polygons.
        assertEquals(1, mapFeatures(activity, "all-polygons-fill-source").size());

        // edit: renamed through the zone editor
        openZoneMenu(list, 1);
        pickMenuItem("Edit");
        EditText name = activity.findViewById(R.id.fragment_add_area_name);
        name.setText("South field");
        activity.findViewById(R.id.fragment_add_zone_button_done).performClick();
        settle();
        assertEquals("South field", query(ZONES).get(1)[0]);

        // delete, after confirming
        list = activity.findViewById(R.id.mission_prep_scope_list);
        // The hidden zone is still listed at position 0, so Delete removes it and leaves the
        // renamed zone as the only row.
        openZoneMenu(list, 0);
        pickMenuItem("Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        List<String[]> zones = query(ZONES);
        assertEquals(1, zones.size());
        assertEquals("South field", zones.get(0)[0]);
    }

    /** Add, the zone type, taps on the map for the points, the name, Done. */
    private static void drawZone(MissionPreparationActivity activity, int typeRow, String name, int points) {
        activity.findViewById(R.id.mission_prep_scope_add_button).performClick();
        activity.findViewById(typeRow).performClick();
        settle();
        View map = activity.findViewById(R.id.fly_map_view);
        // Screen corners of a 200 by 200 pixel square, tapped in order, so points must be 4 or
        // fewer; 3 taps give a triangle.
        float[][] corners = {{300, 200}, {500, 200}, {500, 400}, {300, 400}};
        for (int i = 0; i < points; i++) {
            tap(map, corners[i][0], corners[i][1]);
        }
        ((EditText) activity.findViewById(R.id.fragment_add_area_name)).setText(name);
        activity.findViewById(R.id.fragment_add_zone_button_done).performClick();
        settle();
    }

    /** Taps the "more" button of the zone row (rows follow their group header). */
    private static void openZoneMenu(ExpandableListView list, int zone) {
        // The list is off screen, so it is measured and laid out at 600 by 1200 pixels before its
        // children can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1200);
        // For zone 1 this is child 2.
        list.getChildAt(1 + zone).findViewById(R.id.icon_more_actions).performClick();
        idle();
    }
}
