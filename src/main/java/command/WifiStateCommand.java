/*
 * Switches wifi from a command and publishes the wifi state as a variable. One wifi controller is
 * created and shared by all three paths. Broadcasts are fed to it in onReceive, perform reads and
 * changes wifi through it, and onUpdate maps its state to a variable value. Perform calls onUpdate
 * afterwards so the variable follows the change.
 */
package command;

import android.content.Context;
import android.content.Intent;

import app.core.EngineWidgetRoot;
import controller.WifiController;
import controller.WifiControllerImpl;

@SuppressWarnings("unused")
class WifiStateCommand extends Command {
    private final WifiController wifiController;
    private SwitchState config;

    public WifiStateCommand(EngineWidgetRoot host, String attrValues) {
        super(host, "wifi_state", "WifiState");
        wifiController = new WifiControllerImpl();
        // onUpdate runs before config is set; it only reads the controller, so the variable is
        // published at construction.
        onUpdate();
        config = new SwitchState(attrValues);
    }

    @Override
    public void onReceive(Context context, Intent intent, Object sender) {
        wifiController.handleBroadcast(context, intent);
        super.onReceive(context, intent, sender);
    }

    @Override
    protected void perform() {
        // Toggle switches wifi off when it is on, and on from any other state.
        if(config.toggle) {
            if(wifiController.getWifiState(host.getEngineContext()) == WifiController.STATE_ON) {
                wifiController.setWifiEnabled(host.getEngineContext(), false);
            } else {
                wifiController.turnOn(host.getEngineContext());
            }
        } else {
            // Without toggle, wifi changes only when its state is plainly off or on and differs
            // from the wanted setting. For example, with on set and the state off, wifi is
            // enabled; with on set and the state on, nothing is called; any other state is left
            // alone.
            int state = wifiController.getWifiState(host.getEngineContext());
            boolean switchWifi = false;
            if(state == WifiController.STATE_OFF) {
                switchWifi = config.on;
            } else if(state == WifiController.STATE_ON) {
                switchWifi = !config.on;
            }
            if(switchWifi) {
                wifiController.setWifiEnabled(host.getEngineContext(), config.on);
            }
        }
        onUpdate();
    }

    @Override
    protected void onUpdate() {
        int state = wifiController.getWifiState(host.getEngineContext());
        int variable;
        // Mapping: 0 gives 0. 1 gives 1 when wifiConnected and 2 otherwise. 5 gives 3 with the hotspot
        // on and 0 otherwise. Any other state keeps the previous variable.
        switch (state) {
            case WifiController.STATE_OFF:
                variable = 0;
                break;
            case WifiController.STATE_ON:
                // The cast holds because the final field is only ever assigned a
                // WifiControllerImpl, in the constructor.
                variable = !((WifiControllerImpl)wifiController).wifiConnected ? 2 : 1;
                break;
            case WifiController.STATE_OTHER:
                if(wifiController.isHotspotOn()) {
                    variable = 3;
                } else {
                    variable = 0;
                }
                break;
            default:
                return;
        }
        setVariable(variable);
    }
}
