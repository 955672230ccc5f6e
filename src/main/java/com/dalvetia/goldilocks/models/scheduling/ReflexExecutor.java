/*
 * Drives a ReflexProvider. Its execute runs at once, then again three seconds after each run, on a
 * private thread through ReflexRepeater, while ReflexEvents from the event bus go to handleEvent
 * on the main thread. Result code 1 ends the repetition and reports success, code 3 reports an
 * error while repetition continues, and any other code changes nothing.
 */
package com.dalvetia.goldilocks.models.scheduling;

import android.os.Handler;
import android.os.HandlerThread;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReflexExecutor {

    private ReflexProvider reflex;
    private ReflexRepeater timer;
    private HandlerThread thread;
    protected Handler handler;
    private long timeoutMs;
    private boolean running;

    private ReflexListener listener;

    public ReflexExecutor(ReflexProvider reflex) {
        if (reflex == null) {
            throw new NullPointerException("Cannot process a null reflex!");
        }
        this.reflex = reflex;
        this.timeoutMs = 3000;
        this.running = false;
    }

    public void setListener(ReflexListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (running) return;
        running = true;
        EventBus.getDefault().register(this);
        if (this.thread == null) {
            this.thread = new HandlerThread("ReflexExecutorUnit");
            this.thread.start();
            this.handler = new Handler(this.thread.getLooper());
            this.timer = new ReflexRepeater(handler, timeoutMs, reflex);
            this.timer.start();
        }
    }

    public void stop() {
        if (!running) return;
        running = false;
        if (this.timer != null) {
            this.timer.stop();
            this.timer = null;
        }
        if (this.thread != null) {
            this.thread.quitSafely();
            this.thread = null;
            this.handler = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReflexEvent event) {
        // handleEvent must return a non-null result. Events keep arriving until stop, even after
        // success.
        ReflexResult result = reflex.handleEvent(event);
        if (result.code == 1) {
            if (this.timer != null) {
                this.timer.stop();
                this.timer = null;
            }
            // Finishing does not call stop, so the thread and the bus registration remain until
            // stop is called.
            if (listener != null) listener.onReflexFinished(this);
        } else if (result.code == 3) {
            if (listener != null)
                listener.onReflexError(this, result.message);
        }
    }

    /**
     * Marker type: posted objects that implement it reach the subscriber through the bus's
     * supertype matching.
     */
    public interface ReflexEvent {

    }

}
