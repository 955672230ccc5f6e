/*
 * Checks the three-hour expiry of a saved mission and flight pair. Each test saves a session
 * through FlightSession, may backdate it with saveDate, and then asks whether it is still valid.
 * The expired case also checks that nothing is left to resume.
 */
package com.dalvetia.goldilocks.models.session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.dalvetia.goldilocks.helpers.FlightSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

/**
 * The saved flight session that Home offers to resume: valid for 3 hours after it was saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FlightSessionTest {

    private static final long HOUR = 60 * 60 * 1000L;

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aSavedFlightCanBeResumedWithinThreeHours() {
        FlightSession.saveCurrentMissionAndFlight(context, "mission-1", "flight-1");
        assertTrue(FlightSession.isCacheValid(context));

        // The session is now 3 h minus 60,000 ms old, which is 2 h 59 min and one minute inside
        // the limit.
        saveDate(new Date().getTime() - 3 * HOUR + 60 * 1000L);
        assertTrue(FlightSession.isCacheValid(context));
    }

    @Test
    public void anOlderSessionIsExpiredAndCleared() {
        FlightSession.saveCurrentMissionAndFlight(context, "mission-1", "flight-1");
        // This is 10,860,000 ms ago, one minute past the 3 h limit.
        saveDate(new Date().getTime() - 3 * HOUR - 60 * 1000L);

        assertFalse(FlightSession.isCacheValid(context));
        // Expiry clears the stored mission and flight, so no resume is offered afterwards.
        assertFalse(FlightSession.isSessionValid(context, false));
    }

    @Test
    public void aSessionWithoutFlightIsNotResumable() {
        // An empty flight id is enough to make a freshly saved session non-resumable.
        FlightSession.saveCurrentMissionAndFlight(context, "mission-1", "");
        assertFalse(FlightSession.isCacheValid(context));
    }

    /**
     * Replaces the stored save time with the given epoch milliseconds. apply() updates the
     * in-memory preferences at once, so the next check sees the new value.
     */
    private void saveDate(long millis) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("pref_key_cache_date", millis).apply();
    }
}
