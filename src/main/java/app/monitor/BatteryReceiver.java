/*
 * Turns battery-change broadcasts into the battery_level and battery_state variables and passes
 * the state to the host. The tag given to the base is the action string itself, so once started
 * and resumed the hub delivers battery broadcasts here.
 */
package app.monitor;

import android.content.Context;
import android.content.Intent;

import app.core.EngineWidgetRoot;
import app.data.DataVariable;

public class BatteryReceiver extends BaseUpdater {
    private EngineWidgetRoot host;
    private DataVariable stateVar;
    private DataVariable levelVar;
    private int pluggedState = -1;

    public BatteryReceiver(EngineWidgetRoot host) {
        super("android.intent.action.BATTERY_CHANGED", host.getEngineContext());
        this.host = host;
        stateVar = new DataVariable("battery_state", host.getVariables());
        levelVar = new DataVariable("battery_level", host.getVariables());
    }

    @Override
    public void onBroadcast(Context context, Intent intent, Object obj) {
        if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
            int plugged = intent.getIntExtra("plugged", -1);
            int battery = intent.getIntExtra("level", -1);
            boolean charging;
            String state = "Normal";
            // Any plugged value but 0 counts as charging, including -1 when the extra is missing.
            if (plugged != 0) {
                charging = true;
            } else {
                charging = false;
            }
            // The level is capped at 100, so 105 becomes 100; a missing level leaves the variable
            // unchanged.
            if (battery != -1) {
                levelVar.setValue(battery >= 100 ? 100 : battery);
            }
            // This holds unless both the stored and the received plug values are -1, so after one
            // broadcast with a real plug value every later broadcast recomputes the state.
            if (pluggedState != -1 || plugged != pluggedState) {
                pluggedState = plugged;
                // Codes are 3 for full (charging, level at least 100), 1 for charging, 2 for low
                // (unplugged, level at most 20, which a missing level of -1 also meets) and 0 for
                // Normal.
                int which = 0;
                if (charging) {
                    if (battery >= 100) {
                        state = "BatteryFull";
                        which = 3;
                    } else {
                        which = 1;
                        state = "Charging";
                    }
                } else if (battery <= 20) {
                    state = "BatteryLow";
                    which = 2;
                }
                stateVar.setValue(which);
                if (host != null) {
                    // Errors from setBatteryState are swallowed so that updateFrameLoop still
                    // runs.
                    try {
                        host.setBatteryState(state, charging, battery);
                    } catch (Exception ex) {
                    }
                    host.updateFrameLoop();
                }
            }
        }
    }
}
