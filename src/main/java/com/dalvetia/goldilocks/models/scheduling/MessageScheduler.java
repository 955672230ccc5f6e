/*
 * Re-posts a set of messages to the event bus every second on the shared PeriodicWorker thread.
 * Each entry is identified by a hash of message type, number and caller key, so scheduling the
 * same combination again replaces that entry in place rather than adding a repeat.
 */
package com.dalvetia.goldilocks.models.scheduling;

import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.models.msg.InterMsg;
import com.dalvetia.goldilocks.models.queue.QueuedMessage;

import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBusException;

public class MessageScheduler extends PeriodicWorker {

	private final CopyOnWriteArrayList<ScheduledMessage> scheduled;

	public MessageScheduler() {
		super(1000);
		this.scheduled = new CopyOnWriteArrayList<>();
		setTask(new Runnable() {
			@Override
			public void run() { MessageScheduler.this.dispatchAll(); }
		});
	}

	@Override
	public synchronized void start() {
		super.start();
	}

	@Override
	public synchronized void cancel() {
		super.cancel();
		// PeriodicWorker.start refuses a cancelled worker, so after this the scheduler cannot run
		// again.
		scheduled.clear();
	}

	public void schedule(InterMsg message) {
		scheduleWithKey(message, 0);
	}

	public synchronized void scheduleWithKey(InterMsg message, int key) {
		ScheduledMessage schedule = new ScheduledMessage(message, key);
		int index = 0;
		ScheduledMessage match = null;
		for (ScheduledMessage entry : scheduled) {
			if (schedule.compareHashes(entry)) {
				match = entry;
				break;
			}
			index++;
		}
		if (match != null) {
			// Replacing at the old index keeps the dispatch order, and because every addition goes
			// through here, each hash appears at most once.
			this.scheduled.set(index, schedule);
		} else {
			this.scheduled.add(schedule);
		}
	}

	public void cancelMessage(String message, int number) {
		removeMessage(message, number, 0);
	}

	public synchronized void removeMessage(String message, int number, int key) {
		int hash = ScheduledMessage.hashKey(message, number, key);
		int index = -1;
		// Stopping at the first hit is enough, given one entry per hash.
		for (int i = 0; i < scheduled.size() && index == -1; i++) {
			if (scheduled.get(i).hasKey(hash)) {
				index = i;
			}
		}
		if (index > -1) {
			scheduled.remove(index);
		}
	}

	public synchronized void clearAll() {
		scheduled.clear();
	}

	private synchronized void dispatchAll() {
		for (ScheduledMessage schedule : scheduled) {
			try {
				// Posts the ScheduledMessage wrapper, not the raw InterMsg. A failing post is
				// skipped, so the remaining entries and the next tick still run.
				EventBusHelper.post(schedule);
			} catch (EventBusException exception) {
				// Ignored
			}
		}
	}

	public static class ScheduledMessage extends QueuedMessage {

		protected int key;

		public ScheduledMessage(InterMsg message, int key) {
			super(message, false);
			this.key = computeKey(message, key);
		}

		protected int computeKey(InterMsg message, int key) {
			return hashKey(message.getType(), message.getNumber(), key);
		}

		protected boolean compareHashes(ScheduledMessage other) {
			return other.key == this.key;
		}

		protected boolean hasKey(int hash) {
			return hash == this.key;
		}

		protected static int hashKey(String message, int number, int key) {
			// Example: type hash 100, number 2 and key 0 give (100 + 46) * 17 = 2482. Different
			// inputs can produce the same value and are then treated as one entry; int overflow
			// wraps.
			return ((message.hashCode() + number * 23) * 17) + key;
		}
	}
}
