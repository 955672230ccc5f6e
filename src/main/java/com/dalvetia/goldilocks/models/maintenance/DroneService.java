package com.dalvetia.goldilocks.models.maintenance;

final class DroneService extends BaseWebservice {

    private final DroneApi api;

    /**
     * The drone is reached at this fixed local address; the goldilocks.drone.url system property
     * points it elsewhere (a stand-in on this machine). The API proxy is created once.
     */
    DroneService() {
        super(System.getProperty("goldilocks.drone.url", "http://192.168.112.1"));
        api = retrofit.create(DroneApi.class);
    }

    DroneApi getApi() {
        return api;
    }
}
