/*
 * Registers the built-in theme functions in FunctionExpression's table when registerBuiltins is
 * called. Most are wrapped by number, which evaluates every argument to a double before applying
 * its operation, so and and or never short-circuit. ifelse evaluates conditions in order and only
 * the branch it picks.
 */
package app.expr;

import app.data.EvalContext;

/**
 * The functions every theme can call. Conditions fire when their value is above 0, so
 * comparisons and logic give 1 or 0.
 */
final class BuiltinFunctions {
    private interface NumberOp {
        double apply(double[] v);
    }

    private BuiltinFunctions() {
    }

    static void registerBuiltins() {
        number("eq", 2, v -> v[0] == v[1] ? 1 : 0);
        number("ne", 2, v -> v[0] != v[1] ? 1 : 0);
        number("gt", 2, v -> v[0] > v[1] ? 1 : 0);
        number("ge", 2, v -> v[0] >= v[1] ? 1 : 0);
        number("lt", 2, v -> v[0] < v[1] ? 1 : 0);
        number("le", 2, v -> v[0] <= v[1] ? 1 : 0);
        // Zero and negatives count as false, so not(-1) is 1.
        number("not", 1, v -> v[0] > 0 ? 0 : 1);
        // and, or, min and max loop over all arguments, so calls with more than two work;
        // paramCount is only the least count.
        number("and", 2, v -> {
            for (double d : v) {
                if (d <= 0) {
                    return 0;
                }
            }
            return 1;
        });
        number("or", 2, v -> {
            for (double d : v) {
                if (d > 0) {
                    return 1;
                }
            }
            return 0;
        });
        number("min", 2, v -> {
            double m = v[0];
            for (double d : v) {
                m = Math.min(m, d);
            }
            return m;
        });
        number("max", 2, v -> {
            double m = v[0];
            for (double d : v) {
                m = Math.max(m, d);
            }
            return m;
        });
        number("abs", 1, v -> Math.abs(v[0]));
        // The long cast truncates toward zero, so int(-2.7) is -2, while Math.round rounds halves
        // up, so round(-2.5) is -2 and round(2.5) is 3.
        number("int", 1, v -> (long) v[0]);
        number("round", 1, v -> Math.round(v[0]));
        // ifelse(c1, v1, c2, v2, ..., otherwise): the value after the first condition above 0,
        // else the last argument (or 0 when the count is even).
        FunctionExpression.register("ifelse", new Function(3) {
            @Override
            public double asDouble(Expression[] args, EvalContext context) {
                Expression e = choose(args, context);
                return e == null ? 0 : e.evaluate(context);
            }

            @Override
            public String asString(Expression[] args, EvalContext context) {
                Expression e = choose(args, context);
                return e == null ? null : e.evaluateString(context);
            }
        });
    }

    /**
     * Walks condition/value pairs. With (c1, v1, d) and c1 at 0, the loop stops at i = 2 and
     * returns d; with four arguments and no true condition, i reaches 4 and null comes back, which
     * the callers turn into 0 or null.
     */
    private static Expression choose(Expression[] args, EvalContext context) {
        int i = 0;
        for (; i + 1 < args.length; i += 2) {
            if (args[i].evaluate(context) > 0) {
                return args[i + 1];
            }
        }
        return i < args.length ? args[i] : null;
    }

    private static void number(String name, int paramCount, NumberOp op) {
        FunctionExpression.register(name, new Function(paramCount) {
            @Override
            public double asDouble(Expression[] args, EvalContext context) {
                // Every argument is evaluated here, even those op will not look at.
                double[] v = new double[args.length];
                for (int i = 0; i < args.length; i++) {
                    v[i] = args[i].evaluate(context);
                }
                return op.apply(v);
            }
        });
    }
}
