package app.data;

import java.util.HashMap;

/**
 * A numeric array variable in the store. An entry that was never set reads null.
 */
public class Table {
    private final HashMap<Integer, Double> entries;

    public Table(String name, EvalContext context) {
        entries = context.tables.computeIfAbsent(name, k -> new HashMap<>());
    }

    public Double get(int index) {
        return entries.get(index);
    }

    public Double valueAt(int index) {
        return get(index);
    }

    public void set(int index, Double value) {
        entries.put(index, value);
    }
}
