/*
 * Edits the session's active landing strip during mission preparation, passing changes between the
 * strip, the flight repository, the map callbacks and the settings view. The constructor adds one
 * DebouncedSaver to each connection path of a flight that has waypoints. onAppReady later removes
 * those savers and the strip observer, then drops the view and map references. loadSettings is
 * expected before the editing calls: it makes the strip visible, selected and editable, installs a
 * LandingListener, and fills the view. onDone saves and locks the strip, while onBack in add mode
 * unlinks the strip through the repository and otherwise defers to onDone.
 */
package com.dalvetia.goldilocks.ui.missions.flights.landing;

import android.content.Context;
import android.location.Location;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.FlightManager;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.connection.ConnectionPath;
import com.dalvetia.goldilocks.models.zone.LandingStrip;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.models.zone.ZoneType;
import com.dalvetia.goldilocks.ui.commons.FlightPrepLocationPresenter;
import com.dalvetia.goldilocks.ui.map.MapInteractionListener;
import com.dalvetia.goldilocks.ui.missions.flights.area.DebouncedSaver;
import com.dalvetia.goldilocks.ui.missions.flights.landing.LandingSettingsContract.LandingSettingsPresenter;
import com.dalvetia.goldilocks.ui.missions.flights.landing.LandingSettingsContract.LandingSettingsView;

import java.util.ArrayList;
import java.util.List;

public class SelectLandingSettingsPresenter implements MapInteractionListener.MapStatusListener,LandingSettingsPresenter
{
    /**
     * Filled by loadSettings with heading, entry circle, wind link, name and back-button
     * visibility, and updated by LandingListener afterwards.
     */
    private LandingSettingsView view;
    private final FlightRepository landingStore;
    private MapInteractionListener.MapCallbackListener mapView;

    private final FlightManager missionSession;
    private final Flight flightPlan;

    /**
     * False means a strip is being created rather than edited: loadSettings then shows the back
     * button, and onBack unlinks the strip instead of calling onDone.
     */
    private boolean hasLanding;

    /**
     * loadSettings takes the previous instance off the strip before it adds a new one, and
     * onAppReady removes it from the active strip.
     */
    private LandingListener landingListener;

    /**
     * Holds one saver per connection path, in the order getConnections returns them; onAppReady
     * relies on this index pairing to remove each saver from the path it was added to.
     */
    private List<DebouncedSaver> items = new ArrayList<>();


    public SelectLandingSettingsPresenter(LandingSettingsView view,
                                          FlightManager missionSession,
                                          FlightRepository landingStore,
                                          MapInteractionListener.MapCallbackListener mapView,
                                          Flight flightPlan,
                                          boolean hasLanding) {

        this.view = view;
        this.missionSession = missionSession;
        this.landingStore = landingStore;
        this.mapView = mapView;
        this.flightPlan = flightPlan;
        this.hasLanding = hasLanding;

        // Savers are made only when the flight has waypoints; with none, items stays empty and the
        // matching removal loop in onAppReady is skipped too.
        if (flightPlan.getWaypoints().size() > 0)
        {
            // We create callbacks;
            int i =0;
            for(ConnectionPath connectionPath : flightPlan.getConnections())
            {
                items.add(new DebouncedSaver(landingStore,flightPlan));
                // i counts the paths handled so far, so items.get(i) is the saver that was just
                // added.
                connectionPath.addListener(items.get(i));

                i++;
            }
        }
    }

    @Override
    public void onAppReady() {

        // Removes the observer before the references below are cleared, so later strip changes
        // stop reaching this presenter.
        missionSession.getActiveFlight().removeObserver(landingListener);

        // Removing all listeners on the connections;
        if (flightPlan.getWaypoints().size() > 0)
        {
            int i = 0;
            for (ConnectionPath connectionPath : flightPlan.getConnections())
            {
                // The size check keeps the index inside items when the flight now has more
                // connections than when the savers were made. For example, with 3 savers and 4
                // paths, savers come off the first three paths and the fourth path is skipped.
                if (items.size() > i)
                {
                    connectionPath.removeListener(items.get(i));
                    i++;
                }
            }
        }

        view = null;
        mapView = null;
    }

    @Override
    public void onBack()
    {
        LandingStrip landing = missionSession.findActiveFlight();
        // The strip is locked before the branch, so it also ends up non-editable in add mode,
        // where onDone is not reached.
        landing.setEditable(false);

        // In add mode, the strip goes to the repository through the Object overload of unlinkSegments
        // and the landings are persisted. In edit mode, back behaves exactly like done.
        if (!hasLanding) {
            // The user was attempting to create a new landing

            // The cast selects the Object overload
            landingStore.unlinkSegments(flightPlan, (Object) missionSession.findActiveFlight());
            landingStore.closeFirstPart(flightPlan);

            // The map hears about the strip through the local reference fetched at the top, only
            // after both repository calls.
            mapView.onModeDeselected(landing);
            mapView.onTargetCleared(flightPlan);

        }
        else
            onDone();

    }

    @Override
    public void onDone() {

        LandingStrip landing = missionSession.getActiveFlight();

        // With no active strip, nothing is logged, saved or deselected.
        if (landing == null)
            return;

        LogManager.getInstance().log("SelectLandingSettingsPresenter", LogManager.LogCategory.UI, "Setting landingstrip at " + landing.getCenter().getLatitude() + ";" + landing.getCenter().getLongitude());
        // The strip is persisted with its current center, heading and entry circle before its
        // selection flags are cleared.
        landingStore.updateLandingStrip(landing);

        landing.setSelected(false);
        landing.setShared(false);
        landing.setEditable(false);

        // deleteSegments runs after the update, when the strip is already deselected and locked.
        landingStore.deleteSegments(flightPlan, landing);

        mapView.onModeDeselected(landing);
    }

    @Override
    public void setLinkedToWind(boolean linked)
    {
        // The fixed-heading flag follows the switch both ways, but only switching it on copies the
        // wind direction; switching it off keeps the current heading.
        missionSession.getActiveFlight().setFixedHeading(linked);
        if(linked)
        {
            setHeading(flightPlan.getWindDirection());

            mapView.onTargetDeselected(flightPlan);
        }
    }

    @Override
    public void loadSettings(Context context)
    {
        // we set the active layers
        mapView.onLayersSelected(new ZoneType[]{ZoneType.LANDING_STRIP});
        // Only the landing-strip layer is made active before the session enables its zones and the
        // strip is shown for editing.
        missionSession.enableAll();

        LandingStrip landing = missionSession.getActiveFlight();
        landing.setVisible(true);
        landing.setSelected(true);
        landing.setEditable(true);

        // A strip that is linked to the wind is realigned to the flight's current wind each time
        // settings load; setHeading does nothing when the two already match.
        if (landing.isFixedHeading()) {
            setHeading(flightPlan.getWindDirection());
        }

        // Taking the old observer off first stops repeated loadSettings calls from stacking
        // observers on the same strip.
        if (landingListener != null)
            landing.removeObserver(landingListener);

        landingListener = new LandingListener(landing);
        landing.addObserver(landingListener);

        view.setWindHeading(landing.getHeading());
        view.setEntryCircle(landing.getEntryCircle());
        view.setLinkedToWind(landing.isFixedHeading());
        view.setLandingName(landing.getName());

        view.setBackVisible(!hasLanding);

        mapView.onModeSelected(landing);
    }

    @Override
    public void centerOnLanding() {
        mapView.onPointUpdated(missionSession.getActiveFlight().getCenter());
    }

    /**
     * Exact float comparison: any difference writes the new heading and has the flight recompute
     * altitude for the strip. For example, a heading of 90 with a wind of 90 skips both calls.
     */
    public void setHeading(float radius){

        LandingStrip landingStrip = missionSession.getActiveFlight();

        if(landingStrip.getHeading() != radius ){

            landingStrip.setHeading(radius);
            flightPlan.resetAltitude(landingStrip);

        }

    }

    @Override
    public void setEntryCircle(LandingStrip.EntryCircle entryCircle, Context context){

        LandingStrip landing = missionSession.getActiveFlight();

        // Only a different entry circle triggers the altitude reset and the observer notification,
        // but the map target is cleared either way.
        if(landing.getEntryCircle() != entryCircle)
        {

            landing.setEntryCircle(entryCircle);
            flightPlan.resetAltitude(landing);
            landing.notifyObservers();
        }

        mapView.onTargetCleared(flightPlan);
    }


    @Override
    public void setPresenter(FlightPrepLocationPresenter locationPresenter) {
        locationPresenter.setFlight(flightPlan);
    }


    @Override
    public void onStatusChanged(GeoPosition position) {

        // A position from the map moves the strip only when the session has an active one, and it
        // is not followed by an explicit observer notification.
        if (missionSession.getActiveFlight() != null)
        {
            missionSession.getActiveFlight().setCenter(position);
            mapView.onTargetDeselected(flightPlan);
        }
    }

    @Override
    public void showLocation(Location location)
    {
        LandingStrip strip = missionSession.getActiveFlight();

        // A null location leaves the strip where it is and shows no message.
        if (location != null)
        {
            strip.setCenter(new GeoPosition(location));
            strip.notifyObservers();
            view.showPositionUpdated();
        }

    }

    /**
     * Keeps the strip it was built for, so saves and removals apply to that strip even if the
     * session's active strip changes later.
     */
    private class LandingListener implements LandingStrip.Observer
    {
        private LandingStrip strip;

        LandingListener(LandingStrip strip)
        {
            this.strip = strip;
        }


        @Override
        public void onChanged() {
            // The view is null after onAppReady.
            if(view != null) {

                view.setWindHeading(strip.getHeading());
                view.setEntryCircle(strip.getEntryCircle());
            }

            // The strip is saved and the map target cleared on every change, even when the view
            // update is skipped.
            landingStore.updateLandingStrip(strip);
            mapView.onTargetCleared(flightPlan);
        }

        /**
         * notifyObservers (entry circle, position, a heading dragged on the map): saved like any
         * other change.
         */
        @Override
        public void onChanged(LandingStrip landingStrip)
        {
            onChanged();
        }

        /**
         * Carries no override annotation; when called, it deselects the map target and removes the
         * observed strip from the repository.
         */
        public void onRemoved(LandingStrip landingStrip)
        {
            mapView.onTargetDeselected(flightPlan);
            landingStore.removeLandingStrip(strip);


        }
    }

    /**
     * Zone mode changes from the map need no handling in this presenter.
     */
    @Override
    public void onStatusModeChanged(Zone zone)
    {

    }
}
