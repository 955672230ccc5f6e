/*
 * Round-trips missions through MissionDao and its companion DAOs on a content provider registered
 * in setUp: insert, load, edit, list, delete and copy. The first test stores zones, an offline
 * area and a landing strip, then checks where each one lands in the loaded Project. The second
 * follows a mission's summary through edits and deletion. The copy test builds a flight through
 * FlightRepository and drives HomeActivity's missions list to trigger the copy, waiting on the
 * main looper with settle. It then deletes the source to prove the copy holds its own data.
 */
package com.dalvetia.goldilocks.models.database.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetia.goldilocks.activities.HomeScreen;
import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.activities.HomeActivity;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.database.MissionsProvider;
import com.dalvetia.goldilocks.models.flight.BoundingBox;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.flight.MissionSummary;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.zone.CoverZone;
import com.dalvetia.goldilocks.models.zone.FlightPlan;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.NoFlyZone;
import com.delair.delairflightdeck.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Missions stored through the content provider and loaded back, as the missions screens do. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class MissionDaoTest {

    private Context context;
    private MissionDao missions;

    @Before
    public void setUp() {
        // Registered before any DAO is built, so every resolver call reaches the real provider.
        Robolectric.setupContentProvider(MissionsProvider.class, "com.delair.delairflightdeck.MissionProvider");
        context = RuntimeEnvironment.getApplication();
        missions = new MissionDao(context);
    }

    @After
    public void tearDown() {
        // Clears FlightRepository's shared instance so the next test does not start with the
        // mission used here.
        FlightRepository.reset();
    }

    @Test
    public void missionZonesOfflineAreaAndLandingStripsComeBackFromTheDatabase() {
        Project project = new Project("Farm", "north field");
        missions.insertMission(project);

        MissionElementDao elements = new MissionElementDao(context);
        // Three vertices form the smallest polygon; their order is checked after loading.
        CoverZone field = new CoverZone();
        field.setName("Field A");
        field.addPoint(new GeoPosition(43.00, 1.00));
        field.addPoint(new GeoPosition(43.02, 1.03));
        field.addPoint(new GeoPosition(43.01, 1.05));
        elements.insertElements(project.getId(), field);
        NoFlyZone village = new NoFlyZone();
        village.setName("Village");
        village.addPoint(new GeoPosition(43.05, 1.05));
        village.addPoint(new GeoPosition(43.05, 1.06));
        village.addPoint(new GeoPosition(43.06, 1.06));
        elements.insertElements(project.getId(), village);
        // A FlightPlan holding only bounds is stored as an element but comes back as the project's
        // settings, not as one of its items, which is why two items are expected below.
        FlightPlan offlineArea = new FlightPlan();
        offlineArea.setBounds(new BoundingBox(42.99, 43.07, 0.99, 1.07));
        elements.insertElements(project.getId(), offlineArea);
        // The strip is stored through ZoneDao rather than MissionElementDao and is read back from
        // getMeasurements.
        LandingStrip strip = LandingStrip.fromCenter(new GeoPosition(43.03, 1.02));
        strip.setName("Strip");
        strip.setHeading(270f);
        strip.setEntryCircle(LandingStrip.EntryCircle.ENTRY_CIRCLE_LEFT);
        new ZoneDao(context).insertZone(project, strip);

        Project loaded = missions.findMission(project.getId());

        assertEquals("north field", loaded.getNotes());
        // Two items: the field and the village; the offline area and the strip are found elsewhere
        // on the project.
        assertEquals(2, loaded.getItems().size());
        CoverZone loadedField = (CoverZone) loaded.getItems().get(0);
        assertEquals("Field A", loadedField.getName());
        // vertices come back in their stored order
        assertEquals(1.03, loadedField.getPoint(1).getLng(), 1e-9);
        assertEquals(1.05, loadedField.getPoint(2).getLng(), 1e-9);
        assertTrue(loaded.getItems().get(1) instanceof NoFlyZone);
        // the offline area is the project's settings, not one of its zones
        assertEquals(42.99, loaded.getSettings().getFootprint().getMinX(), 1e-9);
        // getMinX returns the first bounds value, 42.99, and the bounds come back as four points.
        assertEquals(4, loaded.getSettings().pointCount());
        LandingStrip loadedStrip = loaded.getMeasurements().get(0);
        assertEquals(270f, loadedStrip.getHeading(), 1e-6);
        assertEquals(LandingStrip.EntryCircle.ENTRY_CIRCLE_LEFT, loadedStrip.getEntryCircle());
        assertEquals(43.03, loadedStrip.getCenter().getLatitude(), 1e-9);
    }

    @Test
    public void missionListFollowsEditsAndDeletion() {
        Project project = new Project("Farm", "north field");
        missions.insertMission(project);
        // Edits name and notes by id; the list and the name-and-notes lookup below must both see
        // the new values.
        missions.updateMissionFields(project.getId(), "Farm 2", "south field");

        List<MissionSummary> list = missions.listMissions();
        assertEquals(1, list.size());
        assertEquals("Farm 2", list.get(0).getName());
        assertEquals("south field", list.get(0).getNotes());
        // No flight was created for this mission, so its count is 0.
        assertEquals(0, list.get(0).getFlightCount());
        assertEquals(project.getId(), missions.findMissionByNameAndNotes("Farm 2", "south field").getId());

        // After deletion the list is empty and the lookup by id returns null.
        missions.deleteMission(project.getId());
        assertTrue(missions.listMissions().isEmpty());
        assertNull(missions.findMission(project.getId()));
    }

    @Test
    public void copiedMissionHasItsOwnZonesLandingAndFlights() throws Exception {
        Project project = new Project("Farm", "north field");
        missions.insertMission(project);
        CoverZone field = new CoverZone();
        field.setName("Field A");
        field.addPoint(new GeoPosition(43.00, 1.00));
        field.addPoint(new GeoPosition(43.00, 1.01));
        field.addPoint(new GeoPosition(43.01, 1.01));
        // The id returned by insertElements is set on the field, so the session lookup below finds
        // it and the copy's field id can be compared with it.
        field.setId(new MissionElementDao(context).insertElements(project.getId(), field));
        // Reset before getInstance so the repository is built for this project.
        FlightRepository.reset();
        FlightRepository repository = FlightRepository.getInstance(context, project.getId());
        Flight flight = repository.createFlight();
        repository.renameFlight(flight, "North pass");
        repository.attachLandingStrip(flight, LandingStrip.fromCenter(new GeoPosition(43.011, 1.011)));
        // The segment ties the flight to the stored field, read back from the repository's
        // session.
        repository.attachSegment(flight, new ConnectionSegment(flight.getDroneModel(), flight,
                (CoverZone) repository.getSession().findItemById(field.getId())));
        // The flight is saved once, after the rename, landing strip and segment are all attached.
        repository.updateFlight(flight);

        // The user picks "Make copy" in the mission's menu on the missions list.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("tac_accepted", true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        // Any dialog shown when the home screen starts is dismissed so the click reaches the list.
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown != null) {
            shown.dismiss();
        }
        RecyclerView list = home.findViewById(R.id.missions_recycler_view);
        // The list is measured and laid out by hand at 1080 by 1920 so it creates its first row
        // view; without layout, getChildAt(0) would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).findViewById(R.id.icon_more_actions).performClick();
        HomeScreen.pickMenuEntry("Make a copy");
        settle();
        // The copy finishes later: up to 100 more settle rounds, each about 200 ms, run until a
        // second mission appears.
        for (int i = 0; i < 100 && missions.listMissions().size() < 2; i++) {
            settle();
        }
        // One more round so work posted after the new row appears also runs.
        settle();

        List<MissionSummary> all = missions.listMissions();
        assertEquals(2, all.size());
        // The list order is not relied on: the copy is whichever row lacks the source id.
        MissionSummary copySummary = all.get(0).getId().equals(project.getId()) ? all.get(1) : all.get(0);
        // The copy takes the source name with " (1)" appended.
        assertEquals("Farm (1)", copySummary.getName());
        // The source is removed: the copy keeps zones, landing and flights of its own.
        missions.deleteMission(project.getId());
        Project copy = missions.findMission(copySummary.getId());
        assertEquals("north field", copy.getNotes());
        CoverZone copiedField = (CoverZone) copy.getItems().get(0);
        // New ids for the copied field and flight show the copy made its own rows instead of
        // pointing at the source's.
        assertNotEquals(field.getId(), copiedField.getId());
        assertEquals(1.01, copiedField.getPoint(2).getLng(), 1e-9);
        assertEquals(1, copy.getPages().size());
        Flight copiedFlight = copy.getPages().get(0);
        assertEquals("North pass", copiedFlight.getName());
        assertNotEquals(flight.getId(), copiedFlight.getId());
        assertNotNull(copiedFlight.getLanding());
        assertEquals(43.011, copiedFlight.getLanding().getCenter().getLatitude(), 1e-9);
        assertEquals(1, copiedFlight.getWaypoints().size());
        // The copied waypoint's altitude rule is the copied field itself, not the deleted source
        // field.
        assertEquals(copiedField, copiedFlight.getWaypoints().get(0).getAltitudeRule());
    }

    /** Lets background work finish and runs what it posts to the main thread. */
    private static void settle() throws InterruptedException {
        // Ten rounds of a 20 ms sleep followed by a main-looper idle, so main-thread work posted
        // by background threads runs between waits.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
