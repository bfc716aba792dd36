/*
 * Reads a string state field named by the variable's table and property parts, built once from the
 * first context passed. asString refreshes the binding through prepare() before each read, and
 * asDouble parses that string.
 */
package app.expr;

import app.core.EngineWidgetRoot;
import app.data.EvalContext;
import app.data.StateField;
import app.util.EngineLog;

public class StringVariableExpression extends VariableExpression {
    private StateField stringValue;

    public StringVariableExpression(String varName, EngineWidgetRoot context) {
        super(varName, context);
    }

    private void ensureLoaded(EvalContext context) {
        if (stringValue == null) {
            stringValue = new StateField(reference.tableName(), reference.propertyName(), context);
        }
    }

    @Override
    public double asDouble(EvalContext context) {
        String text = asString(context);

        // A null string reads as 0.0 without logging; a non-numeric one such as "n/a" logs the
        // parse error and also reads 0.0.
        if (text != null) {
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException e) {
                EngineLog.error("StringVariableExpression", e.toString());
            }
        }

        return 0.0;
    }

    @Override
    public String asString(EvalContext context) {
        ensureLoaded(context);
        prepare();

        return stringValue.value();
    }

    @Override
    public boolean isNull(EvalContext context) {
        ensureLoaded(context);
        prepare();

        return stringValue.value() == null;
    }
}
