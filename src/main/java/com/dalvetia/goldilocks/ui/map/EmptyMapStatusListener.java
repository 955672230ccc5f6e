/*
 * A MapStatusListener whose three callbacks, including onAppReady from AppUpdateCallback, do
 * nothing. It can be passed where a listener is required.
 */
package com.dalvetia.goldilocks.ui.map;

import com.dalvetia.goldilocks.models.flight.GeoPosition;
import com.dalvetia.goldilocks.models.zone.Zone;

public class EmptyMapStatusListener implements MapInteractionListener.MapStatusListener
{
    @Override
    public void onStatusModeChanged(Zone newMode)
    {
    }

    @Override
    public void onStatusChanged(GeoPosition position)
    {

    }

    @Override
    public void onAppReady()
    {

    }
}
