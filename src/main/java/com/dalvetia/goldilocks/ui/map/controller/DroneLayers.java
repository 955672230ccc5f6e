/*
 * Draws the connected drone's live state on the map: its icon, flight path, hold and racetrack
 * arcs, takeoff and landing lines, no-fly zones, geofence and photo footprints. The constructor
 * builds every layer and adds it to the style. start() fills the layers from the current
 * SessionManager state and then subscribes to EventBus; stop() unsubscribes. Each subscribed event
 * only triggers a refresh on the main thread: the handlers ignore the payload and reread the state
 * from SessionManager.
 */
package com.dalvetia.goldilocks.ui.map.controller;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.flight.CameraFootprint;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.Racetrack;
import com.dalvetia.goldilocks.models.connection.FlightDroneComponent;
import com.dalvetia.goldilocks.models.zone.GeofenceZone;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.NoFlyZone;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.models.camera.CtuModel;
import com.dalvetia.goldilocks.models.control.FlightParameters;
import com.dalvetia.goldilocks.ui.map.geojson.ArcOverlay;
import com.dalvetia.goldilocks.ui.map.geojson.ArrowLayer;
import com.dalvetia.goldilocks.ui.map.geojson.DroneLayer;
import com.dalvetia.goldilocks.ui.map.geojson.DronePhotoLayer;
import com.dalvetia.goldilocks.ui.map.geojson.FlightPathLayer;
import com.dalvetia.goldilocks.ui.map.geojson.LineOverlay;
import com.dalvetia.goldilocks.ui.map.geojson.StyledLineLayer;
import com.dalvetia.goldilocks.ui.map.geojson.ZoneLayerFactory;
import com.dalvetia.goldilocks.ui.map.geojson.ZoneLayers;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DroneLayers {

    /**
     * Every update method reads from this object; the events themselves carry no data used here.
     */
    private final SessionManager drone;

    private final DroneLayer iconLayer;
    private final FlightPathLayer flightPathLayer;

    private final ArcOverlay holdLayer;
    private final ArcOverlay racetrackLayer;

    private final LineOverlay takeoffLayer;
    private final StyledLineLayer landingLayer;

    private final ZoneLayers noFlyLayer;
    private final ZoneLayers geofenceLayer;

    private final DronePhotoLayer extraLayer;

    /**
     * True while the photo layer is showing pictures; it has nothing to do with EventBus
     * registration.
     */
    private boolean registered = false;

    DroneLayers(Context context, SessionManager drone, Style style) {
        this.drone = drone;

        Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_map_uav);

        // Without the drawable, no image named drone-icon is added to the style.
        if (icon != null) {
            style.addImage("drone-icon", icon);
        }

        holdLayer = new ArcOverlay("drone-hold");

        racetrackLayer = new ArcOverlay("drone-racetrack");

        takeoffLayer = new LineOverlay("drone-takeoff");

        landingLayer = new StyledLineLayer("drone-landing");

        noFlyLayer = ZoneLayerFactory.createZoneLayers("drone-no-fly-zones");
        geofenceLayer = ZoneLayerFactory.createZoneLayersAlt("drone-geofence");

        ArrowLayer arrows = new ArrowLayer("arrows-flight-path-from-drone");
        // The arrow layer is handed to the flight path layer rather than added to the style here.
        flightPathLayer = new FlightPathLayer("drone-flight-path", arrows);

        extraLayer = new DronePhotoLayer();

        iconLayer = new DroneLayer(context, "drone-icon", style);

        addLayers(style);
    }

    /**
     * Refreshing before register() makes the layers show the current state without waiting for an
     * event. EventBus rejects a second register, so calls to start() and stop() must alternate.
     */
    public void start() {
        refreshAll();
        EventBus.getDefault().register(this);
    }

    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    private void updateNoFlyZones() {
        List<NoFlyZone> zones = drone.getMissionItems();

        // The returned list must not be null. An empty list clears the layer instead of updating
        // it.
        if (zones.isEmpty()) {
            noFlyLayer.clear();
        } else {
            noFlyLayer.update(zones);
        }
    }

    private void updateGeofence() {
        GeofenceZone plan = drone.getLastPlan();

        if (plan != null) {
            geofenceLayer.update(plan);
        } else {
            geofenceLayer.clear();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Racetrack event) {
        updateRacetrack();
    }

    private void updateRacetrack() {
        racetrackLayer.update(drone.getHoldMessage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionManager.MissionEvent event) {
        updateHold();
    }

    private void updateHold() {
        holdLayer.update(drone.getLatestHold());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LandingStrip event) {
        updateLanding();
    }

    private void updateLanding() {
        LandingStrip strip = drone.getActiveFlight();

        // With a strip but no current mission, the layer keeps its previous content.
        if (strip != null) {
            Flight flight = drone.getCurrentMission();

            if (flight != null) {
                // The strip is marked flown only when the mission status is FLOWN_COMPLETED.
                landingLayer.setItemFlown(strip, flight.getStatus() == Flight.FlightStatus.FLOWN_COMPLETED);
            }
        } else {
            landingLayer.clear();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Takeoff event) {
        updateTakeoff();
    }

    private void updateTakeoff() {
        Takeoff takeoff = drone.getFlightData();

        if (takeoff != null) {
            Flight flight = drone.getCurrentMission();

            if (flight != null) {
                // Same pattern as landing: the takeoff line is drawn only when both takeoff data
                // and a mission exist, and is cleared only when takeoff data is missing.
                takeoffLayer.update(takeoff, isFromDrone(), flight.hasFlownWaypoint());
            }
        } else {
            takeoffLayer.clear();
        }
    }

    private boolean isFromDrone() {
        Flight flight = drone.getCurrentMission();

        // A missing mission counts as not starting with the elevator.
        return flight != null ? flight.startsWithElevator() : false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionManager.ReadyEvent event) {
        updateNoFlyZones();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionManager.ConnectedEvent event) {
        updateGeofence();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FlightParameters event) {
        updateDroneIcon();
    }

    /**
     * The icon is redrawn from the latest sensor state on each FlightParameters event.
     */
    private void updateDroneIcon() {
        iconLayer.update(drone.getSensorState());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FlightDroneComponent event) {
        // The flight path is updated before takeoff, whose flown state also depends on the
        // mission's flown waypoints.
        updateFlightPath();
        updateTakeoff();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionManager.ResetEvent event) {
        refreshAll();
    }

    private void updateFlightPath() {
        Flight mission = drone.getCurrentMission();

        // Without a mission the flight path layer is left unchanged, not cleared.
        if (mission != null) {
            flightPathLayer.setPath(drone.getWaypointState().getWaypoints(),
                    mission.getLastFlownWaypointIndex());
        }
    }

    private void updateExtraLayer() {
        final CtuModel ctu = drone.getInputState();

        // Acts only on transitions. Turning projection on loads the pictures once and turning it
        // off clears them; while they are showing, CameraFootprint events reload them.
        if (!registered && ctu.isShowProjection()) {
            extraLayer.setPhotos(ctu.getPictures());
            registered = true;
        } else if (registered && !ctu.isShowProjection()) {
            extraLayer.clear();
            registered = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CameraFootprint event) {
        if (registered) {
            extraLayer.setPhotos(drone.getInputState().getPictures());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CtuModel event) {
        updateExtraLayer();
    }

    /**
     * Also runs on ResetEvent, so every layer is rebuilt from the session after a reset.
     */
    private void refreshAll() {
        updateHold();
        updateRacetrack();
        updateTakeoff();
        updateLanding();
        updateNoFlyZones();
        updateGeofence();
        updateFlightPath();
        updateExtraLayer();
        updateDroneIcon();
    }

    private void addLayers(Style style) {
        // Keep this sequence when adding a layer: photos go first and the drone icon goes last,
        // after every other layer.
        extraLayer.addToStyle(style);
        // Place the no fly zone layer under flight path
        noFlyLayer.addTo(style);
        takeoffLayer.addTo(style);
        landingLayer.addToStyle(style);
        flightPathLayer.addTo(style);
        racetrackLayer.addTo(style);
        holdLayer.addTo(style);
        geofenceLayer.addTo(style);
        iconLayer.addTo(style);
    }
}
