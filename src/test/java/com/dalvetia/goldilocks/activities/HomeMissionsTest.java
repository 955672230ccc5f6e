/*
 * Seeds missions through MissionDao, starts HomeActivity and drives its mission list: the sort
 * spinner and sort order, search, the grid toggle, the create dialog, and each row's more menu for
 * edit, copy and delete. Results are read from the screen by rows(), which lays the RecyclerView
 * out at a fixed size and collects each row's text_line_1, and from the DAO. FlightRepository is
 * reset after every test.
 */
package com.dalvetia.goldilocks.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetia.goldilocks.RealTime;
import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.models.database.dao.MissionDao;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.flight.MissionSummary;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.zone.CoverZone;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.delair.delairflightdeck.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The missions list of Home: browse, create, edit, copy and delete missions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class HomeMissionsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads and writes the same database the activity uses, through the application of the current
     * test.
     */
    private final MissionDao missions = new MissionDao(app);

    @Before
    public void setUp() {
        // Must run before any activity is built, since every test starts Home.
        HomeScreen.pastFirstStart(app);
        // A device reports a spinner's selection to its listener only when it changes; Robolectric
        // by default reports every setSelection, and the list re-selects the shown sort type.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // FlightRepository.getInstance hands out a shared repository, so it is reset here and the
        // next test cannot reach this test's one.
        FlightRepository.reset();
    }

    @Test
    public void missionsAreSearchedSortedAndShownAsAGrid() throws Exception {
        // By creation time the order is alpha (3000), Charlie (2000), Bravo (1000), and the mixed
        // case shows that the name sort ignores case.
        insert("Bravo", 1000);
        insert("alpha", 3000);
        insert("Charlie", 2000);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        HomeScreen.idle();
        Toolbar toolbar = home.findViewById(R.id.home_toolbar);

        // newest first at the first start
        assertEquals(Arrays.asList("alpha", "Charlie", "Bravo"), rows(home));
        ((Spinner) toolbar.getMenu().findItem(R.id.action_sort_by).getActionView()).setSelection(1); // Name
        HomeScreen.idle();
        // Sorting by name first lists Charlie, Bravo, alpha, which is descending with case
        // ignored, and the order button then reverses it.
        assertEquals(Arrays.asList("Charlie", "Bravo", "alpha"), rows(home));
        toolbar.findViewById(R.id.action_sort_order).performClick();
        HomeScreen.idle();
        assertEquals(Arrays.asList("alpha", "Bravo", "Charlie"), rows(home));

        toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("AR", false);
        RealTime.waitUntil("search applied", () -> rows(home).size() == 1, 5000);
        assertEquals(Arrays.asList("Charlie"), rows(home));
        toolbar.getMenu().findItem(R.id.action_search).collapseActionView();
        // Collapsing the search view clears the query and brings back all three rows.
        RealTime.waitUntil("search cleared", () -> rows(home).size() == 3, 5000);

        toolbar.findViewById(R.id.action_grid_list).performClick();
        HomeScreen.idle();
        RecyclerView list = home.findViewById(R.id.missions_recycler_view);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        // Pausing the activity stores the list choices, so the grid flag and the name-ascending
        // order show again in a new Home.
        controller.pause();
        // the choices are kept for the next start
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("MissionsListFragment_KEY_CURRENT_LAYOUT", false));
        assertEquals(Arrays.asList("alpha", "Bravo", "Charlie"), rows(HomeScreen.start()));
    }

    @Test
    public void aNewMissionIsCreatedAndOpened() {
        insert("Farm", 1000);
        HomeActivity home = HomeScreen.start();

        HomeScreen.click(home.findViewById(R.id.home_container), app.getString(R.string.missions_create_btn));
        AlertDialog dialog = (AlertDialog) HomeScreen.dialogWith(app.getString(R.string.dialog_mission_title_create));
        TextView name = dialog.findViewById(R.id.dialog_create_mission_name);
        TextInputLayout nameLayout = dialog.findViewById(R.id.dialog_input_layout_create_mission_name);
        // The create button stays disabled while the name is empty.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("Farm");
        // a name already used is pointed out
        assertEquals(app.getString(R.string.warning_existing_mission_name), String.valueOf(nameLayout.getError()));
        name.setText("Farm #2");
        // "Farm #2" is not a duplicate but is still rejected with the incorrect-name warning, and
        // the button stays disabled.
        assertEquals(app.getString(R.string.warning_incorrect_name), String.valueOf(nameLayout.getError()));
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Leading and trailing spaces are dropped, since the mission is later found under the name
        // "Orchard" with its notes.
        name.setText(" Orchard ");
        ((TextView) dialog.findViewById(R.id.dialog_create_mission_notes)).setText("east slope");
        assertNull(nameLayout.getError());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreen.idle();

        Project created = missions.findMissionByNameAndNotes("Orchard", "east slope");
        // Creating a mission opens MissionPreparationActivity with the new mission's id as an
        // extra.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(MissionPreparationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(created.getId(), opened.getStringExtra("MissionPreparationActivity.INTENT_PARAM_MISSION_ID"));
    }

    @Test
    public void aMissionIsEditedCopiedAndDeleted() throws Exception {
        // The mission gets one cover zone of three points, a landing strip and two flights, and
        // only the second flight is reset. The copy must keep one item and one measurement but
        // only the first flight.
        Project farm = insert("Farm", 1000);
        FlightRepository repository = FlightRepository.getInstance(app, farm.getId());
        CoverZone field = new CoverZone();
        field.setName("Field A");
        field.addPoint(new GeoPosition(43.00, 1.00));
        field.addPoint(new GeoPosition(43.00, 1.01));
        field.addPoint(new GeoPosition(43.01, 1.01));
        repository.resolvePolygon(field);
        repository.getSession().addItem(field);
        repository.registerLandingStrip(LandingStrip.fromCenter(new GeoPosition(43.011, 1.011)));
        repository.renameFlight(repository.createFlight(), "Pass 1");
        Flight flown = repository.createFlight();
        repository.renameFlight(flown, "Pass 2");
        repository.resetFlight(flown);
        HomeActivity home = HomeScreen.start();

        more(home, "Farm", app.getString(R.string.menu_edit_details));
        AlertDialog edit = (AlertDialog) HomeScreen.dialogWith(app.getString(R.string.dialog_mission_title_edit));
        TextView name = edit.findViewById(R.id.dialog_create_mission_name);
        assertEquals("Farm", name.getText().toString());
        name.setText("Farm east");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rename is saved off the immediate call, so the test waits until the list shows the
        // new name.
        RealTime.waitUntil("renamed", () -> rows(home).contains("Farm east"), 5000);

        more(home, "Farm east", app.getString(R.string.menu_make_copy));
        RealTime.waitUntil("copied", () -> rows(home).size() == 2, 10000);
        // The copy is named after the source mission with " (1)" appended and is found through
        // listMissions to get its id.
        MissionSummary copy = summary("Farm east (1)");
        Project copied = missions.findMission(copy.getId());
        assertEquals(1, copied.getItems().size());
        assertEquals(1, copied.getMeasurements().size());
        // only the flight not flown yet is copied
        assertEquals(1, copied.getPages().size());
        assertEquals("Pass 1", copied.getPages().get(0).getName());

        more(home, "Farm east (1)", app.getString(R.string.menu_delete));
        AlertDialog confirm = (AlertDialog) HomeScreen.dialogWith(app.getString(R.string.dialog_delete_mission));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RealTime.waitUntil("deleted", () -> rows(home).size() == 1, 5000);
        assertNull(missions.findMission(copy.getId()));
        // Deleting the copy leaves the source mission with both of its flights.
        assertEquals(2, missions.findMission(farm.getId()).getPages().size());
    }

    private Project insert(String name, long date) {
        Project project = new Project(name, "");
        // Both dates are set to the same value, so the date sort sees exactly the given order.
        project.getDateCreated().setTime(date);
        project.getDateLastModified().setTime(date);
        missions.insertMission(project);
        return project;
    }

    private MissionSummary summary(String name) {
        for (MissionSummary summary : missions.listMissions()) {
            if (summary.getName().equals(name)) {
                return summary;
            }
        }
        // Fails the test and names the mission that is absent.
        throw new AssertionError("No mission " + name);
    }

    /** The mission names the list shows, top to bottom. */
    private static List<String> rows(HomeActivity home) {
        RecyclerView list = home.findViewById(R.id.missions_recycler_view);
        // Without an exact measure and layout the RecyclerView may have no child rows. At 800 by
        // 1200 the few rows these tests create all fit, so every mission is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text_line_1)).getText().toString());
        }
        return names;
    }

    /** Opens the "more" menu of the mission's row and picks the entry. */
    private void more(HomeActivity home, String mission, String entry) {
        // Lays the list out first so the mission's row exists before it is searched for.
        rows(home);
        RecyclerView list = home.findViewById(R.id.missions_recycler_view);
        View row = HomeScreen.withText(list, mission);
        // Climbs from the matching text view to the row itself, the list's direct child, because
        // the more icon is looked up inside the row.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.icon_more_actions).performClick();
        HomeScreen.pickMenuEntry(entry);
        HomeScreen.idle();
    }
}
