/*
 * Drives the Maintenance wizards and the SAF list through the Robolectric helpers of
 * MaintenanceScreens, while a DroneWebService serves the files that droneFolder writes into a
 * temporary folder. setUp starts that service and puts its URL in the goldilocks.drone.url system
 * property, which the app reads. tearDown stops the service and clears the property. Each test
 * checks both the screens and the files: the drone's folder for what it was sent, and FileHelper's
 * SAF directory for what the app stored there. That directory is shared by every test, so it is
 * cleaned by hand.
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
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.texts;
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.waitFor;
import static com.dalvetia.goldilocks.ui.maintenance.MaintenanceScreens.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.activities.HomeActivity;
import com.dalvetia.goldilocks.activities.MaintenanceProcedureActivity;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.standin.drone.DroneWebService;
import com.delair.delairflightdeck.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Drone association from Home's Maintenance screen against the drone's web service stand-in:
 * associating stores the drone's SAF document, a reset has the drone issue a new one for this
 * station, and the stored associations are listed and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class DroneAssociationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The drone's files; a reset test reads them back to see the document the drone issued.
     */
    private File drone;
    private DroneWebService service;

    @Before
    public void setUp() throws Exception {
        drone = droneFolder(folder.newFolder("drone"));
        // Created with port 0; the port and URL it serves on are read back through getPort and
        // getUrl.
        service = new DroneWebService(0, drone);
        service.start();
        System.setProperty("goldilocks.drone.url", service.getUrl());
    }

    @After
    public void tearDown() {
        service.stop();
        System.clearProperty("goldilocks.drone.url");
        // the SAF folder outlives the test (FileHelper keeps it for the process)
        new File(FileHelper.getSafFilesDirectory(), "UX11-0042.saf").delete();
        new File(FileHelper.getSafFilesDirectory(), "UX11-0007.saf").delete();
    }

    @Test
    public void associatingStoresTheDronesSafDocumentAndRetriesWhenTheDroneDoesNotAnswer() throws Exception {
        // The port is kept before stopping, so the service restarted later answers on the URL the
        // system property already holds.
        int port = service.getPort();
        service.stop();
        // With the service down, the connection attempt after Next fails, and the wizard offers
        // Retry instead of Next.
        MaintenanceProcedureActivity wizard = startProcedure(openMaintenance(), R.id.btn_associate_uav);
        next(wizard);
        waitFor(() -> page(wizard).contains("Retry"));
        assertEquals("[The drone does not answer. Check the Wi-Fi connection to the drone and try again.][Retry]",
                page(wizard));
        // nextLabel gives null when Next is hidden or disabled, so Retry is the only way past the
        // failure.
        assertEquals(null, nextLabel(wizard));

        // the drone comes up, the user retries
        service = new DroneWebService(port, drone);
        service.start();
        click(wizard, R.id.btn_retry);
        waitFor(() -> "Associate".equals(nextLabel(wizard)));
        assertEquals("[Ready to associate UX11-0042 with this tablet.]", page(wizard));

        next(wizard);
        assertEquals("[You can now switch the drone off.][UX11-0042 is associated with this tablet.]", page(wizard));
        // The app stores the drone's document under its system name, UX11-0042, with the .saf
        // extension.
        String stored = read(new File(FileHelper.getSafFilesDirectory(), "UX11-0042.saf"));
        assertTrue(stored, stored.contains("\"creation_author\": \"Factory\""));
        assertTrue(stored, stored.contains("\"ip_address\": \"127.0.0.1\""));
        // Pressing Next on the done page closes the wizard.
        next(wizard);
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void resettingHasTheDroneIssueANewSafDocumentForThisStation() throws Exception {
        MaintenanceProcedureActivity wizard = startProcedure(openMaintenance(), R.id.btn_reset_uav);
        next(wizard);
        // Reading the drone's document takes a round trip, so the test waits for the Reset label
        // before it checks the page.
        waitFor(() -> "Reset".equals(nextLabel(wizard)));
        // Only the end of the page is fixed; texts shown before the ready message are not checked.
        assertTrue(page(wizard), page(wizard).endsWith("[Ready to reset the association of UX11-0042.]"));

        next(wizard);
        waitFor(() -> "OK".equals(nextLabel(wizard)));
        assertEquals("[You can now switch the drone off.][The association of UX11-0042 has been reset.]", page(wizard));
        // The drone writes its new document without spaces, while the app's stored copy has a
        // space after each colon, so each file is checked in its own format.
        assertTrue(read(new File(drone, "saf.json")).contains("\"creation_author\":\"Example Ground Station\""));
        String stored = read(new File(FileHelper.getSafFilesDirectory(), "UX11-0042.saf"));
        assertTrue(stored, stored.contains("\"creation_author\": \"Example Ground Station\""));
    }

    @Test
    public void storedAssociationsAreListedAndDeletedOnConfirmation() throws Exception {
        // The SAF directory outlives each test, so it is emptied first; the list then holds
        // exactly the two documents written below.
        File saf = FileHelper.getSafFilesDirectory();
        for (File stored : saf.listFiles()) {
            stored.delete();
        }
        // UX11-0042 is the drone's version 1 document; UX11-0007 declares version 2 and gives only
        // its part number.
        write(saf, "UX11-0042.saf", read(new File(drone, "saf.json")));
        write(saf, "UX11-0007.saf", "{\"version\": \"2\", \"system_name\": \"UX11-0007\", \"part_number\": \"UX11AG\"}");
        HomeActivity home = openMaintenance();
        home.findViewById(R.id.btn_saf_list).performClick();
        MaintenanceScreens.idle();
        RecyclerView list = home.findViewById(R.id.list_view_saf);
        // RecyclerView binds its rows during layout, so the list is measured and laid out by hand
        // before its children are read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);

        assertEquals(2, list.getChildCount());
        // a document of another SAF version shows its warning
        View older = list.getChildAt(0);
        assertTrue(texts(older), texts(older).startsWith("[UX11-0007][Aircraft type: UX11AG]"));
        assertEquals(View.VISIBLE, older.findViewById(R.id.text_view_version_nok).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.text_view_version_nok).getVisibility());

        older.findViewById(R.id.btn_delete).performClick();
        // The delete button asks for confirmation; the dialog shown last is that confirmation, and
        // its positive button carries out the delete.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MaintenanceScreens.idle();

        assertFalse(new File(saf, "UX11-0007.saf").exists());
        assertTrue(new File(saf, "UX11-0042.saf").exists());
        // The count is read from the adapter, because the rows on screen are not laid out again
        // after the delete.
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
