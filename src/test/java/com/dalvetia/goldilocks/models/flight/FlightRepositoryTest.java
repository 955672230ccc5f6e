package com.dalvetia.goldilocks.models.flight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.database.MissionsProvider;
import com.dalvetia.goldilocks.models.database.dao.MissionDao;
import com.dalvetia.goldilocks.models.database.dao.MissionElementDao;
import com.dalvetia.goldilocks.models.zone.CoverZone;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.Takeoff;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * Flight planning through the repository the preparation screens use, stored in the database and
 * read back as a reopened mission. Runs with the app's own Application, which the repository and
 * the area stores need.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class FlightRepositoryTest {

    @Test
    public void plannedFlightComesBackWithItsTakeoffLandingAndSurveyArea() {
        Context context = RuntimeEnvironment.getApplication();
        FlightRepository repository = openFarm(new GeoPosition(43.00, 1.00), new GeoPosition(43.00, 1.01),
                new GeoPosition(43.01, 1.01));
        Project session = repository.getSession();
        CoverZone field = (CoverZone) session.getItems().get(0);
        Flight flight = repository.createFlight();
        repository.renameFlight(flight, "  North pass ");
        repository.attachTakeoff(flight, Takeoff.createAt(new GeoPosition(42.999, 0.999), 90f));
        repository.attachLandingStrip(flight, LandingStrip.fromCenter(new GeoPosition(43.011, 1.011)));
        repository.attachSegment(flight, new ConnectionSegment(flight.getDroneModel(), flight,
                (CoverZone) session.findItemById(field.getId())));
        repository.updateFlight(flight);

        Project reopened = new MissionDao(context).findMission(session.getId());
        Flight stored = reopened.findPageByName(flight.getId());
        assertEquals("North pass", stored.getName());
        assertEquals(42.999, stored.getTakeoff().getCenter().getLatitude(), 1e-9);
        assertEquals(43.011, stored.getLanding().getCenter().getLatitude(), 1e-9);
        assertEquals(1, stored.getWaypoints().size());
        assertSame(reopened.findItemById(field.getId()), stored.getWaypoints().get(0).getAltitudeRule());
        // takeoff to area and area to landing
        assertEquals(2, stored.getConnections().size());

        repository.deleteFlight(flight);
        assertNull(new MissionDao(context).findMission(session.getId()).findPageByName(flight.getId()));
    }

    /**
     * Stores a mission "Farm" whose one survey area, "Field A", has these corners, and opens it in
     * a fresh repository as the preparation screen does.
     */
    public static FlightRepository openFarm(GeoPosition... corners) {
        Robolectric.setupContentProvider(MissionsProvider.class, "com.delair.delairflightdeck.MissionProvider");
        Context context = RuntimeEnvironment.getApplication();
        Project mission = new Project("Farm", "");
        new MissionDao(context).insertMission(mission);
        CoverZone field = new CoverZone();
        field.setName("Field A");
        for (GeoPosition corner : corners) {
            field.addPoint(corner);
        }
        field.setId(new MissionElementDao(context).insertElements(mission.getId(), field));
        FlightRepository.reset();
        return FlightRepository.getInstance(context, mission.getId());
    }

    /** A stored flight name more than twice the limit is cut to the limit when it is loaded. */
    @Test
    public void aFlightNameOverTwiceTheLimitIsCutInsteadOfFailing() {
        Flight flight = new Flight();
        flight.setName("Survey of the north field along the river bank, second half, 2024 run");
        flight.truncateName(32, Collections.<Flight>emptyList());
        assertTrue(flight.getName(), flight.getName().length() <= 32);
    }
}
