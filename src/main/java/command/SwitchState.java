/*
 * Parses "on", "off" or "toggle", ignoring case; any other value leaves both flags false, the same
 * as "off".
 */
package command;

public class SwitchState {
    protected boolean on;
    protected boolean toggle;

    public SwitchState(String value) {
        if ("off".equalsIgnoreCase(value)) {
            this.on = false;
        } else if ("on".equalsIgnoreCase(value)) {
            this.on = true;
        } else if ("toggle".equalsIgnoreCase(value)) {
            this.toggle = true;
        }
    }
}
