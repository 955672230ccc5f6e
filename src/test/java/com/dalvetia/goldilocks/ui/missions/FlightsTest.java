/*
 * Robolectric tests for a mission's flight list. Screens are opened with helpers statically
 * imported from PrepScreen, and the database is read back with SQL. They check the flights rows
 * after an add, a copy and a delete, and what the details panel stores when it is left with back.
 * They also check how a flight reset after taking some pictures is continued as a new flight
 * linked through id_parent_flight, and which activity the checklist button starts before and after
 * the flight is reset. The flight repository is reached through the mission id carried in the
 * activity's intent.
 */
package com.dalvetia.goldilocks.ui.missions;

import static com.dalvetia.goldilocks.ui.missions.PrepScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvetia.goldilocks.activities.FlownPostFlightActivity;
import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.dalvetia.goldilocks.activities.NewChecklistActivity;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.session.PartCatalog;
import com.delair.delairflightdeck.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Flights of a mission (jobs 23, 24 and 33): added, opened, copied, deleted, continued after an
 * interrupted flight, their details edited, and the way on to the checklist or the flown flight.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.dalvetia.goldilocks.TestApplication.class, qualifiers = "w1280dp-h800dp-land")
public class FlightsTest {

    @Before
    public void setUp() {
        useDeviceStorage();
    }

    @Test
    public void flightIsAddedOpenedCopiedAndDeleted() {
        MissionPreparationActivity activity = openNewMission("Field A");
        openTab(activity, 2);

        activity.findViewById(R.id.mission_prep_flight_add_btn).performClick();
        settle();
        // the new flight opens in its details panel
        assertEquals("New flight", ((TextView) activity.findViewById(R.id.fragment_add_flight_name_tv)).getText().toString());
        activity.onBackPressed();
        settle();
        // Leaving the panel stores a single flight row.
        assertEquals(1, query("SELECT id FROM flights").size());

        // The open button shows the details panel again for the stored flight.
        flightRow(activity, 0).findViewById(R.id.flight_item_btn_open).performClick();
        settle();
        assertNotNull(activity.findViewById(R.id.fragment_add_flight_name_tv));
        activity.onBackPressed();
        settle();

        flightRow(activity, 0).findViewById(R.id.flight_item_icon_more_actions).performClick();
        pickMenuItem("Make copy");
        assertEquals(2, query("SELECT id FROM flights").size());
        // The copy appears both in the table and in the list shown.
        assertEquals(2, layOut((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.mission_prep_flight_list)).getAdapter().getItemCount());

        // Row 1 is the copy; it is deleted only after the confirmation dialog's positive button.
        flightRow(activity, 1).findViewById(R.id.flight_item_icon_more_actions).performClick();
        pickMenuItem("Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, query("SELECT id FROM flights").size());
    }

    @Test
    public void detailsAreSaved() {
        MissionPreparationActivity activity = openNewMission("Field A");
        openTab(activity, 2);
        activity.findViewById(R.id.mission_prep_flight_add_btn).performClick();
        settle();

        ((EditText) activity.findViewById(R.id.fragment_add_flight_name_tv)).setText("Morning");
        ((EditText) activity.findViewById(R.id.fragment_add_flight_pilot_name_tv)).setText("jane doe");
        // drone model: the second entry of the payload list
        Spinner drones = activity.findViewById(R.id.spinner_payload);
        shadowOf(drones).getOnTouchListener().onTouch(drones, null);
        // Entry 1 of the list is stored as drone model id "2".
        drones.setSelection(1);
        settle();
        // communication-loss timeout: the dialog's spinner, then OK
        activity.findViewById(R.id.linearlayout_timeout).performClick();
        // The timeout dialog is the latest one opened, which is the one shown by the click above.
        AlertDialog timeout = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner steps = timeout.findViewById(R.id.spinner_timeout);
        steps.setSelection(1);
        settle();
        timeout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        activity.onBackPressed();
        settle();

        String[] flight = query("SELECT f.name, p.name, f.id_modeldrone, f.com_timeout FROM flights f"
                + " LEFT JOIN pilots p ON p.id = f.id_pilot").get(0);
        assertEquals("Morning", flight[0]);
        // The pilot's name is stored in upper case whatever case it was typed in.
        assertEquals("JANE DOE", flight[1]);
        assertEquals("2", flight[2]);
        // The expected timeout is the second step of the aircraft profile of part 1, the same
        // entry picked in the drone list, so no fixed number is written here.
        int secondStep = Flight.getTimeSteps(PartCatalog.getPartAt(1).getAircraftProfile()).get(1);
        assertEquals(String.valueOf(secondStep), flight[3]);
    }

    @Test
    public void interruptedFlightIsContinuedAsANewFlightWithWhatIsLeft() throws Exception {
        MissionPreparationActivity activity = openNewMission("Field A");
        planFlight(activity);
        activity.onBackPressed();
        settle();
        // the drone flew the start of the plan and landed (what the flight monitor records)
        FlightRepository repository = FlightRepository.getInstance(activity, activity.getIntent()
                .getStringExtra("MissionPreparationActivity.INTENT_PARAM_MISSION_ID"));
        Flight flown = repository.getAllFlights().get(0);
        // Six pictures are recorded before the reset, so the flight shows as uncompleted instead
        // of not started.
        repository.setPictureCount(flown, 6);
        repository.resetFlight(flown);
        // Switching to another tab and back rebuilds the flight list so the new status is shown.
        openTab(activity, 0);
        openTab(activity, 2);
        assertEquals(activity.getString(R.string.flight_uncompleted),
                ((TextView) flightRow(activity, 0).findViewById(R.id.flight_item_text_status)).getText().toString());

        flightRow(activity, 0).findViewById(R.id.flight_item_icon_more_actions).performClick();
        pickMenuItem("Continue");

        // Ordered by rowid, so the continuation is the second row and its parent is the flown
        // flight.
        List<String[]> flights = query("SELECT id, id_parent_flight FROM flights ORDER BY rowid");
        assertEquals(2, flights.size());
        assertEquals(flown.getId(), flights.get(1)[1]);
        // the new flight is open
        assertNotNull(activity.findViewById(R.id.fragment_add_flight_name_tv));
        // the flown flight's zone copies are locked: they stay out of the zone list
        activity.onBackPressed();
        settle();
        openTab(activity, 0);
        // Group 0 still holds a single zone, the original one.
        assertEquals(1, ((android.widget.ExpandableListView) activity.findViewById(R.id.mission_prep_scope_list))
                .getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void readyFlightStartsTheChecklistAndFlownFlightOpensItsReport() throws Exception {
        MissionPreparationActivity activity = openNewMission("Field A");
        planFlight(activity);
        // no elevation model here: the areas are set not to follow the terrain
        activity.findViewById(R.id.fragment_add_flight_area_details).performClick();
        settle();
        ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        activity.findViewById(R.id.do_not_use_dem_checkbox).performClick();
        activity.findViewById(R.id.done_btn).performClick();
        settle();

        activity.findViewById(R.id.fragment_add_flight_checklist_btn).performClick();
        settle();
        // The checklist button first shows a warning that starts with the no-elevation-model
        // message; OK then starts the checklist activity.
        AlertDialog withoutDem = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) withoutDem.findViewById(android.R.id.message)).getText().toString()
                .startsWith(activity.getString(R.string.message_without_dem)));
        withoutDem.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent checklist = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewChecklistActivity.class.getName(), checklist.getComponent().getClassName());

        // once flown, the same button opens the flight's report
        activity.onBackPressed();
        settle();
        FlightRepository repository = FlightRepository.getInstance(activity, activity.getIntent()
                .getStringExtra("MissionPreparationActivity.INTENT_PARAM_MISSION_ID"));
        // After resetFlight on the stored flight, the same button starts the post-flight activity.
        // The earlier started intent was already taken by getNextStartedActivity, so the next one
        // read is this new start.
        repository.resetFlight(repository.getAllFlights().get(0));
        flightRow(activity, 0).findViewById(R.id.flight_item_btn_open).performClick();
        settle();
        activity.findViewById(R.id.fragment_add_flight_checklist_btn).performClick();
        assertEquals(FlownPostFlightActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
