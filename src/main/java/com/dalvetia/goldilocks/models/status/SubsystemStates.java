/*
 * Collects drone telemetry and ground station status into one alarm list and three text displays,
 * and republishes itself after each change. updateTelemetry and updateStationStatus add and remove
 * Alarm instances in activeAlarms. refresh then sorts them highest level first, logs additions and
 * removals, rebuilds the one-per-type top list and posts this object through EventBusHelper.
 * LinkStatus calls back into refresh through onChanged; start registers LinkStatus for events, and
 * stop unregisters it and detaches the listener. activeAlarms also serves as the lock for every
 * change to the alarm list.
 */
package com.dalvetia.goldilocks.models.status;

import android.content.Context;
import android.util.SparseArray;

import com.dalvetia.goldilocks.comm.CommLinkManager;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.msg.GsMessage;
import com.dalvetia.goldilocks.models.msg.GxMessage;
import com.dalvetia.goldilocks.models.camera.CtuModel;
import com.dalvetia.goldilocks.models.control.FlightParameters;
import com.dalvetia.goldilocks.models.location.LocationTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubsystemStates implements LinkStatus.LinkListener {
    private final DistanceStatus distance;
    private final FlightTimeStatus flightTime;
    private final BatteryStatus battery;
    private final LinkStatus linkStatus;
    /**
     * A fresh map per instance, keyed by GX bit index.
     */
    private final SparseArray<Alarm> alarmsById;
    /**
     * The static map shared by all instances, keyed by station alarm ordinal.
     */
    private final SparseArray<Alarm> stationAlarmsById;
    /**
     * The order is guaranteed only after refresh; getTopLevel reads index 0.
     */
    private final List<Alarm> activeAlarms;
    private final List<StatusText> displays;
    private final List<Alarm> sortedAlarms;
    /**
     * Snapshot from the last refresh, compared by id to log alarms that came or went.
     */
    private List<Alarm> previousAlarms;
    private final Alarm.AlarmComparator comparator;

    public SubsystemStates(final LocationTracker tracker, final CtuModel model, final Context context) {
        this.previousAlarms = new ArrayList<>();
        this.alarmsById = Alarm.createAlarms();
        this.stationAlarmsById = Alarm.getStationAlarms();
        this.activeAlarms = new ArrayList<>();
        this.displays = new ArrayList<>();
        this.sortedAlarms = new ArrayList<>();
        this.comparator = new Alarm.AlarmComparator();
        this.distance = new DistanceStatus(context);
        this.flightTime = new FlightTimeStatus();
        this.battery = new BatteryStatus();
        this.linkStatus = new LinkStatus(tracker, model);
        this.linkStatus.setListener(this);
        // Display order is battery, flight time, distance.
        this.displays.add(this.battery);
        this.displays.add(this.flightTime);
        this.displays.add(this.distance);
    }

    public void start() {
        this.linkStatus.setListener(this);
        this.linkStatus.register();
    }

    public void stop() {
        this.linkStatus.unregister();
        this.linkStatus.setListener(null);
    }

    /**
     * Reports whether any level-1 alarm other than NOCOM was unacknowledged. As a side effect it
     * acknowledges every active alarm, so a second call returns false until a newly added alarm
     * resets its flag. Level 1 covers GX bits 0-15 and all station alarms.
     */
    public boolean hasUnacknowledged() {
        boolean unacked = false;
        synchronized (this.activeAlarms) {
            for (final Alarm alarm : this.activeAlarms) {
                if (alarm.getLevel() == 1) {
                    // NOCOM alarms are acknowledged before the check, so they never make this
                    // return true.
                    if (alarm.getType() == Alarm.AlarmType.NOCOM) {
                        alarm.setAcknowledged(true);
                    }
                    if (!alarm.isAcknowledged()) {
                        unacked = true;
                    }
                }
                alarm.setAcknowledged(true);
            }
        }
        return unacked;
    }

    public LinkStatus getLinkStatus() {
        return this.linkStatus;
    }

    public long getElapsedMillis() {
        return this.flightTime.getElapsed();
    }

    public void updateUnits(final Context context) {
        this.distance.updateUnits(context);
    }

    public void updateTelemetry(final GxMessage.GxBody message, final FlightParameters flightParameters) {
        if (message == null) {
            return;
        }
        synchronized (this.activeAlarms) {
            this.updateAlarms(message.alarms);
        }
        // The message gives remaining time in minutes; multiplying by 60 * 1000 turns, say, 25
        // minutes into 1500000 ms.
        this.flightTime.update(flightParameters.getElapsed(), message.common.remainingMinutes * 60L * 1000L);
        this.battery.update(message.batteryVoltage, message.batteryCurrent, message.common.batteryPercent);
        if (message.alarms != null) {
            // Bits 20 and 34 both map to BATTERY; bit 34 is passed as the critical flag.
            this.battery.updateLevel(message.alarms.isAlarmSet(20), message.alarms.isAlarmSet(34));
        }
        this.refresh();
    }

    public void updateStationStatus(final GsMessage.StationStatus status) {
        if (status == null) {
            return;
        }
        synchronized (this.activeAlarms) {
            // Each switch leaves at most one alarm of its warning/critical pair active: the
            // opposite alarm is removed before the matching one is added, and any other state
            // removes both.
            switch (status.mainBattery.status) {
                case CONNECTED_LOW: {
                    this.removeAlarm(this.stationAlarmsById.get(Alarm.StationAlarmId.BAT_POWER_CRITICAL.getId()));
                    this.addAlarm(this.stationAlarmsById.get(Alarm.StationAlarmId.BAT_POWER_WARNING.getId()));
                    break;
                }
                case CONNECTED_CRITICAL: {
                    this.removeAlarm(this.stationAlarmsById.get(Alarm.StationAlarmId.BAT_POWER_WARNING.getId()));
                    this.addAlarm(this.stationAlarmsById.get(Alarm.StationAlarmId.BAT_POWER_CRITICAL.getId()));
                    break;
                }
                default: {
                    this.removeAlarm(this.stationAlarmsById.get(Alarm.StationAlarmId.BAT_POWER_WARNING.getId()));
                    this.removeAlarm(this.stationAlarmsById.get(Alarm.StationAlarmId.BAT_POWER_CRITICAL.getId()));
                    break;
                }
            }
            switch (status.gnssState.getTemperatureLevel()) {
                case WARNING: {
                    this.removeAlarm(this.stationAlarmsById.get(Alarm.StationAlarmId.BAT_TEMP_CRITICAL.getId()));
                    this.addAlarm(this.stationAlarmsById.get(Alarm.StationAlarmId.BAT_TEMP_WARNING.getId()));
                    break;
                }
                case CRITICAL: {
                    this.removeAlarm(this.stationAlarmsById.get(Alarm.StationAlarmId.BAT_TEMP_WARNING.getId()));
                    this.addAlarm(this.stationAlarmsById.get(Alarm.StationAlarmId.BAT_TEMP_CRITICAL.getId()));
                    break;
                }
                default: {
                    this.removeAlarm(this.stationAlarmsById.get(Alarm.StationAlarmId.BAT_TEMP_WARNING.getId()));
                    this.removeAlarm(this.stationAlarmsById.get(Alarm.StationAlarmId.BAT_TEMP_CRITICAL.getId()));
                    break;
                }
            }
        }
        this.refresh();
    }

    private void addAlarm(final Alarm alarm) {
        // An alarm that is already active is left alone, so repeated reports do not reset its
        // acknowledged flag.
        if (this.indexOfId(alarm.getId()) == -1) {
            synchronized (this.activeAlarms) {
                alarm.setAcknowledged(false);
                this.activeAlarms.add(alarm);
            }
        }
    }

    private void removeAlarm(final Alarm alarm) {
        final int position = this.indexOfId(alarm.getId());
        if (position != -1) {
            synchronized (this.activeAlarms) {
                this.activeAlarms.remove(position);
            }
        }
    }

    private void updateAlarms(final GxMessage.AlarmBitfields alarms) {
        if (alarms == null) {
            return;
        }
        // Only bits in the GX type table are examined; other bits in the message are ignored.
        for (int i = 0; i < this.alarmsById.size(); ++i) {
            final int messageBit = this.alarmsById.keyAt(i);
            boolean set = alarms.isAlarmSet(messageBit);
            // Bits 0 and 22 are both NOCOM; they are suppressed while the comm link has stats.
            if (set && (messageBit == 0 || messageBit == 22)
                    && CommLinkManager.getInstance().getCommLink().hasStats()) {
                set = false;
            }
            this.setAlarm(messageBit, set);
        }
    }

    private void setAlarm(final int messageIndex, final boolean set) {
        final Alarm alarm = this.alarmsById.get(messageIndex);
        if (alarm == null) {
            LogManager.getInstance()
                    .log("SubsystemsStates", LogManager.LogCategory.ALARM, "No referenced GX alarm for ID " + messageIndex);
            return;
        }
        final int position = this.indexOfId(alarm.getId());
        // A newly set alarm is added unacknowledged; an alarm that stays set keeps its flag, and a
        // cleared one is removed.
        if (set && position < 0) {
            alarm.setAcknowledged(false);
            this.activeAlarms.add(alarm);
        } else if (!set && position >= 0) {
            this.activeAlarms.remove(position);
        }
    }

    public void updateStationInfo(final GsMessage.StationInfo message) {
        if (message == null) {
            return;
        }
        this.distance.setDistance(message.time);
        this.refresh();
    }

    void refresh() {
        // Sorting puts the highest level first, which getTopLevel and filterTopAlarms depend on.
        // The lock is held until previousAlarms is copied, so no other thread changes the list
        // while it is compared and copied.
        synchronized (this.activeAlarms) {
            Collections.sort(this.activeAlarms, this.comparator);
            // The logs run only when the count changes, listing missing alarms when the list
            // shrank and new alarms when it grew.
            if (this.previousAlarms.size() > this.activeAlarms.size()) {
                for (final Alarm alarm : this.previousAlarms) {
                    if (!this.activeAlarms.contains(alarm)) {
                        LogManager.getInstance()
                                .log("SubsystemsStates", LogManager.LogCategory.ALARM,
                                        "Removed: '" + alarm.getLabel() + "' - type " + alarm.getType()
                                                .name() + " - level " + alarm.getLevel() + " - internalId " + alarm.getId());
                    }
                }
            }
            if (this.previousAlarms.size() < this.activeAlarms.size()) {
                for (final Alarm alarm : this.activeAlarms) {
                    if (!this.previousAlarms.contains(alarm)) {
                        LogManager.getInstance()
                                .log("SubsystemsStates", LogManager.LogCategory.ALARM,
                                        "New: '" + alarm.getLabel() + "' - type " + alarm.getType()
                                                .name() + " - level " + alarm.getLevel() + " - internalId " + alarm.getId());
                    }
                }
            }
            // Copying, rather than keeping a reference, leaves the snapshot unchanged by later
            // edits to activeAlarms.
            this.previousAlarms = new ArrayList<>(this.activeAlarms);
        }
        // Runs after the lock is released; filterTopAlarms takes the lock again itself.
        this.filterTopAlarms(this.sortedAlarms);
        EventBusHelper.post(this);
    }

    // Keeps only the highest-level alarm of each type
    private void filterTopAlarms(final List<Alarm> target) {
        target.clear();
        synchronized (this.activeAlarms) {
            for (final Alarm alarm : this.activeAlarms) {
                if (alarm.getLevel() > -2) {
                    boolean add = true;
                    for (final Alarm saved : target) {
                        if (!saved.isSameType(alarm)) {
                            continue;
                        }
                        add = false;
                        if (saved.getLevel() < alarm.getLevel()) {
                            // The break right after this swap stops the for-each before it sees
                            // the changed list.
                            target.remove(saved);
                            target.add(alarm);
                        }
                        break;
                    }
                    if (!add) {
                        continue;
                    }
                    target.add(alarm);
                }
            }
        }
    }

    @Override
    public void onChanged() {
        this.refresh();
    }

    private int indexOfId(final int id) {
        for (int i = 0; i < this.activeAlarms.size(); ++i) {
            if (this.activeAlarms.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the same list instance that each refresh clears and refills, not a copy.
     */
    public List<Alarm> getTopAlarms() {
        return this.sortedAlarms;
    }

    public List<StatusText> getDisplays() {
        return this.displays;
    }

    public int getTopLevel() {
        // Returns 0 when there are no alarms; otherwise it returns the level at index 0, which is
        // the highest only once refresh has sorted the list.
        if (this.activeAlarms.isEmpty()) {
            return 0;
        }
        return this.activeAlarms.get(0).getLevel();
    }

    /**
     * LinkStatus reads this through its SubsystemStates event to set its station no-com flag.
     */
    public boolean hasNoCom() {
        for (final Alarm alarm : this.getTopAlarms()) {
            if (alarm.getType() == Alarm.AlarmType.NOCOM) {
                return true;
            }
        }
        return false;
    }
}
