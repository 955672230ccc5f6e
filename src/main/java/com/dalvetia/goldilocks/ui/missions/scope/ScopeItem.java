/*
 * Wraps a Zone so the scope list can show its name and pass the zone back to the adapter
 * callbacks.
 */
package com.dalvetia.goldilocks.ui.missions.scope;

import com.dalvetia.goldilocks.models.zone.Zone;

public class ScopeItem {

    private Zone scope;

    public ScopeItem(Zone scope) {
        this.scope = scope;
    }

    public Zone getScope() {
        return scope;
    }

    public String getName() {
        return scope.getName();
    }
}
