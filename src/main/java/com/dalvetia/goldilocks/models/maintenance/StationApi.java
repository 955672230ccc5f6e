package com.dalvetia.goldilocks.models.maintenance;

/**
 * Holds a single LogService created from the inherited retrofit instance.
 */
final class StationApi extends BaseWebservice {

    private final LogService service;

    StationApi() {
        super("http://192.168.1.254");
        service = retrofit.create(LogService.class);
    }

    LogService getService() {
        return service;
    }
}
