/*
 * Answers whether the device is online, whether the active network is one on which downloads may
 * start by themselves, and whether external storage is mounted. Both network checks go through
 * getActiveNetwork, which needs the application Context that getContext finds by reflection and
 * then keeps.
 */
package com.mivorio.dev453956.app912160;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks. Its callers have no Context at hand, so the application is taken
 * from the running process.
 */
public class ConnectivityChecker {

    private static Context appContext;

    /**
     * The lookup is done once and cached. If it fails, the stack trace is printed, null is
     * returned, and the next call tries again.
     */
    static Context getContext() {
        if (appContext == null) {
            try {
                appContext = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return appContext;
    }

    private static NetworkInfo getActiveNetwork() {
        Context context = getContext();
        // With no Context there is nothing to ask, so both network checks then report false.
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /**
     * Downloads run by themselves only over Wi-Fi (or Ethernet).
     */
    public static boolean isDownloadAllowed() {
        NetworkInfo info = getActiveNetwork();
        // A connected mobile-data network fails the type test, so this gives false even while
        // isConnected() gives true.
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so storage that is mounted read-only gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
