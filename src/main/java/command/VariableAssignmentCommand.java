/*
 * Evaluates an expression and writes the result into a host variable when the command fires. The
 * constructor picks one store from the type attribute: an indexed table for array types, a string
 * field for the string type, or a numeric variable otherwise. Perform evaluates against the host
 * variables and writes to the chosen store. It mirrors scalar values into the bound node if one
 * exists, and then asks the host to update its frame loop.
 */
package command;

import android.text.TextUtils;

import org.w3c.dom.Element;

import app.core.EngineWidgetRoot;
import app.expr.Expression;
import app.ui.VariableType;
import app.util.EngineUtils;
import app.util.EngineLog;
import app.data.DataVariable;
import app.data.StateField;
import app.data.Table;
import app.data.VariableName;

/***
 *
 *
 * <command name="variable" expression="Bettry" active="onKeyDown" />
 */

public class VariableAssignmentCommand extends Command {

    private Expression expression;

    private Table arrayVariable;
    private DataVariable numberVariable;
    private StateField stringVariable;

    protected app.ui.Binding binding;

    private String name = "";

    private VariableType type;

    private boolean persist = false;

    private Expression indexExpression;

    public VariableAssignmentCommand(EngineWidgetRoot host, Element widgetElement) {
        super(host);
        String varName = widgetElement.getAttribute("name");
        name = varName;
        String typeValue = widgetElement.getAttribute("type");
        type = VariableType.fromString(typeValue);
        String exp = widgetElement.getAttribute("expression");
        // The bound node may not exist yet at construction; perform retries the lookup by name
        // while the reference is null.
        binding = host.findNode(varName);
        VariableName var = new VariableName(varName);

        if (type.isArray()) {
            String index = widgetElement.getAttribute("index");
            if (!TextUtils.isEmpty(index)) {
                indexExpression = Expression.parse(index, host);
            }
            arrayVariable = new Table(var.getName(), host.getVariables());
            EngineLog.info("VariableAssignmentCommand","type is array " + var.getName());
        } else if (typeValue.equals("string")) {
            stringVariable = new StateField(var.getGroup(), var.getName(), host.getVariables());
        } else {
            numberVariable = new DataVariable(var.getGroup(), var.getName(), host.getVariables());
        }

        expression = Expression.parse(exp, host);
        if (expression == null) {
            EngineLog.error("VariableAssignmentCommand", "illegal exp");
        }

        String per = widgetElement.getAttribute("persist");
        if (!TextUtils.isEmpty(per)) {
            // A one-character value counts as true only for 1, so 0 or y give false; longer values
            // go through parseBoolean, so true in any case gives true.
            persist = per.length() == 1 ? "1".equals(per) : Boolean.parseBoolean(per);
        }

        // The enabled flag comes from the isGamePadOn attribute, with false passed as its default.
        enabled = EngineUtils.getBooleanAttribute(widgetElement, "isGamePadOn", false);
        EngineLog.info("VariableAssignmentCommand","isGamePadOn, " + enabled);
    }

    @Override
    protected void perform() {

        // An array without an index has no slot to write, so nothing is written.
        if (expression == null || (type.isArray() && indexExpression == null)) return;
        if (binding == null) {
            binding = host.findNode(name);
        }
        // A linked binding is marked linked before each write.
        if (binding != null &&
                binding instanceof app.ui.LinkedBinding) {

            ((app.ui.LinkedBinding)binding).setLinked(true);
        }

        Object value = null;

        if (type.isArray()) {
            value = expression.evaluate(host.getVariables());
            Double index = indexExpression.evaluate(host.getVariables());
            EngineLog.info("VariableAssignmentCommand", "VariableAssignmentCommand doPerform()" + value + "  "+index);
            // The index is truncated toward zero, so an index expression of 2.7 writes slot 2; the
            // evaluated value must be a Double.
            arrayVariable.set(index.intValue(), (Double) value);
            EngineLog.info("VariableAssignmentCommand", "VariableAssignmentCommand doPerform() get" + arrayVariable.get(index.intValue()));
        } else {
            if (numberVariable != null) {
                value = expression.evaluate(host.getVariables());
                numberVariable.set((Double) value);
                if (binding != null) {
                    binding.setValue(value);
                }
            } else if (stringVariable != null) {
                String stringValue = expression.evaluateString(host.getVariables());
                value = stringValue;
                stringVariable.set(stringValue);
                if (binding != null) {
                    binding.setValue(stringValue);
                }
            } else {
                // With no store to write, the method returns before the frame-loop update.
                return;
            }
        }

        host.updateFrameLoop();
    }

}
