/*
 * Drives a three-page power-up wizard that loads a drone's regulatory settings, lets the user edit
 * them and writes them back. The step field holds the wizard position: goNext and goPrevious move
 * it, and the button-state getters read it. The load and save callbacks update the shared params,
 * flag and error fields, then call notifyChangesAsync so pages can redraw. The first Next starts
 * loadParams, the Save button stays disabled until that load fills params, and only a successful
 * save moves the step to ALL_DONE, whose OK ends the wizard.
 */
package com.dalvetia.goldilocks.ui.maintenance.params;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.maintenance.DroneMaintenanceRepository;
import com.dalvetia.goldilocks.models.regulatory.DeviceRegulatory;
import com.dalvetia.goldilocks.models.regulatory.RegulatoryDomain;
import com.dalvetia.goldilocks.models.regulatory.RegulatoryRequest;
import com.dalvetia.goldilocks.ui.maintenance.PowerUpMaintenanceFragment;
import com.dalvetia.goldilocks.ui.wizard.WizardBase;
import com.dalvetia.goldilocks.ui.wizard.WizardButtonState;

public final class PowerUpWizardController extends WizardBase {
    /**
     * Editable snapshot of the loaded settings; the outer controller writes droneInfo directly in
     * setDroneInfo, so only that field and the confirmation flag change after construction.
     */
    static class PowerUpParams {
        private final String serialNumber;
        private RegulatoryDomain droneInfo;
        private final ParamsConfirmation confirmation;

        public PowerUpParams(String serialNumber, RegulatoryDomain droneInfo, ParamsConfirmation confirmation) {
            this.serialNumber = serialNumber;
            this.droneInfo = droneInfo;
            this.confirmation = confirmation;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public RegulatoryDomain getDroneInfo() {
            return droneInfo;
        }

        public ParamsConfirmation getConfirmation() {
            return confirmation;
        }
    }

    /**
     * Electronic-ID pair taken from DeviceRegulatory: confirmed mirrors the enabled flag and
     * message holds the ID text; setConfirmed changes confirmed in place.
     */
    static class ParamsConfirmation {
        private boolean confirmed;
        private final String message;

        public ParamsConfirmation(boolean confirmed, String message) {
            this.confirmed = confirmed;
            this.message = message;
        }

        public boolean isConfirmed() {
            return confirmed;
        }

        public String getMessage() {
            return message;
        }
    }

    private enum Step {
        POWER_UP_IN_MAINTENANCE(1),
        DISPLAY_PARAMS(2),
        ALL_DONE(3),
        UNKNOWN(-99);
        int id;
        Step(int id) {
            this.id = id;
        }
    }

    private Step step = Step.POWER_UP_IN_MAINTENANCE;

    private String loadError;
    private boolean loadFailed = false;
    private boolean saving;
    private boolean saveFailed;
    private String saveError;

    private PowerUpParams params;

    private Context context;
    private DroneMaintenanceRepository dataSource;

    public PowerUpWizardController(Context context, DroneMaintenanceRepository dataSource) {
        // The application context is kept so no Activity is retained; it is only used here to
        // resolve button label strings.
        this.context = context.getApplicationContext();
        this.dataSource = dataSource;
    }

    @Override
    public int getPageCount() {
        return 3;
    }

    @Override
    public int getCurrentStep() {
        // Maps the step to a zero-based page index matching the createPage positions; UNKNOWN
        // falls through to 0.
        switch (step) {
            case POWER_UP_IN_MAINTENANCE:
                return 0;
            case DISPLAY_PARAMS:
                return 1;
            case ALL_DONE:
                return 2;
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
            case DISPLAY_PARAMS:
                // Save stays disabled while params is null, from the start of loadParams until a
                // load succeeds.
                builder.setLabel(context.getString(R.string.save_to_uav)).setEnabled(hasParams());
                break;
            case ALL_DONE:
                builder.setLabel(context.getString(R.string.ok));
                break;
            case UNKNOWN:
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
            case UNKNOWN:
                builder.setVisible(false);
                break;
            case DISPLAY_PARAMS:
                builder.setLabel(context.getString(R.string.previous));
                break;
        }
        return builder.build();
    }

    @Override
    public void goPrevious() {
        switch (step) {
            case POWER_UP_IN_MAINTENANCE:
                // Back on the first page cancels the wizard instead of moving; notifyStepChanged
                // below still runs afterwards.
                notifyCancel();
                break;
            case DISPLAY_PARAMS:
                step = Step.POWER_UP_IN_MAINTENANCE;
                break;
        }

        notifyStepChanged();
    }

    @Override
    public void goNext() {
        switch (step) {
            case POWER_UP_IN_MAINTENANCE:
                step = Step.DISPLAY_PARAMS;
                loadParams();
                break;
            case DISPLAY_PARAMS:
                // The step does not change here; it only advances to ALL_DONE in the save success
                // callback, and the saving check stops a second tap from starting another save
                // while one is running.
                if (params != null && !saving)
                    saveParams(params);
                break;
            case ALL_DONE:
                // Breaks rather than returns, so notifyStepChanged also runs after the last-step
                // notification.
                notifyLastStepDone();
                break;
        }
        notifyStepChanged();
    }

    @Override
    public Fragment createPage(int position) {
        switch (position) {
            case 0:
                return PowerUpMaintenanceFragment.newInstance();
            case 1:
                return DroneDisplayParamsFragment.newInstance();
            case 2:
                return DroneParamsSendFragment.newInstance();
        }
        // Positions outside 0 to 2 yield null; getPageCount keeps the wizard at three pages.
        return null;
    }

    //region LOAD

    void loadParams() {
        // Clearing params first turns hasParams false, which disables Save until a callback
        // arrives; the trailing notifyChangesAsync publishes that cleared state.
        loadFailed = false;
        saveFailed = false;
        params = null;
        dataSource.retrieveParams(new DroneMaintenanceRepository.ParamsCallback() {
            @Override
            public void onSuccess(DeviceRegulatory params) {
                loadFailed = false;
                PowerUpWizardController.this.params = paramsFrom(params);
                notifyChangesAsync();
                // notifyStepChanged makes the wizard re-read getNextState so the now-enabled Save
                // button shows.
                notifyStepChanged();
            }

            @Override
            public void onError(Exception e) {
                loadFailed = true;
                PowerUpWizardController.this.params = null;
                // loadError is not cleared by later loads, only overwritten by the next failure.
                loadError = e.getLocalizedMessage();
                notifyChangesAsync();
            }
        });
        notifyChangesAsync();
    }

    void setDroneInfo(RegulatoryDomain droneInfo) {
        // Ignored while no params are loaded, for example during a reload.
        if (params == null)
            return;
        params.droneInfo = droneInfo;
    }

    void setConfirmed(boolean confirmed) {
        // Also ignored when the drone reported no electronic-ID flag, since paramsFrom leaves
        // confirmation null in that case.
        if (params == null || params.getConfirmation() == null)
            return;
        params.getConfirmation().confirmed = confirmed;
    }

    public PowerUpParams getParams() { return params; }

    /**
     * Never returns null: before any failure it returns an empty string.
     */
    String getLoadErrorMessage() { return loadError == null ? "" : loadError; }

    boolean isLoadFailed() {
        return loadFailed;
    }

    boolean hasParams() {
        return params != null;
    }
    //endregion

    //region SAVE

    boolean isSaveFailed() {
        return saveFailed;
    }

    /**
     * Returns null until a save has failed at least once.
     */
    String getSaveErrorMessage() {
        return saveError;
    }

    boolean isSaving() {
        return saving;
    }

    private void saveParams(PowerUpParams params) {
        // saving is set before the request so the guard in goNext blocks re-entry; both callbacks
        // clear it.
        saving = true;
        saveFailed = false;
        dataSource.saveParams(new DroneMaintenanceRepository.ParamsCallback() {
            @Override
            public void onSuccess(DeviceRegulatory params) {
                step = Step.ALL_DONE;
                saving = false;
                saveFailed = false;
                // Params are rebuilt from what the repository returns, so the done page shows the
                // values it reports back after the save.
                PowerUpWizardController.this.params = paramsFrom(params);
                notifyChangesAsync();
                notifyStepChanged();
            }

            @Override
            public void onError(Exception e) {
                saving = false;
                saveFailed = true;
                saveError = e.getLocalizedMessage();
                notifyChangesAsync();
            }
        }, buildSaveRequest(params));
        notifyChangesAsync();
    }

    private RegulatoryRequest buildSaveRequest(PowerUpParams params) {
        // Stays null when there is no confirmation, so the request carries null rather than false.
        Boolean flightBoxConfiguration = null;
        if (params.getConfirmation() != null) {
            flightBoxConfiguration = params.getConfirmation().isConfirmed();
        }
        return new RegulatoryRequest(params.droneInfo, flightBoxConfiguration);
    }

    private PowerUpParams paramsFrom(DeviceRegulatory params) {
        ParamsConfirmation confirmation = null;
        // A confirmation exists only when the drone reports an electronic-ID flag; a null flag
        // gives PowerUpParams a null confirmation, which setConfirmed and buildSaveRequest both
        // accept. The system name fills the serialNumber field.
        if (params.getElectronicIdEnabled() != null) {
            confirmation = new ParamsConfirmation(params.getElectronicIdEnabled(), params.getElectronicId());
        }
        return new PowerUpParams(params.getSystemName(), params.getRegulatoryDomain(), confirmation);
    }

    //endregion
}
