package com.dalvetia.goldilocks.ui.checklists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.PreferenceManager;

import com.dalvetia.goldilocks.RealTime;
import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.activities.FlightMonitorActivity;
import com.dalvetia.goldilocks.activities.NewChecklistActivity;
import com.dalvetia.goldilocks.download.DownloadExecutor;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.binding.BindingManager;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.connection.WaypointList;
import com.dalvetia.goldilocks.models.database.MissionsProvider;
import com.dalvetia.goldilocks.models.database.dao.MissionDao;
import com.dalvetia.goldilocks.models.database.dao.MissionElementDao;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.GeoPoint;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.msg.AbstractMsg;
import com.dalvetia.goldilocks.models.msg.InterMsg;
import com.dalvetia.goldilocks.models.msg.PositionMsg;
import com.dalvetia.goldilocks.models.msg.WaypointMsg;
import com.dalvetia.goldilocks.models.msg.ZonesMessage;
import com.dalvetia.goldilocks.models.session.PartCatalog;
import com.dalvetia.goldilocks.models.session.PartNumber;
import com.dalvetia.goldilocks.models.zone.CoverZone;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.PreflightViewModel;
import com.dalvetia.goldilocks.ui.missions.PrepScreen;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus;
import com.dalvetia.standin.dronelink.DroneStandIn;
import com.dalvetia.standin.dronelink.Frame;
import com.delair.delairflightdeck.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The pre-flight checklist of a planned flight (jobs 34-40), driven as a pilot would against the
 * drone stand-in (stubs/com/dalvetia/standin/dronelink) playing preflight.drone: the link goes
 * through the custom profile's host and port, over TCP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class PreflightChecklistTest {
    private static final String SCRIPT = "stubs/com/dalvetia/standin/dronelink/preflight.drone";

    private final Context context = RuntimeEnvironment.getApplication();
    private DroneStandIn drone;
    private Flight flight;
    private CoverZone field;
    private ActivityController<NewChecklistActivity> controller;
    /** The stand-in's UDP port, none by default; the SAF's access list. */
    private int udpPort = -1;
    private String safAccess = "[]";
    private NewChecklistActivity activity;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (drone != null) {
            drone.stop();
        }
        // the SAF folder may be shared with the next test class (FileHelper caches its base folder)
        new File(FileHelper.getSafFilesDirectory(), "UX110042.saf").delete();
        FlightManagerProvider.initialize(null);
        FlightRepository.reset();
    }

    // ---------------------------------------------------------------- jobs

    /** Job 34: the tablet's battery and alarm volume are shown; the six mechanical items are ticked. */
    @Test
    public void deviceAndMechanicalChecks() throws Exception {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        open(PartNumber.UX11, true);

        View battery = activity.findViewById(R.id.item_battery_state);
        assertEquals("80%", line2(battery));
        assertEquals("100%", line2(activity.findViewById(R.id.item_sound_state)));
        assertEquals(ChecklistStatus.OK, stepStatus(0));

        showPage(1);
        int[] items = {R.id.checkbox_item_prop_holder, R.id.checkbox_item_pitot_tube, R.id.checkbox_item_wings,
                R.id.checkbox_item_clean, R.id.checkbox_item_battery, R.id.checkbox_item_power_up_uav};
        for (int id : items) {
            assertEquals(ChecklistStatus.NEUTRAL, stepStatus(1));
            activity.findViewById(id).performClick();
        }
        assertEquals(ChecklistStatus.OK, stepStatus(1));
    }

    /**
     * Job 35: the pilot picks the custom profile, types the stand-in's address, binds to the drone
     * of the selected SAF and sends a flight code; the link (here with the DropMsg framing the
     * custom profile starts with) carries it all.
     */
    @Test
    public void connectBindAndSendFlightCode() throws Exception {
        open(PartNumber.UX11, false);
        showPage(2);
        clickRadio("Custom");
        EditText ip = activity.findViewById(R.id.network_settings_custom_ip_edit_text);
        ip.setText("127.0.0.1");
        activity.findViewById(R.id.network_settings_custom_ip_btn).performClick();
        EditText port = activity.findViewById(R.id.network_settings_custom_port_edit_text);
        port.setText(String.valueOf(drone.tcpPort()));
        activity.findViewById(R.id.network_settings_custom_port_btn).performClick();
        // TCP (UDP needs the drone on another host: both ends use the same port), and the relay framing
        ((android.widget.Spinner) activity.findViewById(R.id.network_settings_custom_protocol_spinner)).setSelection(0);
        ((android.widget.Spinner) activity.findViewById(R.id.network_settings_custom_encoder_spinner)).setSelection(0);
        idle(300);
        assertEquals("UX110042", text(R.id.tv_uav_selected));

        bind();
        assertEquals(context.getString(R.string.checklist_binding_uav_bound), text(R.id.tv_uav_bind_state));
        assertTrue(drone.received("MB").get(0).isDrop());
        assertEquals("UX110042", drone.safName());

        ((EditText) activity.findViewById(R.id.flight_code_tv)).setText("FC-2024-17");
        idle(100);
        activity.findViewById(R.id.send_btn).performClick();
        waitUntil("flight code acknowledged",
                () -> activity.findViewById(R.id.state_image_view).getVisibility() == View.VISIBLE, 5000);
        assertEquals("FC-2024-17", drone.flightCode());
        // binding and the station's version (GS-200) both answered
        waitUntil("communication step OK", () -> stepStatus(2) == ChecklistStatus.OK, 5000);
    }

    /** Job 35, error path: an emptied port field is not saved, and the screen stays up. */
    @Test
    public void emptiedPortIsNotSaved() throws Exception {
        open(PartNumber.UX11, false);
        showPage(2);
        clickRadio("Custom");
        int stored = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_key_port", 0);
        ((EditText) activity.findViewById(R.id.network_settings_custom_port_edit_text)).setText("");
        activity.findViewById(R.id.network_settings_custom_port_btn).performClick();
        assertEquals(stored, PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_key_port", 0));
    }

    /**
     * Job 35 on the mobile profile: no ground station, so no SAF exchange; the drone is reached at
     * its SAF's 3G address over UDP, in relay (DropMsg) frames, on the profile's ports.
     */
    @Test
    public void mobileProfileBindsOverUdp() throws Exception {
        udpPort = context.getResources().getInteger(R.integer.comm_3g_port_dest);
        safAccess = "[{\"type\":\"3g\",\"ip_address\":\"127.0.0.1\"}]";
        open(PartNumber.UX11, false);
        showPage(2);
        clickRadio("3G");
        bind();
        assertTrue(drone.received("MA").isEmpty());
        for (Frame f : drone.received("MB")) {
            assertTrue(f.isDrop());
        }
        assertEquals("BOUND", drone.bindingState());
    }

    /** Job 35, error path: the station refuses a SAF that is not its drone's. */
    @Test
    public void stationRefusesAnotherDronesSaf() throws Exception {
        open(PartNumber.UX11, true);
        drone.set("safName", "UX119999");
        showPage(2);
        activity.findViewById(R.id.btn_bind).performClick();
        waitUntil("station error shown", () -> text(R.id.tv_ongoing_binding).contains(
                context.getString(R.string.binding_station_error_rejected)), 8000);
        assertEquals(ChecklistStatus.ERROR, stepStatus(2));
        assertTrue(drone.received("MB").stream().noneMatch(f -> f.number() == 3));
    }

    /**
     * Job 36: the autocheck rows come from the drone's status; the magnetometer, reported as not
     * calibrated, is calibrated from its row and then shows OK.
     */
    @Test
    public void autocheckAndMagnetometerCalibration() throws Exception {
        open(PartNumber.UX11, true);
        showPage(3);
        activity.findViewById(R.id.view_autopilot_global).performClick();
        waitUntil("GPS row", () -> line2(activity.findViewById(R.id.view_autopilot_gps)).contains("14"), 5000);
        waitUntil("autopilot version", () -> line2(activity.findViewById(R.id.view_autopilot_version)).equals("V6.1.4.9"), 5000);
        assertEquals("UX110042", text(R.id.view_uav_id));
        waitUntil("storage row", () -> line2(activity.findViewById(R.id.view_ctu_disk_space)).contains("24.5"), 5000);
        assertEquals(context.getString(R.string.checklist_autocheck_wait_gps) + " " + context.getString(R.string.keep_uav_steady),
                line2(activity.findViewById(R.id.view_autopilot_magnetometer)));
        assertEquals(ChecklistStatus.NEUTRAL, stepStatus(3));

        activity.findViewById(R.id.view_autopilot_magnetometer).performClick();
        idle(200);
        DialogFragment calibration = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("mcf_d");
        View dialog = calibration.getDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.master_cal_btn_init).performClick();
        waitUntil("calibration done", () -> ((TextView) dialog.findViewById(R.id.master_cal_tv_info)).getText()
                .toString().equals(context.getString(R.string.calibration_successful)), 8000);
        dialog.findViewById(R.id.master_cal_close_btn).performClick();
        waitUntil("magnetometer row OK", () -> activity.findViewById(R.id.view_autopilot_magnetometer)
                .findViewById(R.id.checklist_item_line2).getVisibility() == View.GONE, 5000);
        waitUntil("autocheck step OK", () -> stepStatus(3) == ChecklistStatus.OK, 5000);
    }

    /** Job 37: a multispectral drone's camera is put in calibration mode, shoots, and is set back. */
    @Test
    public void cameraCalibration() throws Exception {
        open(PartNumber.UX11AG, true);
        drone.set("ctu", "9:1");
        assertEquals(context.getString(R.string.checklist_camera_calibration_title), pageTitle(4));
        showPage(4);
        View view = activity.findViewById(R.id.camera_calibration_view);
        waitUntil("camera known", () -> drone.received("PC").size() >= 3, 8000);
        view.findViewById(R.id.btn_start).performClick();
        waitUntil("calibrating", () -> text(R.id.text_view_calibration_state)
                .equals(context.getString(R.string.calibration_in_progress)), 8000);
        assertEquals(1f, drone.sensorChannel(9, 15), 0f);
        assertEquals(2f, drone.controllerChannel(1, 1), 0f);

        view.findViewById(R.id.btn_stop).performClick();
        waitUntil("stopped", () -> text(R.id.text_view_calibration_state).isEmpty(), 8000);
        assertEquals(0f, drone.sensorChannel(9, 15), 0f);
        assertEquals(1f, drone.controllerChannel(1, 1), 0f);
        view.findViewById(R.id.checkbox_item_calibration_done).performClick();
        assertEquals(ChecklistStatus.OK, stepStatus(4));
    }

    /**
     * Job 38: the bound drone receives the flight plan; the frames it got decode to the flight's
     * takeoff, survey zone and waypoints.
     */
    @Test
    public void uploadFlightPlan() throws Exception {
        open(PartNumber.UX11, true);
        bindAndUpload();
        waitUntil("uploaded", () -> text(R.id.upload_msg).equals(context.getString(R.string.upload_wp_success)), 20000);
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.upload_progress_bar)).getProgress());
        assertEquals(ChecklistStatus.OK, stepStatus(4));

        GeoPosition takeoff = Takeoff.createFromMessage((PositionMsg) decode(drone.received("TO").get(0))).getCenter();
        assertEquals(flight.getTakeoff().getCenter().getLatitude(), takeoff.getLatitude(), 1e-6);
        assertEquals(flight.getTakeoff().getCenter().getLongitude(), takeoff.getLongitude(), 1e-6);
        ZonesMessage.ZonesPayload zone = (ZonesMessage.ZonesPayload) decode(drone.received("PA").get(0)).payload;
        assertEquals(field.pointCount(), zone.pointCount);
        for (int i = 0; i < field.pointCount(); i++) {
            assertEquals(field.getPoint(i).getLat(), zone.points.get(i).getLat(), 1e-6);
            assertEquals(field.getPoint(i).getLng(), zone.points.get(i).getLng(), 1e-6);
        }
        List<WaypointMsg.GeoPoint> waypoints = new ArrayList<>();
        for (Frame f : drone.received("WP")) {
            waypoints.addAll(((WaypointMsg.PointList) decode(f).payload).points);
        }
        // the flown points of the flight path, in order
        List<GeoPoint> path = new ArrayList<>(flight.getPathPoints());
        path.removeIf(p -> p.getMode() == WaypointList.FlightPointType.CONNECTION_EXT_VISIBLE_NOT_FLOWN);
        assertTrue(path.size() > 4);
        assertEquals(path.size(), waypoints.size());
        for (int i = 0; i < path.size(); i++) {
            assertEquals(path.get(i).getLat(), waypoints.get(i).lat, 1e-6);
            assertEquals(path.get(i).getLng(), waypoints.get(i).lon, 1e-6);
        }
    }

    /** Job 38, error path: a part of the plan the drone does not acknowledge holds the upload there. */
    @Test
    public void unacknowledgedUploadDoesNotComplete() throws Exception {
        open(PartNumber.UX11, true);
        drone.set("noAck", "PA");
        bindAndUpload();
        waitUntil("zone sent again", () -> drone.received("PA").size() >= 3, 10000);
        assertTrue(drone.received("FP").isEmpty());
        assertFalse(text(R.id.upload_msg).equals(context.getString(R.string.upload_wp_success)));
        assertEquals(ChecklistStatus.NEUTRAL, stepStatus(4));
    }

    /**
     * Error path: when the drone falls silent the plan page stops offering its position; once it
     * speaks again the link reconnects and the position comes back.
     */
    @Test
    public void linkLostAndRecovered() throws Exception {
        open(PartNumber.UX11, true);
        showPage(4);
        View dronePosition = activity.findViewById(R.id.layout_btn_uav_position);
        waitUntil("drone position offered", dronePosition::isEnabled, 5000);
        drone.set("silent", "true");
        waitUntil("link lost", () -> !dronePosition.isEnabled(), 10000);
        drone.set("silent", null);
        waitUntil("link back", dronePosition::isEnabled, 10000);
    }

    /** Error path: a frame with a bad checksum is dropped, and the frames after it still count. */
    @Test
    public void badFrameIsIgnored() throws Exception {
        open(PartNumber.UX11, true);
        showPage(3);
        activity.findViewById(R.id.view_autopilot_global).performClick();
        View battery = activity.findViewById(R.id.view_autopilot_battery);
        waitUntil("battery row", () -> line2(battery).contains("16.4"), 5000);
        drone.play("stop GX 11\ngarble GX 11 mode=STANDBY phase=READY_TO_TAKEOFF sats=14 batteryVoltage=9.5 batteryCharge=ERROR");
        idle(1000);
        assertTrue(line2(battery).contains("16.4"));
        drone.play("send GX 11 mode=STANDBY phase=READY_TO_TAKEOFF sats=14 batteryVoltage=15.1");
        // the voltage, a float, with one decimal and its unit
        waitUntil("next frame shown", () -> line2(battery).startsWith("Battery: 15.1 V"), 5000);
    }

    /** Job 39: the pitot test follows the airspeed the drone reports; a trim change reaches its parameters. */
    @Test
    public void pitotTestAndTrim() throws Exception {
        open(PartNumber.UX11, true);
        showPage(5);
        drone.play("set GX 11 airSpeed=11");
        ProgressBar pitot = activity.findViewById(R.id.checklist_pitot_progress_bar);
        waitUntil("pitot airspeed", () -> pitot.getProgress() == 11, 5000);
        activity.findViewById(R.id.elevons_moved).performClick();
        activity.findViewById(R.id.elevons_default).performClick();
        waitUntil("final checks OK", () -> stepStatus(5) == ChecklistStatus.OK, 5000);

        activity.findViewById(R.id.checklist_trim_button).performClick();
        idle(200);
        android.app.Dialog trim = ShadowDialog.getLatestDialog();
        waitUntil("trims read", () -> drone.received("PR").stream().filter(f -> f.number() == 1).count() >= 2, 5000);
        idle(500);
        trim.findViewById(R.id.btn_trim_elevon_left_up).performClick();
        waitUntil("trim written", () -> drone.param(3) != null && Math.abs(drone.param(3) - 0.04f) < 1e-4, 5000);
    }

    /**
     * Job 40: the wing serials the drone reports when ready are stored with the flight; blocking
     * errors shown, FTS test, abort while the motor waits, then the drone airborne hands over to
     * the flight monitor.
     */
    @Test
    public void takeoff() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("settings_fts_test", true).commit();
        open(PartNumber.UX11, true);
        // preflight.drone gives the wing serials 1101 and 1102
        waitUntil("wing serials stored", () -> String.join(" ", PrepScreen.query(
                "SELECT uav_left_wing_serial, uav_right_wing_serial FROM flights WHERE id = ?", flight.getId()).get(0))
                .equals("1101 1102"), 5000);
        showPage(6);
        drone.play("set GX 11 noGnssFixAtTakeoff=ERROR outOfTakeoffArea=ERROR");
        waitUntil("blocking errors", () -> activity.findViewById(R.id.view_blocking_error).getVisibility() == View.VISIBLE, 5000);
        assertEquals(context.getString(R.string.checklist_takeoff_error_gnss) + "\n"
                + context.getString(R.string.checklist_takeoff_error_takeoff_distance), text(R.id.tv_blocking_error));
        assertEquals(ChecklistStatus.ERROR, stepStatus(6));

        activity.findViewById(R.id.button_fts).performClick();
        android.app.Dialog fts = ShadowDialog.getLatestDialog();
        fts.findViewById(R.id.btn_trigger_fts).performClick();
        waitUntil("FTS test answered", () -> !fts.isShowing(), 5000);
        assertEquals(1, drone.received("EJ").size());

        drone.play("set GX 11 noGnssFixAtTakeoff=OK outOfTakeoffArea=OK mode=TAKEOFF phase=WAIT_MOTOR_ON");
        View abort = activity.findViewById(R.id.checklist_abort_takeoff_button);
        waitUntil("abort possible", abort::isEnabled, 5000);
        assertEquals(View.GONE, activity.findViewById(R.id.view_blocking_error).getVisibility());
        abort.performClick();
        waitUntil("abort sent three times", () -> drone.received("TO").stream().filter(f -> f.number() == 3).count() == 3, 5000);
        waitUntil("aborted", () -> !abort.isEnabled(), 5000);

        drone.play("set GX 11 mode=TAKEOFF phase=INITIAL_CLIMB");
        waitUntil("flight monitor", activity::isFinishing, 5000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlightMonitorActivity.class.getName(), next.getComponent().getClassName());
    }

    // ---------------------------------------------------------------- set-up

    /**
     * A mission with a survey area and a flight over it (takeoff, landing, path built as the
     * preparation screen builds it), a SAF for the stand-in's drone, and the checklist opened on
     * that flight. With {@code linkReady} the custom profile already points at the stand-in.
     */
    private void open(PartNumber part, boolean linkReady) throws Exception {
        Robolectric.setupContentProvider(MissionsProvider.class, "com.delair.delairflightdeck.MissionProvider");
        Project mission = new Project("Farm", "");
        new MissionDao(context).insertMission(mission);
        field = new CoverZone();
        field.setName("Field A");
        field.addPoint(new GeoPosition(43.000, 1.000));
        field.addPoint(new GeoPosition(43.000, 1.004));
        field.addPoint(new GeoPosition(43.003, 1.004));
        field.addPoint(new GeoPosition(43.003, 1.000));
        field.setId(new MissionElementDao(context).insertElements(mission.getId(), field));
        FlightRepository.reset();
        FlightRepository repository = FlightRepository.getInstance(context, mission.getId());
        flight = repository.createFlight();
        // flown without an elevation model, as the pilot chose when preparing it
        flight.setDoNotUseDem(true);
        repository.attachSetupPart(flight, PartCatalog.findPartByNumber(part));
        repository.attachTakeoff(flight, Takeoff.createAt(new GeoPosition(42.9995, 0.9995), 90f));
        repository.attachLandingStrip(flight, LandingStrip.fromCenter(new GeoPosition(43.0035, 1.0045)));
        repository.attachSegment(flight, new ConnectionSegment(flight.getDroneModel(), flight,
                (CoverZone) repository.getSession().findItemById(field.getId())));
        repository.updateFlight(flight);
        // the mission preparation screen, where "checklist" is pressed, holds the mission
        FlightManagerProvider.initialize(repository.getSession());
        DownloadExecutor.buildFlightPath(repository.getSession(), flight, true);
        waitUntil("flight path built", () -> flight.getPathPoints().size() > 4, 10000);

        try (FileWriter w = new FileWriter(new File(FileHelper.getSafFilesDirectory(), "UX110042.saf"))) {
            w.write("{\"version\":\"1\",\"creation_author\":\"pilot\",\"creation_date\":\"2024-01-01\","
                    + "\"description\":\"Survey drone of the north farm team, spring season\",\"system_usage\":\"survey\","
                    + "\"system_name\":\"UX110042\",\"part_number\":\"" + part.name() + "\",\"serial_number\":\"42\",\"access\":" + safAccess + "}");
        }
        drone = new DroneStandIn().start(0, udpPort);
        drone.playFile(SCRIPT);
        if (linkReady) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_key_comm_profile", 0)
                    .putString("pref_key_ip", "127.0.0.1").putInt("pref_key_port", drone.tcpPort())
                    .putBoolean("pref_key_use_tcp", true).putBoolean("pref_key_use_drop", false).commit();
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("settings_flight_code", true).commit();
        // BindingManager and its scheduler are process-wide and subscribe to the event bus once;
        // TestApplication gives each test a new bus, so they subscribe to this one.
        BindingManager bindings = BindingManager.getInstance();
        for (Object subscriber : new Object[]{bindings, ReflectionHelpers.getField(bindings, "scheduler")}) {
            if (!EventBus.getDefault().isRegistered(subscriber)) {
                EventBus.getDefault().register(subscriber);
            }
        }

        Intent intent = new Intent(context, NewChecklistActivity.class)
                .putExtra("NewChecklistActivity.INTENT_PARAM_MISSION_ID", mission.getId())
                .putExtra("NewChecklistActivity.INTENT_PARAM_FLIGHT_ID", flight.getId());
        controller = Robolectric.buildActivity(NewChecklistActivity.class, intent).setup();
        activity = controller.get();
        idle(300);
    }

    /** Presses Bind on the communication page and waits for the drone to report the binding done. */
    private void bind() throws Exception {
        activity.findViewById(R.id.btn_bind).performClick();
        waitUntil("bound", () -> text(R.id.tv_ongoing_binding).equals(context.getString(R.string.checklist_binding_success)), 10000);
    }

    // ---------------------------------------------------------------- helpers

    /** Binds on the communication page, then presses Upload on the flight-plan page (frames counted from there). */
    private void bindAndUpload() throws Exception {
        showPage(2);
        bind();
        showPage(4);
        waitUntil("upload ready", () -> activity.findViewById(R.id.upload_btn).getVisibility() == View.VISIBLE, 5000);
        drone.clearReceived();
        activity.findViewById(R.id.upload_btn).performClick();
    }

    private static InterMsg decode(Frame f) throws Exception {
        byte[] bytes = f.toInterFrame();
        List<AbstractMsg> msgs = InterMsg.getDecoder().parse(bytes, 0, bytes.length);
        assertEquals(1, msgs.size());
        return (InterMsg) msgs.get(0);
    }

    private void clickRadio(String label) {
        android.widget.RadioGroup group = activity.findViewById(R.id.checklist_communication_set_up_radiogroup);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((TextView) group.getChildAt(i)).getText().toString().equals(label)) {
                group.getChildAt(i).performClick();
                idle(200);
                return;
            }
        }
        fail("no profile " + label);
    }

    private void showPage(int page) {
        activity.getViewPager().setCurrentItem(page);
        idle(300);
    }

    private String pageTitle(int page) {
        return activity.getViewPager().getAdapter().getPageTitle(page).toString();
    }

    private ChecklistStatus stepStatus(int page) {
        shadowOf(Looper.getMainLooper()).idle();
        return ViewModelProviders.of(activity).get(PreflightViewModel.class).getSteps().get(page).getResultLiveData().getValue();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String line2(View row) {
        return ((TextView) row.findViewById(R.id.checklist_item_line2)).getText().toString();
    }

    private void idle(long ms) {
        RealTime.idle(ms);
    }

    private void waitUntil(String what, BooleanSupplier condition, long timeoutMs) {
        RealTime.waitUntil(what, condition, timeoutMs);
    }
}
