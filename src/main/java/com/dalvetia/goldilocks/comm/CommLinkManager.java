package com.dalvetia.goldilocks.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.comm.CommProfile.Encoding;
import com.dalvetia.goldilocks.comm.CommProfile.ProfileType;
import com.dalvetia.goldilocks.models.msg.DropMsg;
import com.dalvetia.goldilocks.models.msg.InterMsg;

/**
 * Manage the communication link.
 * This is a singleton, with lifecycle management
 */

public class CommLinkManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    //CommLink management
    private static CommLinkManager instance = null;
    private PictureUdpLink pictureLink = new PictureUdpLink();

    //preferences
    private WifiManager wifiManager;
    private Handler handler;
    private CommLink commLink;
    private int refCount;
    private final ConnectionMonitor wifiLockHolder = new ConnectionMonitor();

    /**
     * Lazily created without synchronization, so it must be called from one thread.
     */
    public static CommLinkManager getInstance() {

        if (instance == null) {
            instance = new CommLinkManager();
        }
        return instance;
    }

    /**
     * Initialize communication
     */
    private CommLinkManager() {


        //keep the access to the wifi
        wifiManager = (WifiManager) GoldilocksApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // new Handler() binds to the calling thread's Looper, so the first getInstance() must run
        // on a Looper thread.
        handler = new Handler();

        //create the link without starting - just leave it ready

        commLink = createLink();
    }

    private static Resources getResources() {
        return GoldilocksApplication.getAppContext().getResources();
    }

    /**
     * Called for every preference key, including unrelated ones.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String keyChanged) {

        //interpret the profile
        ProfileType profile = getProfile();

        //ensure the connected value is always refreshed
        commLink.setConnected(profile == ProfileType.MOBILE);

        //override the IP for the case
        if (keyChanged.equals("pref_key_comm_profile")) {
            // A profile change may switch transport or codec, so the link is rebuilt rather than
            // patched.
            rebuildLink();
        } else if (keyChanged.equals("pref_key_3g_ip") && profile == ProfileType.MOBILE) {
            // An IP key is applied only when it belongs to the active profile.
            applyIp(sharedPreferences.getString(keyChanged, CommProfile.serverIp(getResources(), R.string.comm_3g_server_ip)));
        } else if (keyChanged.equals("pref_key_ip") && profile == ProfileType.CUSTOM) {
            applyIp(sharedPreferences.getString(keyChanged, CommProfile.serverIp(getResources(), R.string.comm_wifi_server_ip)));
        } else if (keyChanged.equals("pref_key_port") && profile == ProfileType.CUSTOM) {
            applyPort(sharedPreferences.getInt("pref_key_port", getResources().getInteger(R.integer.comm_wifi_port)));
        } else if (keyChanged.equals("pref_key_use_tcp") && profile == ProfileType.CUSTOM) {
            rebuildLink();
        } else if (keyChanged.equals("pref_key_use_drop") && profile == ProfileType.CUSTOM) {
            // Encoder and decoder come from the same choice, so they stay paired. They are swapped
            // on the live link without a restart.
            boolean chooseDrop = Encoding.DROP == Encoding.fromPreferences(sharedPreferences, "pref_key_use_drop", getResources());
            commLink.setEncoder(chooseDrop ? DropMsg.getEncoder() : InterMsg.getEncoder());
            commLink.setDecoder(chooseDrop ? DropMsg.getDecoder() : InterMsg.getDecoder());
        }

    }

    /**
     * @return the connection that can be used for the communication
     */
    public CommLink getCommLink() {
        return commLink;
    }


    /**
     * manage the lifecycle of the CommLink
     */
    public void acquire() {

        //start the new link if it differs
        ++refCount;


        // refCount counts acquire calls. start() does nothing if the link is already started, and
        // it cancels a stop scheduled by release.
        if (needsRebuild()) {
            rebuildLink();
        } else {
            commLink.start();
        }

        //start the picture
        pictureLink.start();

        //hook on the prefs and start the connection monitor
        if (refCount == 1) {
            // The listener and the wifi monitor are hooked only for the first reference; release
            // removes them when the count reaches zero.
            PreferenceManager.getDefaultSharedPreferences(GoldilocksApplication.getAppContext()).registerOnSharedPreferenceChangeListener(this);
            wifiLockHolder.start(true, GoldilocksApplication.getAppContext());
        }
    }

    /**
     * report the current statistics
     */
    public void reportPictureCounts() {
        pictureLink.reportCounts();
    }

    /**
     * release a reference; the links are stopped when none is left
     */
    public void release() {

        // An extra release is clamped to zero, and it unregisters and schedules the stop again.
        --refCount;
        if (refCount <= 0) {
            refCount = 0;

            //release the hook
            PreferenceManager.getDefaultSharedPreferences(GoldilocksApplication.getAppContext()).unregisterOnSharedPreferenceChangeListener(this);

            //release the link: just schedule the termination of this link
            commLink.scheduleStop();
            pictureLink.stop();
            wifiLockHolder.stop();
        }
    }

    /**
     * set the mobile connection IP address to the link
     */
    public void setMobileIp(String address) {

        // The listener registered in acquire reacts to these writes and rebuilds or updates the
        // link.
        PreferenceManager.getDefaultSharedPreferences(GoldilocksApplication.getAppContext()).edit().putInt("pref_key_comm_profile", ProfileType.MOBILE.value).putString("pref_key_3g_ip", address).apply();
    }

    /**
     * choose WIFI profile
     */
    public void setWifiProfile() {
        PreferenceManager.getDefaultSharedPreferences(GoldilocksApplication.getAppContext()).edit().putInt("pref_key_comm_profile", ProfileType.WIFI.value).apply();
    }


    /**
     * choose the custom profile
     */
    public void setCustomProfile() {
        PreferenceManager.getDefaultSharedPreferences(GoldilocksApplication.getAppContext()).edit().putInt("pref_key_comm_profile", ProfileType.CUSTOM.value).apply();
    }

    /**
     * @return the current profile as choose by the user
     */
    public ProfileType getProfile() {
        return CommProfile.ProfileType.fromPreferences(PreferenceManager.getDefaultSharedPreferences(GoldilocksApplication.getAppContext()), "pref_key_comm_profile");
    }

    /**
     * @return true if the link does not match the preferences
     */
    private boolean needsRebuild() {

        //retrieve preference object
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GoldilocksApplication.getAppContext());
        // WIFI is assumed when no profile is stored.
        ProfileType type = ProfileType.fromInt(pref.getInt("pref_key_comm_profile", ProfileType.WIFI.value));

        //check if match
        CommProfile profile = CommProfile.create(type, pref, getResources());
        return profile == null || profile.differsFrom(commLink);
    }

    /**
     * create the link based on the connection profile
     */
    private CommLink createLink() {

        //use preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GoldilocksApplication.getAppContext());
        // -1 marks that no profile is stored; the profile created is then saved so later reads
        // find it.
        int type = prefs.getInt("pref_key_comm_profile", -1);
        CommProfile profile = CommProfile.create(ProfileType.fromInt(type), prefs, getResources());

        //setup the preference
        if (type == -1) {
            profile.save(prefs);
        }

        return profile.createLink(false);
    }

    /**
     * change the host ip of the link.
     * This does not rebuild it.
     */
    private void applyIp(String ip) {
        // stop is immediate, so the next start recreates the thread and the new host is resolved
        // on connect.
        commLink.stop();
        commLink.setHost(ip);
        commLink.start();
    }

    /**
     * change the host port of the link.
     * This does not rebuild it.
     */
    private void applyPort(int port) {
        commLink.stop();
        commLink.setPort(port);
        commLink.start();
    }

    /**
     * rebuild the link for change of connection scheme
     */
    private void rebuildLink() {

        //need to rebuild the link <= protocol or connection expect changed
        wifiLockHolder.reset();
        // The old link is stopped before it is replaced, so it unregisters from the EventBus and
        // no queued message is sent twice.
        commLink.stop();
        this.commLink = createLink();
        commLink.start();
    }
}
