/*
 * Property command that calls apply on the binding resolved by PropertyCommand.execute, but only
 * when its value is "play" in any case; any other value makes perform do nothing.
 */
package command;

import app.core.EngineWidgetRoot;
import app.data.VariableName;

public class AnimationCommand extends PropertyCommand {
    private boolean playing;

    protected AnimationCommand(EngineWidgetRoot host, VariableName property, String value) {
        super(host, property, value);
        if (value.equalsIgnoreCase("play")) {
            this.playing = true;
        }
    }

    @Override
    public void perform() {
        if (this.targetWidget != null && this.playing) {
            this.targetWidget.apply();
        }
    }
}
