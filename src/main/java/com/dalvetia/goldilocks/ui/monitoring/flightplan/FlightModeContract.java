package com.dalvetia.goldilocks.ui.monitoring.flightplan;

import com.dalvetia.goldilocks.models.FlightConstants.FlightMode;

/**
 * Pairs the flight mode selector view with its presenter: the view forwards button clicks, the
 * presenter pushes the drone's mode and the goto selection state back.
 */
public interface FlightModeContract {

    /** The panel showing the current flight mode and the mode buttons. */
    interface FlightModeView {
        /**
         * Shows the drone's mode and its phase (landing phase, home mode or rapid-climb state,
         * depending on the mode).
         */
        void onModeSelected(FlightMode mode, int phase);

        /** Shows or hides the "edit mode active" text and its Done button (goto target picking). */
        void onEnabledChanged(boolean enabled);
    }

    /** Receives the requests made on the mode selector panel. */
    interface FlightModePresenter {
        /** The view is going away: no further updates may be sent to it. */
        void detachView();

        /** The user pressed the button of the given mode. */
        void onModeSelected(FlightMode selectedMode);

        /** The user finished picking a goto target: the GOTO selection is released. */
        void releaseGoto();

        /** The user confirmed the landing (land now). */
        void onAutoLandClicked();
    }
}
