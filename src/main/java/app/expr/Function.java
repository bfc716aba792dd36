package app.expr;

import app.data.EvalContext;
import app.util.EngineUtils;

/**
 * A function callable from theme expressions, registered by name with
 * {@link FunctionExpression#register}.
 */
public abstract class Function {
    /**
     * The least number of arguments the function needs.
     */
    public final int paramCount;

    protected Function(int paramCount) {
        this.paramCount = paramCount;
    }

    public abstract double asDouble(Expression[] args, EvalContext context);

    public String asString(Expression[] args, EvalContext context) {
        return EngineUtils.doubleToString(asDouble(args, context));
    }
}
