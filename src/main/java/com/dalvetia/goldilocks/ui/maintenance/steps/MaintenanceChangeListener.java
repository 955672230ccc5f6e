/*
 * Callback that fragments register with a wizard controller to redraw when its state changes.
 */
package com.dalvetia.goldilocks.ui.maintenance.steps;

public interface MaintenanceChangeListener {
    void onChange();
}
