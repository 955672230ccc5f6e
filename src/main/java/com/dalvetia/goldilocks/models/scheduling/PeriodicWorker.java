/*
 * Repeats a task on one HandlerThread that all instances share, created by the first constructor
 * call. Each worker reposts itself after every run until it is cancelled, and cancellation is
 * permanent.
 */
package com.dalvetia.goldilocks.models.scheduling;

import android.os.Handler;
import android.os.HandlerThread;

public class PeriodicWorker implements Runnable {

	private static Handler handler;
	private Runnable task;
	private long intervalMs;
	private boolean cancelled;

	protected PeriodicWorker(long intervalMs) {
		if (handler == null) {
			HandlerThread thread = new HandlerThread("PeriodicWorker");
			thread.start();
			handler = new Handler(thread.getLooper());
		}
		initialize(intervalMs);
	}

	private void initialize(long intervalMs) {
		// The 100 ms default stays when the requested interval is not positive, so
		// PeriodicWorker(0) runs every 100 ms.
		this.intervalMs = 100;
		setInterval(intervalMs);
		this.cancelled = false;
	}

	public void setInterval(long interval) {
		if (interval > 0) {
			this.intervalMs = interval;
		}
	}

	public long getInterval() {
		return intervalMs;
	}

	protected void setTask(Runnable task) {
		this.task = task;
	}

	@Override
	public void run() {
		if (!cancelled) {
			if (task != null) {
				task.run();
			}
		}
		// Checked again so that a task which cancels its own worker prevents the next repost.
		if (!cancelled) {
			handler.postDelayed(this, intervalMs);
		}
	}

	public synchronized void start() {
		if (cancelled) return;
		// Removing pending posts first stops repeated start calls from running two chains.
		handler.removeCallbacks(this);
		handler.post(this);
	}

	public synchronized void cancel() {
		if (cancelled) return;
		cancelled = true;
		handler.removeCallbacks(this);
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
