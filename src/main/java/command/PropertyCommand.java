/*
 * Base for commands that act on one named widget property. create picks the subclass from the
 * property part of the target, and execute looks the widget up by name once, caches it and then
 * calls perform.
 */
package command;

import app.core.EngineWidgetRoot;
import app.ui.Binding;
import app.util.EngineLog;
import app.data.VariableName;

public abstract class PropertyCommand extends Command {
    private VariableName property;
    protected Binding targetWidget;

    protected PropertyCommand(EngineWidgetRoot host, VariableName variable, String value) {
        super(host);
        this.property = variable;
    }

    /**
     * Returns null for any property other than animation, reset or visibility.
     */
    public static PropertyCommand create(EngineWidgetRoot host, String target, String value) {
        VariableName property = new VariableName(target);
        if ("animation".equals(property.getPropertyName())) {
            return new AnimationCommand(host, property, value);
        }
        if ("reset".equals(property.getPropertyName())) {
            return new ResetCommand(host, property, value);
        }
        if ("visibility".equals(property.getPropertyName())) {
            return new BooleanVariableCommand(host, property, value);
        }
        return null;
    }

    /**
     * Does not call the base execute, so no frame loop update follows.
     */
    @Override
    public void execute() {
        if (this.property != null) {
            if (this.targetWidget == null) {
                String targetName = this.property.getWidgetName();
                this.targetWidget = this.host.findNode(targetName);
                if (this.targetWidget == null) {
                    EngineLog.info("PropertyCommand", "null target widget " + targetName);
                    // Clearing property makes every later execute call return at once; perform
                    // still runs this one time with a null widget.
                    this.property = null;
                }
            }
            perform();
        }
    }
}
