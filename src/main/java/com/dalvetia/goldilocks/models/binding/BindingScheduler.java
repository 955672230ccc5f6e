/*
 * Drives the request and reply exchange with the drone through a small state machine. start moves
 * to CONN_REQ_BEFORE_BINDING, which polls with plain requests. The first accepted, compatible
 * reply switches to BINDING_REQ, which repeats bind messages from the factory. Later replies
 * choose between fast polling while binding is in progress and slow default polling. Outgoing
 * messages go to the event bus as queued messages, replies arrive on the main thread, and a
 * request-id window decides which replies count.
 */
package com.dalvetia.goldilocks.models.binding;

import android.os.Handler;

import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.FlightConstants;
import com.dalvetia.goldilocks.models.msg.BindingMessage;
import com.dalvetia.goldilocks.models.msg.CuMessage;
import com.dalvetia.goldilocks.models.msg.FlightCode;
import com.dalvetia.goldilocks.models.msg.GxMessage;
import com.dalvetia.goldilocks.models.msg.InterMsg;
import com.dalvetia.goldilocks.models.queue.QueuedMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class BindingScheduler {
    /**
     * Delays are in milliseconds. Bind messages repeat every pollDelayMs, pre-binding and
     * in-progress polling runs every bindingPollDelayMs, and default polling runs every
     * defaultPollDelayMs.
     */
    private static int pollDelayMs = 1000;
    private static int defaultPollDelayMs = 5000;
    private static int bindingPollDelayMs = 1000;
    private final ClientSession session;
    private final Handler mainHandler = new Handler();
    private final Handler bindingHandler = new Handler();
    private MessageFactory messageFactory;
    private SchedulerState state;
    /**
     * Stays -1 until sendRequest, so only a reply to a flight-code request can set the connection
     * status to OK.
     */
    private int lastReqId = -1;
    /**
     * Placeholder until the first state change replaces it.
     */
    private RequestWindow window = new RequestWindow(0, 0, 20);

    BindingScheduler(ClientSession session) {
        this.session = session;
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        state = SchedulerState.STOPPED;
    }

    /**
     * The binding stage becomes waiting for drone communication before polling begins. If the
     * scheduler is already in CONN_REQ_BEFORE_BINDING, setState does nothing and the running poll
     * continues.
     */
    void start(MessageFactory factory) {
        messageFactory = factory;
        session.setBindingState(BindingState.waitingDroneCom());
        setState(SchedulerState.CONN_REQ_BEFORE_BINDING);
    }

    void sendRequest(FlightCode fc) {
        // Raises the window's upper bound to the new id so its reply is accepted; for example,
        // window 10..12 and new id 13 give 10..13.
        lastReqId = session.nextReqId();
        window.setUpperBound(lastReqId);
        post(BindingMessage.createFlightCodeBind(session.getOrRenewClientId(), lastReqId, fc));
    }

    void stop() {
        setState(SchedulerState.STOPPED);
    }

    /**
     * Sends one bind message at once, then repeats with a fresh request id every pollDelayMs and
     * raises the window each time.
     */
    private void startBindingLoop() {
        stopBindingLoop();
        post(messageFactory.create(session.getOrRenewClientId(), session.nextReqId(), "???"));
        bindingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int currentReqId = session.nextReqId();
                window.setUpperBound(currentReqId);
                post(messageFactory.create(session.getOrRenewClientId(), currentReqId, "???"));
                mainHandler.postDelayed(this, pollDelayMs);
            }
        }, pollDelayMs);
    }

    private void stopBindingLoop() {
        bindingHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Sends a plain request at once, then one every delayMs with a new id. The first id is not
     * added to the window here; setState builds the window right after this call from the
     * session's current id, which is that first id.
     */
    private void startPolling(final int delayMs) {
        stopPolling();
        post(BindingMessage.createRequest(session.getOrRenewClientId(), session.nextReqId()));
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int currentReqId = session.nextReqId();
                window.setUpperBound(currentReqId);
                post(BindingMessage.createRequest(session.getOrRenewClientId(), currentReqId));
                mainHandler.postDelayed(this, delayMs);
            }
        }, delayMs);
    }

    private void stopPolling() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * A call with the current state returns early, so repeated replies in one state do not restart
     * timers or reset the window. Each branch starts its loop before building the window, so the
     * id just consumed is the only id accepted; for example, with the session at 7, startPolling
     * sends 8 and the window becomes 8..8. Default polling keeps a span of 4 and the other states
     * 20.
     */
    private void setState(SchedulerState newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        switch(state) {
            case STOPPED:
                stopBindingLoop();
                stopPolling();
                break;
            case BINDING_IN_PROGRESS:
                stopBindingLoop();
                startPolling(bindingPollDelayMs);
                window = new RequestWindow(session.getReqId(), session.getReqId(), 20);
                break;
            case BINDING_REQ:
                stopPolling();
                startBindingLoop();
                window = new RequestWindow(session.getReqId(), session.getReqId(), 20);
                break;
            case CONN_REQ_BEFORE_BINDING:
                stopBindingLoop();
                startPolling(bindingPollDelayMs);
                window = new RequestWindow(session.getReqId(), session.getReqId(), 20);
                break;
            case CONN_REQ_DEFAULT:
                stopBindingLoop();
                startPolling(defaultPollDelayMs);
                window = new RequestWindow(session.getReqId(), session.getReqId(), 4);
                break;
        }
    }

    /**
     * Only status and error replies are routed; other binding payloads are ignored.
     */
    private void dispatch(BindingMessage bm) {
        if (bm.payload instanceof BindingMessage.BindingStatus) {
            handleBindingReply((BindingMessage.BindingStatus)bm.payload);
        } else if (bm.payload instanceof BindingMessage.BindingErrorResponse) {
            handleError((BindingMessage.BindingErrorResponse)bm.payload);
        }
    }

    private void handleBindingReply(BindingMessage.BindingStatus status) {
        // A reply counts only when it carries the current client id and an id inside the window.
        // Its id plus one becomes the new lower bound, so that reply and any older ones are
        // refused afterwards. For example, window 5..9 and reply 7 give 8..9, while reply 9 gives
        // 10..9, which stays empty until the next send raises the upper bound.
        if (status.header.getClientId().equals(session.getOrRenewClientId())
                && window.contains(status.header.getRequestId())) {
            window.setLowerBound(status.header.getRequestId() + 1);
            // Either skip flag bypasses the compatibility check: the client name carries the drone
            // firmware version, which must match the one this app ships (FlightConstants.appVersion).
            if (GeoUtils.skipsCompatibilityCheck() || GeoUtils.skipsVersionCheck()
                    || FlightConstants.appVersion.equalsText(status.clientName)) {
                // Before binding, any compatible reply just moves to BINDING_REQ, and the binding
                // stage stays at waiting for drone communication.
                if (state == SchedulerState.CONN_REQ_BEFORE_BINDING) {
                    setState(SchedulerState.BINDING_REQ);
                } else {
                    // IN_PROGRESS keeps fast polling; every other client state falls back to
                    // default polling.
                    switch(status.clientState) {
                        case BOUND:
                        case NOT_BOUND:
                        case REJECTED:
                        case UNKNOWN:
                            setState(SchedulerState.CONN_REQ_DEFAULT);
                            break;
                        case IN_PROGRESS:
                            setState(SchedulerState.BINDING_IN_PROGRESS);
                            break;
                    }
                    // OK is set only for the reply to the last flight-code request.
                    if (lastReqId == status.header.getRequestId()) {
                        session.setConnStatus(ConnectionStatus.OK);
                    }
                    session.setBindingState(BindingState.fromMessage(status));
                }
            } else {
                // An incompatible client name ends the exchange: the stage becomes BINDING_ERROR
                // with that name, and both loops stop.
                session.setBindingState(BindingState.error(status.clientName));
                setState(SchedulerState.STOPPED);
            }
        }
    }

    private void post(BindingMessage message) {
        EventBusHelper.post(new QueuedMessage(message, false));
    }

    @SuppressWarnings("UnusedParameters")
    private void handleError(BindingMessage.BindingErrorResponse errorResponse) {
    }

    /**
     * Runs on the main thread. While stopped, any Gx or Cu message restarts default polling and
     * binding replies are ignored. In every other state only binding messages are handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(InterMsg event) {
        if (state == SchedulerState.STOPPED) {
            if (event instanceof GxMessage || event instanceof CuMessage) {
                setState(SchedulerState.CONN_REQ_DEFAULT);
            }
        } else if (event instanceof BindingMessage) {
            dispatch((BindingMessage)event);
        }
    }

    private enum SchedulerState {
        STOPPED,
        CONN_REQ_DEFAULT,
        CONN_REQ_BEFORE_BINDING,
        BINDING_REQ,
        BINDING_IN_PROGRESS
    }

    // Range of request ids whose replies are accepted, at most maxSpan wide
    private static class RequestWindow {
        private int lowerBound;
        private int upperBound;
        private final int maxSpan;
        RequestWindow (int min, int max, int maxSpan) {
            lowerBound = min;
            upperBound = max;
            this.maxSpan = maxSpan;
            clamp();
        }

        void setLowerBound(int lowerBound) {
            this.lowerBound = lowerBound;
            clamp();
        }

        void setUpperBound(int upperBound) {
            this.upperBound = upperBound;
            clamp();
        }

        boolean contains(int i) {
            return i >= lowerBound && i <= upperBound;
        }

        /**
         * Only the lower bound moves; for example, maxSpan 20 with bounds 0 and 30 gives 10 and
         * 30. A lower bound above the upper bound is left as it is, which makes contains false for
         * every id.
         */
        private void clamp() {
            if (upperBound - lowerBound > maxSpan) {
                lowerBound = upperBound - maxSpan;
            }
        }
    }
}
