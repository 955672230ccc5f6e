package com.dalvetia.goldilocks.ui.checklists.postflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.activities.FlightMonitorActivity;
import com.dalvetia.goldilocks.activities.MissionPreparationActivity;
import com.dalvetia.goldilocks.logupload.UploadStatus;
import com.dalvetia.goldilocks.models.database.dao.FlightDao;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightLeg;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.picture.PictureFileStore;
import com.dalvetia.goldilocks.models.session.PartCatalog;
import com.dalvetia.goldilocks.models.session.PartNumber;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.ui.monitoring.MonitorTestBase;
import com.delair.delairflightdeck.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The post-flight checklist (job 43) the monitor opens when the drone stand-in touches down.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PostFlightTest extends MonitorTestBase {

    /** The picture store's folder is process-wide: pictures of an earlier test would be listed too. */
    @Before
    public void clearStoredPictures() {
        PictureFileStore.clearPictures();
    }

    /**
     * Job 43: the upload defaults follow the two settings, each for its own data: stats
     * auto-upload on and log auto-upload off mark the stats for upload and keep the logs back;
     * the pilot's "upload logs" then marks the logs. The flight quality shows the landing time
     * and the flight's duration.
     */
    @Test
    public void uploadDefaultsFollowTheSettings() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("settings_flight_stats_auto_upload", true)
                .putBoolean("settings_log_auto_upload", false).commit();
        open(false);
        land();
        // the flight quality shows the landing (the GPS time of touchdown) and the duration
        assertNotEquals(context.getString(R.string.unknown), text(R.id.text_landing));
        assertNotEquals(context.getString(R.string.unknown), text(R.id.text_duration));

        FlightLeg stored = new FlightDao(context).loadUploadStatus(flight.getId());
        assertEquals(UploadStatus.TO_BE_UPLOADED, stored.getEnd());
        assertEquals(UploadStatus.DO_NOT_UPLOAD, stored.getStart());
        // the pilot can still send the logs, not the stats already marked
        assertTrue(activity.findViewById(R.id.btn_upload_logs).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_upload_flight_stats).isEnabled());

        activity.findViewById(R.id.btn_upload_logs).performClick();
        idle(300);
        // (the uploader then finds no app log file in the test and stores DELETED; the flight keeps the mark)
        Flight marked = FlightRepository.getInstance(context, mission.getId()).getSession().findPageByName(flight.getId());
        assertEquals(UploadStatus.TO_BE_UPLOADED, marked.getLogsUploadStatus());
        assertFalse(activity.findViewById(R.id.btn_upload_logs).isEnabled());
    }

    /**
     * Job 43: a flight landed before its last waypoint can be continued: a new flight with the
     * rest of the plan is stored and mission preparation opens on it.
     */
    @Test
    public void continueFlightGoesBackToPreparation() throws Exception {
        open(false);
        drone.play("set GX 11 wp=6");
        land();
        View continueFlight = activity.findViewById(R.id.btn_continue_flight);
        assertTrue(continueFlight.isShown());

        continueFlight.performClick();
        waitUntil("preparation opened", () -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MissionPreparationActivity.class.getName(), next.getComponent().getClassName());
        String continued = next.getStringExtra("MissionPreparationActivity.INTENT_PARAM_FLIGHT_ID");
        assertNotEquals(flight.getId(), continued);
        Flight rest = FlightRepository.getInstance(context, mission.getId()).getSession().findPageByName(continued);
        assertEquals(flight.getId(), rest.getParentFlightId());
        assertFalse(rest.getWaypoints().isEmpty());
    }

    /**
     * Job 43: after the landing of a multispectral drone, its camera is calibrated from the
     * checklist: put in calibration mode and shooting, its calibration pictures are saved and
     * listed, then it is set back. The screen went off and on again before the start.
     */
    @Test
    public void calibrationPicturesListed() throws Exception {
        prepareFlight();
        FlightRepository.getInstance(context, mission.getId())
                .attachSetupPart(flight, PartCatalog.findPartByNumber(PartNumber.UX11AG));
        drone.set("ctu", "9:1").set("calibrationPictureMs", "300");
        startMonitor(new Intent(context, FlightMonitorActivity.class)
                .putExtra("FlightMonitorActivity.INTENT_PARAM_MISSION_ID", mission.getId())
                .putExtra("FlightMonitorActivity.INTENT_PARAM_FLIGHT_ID", flight.getId()));
        land();
        controller.pause().resume();
        View view = activity.findViewById(R.id.camera_calibration_view);
        assertTrue(view.isShown());
        waitUntil("camera known", () -> SessionManager.getInstance().getInputState().getSensor(9) != null, 8000);

        view.findViewById(R.id.btn_start).performClick();
        waitUntil("calibrating", () -> text(R.id.text_view_calibration_state)
                .equals(context.getString(R.string.calibration_in_progress)), 8000);
        RecyclerView carousel = view.findViewById(R.id.picture_preview_carousel);
        waitUntil("calibration pictures listed", () -> carousel.getAdapter().getItemCount() >= 2, 8000);
        view.findViewById(R.id.btn_stop).performClick();
        waitUntil("stopped", () -> text(R.id.text_view_calibration_state).isEmpty(), 8000);
        assertEquals(0f, drone.sensorChannel(9, 15), 0f);
        // saved as calibration pictures, apart from the flight's own
        assertEquals(carousel.getAdapter().getItemCount(), PictureFileStore.listPictures(true).size());
        assertTrue(PictureFileStore.listPictures(false).isEmpty());
    }

    /** The stand-in flies, then lands and stops: the monitor opens the post-flight checklist. */
    private void land() {
        waitUntil("airborne", () -> SessionManager.getInstance().getCommandHandler().isAirborne(), 8000);
        drone.play("set GX 11 mode=LANDING phase=4");
        idle(1000);
        drone.play("set GX 11 mode=STANDBY phase=READY_TO_TAKEOFF heightAboveInit=0 airSpeed=0");
        waitUntil("post-flight shown", () -> activity.findViewById(R.id.post_flight_checklist_wrapper) != null, 8000);
        idle(300);
    }
}
