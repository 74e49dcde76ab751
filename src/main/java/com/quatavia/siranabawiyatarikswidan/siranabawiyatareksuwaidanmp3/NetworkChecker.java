/*
 * Answers a connectivity check from anywhere without a Context argument. It gets the current
 * Application through reflection and asks its ConnectivityManager for the active network.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, as Android's connectivity service reports it.
 */
final class NetworkChecker {

    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null and counts as unavailable; so does a network that is still
        // connecting.
        return info != null && info.isConnected();
    }

    /**
     * Callers have no context at hand, so the process's application is asked of ActivityThread.
     */
    private static Application application() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
