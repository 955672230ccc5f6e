/*
 * Runs the SAF exchange with the ground station before drone binding. start sets GCS_IN_PROGRESS,
 * arms a 5000 ms timeout and sends an empty message every 1000 ms until a version reply arrives. A
 * version-zero reply triggers the three SAF part messages, and an ack or error reply ends the
 * exchange through the callback. Replies are received from the event bus between start and stop.
 */
package com.dalvetia.goldilocks.models.binding;

import android.os.Handler;

import com.dalvetia.goldilocks.comm.PeriodicSender;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.models.saf.SafDocument;
import com.dalvetia.goldilocks.models.data.saf.SafParts;
import com.dalvetia.goldilocks.models.msg.HeaderedPayload;
import com.dalvetia.goldilocks.models.msg.InterMsg;
import com.dalvetia.goldilocks.models.msg.MaMessage;
import com.dalvetia.goldilocks.models.msg.MessageId;
import com.dalvetia.goldilocks.models.queue.QueuedMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public final class SafBinder {
    private static int timeoutMs = 5000;
    private static int retryIntervalMs = 1000;
    private final ClientSession session;
    private final Handler handler;
    private SafDocument safEntry;
    private Callback callback;
    private PeriodicSender timer;
    /**
     * Set by the timeout so that any later reply is ignored.
     */
    private boolean timedOut;

    SafBinder(ClientSession session) {
        this.session = session;
        timedOut = false;
        handler = new Handler();
    }

    /**
     * Each start re-arms the timeout and creates a new sender; later replies use the callback and
     * document given here.
     */
    void start(SafDocument safEntry, Callback callback) {
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        session.setBindingState(BindingState.gcsInProgress());
        this.safEntry = safEntry;
        this.callback = callback;
        timedOut = false;
        // The timeout covers the whole exchange and is cancelled only by an ack, an error reply, a
        // version mismatch or a missing part set. For example, a version reply at 800 ms leaves
        // 4200 ms for the ack.
        handler.postDelayed(() -> this.onTimeout(), timeoutMs);
        timer = new PeriodicSender(new QueuedMessage(MaMessage.createEmpty(session.getOrRenewClientId()), false), new Handler(), retryIntervalMs);
        timer.start();
    }

    private void onTimeout() {
        timedOut = true;
        timer.stop();
        callback.onError(StationErrorCode.TIMEOUT);
    }

    void stop() {
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        handler.removeCallbacksAndMessages(null);
        PeriodicSender localTimer = timer;
        if (localTimer != null) {
            localTimer.stop();
        }
    }

    /**
     * The fixed-text and extended-text messages both carry the text part. Without parts the
     * exchange ends with INVALID_SAF.
     */
    private void requestSafParts(SafDocument safEntry) {
        SafParts parts = safEntry.getParts();
        if (parts != null) {
            post(MaMessage.createNamed(session.getOrRenewClientId(), parts.getNamePart()));
            post(MaMessage.createFixedText(session.getOrRenewClientId(), parts.getTextPart()));
            post(MaMessage.createExtendedText(session.getOrRenewClientId(), parts.getTextPart()));
        } else {
            callback.onError(StationErrorCode.INVALID_SAF);
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void handleReply(MaMessage maMessage) {
        if (maMessage.payload instanceof HeaderedPayload) {
            MessageId headerId = ((HeaderedPayload)maMessage.payload).getHeader();
            // Only replies for the current client id count. getOrRenewClientId also refreshes the
            // session, and after an expiry it issues a new id that older replies no longer match.
            if (session.getOrRenewClientId().sameValue(headerId) && !timedOut) {
                if (maMessage.payload instanceof MaMessage.VersionPayload) {
                    // Any version reply stops the retry sender, whatever version it reports.
                    timer.stop();
                    if (((MaMessage.VersionPayload)maMessage.payload).isVersionZero()) {
                        requestSafParts(safEntry);
                    } else {
                        handler.removeCallbacksAndMessages(null);
                        callback.onError(StationErrorCode.VERSION_NOK);
                    }
                } else if (maMessage.payload instanceof MaMessage.AckPayload) {
                    handler.removeCallbacksAndMessages(null);
                    callback.onSuccess();
                } else if (maMessage.payload instanceof MaMessage.ErrorPayload) {
                    MaMessage.ErrorPayload errorPayload = (MaMessage.ErrorPayload)maMessage.payload;
                    handler.removeCallbacksAndMessages(null);
                    callback.onError(errorPayload.errorCode);
                }
            }
        }
    }

    private void post(MaMessage message) {
        EventBusHelper.post(new QueuedMessage(message, false));
    }

    /**
     * Uses the default thread mode, so it runs on the posting thread.
     */
    @Subscribe
    @SuppressWarnings("unused")
    public void onEvent(InterMsg event) {
        if (event instanceof MaMessage) {
            handleReply((MaMessage)event);
        }
    }

    public interface Callback {
        void onSuccess();
        void onError(StationErrorCode errorCode);
    }
}
