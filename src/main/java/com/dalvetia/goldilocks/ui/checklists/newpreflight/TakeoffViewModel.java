/*
 * Backs the takeoff checklist step. It listens on the default EventBus for AutoPilot updates and
 * ModeHolder events and turns them into LiveData for the fragment. The step result is ERROR while
 * a takeoff blocking error message exists and NEUTRAL otherwise. Each AutoPilot update enables
 * abort from the hold state and rebuilds the message from the status bits. Abort and acknowledge
 * go out through the SessionManager's command handler. The constructor registers with EventBus,
 * and dispose unregisters and drops pending posts, so dispose must be called once the step is no
 * longer used.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import android.app.Application;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.msg.GxMessage;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.models.control.AutoPilot;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.BaseChecklistItem;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TakeoffViewModel extends BaseChecklistItem
{
    private MutableLiveData<ChecklistStatus> statusData = new MutableLiveData<>();
    private MutableLiveData<Boolean> abortEnabledData = new MutableLiveData<>();
    private final MutableLiveData<String> blockingErrorData = new MutableLiveData<>();
    private final MutableLiveData<AutoPilot.ModeHolder> blockingErrorEventData = new MutableLiveData<>();

    private SessionManager takeoffController;
    private Handler handler;
    private Flight dataSource;

    TakeoffViewModel(Application application, SessionManager takeOffController, Flight dataSource)
    {
        super(application, R.string.takeoff);
        this.takeoffController = takeOffController;
        this.dataSource = dataSource;
        // The no-argument Handler binds to the looper of the thread that builds this view model,
        // and the delayed abort requests run there.
        handler = new Handler();
        EventBus.getDefault().register(this);
        // Starts with no error, so updateStatus reports NEUTRAL until status bits say otherwise.
        blockingErrorData.setValue((String) null);
    }

    @Override
    public void reset()
    {
        blockingErrorData.setValue((String) null);
        updateStatus();
    }

    @Override
    public Fragment getFragment()
    {
        return TakeoffFragment.newInstance();
    }

    @Override
    public LiveData<ChecklistStatus> getResultLiveData()
    {
        return statusData;
    }


    public void updateStatus()
    {
        // The status depends only on whether a message is present.
        if (blockingErrorData.getValue() != null)
        {
            statusData.setValue(ChecklistStatus.ERROR);
        } else
        {
            statusData.setValue(ChecklistStatus.NEUTRAL);
        }
    }

    @Override
    public void dispose()
    {
        super.dispose();
        // Drops abort retries that are still pending, so no stop request is sent after disposal.
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

    LiveData<Boolean> getAbortEnabled()
    {
        return abortEnabledData;
    }

    LiveData<String> getBlockingError()
    {
        return blockingErrorData;
    }

    LiveData<AutoPilot.ModeHolder> getBlockingErrorEvent()
    {
        return blockingErrorEventData;
    }

    void onAbortClicked()
    {
        LogManager.getInstance().log("TakeoffStep", LogManager.LogCategory.UI, "Abort has been clicked");
        // Posts requestStop three times, at 0, 300 and 600 ms after the click.
        for (int i = 0; i < 3; i++)
            handler.postDelayed(() -> abortTakeoff(), i * 300);
    }

    private void abortTakeoff()
    {
        takeoffController.getCommandHandler().requestStop();
    }

    void onAckClicked()
    {
        LogManager.getInstance().log("TakeoffStep", LogManager.LogCategory.UI, "Ack takeoff blocking error has been clicked");
        takeoffController.getCommandHandler().requestReturnHome();
    }

    private void updateBlockingErrors(GxMessage.StatusBits statusBits)
    {
        // Messages for each ERROR bit are joined with newlines in a fixed order: GNSS, geofence,
        // takeoff distance. For example, GNSS and takeoff distance errors give two lines, and no
        // error gives null, which hides the panel.
        String errorMessage = "";
        if (statusBits.noGnssFixAtTakeoff == GxMessage.StatusLevel.ERROR)
        {
            errorMessage += getApplication().getString(R.string.checklist_takeoff_error_gnss);
        }
        if (statusBits.outOfGeofencesAtTakeoff == GxMessage.StatusLevel.ERROR)
        {
            if (!errorMessage.isEmpty())
                errorMessage += "\n";
            errorMessage += getApplication().getString(R.string.checklist_takeoff_error_geofence);
        }
        if (statusBits.outOfTakeoffArea == GxMessage.StatusLevel.ERROR)
        {
            if (!errorMessage.isEmpty())
                errorMessage += "\n";
            errorMessage += getApplication().getString(R.string.checklist_takeoff_error_takeoff_distance);
        }
        if (errorMessage.isEmpty())
            errorMessage = null;
        // Equal values are not posted again, so observers do not re-run the panel transition for
        // the same message.
        if (!Objects.equals(blockingErrorData.getValue(), errorMessage))
            blockingErrorData.setValue(errorMessage);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AutoPilot autoPilot)
    {
        abortEnabledData.setValue(autoPilot.isHoldActive());
        GxMessage.StatusBits statusBits = autoPilot.getStatusBits();
        // Null status bits leave the previous message in place, and updateStatus still runs.
        if (statusBits != null)
            updateBlockingErrors(statusBits);
        updateStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AutoPilot.ModeHolder event)
    {
        // Null events are ignored. Every non-null event is posted, even one equal to the last, and
        // in the fragment each one closes the FTS dialog.
        if (event == null)
            return;
        blockingErrorEventData.setValue(event);
    }
}
