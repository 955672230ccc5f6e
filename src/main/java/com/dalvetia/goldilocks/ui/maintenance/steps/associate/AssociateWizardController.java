/*
 * Runs the three-page association wizard: power up the drone, fetch its SAF document, then save
 * it. goNext drives the steps: leaving the first page starts loadAssociationInfo, and the
 * Associate button advances straight to ALL_DONE while calling associate. Fetch results land in
 * associationInfo, loading and loadError. Each change calls notifyChangesAsync so the fragments
 * registered as listeners redraw.
 */
package com.dalvetia.goldilocks.ui.maintenance.steps.associate;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.maintenance.DroneMaintenanceRepository;
import com.dalvetia.goldilocks.models.saf.SafDocument;
import com.dalvetia.goldilocks.ui.maintenance.PowerUpMaintenanceFragment;
import com.dalvetia.goldilocks.ui.wizard.WizardBase;
import com.dalvetia.goldilocks.ui.wizard.WizardButtonState;

public final class AssociateWizardController extends WizardBase {

    private enum Step {
        POWER_UP_IN_MAINTENANCE(1),
        ASSOCIATE(2),
        ALL_DONE(3),
        UNKNWON(-99);
        int id;
        Step(int id) {
            this.id = id;
        }
    }

    /**
     * Current wizard position; it starts at POWER_UP_IN_MAINTENANCE and every button getter
     * branches on it.
     */
    private Step step;
    private Context context;
    private DroneMaintenanceRepository dataSource;

    // Set when retrieving the association info failed
    private boolean loading;
    private String loadError;
    private SafDocument associationInfo;

    public AssociateWizardController(Context context, DroneMaintenanceRepository dataSource) {
        // The application context only resolves button labels, so no Activity is retained.
        this.context = context.getApplicationContext();
        this.dataSource = dataSource;
        this.associationInfo = null;
        this.loading = false;
        step = Step.POWER_UP_IN_MAINTENANCE;
    }

    @Override
    public int getPageCount() {
        return 3;
    }

    @Override
    public int getCurrentStep() {
        // Zero-based index matching createPage; UNKNWON falls back to page 0.
        switch (step) {
            case POWER_UP_IN_MAINTENANCE: return 0;
            case ASSOCIATE: return 1;
            case ALL_DONE: return 2;
        }
        return 0;
    }

    @Override
    public WizardButtonState getNextState() {
        WizardButtonState.Builder builder = new WizardButtonState.Builder();
        switch (step) {
            case POWER_UP_IN_MAINTENANCE:
                builder.setLabel(context.getString(R.string.next));
                break;
            case ASSOCIATE:
                // The enabled state follows associationInfo, which only a successful fetch sets.
                builder.setLabel(context.getString(R.string.associate)).setEnabled(associationInfo != null);
                break;
            case ALL_DONE:
                builder.setLabel(context.getString(R.string.ok));
                break;
            case UNKNWON:
                builder.setVisible(false);
                break;
        }
        return builder.build();
    }

    @Override
    public WizardButtonState getPreviousState() {
        WizardButtonState.Builder builder = new WizardButtonState.Builder();
        switch (step) {
            case POWER_UP_IN_MAINTENANCE:
            case ALL_DONE:
            case UNKNWON:
                builder.setVisible(false);
                break;
            case ASSOCIATE:
                builder.setLabel(context.getString(R.string.previous));
                break;
        }
        return builder.build();
    }

    @Override
    public void goPrevious() {
        switch (step) {
            case POWER_UP_IN_MAINTENANCE:
                // On the first page Back cancels the wizard; notifyStepChanged still follows.
                notifyCancel();
                break;
            case ASSOCIATE:
                step = Step.POWER_UP_IN_MAINTENANCE;
                break;
        }

        notifyStepChanged();
    }

    @Override
    public void goNext() {
        LogManager.getInstance().log("AssociateDroneViewModel", LogManager.LogCategory.UI, "Next is clicked on state " + step.name());
        switch (step) {
            case POWER_UP_IN_MAINTENANCE:
                step = Step.ASSOCIATE;
                loadAssociationInfo();
                break;
            case ASSOCIATE:
                // The step moves to ALL_DONE before saving and no result is awaited, since
                // associate() passes no callback.
                step = Step.ALL_DONE;
                associate();
                break;
            case ALL_DONE:
                notifyLastStepDone();
                // Returns so that no step-changed notification follows the last-step notification.
                return;
        }
        notifyStepChanged();
    }

    @Override
    public Fragment createPage(int position) {
        switch (position) {
            case 0: return PowerUpMaintenanceFragment.newInstance();
            case 1: return AssociateFragment.newInstance();
            case 2: return AssociateDoneFragment.newInstance();
        }
        return null;
    }

    // region LOAD

    String getLoadErrorMessage() {
        // May be null while no fetch has failed.
        return loadError;
    }

    SafDocument getAssociationInfo() { return associationInfo; }

    boolean isLoading() {
        return loading;
    }

    void loadAssociationInfo() {
        // Clears the failure flag so a retry starts from a pending state; associationInfo is kept,
        // so an earlier document stays visible.
        loading = false;
        dataSource.retrieveConfig(new DroneMaintenanceRepository.ConfigCallback() {
            @Override
            public void onSuccess(SafDocument safDocument) {
                loading = false;
                associationInfo = safDocument;
                notifyChangesAsync();
                // notifyStepChanged lets the wizard re-read getNextState and enable the Associate
                // button.
                notifyStepChanged();
            }

            @Override
            public void onError(Exception e) {
                // A failure leaves any earlier associationInfo unchanged.
                loading = true;
                loadError = e.getLocalizedMessage();
                notifyChangesAsync();
            }
        });
        // Publishes the reset flag at once so the page switches from the error view to busy.
        notifyChangesAsync();
    }

    private void associate() {
        LogManager.getInstance().log("AssociateDroneViewModel", LogManager.LogCategory.UI, "Associate SAF has been clicked");
        // Through the Next button this runs only when associationInfo is set, since that button is
        // disabled otherwise.
        // Associating stores the drone's document in the SAF store; posting a new header would
        // reset the drone's association instead (ResetWizard).
        dataSource.save(associationInfo);
    }

    //endregion
}
