/*
 * Runs the pre-flight checklist for one flight of a mission as a tabbed pager of steps, with both
 * ids passed in the starting Intent. onCreate loads the mission and attaches it and the flight to
 * a session manager. It then builds a view model whose steps supply the pages and whose per-step
 * status LiveData sets each tab's status. The checklist ends in one of two ways. Backing out from
 * the first page or the toolbar arrow restores general logging. An AutoPilot event reporting
 * airborne logs flight settings and hands over to the flight monitor.
 */
package com.dalvetia.goldilocks.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.comm.CommLinkManager;
import com.dalvetia.goldilocks.helpers.ApiLevelCheck;
import com.dalvetia.goldilocks.helpers.FlightSession;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.UsageTracker;
import com.dalvetia.goldilocks.models.binding.BindingManager;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.maintenance.StationRepository;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.models.control.AutoPilot;
import com.dalvetia.goldilocks.receivers.ConnectionChangeReceiver;
import com.dalvetia.goldilocks.ui.DummyFragment;
import com.dalvetia.goldilocks.ui.checklists.CheckListToolbar;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.PreflightStep;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.PreflightViewModel;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.PreflightViewModelFactory;
import com.dalvetia.goldilocks.ui.dialogs.EnableGpsDialog;
import com.dalvetia.goldilocks.ui.viewpagers.SlidingTabLayout;
import com.dalvetia.goldilocks.ui.viewpagers.ViewPager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewChecklistActivity extends BaseActivity {
    private static final String INTENT_PARAM_MISSION_ID = "NewChecklistActivity.INTENT_PARAM_MISSION_ID";
    private static final String INTENT_PARAM_FLIGHT_ID = "NewChecklistActivity.INTENT_PARAM_FLIGHT_ID";

    private SessionManager missionManager;
    private FlightRepository mission;
    private Flight flight;
    private String missionId;
    private ViewPager viewPager;

    /**
     * Both ids must be set, because onCreate reads them back from these extras to look up the
     * mission and the flight.
     */
    public static void start(Context context, String missionId, String flightId) {
        Intent starter = new Intent(context, NewChecklistActivity.class);
        starter.putExtra(INTENT_PARAM_MISSION_ID, missionId);
        starter.putExtra(INTENT_PARAM_FLIGHT_ID, flightId);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else so the base onResume logs under this tag.
        logTag = "NewChecklistActivity";
        setContentView(R.layout.activity_new_checklist);

        missionId = getIntent().getStringExtra(INTENT_PARAM_MISSION_ID);
        String flightId = getIntent().getStringExtra(INTENT_PARAM_FLIGHT_ID);

        mission = FlightRepository.getInstance(this, missionId);
        // The flight id is looked up as a page name in the mission's session, and the result must
        // be found because flight is dereferenced throughout.
        flight = mission.getSession().findPageByName(flightId);
        missionManager = SessionManager.create(getApplicationContext());

        missionManager.attachMission(mission, flight);

        // Turns general logging off and ties it to this flight. Only stopTracking, reached through
        // finishChecklist, turns it back on; openFlightMonitor does not call it.
        LogManager.getInstance().setGeneralLogging(false, flight);

        FlightSession.saveInitiatedFlight(this, missionId, flightId);

        CheckListToolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar, missionManager);

        // ViewModelProviders keeps one view model per activity across configuration changes. The
        // factory is used only when none exists yet, so its dependencies come from the first
        // onCreate.
        PreflightViewModel viewModel = ViewModelProviders.of(this,
                new PreflightViewModelFactory(
                        getApplication(),
                        missionManager,
                        flight,
                        mission,
                        BindingManager.getInstance())).get(PreflightViewModel.class);

        // Page count, titles and fragments all come from the view model's step list.
        ChecklistPagerAdapter pagerAdapter = new ChecklistPagerAdapter(getSupportFragmentManager(), viewModel);


        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);

        final FloatingActionButton floating_btn_next = findViewById(R.id.floating_btn_next);
        floating_btn_next.setOnClickListener(this::onNextClicked);

        SlidingTabLayout mSlidingTabLayout = findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setTabResources(R.layout.tab_viewpager_checklist_layout, R.id.title_tab, R.id.icon_tab);
        mSlidingTabLayout.setViewPager(viewPager);
        // Only page selection matters here; the other two callbacks are required by the interface
        // and do nothing.
        mSlidingTabLayout.setOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // the last page has no next page
                if (position == viewPager.getAdapter().getCount() - 1) {
                    floating_btn_next.hide();
                } else {
                    floating_btn_next.show();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        List<PreflightStep> steps = viewModel.getSteps();
        for (int i = 0; i < steps.size(); i++) {
            // The loop index is copied into a final local so the lambda can capture it. With three
            // steps, the second step's observer always updates tab index 1.
            final int stepIndex = i;
            LiveData<ChecklistStatus> stepResult = steps.get(i).getResultLiveData();
            // Observers are bound to this activity's lifecycle, so they stop when it is destroyed
            // and deliver the latest status when it starts.
            stepResult.observe(this, value -> {
                    updateTabIndicator(mSlidingTabLayout, stepIndex, value);
            });
        }

        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        StationRepository stationRepository = new StationRepository(this);
        stationRepository.saveCurrentBootcount(flight.getId());

        ApiLevelCheck apiLevelCheck = new ApiLevelCheck(this);

        // When ApiLevelCheck reports the restricted case, a dialog asks the user to enable GPS,
        // and the checklist still loads behind it.
        if (apiLevelCheck.checkRestricted()) {
            EnableGpsDialog dialog = new EnableGpsDialog(this);
            dialog.show();

        }

         }

    /**
     * The listener above hides this button on the last page, so a click moves from page n to n+1
     * within the step range.
     */
    private void onNextClicked(View view) {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    private static void updateTabIndicator(SlidingTabLayout layout, int index, ChecklistStatus state) {
        layout.setTabStatus(index, state);
    }

    /**
     * Acquired after the base class registers its receivers. onPause releases it before the base
     * class unregisters them, so each acquire is matched by one release.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CommLinkManager.getInstance().acquire();
    }

    @Override
    protected void onPause() {
        CommLinkManager.getInstance().release();
        super.onPause();
    }

    /**
     * The base handler is not called, so its back log line is not written. Back steps one page,
     * e.g. page 2 goes to page 1, and only on the first page does it leave through
     * finishChecklist.
     */
    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() == 0) {
            finishChecklist();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * The up arrow is enabled here, but clicks reach onNavigationBack through the toolbar
     * listener, which ends the checklist from any page. The radio link state is read once, from
     * the session manager's link handler.
     */
    private void setupToolbar(CheckListToolbar toolbar, SessionManager missionManager) {
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        toolbar.setTitle(getString(R.string.pre_flight_checklist));
        toolbar.updateRadioLinkState(missionManager.getLinkHandler().getLinkStatus());
        toolbar.setNavigationOnClickListener(this::onNavigationBack);
    }

    private void onNavigationBack(View view) {
        finishChecklist();
    }

    /**
     * Sends one usage event per configured feature. The geofence type is logged when a height or
     * area limit is on, and the landing altitude source and heading mode when a landing exists.
     * Each waypoint segment adds one event, so four segments log four area events.
     */
    public void logFlightInfo() {

        //log flight information
        //geofence
        if (flight.getCameraConfig().isHeightEnabled() || flight.getCameraConfig().isAreaEnabled()) {
            if (flight.getCameraConfig().isCircleMode()) {
                UsageTracker.logEvent(UsageTracker.TrackedEvent.FLIGHT_INFO_GEOFENCE_CIRCLE);
            } else {
                UsageTracker.logEvent(UsageTracker.TrackedEvent.FLIGHT_INFO_GEOFENCE_POLYGON);
            }
        }

        //landing
        if (flight.hasLanding()) {
            // Altitude sources other than the three listed log nothing.
            switch (flight.getLanding().getAltitudeSource()) {
                case UAV_VALUE:
                    UsageTracker.logEvent(UsageTracker.TrackedEvent.FLIGHT_INFO_LANDING_OFFSET_UAV);
                    break;
                case DEM_VALUE:
                    UsageTracker.logEvent(UsageTracker.TrackedEvent.FLIGHT_INFO_LANDING_OFFSET_DEM);
                    break;
                case MANUAL_VALUE:
                    UsageTracker.logEvent(UsageTracker.TrackedEvent.FLIGHT_INFO_LANDING_OFFSET_MANUAL);
                    break;
                default:
                    break;
            }

            if (flight.getLanding().isFixedHeading()) {
                UsageTracker.logEvent(UsageTracker.TrackedEvent.FLIGHT_INFO_LANDING_LINKED_TO_WIND);
            } else {
                UsageTracker.logEvent(UsageTracker.TrackedEvent.FLIGHT_INFO_LANDING_NOT_LINKED_TO_WIND);
            }
        }

        if (flight.hasWaypoints()) {
            for (ConnectionSegment connection : flight.getWaypoints()) {
                if(connection.isFixed()){
                    UsageTracker.logEvent(UsageTracker.TrackedEvent.FLIGHT_INFO_AREA_LINKED_TO_WIND);
                } else {
                    UsageTracker.logEvent(UsageTracker.TrackedEvent.FLIGHT_INFO_AREA_NOT_LINKED_TO_WIND);
                }
            }
        }
    }

    /**
     * Turns general logging back on and clears the flight set in onCreate.
     */
    private void stopTracking() {
        LogManager.getInstance().setGeneralLogging(true, null);
    }

    private void finishChecklist() {
        stopTracking();
        finish();
    }

    /**
     * Opens the monitor for the same mission and flight and closes this screen, leaving general
     * logging tied to the flight.
     */
    private void openFlightMonitor() {
        FlightMonitorActivity.start(this, missionId, flight.getId(), false);
        finish();
    }

    /**
     * Delivered on the main thread because it starts an activity and finishes this one. Events
     * that are not airborne are ignored, so the checklist stays open until take-off.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AutoPilot event){
        if(event.isAirborne()){
            logFlightInfo();
            openFlightMonitor();
        }
    }

    /**
     * When the receiver reports a changed SSID the session manager is restarted. This default-mode
     * subscriber runs on whichever thread posted the event.
     */
    @Subscribe
    public void onEvent(ConnectionChangeReceiver.SsidChangedEvent event) {

        missionManager.restart();
         }

    /**
     * Static, so it holds no reference to the activity and only reads from the view model.
     */
    private static class ChecklistPagerAdapter extends FragmentStatePagerAdapter {

        private PreflightViewModel viewModel;

        private ChecklistPagerAdapter(FragmentManager fm, PreflightViewModel viewModel) {
            super(fm);
            this.viewModel = viewModel;
        }

        @Override
        public int getCount() {
            return viewModel.getStepCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return viewModel.getStepTitle(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside the step range return null, and a step with no fragment is shown
            // as a placeholder page.
            if (position >= 0 && position < getCount()) {
                Fragment fragment = viewModel.getStepFragment(position);
                if (fragment == null) {
                    fragment = DummyFragment.newInstance("Not implemented");
                }

                return fragment;
            } else {
                return null;
            }
        }
    }
}
