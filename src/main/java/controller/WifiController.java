package controller;

import android.content.Context;
import android.content.Intent;

/**
 * Switches Wi-Fi and reports its state: 0 off, 1 on, 5 anything else (changing, unknown).
 */
public interface WifiController {
    int STATE_OFF = 0;
    int STATE_ON = 1;
    int STATE_OTHER = 5;

    void handleBroadcast(Context context, Intent intent);

    void turnOn(Context context);

    int getWifiState(Context context);

    void setWifiEnabled(Context context, boolean enabled);

    boolean isHotspotOn();
}
