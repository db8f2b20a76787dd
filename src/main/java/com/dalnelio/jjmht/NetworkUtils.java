/*
 * Reads two boolean settings from the default SharedPreferences, both false when unset, and checks
 * connectivity for the Wi-Fi-only rule. Every method finds the application through
 * getApplicationContext, so callers need no Context.
 */
package com.dalnelio.jjmht;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Download settings ("audio_cache_wifi_only", "audio_cache_auto" in the default preferences) and
 * whether the network in use allows a download now.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** True unless downloads are kept to Wi-Fi and the active network is something else. */
    public static boolean isDownloadAllowed() {
        // With Wi-Fi-only off, any network, or none, allows a download.
        if (!isWifiOnly()) {
            return true;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network, one still connecting, or any type other than Wi-Fi blocks the
        // download.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isWifiOnly() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("audio_cache_wifi_only", false);
    }

    public static boolean isAutoCacheEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("audio_cache_auto", false);
    }

    /** The running application; the callers of these static helpers pass no context. */
    static Context getApplicationContext() {
        try {
            // Calls ActivityThread.currentApplication by reflection; a failed lookup becomes
            // IllegalStateException.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
