package com.dalvevo.alatfal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online. The app hands it its application context once (AndromoActivity.onCreate).
 */
public final class ConnectivityChecker {

    private static Context sAppContext;

    private ConnectivityChecker() {
    }

    public static void init(Context appContext) {
        sAppContext = appContext;
    }

    /** True when the active network is connected; false before init. */
    public static boolean isConnected() {
        if (sAppContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) sAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
