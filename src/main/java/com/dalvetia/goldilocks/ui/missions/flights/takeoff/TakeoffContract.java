/*
 * Declares both sides of the takeoff editing screen: Presenter receives user actions, map
 * positions and device locations, and View2 is what the presenter drives to show the heading, the
 * settings panel, the done state, add or edit mode and position updates.
 */
package com.dalvetia.goldilocks.ui.missions.flights.takeoff;

import com.dalvetia.goldilocks.AppUpdateCallback;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.goldilocks.ui.commons.FlightPrepLocationPresenter;

public interface TakeoffContract
{
    interface Presenter extends AppUpdateCallback,FlightPrepLocationPresenter.LocationView
    {
        void setLinkedToWind(boolean linked);

        void start();

        void showSettings();

        void onBack();

        void onDone();
    }

    interface View2
    {
        void showHeading(float radius);

        void setSettingsVisible(boolean visible);

        void showLandingStrip(Takeoff takeoff);

        void setDoneEnabled(boolean isDoneEnabled);

        void setAddMode(boolean addMode);

        void showPositionUpdated();
    }
}
