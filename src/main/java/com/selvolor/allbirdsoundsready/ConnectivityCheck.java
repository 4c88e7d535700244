package com.selvolor.allbirdsoundsready;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network, asked of the running app's ConnectivityManager.
 */
final class ConnectivityCheck {

    private ConnectivityCheck() {
    }

    /**
     * A network is up or coming up.
     */
    static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * A network is up and carries data.
     */
    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork() {
        try {
            // The checks take no context, so they ask the process for its application.
            Context app = (Context)Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager cm = app == null ? null
                    : (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
