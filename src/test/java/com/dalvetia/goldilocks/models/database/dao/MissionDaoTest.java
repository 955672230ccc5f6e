package com.dalvetia.goldilocks.models.database.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalvetia.goldilocks.models.NoNetworkApplication;
import com.dalvetia.goldilocks.models.database.MissionsProvider;
import com.dalvetia.goldilocks.models.flight.BoundingBox;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.flight.MissionSummary;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.zone.CoverZone;
import com.dalvetia.goldilocks.models.zone.FlightPlan;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.NoFlyZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** Missions stored through the content provider and loaded back, as the missions screens do. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NoNetworkApplication.class)
public class MissionDaoTest {

    private Context context;
    private MissionDao missions;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MissionsProvider.class, "com.delair.delairflightdeck.MissionProvider");
        context = RuntimeEnvironment.getApplication();
        missions = new MissionDao(context);
    }

    @Test
    public void missionZonesOfflineAreaAndLandingStripsComeBackFromTheDatabase() {
        Project project = new Project("Farm", "north field");
        missions.insertMission(project);

        MissionElementDao elements = new MissionElementDao(context);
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
        FlightPlan offlineArea = new FlightPlan();
        offlineArea.setBounds(new BoundingBox(42.99, 43.07, 0.99, 1.07));
        elements.insertElements(project.getId(), offlineArea);
        LandingStrip strip = LandingStrip.fromCenter(new GeoPosition(43.03, 1.02));
        strip.setName("Strip");
        strip.setHeading(270f);
        strip.setEntryCircle(LandingStrip.EntryCircle.ENTRY_CIRCLE_LEFT);
        new ZoneDao(context).insertZone(project, strip);

        Project loaded = missions.findMission(project.getId());

        assertEquals("north field", loaded.getNotes());
        assertEquals(2, loaded.getItems().size());
        CoverZone loadedField = (CoverZone) loaded.getItems().get(0);
        assertEquals("Field A", loadedField.getName());
        // vertices come back in their stored order
        assertEquals(1.03, loadedField.getPoint(1).getLng(), 1e-9);
        assertEquals(1.05, loadedField.getPoint(2).getLng(), 1e-9);
        assertTrue(loaded.getItems().get(1) instanceof NoFlyZone);
        // the offline area is the project's settings, not one of its zones
        assertEquals(42.99, loaded.getSettings().getFootprint().getMinX(), 1e-9);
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
        missions.updateMissionFields(project.getId(), "Farm 2", "south field");

        List<MissionSummary> list = missions.listMissions();
        assertEquals(1, list.size());
        assertEquals("Farm 2", list.get(0).getName());
        assertEquals("south field", list.get(0).getNotes());
        assertEquals(0, list.get(0).getFlightCount());
        assertEquals(project.getId(), missions.findMissionByNameAndNotes("Farm 2", "south field").getId());

        missions.deleteMission(project.getId());
        assertTrue(missions.listMissions().isEmpty());
        assertNull(missions.findMission(project.getId()));
    }
}
