/*
 * Reads and changes flights through a FlightRepository and drives the list view and the map in
 * response. onViewReady chooses between the empty state and the list, then resets the map. Every
 * way of opening a flight passes through onFlightOpen. For a completed flight with no components,
 * it first rebuilds cover zones from the waypoints. It then selects elevation data for the flight
 * before asking the view to open it. onAppReady sets the view and map to null, so no call that
 * uses them may follow it.
 */
package com.dalvetia.goldilocks.ui.missions.flights;

import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.connection.ConnectionSegment;
import com.dalvetia.goldilocks.models.zone.CoverZone;
import com.dalvetia.goldilocks.models.zone.ZoneType;
import com.dalvetia.goldilocks.models.gis.DigitalElevationModel;
import com.dalvetia.goldilocks.ui.map.MapInteractionListener;

/**
 * Implementation of the Flight Overview Presenter contract.
 */

public class FlightOverviewPresenterImpl implements FlightOverviewContract.FlightOverviewPresenter {

  private FlightOverviewContract.FlightOverviewView view;
  private MapInteractionListener.MapCallbackListener mapView;
  private final FlightRepository flightRepository;
  private final DigitalElevationModel elevationModel;

  public FlightOverviewPresenterImpl(
      FlightOverviewContract.FlightOverviewView view,
      MapInteractionListener.MapCallbackListener mapView,
      FlightRepository flightRepository,
      DigitalElevationModel elevationModel) {
    this.view = view;
    this.mapView = mapView;
    this.flightRepository = flightRepository;
    this.elevationModel = elevationModel;
  }

  @Override
  public void onAppReady() {
    // Both references are set to null here, and no method sets them again.
    mapView = null;
    view = null;
  }

  @Override
  public void onViewReady() {
    if (flightRepository.getAllFlights().isEmpty()) {
      view.showEmptyState(true);
    } else {
      view.showEmptyState(false);
      view.showFlights(flightRepository.getAllFlights());
    }
    // Passes a one-element zone type array holding NO_FLY_ZONE to the map, then clears it and
    // enables it, in that order.
    mapView.onLayersChangedFull(true, true, new ZoneType[]{ZoneType.NO_FLY_ZONE});
    mapView.onClear();
    mapView.onEnabledChanged(true);
  }

  @Override
  public void onAddFlight() {
    // A new flight from createFlight takes the same open path as an existing one.
    onFlightOpen(flightRepository.createFlight());
  }

  @Override
  public void onFlightClick(Flight flight) {
    onFlightOpen(flight);
  }

  @Override
  public void onFlightDelete(Flight flight) {
    flightRepository.deleteFlight(flight);
    // After a delete, only the empty state is updated; the list is not resent, because the adapter
    // has already reported the row removal.
    if (flightRepository.getAllFlights().isEmpty()) {
      view.showEmptyState(true);
    } else {
      view.showEmptyState(false);
    }
  }

  @Override
  public void onFlightCopy(Flight flight) {
    // Copying is left entirely to saveFlight, which gets the flight that was passed in.
    flightRepository.saveFlight(flight);
  }

  @Override
  public void onFlightContinue(Flight flight) {
    // buildSegments may return null, and then nothing is opened.
    Flight plannedFlight = flightRepository.buildSegments(flight);
    if(plannedFlight != null) {
      view.openFlight(plannedFlight);
    }
  }

  @Override
  public void onFlightOpen(Flight flight) {
    copyCompletedFlightItems(flight);
    elevationModel.selectForArea(flight);
      view.openFlight(flight);
  }

  /**
   * Works only for FLOWN_COMPLETED flights that have no components. For each waypoint segment it
   * builds a new CoverZone from the segment's altitude rule, enables it and attaches it. For
   * example, three segments give three attached zones. The cast requires each altitude rule to be
   * a CoverZone.
   */
  private void copyCompletedFlightItems(Flight flight) {
    if(flight.getStatus() == Flight.FlightStatus.FLOWN_COMPLETED) {
      if(flight.getComponents().isEmpty()) {
        for (ConnectionSegment segment : flight.getWaypoints()) {
          CoverZone coverZone = new CoverZone((CoverZone) segment.getAltitudeRule());
          coverZone.setEnabled(true);
          flightRepository.attachPolygon(flight, coverZone);
        }
      }
    }
  }

}
