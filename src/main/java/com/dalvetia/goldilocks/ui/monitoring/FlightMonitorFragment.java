/*
 * Drives the in-flight monitoring screen: it builds a map controller, a top-bar presenter, an
 * alarm strip, a mode selector and a landing-strip editor, then routes map taps, drawing-mode
 * events and event-bus messages to them. Views and the map are wired in onCreateView, the landing
 * editor and drawing controller in onActivityCreated, and listeners and bus subscriptions are
 * attached in onResume and removed in onPause, so these callbacks must run in that order. The
 * flight object taken from the host activity is shared state: tablet positions and map taps move
 * its landing strip. Autopilot updates choose between goto handling and the landing section. The
 * MapView receives onCreate through onDestroy from the matching fragment callbacks.
 */
package com.dalvetia.goldilocks.ui.monitoring;

import android.animation.LayoutTransition;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.activities.BaseActivity;
import com.dalvetia.goldilocks.activities.FlightMonitorActivity;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightConstants;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.ZoneType;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.models.camera.CameraModel;
import com.dalvetia.goldilocks.models.control.AutoPilot;
import com.dalvetia.goldilocks.models.status.SubsystemStates;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.map.controller.LambicMapController;
import com.dalvetia.goldilocks.ui.monitoring.adapters.AlarmsAdapter;
import com.dalvetia.goldilocks.ui.monitoring.flightplan.DrawingModesController;
import com.dalvetia.goldilocks.ui.monitoring.flightplan.DrawingModesController.DrawingMode;
import com.dalvetia.goldilocks.ui.monitoring.flightplan.DrawingModesController.DrawingModeEvent;
import com.dalvetia.goldilocks.ui.monitoring.flightplan.GotoLayerManager;
import com.dalvetia.goldilocks.ui.monitoring.flightplan.LandingSettingsView;
import com.dalvetia.goldilocks.ui.monitoring.flightplan.ModeSelectorPresenter;
import com.dalvetia.goldilocks.ui.monitoring.flightplan.ModeSelectorView;
import com.dalvetia.goldilocks.ui.monitoring.photo.PhotoModeConfig;
import com.dalvetia.goldilocks.ui.monitoring.photo.PhotoPanelLayout;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.EnumSet;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the presenter's action target for the camera and radio-link buttons and as the drawing
 * controller's event listener; that listener is only set between onResume and onPause.
 */
public class FlightMonitorFragment extends BaseFragment
        implements MonitoringPresenter.MonitoringActions, DrawingModesController.EventListener {

    private MonitoringPresenter monitoringPresenter;

    private TextView informationBanner;
    /**
     * Set by an AutoPilot update that arrives with the link connected and the mode not LANDING, so
     * that a second such update in a row shows the information banner; cleared whenever the link
     * is not connected or the mode is LANDING.
     */
    private boolean landingWarningPending = false;
    private TextView titleView;
    private ImageButton centerButton;
    private Button rapidClimbButton;

    private AlarmsAdapter alarmsAdapter;

    private LambicMapController mapController;
    private PhotoPanelLayout photoPanel;
    private ChangeCommTypePanelLayout commTypePanel;
    private LinearLayout windAndAlarmViews;
    private SessionManager sessionManager;
    private LandingSettingsView landingSettingsView;
    private Flight flight;
    private FlightRepository flightRepository;
    /**
     * Created in onCreate, before any view exists; it is only attached to the landing strip in
     * enableLanding, by which time landingSettingsView, mapController and drawingModesController
     * are set.
     */
    private LandingStrip.Observer observer;
    private DrawingModesController drawingModesController;
    private ModeSelectorPresenter modeSelectorPresenter;

    private WarningBanner warningBanner;

    /**
     * Holds the last FTS dialog opened so that an AutoPilot.ModeHolder event can dismiss it; null
     * when none is tracked.
     */
    private androidx.appcompat.app.AppCompatDialog dialog;

    public static FlightMonitorFragment newInstance() {
        return new FlightMonitorFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.tag = "FlightMonitorFragment";
        initObserver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_map, container, false);
        sessionManager = SessionManager.getInstance();

        // The cast requires the host to be FlightMonitorActivity; flight must be set here because
        // onActivityCreated, onResume and the landing observer all dereference it.
        flight = ((FlightMonitorActivity) requireActivity()).getFlight();

        mapController = new LambicMapController.Builder((BaseActivity) getActivity(), v, R.id.fly_map_view)
                .withCompass(R.id.align_map_north_button)
                .withUserLocation(R.id.center_on_user_location_button)
                .withWindIndicator(R.id.wind_indicator_widget)
                .withFlightState(R.id.center_on_drone_button, sessionManager)
                .withScaleBar(R.id.view_scale_bar)
                .withGcs()
                .build();

        mapController.showWindIndicator();
        // The MapView must receive onCreate with the saved state before the other lifecycle calls
        // forwarded below.
        mapController.getMapView().onCreate(savedInstanceState);

        monitoringPresenter = new MonitoringPresenter(((FlightMonitorActivity) requireActivity()), v.findViewById(R.id.topBar), sessionManager, this,
                flight);

        setupAlarms(v.findViewById(R.id.alarm_recycler));

        // Changes inside this layout start with no delay and new children appear without an
        // animation, so the drawing and capture settings switch at once.
        LinearLayout linearCaptureSettings = v.findViewById(R.id.linear_drawing_and_capture_settings);
        LayoutTransition lt = linearCaptureSettings.getLayoutTransition();
        lt.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        lt.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
        lt.setAnimator(LayoutTransition.APPEARING, null);

        titleView = v.findViewById(R.id.title_text_view);
        centerButton = v.findViewById(R.id.btn_center);

        informationBanner = (TextView) v.findViewById(R.id.information_banner);
        TextView alarmView = (TextView) v.findViewById(R.id.com_warning_banner);
        warningBanner = new WarningBanner(alarmView);

        LinearLayout headingLayout = v.findViewById(R.id.layout_heading);
        headingLayout.setVisibility(View.GONE);

        LinearLayout droneInfoLayout = v.findViewById(R.id.layout_uav_position);
        droneInfoLayout.setVisibility(View.GONE);

        // The tablet-position button row is sized to its content width.
        LinearLayout tabletLayout = v.findViewById(R.id.layout_btn_tablet_position);
        ViewGroup.LayoutParams layoutParams = tabletLayout.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        tabletLayout.setLayoutParams(layoutParams);

        // Whether the rapid-climb button is shown comes from the unit settings; the button is
        // tinted and given its click handler either way.
        boolean rapidSupport = UnitSettings.isRapidClimb(getContext());
        // Must run before onResume, which passes autopilot state to modeSelectorPresenter.
        setupModeSelector(v, R.id.modeSelector, mapController.getMapView());

        Button ftsButton = v.findViewById(R.id.button_fts);
        ftsButton.setOnClickListener(this::onFtsClicked);

        rapidClimbButton = v.findViewById(R.id.button_rapid_climb);
        if (!rapidSupport) {
            rapidClimbButton.setVisibility(View.GONE);
        }
        else {
            rapidClimbButton.setVisibility(View.VISIBLE);
        }
        ((FlightMonitorActivity) requireActivity()).tintButton(rapidClimbButton);
        rapidClimbButton.setOnClickListener(this::onRapidClimbClicked);

        photoPanel = v.findViewById(R.id.photo_panel_layout);

        // For the comm info row the appear, disappear and change-on-appear animations are removed;
        // only change-on-disappear remains, starting at once and decelerating.
        LinearLayout commLinearLayout = v.findViewById(R.id.linear_comm_info);
        lt = commLinearLayout.getLayoutTransition();
        lt.setAnimator(LayoutTransition.APPEARING, null);
        lt.setAnimator(LayoutTransition.DISAPPEARING, null);
        lt.setAnimator(LayoutTransition.CHANGE_APPEARING, null);
        lt.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        lt.setInterpolator(LayoutTransition.CHANGE_DISAPPEARING, new DecelerateInterpolator());

        commTypePanel = v.findViewById(R.id.change_comm_type_layout);
        windAndAlarmViews = v.findViewById(R.id.linear_wind_and_alarm_views);

        return v;
    }

    /**
     * Builds a new FTS dialog over the session's command handler on each click and keeps it in
     * dialog so a ModeHolder event can close it; cancelling it is only logged.
     */
    private void onFtsClicked(View view) {
        dialog = new com.dalvetia.goldilocks.ui.dialogs.FtsDialogBuilder(getContext(), sessionManager.getCommandHandler()).create();
        dialog.show();
        dialog.setOnCancelListener(this::onFtsCanceled);
    }

    private void onFtsCanceled(DialogInterface dialog) {
        LogManager.getInstance().logCategories(tag, EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG), "FTS dialog is canceled");
    }

    /**
     * Sends the command handler's restart command only when the activity reports controls enabled;
     * otherwise the press is neither acted on nor logged.
     */
    private void onRapidClimbClicked(View v) {
        if (((FlightMonitorActivity) requireActivity()).isControlsEnabled()) {
            LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Rapid climb button has been pressed");
            sessionManager.getCommandHandler().sendRestart();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so flight and photoPanel are already set; the photo pages are
        // chosen from the sensor model of the flight's drone.
        super.onActivityCreated(savedInstanceState);

        flightRepository = ((FlightMonitorActivity) requireActivity()).getMission();
        CameraModel cameraModel = flight.getDroneModel().getSensorModel();
        photoPanel.setupPages(cameraModel.getSensorId(), PhotoModeConfig.forCameraModel(cameraModel));

        ViewGroup root = (ViewGroup) getView();
        // Creates landingSettingsView and drawingModesController, which onResume, onPause, map
        // taps and the landing observer depend on.
        setupFlightPlan(root, flight);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapController.getMapView().onResume();
        mapController.resume();
        // Presenter, drawing listener and map groups are set up before EventBus registration at
        // the end of this method, so no bus event is handled before they are ready.
        monitoringPresenter.register();
        drawingModesController.setListener(this);

        // No-fly zones are shown, and the altitude-rule markers of every waypoint segment are
        // removed from the map.
        mapController.setGroupsVisible(true, ZoneType.NO_FLY_ZONE);

        for (ConnectionSegment cs : flight.getWaypoints()) {
            mapController.removeMarkers(cs.getAltitudeRule());
        }

        // The command handler is passed as the AutoPilot, so the screen starts from the current
        // autopilot state instead of waiting for the next bus event.
        handleAutoPilot(sessionManager.getCommandHandler());
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        // Bus unregistration comes first, reversing onResume, so no event handler runs while the
        // panels and landing editor are torn down.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        photoPanel.setVisibility(View.GONE);
        monitoringPresenter.unregister();
        // disableLanding is skipped when the fragment is already detached from its activity.
        if (getActivity() != null) {
            disableLanding();
        }

        drawingModesController.setListener(null);
        drawingModesController.closeEditMenu();

        mapController.pause();
        mapController.getMapView().onPause();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        mapController.getMapView().onStart();
    }

    @Override
    public void onStop() {

        // A pending landing upload is cancelled whenever the screen stops.
        if (flight.hasLanding())
        {
            flight.getLanding().cancelUpload();
        }

        mapController.getMapView().onStop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapController.getMapView().onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapController.getMapView().onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapController.getMapView().onDestroy();
    }

    @Override
    public void onEvent(DrawingModeEvent event, DrawingMode mode) {
        // A null event or mode is ignored. For TABLET_POSITION nothing changes unless the flight
        // has a landing and the controller reports a current location.
        if (event == null || mode == null) {
            return;
        }

        switch (event) {
            case ENTER_DRAWING_MODE:
                onEnterDrawingMode(mode);
                break;
            case LEAVE_DRAWING_MODE:
                onLeaveDrawingMode();
                break;
            case UPLOAD_CLICKED:
                uploadLandingStrip(mode);
                break;
            case TABLET_POSITION:
                Location location = drawingModesController.getCurrentLocation();
                if (!flight.hasLanding() || location == null) {
                    break;
                }

                // Unless the altitude source is manual, it is reset to DEM_VALUE before the center
                // moves; a manual altitude is kept.
                if (!flight.getLanding().isManualSource()) {
                    flight.getLanding().setAltitudeSource(LandingStrip.ElevationSource.DEM_VALUE);
                }
                flight.getLanding().setCenter(new GeoPosition(location));

                // The toast asks the user to upload the flight plan; the new center is not
                // uploaded here.
                GeoUtils.showToast(((BaseActivity) requireActivity()), getString(R.string.position_updated_upload_flight_plan));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCameraClicked() {
        // Toggles the photo panel; the status string is read after the toggle, so the log shows
        // the new state.
        photoPanel.setVisibility(photoPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

        String status = photoPanel.getVisibility() == View.VISIBLE ? "visible" : "gone";
        LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Photopanel toggled to " + status);
    }

    @Override
    public void onRadioLinkClicked() {
        String status;
        // Showing slides the panel in and starts the same animation on the wind and alarm row so
        // both move together; hiding is left to the panel's hidePanel.
        if (commTypePanel.getVisibility() == View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(getContext(),
                    R.anim.slide_in_left_no_alpha);
            DecelerateInterpolator interpolator = new DecelerateInterpolator();
            animation.setInterpolator(interpolator);
            commTypePanel.startAnimation(animation);
            commTypePanel.setVisibility(View.VISIBLE);
            windAndAlarmViews.startAnimation(animation);
            status = "visible";
        } else {
            commTypePanel.hidePanel();
            status = "gone";
        }

        LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "ChangeCommLayout toggled to " + status);
    }

    /**
     * While the autopilot is landing the activity shows its landing section and the mode selector
     * is not updated; otherwise the selector receives the new state.
     */
    private void handleAutoPilot(AutoPilot autoPilot) {
        if (autoPilot.isLanding()) {
            ((FlightMonitorActivity)requireActivity()).showLandingSection();
        }
        else {
            modeSelectorPresenter.onAutoPilotUpdate(autoPilot);
        }
    }

    /**
     * Does nothing without a landing. The strip's markers are removed, its flags set, the settings
     * bound, the map centered when a center exists and the observer attached, and only then is the
     * marker added back with that state.
     */
    private void enableLanding() {
        if (flight.hasLanding()) {
            LandingStrip landing = flight.getLanding();
            mapController.removeMarkers(landing);

            landing.setVisible(true);
            landing.setSelected(true);
            landing.setEditable(true);
            landing.setFixedHeading(false);
            landingSettingsView.bind(flight, sessionManager.getSensorState());

            if (landing.getCenter() != null){
                mapController.centerOnPoint(landing.getCenter());
            }
            landing.addObserver(observer);
            updateTitle(landing);
            mapController.addMarker(landing);
        }
    }

    /**
     * Reverses enableLanding: hides and locks the strip, detaches the observer and removes its
     * marker. The check on flight lets it run from onPause even when flight is null.
     */
    private void disableLanding() {

        if (flight != null && flight.hasLanding())
        {
            LandingStrip landing = flight.getLanding();
            landing.setVisible(false);
            landing.setSelected(false);
            landing.setEditable(false);
            landing.removeObserver(observer);
            mapController.removeMarker(landing);
        }
    }

    private void updateTitle(@Nullable LandingStrip landing) {
        if (landing != null) {
            setTitle(landing.getName());
        }
    }

    /**
     * Ignores a null title and a title view that is not yet inflated.
     */
    private void setTitle(@Nullable String title) {
        if (titleView != null && title != null) {
            titleView.setText(title);
        }
    }

    private void initObserver() {
        this.observer = new LandingStrip.Observer() {
            @Override
            public void onChanged() {
                updateTitle(flight.getLanding());
                landingSettingsView.refresh();
                mapController.refreshFeatures();
            }

            @Override
            public void onChanged(LandingStrip landing) {
                // Disable upload if the landing has a conflict.
                drawingModesController.setUploadEnabled(!flightRepository.getSession().isItemInGroup(landing));
            }
        };
    }

    private void onEnterDrawingMode(DrawingMode mode) {
        // Only LANDING_STRIP has behaviour: the goto state is reset because map taps go to goto
        // before landing editing while goto is active, the center button is pointed at the
        // landing, and editing is enabled.
        switch (mode) {
            case LANDING_STRIP:
                modeSelectorPresenter.resetGotoState();
                centerButton.setOnClickListener(this::onCenterClicked);
                enableLanding();
                break;
            default:
                break;
        }
    }

    private void onCenterClicked(View v) {
        if (flight.getLanding() != null && flight.getLanding().getCenter() != null) {
            mapController.centerOnPoint(flight.getLanding().getCenter());
        }
    }


    private void onLeaveDrawingMode() {
        disableLanding();
    }

    /**
     * Uploads only in LANDING_STRIP mode and only when the flight has a landing; every other case
     * is ignored.
     */
    private void uploadLandingStrip(DrawingMode mode) {

        if (mode == DrawingMode.LANDING_STRIP) {
            if (flight.hasLanding())
            {
                flight.getLanding().upload();
            }

        }

    }

    /**
     * Alarms scroll horizontally; the adapter is fed the link handler's top alarms and is reloaded
     * on each SubsystemStates event.
     */
    private void setupAlarms(RecyclerView alarmsView) {
        alarmsView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        alarmsAdapter = new AlarmsAdapter(requireContext(), sessionManager.getLinkHandler().getTopAlarms());
        alarmsView.setAdapter(alarmsAdapter);
    }

    private void setupFlightPlan(ViewGroup container, Flight flight) {

        landingSettingsView = new LandingSettingsView.LandingSettingsViewFactory(getActivity(),
                container, R.layout.landing_strip_settings_layout)
                .create();

        // Takes the settings view's root, so landingSettingsView must be built first.
        drawingModesController = new DrawingModesController(flight, container, landingSettingsView.getRootView(), true);
    }


    private void setupModeSelector(View rootView, int viewId, final MapView mapView) {
        final ModeSelectorView modeSelector = (ModeSelectorView)rootView.findViewById(viewId);
        // When the mode selector is cleared, the edit menu closes and the photo panel hides.
        modeSelectorPresenter = new ModeSelectorPresenter(
                modeSelector, sessionManager, new GotoLayerManager(mapView), new ModeSelectorPresenter.ClearListener(){
            @Override
            public void onCleared() {
                drawingModesController.closeEditMenu();
                photoPanel.setVisibility(View.GONE);
            }
        });
        modeSelector.setPresenter(modeSelectorPresenter);

        ViewTreeObserver vto = modeSelector.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Runs on the first layout only, once the selector has a height: the map logo and
                // attribution get a bottom margin of its height plus 20, so a height of 96 gives
                // 116, and the listener then removes itself.
                int margin = modeSelector.getHeight() + 20;
                updateMapMargins(mapView, margin);
                modeSelector.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void updateMapMargins(MapView mapView, final int margin) {
        mapView.getMapAsync(map -> setMapMargins(margin, map));
    }

    /**
     * Keeps the left, top and right margins of the logo and attribution and replaces only the
     * bottom one.
     */
    private static void setMapMargins(int margin, MapboxMap map) {
        map.getUiSettings().setLogoMargins(map.getUiSettings().getLogoMarginLeft(),
                map.getUiSettings().getLogoMarginTop(), map.getUiSettings().getLogoMarginRight(), margin);
        map.getUiSettings().setAttributionMargins(map.getUiSettings().getAttributionMarginLeft(),
                map.getUiSettings().getAttributionMarginTop(), map.getUiSettings().getAttributionMarginRight(), margin);
    }

    /**
     * Asks for confirmation only when the camera config has an area enabled and the point lies
     * outside it; otherwise the listener runs at once with a null dialog and index 0, which the
     * callers here ignore.
     */
    private void confirmGeofence(GeoPosition point, DialogInterface.OnClickListener listener) {
        if (this.flight.getCameraConfig().isAreaEnabled() && !this.flight.getCameraConfig().containsPoint(point)) {
            LogManager.getInstance().logCategories(tag,
                    EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG),
                    "'You tapped outside the geofence border.'");
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
            builder.setTitle(R.string.geofence_conflict_title);
            builder.setMessage(R.string.do_you_want_to_continue_msg);
            builder.setPositiveButton(R.string.ok, listener);
            builder.setNegativeButton(R.string.cancel, (di, i) -> onGeofenceCancel(di, i));
            builder.create().show();
        }
        else {
            listener.onClick(null, 0);
        }
    }

    /**
     * Points farther than 10 * 1000 by distanceTo from the reference position, for example 12000,
     * need confirmation; 10000 or less runs the listener directly with a null dialog.
     */
    private void confirmUavDistance(final GeoPosition point, DialogInterface.OnClickListener listener) {
        // With no reference position the method returns without calling the listener, so the tap
        // has no effect.
        if (sessionManager.getSensorState().getReferencePosition() == null) {
            // Unknown UAV Position
            return;
        }
        if (sessionManager.getSensorState().getReferencePosition().distanceTo(point) > 10 * 1000) {
            LogManager.getInstance().logCategories(tag, EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG), "'You tapped too far away from the UAV position.'");
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
            builder.setTitle(R.string.uav_position_conflict_title);
            builder.setMessage(R.string.do_you_want_to_continue_msg);
            builder.setPositiveButton(R.string.ok, listener);
            builder.setNegativeButton(R.string.cancel, (di, i) -> onUavCancel(di, i));
            builder.create().show();
        }
        else {
            listener.onClick(null, 0);
        }
    }

    /**
     * The cancel handlers leave the request undone; the dialog's button closes the dialog.
     */
    private static void onGeofenceCancel(DialogInterface dialog, int which) {}

    private static void onUavCancel(DialogInterface dialog, int which) {}

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SubsystemStates event) {

        if (event == null){
            return;
        }

        // Each subsystem update reloads the alarm list and passes the states to the warning
        // banner.
        alarmsAdapter.reloadAlarms();
        warningBanner.updateState(event);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LambicMapController.MapClickEvent event) {
        if (event == null) {
            return;
        }

        // A tap goes to goto while goto is active, else to the landing strip in LANDING_STRIP
        // mode, else it is ignored. In goto mode a point outside an enabled geofence area is
        // refused with a toast and cannot be overridden, while the landing path lets the user
        // confirm.
        boolean updated = true;
        if (modeSelectorPresenter.getGotoActive()) {
            if (flight.getCameraConfig().isAreaEnabled() && !flight.getCameraConfig().containsPoint(event.point)) {
                LogManager.getInstance().logCategories(tag,
                        EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.TOAST),
                        "'UAV cannot go outside the geofence border.'");
                GeoUtils.showToast((BaseActivity) requireActivity(), getString(R.string.geofence_conflict_message));
            } else {
                confirmUavDistance(event.point, (dialog, which) -> onGotoConfirmed(event, dialog, which));
            }
        } else if (drawingModesController.getDrawingMode() == DrawingMode.LANDING_STRIP) {
            confirmGeofence(event.point, (dialog, which) -> moveLandingCenter(event, dialog, which));
        } else {
            updated = false;
        }

        // Features refresh right after routing, also when a toast refused the tap or a dialog
        // still awaits an answer.
        if (updated && mapController != null) {
            mapController.refreshFeatures();
        }
    }

    private void onGotoConfirmed(LambicMapController.MapClickEvent event, DialogInterface dialog, int which) {
        modeSelectorPresenter.requestGoto(event.point);
    }

    private void moveLandingCenter(LambicMapController.MapClickEvent event, DialogInterface dialog, int which) {

        // Same altitude-source rule as the TABLET_POSITION case; only the center comes from the
        // tapped point.
        if (!flight.getLanding().isManualSource()) {
            flight.getLanding().setAltitudeSource(LandingStrip.ElevationSource.DEM_VALUE);
        }
        flight.getLanding().setCenter(event.point);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AutoPilot autoPilot) {
        if (autoPilot == null) {
            return;
        }

        handleAutoPilot(autoPilot);
        ((FlightMonitorActivity) requireActivity()).tintButton(rapidClimbButton);

        // The link counts as connected only in the CONNECTED state; any other state hides the
        // banner below.
        boolean linkConnected = sessionManager.getLinkHandler().getLinkStatus().getConnectionState()
                == com.dalvetia.goldilocks.comm.ConnectionMonitor.ConnectionState.CONNECTED;

        // Example: two updates in a row with the link CONNECTED and the mode not LANDING; the
        // first only sets landingWarningPending, the second shows the banner. An update with the
        // link in any other state or the mode LANDING hides it and starts the count over.
        if (!linkConnected || autoPilot.getMode() == FlightConstants.FlightMode.LANDING) {
            informationBanner.setVisibility(View.GONE);
            landingWarningPending = false;
        } else {
            if (landingWarningPending) {
                informationBanner.setVisibility(View.VISIBLE);
            }
            landingWarningPending = true;
        }

    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AutoPilot.PositionEvent event) {
        if (event == null) {
            return;
        }
        // Shows the drone's reported position on the goto layer through the mode selector.
        modeSelectorPresenter.displayDroneGoto(event.getPosition());
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AutoPilot.ModeHolder event) {
        if (event == null) {
            return;
        }

        // An autopilot mode update closes any FTS dialog still tracked, and the field is cleared
        // so it is not dismissed twice.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
