package com.dalvetia.goldilocks.ui.monitoring.flightplan;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightConstants;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.models.control.AutoPilot;

/**
 * Presenter to handle the logic of flight mode selection
 */
public class ModeSelectorPresenter implements FlightModeContract.FlightModePresenter {

    private FlightModeContract.FlightModeView view;
    private final SessionManager droneController;
    /**
     * Mirrors the pressed state of the GOTO button; it is pushed to the view after every change.
     */
    private boolean gotoActive;
    private final ClearListener clearListener;
    private final GotoLayerManager gotoLayerManager;

    /** Allow interested object to listen to may call to clear such as to remove a drawn drone goto point */
    public interface ClearListener {
        void onCleared();
    }

    public ModeSelectorPresenter(FlightModeContract.FlightModeView view,
                                 final SessionManager droneController,
                                 GotoLayerManager gotoLayerManager,
                                 final ClearListener clearListener) {
        this.view = view;
        this.droneController = droneController;
        this.gotoLayerManager = gotoLayerManager;
        this.clearListener = clearListener;
        this.gotoActive = false;
    }

    /** Detach the view so that no further updates are sent to it */
    @Override
    public void detachView() {
        // Of the view users, only onAutoPilotUpdate checks for a null view.
        this.view = null;
    }

    /** Actions to take when a flight mode is selected */
    @Override
    public void onModeSelected(FlightConstants.FlightMode selectedMode) {
        LogManager.getInstance()
                .log("ModeSelectorPresenter", LogManager.LogCategory.UI,
                        "Clicked on " +selectedMode.name());

        // Pass on the click to the drone controller
        switch (selectedMode) {
            case HOME:
                gotoActive = false;
                droneController.getCommandHandler().goHome();
                break;
            case WAYPOINTS:
                gotoActive = false;
                droneController.getCommandHandler().resumeWaypoints();
                break;
            case HOLD:
                gotoActive = false;
                droneController.getCommandHandler().hold();
                break;
            case LANDING:
                gotoActive = false;
                droneController.getCommandHandler().land();
                break;
            case GOTO:
                // Selecting GOTO sends no command; the command goes out later through requestGoto
                // once a position is picked.
                gotoActive = true;
                // Clear drone position to have a clean 'on map' display
                clearListener.onCleared();
                break;
            default:
                gotoActive = false;
                // Nothing to do here
                break;
        }

        // Update the GOTO button pressed state upon change
        view.onEnabledChanged(gotoActive);
    }

    /**
     * Intermediate method to clears up the gotoActive state to ensure the button
     * is released (reset presenter internal state too)
     */
    @Override
    public void releaseGoto() {
        gotoActive = false;
        view.onEnabledChanged(gotoActive);
    }

    /** Click on AUTO LAND button. Passing on to sender */
    @Override
    public void onAutoLandClicked() {
        droneController.getCommandHandler().autoLand();
    }

    public boolean getGotoActive() {
        return gotoActive;
    }

    /**
     * Update flight mode button
     *
     * @param autoPilot the AutoPilot drone model
     */
    public void onAutoPilotUpdate(AutoPilot autoPilot) {
        // A null autopilot is ignored, and the goto layer is left unchanged.
        if (autoPilot != null) {
            if (view != null) {
                view.onModeSelected(autoPilot.getMode(), autoPilot.getModeCode());
            }

            // The goto layer is updated even after the view has been detached.
            gotoLayerManager.onModeChanged(autoPilot.getMode());
        }
    }

    /** Release the goto selection (unpressed button) */
    public void resetGotoState() {
        gotoActive = false;
        view.onEnabledChanged(gotoActive);
    }

    /**
     * Delegate to the drone control as goto position and store the position in the layer
     *
     * @param position the position to where to MOVE the drone
     */
    public void requestGoto(GeoPosition position) {
        // A null position sends no command and draws no marker. Otherwise the command is sent
        // first and the user marker is drawn afterwards.
        if (position != null) {
            droneController.getCommandHandler().goTo(position);
            gotoLayerManager.updateUserGoto(position);
        }
    }

    /**
     * Display the goto target from drone on the map
     *
     * @param position where the drone is headed to
     */
    public void displayDroneGoto(GeoPosition position) {
        // Display the new goto position
        gotoLayerManager.updateDroneGoto(position);
    }
}
