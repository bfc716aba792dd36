/*
 * Applies a unary operator to one operand expression; only "-" is recognised, as MIN.
 */
package app.expr;

import app.data.EvalContext;
import app.util.EngineLog;
import app.util.EngineUtils;

public class UnaryExpression extends Expression {
    public static enum UnaryOperator {
        INVALID,
        MIN
    }

    private UnaryOperator operator = UnaryOperator.INVALID;
    private Expression operand;

    public UnaryExpression(Expression operand, String op) {
        this.operand = operand;
        operator = parseOperator(op);
        // An unknown operator is logged, but the expression still evaluates, passing the operand
        // value through unchanged.
        if (operator == UnaryOperator.INVALID) {
            EngineLog.error("UnaryExpression", "UnaryExpression " + op);
        }
    }

    public static UnaryOperator parseOperator(String op) {
        // op must not be null, since equals is called on it.
        if (op.equals("-")) {
            return UnaryOperator.MIN;
        }

        return UnaryOperator.INVALID;
    }

    @Override
    public double asDouble(EvalContext context) {
        switch (operator) {
            case MIN:
                // Subtracting from 0.0 negates, so 3.5 becomes -3.5.
                return 0.0 - operand.asDouble(context);
            default:
                return operand.asDouble(context);
        }
    }

    @Override
    public String asString(EvalContext context) {
        return EngineUtils.doubleToString(asDouble(context));
    }

    @Override
    public boolean isNull(EvalContext context) {
        // Nullness comes from the operand alone; negation never turns a value into null.
        return operand.isNull(context);
    }
}
