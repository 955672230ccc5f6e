package com.dalvetia.goldilocks.helpers;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Sliding-window activity meter. Each interval records whether mark() was called, and the
 * percentage is the share of marked intervals among the last windowSize.
 */
public class ActivitySampler implements Runnable {

    private final int windowSize;
    private final int intervalMs;

    private final ArrayList<Boolean> window;
    private Handler handler;

    private boolean marked = false;
    private float percentage = 0;

    public ActivitySampler(int windowMs, int intervalMs) {
        window = new ArrayList<>();
        this.intervalMs = intervalMs;
        // This is integer division before rounding, so 2500 / 1000 gives 2, not 3. An intervalMs
        // of 0 throws ArithmeticException.
        windowSize = Math.round(windowMs / this.intervalMs);
    }

    public void start(Handler handler) {
        if (this.handler != null) {
            // Removes the pending run from the previous handler so that two sampling loops never
            // run at once.
            this.handler.removeCallbacks(this);
        }

        this.handler = handler;
        this.handler.postDelayed(this, intervalMs);
    }

    public void stop() {
        // The run already posted is cancelled, so it neither happens nor reposts itself.
        if (handler != null) {
            handler.removeCallbacks(this);
        }
        handler = null;
    }

    /**
     * Mark the current interval as active.
     */
    public void mark() {
        marked = true;
    }

    /**
     * @return the current activity level as a percentage
     */
    public float getPercentage() {
        return percentage;
    }

    @Override
    public void run() {
        // For each interval, check if any activity was marked
        window.add(marked);
        marked = false;

        // Remove old samples from window
        while (window.size() > windowSize) {
            window.remove(0);
        }

        // Compute activity level percentage
        int marks = 0;
        for (boolean mark : window) {
            marks += mark ? 1 : 0;
        }

        // A sample was just added, so with windowSize of at least 1 the divisor is never 0. For
        // example, 3 marks in 5 samples gives 60.
        percentage = (float) marks / (float) window.size() * 100.f;

        if (handler != null) {
            handler.postDelayed(this, intervalMs);
        }
    }
}
