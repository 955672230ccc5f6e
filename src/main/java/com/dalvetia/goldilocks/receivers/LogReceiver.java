/*
 * Writes a periodic connection status entry to the app log, driven by a one-shot exact alarm that
 * each onReceive re-arms three seconds ahead, so logging continues only while alarmActive stays
 * true. Each tick builds one text line about the active network. For mobile it records operator,
 * roaming and the first cell's signal values, partly taken from the SignalStrength that
 * SignalStrengthListener last stored; for Wi-Fi it records SSID and signal level. Any exception on
 * that path falls through to a fallback entry built from the Wi-Fi and mobile data state. The
 * static tickCount spaces out battery logging and the missing-permission message.
 */
package com.dalvetia.goldilocks.receivers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.helpers.LocationHelper;
import com.dalvetia.goldilocks.logging.LogManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class LogReceiver extends BroadcastReceiver {

    /**
     * Static, so the count carries across receiver instances in the process. It starts at 0, so
     * the first tick logs the battery level and, without permission, the permission message.
     */
    static int tickCount;
    /**
     * Static and shared: cancelAlarm on any instance stops the re-arming at the end of every later
     * onReceive, and scheduleAlarm sets it back to true.
     */
    static boolean alarmActive=true;

    /**
     * The alarm's PendingIntent names this class explicitly, so the system creates instances
     * through this public no-argument constructor.
     */
    public  LogReceiver() {

    }



    /**
     * One-shot battery reader: it logs the level from the battery intent and then unregisters
     * itself, so each registration produces one entry. The level defaults to 0 when the extra is
     * missing.
     */
    private BroadcastReceiver batteryReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            LogManager.getInstance().log("LogReceiver", LogManager.LogCategory.BATTERY, level+"%");
            GoldilocksApplication.getAppContext().unregisterReceiver(this);

        }
    };


    @SuppressLint("MissingPermission")
    @Override
    public void onReceive(Context context, Intent intent) {
        // This method is called when the BroadcastReceiver is receiving
        //an Intent broadcast.


        if (tickCount%10==0){
            // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state
            // without waiting for a change. With a 3 s alarm, tickCount%10 gives roughly one
            // battery entry every 30 seconds, on ticks 0, 10, 20 and so on.
            GoldilocksApplication.getAppContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        //let's catch it if we have a phone sim/network problem...
        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            NetworkInfo actNet;
            // Without coarse location the whole status block is skipped, and the else branch only
            // reports that.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                actNet = connMgr.getActiveNetworkInfo();
                // When no network is active, actNet is null and the first dereference here throws,
                // so the catch block below writes the "No connection" entry instead.
                String ordeContents = "Status " + actNet.getTypeName() + " [" + actNet.getSubtypeName() + "] ";

                ordeContents += actNet.getState().name();
                if (actNet.getTypeName().equals("MOBILE")) {
                    ordeContents += " to " + telephonyManager.getNetworkOperator() + " (" + telephonyManager.getNetworkOperatorName() + ")";
                    ordeContents += " - ";
                    ordeContents += actNet.isRoaming() ? "roaming" : "not roaming";

                    List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
                    if (cellInfoList != null && cellInfoList.size() > 0) {
                        // Only the first reported cell is described, and its concrete subclass
                        // decides which signal fields are read.
                        CellInfo cellInfo = cellInfoList.get(0);
                        if (cellInfo instanceof CellInfoGsm) {
                            // The bit error rate comes from the last SignalStrength stored by
                            // SignalStrengthListener, and is -1 until one has arrived.
                            ordeContents += " - GSM type connection: current signalstrength RSSI " + ((CellInfoGsm) cellInfo).getCellSignalStrength().getDbm() + "Dbm - bit error rate " + (SignalStrengthListener.signalStrength != null ? SignalStrengthListener.signalStrength.getGsmBitErrorRate() : -1);
                        } else if (cellInfo instanceof CellInfoCdma) {
                            //we'll get everything here!!!
                            CellSignalStrengthCdma cdmaCellSignalStrength = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                            ordeContents += " - CDMA type connection: current signalstrength RSSI " + cdmaCellSignalStrength.getDbm() +
                                    "Dbm - cdma ecio " + cdmaCellSignalStrength.getCdmaEcio() +
                                    " - evdo ecio " + cdmaCellSignalStrength.getEvdoEcio() +
                                    " - SNR " + cdmaCellSignalStrength.getEvdoSnr() + " - level " + cdmaCellSignalStrength.getLevel();
                        } else if (cellInfo instanceof CellInfoLte) {
                            //we'll get everything here!!!

                            CellSignalStrengthLte cellSignalStrengthLte = ((CellInfoLte) cellInfo).getCellSignalStrength();

                            // LTE values are read through reflection from the last known signal strength, -1 when unavailable
                            int RSRP = -1;
                            int RSRQ = -1;
                            int RSSNR = -1;
                            int CQI = -1;
                            if (SignalStrengthListener.signalStrength != null) {
                                // the first failing getter stops the lookup, values read so far are kept
                                try {
                                    // getMethods lists only public methods, including inherited
                                    // ones. Each matching name is invoked on the stored
                                    // SignalStrength and its result is cast to Integer. A failed
                                    // cast throws ClassCastException, which these catches do not
                                    // handle, so it reaches the outer catch and the fallback entry
                                    // replaces this one.
                                    Method[] methods = SignalStrength.class.getMethods();
                                    for (Method mthd : methods) {
                                        if (mthd.getName().equals("getLteRsrp"))
                                            RSRP = (Integer) (mthd.invoke(SignalStrengthListener.signalStrength));
                                        if (mthd.getName().equals("getLteRsrq"))
                                            RSRQ = (Integer) (mthd.invoke(SignalStrengthListener.signalStrength));
                                        if (mthd.getName().equals("getLteRssnr"))
                                            RSSNR = (Integer) (mthd.invoke(SignalStrengthListener.signalStrength));
                                        if (mthd.getName().equals("getLteCqi")) {
                                            int tempCQI = (Integer) (mthd.invoke(SignalStrengthListener.signalStrength));
                                            // Integer.MAX_VALUE means the CQI is unavailable
                                            CQI = (Integer.MAX_VALUE == tempCQI) ? -1 : tempCQI;
                                        }
                                    }
                                } catch (SecurityException e) {
                                    e.printStackTrace();
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Ecio and SNR here use the EVDO getters of the stored SignalStrength,
                            // or -1 when none is stored. The four reflected values stay -1 when
                            // their getter is absent or was not reached.
                            ordeContents += " - LTE type connection: current signalstrength RSSI " +
                                    cellSignalStrengthLte.getDbm() + "Dbm - Ecio " + (SignalStrengthListener.signalStrength != null ? SignalStrengthListener.signalStrength.getEvdoEcio() : -1) +
                                    " - SNR " + (SignalStrengthListener.signalStrength != null ? SignalStrengthListener.signalStrength.getEvdoSnr() : -1) +
                                    " - RSRP " + RSRP +
                                    " - RSRQ " + RSRQ +
                                    " - RSSNR " + RSSNR +
                                    " - CQI " + CQI;
                        } else if (cellInfo instanceof CellInfoWcdma) {
                            CellSignalStrengthWcdma wcdmaCellSignalStrength = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
                            ordeContents += " - WCDMA type connection: current signalstrength RSSI " +
                                    wcdmaCellSignalStrength.getDbm() + "Dbm - Ecio " + (SignalStrengthListener.signalStrength != null ? SignalStrengthListener.signalStrength.getEvdoEcio() : -1) +
                                    " - SNR " + (SignalStrengthListener.signalStrength != null ? SignalStrengthListener.signalStrength.getEvdoSnr() : -1);

                        } else {
                            ordeContents += " - unknown type of cell signal";
                        }

                        // Wi-Fi enabled state is appended only for mobile entries that found cell
                        // info; the no-cell branches below log without it.
                        WifiManager wifi = (WifiManager) context.getApplicationContext()
                                .getSystemService(Context.WIFI_SERVICE);
                        if (wifi.isWifiEnabled()) {
                            ordeContents += " - WIFI enabled";
                        } else {
                            ordeContents += " - WIFI disabled";
                        }
                        LogManager.getInstance().log("LogReceiver", LogManager.LogCategory.CONNECTIONSTATUS, ordeContents);


                    } else {
                        //for some reason we have no info about cell tower distance & rssi
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && !LocationHelper.isLocationEnabled(context)) {
                            LogManager.getInstance().log("LogReceiver", LogManager.LogCategory.CONNECTIONSTATUS, ordeContents + " - can't retrieve other cellular info because running on Android 8.1+ and location is disabled");
                        } else {
                            LogManager.getInstance().log("LogReceiver", LogManager.LogCategory.CONNECTIONSTATUS, ordeContents + " - there is no cellphone tower available!");

                        }
                    }
                } else if (actNet.getTypeName().equals("WIFI")) {
                    WifiInfo wifiInfo = null;
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo != null) {
                            ordeContents += " to " + wifiInfo.getSSID();
                            // calculateSignalLevel with 101 levels maps the RSSI onto 0 to 100, so
                            // the result reads directly as a percentage. An RSSI at or below the
                            // API's minimum gives 0, and one at or above its maximum gives 100.
                            int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 101);
                            ordeContents += " - Wifi strength " + level + "%" + " - RSSI " + wifiInfo.getRssi() + "Dbm";
                            // Nothing is logged on this tick if the WifiManager or its connection
                            // info is null.
                            LogManager.getInstance().log("LogReceiver", LogManager.LogCategory.CONNECTIONSTATUS, ordeContents);
                        }
                    }

                } else {
                    LogManager.getInstance().log("LogReceiver", LogManager.LogCategory.CONNECTIONSTATUS, ordeContents + " - unknown connection type " + actNet.getTypeName());
                }
            } else {
                // At one tick per 3 seconds, this message repeats about every 300 seconds.
                if(tickCount%100==0){//only log it once every 100 ticks
                    LogManager.getInstance().log("LogReceiver", LogManager.LogCategory.CONNECTIONSTATUS,"No permission granted to check for ACCESS_COARSE_LOCATION so we can't get communicationinfo");
                }

            }
        } catch (Exception exc) {
            // Fallback entry for any exception above, including a missing active network. It
            // records the Wi-Fi switch state, the mobile network state and the mobile data
            // setting.
            String ordeContents = "No connection";
            WifiManager wifi = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifi.isWifiEnabled()) {
                ordeContents += " - WIFI enabled";
            } else {
                ordeContents += " - WIFI disabled";
            }

            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info=null;
            if (cm!=null){
                // Looks up the mobile network by type rather than the active one; a null result is
                // written as NoExtraInfo.
                info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            }
            if (info != null) {
                ordeContents += " - mobile data state " + info.getState().name();
            } else {
                ordeContents += " - mobile data state NoExtraInfo";
            }
            boolean mobileDataEnabled = false;

            if(cm!=null) {
                Class cmClass = null;
                try {
                    cmClass = Class.forName("android.net.ConnectivityManager");
                    // getMobileDataEnabled is not part of the public ConnectivityManager API, so
                    // it is found by name and made accessible before it is invoked.
                    Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
                    method.setAccessible(true);
                    mobileDataEnabled = (Boolean) method.invoke(cm);
                } catch (Exception ex) {
                    // Some problem accessing the private API
                    mobileDataEnabled = true;
                    ex.printStackTrace();
                }
                // Because a failed lookup sets the flag to true, "enabled" may also mean the
                // setting could not be read.
                if (mobileDataEnabled) {
                    ordeContents += " - mobile data is enabled";
                } else {
                    ordeContents += " - mobile data is disabled";
                }
            }

            LogManager.getInstance().log("LogReceiver", LogManager.LogCategory.CONNECTIONSTATUS, ordeContents);
        }


        // Re-arming happens after the logging, even when the try block threw, so one failing tick
        // does not end the chain.
        if (this.alarmActive) {
            this.scheduleAlarm(context);
        }
        // Incremented last, so both modulo checks above see the number of ticks already completed.
        tickCount++;
    }

    /**
     * Arms a single exact alarm 3000 ms from now on the elapsed-realtime clock, which keeps
     * counting during sleep; the WAKEUP type wakes the device to deliver it.
     */
    public void scheduleAlarm(Context context) {
        // Construct an intent that will execute this receiver
        Intent intent = new Intent(context, LogReceiver.class);
        // Create a PendingIntent to be triggered when the alarm goes off
        final PendingIntent pIntent = PendingIntent.getBroadcast(context, 1119,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Setup the next alarm in 3 seconds
        long firstMillis = SystemClock.elapsedRealtime();
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // setExact fires once, and repetition comes only from onReceive calling this method again.
        // A later call with an equal PendingIntent replaces the pending alarm rather than adding a
        // second one.
        alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                firstMillis + 3000, pIntent);//every 3 seconds
        //it'll be in milliseconds as a long


        this.alarmActive = true;
    }



    /**
     * Clearing alarmActive stops later ticks from re-arming. The PendingIntent must match
     * scheduleAlarm's in request code and intent for cancel to remove the pending alarm.
     */
    public void cancelAlarm(Context context) {
        this.alarmActive = false;
        Intent intent = new Intent(context, LogReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 1119, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);

    }

}
