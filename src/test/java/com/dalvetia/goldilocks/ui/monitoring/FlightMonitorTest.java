package com.dalvetia.goldilocks.ui.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import androidx.preference.PreferenceManager;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.activities.FlightMonitorActivity;
import com.dalvetia.goldilocks.activities.FlownPostFlightActivity;
import com.dalvetia.goldilocks.activities.HomeActivity;
import com.dalvetia.goldilocks.comm.CommLinkManager;
import com.dalvetia.goldilocks.comm.CommProfile;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.helpers.FlightSession;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.helpers.UnitSettings.SpeedUnit;
import com.dalvetia.goldilocks.logupload.UploadStatus;
import com.dalvetia.goldilocks.models.binding.BindingManager;
import com.dalvetia.goldilocks.models.msg.AutopilotMsg;
import com.dalvetia.goldilocks.models.msg.TurnMsg;
import com.dalvetia.goldilocks.models.saf.SafRepository;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.standin.dronelink.DroneStandIn;
import com.dalvetia.standin.dronelink.Frame;
import com.delair.delairflightdeck.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;

/**
 * The flight monitor (jobs 41-43 and 8's hot start), driven as a pilot would against the drone
 * stand-in (stubs/com/dalvetia/standin/dronelink) sending in-flight telemetry over TCP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class FlightMonitorTest extends MonitorTestBase {
    /**
     * Job 41: telemetry is shown; rapid climb, the FTS and a goto to a tapped point each reach the
     * drone.
     */
    @Test
    public void monitorAndCommand() throws Exception {
        open(false);
        SpeedUnit unit = UnitSettings.getSpeedUnit(context);
        String speed = context.getString(R.string.speed_value, unit.valueFromMetersPerSec(16f), context.getString(unit.resourceAbbrID));
        waitUntil("speed shown", () -> text(R.id.speedIndicator, R.id.text).equals(speed), 8000);

        activity.findViewById(R.id.button_rapid_climb).performClick();
        waitUntil("rapid climb sent", () -> drone.received("AP").stream().anyMatch(f -> f.number() == 14), 5000);

        activity.findViewById(R.id.button_fts).performClick();
        Dialog fts = ShadowDialog.getLatestDialog();
        fts.findViewById(R.id.btn_trigger_fts).performClick();
        waitUntil("FTS sent", () -> !drone.received("EJ").isEmpty(), 5000);

        activity.findViewById(R.id.btn_mode_goto).performClick();
        tapMap(43.002, 1.003);
        waitUntil("goto sent", () -> drone.received("AP").stream().anyMatch(f -> f.number() == 5), 5000);
        AutopilotMsg.LocationPayload target = (AutopilotMsg.LocationPayload) decode(
                drone.received("AP").stream().filter(f -> f.number() == 5).findFirst().get()).payload;
        assertEquals(43.002, target.latitude, 1e-5);
        assertEquals(1.003, target.longitude, 1e-5);
    }

    /** Job 42: the drone lands; the landing section follows it, and touching down opens post-flight. */
    @Test
    public void landingEndsTheFlight() throws Exception {
        open(false);
        waitUntil("airborne", () -> SessionManager.getInstance().getCommandHandler().isAirborne(), 8000);
        drone.play("set GX 11 mode=LANDING phase=4");
        waitUntil("landing shown", () -> activity.findViewById(R.id.landing_control_state_tv) != null
                && text(R.id.landing_control_state_tv).equals(context.getString(R.string.landing_in_progress)), 8000);
        drone.play("set GX 11 mode=STANDBY phase=READY_TO_TAKEOFF heightAboveInit=0 airSpeed=0");
        waitUntil("post-flight shown", () -> activity.findViewById(R.id.post_flight_checklist_wrapper) != null, 8000);
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_current_flight", ""));
    }

    /** Job 42, error path: the pilot aborts the landing; the drone climbs away and mission control returns. */
    @Test
    public void landingAborted() throws Exception {
        open(false);
        drone.play("on AP 8\nset GX 11 mode=WAYPOINTS phase=0\nend\nset GX 11 mode=LANDING phase=4");
        View abort = waitForView(R.id.landing_control_abort);
        waitUntil("abort possible", abort::isEnabled, 8000);
        abort.performClick();
        waitUntil("abort sent", () -> !drone.received("AP").isEmpty(), 5000);
        waitUntil("mission control back", () -> activity.findViewById(R.id.landing_control_abort) == null, 8000);
        assertNotNull(activity.findViewById(R.id.btn_mode_goto));
    }

    /**
     * Job 43: the post-flight checklist of a flown flight marks its logs and statistics for upload
     * and goes back to the missions.
     */
    @Test
    public void postFlightChecklist() throws Exception {
        prepareFlight();
        // what the monitor stored at landing (FlightRepository.saveFlight)
        flight.setDroneSerial("UX110042");
        FlightRepository.getInstance(context, mission.getId()).updateFlight(flight);
        Intent intent = new Intent(context, FlownPostFlightActivity.class)
                .putExtra("FlownPostFlightActivity.INTENT_PARAM_MISSION_ID", mission.getId())
                .putExtra("FlownPostFlightActivity.INTENT_PARAM_FLIGHT_ID", flight.getId());
        ActivityController<FlownPostFlightActivity> post = Robolectric.buildActivity(FlownPostFlightActivity.class, intent).setup();
        idle(300);
        post.get().findViewById(R.id.btn_upload_logs).performClick();
        post.get().findViewById(R.id.btn_upload_flight_stats).performClick();
        idle(300);
        Flight stored = FlightRepository.getInstance(context, mission.getId()).getSession().findPageByName(flight.getId());
        assertEquals(UploadStatus.TO_BE_UPLOADED, stored.getLogsUploadStatus());
        assertEquals(UploadStatus.TO_BE_UPLOADED, stored.getStatsUploadStatus());
        assertFalse(post.get().findViewById(R.id.btn_upload_logs).isEnabled());

        post.get().findViewById(R.id.btn_back_to_mission_list).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(post.get()).getNextStartedActivity().getComponent().getClassName());
        post.pause().stop().destroy();
    }

    /** Job 8: a flight interrupted less than three hours ago resumes straight into monitoring. */
    @Test
    public void hotStartResumesMonitoring() throws Exception {
        prepareFlight();
        FlightSession.saveCurrentMissionAndFlight(context, mission.getId(), flight.getId());
        assertTrue(FlightSession.isCacheValid(context));
        // Home's resume screen starts it from its activity
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        FlightSession.startHotstartFlight(home);
        Intent resume = shadowOf(home).getNextStartedActivity();
        assertEquals(flight.getId(), resume.getStringExtra("FlightMonitorActivity.INTENT_PARAM_FLIGHT_ID"));
        assertTrue(resume.getBooleanExtra("FlightMonitorActivity.HOT_START", false));
        startMonitor(resume);
        waitUntil("telemetry", () -> SessionManager.getInstance().getCommandHandler().isAirborne(), 8000);

        // a session saved more than three hours ago is not resumed
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("pref_key_cache_date", System.currentTimeMillis() - 4 * 3600 * 1000L).commit();
        assertFalse(FlightSession.isCacheValid(context));
    }

    /**
     * Job 41: an alarm the drone raises is listed and sounds at its level. With content=0 the GX status words
     * carry alarm bits: globalConf=1 sets bit 34, the level-3 battery alarm, so alarm 3 plays.
     */
    @Test
    public void alarmSoundsByLevel() throws Exception {
        open(false);
        waitUntil("airborne", () -> SessionManager.getInstance().getCommandHandler().isAirborne(), 8000);
        SoundPool sounds = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "alarmHandler"), "soundPool");
        // the platform reports the sound decoded (Robolectric's pool never does by itself)
        shadowOf(sounds).notifyResourceLoaded(R.raw.alarm_3, true);
        drone.play("set GX 11 content=0 globalConf=1");
        RecyclerView alarms = activity.findViewById(R.id.alarm_recycler);
        waitUntil("alarm 3 played and shown", () -> shadowOf(sounds).wasResourcePlayed(R.raw.alarm_3)
                && alarms.getAdapter().getItemCount() == 1, 8000);
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.alarm_4));
    }

    /**
     * Job 41: switching to the 3G profile in flight; commands then reach the drone over the mobile
     * link, at the SAF's 3G address and the profile's fixed ports (config.xml: the drone on 50002).
     * Switching back to Custom takes them to the custom link again.
     */
    @Test
    public void switchCommProfileInFlight() throws Exception {
        File saf = new File(FileHelper.getSafFilesDirectory(), "UX110042.saf");
        try (FileWriter w = new FileWriter(saf)) {
            w.write("{\"version\": \"1\", \"system_name\": \"UX110042\", \"part_number\": \"UX11\", \"serial_number\": \"42\","
                    + " \"access\": [{\"type\": \"3g\", \"ip_address\": \"127.0.0.1\"}]}");
        }
        BindingManager.getInstance().saveSaf(SafRepository.create().load("UX110042"));
        DroneStandIn mobile = new DroneStandIn().start(-1, 50002);
        try {
            open(false);
            waitUntil("airborne", () -> SessionManager.getInstance().getCommandHandler().isAirborne(), 8000);
            switchLinkAndClimb(R.id.radio_btn_3g, CommProfile.ProfileType.MOBILE);
            waitUntil("rapid climb sent over 3G", () -> mobile.received("AP").stream().anyMatch(f -> f.number() == 14 && f.isDrop()), 8000);

            long before = drone.received("AP").stream().filter(f -> f.number() == 14).count();
            switchLinkAndClimb(R.id.radio_btn_custom, CommProfile.ProfileType.CUSTOM);
            waitUntil("rapid climb sent over the custom link",
                    () -> drone.received("AP").stream().filter(f -> f.number() == 14).count() > before, 8000);
        } finally {
            mobile.stop();
            BindingManager.getInstance().saveSaf(null);
            saf.delete();
        }
    }

    /**
     * Picks a profile in the comm-type panel and applies it (Change is enabled, as the profile is
     * not the active one), then asks for a rapid climb over the new link.
     */
    private void switchLinkAndClimb(int radio, CommProfile.ProfileType profile) {
        activity.findViewById(R.id.radio_link_view).performClick();
        activity.findViewById(radio).performClick();
        assertTrue(activity.findViewById(R.id.btn_change).isEnabled());
        activity.findViewById(R.id.btn_change).performClick();
        assertEquals(profile, CommLinkManager.getInstance().getProfile());
        idle(300);
        activity.findViewById(R.id.button_rapid_climb).performClick();
    }

    /** Job 41: the pilot moves the landing strip in flight and uploads it; the drone holds the new landing. */
    @Test
    public void editLandingInFlight() throws Exception {
        open(false);
        waitUntil("airborne", () -> SessionManager.getInstance().getCommandHandler().isAirborne(), 8000);
        activity.findViewById(R.id.edit_menu_fab).performClick();
        tapMap(43.0025, 1.0035);
        activity.findViewById(R.id.btn_upload).performClick();
        waitUntil("landing sent", () -> drone.received("AT").stream().anyMatch(f -> f.number() == 3), 5000);
        Frame sent = drone.received("AT").stream().filter(f -> f.number() == 3).findFirst().get();
        LandingStrip landing = LandingStrip.fromMessage((TurnMsg) decode(sent), SessionManager.getInstance().getAircraftProfile());
        assertEquals(43.0025, landing.getCenter().getLatitude(), 1e-5);
        assertEquals(1.0035, landing.getCenter().getLongitude(), 1e-5);
    }

    /**
     * Job 41, error path: drone and station fall silent; after LinkStatus's 5 s watchdogs the
     * banner reports the ground link lost and the radio link turns yellow.
     */
    @Test
    public void linkLostShown() throws Exception {
        open(false);
        // The station's watchdog is armed by its GS messages (LinkStatus.onMessage), which the
        // stand-in sends once a second while the first GX may make the drone airborne before any;
        // the station answering its version request shows one got through.
        waitUntil("airborne, station heard", () -> SessionManager.getInstance().getCommandHandler().isAirborne()
                && SessionManager.getInstance().getStorage().getStationVersion().hasValue(), 8000);
        TextView banner = activity.findViewById(R.id.com_warning_banner);
        View radioLink = activity.findViewById(R.id.radio_link_view);
        int yellow = ContextCompat.getColor(context, R.color.yellow_full);
        assertFalse(banner.getText().toString().equals(context.getString(R.string.warning_ground_wifi_weak_signal)));
        drone.set("silent", "true");
        waitUntil("link lost shown", () -> banner.getVisibility() == View.VISIBLE
                && banner.getText().toString().equals(context.getString(R.string.warning_ground_wifi_weak_signal))
                && radioLink.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) radioLink.getBackground()).getColor() == yellow, 15000);
    }
}
