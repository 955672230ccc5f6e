/*
 * Tracks the state of the communication link for the status bar and reports each change to one
 * LinkListener. After register, EventBus delivers connection, modem, telemetry and message events.
 * The modem events recompute a raw signal level, and the message events rearm two 5-second Handler
 * timers whose expiry sets the no-com and link-timeout flags. getText shows the connection state,
 * and getLevel maps the raw level onto a 0-4 scale.
 */
package com.dalvetia.goldilocks.models.status;

import android.os.Handler;

import com.dalvetia.goldilocks.comm.CommLink;
import com.dalvetia.goldilocks.comm.CommLinkManager;
import com.dalvetia.goldilocks.comm.ConnectionMonitor;
import com.dalvetia.goldilocks.comm.ConnectionMonitor.ConnectionState;
import com.dalvetia.goldilocks.comm.LinkQualityTracker;
import com.dalvetia.goldilocks.models.msg.GsMessage;
import com.dalvetia.goldilocks.models.msg.InterMsg;
import com.dalvetia.goldilocks.models.msg.ModemInfo;
import com.dalvetia.goldilocks.models.camera.CtuModel;
import com.dalvetia.goldilocks.models.location.LocationTracker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LinkStatus implements StatusText {
    /**
     * Raw level from recalculate or onTelemetry; getLevel maps it to 0-4.
     */
    private int level;
    private LinkListener alarmListener;
    private final LocationTracker modemSource;
    private final CtuModel alarmSource;
    private ConnectionState connectionState;
    private boolean stationAlert;
    private boolean noComTimedOut;
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that builds it, and
     * the object must be built on a thread that has one.
     */
    private final Handler handler;
    private final Runnable noComTimeoutTask;
    private boolean linkTimedOut;
    private final Runnable linkTimeoutTask;
    private boolean noCommModem;

    LinkStatus(final LocationTracker modemSource, final CtuModel alarmSource) {
        this.stationAlert = false;
        this.noComTimedOut = false;
        this.handler = new Handler();
        // Runs 5 seconds after the last non-GsMessage unless rearmed, and marks no-com.
        this.noComTimeoutTask = () -> markNoComTimeout();
        this.linkTimedOut = false;
        // Runs 5 seconds after the last GsMessage seen while disconnected, or after a disconnect,
        // unless rearmed.
        this.linkTimeoutTask = () -> markLinkTimeout();
        this.noCommModem = false;
        this.modemSource = modemSource;
        this.alarmSource = alarmSource;
        this.connectionState = ConnectionState.UNKNOWN;
    }

    private void markNoComTimeout() {
        this.noComTimedOut = true;
        notifyListener();
    }

    private void markLinkTimeout() {
        this.linkTimedOut = true;
        notifyListener();
    }

    void register() {
        EventBus.getDefault().register(this);
    }

    void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public String getText() {
        if (this.connectionState == ConnectionState.CONNECTED) {
            return "Com";
        }
        if (this.connectionState == ConnectionState.NO_IP_CONNECTION) {
            return "NO IP!";
        }
        return "-";
    }

    public void setListener(final LinkListener linkListener) {
        this.alarmListener = linkListener;
    }

    public int getLevel() {
        return this.levelForPercent(this.level);
    }

    public ConnectionState getConnectionState() {
        return this.connectionState;
    }

    /**
     * No-com is active when either the station reports it through SubsystemStates or no
     * non-GsMessage has arrived within 5 seconds.
     */
    public boolean isNoComActive() {
        return this.stationAlert || this.noComTimedOut;
    }

    public boolean isLinkTimedOut() {
        return this.linkTimedOut;
    }

    public boolean hasNoCommModem() {
        return this.noCommModem;
    }

    private void onConnectionState(final ConnectionMonitor monitor) {
        // UNKNOWN is skipped so the last known state stays displayed.
        if (monitor.getState() == ConnectionState.UNKNOWN) {
            return;
        }
        this.connectionState = monitor.getState();
        this.notifyListener();
    }

    // Averages the lower value of each matching usable com modem pair
    private void recalculate(final LocationTracker locationTracker, final CtuModel ctuModel) {
        // Example: matched pairs reporting (80, 60) and (40, 50) add 60 + 40 = 100, averaged to
        // 50, which getLevel maps to 2.
        int min = 0;
        int count = 0;
        boolean lastModemNonZero = false;
        for (ModemInfo modemMsg : locationTracker.getMessages()) {
            if (modemMsg.isUsable() && modemMsg.modemType.isComModem()) {
                ModemInfo field = ctuModel.findModem(modemMsg.linkType);
                // Only pairs that isSameModem accepts and whose field side is usable are counted.
                if (ModemInfo.isSameModem(field, modemMsg) && field.isUsable()) {
                    lastModemNonZero = modemMsg.batteryPercent > 0;
                    min += Math.min(modemMsg.batteryPercent, field.batteryPercent);
                    count++;
                }
            }
        }
        if (count > 0) {
            min /= count;
        }
        // No matching pair, or an average truncated to 0, flags a missing com modem.
        if (min == 0) {
            this.noCommModem = true;
        } else {
            this.noCommModem = false;
        }
        // If the average is 0 but the last matched modem reported a non-zero percentage, the level
        // is raised to 25 so getLevel shows 1 instead of 0; noCommModem stays true in that case.
        this.level = ((min == 0 && lastModemNonZero) ? 25 : min);
        this.notifyListener();
    }

    private void onTelemetry(final ModemInfo modem) {
        // Example: 10 retries and a modem at 90 percent give (10 + 90) / 2 = 50.
        this.level = (CommLinkManager.getInstance().getCommLink().getRetryCount() + modem.batteryPercent) / 2;
        this.notifyListener();
    }

    private void notifyListener() {
        if (this.alarmListener != null) {
            this.alarmListener.onChanged();
        }
    }

    private void onMessage(final InterMsg message) {
        // While the comm link is connected, GsMessages do not feed the link timeout.
        if (CommLinkManager.getInstance().getCommLink().isConnected()) {
            return;
        }
        if (message instanceof GsMessage) {
            if (this.linkTimedOut) {
                this.linkTimedOut = false;
                this.notifyListener();
            }
            // Removing the callback before posting keeps only one pending timeout, so the flag is
            // set 5 seconds after the most recent message.
            this.handler.removeCallbacks(this.linkTimeoutTask);
            this.handler.postDelayed(this.linkTimeoutTask, 5000L);
        }
    }

    /**
     * Because the subscriptions are sticky, register also delivers the last posted event of each
     * type at once.
     */
    @Subscribe(sticky = true)
    public void onEvent(final ConnectionMonitor monitor) {
        if (monitor == null) {
            return;
        }
        this.onConnectionState(monitor);
    }

    @Subscribe(sticky = true)
    public void onEvent(final CtuModel ctuModel) {
        // Events for other CtuModel instances are ignored. When the link is connected and a GSM
        // modem exists, telemetry sets the level; otherwise the level is recomputed from the modem
        // pairs.
        if (ctuModel == null || this.alarmSource != ctuModel) {
            return;
        }
        final ModemInfo modem = ctuModel.getGsmModem();
        if (modem != null && CommLinkManager.getInstance().getCommLink().isConnected()) {
            this.onTelemetry(modem);
            return;
        }
        this.recalculate(this.modemSource, this.alarmSource);
    }

    @Subscribe(sticky = true)
    public void onEvent(final LinkQualityTracker.StatsEvent statsEvent) {
        final ModemInfo modem = this.alarmSource.getGsmModem();
        if (modem != null && CommLinkManager.getInstance().getCommLink().isConnected()) {
            this.onTelemetry(modem);
        }
    }

    @Subscribe(sticky = true)
    public void onEvent(final LocationTracker locationTracker) {
        if (locationTracker == null || this.modemSource != locationTracker) {
            return;
        }
        this.recalculate(this.modemSource, this.alarmSource);
    }

    @Subscribe(sticky = true)
    public void onEvent(final SubsystemStates states) {
        if (states == null) {
            return;
        }
        // The listener is called only when the flag actually flips.
        if (this.stationAlert != states.hasNoCom()) {
            this.stationAlert = states.hasNoCom();
            this.notifyListener();
        }
    }

    @Subscribe(sticky = true)
    public void onEvent(final InterMsg msg) {
        this.onMessage(msg);
        // Any non-GsMessage, connected or not, clears the no-com timeout and restarts its 5-second
        // countdown.
        if (msg != null && !(msg instanceof GsMessage)) {
            if (this.noComTimedOut) {
                this.noComTimedOut = false;
                this.notifyListener();
            }
            this.handler.removeCallbacks(this.noComTimeoutTask);
            this.handler.postDelayed(this.noComTimeoutTask, 5000L);
        }
    }

    @Subscribe(sticky = true)
    public void onEvent(final CommLink.ConnectionStateEvent event) {
        // Connecting clears the link timeout and the missing-modem flag and cancels the pending
        // timer; disconnecting starts the 5-second countdown.
        if (CommLinkManager.getInstance().getCommLink().isConnected()) {
            this.linkTimedOut = false;
            this.noCommModem = false;
            this.handler.removeCallbacks(this.linkTimeoutTask);
            this.notifyListener();
        } else {
            this.handler.postDelayed(this.linkTimeoutTask, 5000L);
        }
    }

    /**
     * Above 75 gives 4, above 50 gives 3, above 25 gives 2, above 4 gives 1, and anything else
     * gives 0; 50 itself gives 2.
     */
    private int levelForPercent(final int n) {
        if (n > 75) {
            return 4;
        }
        if (n > 50) {
            return 3;
        }
        if (n > 25) {
            return 2;
        }
        if (n > 4) {
            return 1;
        }
        return 0;
    }

    interface LinkListener {
        void onChanged();
    }
}
