/*
 * Rates the phone's readiness from two live readings, battery level and alarm volume, and combines
 * them into one step status. The constructor starts a battery receiver and a settings observer,
 * takes a first volume reading and computes the status. dispose unregisters both. Each reading is
 * wrapped in a ChecklistDataItem with its own status and text, posted to LiveData for the
 * fragment, and followed by a status recomputation.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistDataItem;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.BaseChecklistItem;

public class MobileDeviceStep extends BaseChecklistItem {

    /**
     * The step result uses the newpreflight.commons ChecklistStatus. This is a different type from
     * the imported commons ChecklistStatus inside ChecklistDataItem, and updateStatus maps one to
     * the other.
     */
    private MutableLiveData<com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus> status = new MutableLiveData<>();
    private BroadcastReceiver batteryReceiver;
    private final MutableLiveData<ChecklistDataItem> batteryState = new MutableLiveData<>();
    private final MutableLiveData<ChecklistDataItem> soundState = new MutableLiveData<>();
    private AudioManager audioManager;
    private VolumeObserver volumeObserver;
    
    MobileDeviceStep(Application application) {
        super(application, R.string.checklist_mobile_device_title);
        registerBatteryReceiver();
        audioManager = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The no-argument Handler binds to the constructing thread's Looper, so onChange runs
        // there. Because updateSoundState calls setValue, construction has to happen on the main
        // thread. Descendant URIs are included, so any change under Settings.System triggers a
        // fresh volume reading.
        volumeObserver = new VolumeObserver(new Handler());
        getApplication().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
        updateSoundState();
        updateStatus();
    }
    
    @Override
    public void reset() {
    
    }
    
    @Override
    public Fragment getFragment() {
        return MobileDeviceFragment.newInstance();
    }
    
    @Override
    public LiveData<com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus> getResultLiveData() {
        return status;
    }

    public void updateStatus() {
        // Both readings must exist. Battery arrives through the receiver, so the constructor's
        // call can find it still null and report NEUTRAL. Otherwise OK needs both readings OK, and
        // WARNING is only battery OK with sound WARNING. Any other pairing, such as battery ERROR
        // with sound OK, is ERROR.
        if (batteryState.getValue() != null && soundState.getValue() != null) {
            if (batteryState.getValue().status == ChecklistStatus.OK && soundState.getValue().status == ChecklistStatus.OK) {
                status.setValue(com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus.OK);
            } else if (batteryState.getValue().status == ChecklistStatus.OK && soundState.getValue().status == ChecklistStatus.WARNING) {
                status.setValue(com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus.WARNING);
            } else {
                status.setValue(com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus.ERROR);
            }
        } else {
            // Battery and/or sound data are not available yet
            status.setValue(com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus.NEUTRAL);
        }
    }
    
    @Override
    public void dispose() {
        super.dispose();
        unregisterBatteryReceiver();
        getApplication().getContentResolver().unregisterContentObserver(volumeObserver);
    }
    
    LiveData<ChecklistDataItem> getBatteryState() {
        return batteryState;
    }
    
    LiveData<ChecklistDataItem> getSoundState() {
        return soundState;
    }
    
    private void registerBatteryReceiver() {
        batteryReceiver = new BroadcastReceiver() {
        
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing level extra reads as 0 and is rated ERROR. Example: level 41 gives OK
                // with the text "41%", while level 40 gives ERROR with the formatted percentage
                // followed by the recharge message.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                ChecklistDataItem item;
            
                // At 40% battery level or below the device must be recharged
                if (level > 40) {
                    item = new ChecklistDataItem(ChecklistStatus.OK, level + "%");
                } else {
                    item = new ChecklistDataItem(ChecklistStatus.ERROR, getApplication().getString(R.string.int_percentage, level) + ". " + getApplication().getString(R.string.recharge_your_device));
                }
            
                batteryState.setValue(item);
                updateStatus();
            }
        };
    
        // ACTION_BATTERY_CHANGED is sticky, so registering also delivers the current battery state
        // to onReceive without waiting for a change.
        getApplication().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
    
    private void unregisterBatteryReceiver() {
        // Clearing the field means a repeated call skips the unregister.
        if (batteryReceiver != null) {
            getApplication().unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
    }
    
    private void updateSoundState() {
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        
        // Float math keeps the fraction before rounding. With a maximum of 7: volume 7 gives 100
        // (OK), 5 gives 71 (WARNING, 60 to 89), and 4 gives 57 (ERROR, below 60).
        int percent = Math.round(volume * 100f / maxVolume);
        ChecklistStatus soundStatus = ChecklistStatus.OK;
        if (percent < 60) {
            soundStatus = ChecklistStatus.ERROR;
        } else if (percent < 90) {
            soundStatus = ChecklistStatus.WARNING;
        }
        
        ChecklistDataItem item = new ChecklistDataItem(soundStatus, percent + "%");
        soundState.setValue(item);
        updateStatus();
    }
    
    private class VolumeObserver extends ContentObserver {
        
        VolumeObserver(Handler handler) {
            super(handler);
        }
    
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }
    
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Any change under Settings.System triggers a new reading, even if the alarm volume
            // did not change, so the same value may be posted again.
            updateSoundState();
        }
    }
}
