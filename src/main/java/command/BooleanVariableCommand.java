/*
 * Parses a true, false or toggle string into either a fixed visibility or a toggle flag, and
 * applies it to the target widget when the command runs.
 */
package command;

import app.core.EngineWidgetRoot;
import app.data.VariableName;

@SuppressWarnings("unused")
public class BooleanVariableCommand extends PropertyCommand {
    private boolean value;
    private boolean toggle;

    protected BooleanVariableCommand(
            EngineWidgetRoot host,
            VariableName variable,
            String valueStr) {

        super(host, variable, valueStr);
        // Matching ignores case; any other string leaves both flags false, so perform then hides
        // the widget.
        if (valueStr.equalsIgnoreCase("false")) {
            value = false;
        } else if (valueStr.equalsIgnoreCase("true")) {
            value = true;
        } else if (valueStr.equalsIgnoreCase("toggle")) {
            toggle = true;
        }
    }

    @Override
    public void perform() {

        if (targetWidget == null) {
            return;
        }
        // In toggle mode the current visibility is inverted. Otherwise the parsed value is written.
        targetWidget.setVisible(toggle ? !targetWidget.isVisible() : value);
    }

}
