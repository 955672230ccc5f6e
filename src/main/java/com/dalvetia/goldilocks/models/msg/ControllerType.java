package com.dalvetia.goldilocks.models.msg;

/**
 * Define the list of the Controllers, each with a fixed numeric identifier.
 */
public enum ControllerType {

    /**
     * Placeholder value
     */
    NO_CONTROLLER(0),
    /**
     * uEye Camera 1
     */
    UEYE_CONTROLLER1(1),
    /**
     * uEye Camera 2
     */
    UEYE_CONTROLLER2(2),
    /**
     * uEye Camera 3
     */
    UEYE_CONTROLLER3(3),
    /**
     * eBus Camera 1
     */
    EBUS_CONTROLLER1(4),
    /**
     * eBus Camera 2
     */
    EBUS_CONTROLLER2(5),
    /**
     * eBus Camera 3
     */
    EBUS_CONTROLLER3(6),
    /**
     * A7R Camera
     */
    A7R_CONTROLLER(7),
    /**
     * RedEdge Cameras
     */
    REDEDGE_CONTROLLER(8),
    /**
     * Robin
     */
    ROBIN_CONTROLLER(9),
    /**
     * APX
     */
    APX_CONTROLLER(10),
    /**
     * TVP
     */
    TVP_CONTROLLER(11),
    /**
     * ADV
     */
    ADV_CONTROLLER(12),
    /**
     * MIPI
     */
    MIPI_CONTROLLER(13),
    /**
     * ASIO
     */
    ASIO_CONTROLLER(14),
    /**
     * USB2 1
     */
    USB2_CONTROLLER1(15),
    /**
     * USB2 2
     */
    USB2_CONTROLLER2(16),
    /**
     * USB2 3
     */
    USB2_CONTROLLER3(17),
    /**
     * USB3 1
     */
    USB3_CONTROLLER1(18),
    /**
     * USB3 2
     */
    USB3_CONTROLLER2(19),
    /**
     * USB3 3
     */
    USB3_CONTROLLER3(20),
    /**
     * UART 1
     */
    UART_CONTROLLER1(21),
    /**
     * UART 2
     */
    UART_CONTROLLER2(22),
    /**
     * UART 3
     */
    UART_CONTROLLER3(23),
    /**
     * ETH 1
     */
    ETH_CONTROLLER1(24),
    /**
     * ETH 2
     */
    ETH_CONTROLLER2(25),
    /**
     * ETH 3
     */
    ETH_CONTROLLER3(26),
    /**
     * Generic Sensor
     */
    SENSOR(27);

    /**
     * These ids are the numeric codes and must stay unique, because fromInt returns the first
     * match.
     */
    private final int mId;

    ControllerType(int id) {
        mId = id;
    }

    /**
     * Get the Controller Id.
     *
     * @return the Controller Id
     */
    public int getId() {
        return mId;
    }

    /**
     * Generate a Controller Type from a given id.
     *
     * @param state the id for the Controller type
     * @return the corresponding Controller type, or {@link ControllerType#NO_CONTROLLER} if state does not correspond to a value from this enum
     */
    public static ControllerType fromInt(int state) {
        for (ControllerType pl : ControllerType.values()) {
            if (pl.getId() == state) return pl;
        }
        // Unknown or negative ids come back as NO_CONTROLLER, so after conversion they cannot be
        // told apart from id 0.
        return NO_CONTROLLER;
    }

}
