package app.data;

/**
 * A string variable in the store. A name that was never set reads null.
 */
public class StateField {
    private final EvalContext context;
    private final String key;

    public StateField(String name, EvalContext context) {
        this(null, name, context);
    }

    public StateField(String group, String name, EvalContext context) {
        this.context = context;
        this.key = EvalContext.key(group, name);
    }

    public String get() {
        return context.strings.get(key);
    }

    public String value() {
        return get();
    }

    public void set(String value) {
        context.strings.put(key, value);
    }
}
