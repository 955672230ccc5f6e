package com.dalvetia.goldilocks.ui.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.activities.FlightMonitorActivity;
import com.dalvetia.goldilocks.activities.FlownPostFlightActivity;
import com.dalvetia.goldilocks.activities.HomeActivity;
import com.dalvetia.goldilocks.comm.CommLinkManager;
import com.dalvetia.goldilocks.helpers.FlightSession;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.helpers.UnitSettings.SpeedUnit;
import com.dalvetia.goldilocks.logupload.UploadStatus;
import com.dalvetia.goldilocks.models.msg.AbstractMsg;
import com.dalvetia.goldilocks.models.msg.AutopilotMsg;
import com.dalvetia.goldilocks.models.msg.InterMsg;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.standin.dronelink.Frame;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import java.util.List;
import com.dalvetia.goldilocks.download.DownloadExecutor;
import com.dalvetia.goldilocks.helpers.PermissionsHelper;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.database.MissionsProvider;
import com.dalvetia.goldilocks.models.database.dao.MissionDao;
import com.dalvetia.goldilocks.models.database.dao.MissionElementDao;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.session.PartCatalog;
import com.dalvetia.goldilocks.models.session.PartNumber;
import com.dalvetia.goldilocks.models.zone.CoverZone;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.standin.dronelink.DroneStandIn;
import com.delair.delairflightdeck.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The flight monitor (jobs 41-43 and 8's hot start), driven as a pilot would against the drone
 * stand-in (stubs/com/dalvetia/standin/dronelink) sending in-flight telemetry over TCP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class FlightMonitorTest {
    /** A drone surveying: waypoint mode, 100 m above its takeoff, 16 m/s airspeed, battery at 70 %. */
    private static final String FLYING = "every 300 GX 11 mode=WAYPOINTS phase=0 lat=43.001 lon=1.002 alt=250"
            + " heightAboveInit=100 sats=14 accuracy=1.2 airSpeed=16 battery=70 batteryVoltage=15.8 landingStrip=OK globalConf=OK\n"
            + "every 1000 GS 3 c2State=CONNECTED c2Battery=80 serial=GS0042\n";

    private final Context context = RuntimeEnvironment.getApplication();
    private DroneStandIn drone;
    private Flight flight;
    private Project mission;
    private ActivityController<FlightMonitorActivity> controller;
    private FlightMonitorActivity activity;

    /**
     * The comm link manager is process-wide: a manager left by an earlier test still holds that
     * test's link (and its scheduled stop), so each test starts from a new one.
     */
    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(CommLinkManager.class, "instance", null);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (drone != null) {
            drone.stop();
        }
    }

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

    // ---------------------------------------------------------------- set-up

    /** A mission with a flight over a field, the stand-in flying it, and the monitor opened on it. */
    private void open(boolean hotStart) throws Exception {
        prepareFlight();
        startMonitor(new Intent(context, FlightMonitorActivity.class)
                .putExtra("FlightMonitorActivity.INTENT_PARAM_MISSION_ID", mission.getId())
                .putExtra("FlightMonitorActivity.INTENT_PARAM_FLIGHT_ID", flight.getId())
                .putExtra("FlightMonitorActivity.HOT_START", hotStart));
    }

    /** The mission, its flight, and the stand-in flying it, with the link pointed at it. */
    private void prepareFlight() throws Exception {
        Robolectric.setupContentProvider(MissionsProvider.class, "com.delair.delairflightdeck.MissionProvider");
        mission = new Project("Farm", "");
        new MissionDao(context).insertMission(mission);
        CoverZone field = new CoverZone();
        field.setName("Field A");
        field.addPoint(new GeoPosition(43.000, 1.000));
        field.addPoint(new GeoPosition(43.000, 1.004));
        field.addPoint(new GeoPosition(43.003, 1.004));
        field.addPoint(new GeoPosition(43.003, 1.000));
        field.setId(new MissionElementDao(context).insertElements(mission.getId(), field));
        FlightRepository.reset();
        FlightRepository repository = FlightRepository.getInstance(context, mission.getId());
        flight = repository.createFlight();
        repository.attachSetupPart(flight, PartCatalog.findPartByNumber(PartNumber.UX11));
        repository.attachTakeoff(flight, Takeoff.createAt(new GeoPosition(42.9995, 0.9995), 90f));
        repository.attachLandingStrip(flight, LandingStrip.fromCenter(new GeoPosition(43.0035, 1.0045)));
        repository.attachSegment(flight, new ConnectionSegment(flight.getDroneModel(), flight,
                (CoverZone) repository.getSession().findItemById(field.getId())));
        repository.updateFlight(flight);
        FlightManagerProvider.initialize(repository.getSession());
        DownloadExecutor.buildFlightPath(repository.getSession(), flight, true);
        waitUntil("flight path built", () -> flight.getPathPoints().size() > 4, 10000);

        drone = new DroneStandIn().start(0, -1);
        drone.play(FLYING);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_key_comm_profile", 0)
                .putString("pref_key_ip", "127.0.0.1").putInt("pref_key_port", drone.tcpPort())
                .putBoolean("pref_key_use_tcp", true).putBoolean("pref_key_use_drop", false).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsHelper.requiredPermissions);
    }

    private void startMonitor(Intent intent) {
        controller = Robolectric.buildActivity(FlightMonitorActivity.class, intent).setup();
        activity = controller.get();
        idle(300);
    }

    // ---------------------------------------------------------------- helpers

    private String text(int... ids) {
        View v = activity.findViewById(ids[0]);
        for (int i = 1; i < ids.length; i++) {
            v = v.findViewById(ids[i]);
        }
        return ((TextView) v).getText().toString();
    }

    private View waitForView(int id) {
        waitUntil("view shown", () -> activity.findViewById(id) != null, 8000);
        return activity.findViewById(id);
    }

    /** A finger tap on the monitor's map at this position. */
    private void tapMap(double lat, double lon) {
        MapView map = activity.findViewById(R.id.fly_map_view);
        MapboxMap[] mapboxMap = new MapboxMap[1];
        map.getMapAsync(m -> mapboxMap[0] = m);
        idle(100);
        PointF p = mapboxMap[0].getProjection().toScreenLocation(new LatLng(lat, lon));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle(100);
    }

    private static InterMsg decode(Frame f) throws Exception {
        byte[] bytes = f.toInterFrame();
        List<AbstractMsg> msgs = InterMsg.getDecoder().parse(bytes, 0, bytes.length);
        return (InterMsg) msgs.get(0);
    }

    /** Lets real time and the main looper's clock run together, so timers and the link both progress. */
    private void idle(long ms) {
        for (long t = 0; t < ms; t += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private void waitUntil(String what, BooleanSupplier condition, long timeoutMs) {
        for (long t = 0; t < timeoutMs && !condition.getAsBoolean(); t += 50) {
            idle(50);
        }
        if (!condition.getAsBoolean() && drone != null) {
            System.out.println("DEBUG " + what + " received " + drone.received());
        }
        assertTrue("timed out waiting for: " + what, condition.getAsBoolean());
    }
}
