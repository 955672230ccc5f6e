/*
 * Sends a list of messages one after another. The current message is repeated through a
 * PeriodicSender on a private HandlerThread until a TimedBuffer event arrives that is the very
 * object stored as that message's stamp; then the next message starts. After the last message, the
 * listener gets onComplete and stop is posted to the main thread.
 */
package com.dalvetia.goldilocks.models.scheduling;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.dalvetia.goldilocks.comm.PeriodicSender;
import com.dalvetia.goldilocks.comm.TimedBuffer;
import com.dalvetia.goldilocks.models.msg.InterMsg;
import com.dalvetia.goldilocks.models.queue.QueuedMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MessageSequenceSender {

	private final List<InterMsg> messages;
	protected HandlerThread thread;
	protected Handler threadHandler;
	protected Handler mainHandler;
	protected PeriodicSender sender;
	protected long delay;
	protected SequenceListener listener;
	private int index = 0;
	private QueuedMessage currentMessage;
	private boolean running;

	public MessageSequenceSender(List<InterMsg> messages) {
		this.delay = 3000;
		this.running = false;
		// The list is copied, so later changes to the caller's list do not affect the sequence.
		this.messages = new ArrayList<>(messages);

	}

	public void setListener(SequenceListener listener) {
		this.listener = listener;
	}

	public void setDelay(long delay) {
		// Read each time a message's sender is built, so a change mid-sequence applies from the
		// next message on.
		this.delay = delay;
	}

	public void start() {
		if (running) return;
		running = true;
		mainHandler = new Handler(Looper.getMainLooper());
		// Registered before the first send so that an early acknowledgement is not missed. Because
		// stop clears thread, a later start begins again at the first message.
		EventBus.getDefault().register(this);
		if (thread == null) {
			thread = new HandlerThread("MessageSequenceSender");
			thread.start();
			threadHandler = new Handler(thread.getLooper());
			index = 0;
			sendNext();
		}
	}

	private void sendNext() {
		if (sender != null) sender.stop();
		if (messages.size() > index) {
			sender = new PeriodicSender((currentMessage = new QueuedMessage(messages.get(index++), true)), threadHandler, delay);
			sender.start();
		} else {
			// With an empty list, start arrives here at once and completes without sending
			// anything.
			if (listener != null) listener.onComplete();
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						MessageSequenceSender.this.stop();
					}
				});
			}
		}
	}

	@Subscribe
	public void onEvent(TimedBuffer buffer) {
		if (buffer == null || currentMessage == null) return;
		if (buffer == currentMessage.stamp) {
			// index has already advanced, so once the first of three messages is acknowledged this
			// reports 1 of 3.
			if (listener != null) listener.onProgress(index, messages.size());
			sendNext();
		}
	}

	public void stop() {
		if (!running) return;
		running = false;
		if (sender != null) {
			sender.stop();
			sender = null;
		}
		if (thread != null) {
			thread.quitSafely();
			thread = null;
			threadHandler = null;
		}
		mainHandler = null;
		EventBus.getDefault().unregister(this);
	}

	public interface SequenceListener {
		void onProgress(int current, int total);

		void onComplete();
	}

}
