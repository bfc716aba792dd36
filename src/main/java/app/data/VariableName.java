package app.data;

/**
 * Splits a variable reference "group.name" at its first dot. Without a dot the group is null.
 */
public class VariableName {
    private final String group;
    private final String name;

    public VariableName(String text) {
        int dot = text.indexOf('.');
        group = dot < 0 ? null : text.substring(0, dot);
        name = dot < 0 ? text : text.substring(dot + 1);
    }

    public String tableName() {
        return group;
    }

    public String getGroup() {
        return group;
    }

    public String getWidgetName() {
        return group;
    }

    public String propertyName() {
        return name;
    }

    public String getName() {
        return name;
    }

    public String getPropertyName() {
        return name;
    }
}
