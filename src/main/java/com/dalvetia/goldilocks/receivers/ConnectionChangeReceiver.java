package com.dalvetia.goldilocks.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.helpers.FlightSession;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.maintenance.StationRepository;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    //tracks network type & name changes and reacts to LINK network ssid changes

    //to know when we already had an update...
    private static int lastNetworkType;
    private static String lastNetworkName = "";
    /**
     * 9999 means "nothing recorded". getNetworkId2 and getNetworkName map it to -1 and "".
     */
    private static int lastNetworkId = 9999;
    private static String lastSsid = "";

    public ConnectionChangeReceiver(){
        super();
        // Seeds the last id and quote-stripped SSID from the current wifi connection. This way,
        // staying on the same LINK network after construction does not count as an SSID change.
        WifiManager wifi = (WifiManager) GoldilocksApplication.getAppContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifi!=null){
            WifiInfo info = wifi.getConnectionInfo();
            lastNetworkId=info.getNetworkId();
            lastSsid=info.getSSID().replaceAll("\"", "");

        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //we have a little logic to figure out from the network type what's supposed to be the network name
        //let's also get the network id
        //only "LINK" starting ssids without the _M tag are handled as LINK networks

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (cm!=null && wifi!=null) {
            NetworkInfo info = cm.getActiveNetworkInfo();

            // These defaults stand for "no active network", so losing the network also counts as a
            // change.
            int networkType = 9999;
            String networkName = "";

            if (info != null) {
                networkType = info.getType();
                if (info.getTypeName().equals("MOBILE")){
                    TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telMgr!=null){
                        networkName=telMgr.getNetworkOperatorName();
                    }
                } else if(info.getTypeName().equals("WIFI")){
                    // The SSID is stored with its quotes. getNetworkName strips them on read.
                    networkName = wifi.getConnectionInfo().getSSID();
                }


            }
            // The wifi id is refreshed on every broadcast, even when nothing else changed.
            lastNetworkId = wifi.getConnectionInfo().getNetworkId();
            // Repeated broadcasts for the same type and name are ignored. info may be null here
            // and is still logged and posted.
            if (networkType != lastNetworkType || !networkName.equals(lastNetworkName)) {
                LogManager.getInstance().logNetworkStatus(context, "ConnectionChangeReceiver", info);

                lastNetworkType = networkType;
                lastNetworkName = networkName;

                EventBusHelper.post(new NetworkInfoEvent(info));


                updateLinkNetwork(info, context, wifi);
            }

        }
    }

    /**
     * Runs only after a type or name change. Log retrieval happens on every such change while on a
     * LINK network, whether or not the SSID itself changed.
     */
    private void updateLinkNetwork(NetworkInfo info, Context context, WifiManager wifi){
        //whenever the network status changes we call this function to check if it's LINK network
        //if so we want to check if the actual ssid changed, to set it if so
        //we also want to get all logs that can be gotten until they're all there
        if (info==null)return;

        String ssid;
        ssid = wifi.getConnectionInfo().getSSID();
        if (ssid==null)return;
        ssid = ssid.replaceAll("\"","");
        if (!ssid.startsWith("LINK") || ssid.endsWith("_M"))return;
        if (!ssid.equals(lastSsid)){
            lastSsid=ssid;

            EventBusHelper.post(new SsidChangedEvent());
        }

        // Must not return null, because equals is called on the result. An empty name means no
        // flight is initiated, so no bootcount is saved.
        String flightName=FlightSession.getInitiatedFlight(context);
        StationRepository stationRepository = new StationRepository(context);
        //retrieveUndownloadedLogs downloads everything that's missed so far
        stationRepository.retrieveUndownloadedLogs(flightName);
        if (!flightName.equals("")){
            stationRepository.saveCurrentBootcount(flightName);//logs up until now are there, so we can compare missing logs until then
        }
    }

    public static class NetworkInfoEvent {
        /** The status. */
        public final NetworkInfo networkInfo;
        /**
         * Creates a new network info event.
         *
         * @param networkInfo the new network
         */
        NetworkInfoEvent(NetworkInfo networkInfo) {
            this.networkInfo = networkInfo;
        }

    }

    public static class SsidChangedEvent{//posted when the LINK network ssid changes
        SsidChangedEvent() {}
    }

    /**
     * Null maps to the 9999 sentinel, so getNetworkName returns "". The stored name is left alone,
     * so the next onReceive compares against it.
     */
    public static void setNetworkType(NetworkInfo networkInfo){
        if (networkInfo==null){
            lastNetworkType=9999;
        }else{
            lastNetworkType=networkInfo.getType();
        }
    }

    public static String getNetworkName(){
        if (9999==lastNetworkType)return "";
        else{
            return lastNetworkName.replaceAll("\"","");
        }
    }

    /**
     * Returns -1 when no id has been recorded. WifiInfo also reports -1 when not connected.
     */
    public static int getNetworkId2(){
        return (lastNetworkId==9999)?-1:lastNetworkId;
    }
}
