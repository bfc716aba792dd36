/*
 * Calls a registered function with a fixed array of argument expressions. Functions live in a
 * static map from name to function, filled with the built-ins when the class loads. The
 * constructor looks the name up once, so registering or replacing a function afterwards does not
 * change expressions already built. An unbound expression gives a null string.
 */
package app.expr;

import app.data.EvalContext;
import app.util.EngineLog;
import java.util.HashMap;

public class FunctionExpression extends Expression {
    protected static HashMap<String, Function> functions = new HashMap<String, Function>();

    private Function function;
    private Expression[] arguments;
    private String name;

    static {
        BuiltinFunctions.registerBuiltins();
    }

    public FunctionExpression(Expression[] args, String functionName) {
        arguments = args;
        name = functionName;
        bind(functionName);

    }

    private void bind(String name) {
        Function function = functions.get(name);
        boolean valid = function != null;

        if (!valid) EngineLog.error("FunctionExpression", "invalid function " + name);
        if (valid) {
            // Extra arguments are accepted; only fewer than paramCount fails, e.g. two arguments
            // for a three-parameter function.
            if (arguments.length < function.paramCount) valid = false;
            if (!valid) EngineLog.error("FunctionExpression", "params mismatch " + name);
            // An unknown function or too few arguments leaves function null: the value reads 0.
            else this.function = function;
        }


    }

    /**
     * A duplicate name replaces the earlier function and is only logged.
     */
    public static void register(String name, Function function) {
        if (functions.put(name, function) != null) {
            EngineLog.info("FunctionExpression", "already registered function " + name);
        }
    }

    @Override
    public double asDouble(EvalContext context) {
        return function == null ? 0.0 : function.asDouble(arguments, context);
    }

    @Override
    public String asString(EvalContext context) {
        return function == null ? null : function.asString(arguments, context);
    }
}
