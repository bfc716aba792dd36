package command;

import app.core.EngineWidgetRoot;
import app.data.VariableName;

/**
 * Only a value of "true", in any case, makes perform reset the target binding.
 */
public class ResetCommand extends PropertyCommand {
    private boolean resetValue;

    protected ResetCommand(EngineWidgetRoot host, VariableName property, String value) {
        super(host, property, value);
        if (value.equalsIgnoreCase("true")) {
            this.resetValue = true;
        }
    }

    @Override
    public void perform() {
        if (this.resetValue && this.targetWidget != null) {
            this.targetWidget.reset();
        }
    }
}
