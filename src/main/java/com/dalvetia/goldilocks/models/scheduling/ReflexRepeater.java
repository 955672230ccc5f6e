/*
 * Runs the provider's execute on the handler right away, then again intervalMs after each run
 * finishes. stop is permanent: it removes the pending post, and a run already in progress does not
 * reschedule.
 */
package com.dalvetia.goldilocks.models.scheduling;

import android.os.Handler;

public class ReflexRepeater implements Runnable {

    private final Handler handler;
    private final long intervalMs;
    private final ReflexProvider reflex;

    private boolean stopped;

    public ReflexRepeater(Handler handler, long intervalMs, ReflexProvider reflex) {
        this.handler = handler;
        this.intervalMs = intervalMs;
        this.reflex = reflex;
        this.stopped = false;
    }

    @Override
    public void run() {
        reflex.execute();
        scheduleNext();
    }

    public void start() {
        if (stopped) return;
        handler.post(this);
    }

    public void stop() {
        this.stopped = true;
        handler.removeCallbacks(this);
    }

    public void scheduleNext() {
        if (stopped) return;
        handler.postDelayed(this, this.intervalMs);
    }

}
