/*
 * Runs the in-flight monitoring screen for one mission and flight, and the navigation drawer's
 * section callback switches it between the monitor, landing and post-flight checklist fragments.
 * onCreate loads the flight and attaches it to the shared SessionManager singleton. Each onResume
 * posts a permission request on the event bus, the comm link is acquired only when a granted
 * result with that request code arrives, and onPause releases it. Event bus subscribers turn
 * subsystem state levels, low altitude and exclusion-margin modes into alarm sounds, and a
 * consumed AutoPilot restart ends the flight and selects the post-flight checklist.
 */
package com.dalvetia.goldilocks.activities;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.comm.CommLinkManager;
import com.dalvetia.goldilocks.helpers.AlertSoundPlayer;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.helpers.FlightSession;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.PermissionsHelper;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightConstants;
import com.dalvetia.goldilocks.models.control.AutoPilot;
import com.dalvetia.goldilocks.models.control.FlightParameters;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.models.status.SubsystemStates;
import com.dalvetia.goldilocks.ui.checklists.postflight.PostFlightChecklistFragment;
import com.dalvetia.goldilocks.ui.monitoring.FlightMonitorNavDrawer;
import com.dalvetia.goldilocks.ui.monitoring.FlightMonitorFragment;
import com.dalvetia.goldilocks.ui.monitoring.landing.LandingMonitorFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FlightMonitorActivity extends BaseActivity implements FlightMonitorNavDrawer.NavigationDrawerCallbacks {
    /**
     * Extra keys are prefixed with the class name, and onCreate reads them back with the same
     * constants.
     */
    private static final String INTENT_PARAM_MISSION_ID = "FlightMonitorActivity.INTENT_PARAM_MISSION_ID";
    private static final String INTENT_PARAM_FLIGHT_ID = "FlightMonitorActivity.INTENT_PARAM_FLIGHT_ID";
    private static final String HOT_START = "FlightMonitorActivity.HOT_START";

    private FlightMonitorNavDrawer navDrawer;
    private FlightRepository mission;
    private Flight flight;
    private SessionManager flightSession;
    private Fragment currentFragment;
    /**
     * Pairs the comm link acquire in startMonitoring with the release in onPause, so each acquire
     * is released at most once.
     */
    private boolean monitoringStarted;
    private AlertSoundPlayer alarmHandler;
    private PermissionsHelper permissionHelper;

    /**
     * When hotStart is true, onCreate restores the session state of the flight before the drawer
     * is set up.
     */
    public static void start(Context context, String missionId, String flightId, boolean hotStart) {
        Intent intent = new Intent(context, FlightMonitorActivity.class);
        intent.putExtra(INTENT_PARAM_MISSION_ID, missionId);
        intent.putExtra(INTENT_PARAM_FLIGHT_ID, flightId);
        intent.putExtra(HOT_START, hotStart);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logTag = "FlightMonitorActivity";

        setContentView(R.layout.activity_fly);

        if (getActionBar() != null) {
            getActionBar().hide();
        }

        flightSession = SessionManager.getInstance();

        String missionId = getIntent().getStringExtra(INTENT_PARAM_MISSION_ID);
        String flightId = getIntent().getStringExtra(INTENT_PARAM_FLIGHT_ID);
        boolean isHotStart = getIntent().getBooleanExtra(HOT_START, false);

        mission = FlightRepository.getInstance(this, missionId);
        // The flight id extra is resolved through findPageByName on the repository's session.
        flight = mission.getSession().findPageByName(flightId);
        // The mission and flight are attached to the shared session before the calibrating flag
        // and the airborne check below read it.
        flightSession.attachMission(mission, flight);
        flightSession.setCalibrating(flight.isDoNotUseDem());

        // The mission and flight ids are persisted only on a fresh creation, not a recreation from
        // saved state, and only when already airborne; the landing handler clears them with
        // FlightSession.clearCurrentSession.
        if (savedInstanceState == null && flightSession.getCommandHandler().isAirborne()) {
            FlightSession.saveCurrentMissionAndFlight(getApplicationContext(), missionId, flightId);
        }

        if (isHotStart) {
            flightSession.restoreFlight(flight);
        }

        // The drawer fragment is looked up only after setContentView has inflated the layout, then
        // bound to the drawer layout.
        navDrawer = (FlightMonitorNavDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        alarmHandler = new AlertSoundPlayer(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The helper exists only between onStart and onStop, so permission requests and results
        // are forwarded only while the activity is started; the null checks in
        // onRequestPermissionsResult and the request handler rely on this.
        permissionHelper = new PermissionsHelper(this);
        // Hardware volume keys adjust the alarm stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_ALARM);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Re-requests the permissions on every resume with code 0x2, which is the only code that
        // starts monitoring, so the comm link released in onPause is acquired again only after the
        // permissions are confirmed.
        EventBusHelper.post(new PermissionsHelper.PermissionRequest(PermissionsHelper.requiredPermissions, 0x2));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissionHelper != null) {
            permissionHelper.onPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The tint is read from isControlsEnabled at call time, so callers must call this again when
     * the flight mode changes.
     */
    public void tintButton(Button view) {
        if (isControlsEnabled()) {
            view.setBackgroundTintList(getResources().getColorStateList(R.color.orange_full));
        } else {
            view.setBackgroundTintList(getResources().getColorStateList(R.color.grey_25));
        }
    }

    /**
     * Idempotent: repeated granted results do not acquire the comm link twice.
     */
    private void startMonitoring() {
        if (!monitoringStarted) {
            monitoringStarted = true;
            //start the comm link
            CommLinkManager.getInstance().acquire();
        }
    }

    @Override
    public void onBackPressed() {
        // Back only acts while a landing or checklist fragment is current: it pops the whole back
        // stack and reselects the default drawer item. On the monitor fragment, or with no
        // fragment yet, back does nothing and super is never called, so back never closes the
        // activity.
        if (currentFragment != null && !(currentFragment instanceof FlightMonitorFragment)) {
            //handle back action, just clear the back stack
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Clearing the reference makes showSectionTitle create a fresh fragment for whatever
            // section is selected next.
            currentFragment = null;
            navDrawer.selectDefaultItem();
        }
    }

    @Override
    protected void onPause() {
        // Releases only what startMonitoring acquired, so a pause before the permissions are
        // granted does not release the link.
        if (monitoringStarted) {
            monitoringStarted = false;

            //stop the comm link when this activity is paused
            CommLinkManager.getInstance().release();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Dropping the helper makes later permission events no-ops until onStart creates a new
        // one.
        permissionHelper = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // After release, the null field makes the SubsystemStates handler skip playing.
        if (alarmHandler != null) {
            alarmHandler.release();
            alarmHandler = null;
        }

        super.onDestroy();
    }

    public FlightMonitorNavDrawer getNavDrawer() {
        return navDrawer;
    }

    /**
     * Selecting the item in the drawer is skipped when the landing fragment is already shown.
     */
    public void showLandingSection() {
        if (navDrawer != null && !(currentFragment instanceof LandingMonitorFragment)) {
            navDrawer.selectItemByResId(R.string.landing);
        }
    }

    public void showMissionControlSection() {
        if (navDrawer != null && !(currentFragment instanceof FlightMonitorFragment)) {
            navDrawer.selectItemByResId(R.string.title_section_mission_control);
        }
    }
    /**
     * The landing and checklist fragments are added to the back stack so onBackPressed can pop
     * them; the monitor fragment replaces the container without a back stack entry. A fragment is
     * created only when the current one is of a different type.
     */
    @Override
    public void showSectionTitle(int sectionTitle) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        switch (sectionTitle) {
            case R.string.landing:
                if (currentFragment == null || !(currentFragment instanceof LandingMonitorFragment)) {
                    currentFragment = LandingMonitorFragment.newInstance();
                    fragmentManager.beginTransaction().replace(R.id.container, currentFragment).addToBackStack("LandingMonitorFragment").commit();
                }
                break;

            case R.string.post_flight_checklist:
                if (currentFragment == null || !(currentFragment instanceof PostFlightChecklistFragment)) {
                    // The flight is saved with the session state before the checklist is built
                    // from the mission session id and flight id.
                    Flight flight = getFlight();
                    getMission().saveFlight(flight, flightSession);

                    currentFragment = PostFlightChecklistFragment.newInstance(getMission().getSession().getId(), getFlight().getId(), false);
                    fragmentManager.beginTransaction().replace(R.id.container, currentFragment).addToBackStack("PostFlightChecklistFragment").commit();
                }
                break;
            // Any other title, including the mission control section, shows the monitor fragment.
            default:
                if (currentFragment == null || !(currentFragment instanceof FlightMonitorFragment)) {
                    currentFragment = FlightMonitorFragment.newInstance();
                    fragmentManager.beginTransaction().replace(R.id.container, currentFragment).commit();
                }
                break;
        }
    }

    public FlightRepository getMission() {
        return mission;
    }

    public Flight getFlight() {
        return flight;
    }

    /**
     * True unless the command handler's mode blocks controls. TAKEOFF always blocks. LANDING
     * blocks unless the LandingPhase decoded from the mode code has allowRapidClimb. RAPID_CLIMB
     * blocks unless the decoded RapidClimbState has allowRapidClimb. Any other mode enables
     * controls. For example, LANDING with a phase whose allowRapidClimb is false gives false.
     */
    public boolean isControlsEnabled() {
        return flightSession.getCommandHandler().getMode() != FlightConstants.FlightMode.TAKEOFF &&
                (flightSession.getCommandHandler().getMode() != FlightConstants.FlightMode.LANDING ||
                        FlightConstants.LandingPhase.fromInt(flightSession.getCommandHandler().getModeCode()).allowRapidClimb)
                && (flightSession.getCommandHandler().getMode() != FlightConstants.FlightMode.RAPID_CLIMB ||
                FlightConstants.RapidClimbState.fromInt(flightSession.getCommandHandler().getModeCode()).allowRapidClimb);

    }

    @Subscribe
    public void onEvent(PermissionsHelper.PermissionRequest request) {
        // The field is copied to a local, so the null check and the call use the same reference
        // even if onStop clears the field in between.
        final PermissionsHelper permsHelper = permissionHelper;
        if (request != null && permsHelper != null) {
            permsHelper.requestPermissions(request);
        }
    }

    @Subscribe
    public void onEvent(PermissionsHelper.PermissionResult permResult) {
        if (permResult == null) return;

        // A granted result with any code other than 0x2 is ignored. Any denial shows a toast and
        // finishes the activity.
        if (permResult.granted) {
            //monitor telemetry only once we have all the required permissions
            if(permResult.requestCode == 0x2) {
                startMonitoring();
            }
        } else {
            GeoUtils.showToast(this, getString(R.string.grant_me_all_permissions_or_die));
            finish();
        }
    }

    @Subscribe
    public void onEvent(final SubsystemStates subsystemStateEvt) {
        if (subsystemStateEvt != null && alarmHandler != null) {
            //play an alarm sound depending on the highest subsystem state level
            switch (subsystemStateEvt.getTopLevel()) {
                case 4:
                    alarmHandler.play(AlertSoundPlayer.Alarm.ALARM4);
                    break;

                case 3:
                    alarmHandler.play(AlertSoundPlayer.Alarm.ALARM3);
                    break;

                case 2:
                    alarmHandler.play(AlertSoundPlayer.Alarm.ALARM2);
                    break;

                case 1:
                    if (subsystemStateEvt.hasUnacknowledged())
                        alarmHandler.play(AlertSoundPlayer.Alarm.ALARM1);
                    break;
            }
        }
    }

    /**
     * On a landing event, finishes the flight, saves the logs and shows the post flight checklist.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AutoPilot event){
            // Acts only when consumeRestart returns true. It logs the landing, resets the flight,
            // turns on general logging for it, clears the session persisted in onCreate, and then
            // selects the checklist item in the drawer.
            if (event == null) return;
            if(event.consumeRestart()){
                LogManager.getInstance().log(logTag, LogManager.LogCategory.UAV, "Landing event happened");
                mission.resetFlight(flight);
                LogManager.getInstance().setGeneralLogging(true,flight);
                FlightSession.clearCurrentSession(this);
                navDrawer.selectItemByResId(R.string.post_flight_checklist);
            }
    }

    //altitude and zone alarms can be raised in-flight only
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final FlightParameters event) {
        //sanity check
        if (!flightSession.getCommandHandler().isAirborne()) return;

        // The low-altitude alarm is suppressed during takeoff and landing.
        if (flightSession.getCommandHandler().getMode() != FlightConstants.FlightMode.LANDING && flightSession.getCommandHandler().getMode() != FlightConstants.FlightMode.TAKEOFF && event.getHeightResult(false).isLow()) {
            alarmHandler.play(AlertSoundPlayer.Alarm.ALARM_ALT_LOW);
        }

        // In exclusion-zone margin mode, the mode code selects the alarm: the ceiling margin
        // reuses the geofence alarm, and any other code plays nothing.
        if (flightSession.getCommandHandler().getMode() == FlightConstants.FlightMode.EXCLUSION_ZONE_MARGIN) {
            if (flightSession.getCommandHandler().getModeCode() == FlightConstants.MarginType.IN_FORBIDDEN_ZONE_MARGIN.value) {
                alarmHandler.play(AlertSoundPlayer.Alarm.ALARM_NO_FLY_ZONE_REACHED);
            } else if (flightSession.getCommandHandler().getModeCode() == FlightConstants.MarginType.IN_GEOFENCE_MARGIN.value) {
                alarmHandler.play(AlertSoundPlayer.Alarm.ALARM_GEOFENCE_REACHED);
            } else if (flightSession.getCommandHandler().getModeCode() == FlightConstants.MarginType.IN_CEILING_MARGIN.value) {
                alarmHandler.play(AlertSoundPlayer.Alarm.ALARM_GEOFENCE_REACHED);
            }
        }
    }

}
