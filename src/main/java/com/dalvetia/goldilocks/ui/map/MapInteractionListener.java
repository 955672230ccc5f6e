/*
 * Declares the callback contracts between the map and the screens around it. The top-level
 * onModeChanged reports a zone change. MapCallbackListener collects the events for selecting
 * zones, layers and flights, updating tracks and points, and clearing, resetting, refreshing or
 * hiding the map. MapStatusListener adds zone-mode and position status on top of
 * AppUpdateCallback. Several methods take varargs, so callers can pass zero, one or many zones or
 * layer types in one call.
 */
package com.dalvetia.goldilocks.ui.map;

import com.dalvetia.goldilocks.AppUpdateCallback;
import com.dalvetia.goldilocks.models.flight.BoundingBox;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;
import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.zone.Zone;
import com.dalvetia.goldilocks.models.zone.ZoneType;

public interface MapInteractionListener
{
    void onModeChanged(Zone zone);

    interface MapCallbackListener
    {
        void onModesSelected(Zone... zones);

        void onModesDeselected(Zone... zone);

        void onLayersSelected(ZoneType... zones);

        void onModeSelected(Zone zone);

        void onModeDeselected(Zone zone);

        void onTargetSelected(Flight flight);

        void onTargetDeselected(Flight flight);

        void onItemTapped(BoundingBox boundingBox);

        void onTrackUpdated(FlightRepository flightRepository, Flight flight);

        void onPointUpdated(GeoPosition point);

        void onEnabledChanged(boolean enable);

        void onLayersChangedFull(boolean showDefault, boolean model, ZoneType... zones);

        void onRefresh();

        void onClear();

        void onReset();

        void onModeUpdated(Zone mode);

        void onDismiss();

        void onLayersToggled(boolean showDefault, ZoneType... zones);

        void onTargetUpdated(Flight flightRepository);

        void onTargetCleared(Flight flight);

        void onVisibilityChanged(boolean visible);

        void onFlagUpdated(boolean flagged);
    }

    /**
     * Implementations must also provide AppUpdateCallback's methods, such as the onAppReady that
     * EmptyMapStatusListener overrides.
     */
    interface MapStatusListener extends AppUpdateCallback
    {
        void onStatusModeChanged(Zone newMode);

        void onStatusChanged(GeoPosition position);
    }
}
