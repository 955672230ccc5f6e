package com.dalvetia.goldilocks.models.status;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The flight time readout of the monitor: elapsed and remaining time as two hh:mm lines.
 */
public class FlightTimeStatusTest {

    @Test
    public void showsElapsedAndRemainingAsHoursAndMinutes() {
        FlightTimeStatus status = new FlightTimeStatus();
        status.update(90 * 60 * 1000L, 25 * 60 * 1000L + 59 * 1000L);
        assertEquals("01:30\n00:25", status.getText());
    }

    @Test
    public void staysAtZeroUntilTheFlightHasStarted() {
        FlightTimeStatus status = new FlightTimeStatus();
        status.update(0L, 40 * 60 * 1000L);
        assertEquals("00:00", status.getText());
    }
}
