/*
 * Connects a Mapbox-backed LambicMapView to the flight session, the mission zones and optional
 * on-screen buttons. A Builder collects the optional views and flags, and the private constructor
 * attaches click listeners and creates the layer controller and GPS provider. It then waits for
 * the map and its style before adding the ground-station marker, the drone layers and the scale
 * bar. resume() and pause() must be called in pairs: they register and unregister this object on
 * the default EventBus and start and stop GPS tracking. Between them, FlightParameters and
 * LocationTracker events update the buttons, the wind widget, the camera and the station marker,
 * while map taps become either a polygon-selection event or a MapClickEvent.
 */
package com.dalvetia.goldilocks.ui.map.controller;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.activities.BaseActivity;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.flight.BoundingBox;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.zone.PolygonZone;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.models.zone.ZoneType;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.models.control.FlightParameters;
import com.dalvetia.goldilocks.models.location.LocationTracker;
import com.dalvetia.goldilocks.models.profile.FlightTelemetry;
import com.dalvetia.goldilocks.ui.map.GpsLocationProvider;
import com.dalvetia.goldilocks.ui.map.LambicMapView;
import com.dalvetia.goldilocks.ui.map.ScaleBarController;
import com.dalvetia.goldilocks.ui.map.ScaleBarView;
import com.dalvetia.goldilocks.ui.map.geojson.SymbolOverlay;
import com.dalvetia.goldilocks.ui.monitoring.wind.WindIndicatorWidget;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives GPS fixes as a GpsLocationProvider.GpsListener and keeps only the latest one.
 */
public class LambicMapController implements GpsLocationProvider.GpsListener {

    private final BaseActivity activity;
    private final LambicMapView mapView;
    private final WindIndicatorWidget windIndicator;
    /**
     * Set only through Builder.withFlightState; gates creation of the drone layers, the
     * go-to-drone logic in resume and automatic recentering.
     */
    private final boolean showFlightPath;
    private final ImageButton goToDroneButton;
    private final boolean showGcs;
    private final boolean showLocationButton;
    private final ImageButton userLocationButton;
    private final ScaleBarView scaleBar;
    private final SessionManager flightState;
    /**
     * Stays null until the style loads, and stays null for good unless showGcs is set and the
     * station drawable resolves; the LocationTracker handler checks for this.
     */
    private SymbolOverlay gcsMarker;
    /**
     * Created in applyStyle once the style has loaded, so resume and pause must null-check it.
     */
    private DroneLayers droneOverlay;
    private MapLayerController featureManager;
    // region Drone Centering
    private boolean recentered;
    private GpsLocationProvider locationTracker;

    // endregion Drone Centering

    private Location userLocation;

    /**
     * Private, so instances come only from Builder.build. Any button may be null, and a listener
     * is attached only to the views that were found. The compass button is not kept in a field and
     * only gets its click listener here.
     */
    private LambicMapController(BaseActivity activity,
                                LambicMapView mapView,
                                WindIndicatorWidget windIndicator,
                                boolean showFlightPath,
                                ImageButton goToDroneButton,
                                boolean showGcs,
                                boolean showLocationButton,
                                ImageButton userLocationButton,
                                ImageButton compassButton,
                                ScaleBarView scaleBar,
                                SessionManager flightState) {
        this.activity = activity;
        this.mapView = mapView;
        recentered = false;
        this.windIndicator = windIndicator;
        this.showFlightPath = showFlightPath;
        this.flightState = flightState;
        this.goToDroneButton = goToDroneButton;

        if (goToDroneButton != null) {
            goToDroneButton.setOnClickListener(this::onGoToDroneClicked);
        }

        this.showGcs = showGcs;
        this.showLocationButton = showLocationButton;
        this.userLocationButton = userLocationButton;

        if (userLocationButton != null) {
            // Shown unconditionally here; resume later hides it again when showLocationButton is
            // false.
            userLocationButton.setVisibility(View.VISIBLE);
            userLocationButton.setOnClickListener(this::onGoToUserClicked);
        }

        if (compassButton != null) {
            compassButton.setVisibility(View.VISIBLE);
            compassButton.setOnClickListener(this::onCompassClicked);
        }

        this.scaleBar = scaleBar;

        featureManager = new MapLayerController(this);
        locationTracker = new GpsLocationProvider(activity.getApplication());

        // Map setup runs asynchronously, so gcsMarker and droneOverlay may still be null right
        // after construction.
        this.mapView.getMapAsync(map -> LambicMapController.this.setupMap(scaleBar, map));

    }

    /**
     * Unlike centerOnDrone, this does not set recentered, so a tap moves the camera once and later
     * telemetry events do not make it follow the drone.
     */
    private void onGoToDroneClicked(View v) {
        LogManager.getInstance().log("LambicMapController", LogManager.LogCategory.UI, "Go to drone clicked");
        if (flightState != null)
            centerOnPoint(flightState.getSensorState().getReferencePosition());
    }

    private void onGoToUserClicked(View v) {
        LogManager.getInstance().log("LambicMapController", LogManager.LogCategory.UI, "Go to user clicked");
        centerOnUser();
    }

    private void onCompassClicked(View v) {
        LogManager.getInstance().log("LambicMapController", LogManager.LogCategory.UI, "Compass clicked");
        mapView.setMapOrientation(0f);
    }

    private void setupMap(ScaleBarView scaleBar, MapboxMap map) {
        // selectOrCreateAreaAt returns true for every tap, marking each one as handled by this
        // listener.
        map.addOnMapClickListener(this::selectOrCreateAreaAt);

        // getStyle defers applyStyle until the style has loaded, so layers and images are only
        // added to a ready style.
        map.getStyle(style -> LambicMapController.this.applyStyle(scaleBar, map, style));
    }

    private void applyStyle(ScaleBarView scaleBar, MapboxMap map, Style style) {
        if (showGcs) {
            // If the drawable cannot be resolved, gcsMarker stays null and all station-position
            // events are ignored.
            Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.ic_station);
            if (drawable != null) {
                // The image is registered under "gcs-icon" before the overlay that refers to that
                // same name is created and added.
                style.addImage("gcs-icon", drawable);
                gcsMarker = new SymbolOverlay("gcs", "gcs-icon");
                gcsMarker.addTo(style);
            }
        }

        if (showFlightPath) {
            droneOverlay = new DroneLayers(activity, flightState, style);
            // Started here as well as in resume, because resume can run before the style loads and
            // would then have found droneOverlay still null.
            droneOverlay.start();
        }

        if (scaleBar != null) {
            new ScaleBarController(scaleBar, map);
        }
    }

    /**
     * When equipment resumes, check settings to determine which parts of the UI should be visible
     * and start location tracking.
     */
    public void resume() {

        // Registered first so the two event handlers below receive events. A second register
        // without an unregister in between makes EventBus throw, so each resume needs a matching
        // pause.
        EventBus.getDefault().register(this);

        if (droneOverlay != null)
            droneOverlay.start();

        // Default map setup
        mapView.moveTo(new LatLng(0, 0), 15);

        // Turn on or off location button
        if (showLocationButton) {
            // clearMap only enables the map view's location display, so this happens only when the
            // location button was requested.
            clearMap();
        }

        if (userLocationButton != null) {
            userLocationButton.setVisibility(showLocationButton ? View.VISIBLE : View.GONE);
        }

        if (flightState != null && windIndicator != null) {
            // Seeds the wind widget from the session's current sensor state, using the same three
            // values the FlightParameters handler passes later.
            windIndicator.updateSpeed(flightState.getSensorState().getSpeed(),
                    flightState.getSensorState().getTargetHeight(),
                    flightState.getAircraftProfile());
        }

        if (flightState != null && showFlightPath) {

            if (goToDroneButton != null) {
                // The go-to-drone button is visible only while a reference position exists.
                goToDroneButton.setVisibility(
                        (flightState.getSensorState().getReferencePosition() == null) ? View.GONE : View.VISIBLE);
            }

            if (flightState.getSensorState().getReferencePosition() != null) {
                // An instant jump through moveCamera, not an animation, and only when the drone
                // position is known.
                moveTo(flightState.getSensorState().getReferencePosition().toLatLng());
            }

        }

        // GPS tracking starts last; fixes then arrive through onLocationUpdate.
        locationTracker.start(this);
    }

    /**
     * Undoes resume: stops GPS, stores the camera with saveCamera, stops the drone layers and
     * unregisters from EventBus.
     */
    public void pause() {
        locationTracker.stop();
        mapView.saveCamera();
        if (droneOverlay != null)
            droneOverlay.stop();
        EventBus.getDefault().unregister(this);
    }

    public void setFeaturesVisible(boolean visible) {
        featureManager.setRouteVisible(visible);
    }

    @Override
    public void onLocationUpdate(Location location) {
        // Only stores the fix; the camera does not follow the user on its own.
        userLocation = location;
    }

    @Override
    public void onGpsLost() {

    }

    /**
     * Besides moving the camera, sets recentered so that later FlightParameters events keep the
     * camera on the drone. Without a session, nothing happens.
     */
    public void centerOnDrone() {

        if (flightState != null) {
            centerOnPoint(flightState.getSensorState().getReferencePosition());
            recentered = true;
        }
    }

    public void refreshFeatures() {
        featureManager.refreshLayers();
    }

    /**
     * Null positions are ignored, which covers a drone that has no reference position yet.
     */
    public void centerOnPoint(GeoPosition position) {
        if (position != null)
            animateTo(position.toLatLng());
    }

    public LambicMapView getMapView() {
        return mapView;
    }

    public LatLng getUserLatLng() {
        // Builds a new LatLng from the stored Location on each call, or returns null before the
        // first fix.
        return userLocation == null ? null : new LatLng(userLocation);
    }

    public void resetFeatures() {
        featureManager.clearFlightLayers();
    }

    /**
     * Gives the wind widget the session's aircraft profile, or null when the controller was built
     * without a session.
     */
    private FlightTelemetry getTelemetry() {
        return flightState != null ? flightState.getAircraftProfile() : null;
    }

    /**
     * Has three outcomes. With no fix, it shows the no-location toast. If the provider reports the
     * fix as stale, it shows the outdated-location text followed by the please-wait text.
     * Otherwise it animates the camera to the fix.
     */
    private void centerOnUser() {
        if (userLocation == null) {
            GeoUtils.showToast(activity, activity.getString(R.string.no_user_location));
        } else if (locationTracker.isStale()) {
            GeoUtils.showToast(activity, activity.getString(R.string.outdated_location) + " " + activity.getString(R.string.please_wait));
        } else {
            animateTo(new LatLng(userLocation));
        }
    }

    private void clearMap() {
        this.mapView.enableLocation();

    }

    //click from the map, not a marker
    private boolean selectOrCreateAreaAt(LatLng point) {

        for (Zone zone : FlightManagerProvider.getInstance().getFlightManager().getItems()) {
            if (zone.isSelected() && zone.isVisible() && !zone.isLocked() && (zone instanceof PolygonZone)) {

                PolygonZone geofence = (PolygonZone) zone;

                if (GeoUtils.isInsidePolygon(geofence.getPoints(), new GeoPosition(point))) {

                    EventBusHelper.post(new PolygonZone.PolygonHolder(geofence));
                    return true;

                }
            }
        }

        EventBusHelper.post(new MapClickEvent(new GeoPosition(point)));
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FlightParameters flightState) {

        if (flightState == null) return;

        if (goToDroneButton != null) {
            // The button is visible only while the event carries a reference position.
            goToDroneButton.setVisibility(
                    (flightState.getReferencePosition() == null) ? View.GONE : View.VISIBLE);
        }

        // Only recenter automatically if the user has asked to center on the drone
        if (showFlightPath && recentered) {
            centerOnPoint(flightState.getReferencePosition());
        }

        if (windIndicator != null) {
            // Speed and target height come from the event, while the profile still comes from the
            // session through getTelemetry and may be null.
            windIndicator.updateSpeed(flightState.getSpeed(), flightState.getTargetHeight(), getTelemetry());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LocationTracker locationTracker) {

        if (gcsMarker == null) return;
        GeoPosition gcsPosition = locationTracker.getDestination();
        if (gcsPosition != null) {
            gcsMarker.update(gcsPosition);
        }
    }

    /**
     * Null is ignored. Otherwise the pan is queued through getMapAsync, so it runs once the map is
     * ready and may run after this method returns.
     */
    public void animateTo(final LatLng latLng) {
        if (latLng != null)
            mapView.getMapAsync(map -> LambicMapController.animateCameraTo(latLng, map));

    }

    public void zoomToBounds(final BoundingBox bounds) {
        mapView.getMapAsync(map -> LambicMapController.applyBounds(bounds, map));
    }

    public void zoomTo(final LatLng latLng, final float zoom) {
        mapView.getMapAsync(map -> LambicMapController.animateZoomTo(latLng, zoom, map));
    }

    /**
     * Fits the camera to the bounds and then zooms out one level, which halves the scale. For
     * example, a fitted zoom of 14.2 becomes 13.2, so a box that exactly filled the view then
     * spans about half its width and height. If Mapbox returns no camera for the bounds, it falls
     * back to fitting them with 100 pixels of padding.
     */
    private static void applyBounds(BoundingBox bounds, MapboxMap map) {
        CameraPosition position = map.getCameraForLatLngBounds(bounds.toLatLngBounds());
        if (position != null) {
            CameraPosition offsetPosition = new CameraPosition.Builder(position)
                    .zoom(position.zoom - 1)
                    .build();
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(offsetPosition);
            map.animateCamera(update);
        } else {
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds.toLatLngBounds(), 100);
            map.animateCamera(update);
        }
    }

    private static void animateZoomTo(LatLng latLng, float zoom, MapboxMap map) {
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
        map.animateCamera(update);
    }

    private static void animateCameraTo(final LatLng latLng, MapboxMap map) {
        // Pans to the point and keeps the current zoom.
        CameraUpdate update = CameraUpdateFactory.newLatLng(latLng);
        map.animateCamera(update);
    }

    /**
     * Jumps at once, unlike animateTo's animation. Both callers here check for null before
     * calling, because this method does not.
     */
    private void moveTo(final LatLng latLng) {
        mapView.getMapAsync(map -> LambicMapController.jumpTo(latLng, map));
    }

    private static void jumpTo(LatLng latLng, MapboxMap map) {
        CameraUpdate update = CameraUpdateFactory.newLatLng(latLng);
        map.moveCamera(update);
    }

    /**
     * Does nothing without a wind widget. Otherwise it attaches the widget to the map, binds it to
     * the flight's wind data and shows it, since the Builder hid it on creation.
     */
    public void updateWind(FlightRepository flightRepository, Flight flight) {
        if (windIndicator == null) return;
        windIndicator.attachMap(mapView);
        windIndicator.bindWindSource(flightRepository, flight);
        windIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Works like updateWind, except that instead of binding a data source it calls stopSelection
     * on the widget.
     */
    public void showWindIndicator() {
        if (windIndicator == null) return;
        windIndicator.attachMap(mapView);
        windIndicator.stopSelection();
        windIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Detaches from the map as well as hiding. setOverlayVisible(true) only changes visibility, so
     * reattaching needs updateWind or showWindIndicator.
     */
    public void hideWind() {
        if (windIndicator == null) return;
        windIndicator.detachMap();
        windIndicator.setVisibility(View.GONE);
    }

    /**
     * Shows the wind indicator as it is bound, or hides and detaches it.
     */
    public void setOverlayVisible(boolean visible) {
        if (windIndicator == null) return;
        if (visible) {
            windIndicator.setVisibility(View.VISIBLE);
        } else {
            hideWind();
        }
    }

    /**
     * Unmarks every zone of the mission and redraws the layers, so no zone shows as selected.
     */
    public void clearSelection() {
        for (Zone zone : FlightManagerProvider.getInstance().getFlightManager().getItems()) {
            zone.setSelected(false);
        }
        // Selection is only a flag on each zone; the layers are redrawn so the map reflects the
        // cleared flags.
        featureManager.refreshLayers();
    }

    public void setWindEnabled(boolean enabled) {
        if (windIndicator == null) return;
        windIndicator.setEnabled(enabled);
    }

    /**
     * Targets the centroid of the selected zones' centers, so each selected zone contributes
     * exactly one point. With no zone selected it falls back to the user's last fix, and with
     * neither it does nothing. The move is an instant jump, not an animation.
     */
    public void centerOnSelection() {

        List<Zone> selected = new ArrayList<>();
        for (Zone zone : FlightManagerProvider.getInstance().getFlightManager().getItems()) {
            if (zone.isSelected()) selected.add(zone);
        }

        LatLng target = null;

        if (selected.size() > 0) {
            List<GeoPosition> positions = new ArrayList<>();
            for (Zone zone : selected) {
                positions.add(zone.getCenter());
            }
            GeoPosition center = GeoUtils.centroid(positions);
            target = center.toLatLng();
        } else if (userLocation != null) {
            target = new LatLng(userLocation);
        }

        if (target != null) moveTo(target);
    }

    /**
     * Hands the flight to featureManager.onFlightLoaded; the wind widget is not touched here.
     */
    public void addWind(Flight flight) {

        featureManager.onFlightLoaded(flight);
    }

    /**
     * focused and animate are passed unchanged to showFlightWithFocus.
     */
    public void addWindOptions(Flight flight, boolean focused, boolean animate) {

        featureManager.showFlightWithFocus(flight, focused, animate);

    }

    /**
     * Calls showFlight with false as its second argument.
     */
    public void addWindWithoutFocus(Flight flight) {
        featureManager.showFlight(flight, false);
    }

    public void addGroups(ZoneType... selectedItemTypes) {
        featureManager.deselectItemsById(selectedItemTypes);
    }

    public void setGroupsVisible(boolean visible, ZoneType... types) {
        featureManager.setItemsSelectedByType(visible, types);
    }

    public void setGroupsState(boolean visible, boolean exclusive, ZoneType... types) {
        featureManager.applyItemSelection(visible, exclusive, types);
    }

    public void addMarkers(Zone... itemIds) {
        featureManager.deselectItems(itemIds);
    }

    public void addMarker(Zone zone) {
        featureManager.showItem(zone);
    }

    /**
     * Calls featureManager.selectItem once per zone, in argument order; an empty argument list
     * does nothing.
     */
    public void removeMarkers(Zone... points) {
        for (Zone zone : points) {
            featureManager.selectItem(zone);
        }
    }

    public void removeMarker(Zone zone) {
        featureManager.hideItem(zone);
    }

    public void updateMarker(Zone geofenceItem) {
        featureManager.refreshItem(geofenceItem);
    }


    //region EVENT Helpers
    public static class MapClickEvent {
        /**
         * Map coordinates of a tap that did not land inside a selected, visible, unlocked polygon
         * zone.
         */
        public final GeoPosition point;

        /**
         * Package-private, so only this package creates the event; other subscribers only read
         * point.
         */
        MapClickEvent(GeoPosition point) {
            this.point = point;
        }
    }
    //endregion Event Helpers

    public static class Builder {

        private final BaseActivity activity;
        private final LambicMapView mapView;
        private final View rootView;
        private WindIndicatorWidget windIndicator;
        private boolean showFlightPath;
        private boolean showGcs;
        private ImageButton goToDroneButton;
        private boolean showLocationButton;
        private ImageButton userLocationButton;
        private SessionManager flightState;
        private ImageButton compassButton;
        private ScaleBarView scaleBar;

        /**
         * The map view is looked up by id at once. Every optional part starts off, and each with*
         * call turns one on.
         */
        public Builder(BaseActivity activity, View rootView, int mapId) {
            this.activity = activity;
            this.rootView = rootView;
            mapView = rootView.findViewById(mapId);
            windIndicator = null;
            showFlightPath = false;
            showGcs = false;
            goToDroneButton = null;
            showLocationButton = false;
            userLocationButton = null;
            compassButton = null;
        }

        /**
         * The widget is hidden as soon as it is found; updateWind, showWindIndicator or
         * setOverlayVisible show it later.
         */
        public Builder withWindIndicator(int id) {
            windIndicator = rootView.findViewById(id);
            windIndicator.setVisibility(View.GONE);
            return this;
        }

        public Builder withScaleBar(int id) {
            scaleBar = rootView.findViewById(id);
            return this;
        }


        /**
         * A single call both supplies the session and enables flight-path display. Without it,
         * flightState stays null and every drone branch in the controller is skipped.
         */
        public Builder withFlightState(int goToDroneId, SessionManager flightState) {

            showFlightPath = true;
            this.flightState = flightState;
            goToDroneButton = rootView.findViewById(goToDroneId);
            return this;
        }

        public Builder withGcs() {
            showGcs = true;
            return this;
        }

        /**
         * Setting showLocationButton also makes resume call clearMap, which enables the map view's
         * location display.
         */
        public Builder withUserLocation(int id) {
            showLocationButton = true;
            userLocationButton = rootView.findViewById(id);
            return this;
        }

        public Builder withCompass(int id) {
            compassButton = rootView.findViewById(id);
            return this;
        }

        /**
         * Values are copied into the controller's fields, so later with* calls on this Builder do
         * not change a controller that has already been built.
         */
        public LambicMapController build() {
            return new LambicMapController(activity, mapView, windIndicator, showFlightPath, goToDroneButton,
                    showGcs, showLocationButton, userLocationButton, compassButton, scaleBar, flightState);

        }

    }
}
