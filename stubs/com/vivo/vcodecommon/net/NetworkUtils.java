// Stand-in for the tracker SDK's network helper (com.vivo.vcodecommon.net.NetworkUtils).
package com.vivo.vcodecommon.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Uploads are tried only while a network is connected.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static boolean isAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
