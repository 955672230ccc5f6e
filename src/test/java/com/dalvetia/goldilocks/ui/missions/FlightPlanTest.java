/*
 * Robolectric tests that drive the preparation screen of a mission opened with openNewMission,
 * through helpers statically imported from PrepScreen, then check what was stored by running SQL
 * on the app's tables. query returns rows as string arrays, so numbers are either parsed before
 * they are compared or compared as their stored text. Wheels are moved with a synthetic swipe that
 * is then confirmed in the value dialog that follows it, and map placements are taps at fixed
 * screen pixels. useDeviceStorage runs before each test, ahead of any screen being opened.
 */
package com.dalvetia.goldilocks.ui.missions;

import static com.dalvetia.goldilocks.ui.missions.PrepScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.delair.delairflightdeck.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

/**
 * The plan of a flight (jobs 25-28): its survey areas and their settings with the flight path
 * built from them, its takeoff, its landing strip and its geofence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.dalvetia.goldilocks.TestApplication.class, qualifiers = "w1280dp-h800dp-land")
public class FlightPlanTest {

    @Before
    public void setUp() {
        useDeviceStorage();
    }

    @Test
    public void areaSettingsAreSavedAndTheFlightPathIsBuiltOnTheMap() throws Exception {
        MissionPreparationActivity activity = openNewMission("Field A");
        selectArea(activity);
        // Exactly one area is in the selected list after selectArea.
        assertEquals(1, layOut((RecyclerView) activity.findViewById(R.id.selected_areas_recyclerview)).getAdapter().getItemCount());
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Read before the wheels move so the stored change can be measured against it.
        String[] before = query("SELECT height_agl, side_overlap FROM flights").get(0);
        // Moving the GSD wheel forward by 2 items must raise the stored height, which is asserted
        // at the end.
        drag(activity.findViewById(R.id.flight_path_settings_wheel_gsd), 2);
        // Moving back by 5 items lowers the stored side overlap by exactly 5; for example a stored
        // 60 becomes 55.
        drag(activity.findViewById(R.id.flight_path_settings_wheel_side_overlap), -5);
        activity.findViewById(R.id.done_btn).performClick();
        settle();
        // the path over the area is on the map
        assertFalse(mapFeatures(activity, "flight-path-line-source").isEmpty());
        // the details panel stores the flight when it is left
        activity.onBackPressed();
        settle();

        // Leaving the panel stores a single component row for the one selected area.
        assertEquals(1, query("SELECT id FROM flights_components").size());
        String[] after = query("SELECT height_agl, side_overlap FROM flights").get(0);
        assertTrue(Double.parseDouble(after[0]) > Double.parseDouble(before[0]));
        assertEquals(Integer.parseInt(before[1]) - 5, Integer.parseInt(after[1]));
    }

    @Test
    public void takeoffIsPlacedOnTheMapThenAtTheTabletPosition() throws Exception {
        MissionPreparationActivity activity = openNewMission("Field A");
        // Tab 2 is the Flights tab.
        openTab(activity, 2);
        activity.findViewById(R.id.mission_prep_flight_add_btn).performClick();
        settle();
        activity.findViewById(R.id.fragment_add_flight_add_takeoff).performClick();
        settle();
        View map = activity.findViewById(R.id.fly_map_view);

        // The tapped point lies south of the equator, which tells it apart from the GPS fix set
        // next, at latitude 0.0005.
        tap(map, 460, 600);
        String[] placed = query("SELECT lat, lon FROM take_offs").get(0);
        assertTrue(Double.parseDouble(placed[0]) < 0);
        // the tablet's GPS fix moves it there
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(0.0005);
        here.setLongitude(0.0007);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        settle();
        // Moves the takeoff to the last fix, 0.0005, 0.0007.
        activity.findViewById(R.id.btn_tablet_position).performClick();
        // heading no longer follows the wind
        activity.findViewById(R.id.linked_to_wind_switch).performClick();
        activity.findViewById(R.id.add_takeoff_button_done).performClick();
        settle();

        // wind_link is stored as "0" after the switch is toggled.
        String[] takeoff = query("SELECT lat, lon, wind_link FROM take_offs").get(0);
        assertEquals(0.0005, Double.parseDouble(takeoff[0]), 1e-9);
        assertEquals(0.0007, Double.parseDouble(takeoff[1]), 1e-9);
        assertEquals("0", takeoff[2]);
        // Done returns to the flight's details, where the takeoff details row is shown.
        assertTrue(activity.findViewById(R.id.fragment_add_flight_takeoff_details).isShown());
    }

    @Test
    public void landingStripIsCreatedThenChosenForAnotherFlightWithItsSettings() throws Exception {
        MissionPreparationActivity activity = openNewMission("Field A");
        // The first flight, with its landing strip, is planned and then stored by going back.
        planFlight(activity);
        activity.onBackPressed();
        settle();

        activity.findViewById(R.id.mission_prep_flight_add_btn).performClick();
        settle();
        activity.findViewById(R.id.fragment_add_flight_select_landing).performClick();
        settle();
        // the strip of the first flight is offered
        android.widget.ListView strips = layOut((android.widget.ListView) activity.findViewById(R.id.select_landing_list));
        // Only the first flight's strip is offered for the new flight.
        assertEquals(1, strips.getAdapter().getCount());
        strips.getChildAt(0).findViewById(R.id.mission_prep_landing_group_item_root_view).performClick();
        settle();
        activity.findViewById(R.id.select_landing_next_button).performClick();
        settle();
        activity.findViewById(R.id.landing_entry_circle_left_button).performClick();
        activity.findViewById(R.id.select_landing_settings_button_done).performClick();
        settle();
        activity.onBackPressed();
        settle();

        // A single landing row means the strip is shared, not copied; both flights point at it,
        // with -1 counted as having no strip.
        List<String[]> landings = query("SELECT name, entry_circle FROM landings");
        assertEquals(1, landings.size());
        assertEquals(2, query("SELECT id FROM flights WHERE id_landing IS NOT NULL AND id_landing != -1").size());
        // the left entry circle (the right one is the default)
        assertEquals("0", landings.get(0)[1]);
    }

    @Test
    public void geofenceIsSavedAsACircleWithHeightThenAsAPolygon() throws Exception {
        MissionPreparationActivity activity = openNewMission("Field A");
        planFlight(activity);

        activity.findViewById(R.id.fragment_add_flight_geofence_details).performClick();
        settle();
        // Height limit on with 120, then the width limit on as a circle.
        activity.findViewById(R.id.geofence_height_switch).performClick();
        ((EditText) activity.findViewById(R.id.geofence_height_input)).setText("120");
        activity.findViewById(R.id.geofence_width_switch).performClick();
        activity.findViewById(R.id.geofence_radio_circle).performClick();
        // below the 0.5 km minimum: the bound is shown as it is
        ((EditText) activity.findViewById(R.id.geofence_radius)).setText("0.2");
        // The error text gives the allowed bounds as 0.5 and 10.0 km.
        assertEquals("The radius must be from 0.5 to 10.0 km.", String.valueOf(((com.google.android.material.textfield.TextInputLayout)
                activity.findViewById(R.id.geofence_radius_input_layout)).getError()));
        ((EditText) activity.findViewById(R.id.geofence_radius)).setText("2");
        activity.findViewById(R.id.fragment_mission_prep_geofence_button_done).performClick();
        settle();
        String[] fence = query("SELECT is_area_enabled, is_height_enabled, is_circle, radius, height FROM flight_geofence").get(0);
        // The fields read in order: area on, height on, a circle, a radius of 2000 and a height of
        // 120.
        assertEquals("1|1|1|2000|120", String.join("|", fence));

        activity.findViewById(R.id.fragment_add_flight_geofence_details).performClick();
        settle();
        // Switching the same geofence to a polygon, placed by tapping four corners of a 600 by 600
        // px square.
        activity.findViewById(R.id.geofence_radio_polygon).performClick();
        settle();
        View map = activity.findViewById(R.id.fly_map_view);
        tap(map, 200, 100);
        tap(map, 800, 100);
        tap(map, 800, 700);
        tap(map, 200, 700);
        activity.findViewById(R.id.fragment_mission_prep_geofence_button_done).performClick();
        settle();
        // The row is updated in place, and the four taps give four vertex rows.
        assertEquals("0", query("SELECT is_circle FROM flight_geofence").get(0)[0]);
        assertEquals(4, query("SELECT id FROM flight_geofence_vertices").size());
    }

    /** The radius field shows a decimal comma in French, and a radius typed that way is kept. */
    @Test
    public void aGeofenceRadiusTypedWithADecimalCommaIsKept() throws Exception {
        // The default locale is saved and restored in the finally block, so later tests run in the
        // locale they started with.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            MissionPreparationActivity activity = openNewMission("Field A");
            planFlight(activity);
            activity.findViewById(R.id.fragment_add_flight_geofence_details).performClick();
            settle();
            activity.findViewById(R.id.geofence_width_switch).performClick();
            activity.findViewById(R.id.geofence_radio_circle).performClick();
            ((EditText) activity.findViewById(R.id.geofence_radius)).setText("2,5");
            activity.findViewById(R.id.fragment_mission_prep_geofence_button_done).performClick();
            settle();
            assertEquals("2500", query("SELECT radius FROM flight_geofence").get(0)[0]);
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Drags a wheel by a number of items (positive: the following ones come in). */
    private static void drag(View wheel, int items) {
        // One wheel item is 48 dp in pixels; at a density of 2 a step is 96 px, so dragging by 2
        // items releases the finger at x = 500 - 192 = 308.
        float step = 48 * wheel.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        // No move events are sent between the down and the up, which are 200 ms apart.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 10, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 500 - items * step, 10, 0));
        settle();
        // a wheel stopped by hand offers to type the value, showing the dragged one: OK keeps it
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }
}
