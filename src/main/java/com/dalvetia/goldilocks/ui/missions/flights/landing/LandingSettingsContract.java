/*
 * Defines both sides of the landing settings panel: the setters a presenter uses to show a strip's
 * name, wind heading, entry circle, wind link, back button and a position-updated notice, and the
 * calls the view makes on user actions. The presenter also extends AppUpdateCallback and the
 * location presenter's LocationView, so one object receives app updates, location events and panel
 * actions.
 */
package com.dalvetia.goldilocks.ui.missions.flights.landing;

import android.content.Context;

import com.dalvetia.goldilocks.AppUpdateCallback;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.ui.commons.FlightPrepLocationPresenter;

/**
 * Contract for landing settings panel
 */
public interface LandingSettingsContract {
    /**
     * View
     */
    interface LandingSettingsView {
        void setLandingName(String name);

        void setWindHeading(float heading);

        void setEntryCircle(LandingStrip.EntryCircle entryCircle);

        void setLinkedToWind(boolean linked);

        void setBackVisible(boolean visible);

        void showPositionUpdated();
    }

    /**
     * Presenter
     */
    interface LandingSettingsPresenter extends AppUpdateCallback, FlightPrepLocationPresenter.LocationView {
        void loadSettings(Context context);

        /**
         * The Context is passed on each call, so the presenter does not need to keep one.
         */
        void setEntryCircle(LandingStrip.EntryCircle circle, Context context);

        void setLinkedToWind(boolean linked);

        void onDone();

        void onBack();

        void centerOnLanding();
    }
}
