/*
 * Holds the state and button rules for one step of a drone maintenance and update wizard. Its
 * protected fields, such as busy, updateStatus, deviceStatus and updateAvailable, are read by
 * getNextState to decide whether the Next button shows and whether it reads Next or OK. The
 * current MaintenanceStep drives every decision. There are two step sequences, one with a
 * maintenance phase and one without, and they reuse the same page numbers. Going back cancels the
 * wizard instead of returning to an earlier page. markBusy sets busy and fires the inherited
 * change notifications.
 */
package com.dalvetia.goldilocks.ui.maintenance.droneupdate;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.maintenance.BaseMaintenanceUpdater.Availability;
import com.dalvetia.goldilocks.models.versions.KeyValue;
import com.dalvetia.goldilocks.ui.wizard.WizardBase;
import com.dalvetia.goldilocks.ui.wizard.WizardButtonState;

public class MaintenanceWizardStep extends WizardBase
{
    /**
     * getNextState reads the button labels through this context, so it must be set before a
     * visible button state is requested.
     */
    protected Context context;

    protected int progress = 0;
    /**
     * The key is the primary title and the value is its subtitle; while this is null, both getters
     * return null.
     */
    protected KeyValue primaryInfo = null;
    /**
     * Starts as NOT_AVAILABLE, so on the check-update-file steps Next stays hidden until another
     * status is assigned.
     */
    protected Availability updateStatus = Availability.NOT_AVAILABLE;
    protected KeyValue secondaryInfo = null;
    /**
     * While true, Next is hidden on the check-file, version-check and update steps; the
     * device-maintenance steps ignore it.
     */
    protected boolean busy = false;

    /**
     * markBusy holds this monitor while it sets busy and sends its notifications.
     */
    protected final Object lock = new Object();
    protected String message = null;

    /**
     * NOT_AVAILABLE hides Next on the version-check steps, and AVAILABLE_NOT_OK changes its label
     * to OK.
     */
    protected Availability deviceStatus = Availability.NOT_AVAILABLE;
    protected boolean updateAvailable = false;
    protected long startTime = System.currentTimeMillis();

    protected boolean checked = false;

    /**
     * Starts on the first page of the no-maintenance sequence, which is page 0.
     */
    protected MaintenanceStep currentStep = MaintenanceStep.NO_MAINT_CHECK_UPDATE_FILE;
    protected boolean finished = false;

    protected boolean failed = false;

    protected String label;
    protected int index = -1;

    /**
     * Each id is a page position within its own sequence, so ids are not unique. NO_MAINT_* runs
     * from 0 to 3, MAINT_* runs from 0 to 4, and UNKNOWN uses -99, outside both ranges.
     */
    public enum MaintenanceStep
    {
        NO_MAINT_CHECK_UPDATE_FILE(0),
        NO_MAINT_DEVICE_MAINTENANCE(1),
        NO_MAINT_CHECK_DEVICE_VERSION(2),
        NO_MAINT_UPDATE_DEVICE(3),
        MAINT_CHECK_UPDATE_FILE(0),
        MAINT_DEVICE_MAINTENANCE(1),
        MAINT_CHECK_DEVICE_VERSION(2),
        MAINT_UPDATE_DEVICE_MAINT(3),
        MAINT_UPDATE_DEVICE_AFTERMAINT(4),
        UNKNOWN(-99);

        int stepId;
        private MaintenanceStep (int id)
        {
            stepId = id;
        }

        public int getStep()
        {
            return stepId;
        }
    }

    @Override
    public int getPageCount()
    {
        // The longer maintenance sequence sets the count: its last id is 4, and 4 + 1 gives 5
        // pages, which also covers the four no-maintenance pages.
        return MaintenanceStep.MAINT_UPDATE_DEVICE_AFTERMAINT.getStep()+1;
    }

    @Override
    public Fragment createPage(int step)
    {
        return null;
    }

    @Override
    public int getCurrentStep()
    {
        // Returns only the page id, so NO_MAINT_CHECK_UPDATE_FILE and MAINT_CHECK_UPDATE_FILE both
        // report 0, and UNKNOWN reports -99.
        return currentStep.getStep();
    }

    @Override
    public void goNext()
    {
    }

    @Override
    public WizardButtonState getNextState()
    {
        // Every case sets visibility explicitly. A label is set only when the button is shown.
        WizardButtonState.Builder builder = new WizardButtonState.Builder();
        switch (currentStep)
        {
            case NO_MAINT_CHECK_UPDATE_FILE:
            case MAINT_CHECK_UPDATE_FILE:
                if (busy || getUpdateStatus() == Availability.NOT_AVAILABLE)
                {
                    builder.setVisible(false);
                }
                else
                {
                    builder.setVisible(true);
                    builder.setLabel(context.getString(R.string.next));
                }
                break;

            case NO_MAINT_DEVICE_MAINTENANCE:
            case MAINT_DEVICE_MAINTENANCE:
                builder.setVisible(true);
                builder.setLabel(context.getString(R.string.next));
                break;

            case NO_MAINT_CHECK_DEVICE_VERSION:
            case MAINT_CHECK_DEVICE_VERSION:
                if (busy || getDeviceStatus() == Availability.NOT_AVAILABLE)
                {
                    builder.setVisible(false);
                }
                else
                {
                    builder.setVisible(true);
                    // A device status that is available but not OK ends the flow with an OK label.
                    // Any other available status continues with Next.
                    if (getDeviceStatus() == Availability.AVAILABLE_NOT_OK)
                    {
                        builder.setLabel(context.getString(R.string.ok));
                    }
                    else
                    {
                        builder.setLabel(context.getString(R.string.next));
                    }
                }
                break;

            // In the maintenance sequence, the update before maintenance continues with Next. The
            // final update step of either sequence ends with OK.
            case MAINT_UPDATE_DEVICE_MAINT:
                if (busy || !isUpdateAvailable())
                {
                    builder.setVisible(false);
                }
                else
                {
                    builder.setVisible(true);
                    builder.setLabel(context.getString(R.string.next));
                }
                break;

            case NO_MAINT_UPDATE_DEVICE:
            case MAINT_UPDATE_DEVICE_AFTERMAINT:
                if (busy || !isUpdateAvailable())
                {
                    builder.setVisible(false);
                }
                else
                {
                    builder.setVisible(true);
                    builder.setLabel(context.getString(R.string.ok));
                }
                break;

            case UNKNOWN:
                builder.setVisible(false);
                break;
        }

        return builder.build();
    }

    @Override
    public WizardButtonState getPreviousState()
    {
        WizardButtonState.Builder builder = new WizardButtonState.Builder();
        // Every step, UNKNOWN included, hides the previous button.
        switch (currentStep)
        {
            case NO_MAINT_CHECK_UPDATE_FILE:
            case MAINT_CHECK_UPDATE_FILE:
            case NO_MAINT_DEVICE_MAINTENANCE:
            case MAINT_DEVICE_MAINTENANCE:
            case NO_MAINT_CHECK_DEVICE_VERSION:
            case MAINT_CHECK_DEVICE_VERSION:
            case MAINT_UPDATE_DEVICE_MAINT:
            case NO_MAINT_UPDATE_DEVICE:
            case MAINT_UPDATE_DEVICE_AFTERMAINT:
            case UNKNOWN:
                builder.setVisible(false);
                break;
        }

        return builder.build();
    }

    @Override
    public void goPrevious()
    {
        // Back cancels the wizard on each real step. UNKNOWN skips the cancel but still triggers
        // the step-changed notification below.
        switch (currentStep)
        {
            case NO_MAINT_CHECK_UPDATE_FILE:
            case MAINT_CHECK_UPDATE_FILE:
            case NO_MAINT_DEVICE_MAINTENANCE:
            case MAINT_DEVICE_MAINTENANCE:
            case NO_MAINT_CHECK_DEVICE_VERSION:
            case MAINT_CHECK_DEVICE_VERSION:
            case MAINT_UPDATE_DEVICE_MAINT:
            case NO_MAINT_UPDATE_DEVICE:
            case MAINT_UPDATE_DEVICE_AFTERMAINT:
                // CANCEL
                notifyCancel();
                break;
        }

        notifyStepChanged();
    }

    /**
     * The title and subtitle getters below return null when their KeyValue pair has not been set.
     */
    public String getPrimaryTitle()
    {
        if (primaryInfo == null)
            return (null);
        else
            return (primaryInfo.getKey());
    }

    public String getPrimarySubtitle()
    {
        if (primaryInfo == null)
            return (null);
        else
            return (primaryInfo.getValue());
    }

    public Availability getUpdateStatus()
    {
        return (updateStatus);
    }

    public boolean isBusy()
    {
        return (busy);
    }

    public String getMessage()
    {
        return (message);
    }

    public String getLabel()
    {
        return (label);
    }

    public int getProgress()
    {
        return (progress);
    }

    public String getSecondaryTitle()
    {
        if (secondaryInfo == null)
            return (null);
        else
            return (secondaryInfo.getKey());
    }

    public String getSecondarySubtitle()
    {
        if (secondaryInfo == null)
            return (null);
        else
            return (secondaryInfo.getValue());
    }

    public Availability getDeviceStatus()
    {
        return (deviceStatus);
    }

    public boolean isUpdateAvailable()
    {
        return (updateAvailable);
    }

    public boolean isFailed()
    {
        return (failed);
    }

    protected void markBusy()
    {
        // Setting busy and sending both notifications inside one lock keeps two markBusy calls
        // from interleaving their notifications.
        synchronized (lock)
        {
            busy = true;
            notifyChangesAsync();
            notifyStepChanged();
        }

    }
}
