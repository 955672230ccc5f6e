package com.dalvetia.goldilocks.models.maintenance;

final class DroneService extends BaseWebservice {

    private final DroneApi api;

    /**
     * The drone is always reached at this fixed local address. The API proxy is created once.
     */
    DroneService() {
        super("http://192.168.112.1");
        api = retrofit.create(DroneApi.class);
    }

    DroneApi getApi() {
        return api;
    }
}
