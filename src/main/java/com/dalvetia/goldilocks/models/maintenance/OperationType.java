package com.dalvetia.goldilocks.models.maintenance;

public enum OperationType {

    ASSOCIATION(0),

    RESET_ASSOCIATION(1),

    /**
     * Modify settings of the drone
     */
    MODIFY_PARAMS_DRONE(2),

    /**
     * Update the software of the drone
     */
    UPDATE_DRONE(3),

    /**
     * Update the software of the station
     */
    UPDATE_STATION(4);

    private int value;

    OperationType(int value) {

        this.value = value;
    }

    public int toInt() {

        return value;
    }

    /**
     * Convert integer back to operation type. If invalid value is specified, the ASSOCIATION type
     * is returned.
     *
     * @param value The integer value
     * @return The operation type matching the integer value. If invalid value is specified, the
     * ASSOCIATION type is returned.
     */
    public static OperationType fromInt(int value) {
        // Unknown values fall back to ASSOCIATION, so a bad input reads the same as 0. If two
        // constants shared a value, the last one in declaration order would win.
        OperationType result = ASSOCIATION;
        for (OperationType operation : OperationType.values()) {
            if (operation.value == value) {
                result = operation;
            }
        }
        return result;
    }

}
