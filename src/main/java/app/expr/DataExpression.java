/*
 * Reads a single numeric data variable named by the table and property parts of the variable name.
 * The DataVariable is built once from the first context passed, and prepare() runs before each
 * read; a null value gives 0.0 from asDouble and true from isNull.
 */
package app.expr;

import app.core.EngineWidgetRoot;
import app.data.DataVariable;
import app.data.EvalContext;
import app.util.EngineUtils;

public class DataExpression extends VariableExpression {
    private DataVariable property;

    public DataExpression(String varName, EngineWidgetRoot context) {
        super(varName, context);
    }

    private void ensureLoaded(EvalContext context) {
        if (property == null) {
            property = new DataVariable(reference.tableName(), reference.propertyName(), context);
        }
    }

    @Override
    public double asDouble(EvalContext context) {
        ensureLoaded(context);
        prepare();

        Double val = property.value();
        return val != null ? val.doubleValue() : 0.0;
    }

    @Override
    public String asString(EvalContext context) {
        return EngineUtils.doubleToString(asDouble(context));
    }

    @Override
    public boolean isNull(EvalContext context) {
        ensureLoaded(context);
        prepare();

        return property.value() == null;
    }
}
