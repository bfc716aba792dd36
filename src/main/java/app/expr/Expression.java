package app.expr;

import app.core.EngineWidgetRoot;
import app.data.EvalContext;

/**
 * A node of a parsed theme expression. Callers evaluate it against the root's variable store;
 * nodes implement {@link #asDouble} and {@link #asString}.
 */
public abstract class Expression {

    /**
     * Parses a theme expression. Blank text gives null; malformed text is logged and gives null.
     */
    public static Expression parse(String text, EngineWidgetRoot root) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return new ExpressionParser(text, root).parse();
    }

    public final double evaluate(EvalContext context) {
        return asDouble(context);
    }

    public final String evaluateString(EvalContext context) {
        return asString(context);
    }

    public abstract double asDouble(EvalContext context);

    public abstract String asString(EvalContext context);

    /**
     * True when the value is absent, e.g. a variable that was never set.
     */
    public boolean isNull(EvalContext context) {
        return false;
    }

    public boolean isEvaluable(EvalContext context) {
        return !isNull(context);
    }
}
