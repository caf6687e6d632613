package com.bellevio.sholawatazzahirterbaru;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/** Tells whether the device has a network connection that is up. */
public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /** True when a network interface other than loopback is up. */
    public static boolean isAvailable() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if(interfaces != null) {
                for(NetworkInterface networkInterface : Collections.list(interfaces)) {
                    if(networkInterface.isUp() && !networkInterface.isLoopback()) return true;
                }
            }
        } catch(SocketException e) {
            return false;
        }
        return false;
    }
}
