/*
 * Holds the six mechanical checklist flags and publishes a step status that is OK only when all
 * six are set, and NEUTRAL otherwise. MechanicalFragment calls the package-private setters as
 * boxes are toggled. Each setter logs the change, stores the flag and recomputes the status.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import android.app.Application;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.BaseChecklistItem;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus;

public class MechanicalStep extends BaseChecklistItem {

    private static final String TAG = "MechanicalStep";

    /**
     * Returned by getResultLiveData; the constructor fills it, so observers never see null.
     */
    private MutableLiveData<ChecklistStatus> status = new MutableLiveData<>();
    /**
     * All six start false, so a new step reports NEUTRAL.
     */
    private boolean propHolderChecked, pitotTubeChecked, wingsChecked, cleanChecked, batteryChecked, powerUpChecked;

    MechanicalStep(Application application) {
        super(application, R.string.checklist_mechanical_title);
        updateStatus();
    }
    
    @Override
    public void reset() {
    
    }
    
    @Override
    public Fragment getFragment() {
        return MechanicalFragment.newInstance();
    }
    
    @Override
    public LiveData<ChecklistStatus> getResultLiveData() {
        return status;
    }

    /**
     * Example: five flags true with battery false gives NEUTRAL, and then ticking battery gives
     * OK. setValue must run on the main thread, which holds for setters driven by UI listeners.
     */
    public void updateStatus() {
        if (batteryChecked && propHolderChecked && pitotTubeChecked && wingsChecked && cleanChecked && powerUpChecked) {
            status.setValue(ChecklistStatus.OK);
        } else {
            status.setValue(ChecklistStatus.NEUTRAL);
        }
    }
    
    void setPropHolderChecked(boolean checked) {
        // Every call logs, even when the value is unchanged, then stores and recomputes; the other
        // five setters follow the same order.
        LogManager.getInstance().log(TAG, LogManager.LogCategory.UI, "Propeller holder check changed to " + checked);
        propHolderChecked = checked;
        updateStatus();
    }
    
    void setPitotTubeChecked(boolean checked) {
    
        LogManager.getInstance().log(TAG, LogManager.LogCategory.UI, "Pitot tube check changed to " + checked);
        pitotTubeChecked = checked;
        updateStatus();
    }
    
    void setWingsChecked(boolean checked) {
    
        LogManager.getInstance().log(TAG, LogManager.LogCategory.UI, "Wings check changed to " + checked);
        wingsChecked = checked;
        updateStatus();
    }
    
    void setCleanChecked(boolean checked) {
    
        LogManager.getInstance().log(TAG, LogManager.LogCategory.UI, "Clean check changed to " + checked);
        cleanChecked = checked;
        updateStatus();
    }
    
    void setBatteryChecked(boolean checked) {
    
        LogManager.getInstance().log(TAG, LogManager.LogCategory.UI, "Battery check changed to " + checked);
        batteryChecked = checked;
        updateStatus();
    }
    
    void setPowerUpChecked(boolean checked) {
    
        LogManager.getInstance().log(TAG, LogManager.LogCategory.UI, "Power up UAV check changed to " + checked);
        powerUpChecked = checked;
        updateStatus();
    }
}
