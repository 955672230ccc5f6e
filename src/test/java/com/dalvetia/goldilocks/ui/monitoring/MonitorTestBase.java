/*
 * Builds the shared fixture for the in-flight monitor tests. prepareFlight inserts a mission and a
 * rectangular field, builds a flight with part, takeoff, landing strip and connection segment in
 * FlightRepository, and waits for its path. It then starts a DroneStandIn playing FLYING and
 * points the link preferences at it. open adds startMonitor, which launches FlightMonitorActivity
 * with the mission and flight ids. Tests that call prepareFlight alone launch their own activity.
 * tearDown stops whatever was started, and the waiting helpers hand off to RealTime.
 */
package com.dalvetia.goldilocks.ui.monitoring;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dalvetia.goldilocks.RealTime;
import com.dalvetia.goldilocks.activities.FlightMonitorActivity;
import com.dalvetia.goldilocks.models.msg.AbstractMsg;
import com.dalvetia.goldilocks.models.msg.InterMsg;
import com.dalvetia.standin.dronelink.Frame;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Set-up shared by the in-flight screen tests: a mission with a flight over a field, the drone
 * stand-in (stubs/com/dalvetia/standin/dronelink) flying it over TCP, and the monitor opened on it.
 */
public abstract class MonitorTestBase {
    /** A drone surveying: waypoint mode, 100 m above its takeoff, 16 m/s airspeed, battery at 70 %. */
    protected static final String FLYING = "every 300 GX 11 mode=WAYPOINTS phase=0 lat=43.001 lon=1.002 alt=250"
            + " heightAboveInit=100 sats=14 accuracy=1.2 airSpeed=16 battery=70 batteryVoltage=15.8 landingStrip=OK globalConf=OK\n"
            + "every 1000 GS 3 c2State=CONNECTED c2Battery=80 serial=GS0042\n";

    /**
     * The fields below stay null until prepareFlight and startMonitor fill them; subclasses read
     * them directly.
     */
    protected final Context context = RuntimeEnvironment.getApplication();
    protected DroneStandIn drone;
    protected Flight flight;
    protected Project mission;
    protected ActivityController<FlightMonitorActivity> controller;
    protected FlightMonitorActivity activity;

    /**
     * Each part is checked for null because a test may set only some of them: postFlightChecklist
     * runs prepareFlight but never startMonitor, so controller is null while the drone runs.
     */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (drone != null) {
            drone.stop();
        }
    }

    // ---------------------------------------------------------------- set-up

    /** A mission with a flight over a field, the stand-in flying it, and the monitor opened on it. */
    protected void open(boolean hotStart) throws Exception {
        prepareFlight();
        startMonitor(new Intent(context, FlightMonitorActivity.class)
                .putExtra("FlightMonitorActivity.INTENT_PARAM_MISSION_ID", mission.getId())
                .putExtra("FlightMonitorActivity.INTENT_PARAM_FLIGHT_ID", flight.getId())
                .putExtra("FlightMonitorActivity.HOT_START", hotStart));
    }

    /** The mission, its flight, and the stand-in flying it, with the link pointed at it. */
    protected void prepareFlight() throws Exception {
        // Registers MissionsProvider under its authority before the DAO inserts below.
        Robolectric.setupContentProvider(MissionsProvider.class, "com.delair.delairflightdeck.MissionProvider");
        mission = new Project("Farm", "");
        new MissionDao(context).insertMission(mission);
        CoverZone field = new CoverZone();
        field.setName("Field A");
        // The field spans 43.000–43.003 N and 1.000–1.004 E. The takeoff at 42.9995, 0.9995 lies
        // just outside its south-west corner, and the landing strip at 43.0035, 1.0045 just
        // outside its north-east corner.
        field.addPoint(new GeoPosition(43.000, 1.000));
        field.addPoint(new GeoPosition(43.000, 1.004));
        field.addPoint(new GeoPosition(43.003, 1.004));
        field.addPoint(new GeoPosition(43.003, 1.000));
        // The stored id is set back on the field so findItemById can find it in the session when
        // the segment is built.
        field.setId(new MissionElementDao(context).insertElements(mission.getId(), field));
        // Clears the shared repository before getInstance, since every test in the process builds
        // a new mission.
        FlightRepository.reset();
        FlightRepository repository = FlightRepository.getInstance(context, mission.getId());
        flight = repository.createFlight();
        repository.attachSetupPart(flight, PartCatalog.findPartByNumber(PartNumber.UX11));
        repository.attachTakeoff(flight, Takeoff.createAt(new GeoPosition(42.9995, 0.9995), 90f));
        repository.attachLandingStrip(flight, LandingStrip.fromCenter(new GeoPosition(43.0035, 1.0045)));
        repository.attachSegment(flight, new ConnectionSegment(flight.getDroneModel(), flight,
                (CoverZone) repository.getSession().findItemById(field.getId())));
        // Persists the flight once every part is attached.
        repository.updateFlight(flight);
        FlightManagerProvider.initialize(repository.getSession());
        DownloadExecutor.buildFlightPath(repository.getSession(), flight, true);
        // The path is awaited, not assumed: the check needs more than four points and gives up
        // after 10 s.
        waitUntil("flight path built", () -> flight.getPathPoints().size() > 4, 10000);

        // Starts after the flight exists and before the preferences, because tcpPort() supplies
        // pref_key_port.
        drone = new DroneStandIn().start(0, -1);
        drone.play(FLYING);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_key_comm_profile", 0)
                .putString("pref_key_ip", "127.0.0.1").putInt("pref_key_port", drone.tcpPort())
                .putBoolean("pref_key_use_tcp", true).putBoolean("pref_key_use_drop", false).commit();
        // Grants PermissionsHelper's list up front so the activity finds the permissions already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsHelper.requiredPermissions);
    }

    protected void startMonitor(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, and idle(300) then
        // lets its first posted work run.
        controller = Robolectric.buildActivity(FlightMonitorActivity.class, intent).setup();
        activity = controller.get();
        idle(300);
    }

    // ---------------------------------------------------------------- helpers

    protected String text(int... ids) {
        // Each id after the first is looked up inside the previous view. For example,
        // text(R.id.speedIndicator, R.id.text) reads the text child of the speed indicator. A
        // missing id throws NullPointerException; a view that is not a TextView throws
        // ClassCastException.
        View v = activity.findViewById(ids[0]);
        for (int i = 1; i < ids.length; i++) {
            v = v.findViewById(ids[i]);
        }
        return ((TextView) v).getText().toString();
    }

    protected View waitForView(int id) {
        // Waits up to 8 s for the id to appear, then looks it up again to return it.
        waitUntil("view shown", () -> activity.findViewById(id) != null, 8000);
        return activity.findViewById(id);
    }

    /** A finger tap on the monitor's map at this position. */
    protected void tapMap(double lat, double lon) {
        MapView map = activity.findViewById(R.id.fly_map_view);
        // A one-slot array lets the callback store the map; idle(100) gives the callback time to
        // run before the map is read.
        MapboxMap[] mapboxMap = new MapboxMap[1];
        map.getMapAsync(m -> mapboxMap[0] = m);
        idle(100);
        // Projects the position to screen pixels. DOWN at 0 ms and UP at 50 ms on the same point
        // make a tap rather than a drag.
        PointF p = mapboxMap[0].getProjection().toScreenLocation(new LatLng(lat, lon));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle(100);
    }

    /**
     * Rebuilds the frame's bytes and parses them, keeping only the first message; the cast expects
     * it to be an InterMsg.
     */
    protected static InterMsg decode(Frame f) throws Exception {
        byte[] bytes = f.toInterFrame();
        List<AbstractMsg> msgs = InterMsg.getDecoder().parse(bytes, 0, bytes.length);
        return (InterMsg) msgs.get(0);
    }

    protected void idle(long ms) {
        RealTime.idle(ms);
    }

    protected void waitUntil(String what, BooleanSupplier condition, long timeoutMs) {
        RealTime.waitUntil(what, condition, timeoutMs);
    }
}
