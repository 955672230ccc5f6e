package com.dalvetia.goldilocks.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.database.dao.MissionDao;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.FlightRepositoryTest;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.zone.CoverZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Flight path core: a survey area and the flight's image settings give back-and-forth flight lines
 * over the area, built in the background as the preparation screens ask for it and stored with
 * the flight.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class BuildFlightPathTaskTest {

    private final CountDownLatch built = new CountDownLatch(1);

    /** The end-of-build event the map and flight screens wait for. */
    @Subscribe
    public void onBuild(FlightPathBuildEvent event) {
        if (event.building) {
            built.countDown();
        }
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        FlightRepository.reset();
    }

    @Test
    public void surveyAreaGivesFlightLinesOverItThatAreStoredWithTheFlight() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // About 560 m by 570 m
        FlightRepository repository = FlightRepositoryTest.openFarm(new GeoPosition(43.000, 1.000),
                new GeoPosition(43.000, 1.007), new GeoPosition(43.005, 1.007), new GeoPosition(43.005, 1.000));
        Project session = repository.getSession();
        Flight flight = repository.createFlight();
        repository.attachSegment(flight, new ConnectionSegment(flight.getDroneModel(), flight,
                (CoverZone) session.getItems().get(0)));
        EventBus.getDefault().register(this);

        DownloadExecutor.buildFlightPath(session, flight, true);
        assertTrue("the build never finished", built.await(20, TimeUnit.SECONDS));

        List<GeoPoint> path = flight.getWaypoints().get(0).getSegments();
        // two waypoints per flight line, several lines to cover the area
        assertTrue(path.size() >= 4);
        assertEquals(0, path.size() % 2);
        // Lines run along the flight bearing (wind 0: east-west), equally spaced, the outer ones
        // within half a spacing of the area's edges; each crosses the whole area and ends at most
        // the margin and one 10 m sampling step beyond it.
        double spacing = path.get(2).getLat() - path.get(0).getLat();
        assertTrue(Math.abs(path.get(0).getLat() - 43.000) <= spacing / 2);
        assertTrue(Math.abs(path.get(path.size() - 1).getLat() - 43.005) <= spacing / 2);
        double slack = (flight.getGridSettings().getMargin() + 10) / (111319.49 * Math.cos(Math.toRadians(43)));
        for (int i = 0; i < path.size(); i += 2) {
            GeoPoint west = path.get(i).getLng() < path.get(i + 1).getLng() ? path.get(i) : path.get(i + 1);
            GeoPoint east = west == path.get(i) ? path.get(i + 1) : path.get(i);
            assertEquals(west.getLat(), east.getLat(), 1e-6);
            if (i > 0) {
                assertEquals(spacing, path.get(i).getLat() - path.get(i - 2).getLat(), 1e-6);
            }
            assertTrue(west.getLng() < 1.000 && west.getLng() > 1.000 - slack);
            assertTrue(east.getLng() > 1.007 && east.getLng() < 1.007 + slack);
        }

        Flight stored = new MissionDao(context).findMission(session.getId()).findPageByName(flight.getId());
        List<GeoPoint> storedPath = stored.getWaypoints().get(0).getSegments();
        assertEquals(path.size(), storedPath.size());
        assertEquals(path.get(path.size() - 1).getLng(), storedPath.get(path.size() - 1).getLng(), 1e-9);
    }
}
