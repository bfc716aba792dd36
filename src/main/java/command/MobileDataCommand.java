/*
 * Switches mobile data on, off or to the opposite state, and mirrors the current state into the
 * data_state variable as 1 or 0. The base class refreshes that variable on MobileData broadcasts.
 */
package command;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import app.core.EngineWidgetRoot;

public class MobileDataCommand extends Command {
    private ConnectivityManager mConnManager;
    private boolean mobileDataEnabled;
    private SwitchState state;

    public MobileDataCommand(EngineWidgetRoot host, String value) {
        super(host, "data_state", "MobileData");
        this.state = new SwitchState(value);
    }

    /**
     * Caches the connectivity service on first use. It only gates the calls; the state itself
     * comes from TelephonyManager.
     */
    private boolean hasConnectivity() {
        if (this.mConnManager == null) {
            this.mConnManager = (ConnectivityManager) this.host.getEngineContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return this.mConnManager != null;
    }

    @Override
    protected void perform() {
        if (hasConnectivity()) {
            // Toggle flips the state that onUpdate last read: if it read false, enabled becomes
            // true and setDataEnabled(true) runs, and onUpdate then reads the result back.
            boolean enabled = this.state.toggle ? !this.mobileDataEnabled : this.state.on;
            if (this.mobileDataEnabled != enabled) {
                ((TelephonyManager) this.host.getEngineContext().getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(enabled);
            }
            onUpdate();
        }
    }

    @Override
    protected void onUpdate() {
        int result;
        if (hasConnectivity()) {
            this.mobileDataEnabled = ((TelephonyManager) this.host.getEngineContext().getSystemService(Context.TELEPHONY_SERVICE)).isDataEnabled();
            if (this.mobileDataEnabled) {
                result = 1;
            } else {
                result = 0;
            }
            setVariable(result);
        }
    }
}
