package com.dalvetia.goldilocks.models.maintenance;

/**
 * Holds a single LogService created from the inherited retrofit instance.
 */
final class StationApi extends BaseWebservice {

    private final LogService service;

    StationApi() {
        // The station's log service address; the goldilocks.stationlogs.url system property points
        // it elsewhere.
        super(System.getProperty("goldilocks.stationlogs.url", "http://192.168.1.254"));
        service = retrofit.create(LogService.class);
    }

    LogService getService() {
        return service;
    }
}
