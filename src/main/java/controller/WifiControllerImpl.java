/*
 * Maps WifiManager's states onto the controller's 0/1/5 codes and switches Wi-Fi through one
 * WifiManager, which getManager fetches once and then keeps. handleBroadcast keeps wifiConnected
 * current from the broadcasts the host passes in. The other methods read the manager directly, and
 * they do nothing or report 5 when the system returns no Wi-Fi service.
 */
package controller;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import app.util.EngineLog;

/**
 * WifiController over WifiManager. wifiConnected tells whether Wi-Fi is connected to an access point,
 * as last reported by a network state broadcast.
 */
public class WifiControllerImpl implements WifiController {
    public boolean wifiConnected;
    private WifiManager wifiManager;

    /**
     * The manager is taken from the application context on the first call and reused on every
     * later call, whatever context those calls pass.
     */
    private WifiManager getManager(Context context) {
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }

    @Override
    public void handleBroadcast(Context context, Intent intent) {
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // A broadcast without NetworkInfo counts as disconnected.
            wifiConnected = info != null && info.isConnected();
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())
                && intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1) != WifiManager.WIFI_STATE_ENABLED) {
            // A state broadcast without the extra reads as -1. Any state but enabled (disabling,
            // disabled, enabling, unknown) clears the flag. An enabled broadcast leaves the flag
            // for the next network broadcast to set.
            wifiConnected = false;
        }
    }

    @Override
    public void turnOn(Context context) {
        setWifiEnabled(context, true);
    }

    @Override
    public int getWifiState(Context context) {
        WifiManager manager = getManager(context);
        if (manager == null) {
            return STATE_OTHER;
        }
        switch (manager.getWifiState()) {
            case WifiManager.WIFI_STATE_DISABLED:
                return STATE_OFF;
            case WifiManager.WIFI_STATE_ENABLED:
                return STATE_ON;
            // Enabling, disabling and unknown all fall here and report 5.
            default:
                return STATE_OTHER;
        }
    }

    @Override
    public void setWifiEnabled(Context context, boolean enabled) {
        WifiManager manager = getManager(context);
        if (manager != null) {
            manager.setWifiEnabled(enabled);
        }
    }

    /**
     * The hotspot call is hidden, so it is made by reflection; any failure reads as off.
     */
    @Override
    public boolean isHotspotOn() {
        // This reads only the manager that getManager has already cached, so until getWifiState or
        // setWifiEnabled has run it answers false.
        try {
            return wifiManager != null && (Boolean) WifiManager.class.getMethod("isWifiApEnabled").invoke(wifiManager);
        } catch (Exception e) {
            EngineLog.warning("WifiControllerImpl", "isHotspotOn " + e);
            return false;
        }
    }
}
