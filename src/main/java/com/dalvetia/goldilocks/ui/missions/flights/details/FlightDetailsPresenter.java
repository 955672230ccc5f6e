/*
 * Presents one Flight on a details view and a map. onSave fills the view from the flight's fields
 * and attaches observers to its landing strip, takeoff, wind, timeout and connection paths. It
 * also pushes layers, the track and the DEM footprint to the map, and onAddLandingStrip detaches
 * those same observers. The observers turn model changes into map and view calls, mostly through
 * onConfirm, which recomputes the readiness message and visibility. onAppReady nulls both view and
 * map, and only notifyFlightChanged checks for that before using them.
 */
package com.dalvetia.goldilocks.ui.missions.flights.details;

import android.content.Context;
import android.text.TextUtils;

import com.dalvetia.goldilocks.activities.FlownPostFlightActivity;
import com.dalvetia.goldilocks.activities.NewChecklistActivity;
import com.dalvetia.goldilocks.download.DownloadExecutor;
import com.dalvetia.goldilocks.models.FlightManager;
import com.dalvetia.goldilocks.models.FlightManagerProvider;
import com.dalvetia.goldilocks.models.binding.BindingManager;
import com.dalvetia.goldilocks.models.binding.ConnectionStatus;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.flight.NamedEntity;
import com.dalvetia.goldilocks.models.connection.ConnectionPath;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.models.zone.ZoneType;
import com.dalvetia.goldilocks.models.gis.DigitalElevationModel;
import com.dalvetia.goldilocks.models.gis.GeoTiffRaster;
import com.dalvetia.goldilocks.models.picture.PictureFileStore;
import com.dalvetia.goldilocks.models.session.PartCatalog;
import com.dalvetia.goldilocks.ui.map.MapInteractionListener;
import com.dalvetia.goldilocks.ui.missions.flights.area.DebouncedSaver;

import java.util.ArrayList;
import java.util.List;

public class FlightDetailsPresenter
    implements FlightDetailsContract.Presenter,
    MapInteractionListener.MapStatusListener {

  /**
   * Not final because onAppReady sets it to null; every method except notifyFlightChanged uses it
   * without a null check.
   */
  private FlightDetailsContract.DetailsView view;
  private final FlightManager missionStore;
  private final FlightRepository flightRepository;
  private final Flight flight;
  private final DigitalElevationModel elevationModel;
  private MapInteractionListener.MapCallbackListener mapView;

  /**
   * Shows a changed communication timeout in the view; onSave registers it and onAddLandingStrip
   * removes it.
   */
  private Flight.TimeoutListener batteryListener =
      timeout -> view.showIndex(timeout);

  /**
   * Added to the landing strip by setupLanding; a general change clears this flight's map target,
   * while the per-strip callback does nothing.
   */
  private LandingStrip.Observer elevationListener =
      new LandingStrip.Observer() {
        @Override
        public void onChanged() {
          mapView.onTargetCleared(flight);
        }

        @Override
        public void onChanged(LandingStrip strip) {
        }
      };

  /**
   * Added to the takeoff by setupTakeoff; any change clears this flight's map target, and removal
   * is ignored.
   */
  private Takeoff.TakeoffListener settingListener =
      new Takeoff.TakeoffListener() {
        @Override
        public void onChanged() {
          mapView.onTargetCleared(flight);
        }

        @Override
        public void onRemoved() {
        }
      };

  /**
   * Each wind update goes to onAltitudeChanged with the new value and its silent flag.
   */
  private Flight.WindListener altitudeListener =
      FlightDetailsPresenter.this::onAltitudeChanged;
  /**
   * One DebouncedSaver per connection path, in getConnections order; onAddLandingStrip uses that
   * index order to detach each saver from the path it was added to.
   */
  private List<DebouncedSaver> flightItems = new ArrayList<>();

  public FlightDetailsPresenter(FlightDetailsContract.DetailsView view,
                                MapInteractionListener.MapCallbackListener mapView,
                                FlightManager missionStore,
                                FlightRepository flightRepository,
                                Flight flight,
                                DigitalElevationModel elevationModel) {
    this.view = view;
    this.mapView = mapView;
    this.missionStore = missionStore;
    this.flightRepository = flightRepository;
    this.flight = flight;
    this.elevationModel = elevationModel;
  }

  @Override
  public void onAppReady() {
    view = null;
    mapView = null;
  }

  /**
   * Refreshes the flight caches in the repository, then reselects the flight and reloads the
   * landing-strip and takeoff layers before resetting and refreshing the map.
   */
  @Override
  public void onRemoveClicked() {
    flightRepository.updateFlightCaches(flight);

    // Update map
    mapView.onTargetSelected(flight);
    mapView.onLayersSelected(ZoneType.LANDING_STRIP);
    mapView.onLayersSelected(ZoneType.TAKEOFF);
    mapView.onReset();
    mapView.onRefresh();
  }

  @Override
  public void onStart() {
    view.showAltitude(flight);
  }

  @Override
  public void onResume() {
    view.showAltitude(flight);
  }

  @Override
  public void onPause() {
    view.showOverlap(flight);
  }

  @Override
  public void onStop() {
    view.showMargin(flight);
  }

  @Override
  public void onDestroy() {
    view.setEnabledState(flight.isConfigured());
  }

  @Override
  public void onRefresh() {
    view.setChecked(flight.isDoNotUseDem());
  }

  @Override
  public void onLandingStripSelected(LandingStrip landingStrip) {
    missionStore.setActiveFlight(landingStrip);
  }

  /**
   * Before the checklist screen opens, the landing altitude is forced to the DEM value with zero
   * glide slope, the binding status is set to neutral and stored pictures are cleared.
   */
  @Override
  public void onContextReady(Context context) {
    mapView.onClear();
    if (flight.hasLanding()) {
      flight.getLanding().setAltitudeSource(LandingStrip.ElevationSource.DEM_VALUE);
      flight.getLanding().setGlideSlope(0.0);
    }

    BindingManager bindings = BindingManager.getInstance();
    bindings.setConnStatus(ConnectionStatus.NEUTRAL);

    PictureFileStore.clearPictures();

    // The mission id comes from the repository's current session, not from the flight.
    String missionId = flightRepository.getSession().getId();
    NewChecklistActivity.start(context, missionId, flight.getId());
  }

  @Override
  public void onContextChanged(Context context) {
    String missionId = flightRepository.getSession().getId();
    FlownPostFlightActivity.start(context, missionId, flight.getId());
  }

  @Override
  public void onStatusModeChanged(Zone zone) {
  }

  @Override
  public void onStatusChanged(GeoPosition position) {
  }

  /**
   * Binds the flight to the view and map. Calls should be paired with onAddLandingStrip, because
   * flightItems grows by one entry per connection path on every call.
   */
  @Override
  public void onSave() {
    if (flight.hasLanding()) {
      flight.getLanding().setAltitudeSource(LandingStrip.ElevationSource.DEM_VALUE);
      flight.getLanding().setGlideSlope(0.0);
    }
    view.showScale(flight.getWindDirection());
    view.showDialog(flight.getName(), flight.getMission(),
        flight.isDoNotUseDem());
    view.showGeofence(flight.getCameraConfig());
    view.showIndex(flight.getComTimeout());
    view.showPartCatalog(flight.getDroneModel());
    view.showCaptureTime(flight);
    setupItems(flight);
    setupLanding(flight);
    setupTakeoff(flight);
    flight.addWindListener(altitudeListener);
    flight.addTimeoutListener(batteryListener);

    // Update map
    mapView.onLayersToggled(true, ZoneType.NO_FLY_ZONE);
    mapView.onTargetUpdated(flight);
    mapView.onTargetDeselected(flight);
    mapView.onTrackUpdated(flightRepository, flight);
    mapView.onVisibilityChanged(true);
    mapView.onEnabledChanged(false);
    // Order matters: onConfirm sets the readiness message, then updateState either blanks it and
    // hides the control for a dirty waypoint or runs onConfirm again through notifyFlightChanged.
    onConfirm();
    updateState();

    // If no raster matches the flight's DEM name, no footprint is drawn.
    GeoTiffRaster raster = elevationModel.findGeoTiff(flight.getDemToUse());
    if (raster != null) {
      mapView.onModesDeselected(raster.getFootprint());
    }

    // A flown flight is unlocked and has its map flag and overlays cleared; any other flight is
    // locked.
    if (flight.isFlown()) {
      view.setLocked(false);
      mapView.onFlagUpdated(false);
      mapView.onClear();
    } else {
      view.setLocked(true);
    }
  }

  /**
   * Undoes the registrations made in onSave.
   */
  @Override
  public void onAddLandingStrip() {
    // Update map
    mapView.onVisibilityChanged(false);
    flight.removeWindListener(altitudeListener);
    flight.removeTimeoutListener(batteryListener);
    if (flight.hasLanding()) {
      flight.getLanding().removeObserver(elevationListener);
    }
    if (flight.hasTakeoff()) {
      flight.getTakeoff().removeListener(settingListener);
    }
    // The loop pairs each connection path with the saver at the same index from setupItems, so the
    // number of connections must match what it was at onSave.
    if (flight.getWaypoints().size() > 0) {
      int i = 0;
      for (ConnectionPath path : flight.getConnections()) {
        path.removeListener(flightItems.get(i));
        i++;
      }
      flightItems.clear();
    }
  }

  @Override
  public void onAddTakeoff() {
    flightRepository.updateFlight(flight);
  }

  @Override
  public void onDelete() {
    mapView.onItemTapped(flight.getBounds());
  }

  @Override
  public void onEdit() {
    view.showFlightPath(flight);
  }

  @Override
  public void onCancel() {
    view.showGsd(flight);
  }

  /**
   * Visible when the flight is flown or has NO_ERROR. If it is not flown and has NO_ERROR, the
   * warning text is shown. If it is flown, the message is empty whatever the error. If it is not
   * flown and has an error, the error message is shown and the control is hidden.
   */
  @Override
  public void onConfirm() {
    Flight.ReadinessError error = flight.getReadinessError();
    view.setVisible(flight.isFlown() || error == Flight.ReadinessError.NO_ERROR);

    if (error == Flight.ReadinessError.NO_ERROR && !flight.isFlown()) {
      view.showMessage(flight.getWarningMessage(flight.getWarning()));
    } else {
      String message = flight.isFlown() ? "" : flight.getReadinessErrorMessage(error);
      view.showMessage(message);
    }
  }

  @Override
  public void onClear() {
    notifyFlightChanged(flight);
  }

  @Override
  public List<GeoTiffRaster> getPoints() {
    return elevationModel.getGeoTiffs();
  }

  @Override
  public String getName() {
    return flight.getDemToUse();
  }

  @Override
  public void onPointSelected(GeoTiffRaster selected) {
    if (selected == null) {
      // The cast fixes which setDemToUse overload a bare null resolves to. A null selection clears
      // the active DEM.
      flightRepository.setDemToUse(flight, (GeoTiffRaster) null);
      elevationModel.clearActive(flight);
      mapView.onLayersSelected(ZoneType.DEM_ZONE);
    } else {
      // Persists the choice, marks the raster active in the elevation model, reloads the DEM layer
      // and outlines the raster's footprint.
      flightRepository.setDemToUse(flight, selected);
      elevationModel.setActive(flight, selected);
      mapView.onLayersSelected(ZoneType.DEM_ZONE);
      mapView.onModesDeselected(selected.getFootprint());
    }
  }

  @Override
  public void onLandingStripRemoved(LandingStrip landingStrip) {
    // The repository update comes first so that onConfirm reads the changed readiness state.
    flightRepository.closeFirstPart(flight);
    view.showLoading();
    onConfirm();

    // Reset map
    mapView.onTargetCleared(flight);
    mapView.onModesSelected(landingStrip);
    mapView.onTargetDeselected(flight);
  }

  @Override
  public void onTakeoffSelected(Takeoff selected) {
    // Removes the takeoff before onConfirm recomputes readiness; the selected takeoff is then
    // highlighted and updated on the map.
    flightRepository.removeTakeoff(flight);
    view.hideLoading();
    onConfirm();

    // Reset map
    mapView.onTargetCleared(flight);
    mapView.onModesSelected(selected);
    mapView.onModeUpdated(selected);
    mapView.onTargetDeselected(flight);
  }

  @Override
  public void onIndexSelected(int index) {
    // The spinner position indexes the part catalog directly. The flight path is then rebuilt
    // non-silently, but only when waypoints exist.
    PartCatalog partCatalog = PartCatalog.getPartAt(index);
    flightRepository.attachSetupPart(flight, partCatalog);
    applyAltitude(false);
    view.showFlight(flight);
  }

  @Override
  public void onFlightSelected(Flight selected) {
    // Reacts only when the selection is this flight and that flight has waypoints.
    if (selected.equals(flight)) {
      if (flight.hasWaypoints()) {
        updateState();
      }
    }
  }

  /**
   * When no waypoint is dirty, it refreshes the capture time, the map target and readiness through
   * notifyFlightChanged.
   */
  public void updateState() {
    // A dirty waypoint (the path is being built) hides the readiness message and the control, and
    // dismisses the map target.
    if (flight.hasDirtyWaypoint()) {
      view.showError();
      mapView.onDismiss();
      view.showMessage("");
      view.setVisible(false);
    } else {
      notifyFlightChanged(flight);
    }
  }

  @Override
  public void onNameChanged(String editable) {
    flightRepository.renameFlight(flight, editable);
  }

  @Override
  public void onTitleEdited(String editable) {
    List<NamedEntity> missions = flightRepository.getNamedEntities();
    // An existing entity with the same name is reused. An unmatched non-empty name creates a new
    // NamedEntity, and an unmatched empty text attaches null.
    NamedEntity mission = NamedEntity.findByName(missions, editable);
    if (mission == null && !TextUtils.isEmpty(editable)) {
      mission = new NamedEntity(editable);
    }
    flightRepository.attachNamedEntity(this.flight, mission);
  }

  /**
   * Does nothing once onAppReady has nulled the view or the map, so onClear and the clean branch
   * of updateState are then no-ops.
   */
  private void notifyFlightChanged(Flight flight) {
    if (view != null && mapView != null) {
      view.showCaptureTime(flight);
      mapView.onTargetCleared(flight);

      // Update map
      onConfirm();
    }
  }

  /**
   * Builds the flight path with the flight manager singleton and passes silent through; a flight
   * without waypoints is left alone.
   */
  private void applyAltitude(boolean silent) {
    if (flight.hasWaypoints()) {
      DownloadExecutor.buildFlightPath(
          FlightManagerProvider.getInstance().getFlightManager(), flight,
          silent);
    }
  }

  /**
   * With silent false and a fixed segment, the map is dismissed, the path is rebuilt silently and
   * the target is kept. With silent false and no fixed segment, the target is deselected. With
   * silent true, nothing is rebuilt or deselected. The map is reset in every case.
   */
  private void onAltitudeChanged(float altitude, boolean silent) {
    view.showScale(altitude);
    boolean deselectTarget = true;
    if (flight.hasWaypoints() && hasActiveItems(flight.getWaypoints())) {
      mapView.onDismiss();
      if (!silent) {
        applyAltitude(true);
        // An elevation request was sent, so the target is left as it is
        deselectTarget = false;
      }
    }

    if (flight.hasLanding() && flight.getLanding().isFixedHeading()) {
      view.showFlightSummary(flight);
    }

    if (flight.hasTakeoff() && flight.getTakeoff().isEnabled()) {
      view.showSurfaceArea(flight);
    }

    if (!silent && deselectTarget) {
      mapView.onTargetDeselected(flight);
    }

    mapView.onReset();
  }

  /**
   * True as soon as one segment is fixed; an empty list gives false.
   */
  private boolean hasActiveItems(List<ConnectionSegment> waypoints) {
    for (ConnectionSegment segment : waypoints) {
      if (segment.isFixed()) {
        return true;
      }
    }
    return false;
  }

  private void setupLanding(Flight flight) {
    // Update map
    mapView.onLayersSelected(ZoneType.LANDING_STRIP);
    // enableAll runs whether or not a landing strip exists.
    missionStore.enableAll();

    if (flight.hasLanding()) {
      LandingStrip strip = flight.getLanding();
      view.showFlightSummary(flight);
      // Only a fixed-heading strip is turned to the current wind direction before its observer is
      // attached.
      if (strip.isFixedHeading()) {
        strip.setHeading(flight.getWindDirection());
      }
      strip.addObserver(elevationListener);
      mapView.onReset();
    } else {
      view.showLoading();
    }
  }

  private void setupTakeoff(Flight flight) {
    mapView.onLayersSelected(ZoneType.TAKEOFF);

    if (flight.hasTakeoff()) {
      Takeoff takeoff = flight.getTakeoff();
      view.showSurfaceArea(flight);
      // Only an enabled takeoff is turned to the wind direction, but the listener is attached
      // either way.
      if (takeoff.isEnabled()) {
        takeoff.setHeading(flight.getWindDirection());
      }
      takeoff.addListener(settingListener);
      mapView.onReset();
    } else {
      view.hideLoading();
    }
  }

  /**
   * Iterates this.flight rather than the parameter; onSave passes the same object, so the two
   * agree.
   */
  private void setupItems(Flight flight) {
    view.showFlight(flight);
    if (flight.hasWaypoints()) {
      int i = 0;
      for (ConnectionPath path : this.flight.getConnections()) {
        flightItems.add(new DebouncedSaver(flightRepository, this.flight));
        path.addListener(flightItems.get(i));
        i++;
      }
    }
  }
}
