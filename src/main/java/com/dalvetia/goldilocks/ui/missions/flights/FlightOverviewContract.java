package com.dalvetia.goldilocks.ui.missions.flights;

import com.dalvetia.goldilocks.AppUpdateCallback;
import com.dalvetia.goldilocks.models.flight.Flight;

import java.util.List;

/**
 * Contract for the MVP loose coupling of FlightOverviewFragment and Presenter.
 */

public interface FlightOverviewContract {

  /**
   * Implemented by FlightOverviewFragment.
   */
  interface FlightOverviewView {

    /**
     * Passes the flights to embed in a recycler view.
     * @param flights Flights to show in the view.
     */
    void showFlights(List<Flight> flights);

    /**
     * Shows the empty state when showEmpty is true, otherwise hides.
     * @param showEmpty Whether to show the empty state.
     */
    void showEmptyState(boolean showEmpty);

    /**
     * Opens a flight for planning.
     * @param flight Flight to open.
     */
    void openFlight(Flight flight);

  }

  /**
   * onAppReady, inherited from AppUpdateCallback, is how the fragment makes the presenter drop its
   * view references when it is destroyed.
   */
  interface FlightOverviewPresenter extends AppUpdateCallback {

    /**
     * Called every time the flights page becomes visible.
     */
    void onViewReady();

    /**
     * Initiated when the flight is clicked to open.
     * @param flight Flight to open.
     */
    void onFlightClick(Flight flight);

    void onFlightDelete(Flight flight);

    void onAddFlight();

    void onFlightCopy(Flight flight);

    void onFlightContinue(Flight flight);

    void onFlightOpen(Flight flight);

  }

}
