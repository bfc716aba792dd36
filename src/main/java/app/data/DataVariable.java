/*
 * Reads and writes one entry of the root's shared numbers map; handles built with the same key
 * share the value, and the three read methods and the set overloads are aliases over get and set.
 */
package app.data;

/**
 * A numeric variable in the store. A name that was never set reads null.
 */
public class DataVariable {
    private final EvalContext context;
    private final String key;

    public DataVariable(String name, EvalContext context) {
        this(null, name, context);
    }

    public DataVariable(String group, String name, EvalContext context) {
        this.context = context;
        // Group "g" with name "x" gives key "g.x", the same entry as name "g.x" with no group.
        this.key = EvalContext.key(group, name);
    }

    public Double get() {
        return context.numbers.get(key);
    }

    public Double value() {
        return get();
    }

    public Double getValue() {
        return get();
    }

    public void set(Double value) {
        context.numbers.put(key, value);
    }

    public void set(double value) {
        set(Double.valueOf(value));
    }

    public void setValue(double value) {
        set(Double.valueOf(value));
    }
}
