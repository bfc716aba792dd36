package app.ui;

/**
 * The kind of a variable, from the {@code type} attribute: "string", "array" (or any type ending
 * in "[]"), and number for anything else, including a missing attribute.
 */
public enum VariableType {
    NUMBER,
    STRING,
    ARRAY;

    public static VariableType fromString(String type) {
        if (type == null) {
            return NUMBER;
        }
        if (type.equalsIgnoreCase("array") || type.endsWith("[]")) {
            return ARRAY;
        }
        return type.equalsIgnoreCase("string") ? STRING : NUMBER;
    }

    public boolean isArray() {
        return this == ARRAY;
    }
}
