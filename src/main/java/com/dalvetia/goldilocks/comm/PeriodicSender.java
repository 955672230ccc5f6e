/*
 * Reposts one QueuedMessage on the EventBus every intervalMs, rescheduling itself on the handler
 * after each run until stop.
 */
package com.dalvetia.goldilocks.comm;

import android.os.Handler;

import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.models.queue.QueuedMessage;

public final class PeriodicSender implements Runnable {
    private final QueuedMessage message;
    private Handler handler;
    private long intervalMs;
    private boolean stopped = false;

    public PeriodicSender(QueuedMessage message, Handler handler, long intervalMs) {
        this.message = message;
        this.handler = handler;
        this.intervalMs = intervalMs;
    }

    @Override
    public void run() {
        EventBusHelper.post(message);
        scheduleNext();
    }

    /**
     * The first post runs at once. After stop, start does nothing, so a stopped sender stays
     * stopped. Each extra start call adds another self-rescheduling chain.
     */
    public void start() {
        if (!stopped && handler != null) {
            handler.post(this);
        }
    }

    public void stop() {
        stopped = true;
        if (handler != null) {
            // Removing the callbacks drops a run that is already queued; stopped keeps any run in
            // progress from rescheduling.
            handler.removeCallbacks(this);
        }
    }

    private void scheduleNext() {
        if (!stopped && handler != null) {
            handler.postDelayed(this, intervalMs);
        }
    }
}
