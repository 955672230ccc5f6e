/*
 * Drives a three-page wizard that resets a UAV's associations: power up in maintenance, fetch the
 * configuration and confirm, then a done page. A ResetState field sets the current page index and
 * the labels and enablement of the next and previous buttons, and goNext and goPrevious move
 * between states. Two asynchronous DroneMaintenanceRepository calls, retrieveConfig and associate,
 * update the selected document and the progress and failure flags from their callbacks. Every flag
 * change is followed by notifyChangesAsync, and the page fragments read the results through the
 * package-private getters.
 */
package com.dalvetia.goldilocks.ui.maintenance.reset;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.maintenance.DroneMaintenanceRepository;
import com.dalvetia.goldilocks.models.saf.SafDocument;
import com.dalvetia.goldilocks.ui.maintenance.PowerUpMaintenanceFragment;
import com.dalvetia.goldilocks.ui.wizard.WizardBase;
import com.dalvetia.goldilocks.ui.wizard.WizardButtonState;

public final class ResetWizard extends WizardBase {

    private Context appContext;
    private DroneMaintenanceRepository service;

    private SafDocument selectedUav;
    private ResetState state;
    private boolean resetInProgress;
    private boolean connectFailed;

    private String connectErrorMessage;
    private boolean resetFailed;
    private String resetErrorMessage;

    /**
     * Only the application context is kept, and it is used just for button label strings;
     * resetFailed starts false by Java default.
     */
    public ResetWizard(Context context, DroneMaintenanceRepository service) {
        appContext = context.getApplicationContext();
        this.service = service;
        selectedUav = null;
        connectFailed = false;
        resetInProgress = false;
        state = ResetState.POWER_UP_IN_MAINTENANCE;
    }

    @Override
    public int getCurrentStep() {
        // Index 0 to 2 lines up with createPage and getPageCount(). UNKNWON falls back to 0.
        switch (state) {
            case POWER_UP_IN_MAINTENANCE:
                return 0;
            case RESET:
                return 1;
            case ALL_DONE:
                return 2;
            default:
                return 0;
        }
    }

    @Override
    public WizardButtonState getNextState() {
        WizardButtonState.Builder builder = new WizardButtonState.Builder();
        switch (state) {
            case POWER_UP_IN_MAINTENANCE:
                builder.setLabel(appContext.getString(R.string.next));
                break;
            case RESET:
                builder.setLabel(appContext.getString(R.string.reset))
                        .setEnabled(selectedUav != null);
                break;
            case ALL_DONE:
                builder.setLabel(appContext.getString(R.string.ok));
                break;
            default:
                builder.setVisible(false);
                break;
        }

        return builder.build();
    }

    @Override
    public WizardButtonState getPreviousState() {
        WizardButtonState.Builder builder = new WizardButtonState.Builder();
        // Only the confirmation step offers a way back; the first and last pages hide the button.
        switch (state) {
            case RESET:
                builder.setLabel(appContext.getString(R.string.previous));
                break;
            default:
                builder.setVisible(false);
                break;
        }

        return builder.build();
    }

    @Override
    public void goPrevious() {
        switch (state) {
            case POWER_UP_IN_MAINTENANCE:
                // Backing out of the first page cancels the wizard, and notifyStepChanged below
                // still runs afterwards.
                notifyCancel();
                break;
            case RESET:
                state = ResetState.POWER_UP_IN_MAINTENANCE;
                // Leaving the reset step clears the in-progress and connect-failure flags;
                // resetFailed and the selected document are cleared by connectToUav on the next
                // entry.
                resetInProgress = false;
                connectFailed = false;
                break;
            case ALL_DONE:
                // The done page has no way back, and returning here skips the step-change
                // notification.
                return;
        }

        notifyStepChanged();
    }

    @Override
    public void goNext() {
        switch (state) {
            case POWER_UP_IN_MAINTENANCE:
                // The state changes before the fetch starts, so the reset page rather than the
                // power-up page is current while the request runs.
                state = ResetState.RESET;
                connectToUav();
                break;
            case RESET:
                // The state stays RESET here; only the associate success callback moves it to
                // ALL_DONE.
                resetAssociation();
                break;
            case ALL_DONE:
                // Finishing the last page reports completion and returns without a step-change
                // notification.
                notifyLastStepDone();
                return;
        }

        notifyStepChanged();
    }

    @Override
    public Fragment createPage(int index) {
        switch (index) {
            case 0:
                return PowerUpMaintenanceFragment.newInstance();
            case 1:
                return ResetDroneFragment.newInstance();
            case 2:
                return ResetDoneFragment.newInstance();
            default:
                // Any index outside 0 to 2 yields no page.
                return null;
        }
    }

    @Override
    public int getPageCount() {
        return 3;
    }

    SafDocument notifyChangeListeners() {
        return selectedUav;
    }

    boolean isResetInProgress() {
        return resetInProgress;
    }

    boolean isConnectFailed() {
        return connectFailed;
    }

    String getConnectErrorMessage() {
        return connectErrorMessage;
    }

    boolean isResetFailed() {
        return resetFailed;
    }

    String getResetErrorMessage() {
        return resetErrorMessage;
    }

    void connectToUav() {
        // All outcome fields are reset before the request, so a retry after a failed attempt shows
        // the busy panel again rather than the old error.
        connectFailed = false;
        resetFailed = false;
        selectedUav = null;
        notifyChangesAsync();

        service.retrieveConfig(new DroneMaintenanceRepository.ConfigCallback() {
            @Override
            public void onSuccess(SafDocument uav) {
                connectFailed = false;
                selectedUav = uav;
                notifyChangesAsync();
                // Followed by notifyStepChanged because this success is what enables the Reset
                // button in getNextState.
                notifyStepChanged();
            }

            @Override
            public void onError(Exception e) {
                // A failure leaves selectedUav null, so the Reset button stays disabled while the
                // retry panel shows this message.
                connectErrorMessage = e.getLocalizedMessage();
                connectFailed = true;
                notifyChangesAsync();
            }
        });
    }

    private void resetAssociation() {
        resetInProgress = true;
        resetFailed = false;
        notifyChangesAsync();

        service.associate(new DroneMaintenanceRepository.ConfigCallback() {
            @Override
            public void onSuccess(SafDocument uav) {
                // Only success advances to the done page, whose title is built from the document
                // returned here.
                state = ResetState.ALL_DONE;
                resetInProgress = false;
                resetFailed = false;
                selectedUav = uav;
                notifyChangesAsync();
                notifyStepChanged();
            }

            @Override
            public void onError(Exception e) {
                resetErrorMessage = e.getLocalizedMessage();
                // On failure the state stays RESET, so pressing Reset again calls associate once
                // more.
                resetFailed = true;
                resetInProgress = false;
                notifyChangesAsync();
            }
        });
    }

    /**
     * This class never reads the id values; page order comes from getCurrentStep.
     */
    private enum ResetState {

        POWER_UP_IN_MAINTENANCE(1),
        RESET(2),
        ALL_DONE(3),
        UNKNWON(-99);

        int id;

        ResetState(int id) {
            this.id = id;
        }

    }

}
