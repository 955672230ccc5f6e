/*
 * Runs one maintenance procedure as a step wizard, choosing the procedure from an integer intent
 * extra. onCreate maps that type to a wizard object and a toolbar title, then feeds the wizard's
 * pages to a view pager that the user cannot swipe, so only wizard step changes move it. onResume
 * attaches the wizard's cancel, last-step and step listeners and binds the bottom bar; onPause
 * detaches all of them in mirror order. Fragments reach the wizard through the MaintenanceProvider
 * getters, and the close button, back key and cancel paths all end in a confirmation dialog or the
 * wizard itself.
 */
package com.dalvetia.goldilocks.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.maintenance.DroneMaintenanceRepository;
import com.dalvetia.goldilocks.models.maintenance.LinkUpdater;
import com.dalvetia.goldilocks.models.maintenance.OperationType;
import com.dalvetia.goldilocks.ui.maintenance.steps.MaintenanceProvider;
import com.dalvetia.goldilocks.ui.maintenance.steps.associate.AssociateWizardController;
import com.dalvetia.goldilocks.ui.maintenance.reset.ResetWizard;
import com.dalvetia.goldilocks.ui.maintenance.params.PowerUpWizardController;
import com.dalvetia.goldilocks.ui.maintenance.droneupdate.DroneUpdateViewModel;
import com.dalvetia.goldilocks.ui.maintenance.droneupdate.StationUpdateViewModel;
import com.dalvetia.goldilocks.ui.viewpagers.ViewPager;
import com.dalvetia.goldilocks.ui.wizard.WizardBase;
import com.dalvetia.goldilocks.ui.wizard.WizardBottomBar;
import com.dalvetia.goldilocks.ui.wizard.WizardNavigator;
import com.dalvetia.goldilocks.ui.wizard.WizardPageSource;

import java.util.EnumSet;

public class MaintenanceProcedureActivity extends BaseActivity implements MaintenanceProvider {
    private WizardBottomBar bottomBar;
    private WizardBase wizard;
    int titleResId;
    private ViewPager viewPager;
    private WizardNavigator.StepChangeListener pageListener;

    public static void start(Context context, OperationType procedureId) {
        Intent intent = new Intent(context, MaintenanceProcedureActivity.class);
        intent.putExtra("MaintenanceProcedureActivity.INTENT_PARAM_PROCEDURE_ID", procedureId.toInt());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logTag = "MaintenanceProcedureActivity";
        setContentView(R.layout.activity_maintenance_procedure);

        // A missing extra reads as 0 and becomes whatever OperationType.fromInt(0) returns; any
        // type without a case below reaches the default branch and throws.
        OperationType procedureId = OperationType.fromInt(getIntent().getIntExtra("MaintenanceProcedureActivity.INTENT_PARAM_PROCEDURE_ID", 0));
        // Both objects are built for every procedure, but the drone repository goes to the first
        // four wizards and the link updater only to UPDATE_STATION.
        final DroneMaintenanceRepository drone = new DroneMaintenanceRepository(this);
        final LinkUpdater logic = new LinkUpdater(this);

        switch (procedureId) {
            case ASSOCIATION:
                wizard = new AssociateWizardController(this, drone);
                // titleResId is kept in a field because the stop dialog later formats this same
                // title into its message.
                titleResId = R.string.associate;
                break;

            case RESET_ASSOCIATION:
                wizard = new ResetWizard(this, drone);
                titleResId = R.string.reset;
                break;

            case MODIFY_PARAMS_DRONE:
                wizard = new PowerUpWizardController(this, drone);
                titleResId = R.string.maintenance_aircraft_configuration;
                break;

            case UPDATE_DRONE:
                wizard = new DroneUpdateViewModel(this, drone);
                titleResId = R.string.maintenance_update_drone_title;
                break;

            case UPDATE_STATION:
                wizard = new StationUpdateViewModel(this, logic);
                titleResId = R.string.maintenance_update_station_title;
                break;

            default:
                throw new IllegalArgumentException("Can't create ViewModel for " + procedureId);
        }

        bottomBar = findViewById(R.id.wizard_bottom_bar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(titleResId);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_24dp);
            // The close icon's listener is only installed when an action bar exists, so without
            // one there is no close path from the toolbar.
            toolbar.setNavigationOnClickListener(this::onCloseClicked);
        }

        viewPager = findViewById(R.id.container);
        // With swiping off, the page changes only through showCurrentPage(), keeping the pager in
        // step with the wizard's state.
        viewPager.setPagingEnabled(false);
        ProcedurePagerAdapter fscAdapter = new ProcedurePagerAdapter(getSupportFragmentManager(), wizard);
        viewPager.setAdapter(fscAdapter);

        // Held in a field so that onPause removes the very instance onResume added; registration
        // itself happens in onResume, not here.
        this.pageListener = () -> showCurrentPage();

        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void onCloseClicked(View view) {
        showStopDialog(getString(titleResId));
    }

    private void showCurrentPage() {
        // The wizard's step number is used directly as the pager position, so steps must run from
        // 0 to getPageCount() - 1.
        viewPager.setCurrentItem(wizard.getCurrentStep());
    }

    @Override
    protected void onResume() {
        super.onResume();

        wizard.setCancelListener(this::onStopRequested);
        // Reaching the last step closes the activity with no dialog.
        wizard.setLastStepListener(this::finish);

        // Resync before listening, because the wizard may have changed step while the activity was
        // paused and no listener was attached.
        viewPager.setCurrentItem(wizard.getCurrentStep());
        wizard.addStepListener(pageListener);

        bottomBar.bind(wizard);
    }

    private void onStopRequested() {
        showStopDialog(getString(titleResId));
    }

    @Override
    protected void onPause() {
        super.onPause();
        bottomBar.unbind();

        wizard.removeStepListener(pageListener);
        // Nulling both listeners stops the wizard from calling back into a paused activity.
        wizard.setLastStepListener(null);
        wizard.setCancelListener(null);
    }

    /**
     * Each getter is valid only for its own procedure; any other wizard type throws
     * ClassCastException. For example, getDroneUpdateViewModel() works only for UPDATE_DRONE and
     * getFlightController() only for UPDATE_STATION.
     */
    @Override
    public AssociateWizardController getAssociateController() {
        return (AssociateWizardController) wizard;
    }

    @Override
    public ResetWizard getDroneController() {
        return (ResetWizard) wizard;
    }

    @Override
    public PowerUpWizardController getPowerUpController() {
        return (PowerUpWizardController) wizard;
    }

    @Override
    public StationUpdateViewModel getFlightController() {
        return (StationUpdateViewModel) wizard;
    }

    @Override
    public DroneUpdateViewModel getDroneUpdateViewModel() {
        return (DroneUpdateViewModel) wizard;
    }

    /**
     * Static so it holds no reference to the activity; it only asks the wizard for pages and their
     * count.
     */
    private static class ProcedurePagerAdapter extends FragmentPagerAdapter {
        private WizardPageSource wizard;

        private ProcedurePagerAdapter(FragmentManager fm, WizardPageSource wizard) {
            super(fm);
            this.wizard = wizard;
        }

        @Override
        public Fragment getItem(int position) {
            // Pages are built on demand by the wizard; FragmentPagerAdapter keeps a fragment once
            // created, so createPage runs at most once per position while that fragment is kept.
            return wizard.createPage(position);
        }

        @Override
        public int getCount() {
            return wizard.getPageCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // An empty title for every page, since the toolbar already shows the procedure name.
            return "";
        }
    }

    @Override
    public void onBackPressed() {
        // The back key never finishes the activity directly; the wizard decides what going back
        // means for its current step.
        wizard.goBack();
    }

    private void showStopDialog(String procedureTitle) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.maintenance_dialog_confirm_stop_procedure, procedureTitle))
                .setNegativeButton(R.string.cancel, MaintenanceProcedureActivity::onStopCancelled)
                .setPositiveButton(R.string.ok, this::onStopConfirmed)
                .create();

        dialog.show();
    }

    /**
     * OK only logs and finishes the activity; the wizard is not told.
     */
    private void onStopConfirmed(DialogInterface dialogInterface, int i) {
        LogManager.getInstance().logCategories(logTag, EnumSet.of(LogManager.LogCategory.UI, LogManager.LogCategory.DIALOG), "Ok pressed on showStopProcedureDialog");
        this.finish();
    }

    /**
     * Nothing to do: the AlertDialog dismisses itself when its button is pressed, leaving the
     * procedure where it was.
     */
    private static void onStopCancelled(DialogInterface dialogInterface, int i) {
    }
}
