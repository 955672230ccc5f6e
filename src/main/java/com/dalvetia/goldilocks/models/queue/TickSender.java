/*
 * Runs a one-second loop on its own HandlerThread that posts a QueuedMessage carrying a
 * TimeSyncMsg(0) to the event bus, but only when a tick was requested since the previous pass.
 * requestTick starts the loop if needed and sets the pending flag, onTick reschedules itself and
 * then consumes the flag, and stop removes the task, clears handler and quits the thread. start
 * and stop check handler again under lock, so only one of two racing start calls creates a thread.
 */
package com.dalvetia.goldilocks.models.queue;

import android.os.Handler;
import android.os.HandlerThread;

import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.models.msg.TimeSyncMsg;

public final class TickSender
{
    private final Object lock = new Object();

    /**
     * Volatile because caller threads set it while the handler thread reads and clears it.
     */
    private volatile boolean tickPending;

    private Handler handler;
    private HandlerThread thread;

    private final Runnable tickTask = this::onTick;

    private void onTick()
    {
        Handler handlerLocal = handler;
        if(handlerLocal == null) {
            // Was probably shut off
            return;
        }
        // Rescheduling happens before the flag check, so any request is sent within about a
        // second, and three requestTick calls inside one second produce a single message.
        handlerLocal.postDelayed(tickTask, 1000L);
        if(tickPending){
            QueuedMessage qm = new QueuedMessage();
            qm.message = new TimeSyncMsg(0);
            EventBusHelper.post(qm);
            tickPending = false;
        }
    }

    public void start()
    {
        if(handler != null) {
            return;
        }

        synchronized(lock)
        {
            if(handler != null) {
                return;
            }

            thread = new HandlerThread("TickSender");
            thread.start();

            handler = new Handler(thread.getLooper());
            handler.post(tickTask);
        }
    }

    public void stop()
    {
        if(handler == null) {
            return;
        }

        synchronized(lock)
        {
            if(handler == null) {
                return;
            }

            handler.removeCallbacks(tickTask);
            // Clearing handler makes any later onTick return without scheduling another pass.
            handler = null;

            if(thread != null)
            {
                // quitSafely still handles messages that are already due, then drops delayed ones
                // such as the next tick.
                thread.quitSafely();
                thread = null;
            }
        }
    }

    public void requestTick()
    {
        // Returns immediately if already running
        start();

        // Just mark as pending, don't schedule anything
        // The next onTick() will pick this up
        tickPending = true;
    }
}
