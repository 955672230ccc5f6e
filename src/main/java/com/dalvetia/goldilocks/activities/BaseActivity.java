/*
 * Base screen that, while in the foreground, listens for connectivity changes, signal strength and
 * EventBus events and keeps a log alarm scheduled. Everything registered in onResume is undone in
 * onPause, so the two must stay paired. Subclasses set logTag to label the lifecycle log lines.
 */
package com.dalvetia.goldilocks.activities;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.receivers.ConnectionChangeReceiver;
import com.dalvetia.goldilocks.receivers.LogReceiver;
import com.dalvetia.goldilocks.receivers.SignalStrengthListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BaseActivity extends AppCompatActivity {
    /**
     * Subclasses overwrite this in onCreate, before onResume first logs with it.
     */
    protected String logTag = "BaseActivity";
    ConnectionChangeReceiver connectivityReceiver = new ConnectionChangeReceiver();
    LogReceiver logReceiver = new LogReceiver();
    private SignalStrengthListener signalStrengthListener = null;

    private Toast toast = null;
    private String toastText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogManager.getInstance().log(logTag, LogManager.LogCategory.NONE, "Loading the activity");
        // Registering here and unregistering in onPause stops events once the activity leaves the
        // foreground. EventBus throws if the same subscriber is registered twice.
        EventBus.getDefault().register(this);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A new listener is made on each resume and kept in the field so onPause can detach that
        // same instance.
        signalStrengthListener = new SignalStrengthListener();
        phoneManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        logReceiver.scheduleAlarm(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        LogManager.getInstance().log(logTag, LogManager.LogCategory.NONE, "Pausing the activity");

        // Each call mirrors one in onResume. unregisterReceiver throws if the receiver is not
        // registered.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(connectivityReceiver);
        // The null check and reset keep the telephony listener from being detached twice.
        if (signalStrengthListener != null) {
            TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            phoneManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_NONE);
            signalStrengthListener = null;
        }
        logReceiver.cancelAlarm(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        LogManager.getInstance().log(logTag,LogManager.LogCategory.UI,"Back pressed");
    }

    public String getToastText() {
        return toastText;
    }

    public void setToastText(String toastText) {
        this.toastText = toastText;
    }

    public Toast getToast() {
        return toast;
    }

    public void setToast(Toast toast) {
        this.toast = toast;
    }

    @Subscribe
    public void onEvent(BusEvent event) {

    }

    class BusEvent {

    }
}
