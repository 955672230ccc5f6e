/*
 * Answers two connectivity questions: whether the active network is a connected Wi-Fi network, and
 * whether a host accepts a TCP connection. The reachability check resolves the host name, takes
 * the first address returned, and makes one connection attempt with a 500 ms timeout. An
 * unresolvable host, an out-of-range port or any I/O error gives false rather than an exception.
 */
package com.dalvetia.goldilocks.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class NetworkChecker {

    private ConnectivityManager connectivityManager;

    public NetworkChecker(Context context) {
        // The application context is used, so a held NetworkChecker does not keep the passed
        // Activity alive.
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
    }

    public boolean isWifiConnected() {
        // getActiveNetworkInfo returns null when no network is active, and isWifi treats that as
        // not connected.
        return isWifi(connectivityManager.getActiveNetworkInfo());
    }

    public static boolean isWifi(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected();
    }

    public boolean isHostReachable(String host) {
        // Opens a TCP connection to port 80.
        return isHostReachable(host, 80);
    }

    /**
     * Resolves the host and opens a TCP connection to the port. This is blocking network I/O,
     * which Android refuses on the main thread.
     */
    public boolean isHostReachable(String host, int port) {
        return canConnect(resolveHost(host), port);
    }

    private InetAddress resolveHost(String host) {
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            if (addresses.length > 0) {
                // Only the first address is tried. If a host resolves to several addresses and the
                // first one is unreachable, the result is false even when another would answer.
                return addresses[0];
            }
        } catch (UnknownHostException ignored) {
        }

        return null;
    }

    private boolean canConnect(InetAddress address, int port) {
        if (address == null || port < 0 || port > 0xFFFF) {
            return false;
        }

        try {
            // try-with-resources closes the socket right after the connect, so only whether a
            // connection can be opened is tested.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, port), 500);
                return true;
            }

        } catch (IOException ignored) {
            return false;
        }
    }

}
