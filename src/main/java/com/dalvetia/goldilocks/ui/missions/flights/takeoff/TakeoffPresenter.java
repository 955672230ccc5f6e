/*
 * Creates, edits and commits the takeoff point of a flight plan, passing changes between the map,
 * the FlightRepository, the session's FlightManager and a View2. start shows an existing takeoff
 * and adds a DebouncedSaver to each connection path. When no takeoff exists, the first map
 * position received through onStatusChanged creates one and attaches it to the flight. A
 * TakeoffListener on the takeoff sends heading changes to the view and recomputes altitude. onDone
 * saves the takeoff and makes it the session's takeoff point, onBack commits or removes it
 * depending on whether the flight had a takeoff at construction, and onAppReady removes the
 * listeners.
 */
package com.dalvetia.goldilocks.ui.missions.flights.takeoff;

import android.location.Location;

import com.dalvetia.goldilocks.models.FlightManager;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.connection.ConnectionPath;
import com.dalvetia.goldilocks.models.zone.Takeoff;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.ui.commons.FlightPrepLocationPresenter;
import com.dalvetia.goldilocks.ui.map.MapInteractionListener;
import com.dalvetia.goldilocks.ui.missions.flights.area.DebouncedSaver;

import java.util.ArrayList;
import java.util.List;

public class TakeoffPresenter implements MapInteractionListener.MapStatusListener, TakeoffContract.Presenter
{
    private final FlightRepository landingStore;
    private TakeoffContract.View2 view;
    private final Flight flightPlan;
    /**
     * Only one listener is kept; attachListener takes it off the takeoff passed in before it
     * builds a new one.
     */
    private TakeoffListener listener;
    private MapInteractionListener.MapCallbackListener mapView;
    private final FlightManager missionSession;
    /**
     * Fixed at construction, so a takeoff created later in onStatusChanged still counts as new for
     * onBack.
     */
    private final boolean hasLanding;

    /**
     * One saver per connection path, filled in start rather than in the constructor and paired by
     * index in onAppReady.
     */
    private List<DebouncedSaver> items = new ArrayList<>();


    public TakeoffPresenter(TakeoffContract.View2 view,
                            MapInteractionListener.MapCallbackListener mapView,
                            FlightRepository landingStore,
                            FlightManager missionSession,
                            Flight takeoff)
    {
        this.view = view;
        this.mapView = mapView;
        this.landingStore = landingStore;
        this.missionSession = missionSession;
        this.flightPlan = takeoff;
        this.hasLanding = (takeoff.getTakeoff() != null);
    }


    @Override
    public void onAppReady() {

        // Remove listener;
        Takeoff takeoff = flightPlan.getTakeoff();
        if (takeoff != null)
        {
            // The listener is removed only from the flight's current takeoff.
            takeoff.removeListener(listener);
        }

        // Removing all listeners on the connections;
        if (flightPlan.getWaypoints().size() > 0)
        {
            int i = 0;
            for (ConnectionPath connectionPath : flightPlan.getConnections())
            {
                // The size check keeps the index inside items when the flight has gained
                // connections since the savers were made.
                if (items.size() > i)
                {
                    connectionPath.removeListener(items.get(i));
                    i++;
                }
            }
        }

    }

    @Override
    public void start()
    {

        missionSession.resetMarkers();
        Takeoff takeoff = flightPlan.getTakeoff();

        // The settings panel shows only when a takeoff exists; otherwise the view keeps the
        // placement layout until a map position arrives.
        view.setSettingsVisible(takeoff != null);

        if (takeoff != null)
        {
            attachListener(takeoff);

            takeoff.setEditable(true);
            takeoff.setShared(true);
            takeoff.setSelected(true);


            view.showLandingStrip(takeoff);
            view.setDoneEnabled(true);
            // Any takeoff present at start is shown in edit mode, including one created earlier on
            // this screen before a resume.
            view.setAddMode(false);

            mapView.onModeSelected(takeoff);
            mapView.onTargetCleared(flightPlan);
        }

        // On a second resume, items already holds one saver per path, so the loop is skipped and
        // no path gets a duplicate saver.
        if (flightPlan.getWaypoints().size() > 0 && items.isEmpty())
        {
            // We create callbacks;
            int i =0;
            for(ConnectionPath connectionPath : flightPlan.getConnections())
            {
                items.add(new DebouncedSaver(landingStore,flightPlan));
                connectionPath.addListener(items.get(i));

                i++;
            }
        }
    }

    @Override
    public void setLinkedToWind(boolean linked)
    {
        Takeoff takeoff = flightPlan.getTakeoff();
        if (takeoff != null)
        {
            // The takeoff's enabled flag holds the wind link; with no takeoff, the switch changes
            // nothing.
            takeoff.setEnabled(linked);
            if (linked)
            {
                setHeading(flightPlan.getWindDirection());
                mapView.onTargetDeselected(flightPlan);
            }
        }

    }

    @Override
    public void showSettings()
    {
        Takeoff takeoff = flightPlan.getTakeoff();
        if (takeoff != null)
        {
            mapView.onPointUpdated(takeoff.getCenter());
        }
    }

    @Override
    public void setPresenter(FlightPrepLocationPresenter locationPresenter)
    {
        locationPresenter.setFlight(flightPlan);
    }


    /**
     * Exact float comparison: the altitude is recomputed only when the heading actually changes,
     * and a missing takeoff is ignored.
     */
    public void setHeading(float heading)
    {
        Takeoff takeoff = flightPlan.getTakeoff();
        if (takeoff != null)
        {
            if (takeoff.getHeading() != heading)
            {
                takeoff.setHeading(heading);
                flightPlan.resetAltitude(takeoff);
            }
        }
    }

    @Override
    public void showLocation(Location location) {

        Takeoff takeoff = flightPlan.getTakeoff();
        if (takeoff != null)
        {
            if (location != null)
            {
                // Listeners are notified with notifyRemoved after the center moves; a null
                // location changes nothing and shows no message.
                takeoff.setCenter(new GeoPosition(location));
                takeoff.notifyRemoved();
                view.showPositionUpdated();
            }
        }
    }

    /**
     * With an existing takeoff, back commits like done. Otherwise the takeoff goes through the
     * Object overload of unlinkSegments and is removed from the flight. Either way, the session's
     * takeoff point becomes whatever the flight holds, possibly null.
     */
    @Override
    public void onBack()
    {
        if (hasLanding)
            onDone();
        else
        {
            Takeoff takeoff = flightPlan.getTakeoff();
            if (takeoff != null)
            {
                // The map is told of the takeoff's mode update and deselection before the
                // repository unlinks and removes it.
                mapView.onModeUpdated(takeoff);
                mapView.onModeDeselected(takeoff);
                // The cast selects the Object overload
                landingStore.unlinkSegments(flightPlan, (Object) takeoff);
                landingStore.removeTakeoff(flightPlan);
            }
        }
        missionSession.setTakeoffPoint(flightPlan.getTakeoff());
    }

    @Override
    public void onDone()
    {
        Takeoff takeoff = flightPlan.getTakeoff();

        // With no takeoff, nothing is saved and the session's takeoff point is left as it was.
        if (takeoff != null)
        {
            // Saves first, then runs deleteSegments on the flight, deselects the takeoff on the
            // map and records it as the session's takeoff point.
            landingStore.updateTakeoff(takeoff);

            landingStore.deleteSegments(flightPlan, takeoff);

            mapView.onModeDeselected(takeoff);
            missionSession.setTakeoffPoint(takeoff);
        }

    }

    @Override
    public void onStatusChanged(GeoPosition position)
    {

        Takeoff takeoff = flightPlan.getTakeoff();

        // Only the first position creates a takeoff; once one exists, further positions from this
        // callback change nothing.
        if (takeoff == null)
        {
            // Here we create and attach a new takeoff
            takeoff = Takeoff.createAt(position, flightPlan.getWindDirection());
            takeoff.setEditable(true);
            takeoff.setShared(true);
            takeoff.setSelected(true);

            attachListener(takeoff);

            view.setSettingsVisible(true);
            view.showLandingStrip(takeoff);
            view.setDoneEnabled(true);
            mapView.onModeSelected(takeoff);
            // The view and map show the takeoff before the repository attaches it to the flight;
            // deleteSegments then runs on it as in onDone.
            landingStore.attachTakeoff(flightPlan, takeoff);
            landingStore.deleteSegments(flightPlan, takeoff);
            mapView.onTargetCleared(flightPlan);
            mapView.onTargetDeselected(flightPlan);
        }

    }

    /**
     * Zone mode changes from the map need no handling in this presenter.
     */
    @Override
    public void onStatusModeChanged(Zone zone)
    {

    }

    /**
     * Safe to call repeatedly for the same takeoff, since the previous listener is removed before
     * the new one is added.
     */
    private void attachListener(Takeoff takeoff)
    {
        if (listener != null)
            takeoff.removeListener(listener);

        listener = new TakeoffListener(takeoff);
        takeoff.addListener(listener);
    }

    /**
     * Bound to one takeoff: every change updates the shown heading and recomputes the flight's
     * altitude for that takeoff.
     */
    private class TakeoffListener implements Takeoff.TakeoffListener
    {
        private Takeoff takeoff;

        TakeoffListener(Takeoff takeoff)
        {
            this.takeoff = takeoff;
        }

        @Override
        public void onChanged()
        {
            if(view != null)
                view.showHeading(takeoff.getHeading());

            flightPlan.resetAltitude(takeoff);
            mapView.onTargetCleared(flightPlan);
        }

        @Override
        public void onRemoved()
        {
            // A removal only deselects the flight's map target.
            mapView.onTargetDeselected(flightPlan);

        }
    }

}
