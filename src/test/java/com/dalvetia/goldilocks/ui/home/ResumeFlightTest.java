/*
 * Prepares an interrupted flight before each test: a mission and a flight are stored and saved as
 * the current session, and a SAF file is written to the SAF folder and bound. The first test
 * starts Home, expects the ongoing-flight screen, marks the flight finished and confirms, then
 * checks that the missions are back, the flight is stored as flown and the session cache is no
 * longer valid. The second test backdates the session past three hours and expects the missions
 * straight away with no current flight. tearDown unbinds the SAF, deletes its file and resets the
 * flight repository.
 */
package com.dalvetia.goldilocks.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.activities.HomeActivity;
import com.dalvetia.goldilocks.activities.HomeScreen;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.helpers.FlightSession;
import com.dalvetia.goldilocks.models.binding.BindingManager;
import com.dalvetia.goldilocks.models.database.dao.MissionDao;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.saf.SafRepository;
import com.delair.delairflightdeck.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;

/**
 * An interrupted flight: while its session is less than three hours old and a SAF is bound, Home
 * offers to resume it instead of showing the missions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class ResumeFlightTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written in setUp and deleted in tearDown.
     */
    private File saf;
    private Project mission;
    private Flight flight;

    @Before
    public void setUp() throws Exception {
        HomeScreen.pastFirstStart(app);
        mission = new Project("Farm", "");
        new MissionDao(app).insertMission(mission);
        flight = FlightRepository.getInstance(app, mission.getId()).createFlight();
        // The saved mission and flight IDs are the session Home checks for on start.
        FlightSession.saveCurrentMissionAndFlight(app, mission.getId(), flight.getId());
        // The file name and its system_name field match the name passed to load below.
        saf = new File(FileHelper.getSafFilesDirectory(), "UX110042.saf");
        try (FileWriter w = new FileWriter(saf)) {
            w.write("{\"version\": \"1\", \"system_name\": \"UX110042\", \"part_number\": \"UX11\", \"serial_number\": \"42\", \"access\": []}");
        }
        // The SAF is loaded by the system name written above and bound, since a bound SAF is one
        // of the conditions for Home to offer the flight.
        BindingManager.getInstance().saveSaf(SafRepository.create().load("UX110042"));
    }

    @After
    public void tearDown() {
        // the binding manager and the SAF folder outlive the test
        BindingManager.getInstance().saveSaf(null);
        saf.delete();
        // FlightRepository is reached through getInstance, so it is reset here rather than carried
        // into the next test.
        FlightRepository.reset();
    }

    @Test
    public void anInterruptedFlightIsOfferedAndCanBeMarkedFinished() {
        HomeActivity home = HomeScreen.start();
        Toolbar toolbar = home.findViewById(R.id.home_toolbar);
        View screen = home.findViewById(R.id.home_container);

        assertEquals(app.getString(R.string.ongoing_flight_detected_title), toolbar.getTitle().toString());
        HomeScreen.withText(screen, app.getString(R.string.return_to_flight));
        HomeScreen.click(screen, app.getString(R.string.mark_flight_as_finished));
        // Marking the flight finished asks for confirmation first; the positive button confirms
        // it.
        AlertDialog confirm = (AlertDialog) HomeScreen.dialogWith(app.getString(R.string.ongoing_flight_detected_confirm_complete_msg));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreen.idle();

        // the flight is closed as flown, the session forgotten, and the missions are back
        assertEquals(app.getString(R.string.home_fragment_my_missions_title), toolbar.getTitle().toString());
        // The repository is reset, and the flight's state is then read back through MissionDao.
        FlightRepository.reset();
        assertTrue(new MissionDao(app).findMission(mission.getId()).findPageByName(flight.getId()).isFlown());
        assertFalse(FlightSession.isCacheValid(app));
    }

    @Test
    public void aFlightInterruptedMoreThanThreeHoursAgoIsNotOffered() {
        // 3 × 3,600,000 ms plus 60,000 ms puts the session date 10,860,000 ms before now, one
        // minute past the three-hour limit.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("pref_key_cache_date", System.currentTimeMillis() - 3 * 3600_000L - 60_000L).commit();

        HomeActivity home = HomeScreen.start();

        assertEquals(app.getString(R.string.home_fragment_my_missions_title),
                ((Toolbar) home.findViewById(R.id.home_toolbar)).getTitle().toString());
        // The current flight comes back empty, so the stale session is no longer kept as current.
        assertEquals("", FlightSession.getCurrentFlight(app));
    }
}
