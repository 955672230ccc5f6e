package com.dalvetia.goldilocks.ui.missions.flights.landing;

import com.dalvetia.goldilocks.AppUpdateCallback;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.Zone;

/**
 * Contract for the "select landing" portion of the app. This contains the "create landing" panel
 * as well as the "landing list" panel.
 */
public interface SelectLandingContract {
    /**
     * "Create landing" panel and the list of landings
     */
    interface LandingView {
        /**
         * Adds the landing to the list. A landing already shown is replaced rather than listed
         * twice.
         */
        void addLanding(LandingStrip landing);

        void removeLanding(LandingStrip landing);

        void openSettings(Flight flight);

        /**
         * Rebuilds the list. Must run before the other list methods, which use the adapter it
         * creates.
         */
        void showLandings();
        void refreshList();
        void setNextEnabled(boolean enabled);
    }

    /**
     * Presenter
     */
    interface LandingPresenter extends AppUpdateCallback{
        /**
         * Checking a landing unchecks the previously checked one.
         */
        void setLandingChecked(LandingStrip landing, boolean checked);
        boolean canDeleteLanding(LandingStrip landing);
        void centerOnLanding(Zone landing);
        void deleteLanding(LandingStrip landing);
        void loadLandings();
        void cancelAdd();
        void goNext();
    }
}
