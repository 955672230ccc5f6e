/*
 * Builds the state of an automatic preflight check step. It listens on the EventBus for link,
 * payload, autopilot and ground-station events, and turns each one into per-row ChecklistDataItem
 * values held in LiveData. Each handler first refreshes its detailed rows. It then folds them into
 * group summaries (systemStatus, sensorSummary, ppkStatus) with combineStatuses, and finally
 * recomputes overallStatus, the value the checklist reads through getResultLiveData. The payload
 * GPS status is kept in pendingStatus and merged into every PPK component row, so it must be set
 * before the component list is built. Registration happens in the constructor and must be paired
 * with dispose.
 */
package com.dalvetia.goldilocks.ui.checklists.newpreflight;

import android.app.Application;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.comm.CommLink;
import com.dalvetia.goldilocks.comm.CommLinkManager;
import com.dalvetia.goldilocks.helpers.UnitSettings;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.msg.AckResult;
import com.dalvetia.goldilocks.models.msg.GxMessage;
import com.dalvetia.goldilocks.models.msg.HealthStatus;
import com.dalvetia.goldilocks.models.msg.SensorType;
import com.dalvetia.goldilocks.models.msg.StatusTypes;
import com.dalvetia.goldilocks.models.session.OptionalText;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.models.camera.CtuModel;
import com.dalvetia.goldilocks.models.camera.SensorController;
import com.dalvetia.goldilocks.models.camera.SensorSettings;
import com.dalvetia.goldilocks.models.camera.SensorStatus;
import com.dalvetia.goldilocks.models.control.AutoPilot;
import com.dalvetia.goldilocks.models.location.GpsFix;
import com.dalvetia.goldilocks.models.location.LocationTracker;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistDataItem;
import com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.BaseChecklistItem;
import com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One checklist step whose result is overallStatus. All of its state is changed only from
 * main-thread event handlers, the constructor and reset, which fits LiveData.setValue needing the
 * main thread.
 */
public class PreflightChecklistViewModel extends BaseChecklistItem {

    /**
     * Step-level result, typed with the newpreflight ChecklistStatus rather than the commons one
     * the rows use. updateOverallStatus writes it through toStepGlobalStatus, and reset only moves
     * it from OK to NEUTRAL.
     */
    private androidx.lifecycle.MutableLiveData<com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus> overallStatus = new androidx.lifecycle.MutableLiveData<>();

    private final androidx.lifecycle.MutableLiveData<String> headerText = new androidx.lifecycle.MutableLiveData<>();
    /**
     * Summary of the link, storage and component rows, written by updateComponentsStatus and
     * reset. It is one input of updateOverallStatus.
     */
    private final androidx.lifecycle.MutableLiveData<ChecklistDataItem> systemStatus = new androidx.lifecycle.MutableLiveData<>();
    private final androidx.lifecycle.MutableLiveData<ChecklistDataItem> dataLinkStatus = new androidx.lifecycle.MutableLiveData<>();
    private final androidx.lifecycle.MutableLiveData<ChecklistDataItem> storageStatus = new androidx.lifecycle.MutableLiveData<>();

    /**
     * Null means no component data yet. updateComponentsStatus and updateGpsStatus both skip the
     * list when it is null, and reset puts it back to null.
     */
    private final androidx.lifecycle.MutableLiveData<List<ChecklistRow>> componentList = new androidx.lifecycle.MutableLiveData<>();

    //Status to display in corresponding row
    private ChecklistDataItem pendingStatus = new ChecklistDataItem(com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus.WAITING_DRONE,getApplication().getString(R.string.checklist_waiting_for_data));

    //Own status of each PPK row, before the GPS status is merged in
    private final Map<Integer, ChecklistStatus> ppkOwnStatus = new HashMap<>();

    //Suammry of sensors status
    private final androidx.lifecycle.MutableLiveData<ChecklistDataItem> sensorSummary = new androidx.lifecycle.MutableLiveData<>();

    /**
     * These seven sensor rows feed sensorSummary through updateSensorSummary, and all of them are
     * refreshed from AutoPilot events.
     */
    private final androidx.lifecycle.MutableLiveData<ChecklistDataItem> gpsFixStatus = new androidx.lifecycle.MutableLiveData<>();
    private final androidx.lifecycle.MutableLiveData<ChecklistDataItem> powerStatus = new androidx.lifecycle.MutableLiveData<>();
    private final androidx.lifecycle.MutableLiveData<ChecklistDataItem> batteryStatus = new androidx.lifecycle.MutableLiveData<>();
    private final androidx.lifecycle.MutableLiveData<ChecklistDataItem> gpsPrecisionStatus = new androidx.lifecycle.MutableLiveData<>();
    private final androidx.lifecycle.MutableLiveData<ChecklistDataItem> imuStatus = new androidx.lifecycle.MutableLiveData<>();
    private final androidx.lifecycle.MutableLiveData<ChecklistDataItem> calibrationStatus = new androidx.lifecycle.MutableLiveData<>();
    private final androidx.lifecycle.MutableLiveData<ChecklistDataItem> wingStatus = new androidx.lifecycle.MutableLiveData<>();

    /**
     * True when the comm link is not connected. Only then does ppkStatus count toward the overall
     * result. Set in the constructor and on every ConnectionStateEvent.
     */
    private final androidx.lifecycle.MutableLiveData<Boolean> ppkEnabled = new androidx.lifecycle.MutableLiveData<>();
    /**
     * Summary of the three rtk rows below, rebuilt by combineStatusesPpk on each LocationTracker
     * event. reset never touches the rtk rows, so they keep the last tracker values.
     */
    private final androidx.lifecycle.MutableLiveData<ChecklistDataItem> ppkStatus = new androidx.lifecycle.MutableLiveData<>();
    /**
     * Holds the SSID from LocationTracker, replaced only when it changes.
     */
    private final androidx.lifecycle.MutableLiveData<String> lastMessage = new androidx.lifecycle.MutableLiveData<>();
    private final androidx.lifecycle.MutableLiveData<ChecklistDataItem> rtkBaseStatus = new androidx.lifecycle.MutableLiveData<>();
    private final androidx.lifecycle.MutableLiveData<ChecklistDataItem> rtkBatteryStatus = new androidx.lifecycle.MutableLiveData<>();
    private final androidx.lifecycle.MutableLiveData<ChecklistDataItem> rtkSatelliteStatus = new androidx.lifecycle.MutableLiveData<>();


    /**
     * Read once at construction, so a unit setting changed later is not reflected by this
     * instance. Both accuracy messages use this converter and accuracyUnit.
     */
    private final UnitSettings.AltitudeUnit unitConverter;
    private final String accuracyUnit;

    /**
     * Used only for getRequiredMemory in updateStorageStatus. There a CtuModel parameter named
     * drone shadows this field, hence this.drone.
     */
    private Flight drone;

    /**
     * The step title comes from the super call. Field initializers such as pendingStatus run after
     * super returns, so getApplication is already usable in them.
     */
    PreflightChecklistViewModel(Application application, Flight droneModel) {
        super(application, R.string.checklist_autocheck_title);

        drone = droneModel;

        unitConverter = UnitSettings.getAltitudeUnit(getApplication());
        accuracyUnit = getApplication().getString(unitConverter.resourceAbbrID);


        // Same rule as the ConnectionStateEvent handler: a connected link disables PPK and a
        // disconnected one enables it. This gives the flag a value before any event arrives.
        if(CommLinkManager.getInstance().getCommLink().isConnected())
            ppkEnabled.setValue(false);
        else
            ppkEnabled.setValue(true);

        // From here the instance receives events on the main thread. It stays registered until
        // dispose unregisters it, and the bus keeps a reference to it until then.
        EventBus.getDefault().register(this);

        // No event has arrived yet, so every input LiveData is null and combineStatuses treats
        // each one as WAITING_DRONE. The initial result is whatever toStepGlobalStatus gives for
        // that folded value.
        updateOverallStatus();
    }

    /**
     * Puts the link, storage and sensor rows back to WAITING_DRONE and clears the component list.
     * The header, PPK and rtk rows are left untouched. It does not call updateOverallStatus, so
     * overallStatus changes only when it was OK, and then to NEUTRAL; any other value stays until
     * the next event.
     */
    @Override
    public void reset() {
        if (overallStatus.getValue() != null && overallStatus.getValue().equals(com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus.OK))
            overallStatus.setValue(com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus.NEUTRAL);

        systemStatus.setValue(new ChecklistDataItem(com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus.WAITING_DRONE));
        dataLinkStatus.setValue(new ChecklistDataItem(com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus.WAITING_DRONE));
        storageStatus.setValue(new ChecklistDataItem(com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus.WAITING_DRONE));
        // Set to null rather than an empty list, so updateGpsStatus and updateComponentsStatus
        // skip their loops until the next CtuModel event builds rows again.
        componentList.setValue(null);
        sensorSummary.setValue(new ChecklistDataItem(com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus.WAITING_DRONE));
        gpsFixStatus.setValue(new ChecklistDataItem(com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus.WAITING_DRONE));
        powerStatus.setValue(new ChecklistDataItem(com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus.WAITING_DRONE));
        batteryStatus.setValue(new ChecklistDataItem(com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus.WAITING_DRONE));
        gpsPrecisionStatus.setValue(new ChecklistDataItem(com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus.WAITING_DRONE));
        imuStatus.setValue(new ChecklistDataItem(com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus.WAITING_DRONE));
        calibrationStatus.setValue(new ChecklistDataItem(com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus.WAITING_DRONE));
        wingStatus.setValue(new ChecklistDataItem(com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus.WAITING_DRONE));
    }

    @Override
    public Fragment getFragment() {
        // Returns a new fragment instance on every call.
        return AutocheckFragment.newInstance();
    }

    @Override
    public LiveData<com.dalvetia.goldilocks.ui.checklists.newpreflight.commons.ChecklistStatus> getResultLiveData() {
        return overallStatus;
    }

    /**
     * Unregisters after the base dispose; without this the EventBus keeps delivering events to a
     * disposed step.
     */
    @Override
    public void dispose() {
        super.dispose();

        EventBus.getDefault().unregister(this);
    }






    /**
     * Reads systemStatus and sensorSummary, plus ppkStatus only when ppkEnabled is exactly true; a
     * null ppkEnabled counts as false. Example: system OK, sensors OK and ppkStatus WARNING with
     * the link disconnected give worstStatus of OK and WARNING. With the link connected, the PPK
     * row is ignored and the fold stays OK.
     */
    public void updateOverallStatus() {
        ChecklistStatus oStatus;
        if(ppkEnabled.getValue() != null && ppkEnabled.getValue() == true)
            oStatus = combineStatuses(systemStatus,sensorSummary,ppkStatus);
        else
            oStatus = combineStatuses(systemStatus,sensorSummary);

        // toStepGlobalStatus converts the row status type into the step result type held by
        // overallStatus.
        overallStatus.setValue(oStatus.toStepGlobalStatus());
    }

    LiveData<String> getHeaderText() {
        return headerText;
    }

    LiveData<ChecklistDataItem> getSystemStatus() {
        return systemStatus;
    }

    LiveData<ChecklistDataItem> getDataLinkStatus() {
        return dataLinkStatus;
    }

    LiveData<ChecklistDataItem> getStorageStatus() {
        return storageStatus;
    }

    LiveData<List<ChecklistRow>> getComponentList(){ return componentList; }
    LiveData<ChecklistDataItem> getSensorSummary(){ return sensorSummary; }
    LiveData<ChecklistDataItem> getGpsFixStatus(){ return gpsFixStatus; }
    LiveData<ChecklistDataItem> getPowerStatus(){ return powerStatus; }
    LiveData<ChecklistDataItem> getBatteryStatus(){ return batteryStatus; }
    LiveData<ChecklistDataItem> getGpsPrecisionStatus(){ return gpsPrecisionStatus; }
    LiveData<ChecklistDataItem> getImuStatus(){ return imuStatus; }
    LiveData<ChecklistDataItem> getCalibrationStatus(){ return calibrationStatus; }
    LiveData<ChecklistDataItem> getWingStatus(){ return wingStatus; }
    LiveData<ChecklistDataItem> getPpkStatus(){ return ppkStatus; }
    LiveData<String> getLastMessage(){ return lastMessage; }
    LiveData<ChecklistDataItem> getRtkBaseStatus(){ return rtkBaseStatus; }
    LiveData<ChecklistDataItem> getRtkBatteryStatus(){ return rtkBatteryStatus; }
    LiveData<ChecklistDataItem> getRtkSatelliteStatus() { return rtkSatelliteStatus; }
    LiveData<Boolean> getPpkEnabled() { return ppkEnabled; }














    /**
     * Must run after updateDataLinkStatus, updateStorageStatus and any change to the component
     * list, because it only reads their current values. It starts from the link and storage fold,
     * then folds in each row's detail status, so a single WAITING_DRONE or ERROR row also affects
     * the system row. An empty or null list leaves just link and storage, and the resulting item
     * has no message.
     */
    private void updateComponentsStatus() {
        ChecklistStatus status = combineStatuses(dataLinkStatus,storageStatus);
        if(componentList.getValue() != null) {
            for (ChecklistRow item : componentList.getValue())
                status = ChecklistStatus.worstStatus(status, item.detail.status);
        }
        systemStatus.setValue(new ChecklistDataItem(status));
    }

    /**
     * Any drone id text counts as OK and becomes the row message; no text means still waiting.
     */
    private void updateDataLinkStatus(OptionalText droneIdText){
        if (droneIdText.hasValue()){
            dataLinkStatus.setValue(new ChecklistDataItem(ChecklistStatus.OK, droneIdText.toString()));
        } else {
            dataLinkStatus.setValue(new ChecklistDataItem(ChecklistStatus.WAITING_DRONE, getApplication().getString(R.string.checklist_waiting_for_data)));
        }
    }

    /**
     * The parameter is the CtuModel; this.drone is the flight model that supplies the required
     * memory. Without a valid position, the row is ERROR with the full-or-missing storage message.
     */
    private void updateStorageStatus(CtuModel drone) {
        if (drone.hasValidPosition()) {
            float requiredSpace = this.drone.getRequiredMemory();
            // getPositionX() is scaled by 1000 before the required memory is subtracted, and
            // requiredSpace is divided by 1000 for display. Example: positionX 2.5 and required
            // 3000 give 2500 - 3000 = -500, so WARNING. Exact equality also gives WARNING; only a
            // strictly positive margin is OK.
            if (drone.getPositionX() * 1000 - requiredSpace <= 0) {
                storageStatus.setValue(new ChecklistDataItem(
                        ChecklistStatus.WARNING,
                        getApplication().getString(R.string.checklist_ctu_storage_free_space) + " " + getApplication().getString(R.string.free_space_over_total_space_gb, drone.getPositionX(), drone.getPositionY()) + ".\n" + getApplication().getString(R.string.free_space_needed_for_flight_gb, requiredSpace / 1000.0F)));
            } else
                storageStatus.setValue(new ChecklistDataItem(
                        ChecklistStatus.OK,
                        getApplication().getString(R.string.checklist_ctu_storage_free_space) + " " + getApplication().getString(R.string.free_space_over_total_space_gb, drone.getPositionX(), drone.getPositionY()) + ".\n" + getApplication().getString(R.string.free_space_needed_for_flight_gb, requiredSpace / 1000.0F)));
        } else
            storageStatus.setValue(new ChecklistDataItem(
                    ChecklistStatus.ERROR,
                    getApplication().getString(R.string.error_double_point) + " " + getApplication().getString(R.string.error_sdcard_full_or_missing)));
    }

    /**
     * Rebuilds every row from scratch on each CtuModel event and replaces the list in the
     * LiveData. ppkOwnStatus is cleared first, so ids of sensors that are no longer present lose
     * their old statuses. PPK rows are built with the current pendingStatus, so updateGpsStatus
     * must run before this call.
     */
    private void updateComponentList(CtuModel npaModel){
        List<ChecklistRow> checklistRows = new ArrayList<>();
        ppkOwnStatus.clear();

        ChecklistRow checklistRow;
        SensorSettings sensor;
        SensorController sensorController;
        ComponentResult status;

        // Iterates up to the controller count, fetching the sensor by index and then its
        // controller through getController(sensor).
        for(int i = 0; i < npaModel.getControllerCount(); i++){
            sensor = npaModel.getSensor(i);
            sensorController = npaModel.getController(sensor);

            status = checkComponentHealth(sensor,sensorController);

            checklistRow = buildComponentItem(sensor,status);

            checklistRows.add(checklistRow);
        }

        componentList.setValue(checklistRows);
    }


    /**
     * Result for one sensor and controller pair, before it is mapped to a row status.
     */
    private enum ComponentResult{UNKNOWN, CONTROLLER_ERROR, SENSOR_ERROR, OK}

    /**
     * Returns UNKNOWN if either object is null, either payload status is UNKNOWN, or any of the
     * three received flags is still false. Only when all data is in does it pick an error,
     * checking the controller before the sensor, so a pair where both are NOT_OK reports
     * CONTROLLER_ERROR. All other payload values give OK.
     */
    private ComponentResult checkComponentHealth(SensorSettings sensor, SensorController sensorController){
        if(sensor != null && sensorController != null) {
            if((sensor.getPayloadStatus() == AckResult.UNKNOWN || sensorController.getPayloadStatus() == AckResult.UNKNOWN) || !(sensor.isReceivedStatus() && sensor.isReceivedConfig() && sensorController.isReceived())){
                return ComponentResult.UNKNOWN;
            }else{
                if(sensorController.getPayloadStatus() == AckResult.NOT_OK)
                    return ComponentResult.CONTROLLER_ERROR;
                else if(sensor.getPayloadStatus() == AckResult.NOT_OK)
                    return ComponentResult.SENSOR_ERROR;
                else
                    return ComponentResult.OK;
            }
        }else
            return ComponentResult.UNKNOWN;

    }

    /**
     * Maps a health result to a row, handling both error kinds alike. PPK sensors, detected
     * through SensorType.fromInt on the sensor id, go through buildPpkItem and have their own
     * status recorded in ppkOwnStatus. Other sensors get a plain row.
     */
    private ChecklistRow buildComponentItem(SensorSettings sensor,ComponentResult componentResult){
        ChecklistRow componentItem;
        String msgError;

        switch (componentResult){
            case CONTROLLER_ERROR:
            case SENSOR_ERROR:
                // A failing PPK sensor is shown as WARNING rather than ERROR, and buildPpkItem may
                // raise it further by merging in the GPS status.
                if(SensorType.fromInt(sensor.getSensorId()).isPpk()){
                    ppkOwnStatus.put(sensor.getSensorId(), ChecklistStatus.WARNING);
                    componentItem = buildPpkItem(sensor.getSensorId(),sensor.getSensorType().getCommercialName(),com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus.WARNING);
                }else {
                    // Non-PPK failures become ERROR, with the sensor name, the failure text, the
                    // reboot advice and the support advice joined by spaces.
                    msgError = sensor.getSensorType().getCommercialName() + ": " + getApplication().getString(R.string.checklist_power_up_error_sensor_failure) + " " + getApplication().getString(R.string.reboot_uav) + " " + getApplication().getString(R.string.persistent_problem_contact_support);
                    componentItem = new ChecklistRow(
                                    sensor.getSensorId(),
                                    sensor.getSensorType().getCommercialName(),
                                    com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus.ERROR,
                                    msgError);
                }
                break;

            case OK:
                if(SensorType.fromInt(sensor.getSensorId()).isPpk()){
                    ppkOwnStatus.put(sensor.getSensorId(), ChecklistStatus.OK);
                    componentItem = buildPpkItem(sensor.getSensorId(),sensor.getSensorType().getCommercialName(),com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus.OK);
                }else {
                    componentItem = new ChecklistRow(
                                    sensor.getSensorId(),
                                    sensor.getSensorType().getCommercialName(),
                                    com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus.OK, null);
                }
                break;

            // UNKNOWN lands here and becomes WAITING_DRONE with the waiting text for any sensor
            // type. PPK sensors in this case are not put in ppkOwnStatus, and the GPS status is
            // not merged into them.
            default:
                componentItem = new ChecklistRow(
                                sensor.getSensorId(),
                                sensor.getSensorType().getCommercialName(),
                                com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus.WAITING_DRONE,
                                getApplication().getString(R.string.checklist_waiting_for_data));
                break;
        }
        return componentItem;
    }

    /**
     * Turns the payload GPS state into one item, stores it in pendingStatus, then refreshes the
     * PPK rows with it. Checks run in order: not loaded gives waiting; not ready or error gives
     * WARNING with reboot and support advice; degraded gives WARNING with the satellite text plus
     * the accuracy notice; anything else gives OK with the satellite text only.
     */
    private void updateGpsStatus(SensorStatus sensor) {
        ChecklistDataItem gpsStatus;
        String message;
        if (!sensor.isLoaded()) {
            gpsStatus = new ChecklistDataItem(ChecklistStatus.WAITING_DRONE, getApplication().getString(R.string.checklist_waiting_for_data));
        }else if (sensor.isNotReady() || sensor.hasError()) {
            gpsStatus = new ChecklistDataItem(
                    ChecklistStatus.WARNING,
                    getApplication().getString(R.string.reboot_uav) + " " + getApplication().getString(R.string.persistent_problem_contact_support));
        } else if (sensor.isDegraded()) {
            message = buildGpsMessage(sensor, true);
            gpsStatus = new ChecklistDataItem(
                    ChecklistStatus.WARNING,
                    message);
        } else {
            message = buildGpsMessage(sensor, false);
            gpsStatus = new ChecklistDataItem(
                    ChecklistStatus.OK,
                    message);
        }

        // pendingStatus is the shared input of buildPpkItem, so it is updated before rows are
        // rebuilt here or in updateComponentList.
        pendingStatus = gpsStatus;

        if(componentList.getValue() != null){
            ChecklistRow rowCopy;
            List<ChecklistRow> rowsCopy = new ArrayList<>();
            // PPK rows are rebuilt against the new pendingStatus, and other rows are reused as
            // they are. PPK rows start from their own status kept in ppkOwnStatus, without the
            // GPS status merged earlier. The list is rebuilt from sensor data only on the next
            // CtuModel event.
            for(ChecklistRow row : componentList.getValue()) {
                if(SensorType.fromInt(row.number).isPpk()){
                    // ppkOwnStatus has no entry for PPK rows that were UNKNOWN, so those fall back
                    // to the row's current status.
                    ChecklistStatus ownStatus = ppkOwnStatus.get(row.number);
                    rowCopy = buildPpkItem(row.number,row.label,ownStatus != null ? ownStatus : row.detail.status);
                }else{
                    rowCopy = row;
                }
                rowsCopy.add(rowCopy);
            }
            // A new list is set rather than editing the old one in place, so observers receive the
            // refreshed rows.
            componentList.setValue(rowsCopy);
        }
    }

    /**
     * Merges the row's own status with the current GPS status through worstStatus. Example: own OK
     * and GPS WARNING give a WARNING row whose message is the GPS message. Only when the merged
     * status is WAITING_DRONE is the message replaced by the waiting text.
     */
    private ChecklistRow buildPpkItem(int id, String label, com.dalvetia.goldilocks.ui.checklists.commons.ChecklistStatus status){
        //Combine with the current GPS status
        status = ChecklistStatus.worstStatus(status,pendingStatus.status);
        String message;
        if(status == ChecklistStatus.WAITING_DRONE)//no message received
            message = getApplication().getString(R.string.checklist_waiting_for_data);
        else
            message = pendingStatus.message;
        ChecklistRow item = new ChecklistRow(
                id,
                label,
                status,
                message
        );
        return item;
    }

    /**
     * When unknown is true, the accuracy notice and the request to wait are added. The separating
     * space is added only when a satellite count was written first. Example: no value with unknown
     * true gives just the notice and wait text, with no leading space.
     */
    private String buildGpsMessage(SensorStatus sensorStatus, boolean unknown) {
        StringBuilder message = new StringBuilder();

        if (sensorStatus.hasValue()) {
            // The count is passed both as the plural quantity and as the format argument.
            message.append(getApplication().getResources().getQuantityString(R.plurals.plural_satellites, sensorStatus.getValue(), sensorStatus.getValue()));
        }

        if (unknown) {
            if (message.length() != 0) {
                message.append(" ");
            }
            message.append(getApplication().getString(R.string.insufficient_accuracy));
            message.append(" ");
            message.append(getApplication().getString(R.string.please_wait));
        }

        return message.toString();
    }

    /**
     * Folds the seven AutoPilot rows; any row still null counts as waiting, so the summary cannot
     * be OK before every row has been set.
     */
    private void updateSensorSummary(){
        ChecklistStatus summaryStatus = combineStatuses(gpsFixStatus,powerStatus,batteryStatus,gpsPrecisionStatus,imuStatus,calibrationStatus,wingStatus);
        sensorSummary.setValue(new ChecklistDataItem(summaryStatus));
    }

    /**
     * Same pattern as the data link row: any fix text is OK, and no text is waiting.
     */
    private void updateGpsFixStatus(OptionalText gpsFixText){
        if (gpsFixText.hasValue()){
            gpsFixStatus.setValue(new ChecklistDataItem(ChecklistStatus.OK, gpsFixText.toString()));
        } else {
            gpsFixStatus.setValue(new ChecklistDataItem(ChecklistStatus.WAITING_DRONE, getApplication().getString(R.string.checklist_waiting_for_data)));
        }
    }

    private void updatePowerStatus(GxMessage.StatusBits mStatus) {

        // forStatus merges the electronic stack and secure levels into one level. Only ERROR and
        // OK get their own row; any other level, WARNING included, shows as waiting with no
        // message.
        GxMessage.StatusLevel powerLevel = GxMessage.StatusLevel.forStatus(mStatus.electronicStack, mStatus.secure);
        String message;
        switch (powerLevel) {
            case ERROR:
                message = getApplication().getString(R.string.reboot_uav) + " " + getApplication().getString(R.string.persistent_problem_contact_support);
                powerStatus.setValue(new ChecklistDataItem(ChecklistStatus.ERROR,message));
                break;
            case OK:
                powerStatus.setValue(new ChecklistDataItem(ChecklistStatus.OK));
                break;
            default:
                powerStatus.setValue(new ChecklistDataItem(ChecklistStatus.WAITING_DRONE));
                break;
        }


    }

    /**
     * The row status follows batteryCharge directly. Each known level starts the message with
     * battery_value formatted with autoPilot.getSpeed(). WARNING and ERROR add their low-battery
     * texts after ". ", and any other level shows only the waiting text.
     */
    private void updateBatteryStatus(AutoPilot autoPilot, GxMessage.StatusBits mStatus){
        GxMessage.StatusLevel batteryLevel = mStatus.batteryCharge;
        StringBuilder message = new StringBuilder();
        switch (batteryLevel) {
            case WARNING:
                message.append(getApplication().getString(R.string.battery_value, autoPilot.getSpeed()));
                message.append(". ");
                message.append(getApplication().getString(R.string.autopilot_warning_battery_too_low_to_fly));
                batteryStatus.setValue(new ChecklistDataItem(
                        ChecklistStatus.WARNING,
                        message.toString()));
                break;
            case ERROR:
                message.append(getApplication().getString(R.string.battery_value, autoPilot.getSpeed()));
                message.append(". ");
                message.append(getApplication().getString(R.string.autopilot_error_battery_too_low_to_fly));
                batteryStatus.setValue(new ChecklistDataItem(
                        ChecklistStatus.ERROR,
                        message.toString()));
                break;
            case OK:
                message.append(getApplication().getString(R.string.battery_value, autoPilot.getSpeed()));
                batteryStatus.setValue(new ChecklistDataItem(
                        ChecklistStatus.OK,
                        message.toString()));
                break;
            default:
                batteryStatus.setValue(new ChecklistDataItem(
                        ChecklistStatus.WAITING_DRONE,
                        getApplication().getString(R.string.checklist_waiting_for_data)));
                break;
        }
    }

    /**
     * The accuracy number is autoPilot.getAltitudeOffset() converted from meters into the chosen
     * unit, and the satellite text uses autoPilot.getStatusCode(). A gnss WARNING is shown as
     * WAITING_DRONE, with count, accuracy and the insufficient-precision text. ERROR shows the
     * hardware text, and any other level shows the wait and keep-steady advice.
     */
    private void updateGpsPrecision(AutoPilot autoPilot, GxMessage.StatusBits mStatus){
        ChecklistStatus status;
        StringBuilder message = new StringBuilder();
        double accuracy = this.unitConverter.valueFromMeters(autoPilot.getAltitudeOffset());

        GxMessage.StatusLevel gpsLevel = mStatus.gnss;
        switch (gpsLevel) {
            case WARNING:
                status = ChecklistStatus.WAITING_DRONE;
                message.append(getApplication().getResources().getQuantityString(R.plurals.plural_satellites, autoPilot.getStatusCode(), autoPilot.getStatusCode()));
                message.append(" ");
                message.append(getApplication().getString(R.string.accuracy, accuracy, accuracyUnit));
                message.append(" ");
                message.append(getApplication().getString(R.string.autopilot_warning_insufficient_precision));
                break;
            case ERROR:
                status = ChecklistStatus.ERROR;
                message.append(getApplication().getString(R.string.autopilot_error_hardware));
                message.append(" ");
                message.append(getApplication().getString(R.string.persistent_problem_contact_support));
                break;
            case OK:
                status = ChecklistStatus.OK;
                message.append(getApplication().getResources().getQuantityString(R.plurals.plural_satellites, autoPilot.getStatusCode(), autoPilot.getStatusCode()));
                message.append(" ");
                message.append(getApplication().getString(R.string.accuracy, accuracy, accuracyUnit));
                break;
            default:
                status = ChecklistStatus.WAITING_DRONE;
                message.append(getApplication().getString(R.string.checklist_autocheck_wait_gps));
                message.append(" ");
                message.append(getApplication().getString(R.string.keep_uav_steady));
                break;
        }

        gpsPrecisionStatus.setValue(new ChecklistDataItem(status, message.toString()));
    }

    /**
     * OK needs both gyro levels to be OK, and then the message stays null. Otherwise a temperature
     * error is checked before a bias error, so when both are ERROR the temperature message wins.
     * Any other mix, such as one OK and one WARNING, is treated as still initializing.
     */
    private void updateImuStatus(GxMessage.StatusBits mStatus){
        ChecklistStatus imuStatus;
        String message = null;
        if (mStatus.calGyroBias == GxMessage.StatusLevel.OK && mStatus.calGyroVsTemp == GxMessage.StatusLevel.OK) {
            imuStatus = ChecklistStatus.OK;
        }else if (mStatus.calGyroVsTemp == GxMessage.StatusLevel.ERROR) {
            imuStatus = ChecklistStatus.ERROR;
            message = getApplication().getString(R.string.checklist_autocheck_gyrometer_error_temp) + " " + getApplication().getString(R.string.persistent_problem_contact_support);
        } else if (mStatus.calGyroBias == GxMessage.StatusLevel.ERROR) {
            imuStatus = ChecklistStatus.ERROR;
            message = getApplication().getString(R.string.reboot_uav) + " " + getApplication().getString(R.string.persistent_problem_contact_support);
        } else {
            imuStatus = ChecklistStatus.WAITING_DRONE;
            message = getApplication().getString(R.string.checklist_autocheck_wait_init) + " " + getApplication().getString(R.string.keep_uav_steady) + " " + getApplication().getString(R.string.checklist_autocheck_imu_patience);
        }

        // The local variable shadows the field, hence this.imuStatus.
        this.imuStatus.setValue(new ChecklistDataItem(imuStatus, message));
    }

    /**
     * Only ERROR and OK on the magnetometer level get their own row; WARNING and any other level
     * show the wait and keep-steady text.
     */
    private void updateCalibrationStatus(GxMessage.StatusBits mStatus){
        GxMessage.StatusLevel calMagLevel = mStatus.calMagnetometer;
        switch (calMagLevel) {
            case ERROR:
                calibrationStatus.setValue(new ChecklistDataItem(
                        ChecklistStatus.ERROR,
                        getApplication().getString(R.string.calibration_failed) + " " + getApplication().getString(R.string.touch_to_calibrate)));
                break;
            case OK:
                calibrationStatus.setValue(new ChecklistDataItem(ChecklistStatus.OK));
                break;
            default:
                calibrationStatus.setValue(new ChecklistDataItem(
                        ChecklistStatus.WAITING_DRONE,
                        getApplication().getString(R.string.checklist_autocheck_wait_gps) + " " + getApplication().getString(R.string.keep_uav_steady)));
                break;
        }

    }

    /**
     * forStatus merges the two wing levels. In the ERROR case, the message names both wings when
     * both are ERROR, then the left wing if it alone is ERROR, and the right wing in every other
     * case. The support advice is appended each time.
     */
    private void updateWingStatus(GxMessage.StatusBits mStatus){
        GxMessage.StatusLevel wingsLevel = GxMessage.StatusLevel.forStatus(mStatus.wingLeft, mStatus.wingRight);
        String message;
        switch (wingsLevel) {
            case ERROR:
                if (mStatus.wingLeft == GxMessage.StatusLevel.ERROR && mStatus.wingRight == GxMessage.StatusLevel.ERROR)
                    message = getApplication().getString(R.string.checklist_autocheck_wings_error_both);
                else if (mStatus.wingLeft == GxMessage.StatusLevel.ERROR)
                    message = getApplication().getString(R.string.checklist_autocheck_wing_error_left);
                else
                    message = getApplication().getString(R.string.checklist_autocheck_wing_error_right);

                message += " " + getApplication().getString(R.string.persistent_problem_contact_support);
                wingStatus.setValue(new ChecklistDataItem(ChecklistStatus.ERROR,message));
                break;
            case OK:
                wingStatus.setValue(new ChecklistDataItem(ChecklistStatus.OK));
                break;
            default:
                wingStatus.setValue(new ChecklistDataItem(ChecklistStatus.WAITING_DRONE));
                break;


        }
    }

    /**
     * Any rtk row still null counts as waiting, so ppkStatus cannot be OK until the tracker has
     * filled all three.
     */
    private void combineStatusesPpk(){
        ChecklistStatus status;
        status = combineStatuses(rtkBaseStatus,rtkBatteryStatus,rtkSatelliteStatus);

        ppkStatus.setValue(new ChecklistDataItem(status));
    }

    /**
     * Starts from OK and folds each item's status through worstStatus, so an empty argument list
     * returns OK. A null LiveData value counts as WAITING_DRONE. Example: one OK item and one
     * unset item give worstStatus(OK, WAITING_DRONE).
     */
    @SafeVarargs
    private static ChecklistStatus combineStatuses(LiveData<ChecklistDataItem>... items) {
        ChecklistStatus status = ChecklistStatus.OK;
        for (LiveData<ChecklistDataItem> item : items) {
            if (item.getValue() != null) {
                status = ChecklistStatus.worstStatus(status, item.getValue().status);
            } else {
                status = ChecklistStatus.worstStatus(status, ChecklistStatus.WAITING_DRONE);
            }
        }
        return status;
    }







    /**
     * Skips null and equal values, so observers are not notified again for the same text; setValue
     * would notify even when the value is unchanged.
     */
    private void updateLastMessage(String lastMsg){
        final String currentMsg = lastMessage.getValue();

        if(lastMsg != null && !lastMsg.equals(currentMsg)){
            lastMessage.setValue(lastMsg);
        }
    }

    /**
     * Any station version text is OK; no text is waiting.
     */
    private void updateRtkBaseStatus(OptionalText rtkBaseText){
        if (rtkBaseText.hasValue()){
            rtkBaseStatus.setValue(new ChecklistDataItem(ChecklistStatus.OK, rtkBaseText.toString()));
        } else {
            rtkBaseStatus.setValue(new ChecklistDataItem(ChecklistStatus.WAITING_DRONE, getApplication().getString(R.string.checklist_waiting_for_data)));
        }
    }

    /**
     * If either the battery info or the health status is missing, the row keeps its previous
     * value. Otherwise the battery state sets a base status and message, and the health status can
     * then raise it. The message is left out of the item when nothing was written.
     */
    private void updateRtkBatteryStatus(LocationTracker locationTracker) {
        StatusTypes.BatteryInfo batteryInfo = locationTracker.getStatus();
        HealthStatus healthStatus = locationTracker.getInfo();
        StringBuilder messageComplete = null;


        ChecklistStatus status = null;
        if(batteryInfo != null && healthStatus != null) {
            messageComplete = new StringBuilder();

            // Each connected or charging case writes the percentage first when it is known, and
            // CHARGING adds the charging text with or without it. NOT_AVAILABLE and DISCONNECTED
            // count as a WARNING hardware problem. Any other state is waiting with no text.
            switch (batteryInfo.status){
                case CONNECTED:
                    status = ChecklistStatus.OK;
                    if(batteryInfo.hasPercentLeft())
                        messageComplete.append(getApplication().getString(R.string.int_percentage, batteryInfo.percentLeft));
                    break;
                case CHARGING:
                    status = ChecklistStatus.OK;
                    if(batteryInfo.hasPercentLeft()){
                        messageComplete.append(getApplication().getString(R.string.int_percentage, batteryInfo.percentLeft));
                        messageComplete.append(" ");
                        messageComplete.append(getApplication().getString(R.string.checklist_autocheck_battery_charging));
                    }else{
                        messageComplete.append(getApplication().getString(R.string.checklist_autocheck_battery_charging));
                    }
                    break;
                case CONNECTED_LOW:
                    status = ChecklistStatus.WARNING;
                    if(batteryInfo.hasPercentLeft())
                        messageComplete.append(getApplication().getString(R.string.int_percentage, batteryInfo.percentLeft));
                    break;
                case CONNECTED_CRITICAL:
                    status = ChecklistStatus.ERROR;
                    if(batteryInfo.hasPercentLeft())
                        messageComplete.append(getApplication().getString(R.string.int_percentage, batteryInfo.percentLeft));
                    break;
                case NOT_AVAILABLE:
                case DISCONNECTED:
                    status = ChecklistStatus.WARNING;
                    messageComplete.append(getApplication().getString(R.string.checklist_autocheck_battery_hardware_problem));
                    break;
                default:
                    status = ChecklistStatus.WAITING_DRONE;
                    break;
            }

            // Health WARNING raises the status to at least WARNING through worstStatus, while
            // CRITICAL forces ERROR whatever the battery state said. Both add the high-temperature
            // text, with the temperature in parentheses when known, after " - " only if text is
            // already present. Example: CONNECTED_LOW with a percentage and health WARNING with a
            // temperature give a WARNING row reading percentage, " - ", the high-temperature text
            // and the value in parentheses.
            switch (healthStatus){
                case WARNING:
                    status = ChecklistStatus.worstStatus(status,ChecklistStatus.WARNING);
                    if(messageComplete.length() != 0)
                        messageComplete.append(" - ");

                    if(batteryInfo.hasTemperature()){
                        messageComplete.append(getApplication().getString(R.string.checklist_autocheck_battery_high_temp));
                        messageComplete.append(" (");
                        messageComplete.append(getApplication().getString(R.string.temperature_celsius_value, batteryInfo.temperature));
                        messageComplete.append(")");
                    }else {
                        messageComplete.append(getApplication().getString(R.string.checklist_autocheck_battery_high_temp));
                    }
                    break;
                case CRITICAL:
                    status = ChecklistStatus.ERROR;

                    if(messageComplete.length() != 0)
                        messageComplete.append(" - ");

                    if(batteryInfo.hasTemperature()){
                        messageComplete.append(getApplication().getString(R.string.checklist_autocheck_battery_high_temp));
                        messageComplete.append(" (");
                        messageComplete.append(getApplication().getString(R.string.temperature_celsius_value, batteryInfo.temperature));
                        messageComplete.append(")");
                    }else {
                        messageComplete.append(getApplication().getString(R.string.checklist_autocheck_battery_high_temp));
                    }
                    break;
                default:
                    break;

            }

            if(messageComplete.length() != 0 ){
                rtkBatteryStatus.setValue(new ChecklistDataItem(status, messageComplete.toString()));
            }else{
                rtkBatteryStatus.setValue(new ChecklistDataItem(status));
            }
        }
    }

    /**
     * A null fix leaves the previous row in place. A warning or an alert each give WARNING;
     * otherwise the status is OK. The message is set only when satellites are known, with the
     * accuracy converted from meters appended when present; otherwise the item has a null message.
     */
    private void updateRtkSatelliteStatus(GpsFix gpsFix){
        if(gpsFix == null)
            return;

        ChecklistStatus status = null;
        String message = null;

        if(gpsFix.hasWarning())
            status = ChecklistStatus.WARNING;
        else{
            if(gpsFix.hasAlert())
                status = ChecklistStatus.WARNING;
            else
                status = ChecklistStatus.OK;
        }

        if(gpsFix.hasSatellites()){
            if(gpsFix.hasAccuracy()) {
                double accuracy = unitConverter.valueFromMeters(gpsFix.getAccuracy());
                message = getApplication().getResources().getQuantityString(R.plurals.plural_satellites, gpsFix.getSatelliteCount(), gpsFix.getSatelliteCount())
                        + " " + getApplication().getString(R.string.accuracy, accuracy, accuracyUnit);
            }else{
                message = getApplication().getResources().getQuantityString(R.plurals.plural_satellites, gpsFix.getSatelliteCount(), gpsFix.getSatelliteCount());
            }
        }

        rtkSatelliteStatus.setValue(new ChecklistDataItem(status,message));
    }





    /*
        Subscriber
    */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionManager.DroneIdEvent msg) {

        // The product id becomes the header text, then the overall status is recomputed.
        headerText.setValue(msg.productId);
        updateOverallStatus();
    }

    /**
     * For a full CtuModel the order matters. The GPS state goes into pendingStatus before the
     * component list is built from it, and the system summary is folded only after the link,
     * storage and component rows are current. The overall result comes last.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CtuModel msg) {

        updateGpsStatus(msg.getPpkState()); //GPS Status
        updateDataLinkStatus(msg.getVersion()); //CTU version
        updateStorageStatus(msg); //CTU Storage
        updateComponentList(msg); //Component List
        updateComponentsStatus();  //System status summary
        updateOverallStatus();
    }

    /**
     * A state change carries only the PPK GPS state. The existing component rows are refreshed in
     * place rather than rebuilt from sensor data, then the summaries are recomputed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CtuModel.StateChange msg){
        updateGpsStatus(msg.ppkState);
        updateComponentsStatus();
        updateOverallStatus();
    }

    /**
     * The three rtk rows must be updated before combineStatusesPpk folds them, and that fold must
     * come before updateOverallStatus reads ppkStatus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LocationTracker locationTracker){
        updateLastMessage(locationTracker.getSsid());
        updateRtkBaseStatus(locationTracker.getStationVersion());
        updateRtkBatteryStatus(locationTracker);
        updateRtkSatelliteStatus(locationTracker.getGpsFix());
        combineStatusesPpk();
        updateOverallStatus();
    }

    /**
     * The GPS fix row is updated on every AutoPilot event, but the six status-bit rows change only
     * when status bits are present. Otherwise they keep their previous values, while the sensor
     * summary and overall result are still recomputed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AutoPilot autoPilot) {
        updateGpsFixStatus(autoPilot.getFlightData()); //GPS Fix

        GxMessage.StatusBits mStatus = autoPilot.getStatusBits();
        if(mStatus != null){
            updatePowerStatus(mStatus);//Power
            updateBatteryStatus(autoPilot,mStatus);//Battery
            updateGpsPrecision(autoPilot,mStatus);//GPS Acuracy
            updateImuStatus(mStatus);//IMU
            updateCalibrationStatus(mStatus);//Calibration
            updateWingStatus(mStatus);//Wing
        }

        updateSensorSummary();
        updateOverallStatus();
    }

    /**
     * Recomputing right away makes the PPK summary join or leave the overall result as soon as the
     * link state changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CommLink.ConnectionStateEvent event) {

        if(CommLinkManager.getInstance().getCommLink().isConnected())
            ppkEnabled.setValue(false);
        else
            ppkEnabled.setValue(true);

        updateOverallStatus();
    }
}
