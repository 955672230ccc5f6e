/*
 * Implemented by the hosting activity so that maintenance pages can reach shared controllers. The
 * associate pages cast getActivity() to this type and call getAssociateController, so an activity
 * lacking it makes that cast throw ClassCastException.
 */
package com.dalvetia.goldilocks.ui.maintenance.steps;

import com.dalvetia.goldilocks.ui.maintenance.droneupdate.DroneUpdateViewModel;
import com.dalvetia.goldilocks.ui.maintenance.droneupdate.StationUpdateViewModel;
import com.dalvetia.goldilocks.ui.maintenance.params.PowerUpWizardController;
import com.dalvetia.goldilocks.ui.maintenance.steps.associate.AssociateWizardController;
import com.dalvetia.goldilocks.ui.maintenance.reset.ResetWizard;

public interface MaintenanceProvider {
    ResetWizard getDroneController();
    StationUpdateViewModel getFlightController();
    DroneUpdateViewModel getDroneUpdateViewModel();
    AssociateWizardController getAssociateController();
    PowerUpWizardController getPowerUpController();
}
