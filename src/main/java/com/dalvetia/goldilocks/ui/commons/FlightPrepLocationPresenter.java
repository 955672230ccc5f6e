/*
 * Turns GPS fixes into status messages for a flight-preparation screen. A location provider in
 * fast-update mode calls onLocationUpdate and onGpsLost, and the presenter shows either a warning
 * or an accuracy readout on the flight view. setFlight must be called before the first fix
 * arrives, because each update reads the flight's bounds. startListening and stopListening start
 * and stop the provider callbacks. The second view only gets the provider's last known location
 * when showLastLocation asks for it.
 */
package com.dalvetia.goldilocks.ui.commons;

import android.location.Location;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.models.flight.BoundingBox;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.ui.map.GpsLocationProvider;

public class FlightPrepLocationPresenter implements GpsLocationProvider.GpsListener
{
    /**
     * Distance from the Flight zone that leads to the display of a warning due to the user being too far to use the app.
     */
    private static final int DISABLE_DISTANCE = 10000;

    /**
     * Only passed through to the too-far warning as a value to display; the decision itself uses
     * DISABLE_DISTANCE.
     */
    private int maxDistance;

    private GpsLocationProvider locator;
    private FlightPrepLocationView flightView;
    private Flight flight;
    private LocationView view;

    public FlightPrepLocationPresenter(FlightPrepLocationView flightView, LocationView view, int maxDistance)
    {
        this.flightView = flightView;
        // Registers this presenter on the flight view before the location provider is created.
        flightView.setPresenter(this);
        this.view = view;
        this.maxDistance = maxDistance;
        locator = new GpsLocationProvider(((GoldilocksApplication) flightView.getContext().getApplicationContext()));
        locator.useFastUpdates();
    }

    @Override
    public void onLocationUpdate(Location location)
    {
        if (location == null)
        {
            // A null fix is treated as location being disabled, not as being far away.
            flightView.showDisabledWarning();
        }
        else
        {
            double zoneDistance;
            BoundingBox boundingBox = flight.getBounds();
            if (boundingBox != null)
            {
                // Measures from the centre of the flight's bounding box to the fix. Nothing here
                // depends on the zone's extent.
                zoneDistance = boundingBox.getCenter().distanceTo(new GeoPosition(location));
            }
            else
            {
                // A flight without bounds gets 10000, which equals DISABLE_DISTANCE. Because the
                // test below is strict, such a flight shows accuracy rather than the too-far
                // warning.
                zoneDistance = 10000;
            }

            // Strictly greater: a distance of 10000.5 shows the warning, while exactly 10000 shows
            // accuracy.
            if (zoneDistance > DISABLE_DISTANCE)
            {
                flightView.showTooFarWarning(maxDistance);
            }
            else
            {
                flightView.showAccuracy(location.getAccuracy());
            }
        }
    }

    @Override
    public void onGpsLost()
    {
        flightView.showOutdatedWarning();
    }

    public void startListening()
    {
        locator.start(this);
    }

    public void stopListening()
    {
        locator.stop();
    }

    public void setFlight(Flight currentFlight)
    {
        this.flight = currentFlight;
    }

    void showLastLocation()
    {
        view.showLocation(locator.getLastLocation());
    }

    public interface LocationView
    {
        void showLocation(Location location);

        void setPresenter(FlightPrepLocationPresenter presenter);
    }
}
