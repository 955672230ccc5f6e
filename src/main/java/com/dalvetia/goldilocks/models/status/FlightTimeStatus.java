/*
 * Formats elapsed and remaining flight time, both given in milliseconds, as two HH:MM lines;
 * before the first positive elapsed value it shows 00:00.
 */
package com.dalvetia.goldilocks.models.status;

import java.util.Locale;

public class FlightTimeStatus implements StatusText {
    private long elapsed;
    private long remaining;
    private boolean started;

    FlightTimeStatus() {
        this.elapsed = 0L;
        this.started = false;
    }

    public void update(final long elapsedFlightTime, final long remaining) {
        // Updates with zero or negative elapsed time are dropped, and their remaining time with
        // them.
        if (elapsedFlightTime <= 0L) {
            return;
        }
        this.elapsed = elapsedFlightTime;
        this.remaining = remaining;
        if (!this.started) {
            this.started = true;
        }
    }

    public long getElapsed() {
        return this.elapsed;
    }

    @Override
    public String getText() {
        if (this.started) {
            // Dividing by 60000 gives whole minutes, which are then split into hours and minutes:
            // 5400000 ms gives 90, shown as 01:30.
            final long elapsedSeconds = this.elapsed / 60000L;
            final long elapsedHours = elapsedSeconds / 60L;
            final long elapsedMin = elapsedSeconds - elapsedHours * 60L;
            final long remainingSeconds = this.remaining / 60000L;
            final long remainingHours = remainingSeconds / 60L;
            final long remainingMin = remainingSeconds - remainingHours * 60L;
            final String label = String
                    .format(Locale.getDefault(), "%02d:%02d\n%02d:%02d", elapsedHours, elapsedMin, remainingHours,
                            remainingMin);
            return label;
        }
        final String label2 = "00:00";
        return label2;
    }
}
