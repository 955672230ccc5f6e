/*
 * Declares both sides of an edit menu: a view that sets, clears and resets a flight-mode drawing,
 * and a listener told about mode selection and enable changes.
 */
package com.dalvetia.goldilocks.ui.monitoring.flightplan;

import com.dalvetia.goldilocks.AppUpdateCallback;
import com.dalvetia.goldilocks.models.FlightConstants.FlightMode;

public interface EditMenuContract {


    interface EditMenuView extends AppUpdateCallback {
        void setDrawingMode(FlightMode drawingMode);

        void clearDrawingMode();

        void resetDrawing();
    }

    interface EditMenuListener {
        void onModeSelected(FlightMode flightMode, int modeStringID);

        void onEnabledChanged(boolean enabled);
    }

}
