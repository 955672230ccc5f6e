/*
 * Describes one communication setup (host, ports, TCP or UDP, a message encoder and decoder, and
 * an enabled flag) and turns it into a configured CommLink. Instances come only from create, which
 * picks one of three builders. Wi-Fi reads everything from app resources, mobile combines a stored
 * host and a persisted drop id with resource ports, and custom reads user preferences with the
 * Wi-Fi resources as defaults. differsFrom compares an existing link against the profile field by
 * field, and createLink builds a new one. save writes the fields back under the same keys that
 * createCustom reads.
 */
package com.dalvetia.goldilocks.comm;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.models.msg.AbstractMsg;
import com.dalvetia.goldilocks.models.msg.DropMsg;
import com.dalvetia.goldilocks.models.msg.InterMsg;

import java.util.Objects;

public class CommProfile {

    private ProfileType profileType;
    private String host;
    private int port;
    /**
     * Passed to UdpCommLink as its destination port and ignored for TCP. The first constructor
     * copies port into it, so only the second constructor (used by createMobile) can give it a
     * different value.
     */
    private int listenPort;
    private Protocol protocol;
    private Encoding encoding;

    /**
     * Encoder and decoder installed on every link from createLink and compared by differsFrom.
     */
    private AbstractMsg.PayloadCodec msgType;
    private AbstractMsg.MsgParser msgEncoding;

    /**
     * Not written by save and not compared by differsFrom; createLink alone reads it.
     */
    private boolean enabled;

    /**
     * Chooses the codec pair from encoding: INTER_MESSAGE gets the InterMsg encoder and decoder,
     * and DROP gets the shared DropMsg pair.
     */
    private CommProfile(ProfileType profileType, String host, int port, Protocol protocol,
                        Encoding encoding, boolean enabled) {
        this.profileType = profileType;
        this.host = host;
        this.port = port;
        listenPort = port;
        this.protocol = protocol;
        this.encoding = encoding;
        if (this.encoding == Encoding.INTER_MESSAGE) {
            msgType = InterMsg.getEncoder();
            msgEncoding = InterMsg.getDecoder();
        } else {
            msgType = DropMsg.getEncoder();
            msgEncoding = DropMsg.getDecoder();
        }
        this.enabled = enabled;
    }

    /**
     * Takes the codecs as passed, independent of the encoding field; createMobile needs this to
     * install an encoder built around its drop id.
     */
    private CommProfile(ProfileType profileType, String host, int port, int listenPort,
                        Protocol protocol, Encoding encoding,
                        AbstractMsg.PayloadCodec msgType, AbstractMsg.MsgParser msgEncoding,
                        boolean enabled) {
        this.profileType = profileType;
        this.host = host;
        this.port = port;
        this.listenPort = listenPort;
        this.protocol = protocol;
        this.encoding = encoding;
        this.msgType = msgType;
        this.msgEncoding = msgEncoding;
        this.enabled = enabled;
    }

    /**
     * Every value other than MOBILE or CUSTOM, WIFI included, goes to createWifi, which ignores
     * preferences. A null profile makes the enum switch throw a NullPointerException.
     */
    public static CommProfile create(ProfileType profile, SharedPreferences preferences, Resources res) {
        CommProfile ret = null;
        switch (profile) {
            case MOBILE:
                ret = createMobile(preferences, res);
                break;
            case CUSTOM:
                ret = createCustom(preferences, res);
                break;
            case WIFI:
            default:
                ret = createWifi(res);
                break;
        }

        return ret;
    }

    /**
     * Built entirely from resources and enabled; only the host can change, through the system
     * property that serverIp checks.
     */
    private static CommProfile createWifi(Resources res) {
        return new CommProfile(
                ProfileType.WIFI,
                serverIp(res, R.string.comm_wifi_server_ip),
                res.getInteger(R.integer.comm_wifi_port),
                Protocol.fromResources(res, R.bool.comm_wifi_protocol_TCP),
                Encoding.fromResources(res, R.bool.comm_wifi_encoding_DroP),
                true);
    }

    /**
     * The fixed drone or station address a resource gives; the goldilocks.link.ip system property,
     * when set, takes its place, so runs and tests point the link at this machine.
     */
    static String serverIp(Resources res, int id) {
        return System.getProperty("goldilocks.link.ip", res.getString(id));
    }

    /**
     * The resource integer comm_3g_port_listen becomes port and comm_3g_port_dest becomes
     * listenPort. For a UDP link, port is the local bind port and listenPort the destination.
     */
    private static CommProfile createMobile(SharedPreferences preferences, Resources res) {
        final String host = preferences.getString("pref_key_3g_ip", serverIp(res, R.string.comm_3g_server_ip));

        // Zero means no id has been stored yet. A new id from DropMsg.newDropId is saved with
        // apply, which writes asynchronously, and later calls reuse it.
        long dropId = preferences.getLong("pref_key_drop_id", 0);
        if (dropId == 0) {
            dropId = DropMsg.newDropId();
            preferences.edit().putLong("pref_key_drop_id", dropId).apply();
        }

        // Uses an encoder bound to the drop id instead of the shared DropMsg encoder, but keeps
        // the shared decoder.
        return new CommProfile(
                ProfileType.MOBILE,
                host,
                res.getInteger(R.integer.comm_3g_port_listen),
                res.getInteger(R.integer.comm_3g_port_dest),
                Protocol.fromResources(res, R.bool.comm_3g_protocol_TCP),
                Encoding.fromResources(res, R.bool.comm_3g_encoding_DroP),
                new DropMsg.DropMsgEncoder(dropId),
                DropMsg.getDecoder(),
                false
        );
    }

    /**
     * Reads the keys that save writes. Each missing key falls back to the Wi-Fi resource value, so
     * with nothing stored the result has the same host, port, protocol and encoding as createWifi.
     */
    private static CommProfile createCustom(SharedPreferences preferences, Resources res) {
        final String ip = preferences.getString("pref_key_ip", serverIp(res, R.string.comm_wifi_server_ip));
        final int port = preferences.getInt("pref_key_port", res.getInteger(R.integer.comm_wifi_port));
        final Protocol protocol = Protocol.fromPreferences(preferences, "pref_key_use_tcp", res);
        final Encoding encoding = Encoding.fromPreferences(preferences, "pref_key_use_drop", res);
        return new CommProfile(
          ProfileType.CUSTOM,
          ip,
          port,
          protocol,
          encoding,
          true
       );
    }

    /**
     * Checks null link, host, port, link class, encoder and decoder in that order, and returns
     * true at the first mismatch. listenPort and enabled are not compared, so a link that differs
     * only in those counts as matching.
     */
    public boolean differsFrom(CommLink link) {
        if (link == null) {
            return true;
        }

        if (!link.isHost(host)) {
            return true;
        }

        if (link.getPort() != port) {
            return true;
        }

        switch (protocol) {
            case TCP:
                if (!(link instanceof TcpLink)) {
                    return true;
                }
                break;
            case UDP:
                if (!(link instanceof UdpCommLink)) {
                    return true;
                }
                break;
        }

        if (!Objects.equals(msgType, link.getEncoder())) {
            return true;
        }

        if (!Objects.equals(msgEncoding, link.getDecoder())) {
            return true;
        }

        return false;
    }

    /**
     * A TCP link gets only host and port; a UDP link also gets listenPort as its destination.
     */
    public CommLink createLink(boolean verbose) {
        CommLink link;
        if (protocol == Protocol.TCP) {
            link = new TcpLink(host, port);
        } else {
            link = new UdpCommLink(host, port, listenPort);
        }

        link.setVerbose(verbose);
        link.setEncoder(msgType);
        link.setDecoder(msgEncoding);

        // Mobile links start out as connected.
        link.setConnected(profileType == ProfileType.MOBILE);
        // Only the mobile profile is created disabled: it reaches the drone without a ground
        // station, so there is no station to bind the SAF to.
        link.setSafBindingSkipped(!enabled);

        return link;
    }

    /**
     * Stores the profile type plus the custom-profile keys. Saving a Wi-Fi profile therefore makes
     * a later createCustom rebuild the same host, port, protocol and encoding. listenPort, codecs
     * and enabled are not stored.
     */
    public void save(SharedPreferences preferences) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("pref_key_comm_profile", profileType.value);
        editor.putString("pref_key_ip", host);
        editor.putInt("pref_key_port", port);
        editor.putBoolean("pref_key_use_tcp", protocol.value);
        editor.putBoolean("pref_key_use_drop", encoding.value);
        editor.apply();
    }

    /**
     * value is the integer saved under pref_key_comm_profile; stringRes is the label shown for the
     * entry.
     */
    public enum ProfileType {
        CUSTOM(0, R.string.comm_custom_entry),
        WIFI(1, R.string.comm_wifi_entry),
        MOBILE(2, R.string.comm_3g_entry);

        public final int value;
        public final int stringRes;

        ProfileType(int val, int res) {
            value = val;
            stringRes = res;
        }

        /**
         * Any unmatched number, for example 7, falls back to WIFI.
         */
        public static ProfileType fromInt(int value) {
            for (ProfileType profile : ProfileType.values()) {
                if (profile.value == value) {
                    return profile;
                }
            }

            return WIFI;
        }

        /**
         * A missing key reads as WIFI.value (1), which resolves to WIFI.
         */
        public static ProfileType fromPreferences(SharedPreferences preferences, String key) {
            return fromInt(preferences.getInt(key, WIFI.value));
        }

        /**
         * Compares the text with the localized Wi-Fi and 3G labels; any other text falls to
         * CUSTOM, unlike fromInt, whose fallback is WIFI.
         */
        public static ProfileType fromString(CharSequence str, Resources res) {
            if (res.getString(R.string.comm_wifi_entry).contentEquals(str)) {
                return WIFI;
            }

            if (res.getString(R.string.comm_3g_entry).contentEquals(str)) {
                return MOBILE;
            }

            return CUSTOM;
        }

        @Override
        public String toString() {
            // Returns the localized label through the application context, not the constant name.
            return GoldilocksApplication.getAppContext().getString(stringRes);
        }
    }

    public enum Protocol {
        TCP(true),
        UDP(false);

        /**
         * Stored under pref_key_use_tcp: true means TCP, false means UDP.
         */
        public final boolean value;

        Protocol(boolean val) {
            value = val;
        }

        public static Protocol fromBoolean(boolean use_tcp) {
            return use_tcp ? TCP : UDP;
        }

        public static Protocol fromResources(Resources res, int stringRes) {
            return fromBoolean(res.getBoolean(stringRes));
        }

        public static Protocol fromPreferences(SharedPreferences preferences, String key, Resources res) {
            // A missing key takes the Wi-Fi protocol resource as default.
            boolean val = preferences.getBoolean(key, res.getBoolean(R.bool.comm_wifi_protocol_TCP));
            return fromBoolean(val);
        }
    }

    public enum Encoding {
        DROP(true),
        INTER_MESSAGE(false);

        /**
         * Stored under pref_key_use_drop: true means DROP, false means INTER_MESSAGE.
         */
        public final boolean value;

        Encoding(boolean val) {
            value = val;
        }

        public static Encoding fromBoolean(boolean use_drop) {
            return use_drop ? DROP : INTER_MESSAGE;
        }

        public static Encoding fromResources(Resources res, int stringRes) {
            return fromBoolean(res.getBoolean(stringRes));
        }

        public static Encoding fromPreferences(SharedPreferences preferences, String key, Resources res) {
            // A missing key takes the Wi-Fi encoding resource as default.
            boolean val = preferences.getBoolean(key, res.getBoolean(R.bool.comm_wifi_encoding_DroP));
            return fromBoolean(val);
        }
    }
}
