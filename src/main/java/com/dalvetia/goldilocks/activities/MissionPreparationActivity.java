/*
 * Hosts mission preparation, with a left panel of stacked fragments beside a map fragment.
 * initialize() loads the mission named in the intent into FlightRepository, builds fresh scope and
 * flight managers plus a map controller, then opens either the scope list or a flight's details.
 * Panels are swapped through fragment transactions; the flight details entry is pushed under a
 * named back-stack tag so the landing and takeoff sub-panels can pop back to it. The panel field
 * routes the back key to whichever panel claimed it, currentTab decides which model the map
 * targets, and EventBus events switch scope panels, select polygons and show toasts.
 */
package com.dalvetia.goldilocks.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.core.app.NavUtils;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.AppUpdateCallback;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.PermissionsHelper;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightManager;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.zone.ZoneType;
import com.dalvetia.goldilocks.models.gis.DemManager;
import com.dalvetia.goldilocks.models.gis.DigitalElevationModel;
import com.dalvetia.goldilocks.ui.ActionListener;
import com.dalvetia.goldilocks.ui.elevation.ElevationView;
import com.dalvetia.goldilocks.ui.map.EmptyMapStatusListener;
import com.dalvetia.goldilocks.ui.map.MapController;
import com.dalvetia.goldilocks.ui.map.MapHolder;
import com.dalvetia.goldilocks.ui.map.MapInteractionListener;
import com.dalvetia.goldilocks.ui.missions.dem.OfflineMapFragment;
import com.dalvetia.goldilocks.ui.missions.flights.FlightOverviewFragment;
import com.dalvetia.goldilocks.ui.missions.flights.FlightOverviewPresenterImpl;
import com.dalvetia.goldilocks.ui.missions.flights.area.AreasSelectionFragment;
import com.dalvetia.goldilocks.ui.missions.flights.details.FlightDetailsFragment;
import com.dalvetia.goldilocks.ui.missions.flights.details.FlightDetailsPresenter;
import com.dalvetia.goldilocks.ui.missions.flights.geofence.GeofenceDetailsFragment;
import com.dalvetia.goldilocks.ui.missions.flights.landing.SelectLandingFragment;
import com.dalvetia.goldilocks.ui.missions.flights.landing.SelectLandingPresenter;
import com.dalvetia.goldilocks.ui.missions.flights.landing.SelectLandingSettingsFragment;
import com.dalvetia.goldilocks.ui.missions.flights.landing.SelectLandingSettingsPresenter;
import com.dalvetia.goldilocks.ui.missions.flights.takeoff.AddTakeoffFragment;
import com.dalvetia.goldilocks.ui.missions.flights.takeoff.TakeoffPresenter;
import com.dalvetia.goldilocks.ui.missions.preparation.PreparationControlFragment;
import com.dalvetia.goldilocks.ui.missions.scope.AddScopeFragment;
import com.dalvetia.goldilocks.ui.missions.scope.ScopeManager;
import com.dalvetia.goldilocks.ui.missions.scope.ScopeOverviewFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MissionPreparationActivity extends BaseActivity implements
        PreparationControlFragment.PreparationFragmentListener,
        AreasSelectionFragment.AreasSelectionFragmentListener,
        FlightOverviewFragment.FlightOverviewFragmentListener,
        SelectLandingFragment.SelectLandingListener,
        SelectLandingSettingsFragment.SelectLandingSettingsListener,
        AddTakeoffFragment.Listener, FlightDetailsFragment.FlightDetailsListener,
        ScopeOverviewFragment.ScopeOverviewListener {

    /**
     * Opens without a flight id, so initialize() lands on the scope list.
     */
    public static void start(Context context, String missionId) {
        context.startActivity(createIntent(context, missionId));
    }

    public static void startWithFlight(Context context, String missionId, final String flightId) {
        Intent intent = new Intent(context,MissionPreparationActivity.class);
        intent.putExtra("MissionPreparationActivity.INTENT_PARAM_MISSION_ID", missionId);
        intent.putExtra("MissionPreparationActivity.INTENT_PARAM_FLIGHT_ID", flightId);
        // With CLEAR_TOP and SINGLE_TOP, an instance already on top receives this intent in
        // onNewIntent, which re-runs initialize() with the new flight id instead of creating a
        // second activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    static Intent createIntent(Context context, String missionId) {
        Intent intent = new Intent(context, MissionPreparationActivity.class);
        intent.putExtra("MissionPreparationActivity.INTENT_PARAM_MISSION_ID", missionId);
        return intent;
    }

    /**
     * To keep track of where we are in this app.
     */
    public enum MissionTab {
        SCOPE_TAB,
        FLIGHTS_TAB,
    }

    /**
     * All of the following are rebuilt on every initialize(), so presenters from an older intent
     * keep references to the previous instances.
     */
    private MapController mapController;
    private ScopeManager scopeModel;
    /**
     * Shared by the flight details, landing, landing settings and takeoff presenters, so edits in
     * one panel are seen by the others.
     */
    private FlightManager landingModel;
    private MissionTab currentTab;
    private Project missionHolder;
    /**
     * The panel that currently owns the back key, or null when back should navigate up to the
     * parent activity.
     */
    private ActionListener panel;
    private FlightRepository missionRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null means the framework restores no saved fragments; initialize() rebuilds the
        // panels and the map from the intent every time.
        super.onCreate(null);
        logTag = "MissionPreparationActivity";
        setContentView(R.layout.activity_mission_preparation);

        initialize();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before initialize(), which reads its extras from getIntent().
        setIntent(intent);
        initialize();
    }

    private void initialize() {
        String missionId = getIntent().getStringExtra("MissionPreparationActivity.INTENT_PARAM_MISSION_ID");

        // reset() runs before getInstance() on every initialize, including after onNewIntent.
        FlightRepository.reset();
        missionRepository = FlightRepository.getInstance(this, missionId);
        missionHolder = missionRepository.getSession();

        // The provider is set up with the session before any manager or presenter below is
        // created.
        FlightManagerProvider.initialize(missionHolder);

        scopeModel = new ScopeManager();
        landingModel = new FlightManager();
        mapController = MapController.newInstance();

        String flightIdFilter = getIntent().getStringExtra("MissionPreparationActivity.INTENT_PARAM_FLIGHT_ID");
        // Three outcomes: no flight id opens the scope tab; an id found by findPageByName opens
        // the flight tab with that flight's details; an id with no matching flight falls back to
        // the scope tab.
        if(flightIdFilter ==null)  {
            // default case
            currentTab = MissionTab.SCOPE_TAB;
            showScopeList();
        }else {
            Flight flight = missionHolder.findPageByName(flightIdFilter);
            if(flight != null) {
                currentTab = MissionTab.FLIGHTS_TAB;
                showFlightList();
                // The flight list is committed without a back-stack entry, and onFlightOpened then
                // pushes the details under ADD_FLIGHT_TAG, so popping the details returns to the
                // list.
                onFlightOpened(flight);
            }
            else {
                currentTab = MissionTab.SCOPE_TAB;
                showScopeList();
            }
        }


        // Run after currentTab is set in every branch above, so the map targets the model of the
        // tab being shown.
        refreshMapTab();

        // The new map controller replaces any earlier one in map_container, which matters when
        // onNewIntent re-initializes.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.map_container, mapController)
                .commit();
    }

    @Override
    protected void onPause() {
        // Flight status is written out before the activity stops being in the foreground.
        missionRepository.updateFlightStatus();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // panel is set by the add-scope, edit-area and geofence panels and by setPanelHandler().
        // It is cleared by onBackClicked(), onEditGeofenceBackClicked() and by the scope and flight
        // lists. While set, it takes back instead of navigation.
        if (panel != null) {
            LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Back pressed");
            panel.onAction();
            return;
        }

        // No panel handles back: navigate up to the parent activity
        Intent missionList = NavUtils.getParentActivityIntent(this);
        // NO_ANIMATION makes the return to the parent activity happen without a transition.
        missionList.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        NavUtils.navigateUpTo(this, missionList);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch outside the focused map search dismisses it and is consumed
        if (mapController != null && mapController.isSearchFocused()) {
            // The touch is consumed rather than passed on, so a tap outside the search box only
            // dismisses it and does not also act on the map or panel.
            if (!mapController.isTouchInsideSearch(ev)) {
                mapController.dismissSearchFocus();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void navigateBack() {
        onBackPressed();
    }

    @Override
    public void selectTab(int index) {
        // Indices 0 and 2 match the tab values passed to PreparationControlFragment.newInstance in
        // showScopeList and showFlightList; any other index leaves currentTab as it was but still
        // refreshes the map.
        switch (index) {
            case 0:
                currentTab = MissionTab.SCOPE_TAB;
                break;

            case 2:
                currentTab = MissionTab.FLIGHTS_TAB;
                break;

            default:
                break;
        }

        refreshMapTab();
    }

    @Override
    public void onFlightOpened(Flight flight) {
        FlightDetailsFragment fragment = createFlightDetailsPanel(flight);
        // The details fragment is created before this call, and the transaction is committed after
        // it.
        missionHolder.unlinkConnection(flight, missionRepository);

        // The tag and the back-stack name are the same string; popBackStack with that name and
        // flag 0 removes every entry above the details but keeps the details themselves.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.left_panel_container, fragment, "MissionPreparationActivity.ADD_FLIGHT_TAG")
                .addToBackStack("MissionPreparationActivity.ADD_FLIGHT_TAG")
                .commit();
    }

    @Override
    public void onBackClicked() {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked back");
        // panel is cleared before the pop, so the next back press navigates normally instead of
        // calling a panel that is gone.
        panel = null;
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onSelectLandingClicked(Flight flight) {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked select landing");
        // The flight manager is reset before the landing selection panel is built on top of it.
        landingModel.resetFlights();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.left_panel_container, createLandingPanel(flight))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onTakeoffClicked(Flight flight) {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked takeoff");

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.left_panel_container, createTakeoffPanel(flight))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onEditAreaClicked(Flight flight) {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked edit area");

        AreasSelectionFragment fragment = createEditAreaPanel(flight);
        // Claims the back key, so back presses go to the area panel's onAction until onBackClicked
        // or a list view clears panel.
        panel = fragment;
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.left_panel_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onEditLandingClicked(Flight flight) {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked edit landing");
        // true marks an edit of an existing landing; openSettings passes false for the path that
        // comes from landing selection.
        SelectLandingSettingsFragment fragment = createLandingSettingsPanel(flight, true);
        // The map callback is replaced with one that does nothing, so no earlier panel keeps
        // receiving map status events.
        mapController.setCallback(new EmptyMapStatusListener());

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.left_panel_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void onEditGeofenceBackClicked() {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked back on edit geofence");
        panel = null;
        getSupportFragmentManager().popBackStack();
    }

    /*****************************************
     * Implementation of interface for SelectLandingListener
     ********************************/

    @Override
    public void onSelectionDone() {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked back on select landing");
        // Pops a single entry, going back one panel from landing selection.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void openSettings(Flight flight) {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked next on select landing");
        // Settings are pushed above landing selection, so onSettingsBack returns there while
        // onSettingsDone pops straight back to the flight details.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.left_panel_container, createLandingSettingsPanel(flight, false))
                .addToBackStack(null)
                .commit();
    }

    /*****************************************
     * Implementation of interface for FlightDetailsListener
     ********************************/

    @Override
    public void onEditGeofenceClicked(Flight flight) {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked edit geofence");
        GeofenceDetailsFragment fragment = GeofenceDetailsFragment.newInstance(flight);
        // Claims the back key until onEditGeofenceBackClicked clears it.
        panel = fragment;
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.left_panel_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onFlightPanelClosed() {
        // Removes every panel pushed above the flight details and leaves the details on top.
        getSupportFragmentManager().popBackStack("MissionPreparationActivity.ADD_FLIGHT_TAG", 0);
    }

    /*****************************************
     * Implementation of interface for SelectLandingSettingsListener
     ********************************/

    @Override
    public void onSettingsBack() {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked back on landingsettings");
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onSettingsDone() {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked done on landingsettings");
        getSupportFragmentManager().popBackStack("MissionPreparationActivity.ADD_FLIGHT_TAG", 0);
    }

    @Override
    public void onBackRequested() {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked back on add takeoff");
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onDoneRequested() {
        LogManager.getInstance().log(logTag, LogManager.LogCategory.UI, "Clicked done on add takeoff");
        // As with landing settings, done skips any intermediate panels and returns to the flight
        // details entry.
        getSupportFragmentManager().popBackStack("MissionPreparationActivity.ADD_FLIGHT_TAG", 0);
    }

    @Override
    public void refreshScopes() {
        // A full refresh of the cover and no-fly zone layers only.
        mapController.onLayersChangedFull(true, true,
                                          new ZoneType[]{ZoneType.COVER_ZONE,
                                                                                ZoneType.NO_FLY_ZONE});
    }

    /*****************************************
     * Map synchronization
     ********************************/

    public void setMapLayer(AppUpdateCallback layer) {
        // A layer that does not listen to map status gets an empty listener, so the callback of
        // the previous panel is always replaced, never left in place.
        if (layer instanceof MapInteractionListener.MapStatusListener) {
            mapController.setCallback((MapInteractionListener.MapStatusListener) layer);
        }
        else {
            mapController.setCallback(new EmptyMapStatusListener());
        }
    }

    /**************************************
     * Panels management
     **************************************/

    public void setPanelHandler(ActionListener panelHandler) {
        // Lets a panel claim the back key; passing null hands back to navigate-up behavior.
        this.panel = panelHandler;
    }

    public MapController getMapController() {
        return mapController;
    }

    public ElevationView.ElevationStatus getElevationMode() {
        // Without a map controller the elevation status is reported as OK.
        if (mapController != null) {
            return mapController.getElevationStatus();
        } else {
            return ElevationView.ElevationStatus.OK;
        }
    }

    /**
     * Used for both adding and editing a scope. It replaces the panel without a back-stack entry,
     * so the scope list is rebuilt afterwards rather than popped.
     */
    private void showAddScope() {
        AddScopeFragment fragment = AddScopeFragment.newInstance(scopeModel);
        // The add-scope panel takes the back key while it is shown.
        panel = fragment;
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.left_panel_container, fragment)
                .commit();
    }

    private void showScopeList() {
        // Any panel that had claimed the back key is released here and in showFlightList.
        panel = null;
        // The third argument selects the tab: 0 for scopes here, 2 for flights in showFlightList.
        // currentTab is not changed by either method.
        PreparationControlFragment fragment = PreparationControlFragment.newInstance(missionHolder.getName(), scopeModel, 0);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.left_panel_container, fragment)
                .commit();
    }

    private void showFlightList() {
        panel = null;
        PreparationControlFragment fragment = PreparationControlFragment.newInstance(missionHolder.getName(), scopeModel, 2);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.left_panel_container, fragment)
                .commit();
    }

     /*****************************************
     * Used in creation of composite fragment
     ********************************/

    private void refreshMapTab() {
        // Scopes tab targets the scope manager and flights tab the flight manager, so map
        // selections feed whichever model the visible tab edits.
        if (mapController != null) {
            switch (currentTab) {
                case SCOPE_TAB:
                    mapController.onTargetSelected(scopeModel);
                    break;

                case FLIGHTS_TAB:
                    mapController.onTargetSelected(landingModel);
                    break;

                default:
                    break;
            }
        }
    }

    public OfflineMapFragment createMissionController() {
        return OfflineMapFragment.newInstance(missionHolder.getId());
    }

    public FlightOverviewFragment createFlightsController() {
        FlightOverviewFragment fragment = FlightOverviewFragment.newInstance();
        // The presenter takes the current elevation model from DemManager when the fragment is
        // created.
        fragment.setPresenter(
                new FlightOverviewPresenterImpl(fragment, this.mapController,missionRepository,
                                                DemManager.getInstance().getDem()));
        return fragment;
    }

    private FlightDetailsFragment createFlightDetailsPanel(Flight flight) {
        FlightDetailsFragment fragment = FlightDetailsFragment.newInstance();
        DigitalElevationModel demFacade = DemManager.getInstance().getDem();
        fragment.setPresenter(new FlightDetailsPresenter(fragment,
                                                         mapController,
                                                         landingModel,
                                                         missionRepository,
                                                         flight,
                                                         demFacade));
        return fragment;
    }

    private AreasSelectionFragment createEditAreaPanel(Flight flight) {
        AreasSelectionFragment fragment = AreasSelectionFragment.newInstance();
        fragment.initialize(flight, missionHolder, missionRepository, mapController);
        return fragment;
    }

    private SelectLandingFragment createLandingPanel(Flight flight) {
        SelectLandingFragment fragment = SelectLandingFragment.newInstance();
        fragment.setPresenter(new SelectLandingPresenter(landingModel,
                                                         missionRepository,
                                                         flight,
                                                         this.mapController,
                                                         fragment,
                                                         getString(R.string.landing_strip)));
        return fragment;
    }

    private SelectLandingSettingsFragment createLandingSettingsPanel(Flight flight, boolean isEdit) {
        SelectLandingSettingsFragment fragment = SelectLandingSettingsFragment.newInstance();
        fragment.setPresenter(new SelectLandingSettingsPresenter(fragment,
                                                                 landingModel,
                                                                 missionRepository,
                                                                 this.mapController,
                                                                 flight,
                                                                 isEdit));
        return fragment;
    }

    private AddTakeoffFragment createTakeoffPanel(Flight flight) {
        AddTakeoffFragment fragment = AddTakeoffFragment.newInstance();
        fragment.setPresenter(new TakeoffPresenter(fragment,
                                                   mapController,
                                                   missionRepository,
                                                   landingModel,
                                                   flight));
        return fragment;
    }

    /*****************************
     * Events
     ************************************/

    @Subscribe
    public void onEvent(PermissionsHelper.PermissionResult result) {
        // Has no thread mode, so it runs on the thread that posted it, which is EventBus's
        // default.
        if (result == null) {
            return;
        }

        // Only a denial that was not cancelled closes the activity; a cancelled request leaves it
        // open.
        if ((!result.cancelled) && !result.granted) {
            GeoUtils.showToast(this, getString(R.string.grant_me_all_permissions_or_die));
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ScopeManager.ScopeEvent event) {
        if (event == null) {
            return;
        }

        // Starting an add or an edit both show the add-scope panel; every done or discarded event
        // goes back to the scope list. Other event types are ignored.
        switch (event.type) {
            case ADD_SCOPE_STARTED:
                showAddScope();
                break;

            case ADD_SCOPE_DONE:
                showScopeList();
                break;
            case ADD_SCOPE_DISCARDED:
                showScopeList();
                break;

            case EDIT_SCOPE_STARTED:
                showAddScope();
                break;

            case EDIT_SCOPE_DONE_NAVIGATION_EVENT:

                showScopeList();
                break;

            case EDIT_SCOPE_DISCARDED:
                showScopeList();
                break;

            default:
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PolygonZone.PolygonHolder event) {
        // Polygon taps select a scope only on the scopes tab; on the flights tab they are ignored.
        switch (currentTab) {
            case SCOPE_TAB:
                scopeModel.selectScope(event.polygon);
                break;

            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GeoUtils.MessageEvent event) {
        if (event == null) {
            return;
        }

        GeoUtils.showToast(this,getString(event.messageResId));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MapHolder.Wrapper selection) {
        // A selection with no target is ignored; otherwise the map clears that target.
        if (selection.target != null) {
            mapController.onTargetCleared(selection.target);
        }
    }
}
