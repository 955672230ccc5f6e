package com.dalvetia.goldilocks.models.maintenance;

/**
 * Maintenance web API used to get and manage the device.
 */

final class DeviceApi extends BaseWebservice {

    private final StatusService statusService;

    DeviceApi() {
        // The fixed device address (or the goldilocks.station.url system property, which points it
        // elsewhere) is passed to the parent, which builds retrofit from it.
        super(System.getProperty("goldilocks.station.url", "http://192.168.1.1"));
        // retrofit has to be built by the super constructor before this line runs.
        statusService = retrofit.create(StatusService.class);
    }

    StatusService getStatusService() {
        return statusService;
    }
}
