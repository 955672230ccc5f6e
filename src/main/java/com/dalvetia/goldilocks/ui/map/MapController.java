/*
 * Hosts the mission-preparation map together with a place search box, a warning card for missing
 * elevation data, and two switchable elevation charts: one for the reachable part and one for the
 * full plan. Fragment lifecycle calls are forwarded to the map view of the LambicMapController
 * built in onCreateView, so that controller must exist before onStart or onResume run. Map-status
 * callbacks from the host and EventBus events, which are received only between onStart and onStop,
 * are turned mostly into calls on that controller. Elevation profile and status events fill the
 * charts and restyle the show button. The flight manager's listener is switched between a
 * reachability check and null as targets are dismissed and updated.
 */
package com.dalvetia.goldilocks.ui.map;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.activities.BaseActivity;
import com.dalvetia.goldilocks.download.DownloadExecutor;
import com.dalvetia.goldilocks.download.DownloadProgress;
import com.dalvetia.goldilocks.download.ElevationProfile;
import com.dalvetia.goldilocks.download.ElevationStatusEvent;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.UsageTracker;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.flight.BoundingBox;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.flight.Project;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.models.zone.ZoneType;
import com.dalvetia.goldilocks.models.gis.DemManager;
import com.dalvetia.goldilocks.ui.BaseFragment;
import com.dalvetia.goldilocks.ui.elevation.ElevationView;
import com.dalvetia.goldilocks.ui.map.controller.LambicMapController;
import com.dalvetia.goldilocks.ui.missions.scope.ScopeManager;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.services.android.ui.geocoder.GeocoderAutoCompleteView;
import com.mapbox.services.api.geocoding.v5.MapboxGeocoding;
import com.mapbox.services.api.geocoding.v5.models.CarmenFeature;
import com.mapbox.services.api.geocoding.v5.models.GeocodingResponse;
import com.mapbox.services.commons.models.Position;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MapController extends BaseFragment implements ElevationView.ZoomGraphListener, MapInteractionListener.MapCallbackListener {
    /**
     * Selects which of the two charts is shown, and drives updateElevationView, the zoom-out
     * button and the toggle listener. It starts as REACHABLE, the same value the profile handler
     * resets to when the toggle is hidden.
     */
    private ElevationStatusEvent.ProfileType elevationMode = ElevationStatusEvent.ProfileType.REACHABLE;
    private LambicMapController mapController;
    private Button showElevationButton;
    private GeocoderAutoCompleteView searchView;
    private View elevationContainer;
    private ElevationView reachableElevationView;
    private ElevationView fullElevationView;
    private ImageButton zoomOutButton;
    private RadioGroup elevationButtonGroup;
    private ImageButton hideElevationButton;
    /**
     * Receives map clicks and polygon status changes from the event handlers below.
     */
    private MapInteractionListener.MapStatusListener callback;
    /**
     * Set in onCreateView and cleared on the first onResume, so the map centres on the selection
     * once per created view and not on every resume.
     */
    private boolean refreshPending;
    /**
     * Set through onTargetSelected(MapInteractionListener) and told about polygon changes by the
     * PolygonHolder event handler.
     */
    private MapInteractionListener planListener;
    private TextView warningText;
    private CardView warningCard;
    /**
     * Holds the latest full geocoding request from performGeocode; it is cancelled before a new
     * one is built and again in onPause.
     */
    private MapboxGeocoding geocodingCall;

    public static MapController newInstance() {
        MapController fragment = new MapController();
        // Gives callback a no-op target, so the event handlers that call it have something to
        // reach before setCallback installs a real listener.
        fragment.setCallback(new EmptyMapStatusListener());
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Used as the source tag for the LogManager entries written by the listeners below.
        tag = "LambicMapFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mainView = inflater.inflate(R.layout.fragment_mission_preparation_map, container, false);
        // Must run first, because the listener and visibility calls below dereference the fields
        // it binds.
        bindViews(mainView);
        showElevationButton.setOnClickListener(new ElevationVisibilityClickListener());
        hideElevationButton.setOnClickListener(new ElevationVisibilityClickListener());
        zoomOutButton.setOnClickListener(new ZoomOutClickListener());
        elevationButtonGroup.setOnCheckedChangeListener(new ElevationToggleListener());
        setupSearch();

        // The elevation panel, its show button and the warning card all start hidden;
        // onTargetDeselected, the show button and checkMissionReachability reveal them later.
        elevationContainer.setVisibility(View.GONE);
        showElevationButton.setVisibility(View.GONE);
        warningCard.setVisibility(View.GONE);
        // Builds the controller and installs the flight-plan listener; the map view's own onCreate
        // then gets the saved state so the map can restore itself.
        initMapView(mainView);
        mapController.getMapView().onCreate(savedInstanceState);
        refreshPending = true;
        // set the warning text -> this will display if the passed in zone doesn't have a tile
        warningText.setText(getString(R.string.no_dem_tile_for_mission) + " " + getString(R.string.please_download_import_dem));
        return mainView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mapController.getMapView().onStart();
        // Because registration lasts only while the fragment is started, events posted while it is
        // stopped never reach the handlers below.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering first stops further event delivery before the map view is stopped.
        EventBus.getDefault().unregister(this);
        mapController.getMapView().onStop();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapController.resume();
        mapController.getMapView().onResume();
        // When the user's position is known, it biases search suggestions toward that point;
        // without a location fix the proximity is left unchanged.
        if (mapController.getUserLatLng() != null) {
            Position center = Position.fromCoordinates(mapController.getUserLatLng().getLongitude(), mapController.getUserLatLng().getLatitude());
            searchView.setProximity(center);
        }
        // If the elevation panel is already open, its show button stays hidden.
        if (elevationContainer.getVisibility() == View.VISIBLE) {
            showElevationButton.setVisibility(View.GONE);
        }
        // Runs only on the first resume after view creation, because the flag is cleared straight
        // after.
        if (refreshPending) {
            mapController.centerOnSelection();
        }
        refreshPending = false;
        // Re-applies the zoom-out button state for whichever chart is current, so the button
        // matches the visible chart.
        if (elevationMode == ElevationStatusEvent.ProfileType.REACHABLE) {
            updateZoomButton(reachableElevationView);
        } else if (elevationMode == ElevationStatusEvent.ProfileType.FULL) {
            updateZoomButton(fullElevationView);
        }
    }

    @Override
    public void onPause() {
        mapController.pause();
        mapController.getMapView().onPause();
        // Cancels both the search view's suggestion request and any pending full geocode so no
        // response arrives while paused; nulling the field makes performGeocode's cancel check
        // skip it.
        searchView.cancelApiCall();
        if (geocodingCall != null) {
            geocodingCall.cancelCall();
            geocodingCall = null;
        }
        super.onPause();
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
        // Clearing the listener drops the flight manager's reference to this fragment's
        // reachability callback.
        FlightManagerProvider.getInstance().getFlightManager().setListener(null);
        // Both chart views own workers, and each must be stopped here.
        reachableElevationView.stopWorker();
        fullElevationView.stopWorker();
    }

    public void setCallback(MapInteractionListener.MapStatusListener callback) {
        this.callback = callback;
    }

    @Override
    public void onTrackUpdated(FlightRepository repository, Flight flight) {
        mapController.updateWind(repository, flight);
    }

    @Override
    public void onItemTapped(BoundingBox bounds) {
        // A null bounding box leaves the camera where it is.
        if (bounds != null) {
            mapController.zoomToBounds(bounds);
        }
    }

    @Override
    public void onReset() {
        mapController.refreshFeatures();
    }

    @Override
    public void onLayersSelected(ZoneType... types) {
        mapController.addGroups(types);
    }

    @Override
    public void onModesDeselected(Zone... zones) {
        mapController.removeMarkers(zones);
    }

    private void refreshMapView() {
        mapController.resetFeatures();
    }

    @Override
    public void onRefresh() {
        // The feature reset is posted to the UI thread, so the refresh can be triggered from any
        // thread.
        getActivity().runOnUiThread(() -> refreshMapView());
    }

    @Override
    public void onClear() {
        mapController.clearSelection();
    }

    @Override
    public void onTargetSelected(Flight flight) {
        mapController.addWind(flight);
    }

    @Override
    public void onModesSelected(Zone... zones) {
        mapController.addMarkers(zones);
    }

    @Override
    public void onLayersToggled(boolean visible, ZoneType... types) {
        mapController.setGroupsVisible(visible, types);
    }

    @Override
    public void onLayersChangedFull(boolean visible, boolean refresh, ZoneType... types) {
        mapController.setGroupsState(visible, refresh, types);
    }

    @Override
    public void onEnabledChanged(boolean visible) {
        // Shows the search box only while the map is enabled.
        searchView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPointUpdated(GeoPosition position) {
        mapController.centerOnPoint(position);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        mapController.setOverlayVisible(visible);
    }

    @Override
    public void onModeSelected(Zone zone) {
        mapController.addMarker(zone);
    }

    @Override
    public void onTargetUpdated(Flight flight) {
        // Shows the target's wind options and the map features again and hides the warning card.
        // Removing the flight manager listener stops reachability checks until onDismiss installs
        // one again.
        mapController.addWindOptions(flight, true, true);
        mapController.setFeaturesVisible(true);
        warningCard.setVisibility(View.GONE);
        FlightManagerProvider.getInstance().getFlightManager().setListener(null);
    }

    public void previewFlight(Flight flight) {
        // Hides the other features and frames the flight; onTargetUpdated or onFlagUpdated turn
        // the features back on.
        mapController.setFeaturesVisible(false);
        mapController.zoomToBounds(flight.getBounds());
    }

    @Override
    public void onTargetDeselected(Flight flight) {
        // A null flight hides the show button. A flight without warnings gets the OK styling and a
        // visible button unless the panel is already open. A warned flight only has its button
        // shown or hidden by panel state, and its styling is left to the status event handler.
        if (flight == null) {
            showElevationButton.setVisibility(View.GONE);
        } else if (flight.getWarning() == Flight.FlightWarning.NO_WARNING) {
            updateElevationButton(ElevationView.ElevationStatus.OK);
            if (elevationContainer.getVisibility() != View.VISIBLE) {
                showElevationButton.setVisibility(View.VISIBLE);
            }
        } else if (elevationContainer.getVisibility() == View.VISIBLE) {
            showElevationButton.setVisibility(View.GONE);
        } else {
            showElevationButton.setVisibility(View.VISIBLE);
        }
        if (flight != null) {
            // Only a non-null flight gets profiles requested and wind options drawn; the charts
            // themselves are filled only by the ElevationProfile and ElevationStatusEvent handlers
            // below.
            DownloadExecutor.submitElevationProfiles(flight);
            mapController.addWindOptions(flight, false, true);
        }
    }

    @Override
    public void onDismiss() {
        // Returns the elevation UI to the hidden, empty state it had after onCreateView, including
        // the default warning text.
        showElevationButton.setVisibility(View.GONE);
        elevationContainer.setVisibility(View.GONE);
        reachableElevationView.clearChart();
        fullElevationView.clearChart();
        warningText.setText(getString(R.string.no_dem_tile_for_mission) + " " + getString(R.string.please_download_import_dem));
        // This re-arms the reachability check on every flight plan change. onTargetUpdated removes
        // it again, and this reinstalls it.
        FlightManagerProvider.getInstance().getFlightManager().setListener(bounds -> checkMissionReachability());
    }

    @Override
    public void onTargetCleared(Flight flight) {
        // onTargetUpdated touches views, so it is posted to the UI thread.
        getActivity().runOnUiThread(() -> onTargetUpdated(flight));
    }

    @Override
    public void onModeDeselected(Zone zone) {
        mapController.removeMarker(zone);
    }

    @Override
    public void onModeUpdated(Zone zone) {
        mapController.updateMarker(zone);
    }

    @Override
    public void onFlagUpdated(boolean enabled) {
        mapController.setFeaturesVisible(enabled);
    }

    public ElevationView.ElevationStatus getElevationStatus() {
        // Reports only the reachable chart's status; the full-plan chart is not consulted.
        return reachableElevationView.getElevationStatus();
    }

    @Override
    public void onZoomChanged(ElevationView targetView) {
        updateZoomButton(targetView);
    }

    public boolean isSearchFocused() {
        // The null check lets callers ask before onCreateView has bound the view.
        return searchView != null && searchView.isFocused();
    }

    public boolean isTouchInsideSearch(MotionEvent ev) {
        // Compares the event's coordinates with the view's window position using strict
        // inequalities, so points on the edges count as outside. For example, with the view at
        // (100, 200) and a size of 300x50, x must lie in (100, 400) and y in (200, 250). The
        // result is only meaningful when the event's coordinates are in window space.
        int[] coordinates = new int[2];
        searchView.getLocationInWindow(coordinates);

        int viewX1 = coordinates[0];
        int viewY1 = coordinates[1];
        int viewX2 = viewX1 + searchView.getWidth();
        int viewY2 = viewY1 + searchView.getHeight();

        return ev.getX() > viewX1 && ev.getX() < viewX2 &&
            ev.getY() > viewY1 && ev.getY() < viewY2;
    }

    public void dismissSearchFocus() {
        // Does nothing when the fragment is detached or the view is not yet bound.
        if (getActivity() != null && searchView != null) {
            searchView.clearFocus();
            GeoUtils.hideKeyboard(getActivity());
        }
    }

    public void onTargetSelected(MapInteractionListener listener) {
        planListener = listener;
    }

    public void checkMissionReachability() {
        // Called by the flight manager listener and after a successful DEM download, possibly off
        // the UI thread, so only the card change is posted. The card is shown when the DEM has no
        // tile covering the project's summary, and is skipped when there is no project or no
        // activity.
        Project f = FlightManagerProvider.getInstance().getFlightManager();
        if (f != null && getActivity() != null) {
            // warn when no DEM tile covers the mission
            final boolean showWarning = !DemManager.getInstance().getDem().hasTileCoverage(f.getSummary());
            getActivity().runOnUiThread(() -> setWarningVisible(showWarning));
        }
    }

    private void setWarningVisible(boolean visible) {
        if (visible) {
            warningCard.setVisibility(View.VISIBLE);
        } else {
            warningCard.setVisibility(View.GONE);
        }
    }

    public LambicMapController getMapController() {
        return mapController;
    }

    private void updateElevationButton(ElevationView.ElevationStatus status) {
        // A context is needed for the drawables and colours below, so a detached fragment leaves
        // the button untouched.
        if (getContext() == null) {
            return;
        }
        // NO_DEM, LOW_ALTITUDE and GEOFENCE_BREACH give a red button with a warning icon.
        // SLOPE_ISSUE gives an orange button with the icon, and any other status, OK included,
        // gives the accent colour with no icon.
        if (status != ElevationView.ElevationStatus.NO_DEM && status != ElevationView.ElevationStatus.LOW_ALTITUDE
                && status != ElevationView.ElevationStatus.GEOFENCE_BREACH) {
            if (status == ElevationView.ElevationStatus.SLOPE_ISSUE) {
                Drawable s = ContextCompat.getDrawable(getContext(), R.drawable.ic_warning_white_24dp);
                if (s != null) {
                    // setCompoundDrawables uses the drawable's bounds as given, so a 60x60 box
                    // must be set or the icon would not be sized.
                    s.setBounds(0, 0, 60, 60);
                    showElevationButton.setCompoundDrawables(s, null, null, null);
                }
                showElevationButton.setBackgroundTintList((ColorStateList.valueOf(ContextCompat.getColor(getContext(), android.R.color.holo_orange_light))));
            } else {
                showElevationButton.setCompoundDrawables(null, null, null, null);
                showElevationButton.setBackgroundTintList((ColorStateList.valueOf(GeoUtils.getThemeColor(getContext(), R.attr.colorAccent))));
            }
        } else {
            Drawable d = ContextCompat.getDrawable(getContext(), R.drawable.ic_warning_white_24dp);
            if (d != null) {
                d.setBounds(0, 0, 60, 60);
                showElevationButton.setCompoundDrawables(d, null, null, null);
            }
            showElevationButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.red_500)));
        }
    }

    private void updateElevationView() {
        // Only one chart is visible at a time, and the zoom-out button is re-evaluated against
        // that chart.
        if (elevationMode == ElevationStatusEvent.ProfileType.REACHABLE) {
            reachableElevationView.setVisibility(View.VISIBLE);
            fullElevationView.setVisibility(View.GONE);
            updateZoomButton(reachableElevationView);
        } else {
            reachableElevationView.setVisibility(View.GONE);
            fullElevationView.setVisibility(View.VISIBLE);
            updateZoomButton(fullElevationView);
        }
    }

    private void bindViews(View view) {
        showElevationButton = view.findViewById(R.id.button_show_elevation);
        searchView = view.findViewById(R.id.preparation_map_search_location_widget);
        reachableElevationView = view.findViewById(R.id.view_elevation_reachable_flight);
        reachableElevationView.setDescription(getResources().getString(R.string.reachable_flight));
        reachableElevationView.setZoomGraphListener(this);
        fullElevationView = view.findViewById(R.id.view_elevation_full_flight);
        fullElevationView.setDescription(getResources().getString(R.string.full_flight));
        fullElevationView.setZoomGraphListener(this);
        elevationButtonGroup = view.findViewById(R.id.elevation_view_button_group);
        elevationContainer = view.findViewById(R.id.linearLayout_elevation);
        zoomOutButton = view.findViewById(R.id.btn_zoom_out);
        hideElevationButton = view.findViewById(R.id.btn_hide_elevation);
        warningText = view.findViewById(R.id.textView_warning);
        warningCard = view.findViewById(R.id.cardView_warning);
    }

    private void initMapView(View view) {
        // The host activity must be a BaseActivity, or this cast throws.
        mapController = new LambicMapController.Builder((BaseActivity) getActivity(), view, R.id.fly_map_view)
            .withUserLocation(R.id.center_on_user_location_button)
            .withCompass(R.id.align_map_north_button)
            .withWindIndicator(R.id.preparation_map_wind_indicator_widget)
            .withScaleBar(R.id.view_scale_bar)
            .build();
        // Installs the first reachability listener; after onTargetUpdated clears it, onDismiss
        // installs an equivalent one.
        FlightManagerProvider.getInstance().getFlightManager().setListener(this::onFlightPlanChanged);
    }

    private void onFlightPlanChanged(BoundingBox f) {
        // The bounding box argument is ignored; the check reads the current project itself.
        checkMissionReachability();
    }

    private void setupSearch() {
        searchView.setAccessToken(getString(R.string.mapbox_token));
        // The base URL can be overridden with the goldilocks.geocoding.url system property and
        // otherwise uses the library default; performGeocode uses the same lookup, so suggestions
        // and full searches go to the same server.
        searchView.setBaseUrl(System.getProperty("goldilocks.geocoding.url", com.mapbox.services.Constants.BASE_API_URL));
        // Uses the device locale string, such as "en_US".
        searchView.setLanguage(Locale.getDefault().toString());
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int id, KeyEvent event) {

                // Either the keyboard's search action or a hardware Enter key triggers a full
                // search; event is null for plain IME actions, hence the check. Returning true
                // consumes the action.
                if ((id == EditorInfo.IME_ACTION_SEARCH) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    GeoUtils.hideKeyboard(getActivity());
                    performGeocode();
                    return true;
                }
                return false;
            }
        });
        // Tapping a suggestion moves the map straight to that feature without a second request.
        searchView.setOnFeatureListener(new GeocoderAutoCompleteView.OnFeatureListener() {
            @Override
            public void onFeatureClick(CarmenFeature feature) {
                GeoUtils.hideKeyboard(getActivity());
                moveToFeature(feature);
            }
        });
    }

    private void moveToFeature(CarmenFeature f) {
        // A GeoJSON bbox is ordered west, south, east, north, so BoundingBox gets the two
        // latitudes first and then the two longitudes. For example, [2.2, 48.8, 2.4, 48.9] becomes
        // (48.8, 48.9, 2.2, 2.4).
        double[] b = f.getBbox();
        if(b != null) {
            BoundingBox bounds = new BoundingBox(b[1], b[3], b[0], b[2]);
            mapController.zoomToBounds(bounds);
        }else {
            Position p = f.asPosition();
            LatLng ll = new LatLng(p.getLatitude(), p.getLongitude(), p.getAltitude());
            // A point feature raises the zoom to at least 16. From zoom 12 the map zooms to 16; at
            // 17 it only pans and keeps 17.
            if (mapController.getMapView().getZoomLevel() < 16) {
                mapController.zoomTo(ll, 16);
            } else {
                mapController.animateTo(ll);
            }
        }
        // Logged for both the bbox path and the point path.
        UsageTracker.logEvent(UsageTracker.TrackedEvent.MAP_SEARCH_LOCATION);
    }

    private void performGeocode() {
        // Cancelling the previous request means only the latest query's response can move the map.
        if(geocodingCall != null){
            geocodingCall.cancelCall();
        }
        // Semicolons are stripped before the empty check, so a query of ";;" sends no request; in
        // that case the previous call is cancelled but still held in the field.
        String q = searchView.getText().toString().replace(";", "");
        if(q.isEmpty()){return;}
        // With autocomplete off, the text is matched as a complete query rather than as a prefix.
        geocodingCall = new MapboxGeocoding.Builder<>()
                .setAccessToken(getContext().getString(R.string.mapbox_token))
                .setBaseUrl(System.getProperty("goldilocks.geocoding.url", com.mapbox.services.Constants.BASE_API_URL))
                .setLocation(q)
                .setAutocomplete(false)
                .build();
        geocodingCall.enqueueCall(new Callback<GeocodingResponse>() {
            @Override
            public void onResponse(Call<GeocodingResponse> call, Response<GeocodingResponse> response) {
                // Only the first feature of a successful, non-empty response is used, and it
                // replaces the search text with its place name. Unsuccessful responses and
                // failures, including cancelled calls, leave the map unchanged.
                if(response.isSuccessful()){
                    if(!response.body().getFeatures().isEmpty()) {
                        CarmenFeature f = response.body().getFeatures().get(0);
                        if (f != null) {
                            searchView.setText(f.getPlaceName());
                            moveToFeature(f);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<GeocodingResponse> call, Throwable t) {

            }
        });

    }

    private void updateZoomButton(ElevationView el) {
        if (getContext() == null) {
            return;
        }
        // A viewport already at its bounds has nothing to zoom out to, so the button is greyed
        // out.
        if (el.isViewportAtBounds()) {
            // greyed out
            GeoUtils.setImageButtonEnabled(getContext(), false, zoomOutButton, R.drawable.ic_zoom_out_black_24dp);
        } else {
            GeoUtils.setImageButtonEnabled(getContext(), true, zoomOutButton, R.drawable.ic_zoom_out_black_24dp);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PolygonZone.PolygonRef target) {
        // Each PolygonRef event redraws all map features.
        mapController.refreshFeatures();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PolygonZone.PolygonHolder target) {
        // Forwards the polygon both to the status callback and to the plan listener.
        callback.onStatusModeChanged(target.polygon);
        planListener.onModeChanged(target.polygon);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Zone.ZoneHolder target) {
        if (target == null) {
            return;
        }
        mapController.refreshFeatures();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ScopeManager.ScopeEvent target) {
        if (target == null) {
            return;
        }
        // Add and edit sessions show the scope's marker while they are open and remove it when
        // done or discarded; a deleted scope has its marker updated rather than removed.
        switch (target.type) {
            case SCOPE_IMPORT_DONE:
                onReset();
                break;
            case ADD_SCOPE_STARTED:
            case EDIT_SCOPE_STARTED:
                mapController.addMarker(target.scope);
                break;
            case ADD_SCOPE_DONE:
            case ADD_SCOPE_DISCARDED:
            case EDIT_SCOPE_DONE:
            case EDIT_SCOPE_DISCARDED:
                mapController.removeMarker(target.scope);
                break;

            case SCOPE_DELETED:
                mapController.updateMarker(target.scope);
                break;

            case SCOPE_CENTERED:
                // need to zoom appropriately
                if (target.scope instanceof PolygonZone) {
                    PolygonZone p = (PolygonZone) target.scope;
                    // An empty polygon leaves the camera alone, and a one-point polygon frames
                    // that point's own bounds; larger polygons and all other zone kinds frame
                    // their footprint.
                    switch (p.pointCount()) {
                        case 0:
                            break;
                        case 1:
                            onItemTapped(p.getPoint(0).getBounds());
                            break;
                        default:
                            onItemTapped(target.scope.getFootprint());
                            break;
                    }
                } else {
                    onItemTapped(target.scope.getFootprint());
                }
                break;

            case REFRESH_MAP:
                mapController.refreshFeatures();
                break;

            case SCOPE_SELECTED:
                mapController.refreshFeatures();
                break;

            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LambicMapController.MapClickEvent click) {
        if (click == null) {
            return;
        }
        // Forwards the tapped map point to the status callback.
        callback.onStatusChanged(click.point);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ElevationProfile profile) {
        // set up the appropriate graph
        if (profile.type == ElevationStatusEvent.ProfileType.REACHABLE && reachableElevationView != null) {
            reachableElevationView.submitData(profile);
        } else if (profile.type == ElevationStatusEvent.ProfileType.FULL && fullElevationView != null) {
            fullElevationView.submitData(profile);
        }
        // show / hide the toggle if needed && set initial toggle position
        if (profile.flight.getNextFlightPoint() == null) {
            // can't reach the whole field
            // reset to the appropriate view
            reachableElevationView.setShowEndOfFlight(false);
            // Forces the reachable mode and hides the toggle. check() fires
            // ElevationToggleListener when the checked button changes, and updateElevationView is
            // also called directly for the case where it does not change.
            elevationMode = ElevationStatusEvent.ProfileType.REACHABLE;
            elevationButtonGroup.setVisibility(View.GONE);
            elevationButtonGroup.check(R.id.elevation_view_reachable_flight_button);
            updateElevationView();
        } else {
            // When a next flight point exists, the toggle is offered and the full chart marks the
            // end of the flight.
            elevationButtonGroup.setVisibility(View.VISIBLE);
            fullElevationView.setShowEndOfFlight(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ElevationStatusEvent target) {
        // BUILDING shows a calculating message and empties the chart, CLEAR only empties it, and
        // NO_DATA sets the no-data text. Any other status also sets the no-data text and, for the
        // reachable chart, restyles the show button. Any type other than FULL is applied to the
        // reachable chart.
        switch (target.status) {
            case BUILDING:
                switch (target.type) {
                    case FULL:
                        fullElevationView.setNoDataText(getString(R.string.elevation_calculating) + " " + getString(R.string.please_wait));
                        fullElevationView.clearChart();
                        break;
                    case REACHABLE:
                    default:
                        reachableElevationView.setNoDataText(getString(R.string.elevation_calculating) + " " + getString(R.string.please_wait));
                        reachableElevationView.clearChart();
                        break;
                }
                break;
            case CLEAR:
                switch (target.type) {
                    case FULL:
                        fullElevationView.clearChart();
                        break;
                    case REACHABLE:
                    default:
                        reachableElevationView.clearChart();
                        break;
                }
                break;
            case NO_DATA:
                switch (target.type) {
                    case FULL:
                        fullElevationView.setNoDataText(getString(R.string.elevation_profile_no_data));
                        break;
                    case REACHABLE:
                    default:
                        reachableElevationView.setNoDataText(getString(R.string.elevation_profile_no_data));
                        break;
                }
                break;
            default:
                switch (target.type) {
                    case FULL:
                        fullElevationView.setNoDataText(getString(R.string.elevation_profile_no_data));
                        break;
                    case REACHABLE:
                    default:
                        // Only the reachable chart restyles the button, which matches
                        // getElevationStatus reading that same chart.
                        updateElevationButton(reachableElevationView.getElevationStatus());
                        reachableElevationView.setNoDataText(getString(R.string.elevation_profile_no_data));
                        break;
                }
                break;
        }
    }

    /**
     * Without a thread mode, EventBus delivers on the posting thread, which is why
     * checkMissionReachability posts its UI change itself.
     */
    @Subscribe
    public void onEvent(DownloadProgress target) {
        Project f = FlightManagerProvider.getInstance().getFlightManager();
        // Re-checks reachability only after a successful DEM download and only while a project
        // exists.
        if (target.getDem() != null && target.getDem().isSuccess() && f != null) {
            checkMissionReachability();
        }
    }

    private class ZoomOutClickListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            // After fitting the current chart, the viewport is at its bounds, so the button is
            // greyed at once; onZoomChanged enables it again when the chart is zoomed in.
            if (elevationMode == ElevationStatusEvent.ProfileType.REACHABLE) {
                reachableElevationView.zoomToFit();
                GeoUtils.setImageButtonEnabled(getContext(), false, zoomOutButton, R.drawable.ic_zoom_out_black_24dp);
            } else if (elevationMode == ElevationStatusEvent.ProfileType.FULL) {
                fullElevationView.zoomToFit();
                GeoUtils.setImageButtonEnabled(getContext(), false, zoomOutButton, R.drawable.ic_zoom_out_black_24dp);
            }
        }
    }

    private class ElevationToggleListener implements RadioGroup.OnCheckedChangeListener {


        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any id other than the reachable button, including -1 when the group is cleared,
            // selects the full-plan chart.
            if (checkedId == R.id.elevation_view_reachable_flight_button) {
                elevationMode = ElevationStatusEvent.ProfileType.REACHABLE;
                LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Displayed elevation view changed to reachable flight");
            } else {
                elevationMode = ElevationStatusEvent.ProfileType.FULL;
                LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Displayed elevation view changed to full flight plan");
            }
            updateElevationView();
        }
    }

    private class ElevationVisibilityClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // One listener serves both buttons and tells them apart by view identity; each branch
            // keeps the panel and the show button mutually exclusive.
            if (view == hideElevationButton) {
                elevationContainer.setVisibility(View.GONE);
                showElevationButton.setVisibility(View.VISIBLE);
                LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Elevation view hidden");
            } else {
                elevationContainer.setVisibility(View.VISIBLE);
                showElevationButton.setVisibility(View.GONE);
                LogManager.getInstance().log(tag, LogManager.LogCategory.UI, "Elevation view shown");
            }
        }
    }

}
