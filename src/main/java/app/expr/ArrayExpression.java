/*
 * Reads one numeric element from a named table, at a position given by an index expression. The
 * table is built once, on first read, from the context passed to that call, and prepare()
 * refreshes the bound node before each lookup. An element with no value reads as 0.0 from asDouble
 * and as true from isNull.
 */
package app.expr;

import app.core.EngineWidgetRoot;
import app.data.EvalContext;
import app.data.Table;
import app.util.EngineUtils;

public class ArrayExpression extends VariableExpression {
    private Expression index;
    private Table table;
    private String tableName;

    public ArrayExpression(String varName, EngineWidgetRoot context, Expression index) {
        super(varName, context);
        this.index = index;
        // The table is keyed by the bare name, as VariableAssignmentCommand writes it.
        this.tableName = reference.propertyName();
    }

    /**
     * Only the first call's context builds the table; later calls reuse it whatever context they
     * pass.
     */
    private void ensureLoaded(EvalContext context) {
        if (table == null) {
            table = new Table(tableName, context);
        }
    }

    @Override
    public double asDouble(EvalContext context) {
        ensureLoaded(context);
        prepare();

        // The cast truncates toward zero, so an index of 2.9 reads element 2 and -0.5 reads
        // element 0.
        int i = (int) index.asDouble(context);
        Double val = table.valueAt(i);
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

        int i = (int) index.asDouble(context);
        Double val = table.valueAt(i);
        return val == null;
    }
}
