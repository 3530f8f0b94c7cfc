/*
 * Reports whether a network connection is up, using App's Context so callers need none of their
 * own. It is used only through static calls.
 */
package com.GardaRen.PhilippineNationalAnthem;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkChecker {
    private NetworkChecker() {
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable.
        return info != null && info.isConnected();
    }
}
