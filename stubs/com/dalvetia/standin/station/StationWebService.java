/*
 * Stand-in for the ground station's ("LINK") maintenance web service (a device, not reachable
 * here): a small HTTP server on 127.0.0.1 answering GET status and PUT upgrade from the folder given
 * to it. Start it with main (README) or, in tests, in-process with start/stop; the app reaches it
 * through -Dgoldilocks.station.url.
 */
package com.dalvetia.standin.station;

import com.dalvetia.standin.device.DeviceServer;

import java.io.File;
import java.io.IOException;

/**
 * The station's web service: status (the versions of the folder's status.json) and upgrade, as
 * {@link DeviceServer} serves them.
 */
public class StationWebService extends DeviceServer {

    /**
     * @param port   the port, 0 for any free one
     * @param folder the folder holding status.json
     */
    public StationWebService(int port, File folder) throws IOException {
        super(port, folder);
    }

    /**
     * Serves a station folder until the process is stopped.
     *
     * @param args the port (0 for any free one) and the folder
     */
    public static void main(String[] args) throws IOException {
        launch(args, 0, "StationWebService <port> <folder with status.json>", "Station web service",
                StationWebService::new, "goldilocks.station.url");
    }
}
