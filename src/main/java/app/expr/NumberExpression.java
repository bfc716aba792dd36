/*
 * Holds a numeric literal parsed once from its text.
 */
package app.expr;

import app.data.EvalContext;
import app.util.EngineLog;
import app.util.EngineUtils;

public class NumberExpression extends Expression {
    private double value;
    private String text;

    public NumberExpression(String s) {
        try {
            value = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            EngineLog.error("NumberExpression", "double parse fail " + s + ", " + e.toString());
        }
    }

    @Override
    public double asDouble(EvalContext context) {
        return value;
    }

    @Override
    public String asString(EvalContext context) {
        // The string form is built on first request and cached, since value never changes.
        if (text == null) {
            text = EngineUtils.doubleToString(value);
        }

        return text;
    }
}
