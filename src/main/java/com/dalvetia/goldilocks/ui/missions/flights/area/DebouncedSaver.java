/*
 * Turns ConnectionPath change notifications into background saves of one flight through the
 * repository. The volatile flag filters calls cheaply on the caller's thread, and the synchronized
 * tryStartSaving lets only one worker thread go on to save.
 */
package com.dalvetia.goldilocks.ui.missions.flights.area;

import com.dalvetia.goldilocks.models.connection.ConnectionPath;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.FlightRepository;

// Saves the flight shortly after a change; changes arriving while a save is pending are skipped.
public class DebouncedSaver implements ConnectionPath.ConnectionListener {

    volatile boolean saving = false;
    FlightRepository repository;
    Flight flight;

    public DebouncedSaver(FlightRepository r, Flight f) {
        repository = r;
        flight = f;
    }

    @Override
    public void onChanged() {
        if (!saving) {
            new Thread() {
                public void run() {
                    if (tryStartSaving()) {
                        try {
                            // During this pause, further changes land in the flight object before
                            // updateFlight writes it, even though their own notifications are
                            // dropped while saving is true.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        repository.updateFlight(flight);
                        // Cleared only after the write, so the next change starts a new save.
                        saving = false;
                    }
                }
            }.start();
        }
    }

    private synchronized boolean tryStartSaving() {
        if (saving) {
            return false;
        }
        saving = true;
        return true;
    }

}
