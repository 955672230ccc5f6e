/*
 * Drives the select-landing panel. It loads landing strips into the view, deselects the previous
 * strip when another is checked, blocks deletion of a strip another unflown flight still uses, and
 * turns a map position into a new strip or a moved one. Model state lives in the FlightManager
 * (mission) and the FlightRepository (landingList). The view and map listener are held only until
 * onAppReady clears them. After each change, refreshState updates the Next button, the list and
 * the map.
 */
package com.dalvetia.goldilocks.ui.missions.flights.landing;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightManager;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.models.zone.ZoneType;
import com.dalvetia.goldilocks.ui.map.MapInteractionListener;

/**
 * Presenter for Landing* fragment
 */

public class SelectLandingPresenter implements MapInteractionListener.MapStatusListener, SelectLandingContract.LandingPresenter {
    /**
     * onStatusChanged handles IDLE and ADD_LANDING the same way; only MOVE_LANDING takes the move
     * branch.
     */
    private enum LandingState {
        IDLE, ADD_LANDING, MOVE_LANDING
    }

    private SelectLandingContract.LandingView view;
    private MapInteractionListener.MapCallbackListener mapListener;
    /**
     * Flight manager whose flights are landing strips; it tracks which strip is active and which
     * are selected.
     */
    private final FlightManager mission;
    private final Flight flight;
    /**
     * Repository through which strips are registered, updated, removed and attached to flights.
     */
    private final FlightRepository landingList;

    private LandingState state;

    private String flightId;

    public SelectLandingPresenter(FlightManager mission,
                                  FlightRepository landingList,
                                  Flight flight,
                                  MapInteractionListener.MapCallbackListener mapListener,
                                  SelectLandingContract.LandingView view,
                                  String flightId) {
        this.mission = mission;
        this.landingList = landingList;
        this.flight = flight;

        this.mapListener = mapListener;
        this.view = view;
        this.flightId = flightId;

        state = LandingState.IDLE;
    }

    @Override
    public void onAppReady() {
        // Called from the fragment's onDestroy; after this, any call that uses view or mapListener
        // would fail.
        view = null;
        mapListener = null;
    }

    @Override
    public void loadLandings() {
        // Each strip is disabled first; then the active strip, if one exists, is marked selected.
        for (LandingStrip landing : mission.getFlights()) {
            landing.setEnabled(false);
        }

        if (mission.getActiveFlight() != null) {
            //Only one "valid" landing
            mission.getActiveFlight().setSelected(true);
        }

        // The view builds its adapter here, before refreshState touches the list and the Next
        // button.
        view.showLandings();
        refreshState();
        mapListener.onLayersToggled(false, new ZoneType[]{ZoneType.LANDING_STRIP});
    }

    @Override
    public void cancelAdd() {
        // Backing out resets the whole flight manager, not only a strip added on this panel.
        mission.resetAll();
        state = LandingState.IDLE;
    }

    @Override
    public void goNext() {
        state = LandingState.IDLE;
        // The active flight is resolved again from the manager's current selection, so the strip
        // checked in the list is the one stored, attached to the flight and used to delete
        // segments.
        mission.setActiveFlight(mission.findActiveFlight());
        landingList.updateLandingStrip(mission.getActiveFlight());

        // Settings are opened before the strip is attached to the flight and its segments deleted.
        view.openSettings(flight);
        this.landingList.attachLandingStrip(flight, mission.findActiveFlight());
        this.landingList.deleteSegments(flight, mission.findActiveFlight());
    }

    @Override
    public void deleteLanding(LandingStrip landing) {
        // Removal goes through the manager, the repository, the list and the map, in that order,
        // and refreshState then recomputes the Next button.
        mission.onFlightDeselected(landing);
        landingList.removeLandingStrip(landing);
        view.removeLanding(landing);
        mapListener.onModeDeselected(landing);
        refreshState();
    }

    @Override
    public void setLandingChecked(LandingStrip landing, boolean checked) {
        if (checked) {
            //Only one landing can be checked - deselect previous one.
            Zone prevChecked = mission.findActiveFlight();
            if (prevChecked != null) {
                prevChecked.setSelected(false);
            }
        }
        // Unchecking only clears this strip, so afterwards no strip may be selected and Next is
        // disabled.
        landing.setSelected(checked);
        refreshState();
    }

    @Override
    public boolean canDeleteLanding(LandingStrip landing) {
        // Every flight other than the current one is scanned; deletion is refused only when one of
        // them is not flown and has this strip as its landing. For example, a strip used by an
        // unflown other flight gives false, and one used only by flown flights or by the current
        // flight gives true.
        boolean result;

        result = true;
        for (Flight fl : landingList.getAllFlights()) {
            if (fl.getId().equals(flight.getId())) {
                continue;
            }

            if (!fl.isFlown() && fl.hasLanding()) {
                if (fl.getLanding().getId() == landing.getId()) {
                    result = false;
                    break;  //No point in further searching
                }
            }
        }

        return result;
    }

    @Override
    public void centerOnLanding(Zone landing) {
        // Centres the map on the strip's centre point.
        mapListener.onPointUpdated(landing.getCenter());
    }

    @Override
    public void onStatusChanged(GeoPosition pos) {
        switch (state) {
            case IDLE:
            case ADD_LANDING: {
                state = LandingState.MOVE_LANDING;

                // The previous active strip is deselected so the new strip is the only one
                // selected by this step.
                Zone prevActive = mission.findActiveFlight();
                if (prevActive != null) {
                    prevActive.setSelected(false);
                }

                // The strip is built from the tapped position, the flight's aircraft profile and
                // wind direction, and the strip names already registered.
                LandingStrip newLanding = LandingStrip.fromHeading(
                        landingList.getLandingStripNames(),
                        new GeoPosition(pos.getLatitude(), pos.getLongitude()),
                        flight.getDroneModel().getAircraftProfile(),
                        flight.getWindDirection()
                );
                newLanding.setEnabled(false);
                // The strip is selected in the manager and registered in the repository before
                // goNext, which reads the active flight back from the manager.
                mission.selectFlight(newLanding);
                landingList.registerLandingStrip(newLanding);

                LogManager.getInstance().log("SelectLandingPresenter",LogManager.LogCategory.UI,"Setting landingstrip at "+newLanding.getCenter().getLatitude()+";"+newLanding.getCenter().getLongitude());

                // goNext saves the strip and opens settings at once, so one map tap both places a
                // strip and moves on to its settings.
                goNext();

                break;
            }
            case MOVE_LANDING: {
                // The active strip's centre moves to the tapped position, and addLanding re-adds
                // it to the list without creating a duplicate.
                LandingStrip active = mission.getActiveFlight();
                active.setCenter(new GeoPosition(pos.getLatitude(), pos.getLongitude()));
                view.addLanding(active);
                break;
            }
        }
    }

    @Override
    public void onStatusModeChanged(Zone currentZone) {

    }

    /**
     * Null-safe, since the manager may have no active strip.
     */
    private boolean isLandingChecked(Zone landing) {
        return landing != null && landing.isSelected();
    }

    /**
     * Next is enabled only when the manager has an active strip and that strip is selected; the
     * list is then redrawn and the map reset.
     */
    public void refreshState() {
        view.setNextEnabled(isLandingChecked(mission.findActiveFlight()));
        view.refreshList();
        mapListener.onReset();
    }
}
