/*
 * Keeps the most recent SignalStrength reported by telephony in a static field, which LogReceiver
 * reads for bit error rate and LTE values.
 */
package com.dalvetia.goldilocks.receivers;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

public class SignalStrengthListener extends PhoneStateListener {

    public static SignalStrength signalStrength;
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);

        this.signalStrength=signalStrength;


    }
}
