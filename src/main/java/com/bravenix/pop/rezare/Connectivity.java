/*
 * Looks up the active network through the ConnectivityManager of the static context. That context
 * must be set before either query, or getSystemService is called on null. Both queries count no
 * active network, or no manager, as not connected.
 */
package com.bravenix.pop.rezare;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a network connection, and whether it is Wi-Fi.
 */
final class Connectivity {

    /** The application context, set by {@link RezareApplication}. */
    static Context context;

    private Connectivity() {
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifiAvailable() {
        NetworkInfo info = getActiveNetwork();
        // Only the active network is checked, so Wi-Fi that is connected but not active gives
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
