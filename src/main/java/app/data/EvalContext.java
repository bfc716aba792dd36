package app.data;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The shared variable store of one root: numbers, strings and arrays, keyed by "group.name" or
 * by the bare name. Also remembers which names the theme's expressions refer to.
 */
public class EvalContext {
    final HashMap<String, Double> numbers = new HashMap<>();
    final HashMap<String, String> strings = new HashMap<>();
    final HashMap<String, HashMap<Integer, Double>> tables = new HashMap<>();
    private final HashSet<String> usedNames = new HashSet<>();

    static String key(String group, String name) {
        return TextUtils.isEmpty(group) ? name : group + "." + name;
    }

    /**
     * Called by the expression parser for each variable a theme names.
     */
    public void markUsed(String name) {
        usedNames.add(name);
    }

    /**
     * True when some expression of the theme reads this variable.
     */
    public boolean isVariableUsed(String name) {
        return usedNames.contains(name);
    }
}
