/*
 * Reports current connectivity as three properties: online, networkType and metered. online needs
 * an active network with both the INTERNET and VALIDATED capabilities. The type is taken from the
 * first matching transport.
 */
package com.brilelio.jjlp.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.HashMap;
import java.util.Map;

final class NetworkSnapshot {
    private NetworkSnapshot() { }

    static Map<String, Object> properties(Context context) {
        Map<String, Object> result = new HashMap<>();
        // "unknown" survives only when an exception is thrown. A missing manager, no active
        // network or no capabilities give "none".
        String type = "unknown";
        boolean online = false;
        boolean metered = false;
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            type = "none";
            if (manager != null) {
                metered = manager.isActiveNetworkMetered();
                Network network = manager.getActiveNetwork();
                NetworkCapabilities caps = network == null
                        ? null : manager.getNetworkCapabilities(network);
                online = caps != null
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                if (caps != null) {
                    // Order sets precedence: wifi before cellular before ethernet before vpn, so a
                    // VPN carried over wifi reports "wifi".
                    type = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            ? "wifi"
                            : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            ? "cellular"
                            : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            ? "ethernet"
                            : caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                            ? "vpn" : "other";
                }
            }
        } catch (Exception ignored) {
            // online and metered keep whatever values were set before the exception.
            type = "unknown";
        }
        result.put("online", online);
        result.put("networkType", type);
        result.put("metered", metered);
        return result;
    }
}
