/*
 * Runs the drone configuration wizard against a DroneWebService that serves droneFolder's files,
 * whose params.json starts with CE and the electronic ID off. The test checks that the wizard
 * shows those values. It then checks that pressing Save to UAV sends the user's choice of FCC and
 * an enabled electronic ID, and that the page shows what the drone answered. Finally it checks
 * that the drone's params.json now holds the new values. The service and the goldilocks.drone.url
 * property are released in a finally block, so a failed assertion leaves neither the port bound
 * nor the URL set.
 */
package com.dalvetia.goldilocks.ui.maintenance;

import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.click;
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.droneFolder;
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.next;
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.nextLabel;
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.openMaintenance;
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.page;
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.read;
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.startProcedure;
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioGroup;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.activities.MaintenanceProcedureActivity;
import com.dalvetia.standin.drone.DroneWebService;
import com.delair.delairflightdeck.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The drone's regulatory parameters, read from and sent to the drone's web service stand-in
 * through the configuration wizard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class DroneParamsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theDronesParametersAreShownChangedAndSaved() throws Exception {
        File drone = droneFolder(folder.newFolder("drone"));
        DroneWebService service = new DroneWebService(0, drone);
        service.start();
        // The app reaches the drone through this system property, so it is set before the wizard
        // starts.
        System.setProperty("goldilocks.drone.url", service.getUrl());
        try {
            MaintenanceProcedureActivity wizard = startProcedure(openMaintenance(), R.id.btn_aircraft_configuration_edit);
            next(wizard);
            // The parameters come from the drone, so the test waits for the Save to UAV label
            // rather than reading the page right after Next.
            waitFor(() -> "Save to UAV".equals(nextLabel(wizard)));
            assertEquals("[Radio regulation][CE (Europe)][FCC (United States)][Electronic identification][Enabled][Disabled]"
                    + "[Configuration of drone UX11-0042]", page(wizard));
            // The checked buttons mirror params.json: regulatory_domain CE and
            // electronic_id_enabled false.
            assertEquals(R.id.radio_ce, ((RadioGroup) wizard.findViewById(R.id.radio_group_radio_regulation)).getCheckedRadioButtonId());
            assertEquals(R.id.radio_electronic_id_disabled,
                    ((RadioGroup) wizard.findViewById(R.id.radio_group_electronic_id)).getCheckedRadioButtonId());

            click(wizard, R.id.radio_fcc);
            click(wizard, R.id.radio_electronic_id_enabled);
            next(wizard);
            waitFor(() -> "OK".equals(nextLabel(wizard)));

            // the done page shows what the drone answered it now holds
            assertEquals("[Radio regulation: FCC (United States)][Electronic ID: Enabled FRA-0042]"
                    + "[The settings have been saved to the drone.]", page(wizard));
            // The drone rewrites params.json without spaces, so the checks match that compact
            // form; electronic_id is left at FRA-0042, the value the done page shows after
            // Enabled.
            String params = read(new File(drone, "params.json"));
            assertTrue(params, params.contains("\"regulatory_domain\":\"FCC\""));
            assertTrue(params, params.contains("\"electronic_id_enabled\":true"));
        } finally {
            service.stop();
            System.clearProperty("goldilocks.drone.url");
        }
    }
}
