/*
 * Tracks whether the remote side is being heard, as a ConnectionState. Every AbstractMsg posted on
 * the default EventBus marks the state CONNECTED and restarts a timeout on the handler. If the
 * timeout fires first, CONNECTED or UNKNOWN drops to NO_APP_CONNECTION. With network monitoring
 * on, connectivity broadcasts move the state to NO_IP_CONNECTION on loss and to NO_APP_CONNECTION
 * on recovery. Each change is logged, and the monitor itself is posted as an event so listeners
 * can read getState.
 */
package com.dalvetia.goldilocks.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.msg.AbstractMsg;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ConnectionMonitor {
    /**
     * With 4500, a link counts as silent once 4.5 s pass without any message.
     */
    private long timeoutMs = 4500;
    private ConnectionState state = ConnectionState.UNKNOWN;
    private TimeoutTask timeoutTask;
    private ConnectivityManager connectivityManager;
    private ConnectivityReceiver receiver;
    private boolean started = false;

    ConnectionMonitor() {
    }

    /**
     * A second start while started returns at once. Without monitorNetwork or a context, the state
     * changes only through messages and timeouts.
     */
    public void start(boolean monitorNetwork, Context context) {
        if (started)
            return;

        // Bind to the eventBus.
        EventBus.getDefault().register(this);

        // Start the timeout handler
        scheduleTimeout();

        // If requested, set up network monitoring.
        if (monitorNetwork && context != null) {
            // Set up the connectivity manager
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }

            // Register for changes in network status.
            if (receiver == null) {
                // The receiver registers itself with the context in its constructor.
                receiver = new ConnectivityReceiver(context, this);
            }

            // Read initial network state.
            checkConnectivity();
        }

        started = true;
    }

    /**
     * No active network, or one that is not connected, counts as disconnected. If this changes the
     * state, updateState cancels the timeout that start just scheduled.
     */
    private void checkConnectivity() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        updateState(info == null || !info.isConnected());
    }

    /**
     * The state is left as it was, so getState after stop returns the last known value.
     */
    public void stop() {
        if (!started)
            return;

        if (receiver != null) {
            receiver.unregister();
            receiver = null;
        }

        connectivityManager = null;

        EventBus.getDefault().unregister(this);
        cancelTimeout();

        started = false;
    }

    /**
     * Sets UNKNOWN without notifying anyone. Only when monitoring is on can the recheck move the
     * state on and notify; otherwise it stays UNKNOWN until a message or a pending timeout.
     */
    void reset() {
        if (!started)
            return;

        state = ConnectionState.UNKNOWN;
        if (connectivityManager != null)
            checkConnectivity();
    }

    /**
     * Listeners are notified only on entering CONNECTED. scheduleTimeout does nothing while a task
     * is pending, so without the cancel first the deadline would not move forward.
     */
    @Subscribe
    public void onEvent(AbstractMsg msg) {
        if (msg == null) {
            return;
        }

        if (state != ConnectionState.CONNECTED) {
            state = ConnectionState.CONNECTED;
            notifyStatus();
        }

        cancelTimeout();
        scheduleTimeout();
    }

    private void notifyStatus() {
        LogManager.getInstance().log("ConnectionMonitor", LogManager.LogCategory.SERVER, "Status -> " + state);
        // Posts the monitor itself rather than the state.
        EventBusHelper.post(this);
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    /**
     * Keeps at most one pending timeout task.
     */
    private void scheduleTimeout() {
        if (timeoutTask == null) {
            timeoutTask = new TimeoutTask();
            handler.postDelayed(timeoutTask, timeoutMs);
        }
    }

    /**
     * Clears the task so the next message can schedule a new one. No new timeout is scheduled
     * here, and NO_IP_CONNECTION or NO_APP_CONNECTION stay as they are.
     */
    private void onTimeout() {
        cancelTimeout();

        if (state == ConnectionState.CONNECTED || state == ConnectionState.UNKNOWN) {
            state = ConnectionState.NO_APP_CONNECTION;
            notifyStatus();
        }
    }

    public ConnectionState getState() {
        return state;
    }

    /**
     * A loss moves any other state to NO_IP_CONNECTION. A recovery moves only NO_IP_CONNECTION or
     * UNKNOWN to NO_APP_CONNECTION, so CONNECTED survives a recovery broadcast. A change cancels
     * the timeout.
     */
    private void updateState(boolean disconnected) {
        ConnectionState new_state = state;
        if (disconnected && new_state != ConnectionState.NO_IP_CONNECTION) {
            new_state = ConnectionState.NO_IP_CONNECTION;
        } else if (!disconnected && (state == ConnectionState.NO_IP_CONNECTION || state == ConnectionState.UNKNOWN)) {
            new_state = ConnectionState.NO_APP_CONNECTION;
        }

        if (new_state != state) {
            state = new_state;
            cancelTimeout();
            notifyStatus();
        }
    }

    /**
     * Handler() binds to the Looper of the thread that builds the monitor, so timeouts run on that
     * thread, and that thread needs a Looper.
     */
    private final Handler handler = new Handler();

    private class TimeoutTask implements Runnable {
        @Override
        public void run() {
            onTimeout();
        }
    }

    public enum ConnectionState {
        UNKNOWN,
        NO_IP_CONNECTION,
        NO_APP_CONNECTION,
        CONNECTED
    }

    private static class ConnectivityReceiver extends BroadcastReceiver {
        private Context context;
        private ConnectionMonitor monitor;

        public ConnectivityReceiver(Context context, ConnectionMonitor monitor) {
            this.context = context;
            this.monitor = monitor;
            this.context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        public void unregister() {
            context.unregisterReceiver(this);
            // Clearing monitor makes any broadcast delivered after unregistering a no-op.
            monitor = null;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            // A null action is not rejected and is handled like a connectivity change.
            if (act != null && !act.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return;
            }

            if (monitor != null) {
                // An absent extra reads as false and is treated as connected.
                boolean no_connection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                monitor.updateState(no_connection);
            }
        }
    }
}
