/*
 * Wraps fixed text whose string form is the text itself.
 */
package app.expr;

import app.data.EvalContext;

public class StringLiteralExpression extends Expression {
    private String text;

    public StringLiteralExpression(String s) {
        text = s;
    }

    @Override
    public double asDouble(EvalContext context) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    @Override
    public String asString(EvalContext context) {
        return text;
    }
}
