/*
 * Models the alarms shown in the status bar: one Alarm per known GX alarm bit, plus four fixed
 * station alarms. GX alarms get an id built by encodeId from the bit index and a level taken from
 * the bit's range, and their type comes from the typeById table. Station alarms use their enum
 * ordinal as id and carry an explicit label. Equality and hashing use only the id, and
 * AlarmComparator orders alarms by level, highest first.
 */
package com.dalvetia.goldilocks.models.status;

import android.util.SparseArray;

import java.util.Comparator;

public class Alarm {
    // Maps a GX alarm bit index to its alarm type
    private static final SparseArray<AlarmType> typeById = new SparseArray();
    /**
     * Created once here; every caller of getStationAlarms gets these same instances, so their
     * acknowledged flag is shared.
     */
    private static final SparseArray<Alarm> stationAlarms = new SparseArray();
    /**
     * Kept in -2..4 by clampLevel; GX alarms get 1 to 4 from levelForId, and station alarms are
     * fixed at 1.
     */
    private int level;
    private int id;
    private boolean acknowledged;
    private String label;
    private AlarmType type;

    static {
        Alarm.typeById.put(0, AlarmType.NOCOM);
        Alarm.typeById.put(1, AlarmType.CEILING);
        Alarm.typeById.put(2, AlarmType.GEOFENCE);
        Alarm.typeById.put(3, AlarmType.BATTERY);
        Alarm.typeById.put(4, AlarmType.GROUND_SENSOR);
        Alarm.typeById.put(16, AlarmType.CEILING);
        Alarm.typeById.put(17, AlarmType.GEOFENCE);
        Alarm.typeById.put(18, AlarmType.GNSS);
        Alarm.typeById.put(19, AlarmType.MOTOR);
        Alarm.typeById.put(20, AlarmType.BATTERY);
        Alarm.typeById.put(21, AlarmType.Z_FOLLOWING);
        Alarm.typeById.put(22, AlarmType.NOCOM);
        Alarm.typeById.put(23, AlarmType.PITOT);
        Alarm.typeById.put(32, AlarmType.Z_FOLLOWING);
        Alarm.typeById.put(33, AlarmType.MOTOR);
        Alarm.typeById.put(34, AlarmType.BATTERY);
        Alarm.typeById.put(48, AlarmType.GNSS);
        Alarm.typeById.put(49, AlarmType.VZHH);
        Alarm.typeById.put(50, AlarmType.CEILING);
        Alarm.typeById.put(51, AlarmType.GEOFENCE);
        Alarm.typeById.put(52, AlarmType.USER);
        Alarm.typeById.put(53, AlarmType.MOTOR);
        Alarm.typeById.put(54, AlarmType.TAKEOFF);
        Alarm.typeById.put(56, AlarmType.IMU);
        Alarm.typeById.put(57, AlarmType.TAKEOFF);
        // Station alarm keys are the enum ordinals 0 to 3, which never clash with GX ids because
        // encodeId always sets the sign bit.
        stationAlarms.put(StationAlarmId.BAT_POWER_WARNING.getId(),
                new Alarm(StationAlarmId.BAT_POWER_WARNING.getId(), 1, Alarm.AlarmType.STATION_BATTERY, "LINK BAT"));
        stationAlarms.put(StationAlarmId.BAT_POWER_CRITICAL.getId(),
                new Alarm(StationAlarmId.BAT_POWER_CRITICAL.getId(), 1, Alarm.AlarmType.STATION_BATTERY, "LINK BAT CRIT"));
        stationAlarms.put(StationAlarmId.BAT_TEMP_WARNING.getId(),
                new Alarm(StationAlarmId.BAT_TEMP_WARNING.getId(), 1, Alarm.AlarmType.STATION_TEMP, "LINK TEMP"));
        stationAlarms.put(StationAlarmId.BAT_TEMP_CRITICAL.getId(),
                new Alarm(StationAlarmId.BAT_TEMP_CRITICAL.getId(), 1, Alarm.AlarmType.STATION_TEMP, "LINK TEMP CRIT"));
    }

    private Alarm(final int id, final int level) {
        this.id = id;
        this.clampLevel(level);
        this.type = AlarmType.UNKNOWN;
        this.acknowledged = false;
    }

    private Alarm(final int id, final int level, final AlarmType type, final String label) {
        this.id = id;
        this.clampLevel(level);
        this.type = type;
        this.label = label;
        this.acknowledged = false;
    }

    @Override
    public int hashCode() {
        return this.id;
    }

    @Override
    public boolean equals(final Object obj) {
        // Two alarms are equal when their ids match, which is what contains() in
        // SubsystemStates.refresh relies on; type, level and label are ignored.
        return obj != null && obj instanceof Alarm && this.hashCode() == obj.hashCode();
    }

    boolean isSameType(final Alarm other) {
        // An UNKNOWN type never matches, so filterTopAlarms keeps every unknown alarm separately
        // instead of merging them.
        return this.type != AlarmType.UNKNOWN && other != null && this.type == other.type;
    }

    static int makeId(final int xBusId) {
        // Example: bit 20 lies in 16..31, so its level is 2 and the id is 0x80000000 | 0x00020000
        // | 0x0014 = 0x80020014.
        return Alarm.encodeId(Alarm.levelForId(xBusId), xBusId);
    }

    /**
     * Builds a fresh map on each call, keyed by GX bit index, so each SubsystemStates owns its own
     * GX alarm instances and acknowledged flags.
     */
    static SparseArray<Alarm> createAlarms() {
        final SparseArray<Alarm> map = new SparseArray();
        for (int i = 0; i < typeById.size(); i++) {
            final int key = typeById.keyAt(i);
            map.put(key, Alarm.createAlarm(key));
        }
        return map;
    }

    static SparseArray<Alarm> getStationAlarms() {
        return stationAlarms;
    }

    public int getLevel() {
        return this.level;
    }

    /**
     * Values below -2 become -2 and values above 4 become 4; for example, 7 is stored as 4.
     */
    private void clampLevel(final int l) {
        if (l < -2) {
            this.level = -2;
        } else if (l > 4) {
            this.level = 4;
        } else {
            this.level = l;
        }
    }

    private static Alarm createAlarm(final int xBusId) {
        final int internalId = Alarm.makeId(xBusId);
        final int level = Alarm.levelForId(xBusId);
        final Alarm alarm = new Alarm(internalId, level);
        if (typeById.get(xBusId) != null) {
            alarm.type = typeById.get(xBusId);
        } else {
            alarm.type = AlarmType.UNKNOWN;
        }
        return alarm;
    }

    public String getLabel() {
        // Station alarms have explicit labels; GX alarms show the abbreviation of their type, so
        // bit 49 shows VZ++.
        if (this.label == null) {
            return this.type.mAbr;
        }
        return this.label;
    }

    public AlarmType getType() {
        return this.type;
    }

    // Sign bit set, level in bits 16-30, alarm bit index in the low 16 bits
    private static int encodeId(int level, final int internalId) {
        level <<= 16;
        // Masking with 0x7FFF0000 keeps a shifted level out of the sign bit, and the low mask
        // drops anything above bit 15 of the index.
        return 0x80000000 | (level & 0x7FFF0000) | (internalId & 0xFFFF);
    }

    /**
     * Each block of 16 bit indexes gets one level: 0-15 give 1, 16-31 give 2, 32-47 give 3, and 48
     * or above give 4; negative indexes give 0.
     */
    private static int levelForId(final int internalId) {
        if (internalId < 0) {
            return 0;
        }
        if (internalId <= 15) {
            return 1;
        }
        if (internalId <= 31) {
            return 2;
        }
        if (internalId <= 47) {
            return 3;
        }
        return 4;
    }

    public boolean isAcknowledged() {
        return this.acknowledged;
    }

    public void setAcknowledged(final boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    int getId() {
        return this.id;
    }

    /**
     * Ordinals double as station alarm ids, so reordering these constants changes the keys in
     * stationAlarms.
     */
    public enum StationAlarmId {
        BAT_POWER_WARNING, BAT_POWER_CRITICAL, BAT_TEMP_WARNING, BAT_TEMP_CRITICAL;

        int getId() {
            return this.ordinal();
        }
    }

    public enum AlarmType {
        PITOT("PITOT"), GNSS("GNSS"), NOCOM("COM"), BATTERY("BATTERY"), MOTOR("MOTOR"), VZHH("VZ++"),
        GEOFENCE("GEOFENCE"), CEILING("GEOFENCE HEIGHT"), USER("FTS"), Z_FOLLOWING("HEIGHT FOLLOWING"), GROUND_SENSOR(
        "HEIGHT SENSOR"), STATION_BATTERY("LINK BAT"), STATION_TEMP("LINK TEMP"), TAKEOFF("TAKE-OFF FAILED"), IMU(
        "IMU"), UNKNOWN("???");

        private String mAbr;

        AlarmType(final String mAbr) {
            this.mAbr = mAbr;
        }
    }

    static class AlarmComparator implements Comparator<Alarm> {
        /**
         * Nulls sort after any alarm. Otherwise the result is positive when alarm2 has the higher
         * level, which gives a descending order; with levels in -2..4 the scaled difference is at
         * most 6 * 10000000 = 60000000, well inside int range.
         */
        public int compareByLevel(final Alarm alarm1, final Alarm alarm2) {
            if (alarm1 == null && alarm2 == null) {
                return 0;
            }
            if (alarm2 == null) {
                return Integer.MIN_VALUE;
            }
            if (alarm1 == null) {
                return Integer.MAX_VALUE;
            }
            if (alarm2.level != alarm1.level) {
                return 10000000 * (alarm2.level - alarm1.level);
            }
            return 0;
        }

        @Override
        public int compare(final Alarm alarm1, final Alarm alarm2) {
            return this.compareByLevel(alarm1, alarm2);
        }
    }
}
